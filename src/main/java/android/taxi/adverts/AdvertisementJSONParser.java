/*
 * Converts a JSON array of ad entries into Advert objects, one per entry in array order; an entry
 * lacking adSettings, creative or logImpression raises JSONException.
 */
package android.taxi.adverts;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementJSONParser {
	
    public ArrayList<Advert> parse(final JSONArray in) throws JSONException, IOException {
        return readFeed(in);
    }
    
    private ArrayList<Advert> readFeed(final JSONArray in) throws JSONException, IOException {
        ArrayList<Advert> entries = new ArrayList<Advert>();
        
        for(int j = 0; j < in.length(); j++) {
        	// get the node with settings conf.
        	JSONObject obj = in.getJSONObject(j);
        	// get settings object
        	obj = obj.getJSONObject("adSettings");
        	
        	int typeOfAdv;
        	String s = obj.get("creative").toString();
        	// A creative containing .mp4 or .avi anywhere counts as video; anything else is an
        	// image.
        	if(s.contains(".mp4") || s.contains(".avi"))
        		typeOfAdv = Advert.MEDIA_VIDEO;
        	else
        		typeOfAdv = Advert.MEDIA_IMAGE;
        	
        	// Keeps the text after the last slash, so x/y/banner.png becomes adverts/banner.png;
        	// with no slash, lastIndexOf gives -1 and the whole name is kept.
        	Advert a = new Advert("adverts/" + obj.getString("creative").substring((obj.getString("creative").lastIndexOf("/") + 1)), typeOfAdv);
        	a.setImpressionLink(in.getJSONObject(j).getString("logImpression"));
        	entries.add(a);
        }
        return entries;
    }
}

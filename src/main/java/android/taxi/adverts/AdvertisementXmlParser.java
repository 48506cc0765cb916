/*
 * Walks the pull parser's events once, remembering the name of the element whose text is being
 * read and collecting the file and impressionLink text of the current advert. At the end tag of
 * each advert that had a file, it builds an Advert and adds it to the result list.
 */
package android.taxi.adverts;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses an advert list as Advertisement.writeLocalAdvertList writes it:
 * advertlist > advert > file, with an optional impressionLink.
 */
public class AdvertisementXmlParser {

    public ArrayList<Advert> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        ArrayList<Advert> adverts = new ArrayList<>();
        String file = null;
        String impressionLink = null;
        String tag = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                // Clearing per advert keeps a previous advert's file or link from carrying over.
                if (tag.equals("advert")) {
                    file = null;
                    impressionLink = null;
                }
            } else if (event == XmlPullParser.TEXT && tag != null) {
                if (tag.equals("file"))
                    file = parser.getText().trim();
                else if (tag.equals("impressionLink"))
                    impressionLink = parser.getText().trim();
            } else if (event == XmlPullParser.END_TAG) {
                // Clearing the name here keeps whitespace text between a closing tag and the next
                // opening tag from overwriting the file with an empty string.
                tag = null;
                // An advert without a file element is dropped.
                if (parser.getName().equals("advert") && file != null) {
                    // The type is not written; as in AdvertisementJSONParser, a video file name makes a video.
                    Advert advert = new Advert(file, file.contains(".mp4") || file.contains(".avi") ? Advert.MEDIA_VIDEO : Advert.MEDIA_IMAGE);
                    // The link stays null when the advert had none.
                    advert.setImpressionLink(impressionLink);
                    adverts.add(advert);
                }
            }
        }
        // The list is empty, not null, when the document has no adverts.
        return adverts;
    }
}

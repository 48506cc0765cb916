package android.taxi.adverts;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taxi.net.DownloadFile;
import android.taxi.net.DownloadString;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Advertisement
{
    private static final String TAG = "Advertisement";

	private ArrayList<Advert> localAdvertList;
	private ArrayList<Advert> serverAdvertList;
	
	/**
	 * Set only while the list is being rewritten in preferences; changeAdvert then skips decoding
	 * an image.
	 */
	private boolean localAdvertListDirty = false;
	/**
	 * Written by the impression thread and read after join(), so the caller sees the value the
	 * thread left.
	 */
	private boolean somethingWentWrong = false;
	
	private SharedPreferences preferences;
	private String server;
	/**
	 * An empty download result is ignored, so the stored list and the files on the device stay as
	 * they were.
	 */
	private Handler downloadStringHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj.toString().length() > 0 )
		    	parseRemoteAdvertList(msg.obj.toString());
		}
	};
	/**
	 * Index into localAdvertList. It wraps modulo the list size and goes back to 0 when out of
	 * range or after a failed impression.
	 */
	private int currentAdvert = 0;
	private boolean isIPromAd;
	private String androidId;
	private Context ctx;
	
	public Advertisement(String settingAdServer, SharedPreferences preferences, boolean isIPromAd, String androidId, Context ctx)
	{
		Log.d(TAG, "Ad constructor, server = " + settingAdServer);
		// Create some arrays
		serverAdvertList = new ArrayList<Advert>();
		localAdvertList = new ArrayList<Advert>();
		
		this.preferences = preferences;
		this.server = settingAdServer;
		this.isIPromAd = isIPromAd;
		this.androidId = androidId;
		this.ctx = ctx;
	}
	
	
	/**
	 * Returns the bitmap of the current image advert and moves on to the next one,
	 * or null if there is nothing to show.
	 */
	public Bitmap changeAdvert() {
		
		// The list is reloaded from preferences on every call, so it can be shorter than before;
		// the catch below then resets the index.
		parseLocalAdvertList();
		Bitmap b = null;
		try
		{
			if ((currentAdvert != -1) && (localAdvertList.size() != 0))
			{
				// A video advert only posts its impression. The index is not advanced and no
				// bitmap is returned.
				if (localAdvertList.get(currentAdvert).type == Advert.MEDIA_VIDEO) {
					if (localAdvertList.get(currentAdvert).impressionLink != null)
						PostImpression(currentAdvert);
				}	
			    else if (!localAdvertListDirty)
				{
					File sdRoot = Environment.getExternalStorageDirectory();
			        File dir = new File(sdRoot.getAbsolutePath() + "/AndroidTaxi");
					File sdImageMain = new File(dir, localAdvertList.get(currentAdvert).File);
					if ( sdImageMain.exists())
					{
						b = BitmapFactory.decodeFile(sdImageMain.getAbsolutePath());
						Log.d(TAG, "new advert: " + sdImageMain.getAbsolutePath());
					}
					
					if (localAdvertList.get(currentAdvert).impressionLink != null)
						PostImpression(currentAdvert);
					
					// Increment advert index. Modulo list size so it will cycle through each advert.
			        currentAdvert = (localAdvertList.size() > 0 ? (currentAdvert + 1) % localAdvertList.size() : 0);
				}
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			// The list shrank under the index; start again from the first advert.
			currentAdvert = 0;
		}
		
		// if posting the impression failed, show nothing this cycle
		if(somethingWentWrong) {
			// reset so the next cycle checks again
			somethingWentWrong = false;
		} else {
			// Example with 3 adverts at index 2: the image is returned and the index wraps to 0.
			return b;
		}
		
		return null;
	}
	

	/**
	 * Send impression to iProm.
	 * This starts a new thread and waits for it to finish.
	 * @param index index of the advert in the local advert list
	 * 
	 */
	private void PostImpression(final int index) {
		// Both call sites pass currentAdvert as index, so this log shows the same link that is
		// posted.
		Log.d("AdvertisementImpression", localAdvertList.get(currentAdvert).impressionLink + ";uid=" + androidId);
		// The request runs on its own thread because Android rejects network calls on the main
		// thread. join() below still blocks the caller until it ends.
		Thread thread = new Thread() {
	        @Override
	        public void run() {
	        	HttpURLConnection huc = null;
	        	try
	        	{
					URL u = new URL(localAdvertList.get(index).impressionLink + ";uid=" + androidId);
					huc =  (HttpURLConnection)  u.openConnection(); 
					huc.setDoOutput(true);
					huc.setRequestProperty("Content-Type", "application/json");
					huc.setRequestMethod("POST");
				    huc.connect();
				    
			    
				    int responseCode = huc.getResponseCode();
				    if (responseCode == 200) {
				    	// everything is ok.
				    	somethingWentWrong = false;
				    } else {
				    	// failed
				    	currentAdvert = 0;
				    	// Only a non-200 reply sets the flag. An exception leaves it as it was.
				    	somethingWentWrong = true;
				    }
	        	}
	        	catch (Exception e)
	        	{
	        		e.printStackTrace();
	        	}
	        	finally {
	        		if (huc != null) huc.disconnect();
	        	}
	        }
		};
		
		// start the thread
		thread.setName("iPromAdChangeThread");
		thread.start();
		
		// wait for the thread to finish
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the current advertisement and moves on to the next one.
	 */
	public Advert getCurrentAdvertisement() {
		
		Advert r = null;
		try
		{
			
			// If there is at least one advert, pick the current one else null.
			if (!localAdvertList.isEmpty()) r = localAdvertList.get(currentAdvert);
		}
		catch (IndexOutOfBoundsException e) { }
		// The index advances even when nothing is returned. With an empty list it stays 0.
		currentAdvert = (localAdvertList.size() > 0 ? (currentAdvert + 1) % localAdvertList.size() : 0);
		
		return r;
	}
	
	
	/**
	 * Download remote advert list and then download any adverts that have been created.
	 * Delete old adverts from device if no longer applicable.
	 */
	public void updateAdvertisements()
	{
		Log.d(TAG, "updateAdvertisements");
		
		// Get the server advert list (removes old ones)
		downloadAndParseServerAdvertList();
		
		// Get the local advert list
		parseLocalAdvertList();
	}
	
	private boolean isInAdvertDir(File file)
	{
		try {
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AndroidTaxi");
			// Canonical paths resolve ".." and symlinks. The trailing separator rejects the folder
			// itself and siblings such as AndroidTaxiX. An IOException counts as outside.
			return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private boolean AdvertFileOnDevice(String fileName)
	{
		String imagePath = Environment.getExternalStorageDirectory() + "/AndroidTaxi/" + fileName;
		File file = new File(imagePath);
		return file.exists();
	}
	
	/**
	 * Download the advert list from the remote server (XML, or JSON for iProm)
	 */
	private void downloadAndParseServerAdvertList()
	{
		Log.d(TAG, "downloadAndParseServerAdvertList");
		DownloadString downloadString = new DownloadString(downloadStringHandler);
	    // The XML path finishes in downloadStringHandler, which calls parseRemoteAdvertList.
	    if (!isIPromAd) {
			downloadString.execute(server + "AndroidTaxiAdverts.xml");
	    } else {
	    	Thread thread = new Thread() {
		        @Override
		        public void run() {
		        	HttpURLConnection huc = null;
		        	BufferedReader reader = null;
		        	try
		        	{
		        		URL u = new URL(server + ";uid=" + androidId);
		        		huc =  (HttpURLConnection)  u.openConnection(); 
		        		huc.setDoOutput(true);
		        		huc.setRequestProperty("Content-Type", "application/json");
		        		huc.setRequestMethod("POST");
		               huc.connect();
		               
		               reader = new BufferedReader(new InputStreamReader(huc.getInputStream(), "UTF-8"));
		               StringBuilder builder = new StringBuilder();	    	
		               String line;
		               while ((line = reader.readLine()) != null) {
		            	   builder.append(line);
		               }
		               reader.close();
		            	   
		               JSONObject json = new JSONObject(builder.toString());
		               JSONArray jsonAr = json.getJSONArray("ads");		            		   
		               SharedPreferences.Editor editor = preferences.edit();
		               // Only the "ads" array is kept; every later iProm step rereads it from
		               // here.
		               editor.putString("AdvertsIProm", jsonAr.toString());
		               editor.apply();
		        	}
		        	catch (IOException | JSONException ex)
		        	{
		        		ex.printStackTrace();
		        	}
		        	finally {
		        		if (reader != null) {
		        			try {
		        				reader.close();
		        			} catch (IOException e) {
		        				e.printStackTrace();
		        			}
		        		}
		        		if (huc != null) huc.disconnect();
		        		// Runs even when the request or parse failed, so getNewAdvertsIProm then
		        		// works from the previously stored AdvertsIProm list. It runs on the main
		        		// looper, where the download handlers are created.
		        		final Handler handler = new Handler(Looper.getMainLooper());
		        		handler.post(() -> {
			        		getNewAdvertsIProm();
		        		});  
		        	}
		        }
	    	};
			// start the thread
			thread.setName("iPromAdvertsThread");
			thread.start();
	    }
	}
	
	/**
	 * Parse the advertisements listed in the XML downloaded from the server
	 * This will just create a list of advertisements in the application memory
	 * (It will not download any of the listed advertisements this will be done afterwards).
	 * Any files in this local advert list which are not in the remote list will be deleted to
	 * clean the space in the local storage.
	 * 
	 * @param xml The advert XML to parse
	 */
	private void parseRemoteAdvertList(String xml) {
	    InputStream stream = null;
	    
        stream = new ByteArrayInputStream(xml.getBytes());
        
	    // Get advert files from XML
	    try {
	    	AdvertisementXmlParser axp = new AdvertisementXmlParser();
	    	if (!isIPromAd) {
	    		serverAdvertList = axp.parse(stream);
	    	} else {
	    		try {
	    			JSONArray json = new JSONArray(preferences.getString("AdvertsIProm", ""));
	    			// parse my advert structure
	    			for (int j = 0; j < json.length(); j++) {
	    				JSONObject ad = json.getJSONObject(j);
	    				JSONObject settings = (JSONObject) ad.get("adSettings");
	    				int typeOfAdv;
	    				String s = settings.get("creative").toString();
	    				if(s.contains(".mp4") || s.contains(".avi"))
	    					typeOfAdv = Advert.MEDIA_VIDEO;
	    				else
	    					typeOfAdv = Advert.MEDIA_IMAGE;
	    				
	    				Advert adv = new Advert("adverts" + settings.get("creative").toString().substring((settings.get("creative").toString().lastIndexOf("/"))), typeOfAdv);
	    				adv.setImpressionLink(json.getJSONObject(j).getString("logImpression"));
	    				serverAdvertList.add(adv);
	    			}
	    		} catch (JSONException e) {
	    				e.printStackTrace();
	    		}
	    	}
	    	// The local list is reloaded from what is stored, so it stays a separate object from
	    	// the server list.
	    	parseLocalAdvertList();
	    	SharedPreferences.Editor editor = preferences.edit();
	    	// The raw downloaded body is stored in both modes. In iProm mode parseLocalAdvertList
	    	// only checks that it is non-empty.
	    	editor.putString("localAdvertList", xml);
	    	editor.apply();
        } catch (NumberFormatException e) {
    		e.printStackTrace();
    		Log.v(TAG, "Error checking advertisement: " + e.getMessage());
	    } catch (XmlPullParserException e) {
    		Log.v(TAG, "Error checking advertisement: " + e.getMessage());
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
        finally {
            try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    
	    // For all advert files in remote list, see if on local list, if not download it.
	    getNewAdverts();
	}
	
	/**
	 * Get new adverts from server
	 */
	private void getNewAdverts() {
		// For all advert files in remote list, see if on local list
	    // if not, download it
	    for (Advert advR : serverAdvertList) {
	    	// An advert counts as present only if it is listed and its file exists, so a listed
	    	// but missing file is fetched again.
	    	boolean newAdvert = true;
	    	for (Advert advL : localAdvertList) {
	    		// advert is not new only if it is listed and its file is on the device
	    		if (advL.File.equals(advR.File) && AdvertFileOnDevice(advL.File)) {
	    			newAdvert = false;
	    			break;
	    		}
	    	}
	    	if (newAdvert) {
	    		downloadFile(advR);
	    	}
	    }
	    
	    // An empty list is still written, so the stored value becomes an empty advertlist
	    // document.
	    if (localAdvertList.size() == 0 ) {
    		localAdvertListDirty = true;
			writeLocalAdvertList();
			localAdvertListDirty = false;
    	}
	    
	    // Delete any advert on device that isn't in updated server list
	    for (Iterator<Advert> iterator = localAdvertList.iterator(); iterator.hasNext();) {
	    	Advert advL = iterator.next();
	    	boolean deleteAdvert = true;
	    	for (Advert advR : serverAdvertList) {
	    		if (advR.File.equals(advL.File)) {
	    			deleteAdvert = false;
	    			break;
	    		}
	    	}
	    	if (deleteAdvert) {
	    		localAdvertListDirty = true;
	    		deleteFile(advL);
	    		iterator.remove();
	    		writeLocalAdvertList();
	    		localAdvertListDirty = false;
	    	}
	    }
	    
	    
		
	}
	
	/**
	 * Get new adverts for iProm from server.
	 * Same as getNewAdverts, but uses the stored iProm JSON list instead of the XML.
	 */
	private void getNewAdvertsIProm() {
		// For all advert files in remote list, see if on local list
		// if not, download it
		try {
			JSONArray jsonAr = new JSONArray(preferences.getString("AdvertsIProm", ""));
			for(int i = 0; i < jsonAr.length(); i++) {
				JSONObject ob = (JSONObject) jsonAr.get(i);
				// parse the json object and get relative info
				boolean newAdvert = true;
				for (Advert advL : localAdvertList) {
					JSONObject settings = (JSONObject) ob.get("adSettings");
					String path = "adverts/" + (String) settings.get("creative").toString().substring((settings.get("creative").toString().lastIndexOf("/") + 1));
					// advert is not new only if it is listed and its file is on the device
					if (advL.File.equals(path) && AdvertFileOnDevice(advL.File)) {
						newAdvert = false;
						break;
					}
				}
				if (newAdvert) {
					downloadFileIProm("adverts/" + ob.getJSONObject("adSettings").getString("creative"), ob.getString("logImpression"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    if (localAdvertList.size() == 0 ) {
    		localAdvertListDirty = true;
			writeLocalAdvertList();
			localAdvertListDirty = false;
    	}
	    
	    // Delete any advert on device that isn't in updated server list
	    for (Iterator<Advert> iterator = localAdvertList.iterator(); iterator.hasNext();) {
	    	Advert advL = iterator.next();
	    	boolean deleteAdvert = true;
	    	try {
				// If the stored JSON fails to parse, this advert is kept in the list.
				JSONArray jsonAr = new JSONArray(preferences.getString("AdvertsIProm", ""));
		    	for (int i = 0; i < jsonAr.length(); i++) {
		    		JSONObject ob = (JSONObject) jsonAr.get(i);
		    		JSONObject settings = (JSONObject) ob.get("adSettings");
		    		String fName = "adverts/" + (String) settings.get("creative").toString().substring((settings.get("creative").toString().lastIndexOf("/") + 1));
	    			if (fName.equals(advL.File)) {
	    				deleteAdvert = false;
		    			break;
		    		}
		    	}
	    	
		    	if (deleteAdvert) {
		    		localAdvertListDirty = true;
		    		// The entry is removed from the list even when the file is too recent to
		    		// delete.
		    		deleteFileIProm(advL);
		    		iterator.remove();
		    		writeLocalAdvertList();
		    		localAdvertListDirty = false;
		    	}
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
	    }
	}
	
	/***
	 * Get the local advert list
	 */
	private void parseLocalAdvertList()
	{
		Log.d(TAG, "parseLocalAdvertList");
        
		String xml = preferences.getString("localAdvertList", "");
		// With nothing stored, the list in memory is left unchanged. The same happens on any parse
		// error below.
		if (xml.length() > 0)
		{
			AdvertisementXmlParser axp = new AdvertisementXmlParser();
			try {
				if (!isIPromAd) {
					localAdvertList = axp.parse(new ByteArrayInputStream(xml.getBytes()));
				} else {
					// take the json from AdvertsIProm and parse it
					AdvertisementJSONParser ajp = new AdvertisementJSONParser();
					try {
						JSONArray jsonAr = new JSONArray(preferences.getString("AdvertsIProm", ""));
						localAdvertList = ajp.parse(jsonAr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	        } catch (XmlPullParserException e) {
	    		Log.v(TAG, "Error checking advertisement: " + e.getMessage());
	    		e.printStackTrace();
	    	} catch (IOException e) {
	    		Log.v(TAG, "Error checking advertisement: " + e.getMessage());
	    		e.printStackTrace();
	    	}
		}
	}
	
	/***
	 *  Serialise the local advert list to XML and store it in the preferences
	 */
	private void writeLocalAdvertList() {
		
		XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "advertlist");
            for(Advert advR : localAdvertList) {
            	
            	serializer.startTag(null, "advert");
            	serializer.startTag(null, "file");
            	serializer.text(advR.File);
            	serializer.endTag(null, "file");
            	// Layout: advertlist > advert > file, plus impressionLink only when set. type is
            	// not written.
            	if (advR.impressionLink != null) {
            		serializer.startTag(null, "impressionLink");
                	serializer.text(advR.impressionLink);
                	serializer.endTag(null, "impressionLink");
            	}
            	serializer.endTag(null, "advert");
            }
            serializer.endTag(null, "advertlist");
            serializer.endDocument();
            serializer.flush();
            
	    	SharedPreferences.Editor editor = preferences.edit();
	    	editor.putString("localAdvertList", writer.toString());
	    	editor.apply();
	    }
	    catch (Exception e) {
	        // On any error the previously stored list stays in preferences.
	        Log.e("Exception", "Exception occured in building local advert list.");
	    }
	}
	
	
	
	/**
	 * Download an advert file from the server and store on device
	 * 
	 * @param advert The advert whose file is downloaded
	 */
	private void downloadFile(final Advert advert) {
		
		// Names that resolve outside the AndroidTaxi folder, e.g. ones containing "..", are not
		// downloaded.
		File target = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AndroidTaxi", advert.File);
		if (!isInAdvertDir(target)) {
			Log.v(TAG, "Advert not downloaded: " + advert.File);
			return;
		}

		Log.d(TAG, "Downloading advert: " + advert.File);

	    Handler downloadFileHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	Log.d(TAG, "Advert downloaded");
                super.handleMessage(msg);
                // Any message from DownloadFile counts as success, and the advert is added and
                // stored.
                localAdvertList.add(advert);
    			writeLocalAdvertList();
            }
	    };

		DownloadFile downloadFile = new DownloadFile(downloadFileHandler,
													advert.File);
		downloadFile.execute(server + advert.File);
	}
	
	private void downloadFileIProm(final String creative, final String logImpression) {
		if (!AdvertFileOnDevice("adverts/" + creative.substring((creative.lastIndexOf("/") + 1)))) {
			Log.d(TAG, "Downloading advert: " + creative);
			// download it if it doesn't already exist
			Handler downloadFileHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d(TAG, "Advert downloaded");
					super.handleMessage(msg);
					// The completion message must carry an Advert in obj, or the cast throws.
					localAdvertList.add((Advert) msg.obj);
					writeLocalAdvertList();
		        }
		    };
	
			DownloadFile downloadFile = new DownloadFile(downloadFileHandler,
													"adverts/" + creative.substring((creative.lastIndexOf("/") + 1)),
													logImpression);
			downloadFile.execute(creative.replace("adverts///", "http://"));
		}
	}
	
	private void deleteFile(Advert advert) {
		try
		{
            File sdRoot = Environment.getExternalStorageDirectory();
            File dir = new File(sdRoot.getAbsolutePath() + "/AndroidTaxi");
		    File file = new File(dir, advert.File);
		    // The folder check keeps deletion inside AndroidTaxi.
		    if (file.exists() && isInAdvertDir(file))
		    {
		        if (!file.delete()) {
		        	Log.v(TAG, "Advert could not be deleted");
		        } else {
		        	Log.v(TAG, "Advert " + advert.File + " was deleted");
		        }
		    }
		}
		catch (Exception e)
		{
			Log.v(TAG, "Error deleting advertisement: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void deleteFileIProm(Advert advert) {
		try
		{
            File sdRoot = Environment.getExternalStorageDirectory();
            File dir = new File(sdRoot.getAbsolutePath() + "/AndroidTaxi");
            File file = new File(dir, advert.File);
            if (file.exists() && isInAdvertDir(file))
            {
            	// delete the file only if it was last modified more than a month ago
            	Date date = new Date(file.lastModified());
            	Calendar cal = Calendar.getInstance();
            	// Files last modified within the past month stay on disk.
            	cal.add(Calendar.MONTH, -1);
            			                                    
            	if(date.before(new Date(cal.getTimeInMillis()))) {
		        	if (!file.delete()) {
		        		Log.v(TAG, "Advert could not be deleted");
		        	} else {
		        		Log.v(TAG, "Advert " + advert.File + " was deleted");
		        	}
            	}
            }
		}
		catch (Exception e)
		{
			Log.v(TAG, "Error deleting advertisement: " + e.getMessage());
			e.printStackTrace();
		}
	}
}

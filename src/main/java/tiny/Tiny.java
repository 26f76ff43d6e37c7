package tiny;

import android.content.Context;
import android.util.Log;

import com.ralnevo.bgsmssender.MyLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Tiny {
	public static final String TINY_VERSION = "1.0";
	public static final int ONLINE_MODE = 1;
	public static final int OFFLINE_MODE = 0;
	public static final String TINY_DIR = "tiny";
	public static final String FILE_CAMPAIGN_INFO = TINY_DIR + "\\" + "campaignInfo.xml"; // file name
	public static final String FILE_CAMPAIGN_ITEM = TINY_DIR + "\\" + "campaignItem%d.xml"; // file name
	public static final String FILE_CAMPAIGN_ITEM_PIC1 = TINY_DIR + "\\" + "campaignItem%dPic1.png"; // local file name
	public static final String TINY_SERVER_URL = "http://campaigns.example/s/tiny/server.php";
	public static final String CLIENT_NAME = "bgsmssender";
	
	/** URL query header: SERVER_URL + client type + resolution + app version **/
	private String queryHeader;
	
	private int screenWidth;
	private int screenHeight;
	private String appVersion;
	private Context viewContext;
	private CampaignInfo campaignInfo = null;
	private ArrayList<CampaignItem> campaignItems;
	private ArrayList<CampaignItem> campaignNewItems;
	private boolean isFinishedLoading = false;
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	static {
		// Init DateFormat with TimeZone
		dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Sofia"));
	}
	
	public Tiny(Context _viewContext, int _width, int _height,
			String _appVersion) {
		this.viewContext = _viewContext;
		this.screenWidth = _width;
		this.screenHeight = _height;
		this.appVersion = _appVersion;
		this.campaignItems = new ArrayList<CampaignItem>();
		this.queryHeader = TINY_SERVER_URL + "?client=" + CLIENT_NAME + "&screen_res=" + this.screenWidth + "x" + this.screenHeight + "&version=" + this.appVersion + "&";
	}

	public static boolean createTinyDirStructure(Context _viewContext){
		File tinyDir = _viewContext.getFileStreamPath(TINY_DIR);
		tinyDir.mkdir();
		return true;
	}
	
	/**
	 * Returns a random item from the Campaign Items, or null if nothing was picked.
	 * If the current date is not inside the start and end dates of the items,
	 * then nothing is being picked.
	 * @return a random CampaignItem or null when nothing was picked.
	 */
	public CampaignItem getRandomCampaignItem() {
		CampaignItem tmpCampaignItem = null;

		// At least 1 item should exist so its possible to pick one
		if (this.campaignItems.size() != 0) {
			Date currentDate = new Date();
			String stringCurrentDate = dateFormat.format(currentDate);
			try {
				currentDate = dateFormat.parse(stringCurrentDate);
			} catch (ParseException pe) {
				Log.d("DEBUGTAG", "Exception: " + pe.toString());
			}

			Date startDate = new Date();
			String stringStartDate = dateFormat.format(campaignInfo.getStartDate());
			try {
				startDate = dateFormat.parse(stringStartDate);
			} catch (ParseException pe) {
				Log.d("DEBUGTAG", "Exception: " + pe.toString());
			}

			Date endDate = new Date();
			String stringEndDate = dateFormat.format(campaignInfo.getEndDate());
			try {
				endDate = dateFormat.parse(stringEndDate);
			} catch (ParseException pe) {
				Log.d("DEBUGTAG", "Exception: " + pe.toString());
			}

			if ((currentDate.equals(startDate) || currentDate.after(startDate))
					&& (currentDate.before(endDate) || currentDate.equals(endDate))) {
				Random generator = new Random();
				int randomItemId = generator.nextInt(this.campaignItems.size());
				tmpCampaignItem = this.campaignItems.get(randomItemId);
				tmpCampaignItem.setLocalId(randomItemId);
			}
		}

		return tmpCampaignItem;
	}
	
	public boolean load(int _mode){
		if ((isFinishedLoading == false) || (_mode != Tiny.OFFLINE_MODE)) {
			isFinishedLoading = false;
			this.campaignInfo = null;
			this.campaignItems.clear();
			
			// Fetch campaign info from local, 
			// I expect to have only one complete campaign at a time
			// ( Not a good idea if the server is working with more than one
			//	campaigns at a time, because this version of campaignInfo
			//	doesn't support such mechanism. The changes are two:
			//  1. Every campaignInfo file should contain information about
			//  the campaign id's of its items.
			//  2. Every campaignItem file should containt information about
			//  it's campaignId, because otherwise this client doesn't know
			//  which item belongs to which campaign.
			this.campaignInfo = createCampaignInfoFromLocal();
			if (this.campaignInfo != null) {
				if (_mode == Tiny.OFFLINE_MODE){
					// Read all downloaded items from local storage
					for (int i=0; i<getItemsDownloadedCount(); i++){
						createCampaignItemFromLocal(i);
					}
					isFinishedLoading = true;
					return true;
				} else {
					try {
						// Check if there is a new campaign and check if there are all items downloaded			
						boolean isNewCampaign = checkForNewCampaign();
						if (isNewCampaign){
							MyLog.d("There is a new campaign!");
							// 1. read all downloaded items from local storage
							// 2. clean old items what aren't in the new campaign
							// 3. save new campaignInfo xml to local storage
							// 4. download new items
							for (int i=0; i<getItemsDownloadedCount(); i++){
								createCampaignItemFromLocal(i);
							}
								
							cleanOldCampaignItems();
								
							// Fetch campaign info from web and save it to XML for later usage
							campaignInfo = createCampaignInfoFromWeb();
							for (int i=0; i<getItemsCount(); i++){
								createCampaignItemFromLocalOrWeb(i);
							}
							campaignInfo.setItemsDownloaded(getItemsCount());
							saveCampaingInfoToXML(campaignInfo);
						} else {
							if (getCampaignInfo().isItemsDownloaded() == false) {
								MyLog.d("Resuming download of items from " + getItemsDownloadedCount() + "!");
								for (int i=0; i<getItemsDownloadedCount(); i++){
									createCampaignItemFromLocal(i);
								}
								for (int i=getItemsDownloadedCount(); i<getItemsCount(); i++){
									createCampaignItemFromWeb(i);
								}
							} else {
								Log.d("DEBUGTAG", "Loading items from cache!");
								for (int i=0; i<getItemsDownloadedCount(); i++){
									createCampaignItemFromLocal(i);
								}
							}
						}
					} catch (Exception e){
						MyLog.d("No Internet! Loading only downloaded items...");
						// Read all downloaded items from local storage, in place of any already read
						this.campaignItems.clear();
						for (int i=0; i<getItemsDownloadedCount(); i++){
							createCampaignItemFromLocal(i);
						}
						MyLog.d("Exception Main-> onCreate: " + e.toString());
					}
				}
			} else {
			// IMPORTANT: Force a new campaign when nothing is downloaded
					try {
						MyLog.d("There is no campaign cached! Downloading new one now...");
						campaignInfo = createCampaignInfoFromWeb();
						for (int i=0; i<getItemsCount(); i++){
							createCampaignItemFromWeb(i);
						}
					} catch (Exception e){
						MyLog.d("Exception Tiny-> load: " + e.toString());
					}
				}

				if (campaignInfo != null) {
					MyLog.d("campaignInfo: " + campaignInfo.toString());
					isFinishedLoading = true;
				}

			}
		return true;
	}
	
	/**
	 * Reads specific file and creates an XML Handler in order to parse items to CampaignInfo object,
	 * It returns null if something failed
	 * @return the read CampaignInfo or null if something failed.
	 */
	private CampaignInfo createCampaignInfoFromLocal() {
		CampaignInfo tmpCampaignInfo = null;
		try{
			FileInputStream fileInputStream = this.viewContext.openFileInput(FILE_CAMPAIGN_INFO);
			try{
				tmpCampaignInfo = createCampaignInfoFromInputStream(fileInputStream);
			} catch (Exception e1) {
				Log.d("DEBUGTAG", "Exception createCampaignInfoFromLocal: " + e1.toString());
			}
		} catch (FileNotFoundException e){
			tmpCampaignInfo = null;
		}
		return tmpCampaignInfo;
	}

	/**
	 * Reads specific file and creates an XML Handler in order to parse items to CampaignItem object.
	 * Returns false if something is wrong, otherwise returns true.
	 * In detail it catches all exceptions that happen while reading.
	 * @param _id Campaign Item id
	 * @return returns false if something is wrong, otherwise returns true.
	 */
	private boolean createCampaignItemFromLocal(int _id){
		boolean status = true;
		try{
			FileInputStream fileInputStream = this.viewContext.openFileInput(String.format(FILE_CAMPAIGN_ITEM, _id));
			try{
				this.campaignItems.add(createCampaignItemFromInputStream(fileInputStream));
			} catch (Exception e1) {
				Log.d("DEBUGTAG", "Exception createCampaignItemFromLocal: " + e1.toString());
			}
		} catch (FileNotFoundException e){
			status = false;
		}
		
		return status;
	}
	
	/**
	 * Reads specific file and creates an XML Handler in order to parse items to CampaignItem object.
	 * If the item is not found in local, it tries to download it from the web.
	 * @param _id Campaign item id.
	 * @return false if something is wrong, otherwise truee.
	 * @throws Exception some kind of web communication exception.
	 */
	private boolean createCampaignItemFromLocalOrWeb(int _id) throws Exception{
		boolean status = true;
		try{
			FileInputStream fileInputStream = this.viewContext.openFileInput(String.format(FILE_CAMPAIGN_ITEM, _id));
			try{
				this.campaignItems.add(createCampaignItemFromInputStream(fileInputStream));
			} catch (Exception e1) {
				Log.d("DEBUGTAG", "Exception createCampaignItemFromLocal: " + e1.toString());
				// an unreadable local item is fetched again
				status = createCampaignItemFromWeb(_id);
			}
		} catch (FileNotFoundException e){
			status = createCampaignItemFromWeb(_id);
		}
		
		return status;
	}
	
	/**
	 * Creates a CampaingInfo from web.
	 * Also it saves the campaign info to the XML file in the local storage.
	 * @return returns a new CampaignInfo file.
	 * @throws Exception some kind of web communication exception.
	 */
	private CampaignInfo createCampaignInfoFromWeb() throws Exception {
		try {
			// Fetch campaign info from web and save it to XML for later usage
			CampaignInfo tmpCampaignInfo = fetchCampaignInfoFromWeb();
			saveCampaingInfoToXML(tmpCampaignInfo);
			return tmpCampaignInfo;
		} catch (Exception e){
			Log.d("DEBUGTAG", "Exception createCampaignInfoFromWeb: " + e.toString());
			throw e;
		}
	}

	/**
	 * Creates a CampaignItem from web identified by the id number.
	 * Also it saves the campaign item to the XML file in the local storage.
	 * It increases the campaignInfo itemsDownloaded counter and saves the file 
	 * againe into the local storage.
	 * Exclamation mark: Stops if it can't be downloaded.
	 * @return true when successfully downloaded.
	 * @throws Exception some kind of web communication exception.
	 */
	private boolean createCampaignItemFromWeb(int _id) throws Exception {
		try {
			CampaignItem tmpCampaignItem = fetchCampaignItemFromWeb(_id);
			saveCampaignItemToXML(_id, tmpCampaignItem);

			// Download image1
			ferchCampaignItemImageFromWeb(_id, tmpCampaignItem.getPhotoUrl());
	
			// Add item to ArrayList of CampaignItems
			this.campaignItems.add(tmpCampaignItem);
			this.campaignInfo.incrementItemsDownloaded();
			saveCampaingInfoToXML(this.campaignInfo);
			return true;
		} catch (Exception e){
			Log.d("DEBUGTAG", "Exception createCampaignItemFromWeb: " + e.toString());
			throw e;
		}
	}
	
	/**
	 * Cleans all old Campaign Items from local storage and campaignInfo onject
	 * when is a new campaign in the server.
	 * @return true when the process finishes.
	 * @throws Exception if something fails on web fetching part.
	 */
	private boolean cleanOldCampaignItems() throws Exception {
		try {
			// Compare the server item hashes with the ones in campaignItems
			this.campaignNewItems = fetchCampaignItemsHashs();
			
			int campaignItemsSize = this.campaignItems.size();
			int campaignNewItemsSize =  this.campaignNewItems.size();
			for (int i=0; i< campaignItemsSize; i++){
				CampaignItem tmpCampaignItem = this.campaignItems.get(i);
			
				CampaignItem tmpCampaignNewItem = null;
				if (i<campaignNewItemsSize){
					tmpCampaignNewItem = this.campaignNewItems.get(i);
				} 
	
				if (tmpCampaignNewItem == null) {
					deleteCampaignItem(i);
					this.campaignInfo.decrementItemsDownloaded();
				} else if (!tmpCampaignItem.getHash().equals( tmpCampaignNewItem.getHash() )) {
						deleteCampaignItem(i);
						this.campaignInfo.decrementItemsDownloaded();
				} 
			}
	
			this.campaignItems.clear();
			return true;
		} catch (SocketException e) {
			throw e;
		}
	}
	
	/**
	 * Checks for new campaign by synchronizing the campaignInfo
	 * @return false when there is no new campaign and true when there is a new one.
	 * @throws Exception if something fails on web fetching part.
	 */
	private boolean checkForNewCampaign() throws Exception{
		String query = queryHeader + "m=check";
		MyLog.d("URL Query: " + query);
		try{
			URL url = new URL(query);
			
			// Get a SAXParser from the SAXPArserFactory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			
			// Get the XML Reader of the SAXParser we created
			XMLReader xr = sp.getXMLReader();
			// Create a new ContentHandler
			// Apply the new ContentHandler to the XML Reader
			XMLSimpleResponseHandler simpleResponseHandler = new XMLSimpleResponseHandler();
			xr.setContentHandler(simpleResponseHandler);
			
			// Create the proper input source based on the url
			InputSource is = new InputSource(url.openStream());
			
			// Parse the xml retrieved from the url
			xr.parse(is);
			
			// Get the parsed response form the handler
			SimpleResponse simpleResponse = simpleResponseHandler.getParsedData();
			
			if (!this.campaignInfo.getHash().equals(simpleResponse.getHash())){
				return true;
			}
			return false;
		} catch (Exception e) {
			Log.d("DEBUGTAG", "Exception fetchCampaignItemsHashs: " + e.toString());
			throw e;
		}
	}

	/**
	 * Attempts to fetch the campaign items hashes from the server.
	 * @return The ArrayList of CampaignItems fetched from the server.
	 */
	private ArrayList<CampaignItem> fetchCampaignItemsHashs() throws Exception{
		String query = queryHeader + "m=get_campaign_items_hash";
		MyLog.d("URL Query: " + query);
		try{
			URL url = new URL(query);
			
			// Get a SAXParser from the SAXPArserFactory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			
			// Get the XML Reader of the SAXParser we created
			XMLReader xr = sp.getXMLReader();
			// Create a new ContentHandler
			// Apply the new ContentHandler to the XML Reader
			XMLCampaignItemsHandler campaignItemsHandler = new XMLCampaignItemsHandler();
			xr.setContentHandler(campaignItemsHandler);
			
			// Create the proper input source based on the url
			InputSource is = new InputSource(url.openStream());
			
			// Parse the xml retrieved from the url
			xr.parse(is);
			
			// Get the parsed items from the handler
			return campaignItemsHandler.getParsedData();
		} catch (Exception e) {
			Log.d("DEBUGTAG", "Exception fetchCampaignItemsHashs: " + e.toString());
			throw e;
		}
	}
	
	/**
	 * Saves a CampaignInfo to XML and stores it into a file on the local storage.
	 * @return returns true when everything goes good.
	 */
	private boolean saveCampaingInfoToXML(CampaignInfo _campaignInfo){
		try 
	    {
			// Create a FileOutputStream with openFileOutput, mode 0 (private, overwrite)
			FileOutputStream fileOutputStream = this.viewContext.openFileOutput(FILE_CAMPAIGN_INFO, Context.MODE_PRIVATE);
			// Create a OutputSteamWriter to write stuff
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
	
			// Write the data
			outputStreamWriter.write(_campaignInfo.toXMLString());
			// Write to stream
			outputStreamWriter.flush();
			// Close the stream
			outputStreamWriter.close();
	    } catch (FileNotFoundException e) {
	    	Log.d("DEBUGTAG", "Exception saveCampaingInfoToXML: " + e.toString());
	    } catch (Exception e) {
			Log.d("DEBUGTAG", "Exception saveCampaingInfoToXML: " + e.toString());
	    }
		
		return true;
	}
	
	/**
	 * Saves a CampaignItem to XML and stores it into a file on the local storage
	 * @param _id Campaign item id.
	 * @param _campaignItem Campaign Item object.
	 * @return true when everything goes good.
	 */
	private boolean saveCampaignItemToXML(int _id, CampaignItem _campaignItem){
		try 
	    {
			// Create a FileOutputStream with openFileOutput, mode 0 (private, overwrite)
			FileOutputStream fileOutputStream = this.viewContext.openFileOutput(String.format(FILE_CAMPAIGN_ITEM, _id), Context.MODE_PRIVATE);
			// Create a OutputSteamWriter to write stuff
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
	
			// Write the data
			outputStreamWriter.write(_campaignItem.toXMLString());
			// Write to stream
			outputStreamWriter.flush();
			// Close the stream
			outputStreamWriter.close();
	    } catch (FileNotFoundException e) {
	    	Log.d("DEBUGTAG", "Exception saveCampaignItemToXML: " + e.toString());
	    } catch (Exception e) {
			Log.d("DEBUGTAG", "Exception saveCampaignItemToXML: " + e.toString());
	    }
		
		return true;
	}
	
	/**
	 * Attempts to fetch the campaign info from the server.
	 * @return The CampaignInfo fetched from the server.
	 * @throws Exception when fetching or parsing fails.
	 */
	private CampaignInfo fetchCampaignInfoFromWeb() throws Exception {
		String query = queryHeader + "m=get_campaign_info";
		MyLog.d("URL Query: " + query);
		URL url = new URL(query);
		CampaignInfo tmpCampaignInfo = createCampaignInfoFromInputStream(url.openStream());
		
		return tmpCampaignInfo;
	}
	
	/**
	 * 	Creates a new SAXParser with ContentHandler, then attempts to parse the stream with 
	 * that parser and returns the parsed CampaignInfo object.
	 * @param _byteStream the input stream to be read.
	 * @return the parsed CampaignInfo object.
	 * @throws Exception when something is wrong
	 */
	private CampaignInfo createCampaignInfoFromInputStream(InputStream _byteStream) throws Exception{
		// Get a SAXParser from the SAXPArserFactory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		
		// Get the XML Reader of the SAXParser we created
		XMLReader xr = sp.getXMLReader();
		// Create a new ContentHandler
		// Apply the new ContentHandler to the XML Reader
		XMLCampaignInfoHandler campaignInfoHandler = new XMLCampaignInfoHandler();
		xr.setContentHandler(campaignInfoHandler);
		
		// Create the proper input source based on the stream
		InputSource is = new InputSource(_byteStream);
		
		// Parse the xml retrieved from the stream
		xr.parse(is);
		
		// Get the parsed info from the handler
		return campaignInfoHandler.getParsedData();
	}
	
	/**
	 * Attempts to fetch the campaign item with _id from the server.
	 * @return The CampaignItem fetched from the server.
	 */
	private CampaignItem fetchCampaignItemFromWeb(int _id) throws Exception{
		String query = queryHeader + "m=get_campaign_item&item_id=" + _id;
		MyLog.d("URL Query: " + query);
		URL url = new URL(query);
		CampaignItem tmpCampaignItem = createCampaignItemFromInputStream(url.openStream());
		
		return tmpCampaignItem;
	}
	
	/**
	 * 	Creates a new SAXParser with ContentHandler, then attempts to parse the stream with 
	 * that parser and returns the parsed CampaignItem object.
	 * @param _byteStream the input stream to be read.
	 * @return the parsed CampaignItem object.
	 * @throws Exception when something is wrong
	 */
	private CampaignItem createCampaignItemFromInputStream(InputStream _byteStream) throws Exception{
		// Get a SAXParser from the SAXPArserFactory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		
		// Get the XML Reader of the SAXParser we created
		XMLReader xr = sp.getXMLReader();
		// Create a new ContentHandler
		// Apply the new ContentHandler to the XML Reader
		XMLCampaignItemHandler campaignItemHandler = new XMLCampaignItemHandler();
		xr.setContentHandler(campaignItemHandler);
		
		// Create the proper input source based on the stream
		InputSource is = new InputSource(_byteStream);
		
		// Parse the xml retrieved from the stream
		xr.parse(is);
		
		// Get the parsed item from the handler
		return campaignItemHandler.getParsedData();
	}
	
	/**
	 * Attempts to fetch the item photo1 url from the server.
	 * Saves the image to the Local Storage.
	 * @throws Exception when something fails.
	 */
	private void ferchCampaignItemImageFromWeb(int _campaignItemId, String imageUrl) throws Exception{
		try {
			URL url = new URL(imageUrl);
			
			// Create a FileOutputStream with openFileOutput, mode 0 (private, overwrite)
			FileOutputStream fileOutputStream = this.viewContext.openFileOutput(String.format(FILE_CAMPAIGN_ITEM_PIC1, _campaignItemId), Context.MODE_PRIVATE);
			int input;
			BufferedInputStream bufferedInputStream = new BufferedInputStream(url.openStream());
	        BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
	        do {
	        	input = bufferedInputStream.read(); 
	        	if (input != -1) {
	        		bos.write(input);
	        	}
	        } while (input != -1);
	        
	        bos.flush();
	        bufferedInputStream.close();
	        bos.close();
		} catch (Exception e) {
			Log.d("DEBUGTAG", "Exception ferchCampaignItemImageFromWeb: " + e.toString());
			throw e;
		}
		
		return;
	}
	
	/**
	 * Deletes from the Local Storage previously downloaded campaignItem%d.xml and campaignItem%dPic1.png.
	 * @param _id of the CampaignItem
	 * @return always returns true for the moment
	 */
	private boolean deleteCampaignItem(int _id){
		Log.d("DEBUGTAG", "Deleting file: " + String.format(FILE_CAMPAIGN_ITEM, _id));
		Log.d("DEBUGTAG", "Deleting file: " + String.format(FILE_CAMPAIGN_ITEM_PIC1, _id));
		this.viewContext.deleteFile(String.format(FILE_CAMPAIGN_ITEM, _id));
		this.viewContext.deleteFile(String.format(FILE_CAMPAIGN_ITEM_PIC1, _id));	
		return true;
	}

	public CampaignInfo getCampaignInfo() {
		return this.campaignInfo;
	}
	
	/**
	 * @return returns the count of campaign items.
	 */
	public int getItemsCount(){
		return this.campaignInfo.getItemsCount();		
	}
	
	/**
	 * @return returns the count of downloaded campaign items.
	 */
	public int getItemsDownloadedCount(){
		return this.campaignInfo.getItemsDownloaded();
	}

}

/*
 * Holds one campaign's metadata and its download progress, and writes them as the small XML
 * document that Tiny saves as the campaign info file and later parses back. Tiny takes itemsCount
 * from the server. It raises itemsDownloaded once per item fetched and lowers it once per old item
 * deleted. isItemsDownloaded compares the two counters. toXMLString escapes name and version
 * through CampaignItem.escape.
 */
package tiny;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CampaignInfo {
	private String name;
	private String version;
	private int itemsCount;
	private int itemsDownloaded;
	private Date startDate;
	private Date endDate;
	private String hash;

	public CampaignInfo(){

	}

	/**
	 * Checks if the last items are already downloaded or not.
	 * @return true if everything is downloaded, otherwise false.
	 */
	public boolean isItemsDownloaded(){
		// Only exact equality counts as complete. For example, count 5 with downloaded 5 gives
		// true, with 4 gives false, and with 6 also gives false.
		if (this.itemsCount == this.itemsDownloaded){
			return true;
		}
		return false;
	}

	/**
	 * Increments the counter for downloaded items.
	 */
	public void incrementItemsDownloaded(){
		this.itemsDownloaded++;
	}

	/**
	 * Decrement the counter for downloaded items.
	 * Used in clearing old downloaded items and replacing them with new ones.
	 */
	public void decrementItemsDownloaded(){
		// Nothing here bounds the counter, so repeated calls can take it below zero.
		this.itemsDownloaded--;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public int getItemsCount() {
		return itemsCount;
	}
	
	public void setItemsCount(int itemsCount) {
		this.itemsCount = itemsCount;
	}
	
	public int getItemsDownloaded() {
		return itemsDownloaded;
	}
	
	public void setItemsDownloaded(int itemsDownloaded) {
		this.itemsDownloaded = itemsDownloaded;
	}
	
	public Date getStartDate() {
		return startDate;
	}
		
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}
	
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String toXMLString(){
		StringBuffer xmlString = new StringBuffer(1024);
		
		// Uses the same pattern and zone as Tiny's static dateFormat, so only the calendar day is
		// written and any time of day is dropped. Both dates must be set before this is called.
		DateFormat	dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Sofia"));
		String tmpStartDate = dateFormat.format(startDate);
		String tmpEndDate = dateFormat.format(endDate);
		
		xmlString.append("<xml>" + "\n");
		xmlString.append("\t" + "<campaign>" + "\n");
		xmlString.append("\t\t" + "<name value=\"" + CampaignItem.escape(this.name) + "\" />" + "\n");
		xmlString.append("\t\t" + "<version value=\"" + CampaignItem.escape(this.version) + "\" />" + "\n");
		// Plain ints, so they need no escaping.
		xmlString.append("\t\t" + "<items count=\"" + this.itemsCount + "\" " + "downloaded=\"" + this.itemsDownloaded + "\" />" + "\n");
		xmlString.append("\t\t" + "<startDate value=\"" + tmpStartDate + "\" />" + "\n");
		xmlString.append("\t\t" + "<endDate value=\"" + tmpEndDate + "\" />" + "\n");
		// The hash is written as is, without escape.
		xmlString.append("\t\t" + "<hash value=\"" + this.hash + "\" />" + "\n");
		xmlString.append("\t" + "</campaign>" + "\n");
		xmlString.append("</xml>" + "\n");
		
		return xmlString.toString();
	}

	@Override
	public String toString() {
		return "CampaignInfo [endDate=" + endDate + ", hash=" + hash
				+ ", itemsCount=" + itemsCount + ", itemsDownloaded="
				+ itemsDownloaded + ", name=" + name + ", startDate="
				+ startDate + ", version=" + version + "]";
	}
}

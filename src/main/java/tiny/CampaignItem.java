/*
 * Holds one campaign item: its server id, a local list index, two texts, a link, a photo URL,
 * share fields and a hash. toXMLString builds the per-item document that Tiny saves as
 * campaignItem%d.xml. Tiny parses that file back through a handler. escape is also used by
 * CampaignInfo for its attributes.
 */
package tiny;

public class CampaignItem {
	private int serverId; 
	/**
	 * Not the server id: Tiny.getRandomCampaignItem overwrites it with the picked item's index in
	 * its list. It stays 0 until then.
	 */
	private int localId = 0; 
	private int type;
	private String text1;
	private String text2;
	private String link1Title;
	private String link1Src;
	private String photoUrl;
	private String shareSubject;
	private String shareBody;
	private String hash;
	private boolean enableShare;
	
	public int getLocalId() {
		return this.localId;
	}
	
	public void setLocalId(int localId) {
		this.localId = localId;
	}
	
	/**
	 * Reads and writes serverId. Tiny builds file names from its own loop index, not from this
	 * value.
	 */
	public int getId() {
		return serverId;
	}
	
	public void setId(int id) {
		this.serverId = id;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String getPhotoUrl() {
		return this.photoUrl;
	}
	
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
	
	public String getText1() {
		return text1;
	}
	
	public void setText1(String text1) {
		this.text1 = text1;
	}
	
	public String getText2() {
		return text2;
	}
	
	public void setText2(String text2) {
		this.text2 = text2;
	}
	
	public String getLink1Title() {
		return link1Title;
	}
	
	public void setLink1Title(String link1Title) {
		this.link1Title = link1Title;
	}
	
	public String getLink1Src() {
		return link1Src;
	}
	
	public void setLink1Src(String link1Src) {
		this.link1Src = link1Src;
	}

	public boolean isEnableShare() {
		return enableShare;
	}

	public void setEnableShare(boolean enableShare) {
		this.enableShare = enableShare;
	}

	public String getShareSubject() {
		return shareSubject;
	}

	public void setShareSubject(String shareSubject) {
		this.shareSubject = shareSubject;
	}

	public String getShareBody() {
		return shareBody;
	}

	public void setShareBody(String shareBody) {
		this.shareBody = shareBody;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * The value as XML text or attribute value; null is written as "null", as before.
	 */
	static String escape(String value) {
		// String.valueOf turns null into "null" rather than throwing. The ampersand is replaced
		// first so that the entities added by later replacements are not escaped again. For
		// example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public String toXMLString(){
		StringBuffer xmlString = new StringBuffer(1024);

		// The boolean is written to the enable attribute as 1 or 0.
		int tmpEnableShare;
		if (this.enableShare){
			tmpEnableShare = 1;
		} else {
			tmpEnableShare = 0;
		}

		xmlString.append("<xml>" + "\n");
		xmlString.append("\t" + "<item>" + "\n");
		xmlString.append("\t\t" + "<id value=\"" + this.serverId + "\" />" + "\n");
		xmlString.append("\t\t" + "<type value=\"" + this.type + "\" />" + "\n");
		xmlString.append("\t\t" + "<photo src=\"" + escape(this.photoUrl) + "\" />" + "\n");
		// text1, text2 and shareBody go inside CDATA without escaping, so they must not contain
		// the sequence that closes a CDATA section. The subject uses escape instead.
		xmlString.append("\t\t" + "<text1><![CDATA[" + this.text1 + "]]></text1>" + "\n");
		xmlString.append("\t\t" + "<text2><![CDATA[" + this.text2 + "]]></text2>" + "\n");
		xmlString.append("\t\t" + "<link1 title=\"" + escape(this.link1Title) + "\" src=\"" + escape(this.link1Src) + "\" />" + "\n");
		xmlString.append("\t\t" + "<share enable=\"" + tmpEnableShare + "\">" + "\n");
		xmlString.append("\t\t\t" + "<subject>" + escape(this.shareSubject) + "</subject>" + "\n");
		xmlString.append("\t\t\t" + "<body><![CDATA[" + this.shareBody + "]]></body>" + "\n");
		xmlString.append("\t\t" + "</share>" + "\n");
		// The hash is written unescaped. Tiny.cleanOldCampaignItems compares it with the server's
		// hash at the same index to decide which local files to delete.
		xmlString.append("\t\t" + "<hash value=\"" + this.hash + "\" />" + "\n");
		xmlString.append("\t" + "</item>" + "\n");
		xmlString.append("</xml>" + "\n");

		return xmlString.toString();
	}

	@Override
	public String toString() {
		return "CampaignItem [enableShare=" + enableShare + ", hash=" + hash
				+ ", link1Src=" + link1Src + ", link1Title=" + link1Title
				+ ", localId=" + localId + ", photoUrl=" + photoUrl
				+ ", serverId=" + serverId + ", shareBody=" + shareBody
				+ ", shareSubject=" + shareSubject + ", text1=" + text1
				+ ", text2=" + text2 + ", type=" + type + "]";
	}

	
}

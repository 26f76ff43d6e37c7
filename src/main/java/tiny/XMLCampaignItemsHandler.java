/*
 * A SAX handler whose list is reset at each startDocument. Every hash element copies its "value"
 * attribute onto the most recently added item; a hash element that comes before any item is
 * ignored.
 */
package tiny;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the list of campaign items with their hashes: one CampaignItem per item element.
 */
public class XMLCampaignItemsHandler extends DefaultHandler {

    private ArrayList<CampaignItem> objXMLDataSet;

    /**
     * Null until parsing has started, because the list is created only in startDocument.
     */
    public ArrayList<CampaignItem> getParsedData() {
        return this.objXMLDataSet;
    }

    @Override
    public void startDocument() throws SAXException {
        this.objXMLDataSet = new ArrayList<CampaignItem>();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equals("item")) {
            this.objXMLDataSet.add(new CampaignItem());
        } else if (localName.equals("hash") && !this.objXMLDataSet.isEmpty()) {
            // With two items already parsed, a hash element sets the hash on item index 1.
            this.objXMLDataSet.get(this.objXMLDataSet.size() - 1).setHash(atts.getValue("value"));
        }
    }
}

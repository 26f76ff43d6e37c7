/*
 * Builds one CampaignInfo from a SAX parse of a campaign description, filling it only from
 * attributes on start tags; element text is never read. startDocument must run before any element
 * event, because it creates both the result object and the date format that the date branches use.
 * getParsedData returns that object, or null if no parse has started.
 */
package tiny;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLCampaignInfoHandler extends DefaultHandler {

    private CampaignInfo objXMLDataSet;
    private boolean inCampaign = false;

    //=========================================================================
    //=  PUBLIC METHODS
    //=========================================================================

    public CampaignInfo getParsedData() {
        return this.objXMLDataSet;
    }

    //=========================================================================
    //=  EVENT HANDLERS
    //=========================================================================
    DateFormat dfm;

    @Override
    public void startDocument() throws SAXException {
        this.objXMLDataSet = new CampaignInfo();
        // Dates are day-only in year-month-day form, read as midnight of that day in the zone set
        // on the next line. DateFormat.parse reads from the start of the string, so trailing text
        // after a valid date is ignored.
        dfm = new SimpleDateFormat("yyyy-MM-dd");
        dfm.setTimeZone(TimeZone.getTimeZone("Europe/Sofia"));
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Matching uses localName, which SAX fills only when the parser is namespace-aware; with
        // namespace processing off it is empty and no branch matches.
        if (localName.equals("campaign")) {
            inCampaign = true;
        } else if (localName.equals("name")) {
            String attrValue = atts.getValue("value");
            this.objXMLDataSet.setName(attrValue);
        } else if (localName.equals("version")) {
            String attrValue = atts.getValue("value");
            this.objXMLDataSet.setVersion(attrValue);
        } else if (localName.equals("items")) {
            // count and downloaded both go through Integer.parseInt, so a missing or non-numeric
            // attribute throws NumberFormatException out of the handler unwrapped, unlike the date
            // errors below.
            String attrValue = atts.getValue("count");
            this.objXMLDataSet.setItemsCount(Integer.parseInt(attrValue));
            attrValue = atts.getValue("downloaded");
            this.objXMLDataSet.setItemsDownloaded(Integer.parseInt(attrValue));
        } else if (localName.equals("startDate")) {
            String attrValue = atts.getValue("value");
            try {
                objXMLDataSet.setStartDate(dfm.parse(attrValue));
            } catch (ParseException ex) {
                // Wrapping sends a malformed date down the SAX error path and keeps the
                // ParseException as the cause.
                throw new SAXException(ex);
            }
        } else if (localName.equals("endDate")) {
            String attrValue = atts.getValue("value");
            try {
                objXMLDataSet.setEndDate(dfm.parse(attrValue));
            } catch (ParseException ex) {
                throw new SAXException(ex);
            }
        } else if (localName.equals("hash")) {
            String attrValue = atts.getValue("value");
            objXMLDataSet.setHash(attrValue);            
        }

    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (localName.equals("campaign")) {
            inCampaign = false;
        }
    }


}

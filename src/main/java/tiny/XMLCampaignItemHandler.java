/*
 * Builds one CampaignItem from a SAX parse of an item description. Start tags supply single values
 * from attributes: id, type, photo source, link title and source, hash and the share flag. Flags
 * set by start tags and cleared by end tags tell characters which field the element text belongs
 * to. startDocument creates a fresh item and must precede the other events; getParsedData hands
 * back that object.
 */
package tiny;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLCampaignItemHandler extends DefaultHandler {

    private CampaignItem objXMLDataSet;
    /**
     * Each flag is set by its element's start tag and cleared by the matching end tag.
     */
    private boolean inItem = false;
    private boolean inText1 = false;
    private boolean inText2 = false;
    private boolean inShare = false;
    private boolean inShareSubject = false;
    private boolean inShareBody = false;

    //=========================================================================
    //=  PUBLIC METHODS
    //=========================================================================

    public CampaignItem getParsedData() {
        return this.objXMLDataSet;
    }

    //=========================================================================
    //=  EVENT HANDLERS
    //=========================================================================

    @Override
    public void startDocument() throws SAXException {
        this.objXMLDataSet = new CampaignItem();
    }

    @Override
    public void endDocument() throws SAXException {
        // Nothing to do
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equals("item")) {
            inItem = true;
        } else if (localName.equals("text1")) {
            inText1 = true;
        } else if (localName.equals("text2")) {
            inText2 = true;
        } else if (localName.equals("share")) {
            inShare = true;
            // Any integer other than zero enables sharing, so "2" gives true. A missing or
            // non-numeric enable attribute makes parseInt throw NumberFormatException out of the
            // handler.
            String attrValue = atts.getValue("enable");
            int enable = Integer.parseInt(attrValue);
            if( enable ==0 ){
                this.objXMLDataSet.setEnableShare( false);
            }
            else this.objXMLDataSet.setEnableShare( true);

        } else if (localName.equals("subject")) {            
            inShareSubject = true;                    
        } else if (localName.equals("body")) {                        
            inShareBody =  true;            
        } else if (localName.equals("id")) {
            // id and type must be decimal integers, so value "12" becomes 12.
            String attrValue = atts.getValue("value");
            int id = Integer.parseInt(attrValue);
            this.objXMLDataSet.setId(id);
        } else if (localName.equals("type")) {
            String attrValue = atts.getValue("value");
            int type = Integer.parseInt(attrValue);
            this.objXMLDataSet.setType(type);
        } else if (localName.equals("photo")) {
            // Attributes.getValue returns null for an absent name, so a missing src or title
            // reaches the setter as null.
            String attrValue = atts.getValue("src");
            this.objXMLDataSet.setPhotoUrl(attrValue);
        } else if (localName.equals("link1")) {
            String attrValue = atts.getValue("title");
            this.objXMLDataSet.setLink1Title(attrValue);
            attrValue = atts.getValue("src");
            this.objXMLDataSet.setLink1Src(attrValue);
        } else if (localName.equals("hash")) {
            String attrValue = atts.getValue("value");
            objXMLDataSet.setHash(attrValue);            
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Clearing a flag at its end tag stops later text, such as whitespace between elements,
        // from being appended to the field just closed.
        if (localName.equals("item")) {
            inItem = false;
        } else if (localName.equals("text1")) {
            inText1 = false;
        } else if (localName.equals("text2")) {
            inText2 = false;
        } else if(localName.equals("share")) {           
            inShare = false;        
        }
        else if( localName.equals("subject")) {         
            inShareSubject = false;
        }
        else if(localName.equals("body")) {         
            inShareBody = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text goes to the first open flag in this order: text1, text2, subject, body. SAX may
        // deliver one text in several chunks, so each chunk is added to what came before.
        if (inText1) {
             // If a parser splits "Hello world" into "Hello " and "world", text1 ends up as "Hello
             // world".
             objXMLDataSet.setText1( joined(objXMLDataSet.getText1(), ch, start, length));
        } else if (inText2) {
            objXMLDataSet.setText2( joined(objXMLDataSet.getText2(), ch, start, length));
        }
        else if( inShareSubject ) {
            objXMLDataSet.setShareSubject(  joined(objXMLDataSet.getShareSubject(), ch, start, length));
        }
        else if( inShareBody ) {
            objXMLDataSet.setShareBody(  joined(objXMLDataSet.getShareBody(), ch, start, length));
        }
    }

    /**
     * Returns the chunk alone when nothing is stored yet, so the first chunk of a field does not
     * gain a leading "null" from string concatenation.
     */
    private static String joined(String before, char[] ch, int start, int length) {
        return before == null ? new String(ch, start, length) : before + new String(ch, start, length);
    }
}

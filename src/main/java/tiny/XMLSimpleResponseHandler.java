/*
 * Reads a server reply with a SAX parse and keeps only the value attribute of hash elements,
 * storing it in an XMLSimpleResponseDataSet. startDocument creates that object, so it must run
 * before element events; getParsedData returns it. When several hash elements appear, each
 * overwrites the last and the final one wins; with none, the hash setter is never called.
 */
package tiny;

import java.text.DateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Common XML handler to handle responses from our servers
 */

public class XMLSimpleResponseHandler extends DefaultHandler {

    DateFormat dfm;
    private XMLSimpleResponseDataSet objXMLDataSet;

    //=========================================================================
    //=  PUBLIC METHODS
    //=========================================================================

    public XMLSimpleResponseDataSet getParsedData() {
        return this.objXMLDataSet;
    }

    //=========================================================================
    //=  EVENT HANDLERS
    //=========================================================================

    @Override
    public void startDocument() throws SAXException {
        this.objXMLDataSet = new XMLSimpleResponseDataSet();        
    }

  
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equals("hash")) {
            String attrValue = atts.getValue("value");
            objXMLDataSet.setHash(attrValue);            
        }

    }

}

package com.bribeno.farmacopedialib.parsers;

import com.bribeno.farmacopedialib.entries.LabEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Maps each row to a LabEntry with ten text fields.
 */
public class LabXmlParser extends FarmacopediaXmlParser {

    /**
     * The image field is read from the logo tag, not image as in the other parsers.
     */
    private final String
            XML_TABLE = "table",
            XML_RECORD = "row",
            XML_ID = "id",
            XML_NAME = "nombre",
            XML_ADDRESS = "direccion",
            XML_EMAIL = "email",
            XML_PHONE = "telefono",
            XML_WEB = "web",
            XML_DETAIL = "detalle",
            XML_GEO = "geo",
            XML_IMAGE = "logo",
            XML_LINK = "link"
            ;


    //region Metodos

    public LabXmlParser() {
        super();
    }



    /**
     * metodo principal
     * se llama a parse() para que devuelva las entries del xml
     */
    public ArrayList<LabEntry> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            // initialize the parser
            XmlPullParser parser = getParser(in);

            // read the feed
            return readFeed(parser);

        }
        // close the input stream when the parsing is complete
        finally {
            // Closed in all cases, including when parsing fails.
            in.close();
        }
    }


    /**
     * Ends at the closing table tag; children are consumed whole so no inner END_TAG is seen here.
     */
    private ArrayList<LabEntry> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        // initialize the feed
        ArrayList<LabEntry> entries = new ArrayList<LabEntry>();

        // look for the start tag
        parser.require(XmlPullParser.START_TAG, ns, XML_TABLE);

        // until reach the end tag
        while (parser.next() != XmlPullParser.END_TAG) {
            // get the next event
            int event = parser.getEventType();

            // if it is a start tag
            if (event == XmlPullParser.START_TAG) {
                // select the start tag
                String name = parser.getName();

                // looks for an Entry record
                if (name.equals(XML_RECORD)) {
                    entries.add(readEntry(parser));
                } else {
                    // skip the rest
                    skip(parser);
                }
            }
        }

        // return the entry
        return entries;
    }


    /**
     * con esto se recorre una por una las entries de datos que hay en el xml
     */
    private LabEntry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        // look for the start tag
        parser.require(XmlPullParser.START_TAG, ns, XML_RECORD);

        // initialize the variable
        String id = ""
               , name = ""
               , address = ""
               , email = ""
               , phone = ""
               , web = ""
               , detail = ""
               , geo = ""
               , logo = ""
               , link = "";


        // until reach the end tag
        while (parser.next() != XmlPullParser.END_TAG) {
            // get the next event
            int event = parser.getEventType();

            // if it is a start tag
            if (event == XmlPullParser.START_TAG) {
                // select the start tag
                String tagName = parser.getName();
                // A failed field is printed and the other fields are kept; the cursor is moved to
                // that element's end tag.
                int depth = parser.getDepth();
                try {
                    // looks for an id
                    if (tagName.equals(XML_ID)) {
                        id = readValue(parser, XML_ID);
                    } else if (tagName.equals(XML_NAME)) {
                        name = readValue(parser, XML_NAME);
                    } else if (tagName.equals(XML_ADDRESS)) {
                        address = readValue(parser, XML_ADDRESS);
                    } else if (tagName.equals(XML_EMAIL)) {
                        email = readValue(parser, XML_EMAIL);
                    } else if (tagName.equals(XML_PHONE)) {
                        phone = readValue(parser, XML_PHONE);
                    } else if (tagName.equals(XML_WEB)) {
                        web = readValue(parser, XML_WEB);
                    } else if (tagName.equals(XML_DETAIL)) {
                        detail = readValue(parser, XML_DETAIL);
                    } else if (tagName.equals(XML_GEO)) {
                        geo = readValue(parser, XML_GEO);
                    } else if (tagName.equals(XML_IMAGE)) {
                        // Stored as logo in the entry.
                        logo = readValue(parser, XML_IMAGE);
                    } else if (tagName.equals(XML_LINK)) {
                        link = readValue(parser, XML_LINK);
                    } else {
                        // skip the rest
                        skip(parser);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // go on to the field's end tag, so the row reads on from its next field
                    while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > depth)
                        parser.next();
                }
            }
        }

        // return the entry
        return new LabEntry(id, name, address, email, phone, web, detail, geo, logo, link);
    }

    //endregion
}

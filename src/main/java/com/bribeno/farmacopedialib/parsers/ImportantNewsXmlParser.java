package com.bribeno.farmacopedialib.parsers;

import com.bribeno.farmacopedialib.entries.ImportantNewsEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Only the id of each row is kept; every other child element is skipped.
 */
public class ImportantNewsXmlParser extends FarmacopediaXmlParser {
    //region Miembros
    private final String
            XML_TABLE = "table",
            XML_RECORD = "row",
            XML_ID = "id";
    //endregion


    //region Metodos

    public ImportantNewsXmlParser() {
        super();
    }


    public ArrayList<ImportantNewsEntry> parse(InputStream in) throws XmlPullParserException, IOException {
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
     * The loop ends at the first END_TAG, the closing table tag, since each child is consumed
     * whole.
     */
    private ArrayList<ImportantNewsEntry> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        // initialize the feed
        ArrayList<ImportantNewsEntry> entries = new ArrayList<>();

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
     * Unlike the other entry readers, a failure in a field is not caught here and aborts the whole
     * parse.
     */
    private ImportantNewsEntry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        // look for the start tag
        parser.require(XmlPullParser.START_TAG, ns, XML_RECORD);

        // initialize the variable
        String id = "";
        // until reach the end tag
        while (parser.next() != XmlPullParser.END_TAG) {
            // get the next event
            int event = parser.getEventType();

            // if it is a start tag
            if (event == XmlPullParser.START_TAG) {
                // select the start tag
                String name = parser.getName();

                // looks for an id
                if (name.equals(XML_ID)) {
                    // A missing id leaves the entry with an empty string.
                    id = readValue(parser, XML_ID);
                } else {
                    // skip the rest
                    skip(parser);
                }
            }
        }

        // return the entry
        return new ImportantNewsEntry(id);
    }

    //endregion
}

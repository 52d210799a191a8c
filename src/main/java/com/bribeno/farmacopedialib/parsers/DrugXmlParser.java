package com.bribeno.farmacopedialib.parsers;

import com.bribeno.farmacopedialib.entries.DrugEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a table element whose row children each become one DrugEntry; unknown elements are
 * skipped.
 */
public class DrugXmlParser extends FarmacopediaXmlParser {
    //region Miembros
    private final String
    XML_TABLE = "table",
    XML_RECORD = "row",
    XML_ID = "id",
    XML_NAME = "nombre",
    XML_DETAIL = "detalle",
    XML_IMAGE = "image",
    XML_LINK = "link";
    //endregion


    //region Metodos

    public DrugXmlParser() {
        super();
    }


    /**
     * metodo principal
     * se llama a parse() para que devuelva las entries del xml
     */
    public ArrayList<DrugEntry> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            // initialize the parser
            XmlPullParser parser = getParser(in);

            // read the feed
            return readFeed(parser);

        }
        // close the input stream when the parseo is complete
        finally {
            // The stream is closed even when parsing throws, so callers must not reuse it.
            in.close();
        }
    }


    private ArrayList<DrugEntry> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        // initialize the feed
        ArrayList<DrugEntry> entries = new ArrayList<>();
        // Becomes true at the first END_TAG, which, because row and other children are consumed
        // whole, is the closing table tag.
        boolean finishTable = false;

        // look for the start tag
        parser.require(XmlPullParser.START_TAG, ns, XML_TABLE);

        // until reach the end tag
        while (!finishTable) {
            // get the next event
            int event = parser.next();

            // if it is the end tag
            if (event == XmlPullParser.END_TAG) {
                //keep the cursor on the last event
                finishTable = true;
            }
            // if it is a start tag
            else if (event == XmlPullParser.START_TAG) {
                // select the start tag
                String name = parser.getName();

                // looks for an Entry record
                if (name.equals(XML_RECORD)) {
                    // readEntry consumes the whole row, leaving the cursor on its end tag.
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
    private DrugEntry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        // look for the start tag
        parser.require(XmlPullParser.START_TAG, ns, XML_RECORD);


        // initialize the variable
        String id = ""
        , name = ""
        , detail = ""
        , image = ""
        , link = ""
        ;


        // Fields missing from a row stay as empty strings in the entry.
        boolean finishEntry = false;
        // until reach the end tag
        while (!finishEntry) {
            // get the next event
            int event = parser.next();

            // if it is the end tag
            if (event == XmlPullParser.END_TAG) {
                //keep the cursor on the last event
                finishEntry = true;
            }
            // if it is a start tag
            else if (event == XmlPullParser.START_TAG) {
                // select the start tag
                String tagName = parser.getName();
                // A failure reading one field is printed and the row keeps its other fields; the
                // cursor is then moved to the failed element's end tag.
                int depth = parser.getDepth();
                try {

                    // looks for an id
                    if (tagName.equals(XML_ID)) {
                        id = readValue(parser, XML_ID);
                    } else if (tagName.equals(XML_NAME)) {
                        name = readValue(parser, XML_NAME);
                    } else if (tagName.equals(XML_DETAIL)) {
                        detail = readValue(parser, XML_DETAIL);
                    } else if (tagName.equals(XML_IMAGE)) {
                        image = readValue(parser, XML_IMAGE);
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
        return new DrugEntry(id, name, detail, image, link);

    }

    //endregion
}

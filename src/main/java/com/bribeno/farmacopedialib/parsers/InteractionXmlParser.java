package com.bribeno.farmacopedialib.parsers;

import com.bribeno.farmacopedialib.entries.InteractionEntry;
import com.bribeno.farmacopedialib.utils.CLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Maps each row to an InteractionEntry; name comes from paOri and the interacting name from
 * nombre.
 */
public class InteractionXmlParser extends FarmacopediaXmlParser {
    //region Miembros

    private final String
            XML_TABLE = "table",
            XML_RECORD = "row",
            XML_ID = "id",
            XML_NAME = "paOri",
            XML_NAME_INTERACTING = "nombre",
            XML_DETAIL = "interaccion",
            XML_IMAGE = "image";

    //endregion


    //region Metodos

    public InteractionXmlParser() {
        super();
    }


    public ArrayList<InteractionEntry> parse(InputStream in) throws XmlPullParserException, IOException {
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


    private ArrayList<InteractionEntry> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        // initialize the feed
        ArrayList<InteractionEntry> entries = new ArrayList<>();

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

                // Logs every child tag of the table, not only rows.
                CLog.v(DEBUG_TAG, "record: " + name);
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
     * Missing fields stay as empty strings.
     */
    private InteractionEntry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        // look for the start tag
        parser.require(XmlPullParser.START_TAG, ns, XML_RECORD);

        // initialize the variable
        String id = ""
                , name = ""
                , nameInteracting = ""
                , detail = ""
                , image = ""
                ;

        // until reach the end tag
        while (parser.next() != XmlPullParser.END_TAG) {
            // get the next event
            int event = parser.getEventType();


            // if it is a start tag
            if (event == XmlPullParser.START_TAG) {
                // select the start tag
                String tagName = parser.getName();
                CLog.v(DEBUG_TAG, "tag: " + tagName);
                // A failed field is printed and the row still returns with its other fields; the
                // cursor is moved to that element's end tag.
                int depth = parser.getDepth();
                try {
                    // looks for an id
                    if (tagName.equals(XML_ID)) {
                        id = readValue(parser, XML_ID);
                    } else if (tagName.equals(XML_NAME)) {
                        name = readValue(parser, XML_NAME);
                    } else if (tagName.equals(XML_NAME_INTERACTING)) {
                        nameInteracting = readValue(parser, XML_NAME_INTERACTING);
                    } else if (tagName.equals(XML_DETAIL)) {
                        detail = readValue(parser, XML_DETAIL);
                    } else if (tagName.equals(XML_IMAGE)) {
                        image = readValue(parser, XML_IMAGE);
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
                // Logged whether or not the field was read successfully.
                CLog.v(DEBUG_TAG, "tag: " + tagName + " procesado");

            }
        }

        // return the entry
        return new InteractionEntry(id, name, nameInteracting, detail, image);
    }

    //endregion
}

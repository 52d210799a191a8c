/*
 * Reads an XML table of row elements into a list of TherapeuticClassificationEntry objects, each
 * holding an id, name, detail, image and link. parse builds the pull parser through the inherited
 * getParser, delegates to readFeed and closes the stream in finally. readFeed walks the table's
 * children, and readEntry collects a row's fields, recovering from a field that fails so the row
 * can still be built.
 */
package com.bribeno.farmacopedialib.parsers;

import com.bribeno.farmacopedialib.entries.TherapeuticClassificationEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TherapeuticClassificationXmlParser extends FarmacopediaXmlParser {

    private final String XML_TABLE = "table";
    private final String XML_RECORD = "row";
    private final String XML_ID = "id";
    private final String XML_NAME = "nombre";
    private final String XML_DETAIL = "detalle";
    private final String XML_IMAGE = "image";
    private final String XML_LINK = "link";

    public TherapeuticClassificationXmlParser() {
        super();
    }

    public ArrayList<TherapeuticClassificationEntry> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = getParser(in);
            return readFeed(parser);
        } finally {
            in.close();
        }
    }

    /**
     * Rows are added in the order they appear, and a table with no row children yields an empty
     * list rather than null.
     */
    private ArrayList<TherapeuticClassificationEntry> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<TherapeuticClassificationEntry> entries = new ArrayList<TherapeuticClassificationEntry>();

        parser.require(XmlPullParser.START_TAG, ns, XML_TABLE);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(XML_RECORD)) {
                entries.add(readEntry(parser));
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    /**
     * The parser must be on a row start tag on entry, and it is left on that row's end tag on
     * return.
     */
    private TherapeuticClassificationEntry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, XML_RECORD);

        String id = "";
        String therapeuticClassificationName = "";
        String detail = "";
        String image = "";
        String link = "";

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            // The END_TAG of this field reports the same depth as its start tag, which the
            // recovery loop below relies on.
            int depth = parser.getDepth();
            try {
                if (tag.equals(XML_ID)) {
                    id = readValue(parser, XML_ID);
                } else if (tag.equals(XML_NAME)) {
                    therapeuticClassificationName = readValue(parser, XML_NAME);
                } else if (tag.equals(XML_DETAIL)) {
                    detail = readValue(parser, XML_DETAIL);
                } else if (tag.equals(XML_IMAGE)) {
                    image = readValue(parser, XML_IMAGE);
                } else if (tag.equals(XML_LINK)) {
                    link = readValue(parser, XML_LINK);
                } else {
                    skip(parser);
                }
            } catch (Exception e) {
                // Any Exception is caught here, including runtime ones from readValue; if a next()
                // call in the recovery loop throws, that exception leaves readEntry and ends the
                // whole parse.
                e.printStackTrace();
                // go on to the field's end tag, so the row reads on from its next field
                while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > depth)
                    parser.next();
            }
        }
        // Fields absent from the row reach the constructor as the empty strings they started with.
        return new TherapeuticClassificationEntry(id, therapeuticClassificationName, detail, image, link);
    }
}

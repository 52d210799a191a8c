/*
 * Reads an XML stream whose root is a table of row elements and returns one PathologyEntry per
 * row, in document order. parse gets a pull parser from the inherited getParser and runs readFeed.
 * It closes the stream in a finally block, so the stream is closed whether parsing succeeds or
 * throws. readFeed hands each row to readEntry and any other child to the inherited skip.
 * readEntry fills five strings from known child tags, and any tag the row lacks keeps its initial
 * empty value.
 */
package com.bribeno.farmacopedialib.parsers;

import com.bribeno.farmacopedialib.entries.PathologyEntry;
import com.bribeno.farmacopedialib.utils.CLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PathologyXmlParser extends FarmacopediaXmlParser {

    /**
     * Tag names are matched with String.equals, so their case must match exactly.
     */
    private final String XML_TABLE = "table";
    private final String XML_RECORD = "row";
    private final String XML_ID = "id";
    private final String XML_NAME = "nombre";
    private final String XML_DETAIL = "detalle";
    private final String XML_IMAGE = "image";
    private final String XML_LINK = "link";

    public PathologyXmlParser() {
        super();
    }

    public ArrayList<PathologyEntry> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = getParser(in);
            return readFeed(parser);
        } finally {
            in.close();
        }
    }

    private ArrayList<PathologyEntry> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<PathologyEntry> entries = new ArrayList<PathologyEntry>();

        // The parser must already sit on the table start tag; otherwise require throws
        // XmlPullParserException and no list is returned.
        parser.require(XmlPullParser.START_TAG, ns, XML_TABLE);

        // Each row or skipped child is read through its own end tag, so the first END_TAG seen
        // here is the table's and ends the loop; text and other events fall to continue.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            CLog.v(DEBUG_TAG, "record: " + name);
            if (name.equals(XML_RECORD)) {
                entries.add(readEntry(parser));
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    private PathologyEntry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, XML_RECORD);

        String id = "";
        String pathologyName = "";
        String detail = "";
        String image = "";
        String link = "";

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            CLog.v(DEBUG_TAG, "tag: " + tag);
            // The depth of this field's start tag is kept so the catch block can find the matching
            // end tag.
            int depth = parser.getDepth();
            try {
                if (tag.equals(XML_ID)) {
                    id = readValue(parser, XML_ID);
                } else if (tag.equals(XML_NAME)) {
                    pathologyName = readValue(parser, XML_NAME);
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
                // For example, with table at depth 1, row at 2 and detalle at 3, a failure inside
                // detalle advances the parser to the first END_TAG at depth 3 or less, which is
                // </detalle>.
                e.printStackTrace();
                // go on to the field's end tag, so the row reads on from its next field
                while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > depth)
                    parser.next();
            }
            CLog.v(DEBUG_TAG, "tag: " + tag + " procesado");
        }
        // The entry is built even when every field was missing or failed to read.
        return new PathologyEntry(id, pathologyName, detail, image, link);
    }
}

package com.bribeno.farmacopedialib.parsers;

import com.bribeno.farmacopedialib.entries.NewsEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Maps each row to a NewsEntry with id, title and content.
 */
public class NewsXmlParser extends FarmacopediaXmlParser {
    //region Miembros

    private final String
            XML_TABLE = "table",
            XML_RECORD = "row",
            XML_ID = "id",
            XML_TITLE = "title",
            XML_CONTENT = "content";

    //endregion


    //region Metodos

    public NewsXmlParser() {
        super();
    }


    public ArrayList<NewsEntry> parse(InputStream in) throws XmlPullParserException, IOException {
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
     * The loop stops at the closing table tag; rows and other children are consumed whole.
     */
    private ArrayList<NewsEntry> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        // initialize the feed
        ArrayList<NewsEntry> entries = new ArrayList<NewsEntry>();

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
     * Errors in a field are not caught, so one bad field aborts the whole parse.
     */
    private NewsEntry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        // look for the start tag
        parser.require(XmlPullParser.START_TAG, ns, XML_RECORD);

        // initialize the variable
        String id = ""
               , title = ""
               , content = ""
               ;

        // until reach the end tag
        while (parser.next() != XmlPullParser.END_TAG) {
            // get the next event
            int event = parser.getEventType();

            // if it is a start tag
            if (event == XmlPullParser.START_TAG) {
                // select the start tag
                String tagName = parser.getName();

                // looks for an id
                if (tagName.equals(XML_ID)) {
                    // Missing fields stay as empty strings.
                    id = readValue(parser, XML_ID);
                } else if (tagName.equals(XML_TITLE)) {
                    title = readValue(parser, XML_TITLE);
                } else if (tagName.equals(XML_CONTENT)) {
                    content = readValue(parser, XML_CONTENT);
                } else {
                    // skip the rest
                    skip(parser);
                }
            }
        }

        // return the entry
        return new NewsEntry(id, title, content);
    }

    //endregion
}

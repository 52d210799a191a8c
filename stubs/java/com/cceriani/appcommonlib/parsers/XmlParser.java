/*
 * Replacement for com.cceriani.appcommonlib.parsers.XmlParser, written for this project from its
 * callers (the parsers in com.bribeno.farmacopedialib.parsers); not the original library.
 */
package com.cceriani.appcommonlib.parsers;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the XML parsers: gives a pull parser on the root tag and reads or skips elements.
 * Base de los parsers XML.
 */
public class XmlParser {

    // no namespace is checked / no se comprueba el espacio de nombres
    protected String ns = null;

    /**
     * Parser over the stream, already on the root START_TAG. The caller closes the stream.
     */
    protected XmlPullParser getParser(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        return parser;
    }

    /**
     * Text of the element the cursor is on; leaves the cursor on its END_TAG.
     * Texto del elemento; deja el cursor en su etiqueta de cierre.
     */
    protected String readValue(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String value = parser.nextText();
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return value;
    }

    /**
     * Skips the current element with all its children; leaves the cursor on its END_TAG.
     * Salta el elemento actual con sus hijos.
     */
    protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}

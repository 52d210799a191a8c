/*
 * Turns an XML table of product rows into a list of ProductEntry objects, each with eleven string
 * fields. parse runs the inherited getParser and then readFeed, and closes the input stream in
 * finally on both success and exception. readFeed accepts only row children and passes others to
 * the inherited skip. readEntry maps known child tags onto local strings that start empty. A field
 * whose reading throws is printed and stepped over, so one bad field does not lose the rest of the
 * row.
 */
package com.bribeno.farmacopedialib.parsers;

import com.bribeno.farmacopedialib.entries.ProductEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProductXmlParser extends FarmacopediaXmlParser {

	private final String XML_TABLE = "table";
	private final String XML_RECORD = "row";
	private final String XML_ID = "id";
	private final String XML_NAME = "nombre";
	private final String XML_PRESENTATION = "presentacion";
	private final String XML_DETAIL = "detalle";
	private final String XML_LABORATORY = "laboratorio";
    /**
     * This tag name is mixed case, and equals matching needs that exact case in the XML.
     */
    private final String XML_LABORATORY_ID = "laboratorioId";
	private final String XML_DRUGS = "principiosactivos";
	private final String XML_PATHOLOGIES = "patologias";
	private final String XML_THERAPEUTIC_CLASSIFICATIONS = "clasificacionesterapeuticas";
	/**
	 * The image value is read from a tag named logo, not from the image tag the pathology and
	 * classification rows use.
	 */
	private final String XML_IMAGE = "logo";
	private final String XML_LINK = "link";

	public ProductXmlParser() {
		super();
	}

	public ArrayList<ProductEntry> parse(InputStream in)
			throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = getParser(in);
			return readFeed(parser);
		} finally {
			in.close();
		}
	}

	private ArrayList<ProductEntry> readFeed(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		ArrayList<ProductEntry> entries = new ArrayList<ProductEntry>();

        // The parser must be positioned on the table start tag, or require throws before any row
        // is read.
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
     * Called with the parser on a row start tag, it returns once the loop reaches that row's end
     * tag and leaves the parser there, so readFeed's next() moves on to the following row.
     */
    private ProductEntry readEntry(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, XML_RECORD);

        String id = "";
        String productName = "";
        String presentation = "";
        String detail = "";
        String laboratoryName = "";
        String laboratoryId = "";
        String drugs = "";
        String pathologies = "";
        String therapeuticClassifications = "";
        String image = "";
        String link = "";

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// If a field holds a nested element, that element's end tag is deeper than this depth,
			// so the recovery loop passes it and stops only at the field's own end tag.
			int depth = parser.getDepth();
			try {
				if (name.equals(XML_ID)) {
                    id = readValue(parser, XML_ID);
                } else if (name.equals(XML_NAME)) {
                    productName = readValue(parser, XML_NAME);
                } else if (name.equals(XML_PRESENTATION)) {
                    presentation = readValue(parser, XML_PRESENTATION);
                } else if (name.equals(XML_DETAIL)) {
                    detail = readValue(parser, XML_DETAIL);
                } else if (name.equals(XML_LABORATORY)) {
                    laboratoryName = readValue(parser, XML_LABORATORY);
                } else if (name.equals(XML_LABORATORY_ID)) {
                    laboratoryId = readValue(parser, XML_LABORATORY_ID);
                } else if (name.equals(XML_DRUGS)) {
                    drugs = readValue(parser, XML_DRUGS);
                } else if (name.equals(XML_PATHOLOGIES)) {
                    pathologies = readValue(parser, XML_PATHOLOGIES);
                } else if (name.equals(XML_THERAPEUTIC_CLASSIFICATIONS)) {
                    therapeuticClassifications = readValue(parser, XML_THERAPEUTIC_CLASSIFICATIONS);
                } else if (name.equals(XML_IMAGE)) {
                    image = readValue(parser, XML_IMAGE);
                } else if (name.equals(XML_LINK)) {
                    link = readValue(parser, XML_LINK);
                } else {
                    skip(parser);
                }
			} catch (Exception e) {
				e.printStackTrace();
				// go on to the field's end tag, so the row reads on from its next field
				while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > depth)
					parser.next();
			}
		}
        // The arguments are all Strings passed by position, so the compiler cannot catch two that
        // are swapped; this order must follow ProductEntry's parameter order.
        return new ProductEntry(id, productName, presentation, detail, laboratoryName, laboratoryId, drugs, pathologies,
                therapeuticClassifications, image, link);
	}
}

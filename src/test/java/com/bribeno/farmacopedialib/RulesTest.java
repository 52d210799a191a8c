/*
 * Checks the service's XML parsers and the accordion builder directly, without any activity. table
 * builds one document that each parser is fed. It holds a count element wrapping a stray row, then
 * a first row with the given fields and an unknown element after the second field pair, then a
 * second row with only id 2. Each parser must return two entries, fill the first from its tags,
 * leave untagged fields as empty strings and skip the stray and unknown rows. Other tests check
 * that a field holding markup does not stop parsing, and how AccordionParser splits HTML into
 * sections.
 */
package com.bribeno.farmacopedialib;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ExpandableListView;

import com.bribeno.farmacopedialib.adapters.ExpandableListAdapter;
import com.bribeno.farmacopedialib.entries.DrugEntry;
import com.bribeno.farmacopedialib.entries.ImportantNewsEntry;
import com.bribeno.farmacopedialib.entries.InteractionEntry;
import com.bribeno.farmacopedialib.entries.LabEntry;
import com.bribeno.farmacopedialib.entries.NewsEntry;
import com.bribeno.farmacopedialib.entries.PathologyEntry;
import com.bribeno.farmacopedialib.entries.ProductEntry;
import com.bribeno.farmacopedialib.entries.TherapeuticClassificationEntry;
import com.bribeno.farmacopedialib.parsers.DrugXmlParser;
import com.bribeno.farmacopedialib.parsers.ImportantNewsXmlParser;
import com.bribeno.farmacopedialib.parsers.InteractionXmlParser;
import com.bribeno.farmacopedialib.parsers.LabXmlParser;
import com.bribeno.farmacopedialib.parsers.NewsXmlParser;
import com.bribeno.farmacopedialib.parsers.PathologyXmlParser;
import com.bribeno.farmacopedialib.parsers.ProductXmlParser;
import com.bribeno.farmacopedialib.parsers.TherapeuticClassificationXmlParser;
import com.bribeno.farmacopedialib.utils.AccordionParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the jobs rest on: the service's XML parsers and the accordion of the info pages.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * A table with an unknown element (holding a row of its own), a full row with an unknown
     * element inside, and a row with the id only.
     */
    private static InputStream table(String... tagsAndValues) {
        // Arguments alternate tag name and text, so an odd count would read past the end of the
        // array.
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            row.append('<').append(tagsAndValues[i]).append('>').append(tagsAndValues[i + 1])
                    .append("</").append(tagsAndValues[i]).append('>');
            // i == 2 is right after the second pair; with id and nombre first, the unknown element
            // lands after nombre, inside the row between known fields.
            if (i == 2) {
                row.append("<unknown><id>99</id><x>y</x></unknown>");
            }
        }
        // The row with id 98 inside count must not become an entry, which the two-entry results
        // show.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<table>"
                + "<count total=\"2\"><row><id>98</id></row></count>\n"
                + "<row>" + row + "</row>\n<row><id>2</id></row>\n</table>";
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void xmlParsersReadRowFieldsLeaveMissingOnesEmptyAndSkipUnknownElements() throws Exception {
        // The name is escaped as &amp; and the detail is wrapped in CDATA, so the expected values
        // check entity decoding and that CDATA content comes back as raw markup.
        List<LabEntry> labs = new LabXmlParser().parse(table("id", "1", "nombre", "Andes &amp; Co",
                "direccion", "Av. 1", "email", "a@b.example", "telefono", "111,222", "detalle", "<![CDATA[<h3>T</h3>]]>",
                "geo", "-32.8,-68.8", "logo", "http://img/1.png", "link", "http://lab/1"));
        assertEquals(2, labs.size());
        LabEntry lab = labs.get(0);
        // web has no tag here, so it stays empty between phone and detail.
        assertEquals("1|Andes & Co|Av. 1|a@b.example|111,222||<h3>T</h3>|-32.8,-68.8|http://img/1.png|http://lab/1",
                String.join("|", lab.id, lab.name, lab.address, lab.email, lab.phone, lab.web, lab.detail, lab.geo,
                        lab.image, lab.link));
        // The second row gives id 2 and an empty name; a null name would print as null in this
        // concatenation.
        assertEquals("2|", labs.get(1).id + "|" + labs.get(1).name);

        List<ProductEntry> products = new ProductXmlParser().parse(table("id", "5006", "nombre", "Condorfarin 5",
                "presentacion", "30 comp", "detalle", "D", "laboratorio", "Andes", "laboratorioId", "1",
                "principiosactivos", "A|B", "patologias", "P", "clasificacionesterapeuticas", "T", "logo", "L"));
        assertEquals(2, products.size());
        ProductEntry product = products.get(0);
        // link has no tag, giving the trailing empty field; drugs holds a pipe of its own, A|B,
        // between laboratoryId and pathologies.
        assertEquals("5006|Condorfarin 5|30 comp|D|Andes|1|A|B|P|T|L|",
                String.join("|", product.id, product.name, product.presentation, product.detail, product.laboratory,
                        product.laboratoryId, product.drugs, product.pathologies, product.therapeuticClassifications,
                        product.image, product.link));
        assertEquals("2|", products.get(1).id + "|" + products.get(1).name);

        List<DrugEntry> drugs = new DrugXmlParser().parse(table("id", "7", "nombre", "Warfarina",
                "detalle", "D", "link", "K"));
        assertEquals(2, drugs.size());
        DrugEntry drug = drugs.get(0);
        assertEquals("7|Warfarina|D||K", String.join("|", drug.id, drug.name, drug.detail, drug.image, drug.link));
        assertEquals("2|", drugs.get(1).id + "|" + drugs.get(1).name);

        List<PathologyEntry> pathologies = new PathologyXmlParser().parse(table("id", "8", "nombre", "Asma",
                "image", "I", "link", "K"));
        assertEquals(2, pathologies.size());
        PathologyEntry pathology = pathologies.get(0);
        // Pathologies take image from the image tag and leave detail empty because it has no tag.
        assertEquals("8|Asma||I|K",
                String.join("|", pathology.id, pathology.name, pathology.detail, pathology.image, pathology.link));
        assertEquals("2|", pathologies.get(1).id + "|" + pathologies.get(1).name);

        List<TherapeuticClassificationEntry> classes = new TherapeuticClassificationXmlParser().parse(table(
                "id", "9", "nombre", "Analgesicos", "detalle", "D", "image", "I"));
        assertEquals(2, classes.size());
        TherapeuticClassificationEntry tc = classes.get(0);
        // link has no tag here, hence the trailing empty field.
        assertEquals("9|Analgesicos|D|I|", String.join("|", tc.id, tc.name, tc.detail, tc.image, tc.link));
        assertEquals("2|", classes.get(1).id + "|" + classes.get(1).name);

        List<InteractionEntry> interactions = new InteractionXmlParser().parse(table("id", "3", "paOri", "Warfarina",
                "nombre", "Aspirina", "interaccion", "Sangrado"));
        assertEquals(2, interactions.size());
        InteractionEntry interaction = interactions.get(0);
        // paOri fills name and nombre fills name_interacting, so the two names are not read from
        // the same tag.
        assertEquals("3|Warfarina|Aspirina|Sangrado|", String.join("|", interaction.id, interaction.name,
                interaction.name_interacting, interaction.detail, interaction.image));
        assertEquals("2|", interactions.get(1).id + "|" + interactions.get(1).name);

        // The content in CDATA must come back unchanged, with its markup and javascript link
        // intact.
        List<NewsEntry> news = new NewsXmlParser().parse(table("id", "6", "title", "Recall",
                "content", "<![CDATA[<p>Batch <a href=\"javascript:openProduct('5006')\">x</a></p>]]>"));
        assertEquals(2, news.size());
        assertEquals("6|Recall|<p>Batch <a href=\"javascript:openProduct('5006')\">x</a></p>",
                String.join("|", news.get(0).id, news.get(0).title, news.get(0).content));
        assertEquals("2|", news.get(1).id + "|" + news.get(1).title);

        // Here id is the second pair, so the unknown element follows it; id is still read after a
        // title of the first pair.
        List<ImportantNewsEntry> important = new ImportantNewsXmlParser().parse(table("title", "no id", "id", "6"));
        assertEquals(2, important.size());
        assertEquals("6", important.get(0).id);
        assertEquals("2", important.get(1).id);
        // A row with no id tag yields an empty id rather than a missing entry.
        InputStream noId = new ByteArrayInputStream("<table><row><x>1</x></row></table>".getBytes(StandardCharsets.UTF_8));
        assertEquals("", new ImportantNewsXmlParser().parse(noId).get(0).id);
    }

    @Test
    public void xmlParsersGoOnAfterAFieldHoldingMarkup() throws Exception {
        // The nombre field holds a b element; each parser must still read the id after it and the
        // second row, giving "1 2".
        String xml = "<table><row><nombre>A <b>B</b> C</nombre><id>1</id></row><row><id>2</id></row></table>";
        assertEquals("1 2", ids(new LabXmlParser().parse(stream(xml)), e -> e.id));
        assertEquals("1 2", ids(new ProductXmlParser().parse(stream(xml)), e -> e.id));
        assertEquals("1 2", ids(new DrugXmlParser().parse(stream(xml)), e -> e.id));
        assertEquals("1 2", ids(new PathologyXmlParser().parse(stream(xml)), e -> e.id));
        assertEquals("1 2", ids(new TherapeuticClassificationXmlParser().parse(stream(xml)), e -> e.id));
        assertEquals("1 2", ids(new InteractionXmlParser().parse(stream(xml)), e -> e.id));
    }

    private static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Joins the chosen field of each entry with single spaces, in list order.
     */
    private static <E> String ids(List<E> entries, Function<E, String> id) {
        return entries.stream().map(id).collect(Collectors.joining(" "));
    }

    @Test
    public void accordionMakesSectionsKeepsIntroAsExtraInfoFirstOfARepeatedTitleAndNoInfoWhenEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        // The text before the first h3 is the extra info, and Posología appears twice as a
        // heading.
        String html = "Uso <i>oral</i>.<h3>Indicaciones</h3><p>Dolor &amp; fiebre</p>"
                + "<h3>Posolog&iacute;a</h3><p>Una vez al d&iacute;a</p>"
                + "<h3>Posolog&iacute;a</h3><p>Dos veces</p>";
        // Tags are dropped from the intro: "Uso <i>oral</i>." becomes "Uso oral.".
        assertEquals("Uso oral.", AccordionParser.getExtraInfo(html));
        ExpandableListAdapter adapter = AccordionParser.displayAccordion(context, new ExpandableListView(context), html);
        // Three headings give two groups: the repeated Posología keeps only its first body, one
        // child reading "Una vez al día".
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Indicaciones", adapter.getGroup(0));
        // Entities are decoded: &amp; becomes & and &iacute; becomes í.
        assertEquals("Dolor & fiebre", adapter.getChild(0, 0));
        assertEquals("Posología", adapter.getGroup(1));
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals("Una vez al día", adapter.getChild(1, 0));

        // Starting with a title: no extra info
        assertEquals("", AccordionParser.getExtraInfo("<h3>Indicaciones</h3><p>Dolor</p>"));

        // Nothing to show: one "no information" section
        ExpandableListAdapter empty = AccordionParser.displayAccordion(context, new ExpandableListView(context), "");
        // Empty HTML gives one group holding the no_info text rather than zero groups.
        assertEquals(1, empty.getGroupCount());
        assertEquals(context.getString(R.string.no_info), empty.getGroup(0));
        assertEquals("", AccordionParser.getExtraInfo(""));
    }
}

/*
 * Splits an HTML string into sections headed by h3 titles and shows them in an ExpandableListView.
 * parseAccordion cuts the string at each h3 and removes p, i and u tags from each body. It decodes
 * the title and body with Html.fromHtml and keeps them in a LinkedHashMap, so sections stay in
 * source order. displayAccordion makes one header per title with the body as its only child, falls
 * back to a no_info section when nothing parses, and expands the first group. getExtraInfo returns
 * the text before the first title.
 */
package com.bribeno.farmacopedialib.utils;

import android.content.Context;
import android.text.Html;
import android.widget.ExpandableListView;

import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.adapters.ExpandableListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccordionParser {

    public static final String DEBUG_TAG = "AccordionParser";

    static final String TITLE_TAG_START_REGEX = "<[hH]3>";
    static final String TITLE_TAG_END_REGEX = "</[hH]3>";
    /**
     * The trailing empty paragraph gives the fallback a second part when it is split on </h3>.
     * String.split drops trailing empty strings, so "<h3>X</h3>" alone would split into one part
     * and be discarded.
     */
    static final String TITLE_TAG_END_NO_INFO = "</h3><p></p>";
    static final String TITLE_TAG_START_NO_INFO = "<h3>";
    static final String CONTENT_TAG_START_REGEX = "<[pP]>";
    static final String CONTENT_TAG_END_REGEX = "</[pP]>";
    /**
     * Tags not listed here stay in the body until Html.fromHtml, whose toString keeps only the
     * text.
     */
    static final String[] CONTENT_STRIP_TAGS = {CONTENT_TAG_START_REGEX,CONTENT_TAG_END_REGEX,"<[iI]>","</[iI]>","<[uU]>","</[uU]>"};

    private static String stripTags(String content){
        for (int i=0;i<CONTENT_STRIP_TAGS.length;i++){
            content = content.replaceAll(CONTENT_STRIP_TAGS[i],"");
        }
        return content;
    }

    private static LinkedHashMap<String,String> parseAccordion (String accordionStr){
        String[] accordionArr = null;
        String[] accordionKeyValArr = null;
        LinkedHashMap<String,String> accordionMap = new LinkedHashMap<String,String>();

        // Example: "intro<h3>Dosis</h3><p>1 tab</p>" splits into "intro" and "Dosis</h3><p>1
        // tab</p>". "intro" has no </h3>, gives one part and is skipped. The second part yields
        // the title "Dosis" and the body "1 tab".
        accordionArr=accordionStr.split(TITLE_TAG_START_REGEX);
        for (int i=0;i<accordionArr.length;i++){
            accordionKeyValArr=accordionArr[i].split(TITLE_TAG_END_REGEX);
            // A chunk with nothing after </h3>, or with more than one </h3>, is dropped whole.
            if (accordionKeyValArr.length == 2){
                CLog.v(DEBUG_TAG,"///////////title: " + accordionKeyValArr[0]);
                accordionKeyValArr[1] = stripTags(accordionKeyValArr[1]);
                // A repeated title keeps its first section (checked on the decoded title, the map key).
                if (!accordionMap.containsKey(Html.fromHtml(accordionKeyValArr[0]).toString())){
                    accordionMap.put(Html.fromHtml(accordionKeyValArr[0]).toString(), Html.fromHtml(accordionKeyValArr[1]).toString());
                }
            }
        }
        for (String data : accordionMap.values()){
            CLog.v(DEBUG_TAG,"******* parseAccordion: " + data.toString());
        }
        return accordionMap;
    }

    public static ExpandableListAdapter displayAccordion(Context context, ExpandableListView expListView, String accordionStr){
        ExpandableListAdapter listAdapter = null;
        List<String> listDataHeader = new ArrayList<String>();
        LinkedHashMap<String, List<String>> listDataChild = new LinkedHashMap<String, List<String>>();
        LinkedHashMap<String,String> accordion;
        int i = 0;

        accordion = parseAccordion(accordionStr);
        CLog.v(DEBUG_TAG, "---- Accordion content: " + accordionStr);
        CLog.v(DEBUG_TAG, "accordion size " + accordion.size());
        if (accordion.size() == 0){
            accordion = AccordionParser.parseAccordion(TITLE_TAG_START_NO_INFO + context.getString(R.string.no_info) + TITLE_TAG_END_NO_INFO);
        }
        CLog.v(DEBUG_TAG, "accordion size " + accordion.size());
        if (accordion.size() > 0) {
            String indexHeader = "";
            List<ArrayList<String>> listDataChildAux = new ArrayList<ArrayList<String>>();
            for (Map.Entry<String, String> entry : accordion.entrySet()){
                CLog.v(DEBUG_TAG, "---- Accordion: " + entry.getKey() + " - " + entry.getValue());
            }
            // Map keys are unique, so every entry starts a new header and each header gets exactly
            // one child; a header's list is stored when the next header begins. On the first entry
            // listDataChildAux is empty, so the short-circuit avoids get(-1).
            for (Map.Entry<String, String> entry : accordion.entrySet()) {
                if (!entry.getKey().equals(indexHeader)) {
                    if (listDataChildAux.size() > 0 && listDataHeader.size() > 0 && i <= listDataChildAux.size() && listDataChildAux.get(i - 1).size() > 0) {
                        listDataChild.put(listDataHeader.get(listDataHeader.size() - 1), listDataChildAux.get(i - 1));
                    }
                    listDataChildAux.add(new ArrayList<String>());
                    i++;
                    listDataHeader.add(entry.getKey());
                    indexHeader = entry.getKey();
                }

                listDataChildAux.get(i - 1).add(entry.getValue());
            }
            // Stores the last header's list, which no later entry is left to flush.
            if (listDataChildAux.size() > 0 && listDataHeader.size() > 0 && i <= listDataChildAux.size() && listDataChildAux.get(i - 1).size() > 0) {
                listDataChild.put(listDataHeader.get(listDataHeader.size() - 1), listDataChildAux.get(i - 1));
            }

            CLog.v(DEBUG_TAG, "listDataHeader size " + listDataHeader.size());

            listAdapter = new ExpandableListAdapter(context, listDataHeader, listDataChild);
            expListView.setAdapter(listAdapter);
            if (expListView.getCount() > 0)
                expListView.expandGroup(0);
        }
        // The adapter is null only when even the fallback gives no section.
        return listAdapter;
    }

    public static String getExtraInfo(String accordionStr) {
        String[] accordionArr = null;
        String content = "";

        accordionArr = accordionStr.split(TITLE_TAG_START_REGEX);
        // Empty input, or input that starts with <h3>, gives an empty first part and returns "".
        // Input with no h3 at all returns the whole string with tags stripped. Unlike section
        // bodies, this text is not decoded by Html.fromHtml.
        if (accordionArr.length > 0 && accordionArr[0].length() > 0) {
            content = stripTags(accordionArr[0]);
        }
        return content;
    }
}

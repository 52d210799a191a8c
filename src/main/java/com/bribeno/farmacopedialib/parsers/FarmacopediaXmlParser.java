/*
 * Shared parser base that gives each subclass a log tag equal to its own runtime simple class
 * name.
 */
package com.bribeno.farmacopedialib.parsers;

import com.cceriani.appcommonlib.parsers.XmlParser;

public class FarmacopediaXmlParser extends XmlParser {
    //region Miembros
    // debugging constants
    public final String DEBUG_TAG = getClass().getSimpleName();
    //endregion
}

/*
 * Holds compile-time constants shared across the library: the preferences file name and its keys,
 * parameter keys named after activities, service endpoint addresses built on one base address,
 * network timeouts and list page sizes split by connection type, and saved-state keys. Every value
 * here is a constant expression, so Java copies it into each class that reads it, and those
 * classes must be recompiled for a changed value to take effect.
 */
package com.bribeno.farmacopedialib.utils;

public class Constants {
    /**
     * Both prefixes end with "id=" and form a full store link only once an application id is
     * appended; the first uses the market: scheme and the second an https page.
     */
    public static final String GOOGLE_PLAY_APP_ADDRESS = "market://details?id=";
    public static final String GOOGLE_PLAY_URL_ADDRESS = "https://play.google.com/store/apps/details?id=";

    /**
     * NewsHtml reads the news text size from this preferences file, so the file name must stay in
     * step with whatever code writes that setting.
     */
    public static final String PREFERENCES_NAME = "com.bribeno.farmacopedialib.Constants.PREFERENCES_NAME";

    /**
     * Stored values are found only by these exact key strings, so editing a key string leaves
     * values saved under the old key unreachable.
     */
    public static final String PREFERENCES_KEY_LAST_READ_IMPORTANT_NEWS_ID = "com.bribeno.farmacopedialib.Constants.PREFERENCES_KEY_LAST_READ_IMPORTANT_NEWS_ID";
    public static final String PREFERENCES_KEY_LAST_STORED_IMPORTANT_NEWS_ID = "com.bribeno.farmacopedialib.Constants.PREFERENCES_KEY_LAST_STORED_IMPORTANT_NEWS_ID";
    public static final String PREFERENCES_KEY_NEWS_TEXT_SIZE = "com.bribeno.chordstabslyrics.Constants.PREFERENCES_KEY_NEWS_TEXT_SIZE";
    public static final String PREFERENCES_KEY_GOOGLE_MAPS_DEFAULT_ZOOM = "com.eljaimemobile.eljaime.Constants.PREFERENCES_KEY_GOOGLE_MAPS_DEFAULT_ZOOM";

    public static final int NEWS_TEXT_SIZE_MAX = 8;
    public static final int NEWS_TEXT_SIZE_PADDING = 6;
    public static final int NEWS_TEXT_SIZE_FACTOR = 3;
    /**
     * NewsHtml falls back to this value when no news text size is stored, passes it through
     * Utils.convertDpToPixels, and writes the result with a "px" suffix into the page style.
     */
    public static final int DEFAULT_NEWS_TEXT_SIZE = 15;
    public static final float GOOGLE_MAP_DEFAULT_ZOOM = 14;

    /**
     * Each key is a full package-qualified string; the code that passes a parameter and the code
     * that reads it must use the same constant, and the product pager has two separate keys, one
     * for a product id and one for a favorite id.
     */
    public static final String LAB_PAGER_ACTIVITY_LAB_ID_PARAM = "com.bribeno.farmacopedialib.LAB_PAGER_ACTIVITY_LAB_ID_PARAM";
    public static final String DRUG_PAGER_ACTIVITY_DRUG_ID_PARAM = "com.bribeno.farmacopedialib.DRUG_PAGER_ACTIVITY_DRUG_ID_PARAM";
    public static final String PATHOLOGY_PAGER_ACTIVITY_PATHOLOGY_ID_PARAM = "com.bribeno.farmacopedialib.PATHOLOGY_PAGER_ACTIVITY_PATHOLOGY_ID_PARAM";
    public static final String PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM = "com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM";
    public static final String PRODUCT_PAGER_ACTIVITY_FAVORITE_ID_PARAM = "com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_FAVORITE_ID_PARAM";
    public static final String THERAPEUTIC_CLASSIFICATION_PAGER_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM = "com.bribeno.farmacopedialib.THERAPEUTIC_CLASSIFICATION_PAGER_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM";
    public static final String PRODUCTS_ACTIVITY_DRUG_ID_PARAM = "com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_DRUG_ID_PARAM";
    public static final String PRODUCTS_ACTIVITY_LAB_ID_PARAM = "com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_LAB_ID_PARAM";
    public static final String PRODUCTS_ACTIVITY_PATHOLOGY_ID_PARAM = "com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_PATHOLOGY_ID_PARAM";
    public static final String PRODUCTS_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM = "com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM";

    public static final String MAP_ACTIVITY_TITLE_PARAM = "com.bribeno.farmacopedialib.MAP_ACTIVITY_TITLE_PARAM";
    public static final String MAP_ACTIVITY_ADDRESS_PARAM = "com.bribeno.farmacopedialib.MAP_ACTIVITY_ADDRESS_PARAM";
    public static final String MAP_ACTIVITY_LATITUDE_PARAM = "com.bribeno.farmacopedialib.MAP_ACTIVITY_LATITUDE_PARAM";
    public static final String MAP_ACTIVITY_LONGITUDE_PARAM = "com.bribeno.farmacopedialib.MAP_ACTIVITY_LONGITUDE_PARAM";

    public static final String DEBUG_TAG = "Farmacopedia";
    public static final boolean DEBUG = true;

    public static final int DATABASE_VERSION_INIT = 1;

    /**
     * Every endpoint below is this base address plus a path, so changing SERVICE_URL moves all of
     * them together; IMAGE_ICONS_PATH_URL ends with a slash, so a file name can be appended to it
     * directly.
     */
    public static final String SERVICE_URL = "http://www.medicines.example";
    public static final String IMAGE_ICONS_PATH_URL = SERVICE_URL + "/assets/images/lab/";
    public static final String GET_DRUGS_BY_LETTER_SERVICE_URL = SERVICE_URL + "/xml/act_get_allByLetter";
    public static final String GET_DRUGS_BY_PRODUCT_SERVICE_URL = SERVICE_URL + "/xml/act_get_allByMedId";
    public static final String GET_DRUG_SERVICE_URL = SERVICE_URL + "/xml/act_get_oneById";
    public static final String SEARCH_DRUGS_SERVICE_URL = SERVICE_URL + "/xml/search_act";
    public static final String GET_LABS_BY_LETTER_SERVICE_URL = SERVICE_URL + "/xml/lab_get_allByLetter";
    public static final String GET_LAB_SERVICE_URL = SERVICE_URL + "/xml/lab_get_oneById";
    public static final String SEARCH_LABS_SERVICE_URL = SERVICE_URL + "/xml/search_lab";
    public static final String GET_PATHOLOGIES_BY_LETTER_SERVICE_URL = SERVICE_URL + "/xml/pat_get_allByLetter";
    public static final String GET_PATHOLOGIES_BY_PRODUCT_SERVICE_URL = SERVICE_URL + "/xml/pat_get_allByMedId";
    public static final String GET_PATHOLOGY_SERVICE_URL = SERVICE_URL + "/xml/pat_get_oneById";
    public static final String SEARCH_PATHOLOGIES_SERVICE_URL = SERVICE_URL + "/xml/search_pat";
    public static final String GET_PRODUCTS_BY_LETTER_SERVICE_URL = SERVICE_URL + "/xml/med_get_allByLetter";
    public static final String GET_PRODUCTS_BY_LAB_SERVICE_URL = SERVICE_URL + "/xml/med_get_allByLabId";
    public static final String GET_PRODUCTS_BY_DRUG_SERVICE_URL = SERVICE_URL + "/xml/med_get_allByActId";
    public static final String GET_PRODUCTS_BY_PATHOLOGY_SERVICE_URL = SERVICE_URL + "/xml/med_get_allByPatId";
    public static final String GET_PRODUCTS_BY_THERAPEUTIC_CLASSIFICATION_SERVICE_URL = SERVICE_URL + "/xml/med_get_allByTerId";
    public static final String GET_PRODUCT_SERVICE_URL = SERVICE_URL + "/xml/med_get_oneById";
    public static final String SEARCH_SERVICE_URL = SERVICE_URL + "/xml/search_med";
    public static final String GET_THERAPEUTIC_CLASSIFICATIONS_BY_LETTER_SERVICE_URL = SERVICE_URL + "/xml/ter_get_allByLetter";
    public static final String GET_THERAPEUTIC_CLASSIFICATIONS_BY_PRODUCT_SERVICE_URL = SERVICE_URL + "/xml/ter_get_allByMedId";
    public static final String GET_THERAPEUTIC_CLASSIFICATION_SERVICE_URL = SERVICE_URL + "/xml/ter_get_oneById";
    public static final String SEARCH_THERAPEUTIC_CLASSIFICATIONS_SERVICE_URL = SERVICE_URL + "/xml/search_ter";
    public static final String GET_INTERACTIONS_BY_DRUG_SERVICE_URL = SERVICE_URL + "/xml/int_get_allByActId";
    public static final String GET_NEWS_SERVICE_URL = SERVICE_URL + "/xml/get_news";
    public static final String GET_IMPORTANT_NEWS_SERVICE_URL = SERVICE_URL + "/xml/news_get_important";

    /**
     * The 3G values are double the WIFI ones (read 60000 against 30000, connect 40000 against
     * 20000), and in each pair the read timeout is longer than the connect timeout.
     */
    public static final int URLCONNECTION_READ_TIMEOUT_WIFI = 30000;    // milliseconds
    public static final int URLCONNECTION_CONNECT_TIMEOUT_WIFI = 20000; // milliseconds
    public static final int URLCONNECTION_READ_TIMEOUT_3G = 60000;      // milliseconds
    public static final int URLCONNECTION_CONNECT_TIMEOUT_3G = 40000;   // milliseconds

    /**
     * Page sizes follow the same connection split, with the 3G page half the WIFI page (30 entries
     * against 60).
     */
    public static final int LIST_PAGE_SIZE_WIFI = 60;
    public static final int LIST_PAGE_SIZE_3G = 30;
    public static final int MAX_FAVORITE_ENTRIES = 0;

    public static final String ADMOB_USER_ID = "";

    /**
     * Each saved-state key below is a distinct string, which matters when several are written to
     * the same saved state, where a repeated key would overwrite the earlier value.
     */
    public static final String SAVED_STATE_KEY_FRAGMENT_EMPTY = "EmptyFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_MAIN = "MainFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_LABS = "LabsFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_LAB_PAGER = "LabPagerFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_DRUGS = "DrugsFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_DRUG_PAGER = "DrugPagerFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_THERAPEUTIC_CLASSIFICATIONS = "TherapeuticClassificationsFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_THERAPEUTIC_CLASSIFICATION_PAGER = "TherapeuticClassificationPagerFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_PRODUCTS = "ProductsFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_FAVORITES = "FavoritesFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_PATHOLOGIES = "PathologiesFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_PATHOLOGY_PAGER = "PathologyPagerFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_NEWS = "NewsFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_SEARCH = "SearchFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_SETTINGS = "SettingsFragmentKey";
    public static final String SAVED_STATE_KEY_FRAGMENT_PRODUCT_PAGER = "ProductPagerFragmentKey";
    public static final String SAVED_STATE_KEY_LIST_ENTRIES = "listEntriesKey";
    public static final String SAVED_STATE_KEY_LIST_ITEM_ID = "listItemIdKey";
    public static final String SAVED_STATE_KEY_LIST_ITEM_INDEX = "listItemIndexKey";
}

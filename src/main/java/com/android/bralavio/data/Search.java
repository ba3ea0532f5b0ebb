/*
 * Holds the main and backup search URLs, filled from the SearchURL and SearchURLBackUp tags. Every
 * other tag leaves it unchanged.
 */
package com.android.bralavio.data;

public class Search extends ModelWithUrl {

    private static final String SEARCH_URL = "SearchURL";
    private static final String SEARCH_URL_BACKUP = "SearchURLBackUp";

    @Override
    public void parse(String tag, String txt) {
        if (SEARCH_URL.equals(tag)) {
            setUrl(txt);
        } else if (SEARCH_URL_BACKUP.equals(tag)) {
            setUrlBackUp(txt);
        }
    }
}

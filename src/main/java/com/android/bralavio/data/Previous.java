/*
 * Holds the main and backup URLs of a previous-page link, taken from the UrlPrevious and
 * UrlPreviousBackUp tags. Other tags are ignored.
 */
package com.android.bralavio.data;

public class Previous extends ModelWithUrl {
    private static final String PREVIOUS_URL_TAG = "UrlPrevious";
    private static final String PREVIOUS_URL_BACKUP_TAG = "UrlPreviousBackUp";

    @Override
    public void parse(String tag, String txt) {
        if (PREVIOUS_URL_TAG.equals(tag)) {
            setUrl(txt);
        } else if (PREVIOUS_URL_BACKUP_TAG.equals(tag)) {
            setUrlBackUp(txt);
        }
    }
}

package com.android.bralavio.data;

/**
 * Parsed object model from an href shown inside bralaVio response
 */

public class Display extends BaseModel implements ItemWithBookmarkAndName {

    /**
     * The text field also serves as the item name, through getName and setName.
     */
    private String text, bookmark;

    private static final String DISPLAY_TAG = "Display";
    private static final String BOOKMARK_PREF_TAG = "BookmarkPref";

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @param text
     *            the text to set
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @return the bookmark
     */
    public String getBookmark() {
        return bookmark;
    }

    /**
     * @param bookmark
     *            the bookmark to set
     */
    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }

    /**
     * Only Display and BookmarkPref tags are kept. Any other tag leaves the object unchanged.
     */
    @Override
    public void parse(String tag, String txt) {
        if (DISPLAY_TAG.equals(tag)) {
            setText(txt);
        } else if (BOOKMARK_PREF_TAG.equals(tag)) {
            setBookmark(txt);
        }
    }

    @Override
    public String getName() {
        return getText();
    }

    @Override
    public void setName(String name) {
        setText(name);
    }

    @Override
    public String toString() {
        return "Display [text=" + text + ", bookmark=" + bookmark + "]";
    }
}

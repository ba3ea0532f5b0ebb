/*
 * Directory entry that collects its title, main and backup URLs, icon title and bookmark
 * preference from the tag and text pairs fed to parse. It exposes the title as its interface name.
 */
package com.android.bralavio.data;

public class Directory extends ModelWithUrl implements ItemWithBookmarkAndName {

    /**
     * This placeholder stays until a Title tag or the three-argument constructor replaces it.
     */
    private String title = "FIXME: NO TITLE";
    private String iconTitle = DEFAULT_ICON_TITLE;
    private String bookmarkPref = null;
    /**
     * Becomes true only when parse meets a BookmarkPref tag. Calling setBookmark directly leaves
     * it false.
     */
    private boolean hasBookmark = false;

    private static final String DEFAULT_ICON_TITLE = "variety";
    private static final String TITLE_TAG = "Title";
    private static final String URL_TAG = "UrlDir";
    private static final String URL_BACKUP_TAG = "UrlDirBackUp";
    private static final String ICON_TAG = "IconTitle";
    private static final String BOOKMARK_TAG = "BookmarkPref";

    public Directory() {
    }

    /**
     * The icon title stays at the default, and no bookmark is set.
     */
    public Directory(String title, String url, String backupUrl) {
        this.title = title;
        setUrl(url);
        setUrlBackUp(backupUrl);
    }

    public boolean hasBookmark() {
        return hasBookmark;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getBookmark() {
        return bookmarkPref;
    }

    @Override
    public void setBookmark(String bookmark) {
        this.bookmarkPref = bookmark;
    }

    public String getIconTitle() {
        return iconTitle;
    }

    public void setIconTitle(String logo) {
        this.iconTitle = logo;
    }

    @Override
    public String toString() {
        return "Directory [title=" + title + ", iconTitle=" + iconTitle
                + ", bookmarkPref=" + bookmarkPref + ", hasBookmark="
                + hasBookmark + "]";
    }

    /**
     * Tag names must match exactly, including case. Unknown tags are ignored, and a repeated tag
     * overwrites the earlier value.
     */
    @Override
    public void parse(String tag, String txt) {
        if (TITLE_TAG.equals(tag)) {
            setTitle(txt);
        } else if (URL_TAG.equals(tag)) {
            setUrl(txt);
        } else if (URL_BACKUP_TAG.equals(tag)) {
            setUrlBackUp(txt);
        } else if (ICON_TAG.equals(tag)) {
            setIconTitle(txt);
        } else if (BOOKMARK_TAG.equals(tag)) {
            setBookmark(txt);
            hasBookmark = true;
        }
    }

    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public void setName(String name) {
        setTitle(name);
    }
}

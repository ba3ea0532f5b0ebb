/*
 * On-demand show entry carrying an id, name, bookmark, logo and the inherited main and backup
 * URLs, each set from its tag in parse. toString reports the URLs, name and bookmark but leaves
 * out the id and logo.
 */
package com.android.bralavio.data;

/**
 * Parsed object model for a show on demand result from bralaVio response
 */

public class ShowOnDemand extends ModelWithUrl {
    private String id, name, bookmark, logo;
    private boolean isDownlaodAvailable;

    /**
     * These are the exact tag names parse matches. BookmarkShow and Logo are the same names that
     * ShowEpisode uses.
     */
    private static final String SHOW_ON_DEMAND_ID = "ShowOnDemandID";
    private static final String SHOW_ON_DEMAND_NAME = "ShowOnDemandName";
    private static final String SHOW_ON_DEMAND_URL = "ShowOnDemandURL";
    private static final String SHOW_ON_DEMAND_DOWNLOAD = "ShowDownload";
    private static final String SHOW_ON_DEMAND_URL_BACK_UP = "ShowOnDemandURLBackUp";
    private static final String BOOKMARK_SHOW = "BookmarkShow";
    private static final String SHOW_ON_DEMAND_LOGO = "Logo";

    /**
     * The id is the ShowOnDemandID text as given; it is not parsed as a number.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBookmark() {
        return bookmark;
    }

    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }

    /**
     * Matching is case-sensitive. Unrecognized tags are dropped, and a repeated tag keeps its last
     * text.
     */
    @Override
    public void parse(String tag, String txt) {
        if (SHOW_ON_DEMAND_ID.equals(tag)) {
            setId(txt);
        } else if (SHOW_ON_DEMAND_NAME.equals(tag)) {
            setName(txt);
        } else if (SHOW_ON_DEMAND_URL.equals(tag)) {
            setUrl(txt);
        } else if (SHOW_ON_DEMAND_URL_BACK_UP.equals(tag)) {
            setUrlBackUp(txt);
        } else if (BOOKMARK_SHOW.equals(tag)) {
            setBookmark(txt);
        } else if (SHOW_ON_DEMAND_LOGO.equals(tag)) {
            setLogo(txt);
        } else if (SHOW_ON_DEMAND_DOWNLOAD.equals(tag)) {
            // download availability is ignored
        }
    }

    /**
     * Lines are joined with newlines, and null fields print as null.
     */
    public String toString() {
        return "Show On Demand Type: Url" + getUrl() + "\n" + "name: "
                + getName() + "\n" + " UrlBackUp " + getUrlBackUp() + "\n"
                + "bookmark: " + getBookmark() + '\n';

    }

    /**
     * @return the logo
     */
    public String getLogo() {
        return logo;
    }

    /**
     * @param logo
     *            the logo to set
     */
    public void setLogo(String logo) {
        this.logo = logo;
    }
}

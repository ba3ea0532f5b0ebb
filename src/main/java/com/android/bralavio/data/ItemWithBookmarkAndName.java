/*
 * Common view of items that carry a bookmark string and a display name.
 */
package com.android.bralavio.data;

public interface ItemWithBookmarkAndName {
    public String getBookmark();

    public void setBookmark(String bookmark);

    public String getName();

    public void setName(String name);

}

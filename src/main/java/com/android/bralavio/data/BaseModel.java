package com.android.bralavio.data;

import java.io.Serializable;

/**
 * Parsed object model from an href inside bralaVio response
 */
public class BaseModel implements Serializable{
    private int itemCount;

    @Override
    public String toString() {
        return "BaseModel [itemCount=" + itemCount + "]";
    }

    /**
     * Set properties
     * @param tag
     * @param text
     */
    public void parse(String tag, String text){
    }

    /**
     * @return Count of displayed items
     */
    public int getItemCount() {
        return itemCount;
    }

    /**
     * @param text
     */
    public void setItemCount(String text) {
        // An empty count is read as zero. Null text throws NullPointerException, and non-numeric
        // text throws NumberFormatException from Integer.parseInt.
        if(text.equalsIgnoreCase("")){
            text="0";
        }
        this.itemCount = Integer.parseInt(text);
    }

    /**
     * Maps a response item type to a new, empty model. Matching is exact and case-sensitive. An
     * unknown type returns null, and a null type throws.
     */
    public static BaseModel createItem(String type){
        if(type.equals("Dir"))
            return new Directory();
        if(type.equals("Station"))
            return new Station();
        if(type.equals("Previous"))
            return new Previous();
        if(type.equals("Display"))
            return new Display();
        if(type.equals("Show"))
            return new Show();
        if(type.equals("ShowOnDemand"))
            return new ShowOnDemand();
        if(type.equals("ShowEpisode"))
            return new ShowEpisode();
        if(type.equals("Search"))
            return new Search();
        if(type.equals("SON"))
            return new SongItem();
        if(type.equals("ShowOverall"))  
            return new ShowSchedule();

        return null;
    }

}

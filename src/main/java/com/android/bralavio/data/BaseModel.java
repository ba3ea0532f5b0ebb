/*
 * Base of the parsed response items. Subclasses receive tag and text pairs through parse, and
 * createItem picks which subclass to build for a given type string. The only state kept here is
 * the item count, stored as an int parsed from text.
 */
package com.android.bralavio.data;

import com.android.bralavio.utils.XMLTypes;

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
        // An empty string counts as zero, so "" gives 0 and "12" gives 12. Any other non-numeric
        // text makes Integer.parseInt throw NumberFormatException.
        if(text.equalsIgnoreCase("")){
            text="0";
        }
        this.itemCount = Integer.parseInt(text);
    }

    /**
     * Compares type with each XMLTypes constant in turn, using case-sensitive equals, and returns
     * a new instance of the first match.
     */
    public static BaseModel createItem(String type){
        if(type.equals(XMLTypes.DIR_TYPE))
            return new Directory();
        if(type.equals(XMLTypes.STATION_TYPE))
            return new Station();
        if(type.equals(XMLTypes.PREVIOUS_TYPE))
            return new Previous();
        if(type.equals(XMLTypes.DISPLAY_TYPE))
            return new Display();
        if(type.equals(XMLTypes.SHOW_TYPE))
            return new Show();
        if(type.equals(XMLTypes.SHOW_ON_DEMAND_TYPE))
            return new ShowOnDemand();
        if(type.equals(XMLTypes.SHOW_EPISODE_TYPE))
            return new ShowEpisode();
        if(type.equals(XMLTypes.SEARCH_TYPE))
            return new Search();
        if(type.equals(XMLTypes.SONG_TYPE))
            return new SongItem();
        if(type.equals(XMLTypes.SHOW_OVERALL_TYPE))  
            return new ShowSchedule();

        // Unrecognized types return null, so callers must check the result before calling parse on
        // it.
        return null;
    }

}

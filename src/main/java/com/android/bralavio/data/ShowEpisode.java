/*
 * Episode of a show, modeled as a Station subclass. Episode tags are written into the inherited
 * station fields, and the constructor that takes a Station builds an episode carrying that
 * station's details. Both paths mark the object as a show episode through setIsShowEpisode(true).
 */
package com.android.bralavio.data;

import android.util.Log;

import java.io.Serializable;

/**
 * Parsed object model from an href shown inside bralaVio response
 */

public class ShowEpisode  extends Station implements Serializable {

	private static final long serialVersionUID = 9105609460231955269L;
	
	private static final String SHOW_EPISODE_ID = "ShowEpisodeID";
    private static final String SHOW_EPISODE_NAME = "ShowEpisodeName";
    private static final String SHOW_EPISODE_DESC = "ShowDesc";
    private static final String SHOW_EPISODE_URL = "ShowEpisodeURL";
    /**
     * Uses the same Logo tag name as the other item types; here it goes into the station logo.
     */
    private static final String SHOW_EPISODE_LOGO = "Logo";
    private static final String BOOKMARK_SHOW = "BookmarkShow";
    private static final String SHOW_FORMAT = "ShowFormat";
    private static final String SHOW_COUNTRY = "Country";

    public ShowEpisode(){}
    
    /**
     * Moves each listed value from the given station through its getter and setter. Only the
     * episode flag is set fresh, and station must not be null.
     */
    public ShowEpisode(Station station){
    	this.setName(station.getName());
    	this.setFormat(station.getFormat());
    	this.setLocation(station.getLocation());
    	this.setDescription(station.getDescription());
    	this.setStationUrl(station.getStationUrl());
    	this.setStationLogo(station.getStationLogo());
    	this.setStationId(station.getStationId());
    	this.setBookmark(station.getBookmark());
    	this.setWebsiteUrl(station.getWebsiteUrl());
    	this.setStationLocation(station.getStationLocation());
    	this.setSchedule(station.hasSchedule());
    	this.setHasPodcast(station.hasPodcast());
    	this.setPodcastsUrl(station.getPodcastsUrl());
    	this.setSponsored(station.isSponsored());
    	this.setTwitterUrl(station.getTwitterUrl());
    	this.setFacebookUrl(station.getFacebookUrl());
    	this.setIsShowEpisode(true);
    }
    
    @Override
    public void parse (String tag, String txt) {
    	// Set on every call, before any tag matching, so the flag holds even when the tag is
    	// unknown.
    	this.setIsShowEpisode(true);
		// Every tag and text pair is logged under the tag TEST.
		Log.d("TEST", tag + " " + txt);
        if (SHOW_EPISODE_ID.equals(tag)) {
            // Episode id, URL and country have no fields of their own. They reuse the station id,
            // station URL and location.
            setStationId(txt);
        } else if (SHOW_EPISODE_NAME.equals(tag)) {
            setName(txt);
        } else if (SHOW_EPISODE_DESC.equals(tag)) {
            setDescription(txt);
        } else if (SHOW_EPISODE_URL.equals(tag)) {
            setStationUrl(txt);
        } else if (SHOW_EPISODE_LOGO.equals(tag)) {
            setStationLogo(txt);
        } else if (BOOKMARK_SHOW.equals(tag)) {
            setBookmark(txt);
        } else if (SHOW_FORMAT.equals(tag)) {
        	setFormat(txt);
        }else if (SHOW_COUNTRY.equals(tag)) {
        	setLocation(txt);
        }
    }
}

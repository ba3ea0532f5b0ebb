/*
 * Holds one radio station's details as a serializable model, filled field by field from XML
 * element text. Each call to parse takes one element name and its text, matches the name against
 * the tag constants and sets the matching field, so fields fill in whatever order the elements
 * arrive and unknown tags are ignored. Flag tags become booleans or nullable URLs under their own
 * rules, and hasMoreFromNetwork reads back what the network tag left. toString gathers most fields
 * into a multi-line dump for logging.
 */
package com.android.bralavio.data;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

public class Station extends BaseModel implements Serializable {
	/**
	 * Fixed version id, so Java deserialization accepts stored Station objects only while this
	 * value matches the class.
	 */
	private static final long serialVersionUID = -3443054505401908503L;
	private static final String TAG = "RadioStationItem";
	private static final String DEFAULT_FORMAT = "variety";
	private String name;
	/**
	 * A station keeps format "variety" unless a StationFormat element supplies one; setFormat can
	 * still replace it with null.
	 */
	private String format = DEFAULT_FORMAT;
	/**
	 * location and description start as empty strings rather than null, so stations whose XML
	 * lacks those tags still show "" to callers and in toString.
	 */
	private String location = "";
	private String description = "";
	private String stationUrl;
	private String stationLogo;
	private String playerLogo;
    private String stationId;
    private String bookmark;
    private String websiteUrl = "";
    private String stationLocation = "";
    private boolean hasSchedule = false;
    private boolean hasPodcast = false;
    /**
     * Only a HasPod value other than "false" sets this; a later "false" clears the flag but keeps
     * the URL already stored.
     */
    private String podcastsUrl = null;
    private boolean isSponsored = false;
    private String twitterUrl = null;
    private String facebookUrl = null;
    /**
     * No tag in parse sets this flag; only setIsShowEpisode changes it.
     */
    private boolean isShowEpisode = false;
    /**
     * Null or empty means the station has no network link; see hasMoreFromNetwork.
     */
    private String moreFromNetworkUrl;
    

    public boolean isShowEpisode() {
		return isShowEpisode;
	}
	public void setIsShowEpisode(boolean isEpisode) {
		isShowEpisode = isEpisode;
	}
	public String getPodcastsUrl() {
		return podcastsUrl;
	}
	public void setPodcastsUrl(String url) {
		podcastsUrl = url;
	}
	public boolean hasPodcast() {
		return hasPodcast;
	}
	public void setHasPodcast(boolean hasPodcast) {
		this.hasPodcast = hasPodcast;
	}
	public String getWebsiteUrl() {
		return websiteUrl;
	}
	public void setWebsiteUrl(String url) {
		websiteUrl = url;
	}
	public String getStationLocation() {
		return stationLocation;
	}
	public void setStationLocation(String location) {
		stationLocation = location;
	}
	public String getStationId() {
        return stationId;
    }
    public void setStationId(String stationId) {
        this.stationId = stationId;
    }
    
	public String getStationLogo() {
		return stationLogo;
	}
	public void setStationLogo(String stationLogo) {
		this.stationLogo = stationLogo;
	}
	public String getPlayerLogo() {
		return playerLogo;
	}
	public void setPlayerLogo(String playerLogo) {
		this.playerLogo = playerLogo;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getTwitterUrl() {
		return twitterUrl;
	}
	public void setTwitterUrl(String url) {
		twitterUrl = url;
	}
	public String getFacebookUrl() {
		return facebookUrl;
	}
	public void setFacebookUrl(String url) {
		facebookUrl = url;
	}
	/**
	 * Builds one labelled line per field for debug output; playerLogo, stationUrl,
	 * moreFromNetworkUrl and isShowEpisode are left out, and null fields print as "null".
	 */
	public String toString(){
	    return (new StringBuilder("Station: ").append(getName())
	    		.append("\n    stationId: ").append(getStationId())
	    		.append("\n    format: ").append(getFormat())
	    		.append("\n    isSponsored: ").append(isSponsored())
	    		.append("\n    location: ").append(getLocation())
	    		.append("\n    stationLocation: ").append(getStationLocation())
	    		.append("\n    description: ").append(getDescription())
	    		.append("\n    bookmark: ").append(getBookmark())
	    		.append("\n    stationLogo: ").append(getStationLogo())
	    		.append("\n    webSiteUrl: ").append(getWebsiteUrl())
	    		.append("\n    hasSchedule: ").append(hasSchedule())
	    		.append("\n    hasPodcast: ").append(hasPodcast())
	    		.append("\n    podcastsUrl: ").append(getPodcastsUrl())
	    		.append("\n    twitterUrl: ").append(getTwitterUrl())
	    		.append("\n    facebookUrl: ").append(getFacebookUrl())).toString();
	}   


	/**
	 * Element names that parse matches with case-sensitive equals, so "stationname" or any other
	 * spelling falls through and is ignored.
	 */
	private static final String STATION_NAME_TAG = "StationName";
	private static final String STATION_FORMAT_TAG = "StationFormat";
	private static final String STATION_LOCATION_TAG = "StationLocation";
	private static final String STATION_DESCRIPTION_TAG = "StationDesc";
	private static final String STATION_URL_TAG = "StationUrl";
	private static final String STATION_WEBSITE_URL_TAG = "HURL";
	private static final String STATION_LOGO_TAG = "Logo";
	private static final String STATION_ID_TAG = "StationId";
	private static final String HAS_SCHEDULE_TAG = "HasSchedule";
	private static final String SPONSORED_TAG = "Sponsored";
	private static final String BOOKMARK_TAG = "Bookmark";
	private static final String HAS_PODCAST_TAG = "HasPod";
	private static final String PLAYER_LOGO_TAG = "LogoPl";
	private static final String SOCIAL_TW_TAG = "SocialTw";
	private static final String SOCIAL_FB_TAG = "SocialFb";
	private static final String MORE_FROM_NETWORK_TAG = "HasNet";
	
	public boolean isSponsored() {
        return isSponsored;
    }
    public void setSponsored(boolean isSponsored) {
        this.isSponsored = isSponsored;
    }
	public void setStationUrl(String url) {
		stationUrl = url;
	}
	public String getBookmark() {
		return bookmark;
	}
	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}
	public String getStationUrl() {
		return stationUrl;
	}
	public boolean hasSchedule() {
		return hasSchedule;
	}
	public void setSchedule(boolean hasSchedule) {
		this.hasSchedule = hasSchedule;
	}
	/**
	 * Sets at most one field from one XML element: tag is the element's local name and content its
	 * text. An unmatched tag changes nothing, and a repeated tag overwrites the earlier value.
	 */
	public void parse(String tag,  String content )
	{
		Log.d("TEST", tag+" "+content);
		if (STATION_NAME_TAG.equals(tag)) {
				setName(content);			
			
		}
		else if(STATION_FORMAT_TAG.equals(tag))
		{
			setFormat(content);
		}else if(STATION_LOCATION_TAG.equals(tag))
		{
			setLocation(content);
		}else if(STATION_DESCRIPTION_TAG.equals(tag))
		{
			setDescription(content);
		}
		else if(STATION_URL_TAG.equals(tag))
		{
			setStationUrl(content);
		}
		else if(STATION_LOGO_TAG.equals(tag))
		{
			setStationLogo(content);
		}
		else if(STATION_ID_TAG.equals(tag))
		{
			setStationId(content);
		}
		else if(PLAYER_LOGO_TAG.equals(tag))
		{
			setPlayerLogo(content);
		}
		else if(SPONSORED_TAG.equals(tag))
		{
			 // Only the exact text "Y" marks the station sponsored; "N", "y" or anything else
			 // leaves the flag as it was, false by default.
			 if(content.equals("Y")){
		            setSponsored(true); 
		        }
		}
		else if(HAS_SCHEDULE_TAG.equals(tag))
		{
			Log.e(TAG, "hasSchedule"+content);
				// Any text other than "false" in any case counts as having a schedule: "FALSE"
				// gives false, but "0" or "no" give true.
				if(content.equalsIgnoreCase("false")){
					hasSchedule = false;
				}else{
					hasSchedule= true;
				}
		}
		else if(HAS_PODCAST_TAG.equals(tag))
		{
			Log.e(TAG, "hasPodcast: "+content);
				// Text other than "false" serves as both the flag and the podcast URL, so a feed
				// address sets hasPodcast to true and podcastsUrl to that same text.
				if(content.equalsIgnoreCase("false")){
					hasPodcast = false;
				}else{
					hasPodcast = true;
					setPodcastsUrl(content);
				}
		}else if(BOOKMARK_TAG.equals(tag))
		{
			setBookmark(content);
		}
		else if(STATION_WEBSITE_URL_TAG.equals(tag))
		{
			setWebsiteUrl(content);
		}
		else if(SOCIAL_TW_TAG.equals(tag))
		{
			this.setTwitterUrl(content);
		}
		else if(SOCIAL_FB_TAG.equals(tag))
		{
			this.setFacebookUrl(content);
		}
		else if(MORE_FROM_NETWORK_TAG.equals(tag))
		{
			// As with HasPod, the text doubles as flag and URL: "false" in any case clears the URL
			// to null, and any other text is stored as the network URL.
			if(!content.equalsIgnoreCase("false")){
				Log.d("TEST", "hasNet: "+content);
				this.setMoreFromNetworkUrl(content);
			}else{
				this.setMoreFromNetworkUrl(null);
				Log.e(TAG, "has no net "+content);
			}
		}
	}
	public String getMoreFromNetworkUrl() {
		return moreFromNetworkUrl;
	}
	public void setMoreFromNetworkUrl(String url) {
		this.moreFromNetworkUrl = url;
	}
	
	/**
	 * True only when the network URL is neither null nor empty, so an empty HasNet element also
	 * counts as no network link.
	 */
	public boolean hasMoreFromNetwork() {
        return !TextUtils.isEmpty(moreFromNetworkUrl);
    }
}

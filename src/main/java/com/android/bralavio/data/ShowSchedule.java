/*
 * Schedule entry for a show together with the station it airs on. parse fills the show id, name,
 * main and backup URLs, bookmark and station fields from their tags. Show times, start and end
 * times and days are held in four lists that begin empty.
 */
package com.android.bralavio.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed object model for a show schedule result from bralaVio response
 */
public class ShowSchedule extends ModelWithUrl {
	private String id, name, bookmark, stationId,
			stationName, stationUrl, stationDesc, logo, stationFormat,
			stationLocation, stationBandwidth, stationMime;
	/**
	 * The getters return these same list objects rather than copies, so anything a caller adds or
	 * removes changes this schedule.
	 */
	private List<String> showtime = new ArrayList<String>();
	private List<String> showstart = new ArrayList<String>();
	private List<String> showend = new ArrayList<String>();
	private List<String> showday = new ArrayList<String>();
	/**
	 * These are the exact tag names parse matches against.
	 */
	private static final String SHOW_ID = "ShowID";
	private static final String SHOW_NAME = "ShowName";
	private static final String SHOW_URL = "ShowURL";
	private static final String SHOW_URLBACK_UP = "ShowURLBackUp";
	private static final String BOOKMARK = "Bookmark";
	private static final String SHOW_TIME = "ShowT";

	private static final String STATION_ID = "StationId";// id
	private static final String STATION_NAME = "StationName";
	private static final String STATION_DESC = "StationDesc";
	private static final String STATION_URL = "StationUrl";
	/**
	 * The Logo tag feeds the logo field through setStationLogo, so getStationLogo reads what this
	 * tag carried.
	 */
	private static final String LOGO = "Logo";
	private static final String STATION_FORMAT = "StationFormat";
	private static final String STATION_LOCATION = "StationLocation";

	/**
	 * Show id and name are stored in the fields id and name and are reached through the ShowId and
	 * ShowName accessors.
	 */
	public String getShowId() {
		return id;
	}

	public void setShowId(String id) {
		this.id = id;
	}

	public String getShowName() {
		return name;
	}

	public void setShowName(String name) {
		this.name = name;
	}

	public String getBookmark() {
		return bookmark;
	}

	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}

	public List<String> getShowtimes() {
		return this.showtime;
	}

	public List<String> getShowDay() {
		return this.showday;
	}

	public List<String> getShowStart() {
		return this.showstart;
	}

	public List<String> getShowEnd() {
		return this.showend;
	}

	public void setStationId(String StationId) {
		this.stationId = StationId;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationName(String StationName) {
		this.stationName = StationName;
	}

	public String getStationName() {
		return stationName;
	}


	/**
	 * Station values are kept as given and are separate from the show's own URLs, which are set
	 * through setUrl.
	 */
	public void setStationUrl(String StationUrl) {
		this.stationUrl = StationUrl;
	}

	public String getStationUrl() {
		return stationUrl;
	}

	public void setStationDesc(String StationDesc) {
		this.stationDesc = StationDesc;
	}

	public String getStationDesc() {
		return stationDesc;
	}
	
	public void setStationLogo(String Logo) {
		this.logo = Logo;
	}

	public String getStationLogo() {
		return logo;
	}

	public void setStationFormat(String StationFormat) {
		this.stationFormat = StationFormat;
	}

	public String getStationFormat() {
		return stationFormat;
	}

	public void setStationLocation(String StationLocation) {
		this.stationLocation = StationLocation;
	}

	public String getStationLocation() {
		return stationLocation;
	}

	/**
	 * There is one setter per known tag, matched exactly and case-sensitively. Other tags are
	 * ignored, and a repeated tag overwrites the earlier value.
	 */
	@Override
	public void parse(String tag, String txt) {
		if (SHOW_ID.equals(tag)) {
			setShowId(txt);
		} else if (SHOW_NAME.equals(tag)) {
			setShowName(txt);
		} else if (SHOW_URL.equals(tag)) {
			setUrl(txt);
		} else if (SHOW_URLBACK_UP.equals(tag)) {
			setUrlBackUp(txt);
		} else if (BOOKMARK.equals(tag)) {
			setBookmark(txt);
		} else if (STATION_ID.equals(tag)) {
			setStationId(txt);
		}else if (STATION_NAME.equals(tag)) {
			setStationName(txt);
		}else if (STATION_URL.equals(tag)) {
			setStationUrl(txt);
		} else if (STATION_DESC.equals(tag)) {
			setStationDesc(txt);
		} else if (LOGO.equals(tag)) {
			setStationLogo(txt);
		} else if (STATION_FORMAT.equals(tag)) {
			setStationFormat(txt);
		} else if (STATION_LOCATION.equals(tag)) {
			setStationLocation(txt);
		}
	}

	/**
	 * Reports the URLs, show name, bookmark and station URL. The id, the other station details and
	 * the four lists are left out.
	 */
	public String toString() {
		return "Show Overall Type: Url: " + getUrl() + "\n" + "name: "
				+ getShowName() + "\n" + " UrlBackUp: " + getUrlBackUp()
				+ "\n" + "bookmark: " + getBookmark() + "\n" + " URL: "
				+ getStationUrl();

	}
}

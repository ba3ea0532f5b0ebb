/*
 * Holds one show entry from a response: the current show's id, times and name, the next show's
 * name and times, podcast URL and logo, remaining time, bookmark, and details of the station
 * airing it. parse routes each known tag to its setter. All values are stored as the raw text,
 * with no conversion of times or ids.
 */
package com.android.bralavio.data;

public class Show extends BaseModel {
	// Show Details
	private String showId, showStart, showEnd, showName, showNameNext;
	/**
	 * Values for the next show come from their own tags and are kept apart from the current show's
	 * fields.
	 */
	private String showStartNext, showEndNext, showPodcastUrl, showPodcastLogo,
			showRemain;
	/**
	 * Filled from the Bookmark tag, not from BookmarkPref or BookmarkShow as in the other item
	 * types.
	 */
	private String bookmark;
	// Station info
	private String stationId, stationName, logo, stationLocation, stationFormat,
			stationUrl, stationDesc;

	/**
	 * The constants below are the exact tag names that parse compares against. Renaming one
	 * changes which input tag fills the field.
	 */
	private static final String SHOW_ID = "ShowID";// id
	private static final String SHOW_START = "ShowStart";
	private static final String SHOW_END = "ShowEnd";
	private static final String SHOW_NAME = "ShowName";
	private static final String SHOW_NAME_NEXT = "ShowNameNext";
	private static final String SHOW_START_NEXT = "ShowStartNext";
	private static final String SHOW_END_NEXT = "ShowEndNext";
	private static final String SHOW_PODCAST_URL = "ShowPodURL";
	private static final String SHOW_PODCAST_LOGO = "PodLogo";
	/**
	 * The remaining time is kept as the given text; nothing here computes it from the start and
	 * end values.
	 */
	private static final String SHOW_REMAIN = "ShowRemain";
	private static final String BOOKMARK = "Bookmark";
	// Station information
	private static final String STATION_ID = "StationId";// id
	private static final String STATION_NAME = "StationName";
	/**
	 * The plain Logo tag holds the station logo here. The podcast logo arrives separately under
	 * PodLogo.
	 */
	private static final String LOGO = "Logo";
	private static final String STATION_FORMAT = "StationFormat";
	private static final String STATION_LOCATION = "StationLocation";
	private static final String STATION_URL = "StationUrl";
	private static final String STATION_DESC = "StationDesc";

	/**
	 * Getters return exactly what parse or the setters last stored, or null when nothing was
	 * stored.
	 */
	public String getShowId() {
		return showId;
	}

	public void setShowId(String showId) {
		this.showId = showId;
	}

	public String getShowStart() {
		return showStart;
	}

	public void setShowStart(String showStart) {
		this.showStart = showStart;
	}

	public String getShowEnd() {
		return showEnd;
	}

	public void setShowEnd(String showEnd) {
		this.showEnd = showEnd;
	}

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}

	public String getShowNameNext() {
		return showNameNext;
	}

	public void setShowNameNext(String showNameNext) {
		this.showNameNext = showNameNext;
	}

	public String getShowStartNext() {
		return showStartNext;
	}

	public void setShowStartNext(String showStartNext) {
		this.showStartNext = showStartNext;
	}

	public String getShowEndNext() {
		return showEndNext;
	}

	public void setShowEndNext(String showEndNext) {
		this.showEndNext = showEndNext;
	}

	public String getShowPodcastUrl() {
		return showPodcastUrl;
	}

	public void setShowPodcastUrl(String showPodcastUrl) {
		this.showPodcastUrl = showPodcastUrl;
	}

	public String getShowPodcastLogo() {
		return showPodcastLogo;
	}

	public void setShowPodcastLogo(String showPodcastLogo) {
		this.showPodcastLogo = showPodcastLogo;
	}

	public void setShowRemain(String showRemain) {
		this.showRemain = showRemain;
	}

	public String getShowRemain() {
		return showRemain;
	}

	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}

	public String getBookmark() {
		return bookmark;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getStationName() {
		return stationName;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getLogo() {
		return logo;
	}

	public void setStationFormat(String stationFormat) {
		this.stationFormat = stationFormat;
	}

	public String getStationFormat() {
		return stationFormat;
	}

	public void setStationLocation(String stationLocation) {
		this.stationLocation = stationLocation;
	}

	public String getStationLocation() {
		return stationLocation;
	}
	
	public void setStationUrl(String stationUrl) {
		this.stationUrl = stationUrl;
	}

	public String getStationUrl() {
		return stationUrl;
	}

	public void setStationDesc(String stationDesc) {
		this.stationDesc = stationDesc;
	}

	public String getStationDesc() {
		return stationDesc;
	}

	/**
	 * Each tag reaches at most one setter through this exact, case-sensitive chain. Unknown tags
	 * fall through untouched, and a tag seen twice keeps its last text. Fields whose tag never
	 * arrives stay null.
	 */
	@Override
	public void parse(String tag, String txt) {
		if (SHOW_ID.equals(tag)) {
			setShowId(txt);
		} else if (SHOW_START.equals(tag)) {
			setShowStart(txt);
		} else if (SHOW_END.equals(tag)) {
			setShowEnd(txt);
		} else if (SHOW_NAME.equals(tag)) {
			setShowName(txt);
		} else if (SHOW_NAME_NEXT.equals(tag)) {
			setShowNameNext(txt);
		} else if (SHOW_START_NEXT.equals(tag)) {
			setShowStartNext(txt);
		} else if (SHOW_END_NEXT.equals(tag)) {
			setShowEndNext(txt);
		} else if (SHOW_PODCAST_URL.equals(tag)) {
			setShowPodcastUrl(txt);
		} else if (SHOW_PODCAST_LOGO.equals(tag)) {
			setShowPodcastLogo(txt);
		} else if (SHOW_REMAIN.equals(tag)) {
			setShowRemain(txt);
		} else if (BOOKMARK.equals(tag)) {
			setBookmark(txt);
		} else if (STATION_ID.equals(tag)) {
			setStationId(txt);
		} else if (STATION_NAME.equals(tag)) {
			setStationName(txt);
		} else if (LOGO.equals(tag)) {
			setLogo(txt);
		} else if (STATION_FORMAT.equals(tag)) {
			setStationFormat(txt);
		} else if (STATION_LOCATION.equals(tag)) {
			setStationLocation(txt);
		}else if (STATION_URL.equals(tag)) {
			setStationUrl(txt);
		} else if (STATION_DESC.equals(tag)) {
			setStationDesc(txt);
		}
	}

	/**
	 * Prints only the station id, name, logo, location and format. Show times, show names,
	 * bookmark, station URL and description never appear in the output.
	 */
	public String toString() {
		return "Station ID = " + getStationId() + "\n" + "Station Name = "
				+ getStationName() + "\n" + "Logo = " + getLogo() + "\n"
				+ "Station Location = " + getStationLocation() + "\n"
				+ "Station Format = " + getStationFormat();
	}
}

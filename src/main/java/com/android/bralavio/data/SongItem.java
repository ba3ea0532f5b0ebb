package com.android.bralavio.data;

/**
 * Parsed object model from a song item inside bralaVio response
 */
public class SongItem extends BaseModel {
    /**
     * All values are kept as raw text. mDate is not parsed into a date.
     */
    private String mArtistId, mArtistName, mSong, mDate, mStationId;

    private static final String ARTIST_ID_TAG = "ArtistID";
    private static final String ARTIST_TAG = "Artist";
    private static final String SONG_TAG = "Song";
    private static final String DATE_TAG = "Date";
    /**
     * The tag uses an uppercase "ID". Matching is case-sensitive, so the "StationId" tag used by
     * the show models is not read here.
     */
    private static final String STATION_ID_TAG = "StationID";

    /**
     * @return the artistId
     */
    public String getArtistId() {
        return mArtistId;
    }

    /**
     * @param artistId
     *            the artistId to set
     */
    public void setArtistId(String artistId) {
        mArtistId = artistId;
    }

    /**
     * @return the artistName
     */
    public String getArtistName() {
        return mArtistName;
    }

    /**
     * @param artistName
     *            the artistName to set
     */
    public void setArtistName(String artistName) {
        mArtistName = artistName;
    }

    /**
     * @return the song
     */
    public String getSong() {
        return mSong;
    }

    /**
     * @param song
     *            the song to set
     */
    public void setSong(String song) {
        mSong = song;
    }

    /**
     * @return the date
     */
    public String getDate() {
        return mDate;
    }

    /**
     * @param date
     *            the date to set
     */
    public void setDate(String date) {
        mDate = date;
    }

    /**
     * @return the stationId
     */
    public String getStationId() {
        return mStationId;
    }

    /**
     * @param stationId
     *            the stationId to set
     */
    public void setStationId(String stationId) {
        mStationId = stationId;
    }

    @Override
    public String toString() {
        return "SongItem [mArtistId=" + mArtistId + ", mArtistName="
                + mArtistName + ", mSong=" + mSong + ", mDate=" + mDate
                + ", mStationId=" + mStationId + "]";
    }

    /**
     * Unknown tags are ignored and a repeated tag replaces the earlier value. A null tag matches
     * nothing, because each constant is the receiver of equals. "Artist" and "ArtistID" are
     * matched exactly, so their order does not matter.
     */
    @Override
    public void parse(String tag, String txt) {
        if (ARTIST_ID_TAG.equals(tag)) {
            setArtistId(txt);
        } else if (ARTIST_TAG.equals(tag)) {
            setArtistName(txt);
        } else if (SONG_TAG.equals(tag)) {
            setSong(txt);
        } else if (DATE_TAG.equals(tag)) {
            setDate(txt);
        } else if (STATION_ID_TAG.equals(tag)) {
            setStationId(txt);
        }
    }
}

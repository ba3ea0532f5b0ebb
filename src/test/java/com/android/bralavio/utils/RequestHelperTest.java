/*
 * Drives RequestHelper, UrlBuilder and FavouritesHelper against a LoopbackServer that
 * Loaded.useServer sets as the main and backup base URLs, so requests arrive under "/main/" and
 * "/backup/". Calls run asynchronously and report into a Loaded collector holding the parsed
 * pages, their JSON, a first-page flag per page and any errors. The tests cover parsing of every
 * item type, falling back to the backup base when the main one fails, and token retrieval. They
 * also check the mac, language and version parameters appended to each URL, paging in steps of 50,
 * and the exact query strings of search, schedule and favourite requests.
 */
package com.android.bralavio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.android.bralavio.Loaded;
import com.android.bralavio.LoopbackServer;
import com.android.bralavio.async.TokenLoadingTask;
import com.android.bralavio.blowfish.BlowFishAlg;
import com.android.bralavio.data.BaseModel;
import com.android.bralavio.data.Directory;
import com.android.bralavio.data.Display;
import com.android.bralavio.data.Previous;
import com.android.bralavio.data.Search;
import com.android.bralavio.data.Show;
import com.android.bralavio.data.ShowEpisode;
import com.android.bralavio.data.ShowOnDemand;
import com.android.bralavio.data.ShowSchedule;
import com.android.bralavio.data.SongItem;
import com.android.bralavio.data.Station;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {

    /**
     * One item of each type the parser knows, in the order the login test reads them back; Dir
     * becomes Directory, SON becomes SongItem and ShowOverall becomes ShowSchedule.
     */
    private static final String MENU = "<?xml version=\"1.0\"?><ListOfItems><ItemCount>10</ItemCount>"
            + "<Item><ItemType>Dir</ItemType><Title>Genres</Title><UrlDir>http://d/genres</UrlDir></Item>"
            + "<Item><ItemType>Station</ItemType><StationId>42</StationId><StationName>Jazz FM</StationName>"
            + "<StationUrl>http://s/42</StationUrl><LogoPl>http://l/42.png</LogoPl></Item>"
            + "<Item><ItemType>Previous</ItemType><UrlPrevious>http://d/prev</UrlPrevious></Item>"
            + "<Item><ItemType>Display</ItemType><Display>Nothing here</Display></Item>"
            + "<Item><ItemType>Show</ItemType><ShowID>7</ShowID><ShowName>Morning</ShowName></Item>"
            + "<Item><ItemType>ShowOnDemand</ItemType><ShowOnDemandName>Archive</ShowOnDemandName></Item>"
            + "<Item><ItemType>ShowEpisode</ItemType><ShowEpisodeName>Episode 1</ShowEpisodeName></Item>"
            + "<Item><ItemType>Search</ItemType><SearchURL>http://d/search</SearchURL></Item>"
            + "<Item><ItemType>SON</ItemType><Artist>Miles</Artist><Song>So What</Song></Item>"
            + "<Item><ItemType>ShowOverall</ItemType><ShowName>Evening</ShowName><ShowURL>http://d/show</ShowURL>"
            + "<ShowURLBackUp>http://b/show</ShowURLBackUp><StationUrl>http://s/7</StationUrl></Item></ListOfItems>";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new server per test, closed in tearDown, so the requests list of each test starts empty.
     */
    private final LoopbackServer server = new LoopbackServer();
    private final Loaded loaded = new Loaded();

    public RequestHelperTest() throws Exception {
        // The server is installed in the constructor, so it is in place before any test method
        // sends a request.
        Loaded.useServer(context, server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void loginParsesEveryItemTypeIntoItsModelAndTheJson() throws Exception {
        server.answer("/main/", "text/xml", MENU);
        RequestHelper.instance().login(context, loaded);
        List<BaseModel> items = loaded.first();
        // The ten items plus a leading model that holds ItemCount make 11 entries, which is why
        // the items start at index 1.
        assertEquals(11, items.size());
        assertEquals(10, items.get(0).getItemCount());
        assertEquals("Genres http://d/genres", ((Directory) items.get(1)).getTitle() + " "
                + ((Directory) items.get(1)).getUrl());
        Station station = (Station) items.get(2);
        assertEquals("42 Jazz FM http://s/42", station.getStationId() + " " + station.getName() + " "
                + station.getStationUrl());
        assertEquals("http://l/42.png", station.getPlayerLogo());
        assertEquals("http://d/prev", ((Previous) items.get(3)).getUrl());
        assertEquals("Nothing here", ((Display) items.get(4)).getText());
        assertEquals("7 Morning", ((Show) items.get(5)).getShowId() + " " + ((Show) items.get(5)).getShowName());
        assertEquals("Archive", ((ShowOnDemand) items.get(6)).getName());
        assertTrue(((ShowEpisode) items.get(7)).isShowEpisode());
        assertEquals("Episode 1", ((ShowEpisode) items.get(7)).getName());
        assertEquals("http://d/search", ((Search) items.get(8)).getUrl());
        assertEquals("Miles So What", ((SongItem) items.get(9)).getArtistName() + " "
                + ((SongItem) items.get(9)).getSong());
        ShowSchedule schedule = (ShowSchedule) items.get(10);
        assertEquals("Evening http://d/show http://b/show http://s/7", schedule.getShowName() + " "
                + schedule.getUrl() + " " + schedule.getUrlBackUp() + " " + schedule.getStationUrl());
        // The JSON keeps the XML layout: ItemCount as a string and Item as an array of all ten in
        // document order, so index 1 is the station.
        JSONObject json = loaded.json.get(0);
        assertEquals("10", json.getString("ItemCount"));
        assertEquals(10, json.getJSONArray("Item").length());
        assertEquals("Jazz FM", json.getJSONArray("Item").getJSONObject(1).getString("StationName"));
        // firsts holds one flag per delivered page; login's single page is flagged as first.
        assertTrue(loaded.firsts.get(0));
    }

    @Test
    public void loginFallsBackToTheBackupAndReportsWhenBothFail() {
        // Only "/backup/" is answered, so the request to the main base fails and login repeats the
        // same path on the backup base, as the two recorded requests show.
        server.answer("/backup/", "text/xml", MENU);
        RequestHelper.instance().login(context, loaded);
        assertEquals(11, loaded.first().size());
        assertTrue(server.requests.get(0).startsWith("/main/asp/browsexml/loginXML.asp?"));
        assertTrue(server.requests.get(1).startsWith("/backup/asp/browsexml/loginXML.asp?"));

        Loaded failing = new Loaded();
        // With the backup also pointed at an unanswered path both bases fail; no page arrives and
        // the error reported is a FileNotFoundException.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("BASE_BACKUP", server.url("/gone/")).commit();
        RequestHelper.instance().login(context, failing);
        failing.first();
        assertTrue(failing.pages.isEmpty());
        assertTrue(failing.errors.get(0) instanceof FileNotFoundException);
    }

    @Test
    public void theTokenIsTheTextInsideTheAnswerFromTheMainOrTheBackupUrl() {
        final List<String> tokens = new ArrayList<String>();
        TokenLoadingTask.TokenLoadingCallback callback = new TokenLoadingTask.TokenLoadingCallback() {
            @Override
            public void onLoaded(String token) {
                tokens.add(token);
            }

            @Override
            public void onFailed(Throwable t) {
                tokens.add("failed");
            }
        };
        // The main base answers without an EncryptedToken element, so retreiveToken tries the
        // backup, and the element's text reaches onLoaded as it stands.
        server.answer("/main/", "text/plain", "Service unavailable");
        server.answer("/backup/", "text/xml", "<EncryptedToken>3A9F</EncryptedToken>");
        RequestHelper.instance().retreiveToken(context, callback);
        LoopbackServer.idleUntil(() -> !tokens.isEmpty());
        assertEquals("3A9F", tokens.get(0));
        // Both token requests carry only token=0, with none of the mac, language or version
        // parameters.
        assertEquals(List.of("/main/asp/browsexml/loginXML.asp?token=0",
                "/backup/asp/browsexml/loginXML.asp?token=0"), server.requests);
    }

    @Test
    public void requestsCarryTheMacMadeFromTheTokenTheLanguageAndTheVersion() throws Exception {
        // A fixed key and IV in the prefs let the test compute the expected mac with the same
        // BlowFishAlg call the code uses.
        String key = "0123456789ABCDEFF0E1D2C3B4A59687";
        String iv = "FEDCBA9876543210";
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key", key)
                .putString("IV", iv).commit();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // setMacValue takes the token in encrypted form; the mac sent on requests is the Wi-Fi
        // address without colons followed by the plain token, encrypted again, so
        // "aa:bb:cc:dd:ee:ff" and "T0K3N" give "aabbccddeeffT0K3N".
        UrlBuilder.getInstance().setMacValue(activity, BlowFishAlg.encodeBlowfish(key, iv, "T0K3N"));
        context.getSharedPreferences(BaseConstants.BasePrefs.GLOBAL_PREFS, Context.MODE_PRIVATE).edit()
                .putString(BaseConstants.BasePrefs.PREFS_KEY_LANGUAGE, "Japanese").commit();

        server.answer("/main/", "text/xml", MENU);
        RequestHelper.instance().login(context, loaded);
        loaded.first();
        // Paging parameters come first, then mac, then dlang from the configured language
        // (Japanese gives jpn), then fver.
        assertEquals("/main/asp/browsexml/loginXML.asp?startitems=1&enditems=50&mac="
                + BlowFishAlg.encodeBlowfish(key, iv, "aabbccddeeffT0K3N") + "&dlang=jpn&fver=andr1",
                server.requests.get(0));

        UrlBuilder builder = UrlBuilder.getInstance();
        // Nothing about quality is stored, so the quality parameter is 0.
        assertEquals("&Q=0", builder.getStreamQuality(context));
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // The connection letter follows the type of the active network: W for Wi-Fi, M for mobile.
        assertEquals("&C=W", builder.getConnectionType(context));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
        assertEquals("&C=M", builder.getConnectionType(context));
    }

    @Test
    public void aListOf120ItemsIsLoadedInThreePages() {
        // The answer always claims 120 items while holding one, so the helper keeps asking for 50
        // more: items 1 to 50, 51 to 100 and 101 to 150, then stops because 150 covers 120.
        server.answer("/main/", "text/xml", "<?xml version=\"1.0\"?><ListOfItems><ItemCount>120</ItemCount>"
                + "<Item><ItemType>Station</ItemType><StationName>One</StationName></Item></ListOfItems>");
        RequestHelper.instance().loadFromUrl(context, loaded, "list", false,
                server.url("/main/dir.asp?id=5"), server.url("/backup/dir.asp?id=5"));
        LoopbackServer.idleUntil(() -> loaded.pages.size() == 3);
        // Only the first of the three pages is flagged as first.
        assertEquals(List.of(true, false, false), loaded.firsts);
        for (int page = 0; page < 3; page++) {
            assertTrue(server.requests.get(page).startsWith("/main/dir.asp?id=5&startitems="
                    + (page * 50 + 1) + "&enditems=" + (page * 50 + 50) + "&mac="));
        }
        assertEquals(3, server.requests.size());
    }

    @Test
    public void searchSimilarStationsAndSchedulesAskForTheirParameters() {
        server.answer("/main/", "text/xml", MENU);
        server.answer("/backup/", "text/xml", MENU);
        // No mac is stored in this test, so mac is empty, and the default language English gives
        // eng.
        String tail = "&mac=&dlang=eng&fver=andr1";
        RequestHelper helper = RequestHelper.instance();
        helper.searchWithQuery(context, loaded, "search", false, "macarena");
        assertRequest("/main/asp/browsexml/Search.asp?sSearchtype=2&search=macarena&startitems=1&enditems=50" + tail);
        helper.loadStationLikeThisWithStationId(context, loaded, "like", false, "123");
        assertRequest("/main/asp/browsexml/extdxml.asp?extd=recoi&id=123&startitems=1&enditems=50" + tail);
        helper.getScheduleForStation(context, loaded, "sched", false, "55");
        // Schedule requests add "X" after the station id and send the offset from
        // DateUtils.getGMTOffset, while getShowsOnNowWithStation sends its minutes and offset
        // exactly as passed.
        assertRequest("/main/asp/BrowseXml/schedonnow.asp?stationid=55X&minutes=1440&devicegmtoff="
                + DateUtils.getGMTOffset() + "&startitems=1&enditems=50" + tail);
        TimeZone zone = TimeZone.getDefault();
        // The zone is fixed so the expected offset is known, 9 for GMT+09:00, and restored in
        // finally for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
        try {
            helper.getFullDayScheduleForStation(context, loaded, "day", "55", false, 3);
            assertRequest("/main/asp/browsexml/scheddays.asp?stationid=55X&day=3&devicegmtoff=9&startitems=1&enditems=50" + tail);
        } finally {
            TimeZone.setDefault(zone);
        }
        helper.getShowsOnNowWithStation(context, loaded, "now", false, "55", 60, 120);
        assertRequest("/main/asp/browsexml/schedonnow.asp?stationid=55&minutes=60&devicegmtoff=120&next=Y&startitems=1&enditems=50" + tail);
        // With the main base pointed at an unanswered path, this search is answered from the
        // backup, which shows that it also goes through the fallback.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("BASE", server.url("/gone/")).commit();
        helper.searchShowsOnNowWithShow(context, loaded, "shows", false, "news", 30, 60);
        // the search builder puts mac, language and version, and getRequestUrlAndr puts them again
        assertRequest("/backup/asp/browsexml/schedonnowsearch.asp?search=news&minutes=30&devicegmtoff=60&startitems=1&enditems=50"
                + tail + tail);
        // Six calls give six pages, each a parse of MENU, so index 5 of the last page is the Show
        // item, as in the login test.
        assertEquals(6, loaded.pages.size());
        assertTrue(loaded.pages.get(5).get(5) instanceof Show);
    }

    private void assertRequest(String expected) {
        // Waiting until the number of pages grows past its count before the call ties each check
        // to the call just made, so the last recorded request is that call's URL.
        int answered = loaded.pages.size();
        LoopbackServer.idleUntil(() -> loaded.pages.size() > answered);
        assertEquals(expected, server.requests.get(server.requests.size() - 1));
        assertNotNull(loaded.pages.get(answered));
    }

    @Test
    public void favouritesSwitchTheBookmarkUrlBothWaysAndSendIt() {
        // changeBookmarkUrl swaps AddFav.asp for RemoveFavs.asp when true and back when false:
        // stationid becomes ID plus ShowID=0, showid becomes ID alone, and a fixed sFavName is
        // appended and removed again.
        FavouritesHelper favourites = new FavouritesHelper();
        String addStation = "http://h/AddFav.asp?stationid=42";
        String removeStation = favourites.changeBookmarkUrl(addStation, true);
        assertEquals("http://h/RemoveFavs.asp?ID=42&ShowID=0&sFavName=My%5F%5FFavorites", removeStation);
        assertEquals(addStation, favourites.changeBookmarkUrl(removeStation, false));
        String addShow = "http://h/AddFav.asp?showid=7";
        String removeShow = favourites.changeBookmarkUrl(addShow, true);
        assertEquals("http://h/RemoveFavs.asp?ID=7&sFavName=My%5F%5FFavorites", removeShow);
        assertEquals(addShow, favourites.changeBookmarkUrl(removeShow, false));

        server.answer("/main/", "text/xml", MENU);
        // addRemoveFavourite loads the given URL like any list, appending paging, mac, language
        // and version to it.
        favourites.addRemoveFavourite(context, loaded, "fav", false,
                server.url("/main/RemoveFavs.asp?ID=42&ShowID=0&sFavName=My%5F%5FFavorites"));
        loaded.first();
        assertEquals("/main/RemoveFavs.asp?ID=42&ShowID=0&sFavName=My%5F%5FFavorites&startitems=1&enditems=50"
                + "&mac=&dlang=eng&fver=andr1", server.requests.get(0));
    }
}

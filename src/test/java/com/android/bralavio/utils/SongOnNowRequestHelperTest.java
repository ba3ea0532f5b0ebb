/*
 * SongOnNowRequestHelper builds its queries on a fixed song host. Setting http.proxyHost and
 * http.proxyPort to the loopback server routes those connections there, and the server records the
 * full absolute URL as the request path. The first test fires all eleven searches at once and
 * compares the set of URLs requested. The other tests run SongInfoHelper against an
 * ExampleServiceBinder that has first been told it plays station 42, and record each station name
 * and song it reports.
 */
package com.android.bralavio.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.android.bralavio.Loaded;
import com.android.bralavio.LoopbackServer;
import com.android.bralavio.data.SongItem;
import com.android.bralavio.data.Station;
import com.android.bralavio.example.ExampleServiceBinder;
import com.android.bralavio.service.PlaybackBaseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Requests to the fixed song host, which the http.proxyHost setting sends to the loopback server. */
@RunWith(RobolectricTestRunner.class)
public class SongOnNowRequestHelperTest {

    /**
     * Two items, a Display and a SON for station 42; each parsed page therefore puts the song at
     * index 2, after the leading model and the display.
     */
    private static final String SONGS = "<ListOfItems><ItemCount>2</ItemCount>"
            + "<Item><ItemType>Display</ItemType><Display>Now playing</Display></Item>"
            + "<Item><ItemType>SON</ItemType><StationID>42</StationID><Artist>Miles Davis</Artist>"
            + "<Song>So What</Song></Item></ListOfItems>";
    private static final String HOST = "http://son.bralavio.com/setupapp/son/search.asp?";

    private final Context context = RuntimeEnvironment.getApplication();
    private final LoopbackServer server = new LoopbackServer();

    public SongOnNowRequestHelperTest() throws Exception {
        // Set in the constructor so the proxy is in place before any connection opens, and cleared
        // in tearDown so other tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.close();
    }

    @Test
    public void everySongSearchAsksTheSongHostAndGivesSongItems() {
        server.answer("/setupapp/son/search.asp", "text/xml", SONGS);
        SongOnNowRequestHelper helper = SongOnNowRequestHelper.getSongOnNowInstance();
        Loaded loaded = new Loaded();
        // The searches run asynchronously and can finish in any order, which is why both lists are
        // sorted before they are compared.
        helper.searchSonByStationID(context, loaded, "42", "son", false);
        helper.searchLastSonsByStationID(context, loaded, "42", 60, 5, "son", false);
        helper.searchLastSonsByStationID(context, loaded, "42", 5, "son", false);
        helper.searchArtistsTopByStations(context, loaded, "42", "son", false);
        helper.searchStationsForArtist(context, loaded, "Simon & Garfunkel", "son", false);
        helper.searchStationPlayArtistMost(context, loaded, "9", "son", false);
        helper.searchRecomendedStationsPlayArtistMost(context, loaded, "9", "son", false);
        helper.searchListOfAvaibleGenres(context, loaded, "son", false);
        helper.searchSongsOfAvaibleGenre(context, loaded, "Rhythm & Blues", "son", false);
        helper.searchListOfAvaibleLocations(context, loaded, "son", false);
        helper.searchSongsOfAvaibleLocation(context, loaded, "Tyne & Wear", "son", false);
        LoopbackServer.idleUntil(() -> loaded.pages.size() == 11);
        List<String> expected = new ArrayList<String>();
        // Free text is form-encoded: spaces become + and & becomes %26, so a name holding & cannot
        // split the query.
        for (String query : new String[] {"id=42", "id=42&minutes=60&sonnum=5", "id=42&sonnum=5",
                "type=topbystation&id=42", "search=Simon+%26+Garfunkel", "aid=9", "aid=9&type=recoi",
                "type=topbygenre", "search=Rhythm+%26+Blues&type=topbygenre", "type=topbyloca",
                "search=Tyne+%26+Wear&type=topbyloca"}) {
            expected.add(HOST + query);
        }
        List<String> seen = new ArrayList<String>(server.requests);
        seen.sort(null);
        expected.sort(null);
        assertEquals(expected, seen);
        for (List<?> page : loaded.pages) {
            assertEquals("So What", ((SongItem) page.get(2)).getSong());
        }
    }

    @Test
    public void pollingTellsTheStationNameAndTheSongOnNow() throws Exception {
        server.answer("/setupapp/son/search.asp", "text/xml",
                SONGS.replace("So What", "Paper Planes\",\"image\":\"http://i/1.png\""));
        List<String> heard = poll();
        LoopbackServer.idleUntil(() -> heard.size() == 2);
        // SongInfoHelper reports once with no song and then again with the song parsed from the
        // answer.
        assertEquals(List.of("Jazz FM: null", "Jazz FM: Miles Davis - Paper Planes"), heard);
        // Polling takes the station id from the binder and sends fver=3, where RequestHelper sends
        // andr1.
        assertEquals(HOST + "id=42&startitems=1&enditems=50&mac=&dlang=eng&fver=3", server.requests.get(0));
    }

    @Test
    public void aDisplayOnlyAnswerIsTriedFourTimesAndGivesNoSong() throws Exception {
        server.answer("/setupapp/son/search.asp", "text/xml", "<ListOfItems><ItemCount>1</ItemCount>"
                + "<Item><ItemType>Display</ItemType><Display>No data</Display></Item></ListOfItems>");
        List<String> heard = poll();
        // With only a Display in the answer no song is found: four requests are made and all five
        // reports come with no song.
        LoopbackServer.idleUntil(() -> heard.size() == 5);
        assertEquals(4, server.requests.size());
        for (String song : heard) {
            assertEquals("Jazz FM: null", song);
        }
    }

    /** Starts polling for a binder whose service says it plays station 42. */
    private List<String> poll() throws Exception {
        ExampleServiceBinder binder = new ExampleServiceBinder(context, null);
        Station station = new Station();
        station.setName("Jazz FM");
        station.setStationId("42");
        binder.setStation(station);
        // The state travels under the State class's name; waiting for getCurrentState makes sure
        // the binder has handled the message before polling starts.
        Message playing = Message.obtain(null, 8);
        Bundle state = new Bundle();
        state.putString(PlaybackBaseService.State.class.getName(), "playing");
        playing.setData(state);
        ((Messenger) ReflectionHelpers.getField(binder, "mMessenger")).send(playing);
        LoopbackServer.idleUntil(() -> binder.getCurrentState() == PlaybackBaseService.State.playing);

        final List<String> heard = new ArrayList<String>();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Each report is recorded as "name: artist - song", or "name: null" when no song came with
        // it.
        new SongInfoHelper(activity, (name, song) -> heard.add(name + ": "
                + (song == null ? null : song.getArtistName() + " - " + song.getSong())))
                .start(binder);
        return heard;
    }
}

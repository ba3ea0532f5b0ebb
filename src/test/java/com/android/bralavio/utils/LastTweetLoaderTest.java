/*
 * Each test runs LastTweetLoader on a twitter.com URL and waits for its callback, while a shared
 * loopback server answers three API paths with fixed JSON. A URL with one path segment reads that
 * user's timeline. With two segments, the loader fetches the user's lists, picks the one whose
 * slug matches the second segment and reads that list's statuses. The tests check both the text
 * delivered and the query strings the loader sent.
 */
package com.android.bralavio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.bralavio.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * twitter4j reads its settings once per process, so one loopback server stands in for the
 * Twitter API in every test here, reached through twitter4j's own base URL setting with made-up
 * credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class LastTweetLoaderTest {

    private static LoopbackServer sTwitter;

    /**
     * Builds the server and sets the properties on the first call only, so every test shares the
     * same answers and twitter4j settings.
     */
    private static synchronized LoopbackServer twitter() throws Exception {
        if (sTwitter == null) {
            sTwitter = new LoopbackServer();
            // The timeline is newest first, so the expected result is the first element's text.
            sTwitter.answer("/1.1/statuses/user_timeline.json", "application/json",
                    "[{\"id\":3,\"text\":\"Live from the studio\"},{\"id\":2,\"text\":\"Older\"}]");
            // Of the two lists only the one with slug "jazz" matches the test URL, so its id 202
            // must show up in the statuses request.
            sTwitter.answer("/1.1/lists/list.json", "application/json",
                    "[{\"id\":101,\"name\":\"News\",\"slug\":\"news\",\"uri\":\"/radio/news\"},"
                            + "{\"id\":202,\"name\":\"Jazz\",\"slug\":\"jazz\",\"uri\":\"/radio/jazz\"}]");
            sTwitter.answer("/1.1/lists/statuses.json", "application/json",
                    "[{\"id\":9,\"text\":\"New on the jazz list\"}]");
            // The base URL ends in "/1.1/" so the paths twitter4j appends line up with the answers
            // registered above.
            System.setProperty("twitter4j.restBaseURL", sTwitter.url("/1.1/"));
            System.setProperty("twitter4j.oauth.consumerKey", "key");
            System.setProperty("twitter4j.oauth.consumerSecret", "secret");
            System.setProperty("twitter4j.oauth.accessToken", "1-token");
            System.setProperty("twitter4j.oauth.accessTokenSecret", "token-secret");
        }
        return sTwitter;
    }

    private String lastTweet(String url) throws Exception {
        twitter();
        final List<String> tweets = new ArrayList<String>();
        // execute runs in the background; the callback gets the tweet text, or null when nothing
        // matches, and either one ends the wait below.
        new LastTweetLoader(update -> tweets.add(update)).execute(url);
        LoopbackServer.idleUntil(() -> !tweets.isEmpty());
        return tweets.get(0);
    }

    @Test
    public void aUserUrlGivesTheNewestTweet() throws Exception {
        assertEquals("Live from the studio", lastTweet("http://twitter.com/radio"));
        // The screen name comes from the URL's single path segment, and further parameters follow
        // it.
        assertTrue(sTwitter.lastRequestWith("user_timeline").startsWith(
                "/1.1/statuses/user_timeline.json?screen_name=radio&"));
    }

    @Test
    public void aListUrlFindsTheListBySlugAndGivesItsNewestTweet() throws Exception {
        assertEquals("New on the jazz list", lastTweet("http://twitter.com/radio/jazz"));
        assertTrue(sTwitter.lastRequestWith("lists/list").startsWith(
                "/1.1/lists/list.json?screen_name=radio&"));
        assertTrue(sTwitter.lastRequestWith("lists/statuses").contains("list_id=202&"));
    }

    @Test
    public void aMissingListOrAUrlOfThreeSegmentsGivesNull() throws Exception {
        // "classical" matches no slug, and a third segment fits neither URL form; both still call
        // back, with null, which is why lastTweet returns.
        assertNull(lastTweet("http://twitter.com/radio/classical"));
        assertNull(lastTweet("http://twitter.com/radio/jazz/extra"));
    }
}

/*
 * Exercises two singletons through Robolectric activities: ActivityManager, which keeps activities
 * under a key, and Cache, which holds named lists and stations. setUp resets both singletons and
 * registers three activities, which the tests then read back as Main1, List2 and Player3. Each
 * test then finishes, restarts or trims the kept activities and checks both isFinishing and which
 * keys can still be looked up. The cache test checks which names addList keeps, that appending to
 * an unknown name does nothing, and that removeAll drops every list whose name contains the given
 * text.
 */
package com.android.bralavio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.bralavio.data.BaseModel;
import com.android.bralavio.data.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityManagerTest {

    /**
     * JUnit makes a new test instance per test, so these activities are fresh each time; only the
     * second carries a "list" extra, which lets the restart test tell the restarted intents apart.
     */
    private final Activity main = Robolectric.buildActivity(Activity.class).setup().get();
    private final Activity list = Robolectric.buildActivity(Activity.class,
            new Intent().putExtra("list", "Genres")).setup().get();
    private final Activity player = Robolectric.buildActivity(Activity.class).setup().get();
    private ActivityManager activities;

    @Before
    public void setUp() {
        // a fresh process: the singletons start empty
        ReflectionHelpers.setStaticField(ActivityManager.class, "mActivityManagerInstance", null);
        Cache.getInstance().clear();
        activities = ActivityManager.getInstance();
        // The keys the tests use are the tag followed by the count of activities added so far, so
        // these three calls yield Main1, List2 and Player3.
        activities.addActivity("Main", main);
        activities.addActivity("List", list);
        activities.addActivity("Player", player);
    }

    @Test
    public void activitiesAreKeptUnderTheirTagAndCountAndFinishedOneByOne() {
        assertSame(main, activities.getActivity("Main1"));
        assertSame(player, activities.getActivity("Player3"));
        // Only the activity under List2 is finished, and its key is dropped, while the one
        // registered after it stays alive.
        activities.finishActivity("List2");
        assertTrue(list.isFinishing());
        assertFalse(player.isFinishing());
        assertForgotten("List2");
        // an activity that is already gone is only forgotten
        ReflectionHelpers.<Map<String, WeakReference<Activity>>>getField(activities, "mActivities")
                .get("Player3").clear();
        activities.finishActivity("Player3");
        assertForgotten("Player3");
    }

    /**
     * getActivity on an unknown key throws NullPointerException rather than returning null, so
     * catching it is the proof that a key was dropped; any returned value means it is still held.
     */
    private void assertForgotten(String key) {
        try {
            activities.getActivity(key);
            throw new AssertionError(key + " is still kept");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void finishingAllActivitiesAlsoEmptiesTheCache() {
        // A non-empty cache is needed so that IsEmpty afterwards shows finishAllActivities really
        // cleared it.
        Cache.getInstance().addList("Top 40", new ArrayList<BaseModel>());
        activities.finishAllActivities();
        assertTrue(main.isFinishing() && list.isFinishing() && player.isFinishing());
        assertTrue(Cache.getInstance().IsEmpty());
    }

    @Test
    public void restartingStartsEachActivityAgainWithItsExtras() {
        // restartActivities finishes every kept activity and starts one new intent per activity in
        // registration order, copying its extras: main had none, so the first has no extras, and
        // list's "Genres" reappears on the second.
        activities.restartActivities(main);
        assertTrue(main.isFinishing() && list.isFinishing() && player.isFinishing());
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Activity.class.getName(), first.getComponent().getClassName());
        assertNull(first.getExtras());
        assertEquals("Genres", second.getStringExtra("list"));
    }

    @Test
    public void goingHomeFinishesAllButTheFirstActivity() {
        // goToHome keeps the activity registered first and finishes and forgets all the others.
        activities.goToHome(main);
        assertFalse(main.isFinishing());
        assertTrue(list.isFinishing() && player.isFinishing());
        assertSame(main, activities.getActivity("Main1"));
        assertForgotten("Player3");
    }

    @Test
    public void theCacheKeepsListsAndStations() {
        Cache cache = Cache.getInstance();
        List<BaseModel> top = new ArrayList<BaseModel>(Arrays.asList(new Station()));
        cache.addList("Top 40", top);
        // "Stop" is here to show that removeAll matches by substring: "op" occurs in both "Top 40"
        // and "Stop".
        cache.addList("Stop", new ArrayList<BaseModel>());
        cache.addList("My Recently Played", new ArrayList<BaseModel>());
        // A list offered under "My Recently Played" is not kept, so getList returns null for it.
        assertNull(cache.getList("My Recently Played"));
        // Appending extends the stored list in place: one station plus two models gives 3.
        cache.appendToList("Top 40", Arrays.asList(new BaseModel(), new BaseModel()));
        assertEquals(3, cache.getList("Top 40").size());
        // Appending to a name that has no list creates nothing.
        cache.appendToList("Jazz", Arrays.asList(new BaseModel()));
        assertNull(cache.getList("Jazz"));
        cache.removeAll("op");
        assertTrue(cache.IsEmpty());
        Station station = new Station();
        cache.addStation("42", station);
        assertSame(station, cache.getStation("42"));
    }
}

/*
 * Checks that TaskManager tracks a LoadingAndParsingTask while it waits on a held-back /slow.xml,
 * and forgets it once it is done or cancelled. Also checks that LoadingTask downloads an image
 * once, caches it and yields null for a failing URL, and that ImageHelper finds drawables by
 * title. JUnit builds a fresh instance per test, so each test gets its own server and latch.
 */
package com.android.bralavio.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.android.bralavio.Loaded;
import com.android.bralavio.LoopbackServer;
import com.android.bralavio.utils.ImageHelper;
import com.android.bralavio.utils.TaskManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Managed tasks and images. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LoopbackServer server = new LoopbackServer();
    /**
     * Holds the /slow.xml answer back until counted down; tearDown counts it down too, so the
     * handler thread ends.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private final List<Drawable> drawables = new ArrayList<Drawable>();

    public LoadingTaskTest() throws Exception {
        server.handle("/slow.xml", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                return;
            }
            LoopbackServer.send(exchange, 200, "text/xml", "<ListOfItems/>".getBytes());
        });
    }

    @After
    public void tearDown() {
        answer.countDown();
        server.close();
    }

    @Test
    public void aManagedTaskIsKnownWhileItRunsAndLeavesWhenDone() {
        TaskManager tasks = TaskManager.getInstance();
        // TaskManager is a singleton shared by all tests, so counts are checked against what it
        // held before.
        int before = tasks.getManagedTasksCount();
        Loaded loaded = new Loaded();
        new LoadingAndParsingTask(loaded, "list", true).execute(server.url("/slow.xml"));
        // The task is registered while the server is still withholding its answer.
        assertEquals(before + 1, tasks.getManagedTasksCount());
        answer.countDown();
        loaded.first();
        assertEquals(before, tasks.getManagedTasksCount());
    }

    @Test
    public void cancelAllTasksCancelsARunningTask() {
        LoadingAndParsingTask task = new LoadingAndParsingTask(new Loaded(), "list", true);
        task.execute(server.url("/slow.xml"));
        TaskManager.getInstance().cancelAllTasks();
        assertTrue(task.isCancelled());
        // cancelAllTasks leaves no managed task behind.
        assertEquals(0, TaskManager.getInstance().getManagedTasksCount());
    }

    private Drawable load(String url) {
        // The index is taken before the task runs, so the drawable returned is the one this call
        // delivered, which may be null.
        int loaded = drawables.size();
        new LoadingTask(context, (drawable, listNum, bundle) -> drawables.add(drawable), false)
                .execute(url);
        LoopbackServer.idleUntil(() -> drawables.size() > loaded);
        return drawables.get(loaded);
    }

    @Test
    public void anImageIsDownloadedOnceAndAFailedOneGivesNull() throws Exception {
        server.answer("/logo.png", 200, "image/png",
                Files.readAllBytes(Paths.get("src/main/res/drawable/icon_variety.png")));
        Drawable logo = load(server.url("/logo.png"));
        assertEquals(32, ((BitmapDrawable) logo).getBitmap().getWidth());
        assertNotNull(((BitmapDrawable) load(server.url("/logo.png"))).getBitmap());
        // The second load got its bitmap without a new request, so the first download was cached.
        assertEquals(1, server.requests.size());

        server.answer("/broken.png", 404, "text/plain", "missing".getBytes());
        assertNull(load(server.url("/broken.png")));
        // Four requests in all: one for the logo and three for the broken image. A failing
        // download is therefore requested three times before null is delivered.
        assertEquals(3, server.requests.size() - 1);
    }

    @Test
    public void drawablesAreFoundByTitle() {
        assertEquals(32, ImageHelper.iconImageFromTitle(context, "Variety").getWidth());
        assertNotNull(ImageHelper.genreImageFromIconFormat(context, "Variety/Mixed"));
        // A title with no matching drawable gives null.
        assertNull(ImageHelper.iconImageFromTitle(context, "Polka (Old)"));
        // The icon and the genre image for the same title are different bitmaps.
        assertFalse(ImageHelper.iconImageFromTitle(context, "Variety").sameAs(
                ImageHelper.genreImageFromIconFormat(context, "Variety")));
    }
}

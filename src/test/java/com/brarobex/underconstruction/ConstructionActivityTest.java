/*
 * Drives ConstructionActivity under Robolectric against a MockWebServer, checking which background
 * it shows, which link a tap opens and what it leaves in the external cache dir. setUp diverts the
 * activity's background task into mPending. Each test writes cache files, queues server responses,
 * starts the activity, then calls runTask to run that work and drain the main looper where the
 * result lands. Saved configs point serverUrl at the mock server's /config, and a fetched config
 * points imageUrl at /bg.png, so queued responses are served in that order.
 */
package com.brarobex.underconstruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ConstructionActivityTest
{
    /**
     * Runnables handed to the AsyncTask executor wait here unrun until runTask or a test runs
     * them, which lets a test pause the activity between the background work and its main-thread
     * result.
     */
    private final List<Runnable> mPending = new ArrayList<>();
    private MockWebServer mServer;
    private File mCacheDir;

    @Before
    public void setUp() throws IOException
    {
        // Holds ConstructionTask's background work until a test runs it
        ShadowPausedAsyncTask.overrideExecutor(mPending::add);
        mServer = new MockWebServer();
        mServer.start();
        // Files written here are what the activity finds at start, as the cached-image test shows.
        mCacheDir = RuntimeEnvironment.getApplication().getExternalCacheDir();
    }

    @After
    public void tearDown() throws IOException
    {
        mServer.shutdown();
    }

    /**
     * Runs the background work first, then idles the main looper so the result posted from it is
     * delivered before assertions; idling alone would find nothing posted.
     */
    private void runTask()
    {
        for(Runnable r : mPending)
            r.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String saveConfig() throws IOException
    {
        // Returned unchanged so tests can compare the file exactly and show that no new config
        // overwrote it.
        String json = "{\"link\":\"https://saved.example/\",\"serverUrl\":\"" + mServer.url("/config") + "\"}";
        Files.write(new File(mCacheDir, ConstructionActivity.CONFIG_JSON).toPath(), json.getBytes(StandardCharsets.UTF_8));
        return json;
    }

    private String savedConfig() throws IOException
    {
        return new String(Files.readAllBytes(new File(mCacheDir, ConstructionActivity.CONFIG_JSON).toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] stubImage() throws IOException
    {
        // The path is relative to the test's working directory.
        return Files.readAllBytes(Paths.get("stubs/bg.png"));
    }

    private void enqueueNewConfig(MockResponse image)
    {
        // MockWebServer answers in queue order: the /config request gets this body, and the image
        // request it points to gets the second response.
        mServer.enqueue(new MockResponse().setBody("{\"link\":\"https://new.example/\",\"imageUrl\":\"" + mServer.url("/bg.png") + "\"}"));
        mServer.enqueue(image);
    }

    private static ActivityController<ConstructionActivity> start()
    {
        // setup() carries the activity through create, start and resume, so its refresh work is
        // already queued in mPending when this returns.
        return Robolectric.buildActivity(ConstructionActivity.class).setup();
    }

    private static ImageView background(ConstructionActivity activity)
    {
        return activity.findViewById(R.id.background);
    }

    private static String tap(ConstructionActivity activity)
    {
        background(activity).performClick();
        // Clicking the background must start an ACTION_VIEW intent, whose data string is the link
        // the activity currently holds.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static boolean showsLayoutImage(ConstructionActivity activity)
    {
        // A GradientDrawable means the layout's own drawable is still shown; a downloaded or
        // cached image appears as a BitmapDrawable.
        return background(activity).getDrawable() instanceof GradientDrawable;
    }

    @Test
    public void startShowsLayoutImageAndTapOpensBundledLink()
    {
        ConstructionActivity activity = start().get();

        assertTrue(showsLayoutImage(activity));
        assertEquals("https://example.com/", tap(activity));
        // The refresh against the bundled serverUrl: the stub's config when stubs/ is served (README)
        runTask();
    }

    @Test
    public void refreshCachesConfigAndImageThenTapOpensNewLink() throws IOException
    {
        saveConfig();
        enqueueNewConfig(new MockResponse().setBody(new Buffer().write(stubImage())));
        ConstructionActivity activity = start().get();

        runTask();

        assertTrue(background(activity).getDrawable() instanceof BitmapDrawable);
        assertEquals("https://new.example/", tap(activity));
        assertTrue(savedConfig().contains("https://new.example/"));
    }

    @Test
    public void savedConfigAimsFetchAndCachedImageShowsAtStart() throws Exception
    {
        Files.write(new File(mCacheDir, ConstructionActivity.BACKGROUND_NAME).toPath(), stubImage());
        String saved = saveConfig();
        // The 500 fails the config fetch; the single request counted below shows no image request
        // followed, and its path shows the fetch used the saved serverUrl.
        mServer.enqueue(new MockResponse().setResponseCode(500));
        ConstructionActivity activity = start().get();

        assertTrue(background(activity).getDrawable() instanceof BitmapDrawable);
        runTask();

        assertEquals(1, mServer.getRequestCount());
        assertEquals("/config", mServer.takeRequest().getPath());
        assertEquals("https://saved.example/", tap(activity));
        assertEquals(saved, savedConfig());
    }

    @Test
    public void unreachableServerKeepsLinkAndSavesNoConfig() throws IOException
    {
        String saved = saveConfig();
        // Shutting the server before start makes the saved serverUrl refuse connections.
        mServer.shutdown();
        ConstructionActivity activity = start().get();

        runTask();

        assertEquals("https://saved.example/", tap(activity));
        assertEquals(saved, savedConfig());
    }

    @Test
    public void droppedImageDownloadKeepsCachedImage() throws IOException
    {
        File bg = new File(mCacheDir, ConstructionActivity.BACKGROUND_NAME);
        Files.write(bg.toPath(), stubImage());
        saveConfig();
        // The connection drops partway through the image body, so the cached background file must
        // keep its old bytes.
        enqueueNewConfig(new MockResponse().setBody(new Buffer().write(stubImage())).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        start();

        runTask();

        assertArrayEquals(stubImage(), Files.readAllBytes(bg.toPath()));
    }

    @Test
    public void failedImageDownloadKeepsPreviousConfig() throws Exception
    {
        String saved = saveConfig();
        // The config fetch succeeds but the image returns 404; two requests show both were tried,
        // yet neither the new link nor the new config is kept.
        enqueueNewConfig(new MockResponse().setResponseCode(404));
        ConstructionActivity activity = start().get();

        runTask();

        assertEquals(2, mServer.getRequestCount());
        assertTrue(showsLayoutImage(activity));
        assertEquals("https://saved.example/", tap(activity));
        assertEquals(saved, savedConfig());
    }

    @Test
    public void pauseBeforeTaskEndsLeavesViewAlone() throws IOException
    {
        saveConfig();
        enqueueNewConfig(new MockResponse().setBody(new Buffer().write(stubImage())));
        ActivityController<ConstructionActivity> controller = start();

        // The download ends and its result waits on the main thread while the activity pauses
        mPending.get(0).run();
        // Pausing before idling means the posted result reaches an already paused activity.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();

        // The new config is written during the background work, yet the paused view keeps the
        // layout drawable and the bundled link, not even the saved one.
        assertTrue(savedConfig().contains("https://new.example/"));
        assertTrue(showsLayoutImage(controller.get()));
        assertEquals("https://example.com/", tap(controller.get()));
    }
}

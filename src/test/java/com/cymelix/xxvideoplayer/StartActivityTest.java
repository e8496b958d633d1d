/*
 * Exercises StartActivity under Robolectric against a local catalog server. It covers when the
 * catalog JSON is fetched and when it is read from cached preferences, what the grid and buttons
 * open, the back and permission flows, and the one-time token send. Every test starts a fresh
 * server on the sample folder. Cache freshness is set by writing the JSON and timestamp strings
 * straight into PreferencesUtils. Background work is awaited by polling with real sleeps while
 * idling the main looper. Requests that must not be sent are checked by counting the server's
 * recorded URLs after a pause.
 */
package com.cymelix.xxvideoplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import catalogserver.CatalogServer;
import com.cymelix.xxvideoplayer.Activities.BackActivity;
import com.cymelix.xxvideoplayer.Activities.MainsplshActivity;
import com.cymelix.xxvideoplayer.Activities.StartActivity;
import com.cymelix.xxvideoplayer.Utility.Glob;
import com.cymelix.xxvideoplayer.gcm_notification.PreferencesUtils;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Resolved against the working directory; Start serves the same folder by default.
     */
    private static final File SAMPLE = new File("stubs/catalog");
    /**
     * The catalog path the app requests; tests count fetches by its splash_11/ prefix.
     */
    private static final String SAMPLE_JSON_PATH = "splash_11/" + Glob.appID;
    /**
     * An old stamp in the same pattern that now() writes, far enough back that the cache counts as
     * expired.
     */
    private static final String STALE = "01-01-2020 00:00:00";
    /**
     * Holds two apps, so a grid count of 2 shows this cache was used, while 3 shows the sample
     * server's JSON was fetched. Icon and banner values are bare file names that the app is
     * expected to prefix.
     */
    private static final String JSON = "{\"ac_link\":\"market://more\",\"privacy_link\":\"http://privacy\","
            + "\"banner_ad\":\"b.png\",\"banner_link\":\"http://banner\",\"fullscr_ad\":\"f.png\",\"fullscr_link\":\"http://full\","
            + "\"data\":[{\"application_name\":\"A\",\"application_link\":\"market://a\",\"icon\":\"icon1.png\",\"banner\":\"x\"},"
            + "{\"application_name\":\"B\",\"application_link\":\"market://b\",\"icon\":\"icon2.png\",\"banner\":\"x\"}]}";

    /**
     * Gives tests an empty folder to serve, in which the catalog path answers 404.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CatalogServer server;
    private Context app;
    private PreferencesUtils pref;

    @Before
    public void setUp() throws Exception {
        server = new CatalogServer(SAMPLE);
        app = RuntimeEnvironment.getApplication();
        // getInstance rebuilds whenever the application context differs, so a static instance left
        // by an earlier test is not reused with this test's application.
        pref = PreferencesUtils.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The old server stops first. The new one sets the proxy port to its own, so the app's next
     * requests reach it.
     */
    private void serve(File catalog) throws Exception {
        server.stop();
        server = new CatalogServer(catalog);
    }

    /**
     * Writes the two keys the tests expect the app to read: the cached catalog JSON and the time
     * it was fetched.
     */
    private void cache(String json, String stamp) {
        pref.setPrefString("splash1_json", json);
        pref.setPrefString("time_of_get_app_splash", stamp);
    }

    private static String now() {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
    }

    private void offline() {
        // With no active network the app is expected to act offline. The local server stays
        // reachable, so any request still made would be counted.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private long sent(String path) {
        // Copies the synchronized list before streaming, because the server thread may add to it
        // while the stream runs.
        return new ArrayList<>(server.requests).stream().filter(url -> url.contains(path)).count();
    }

    private static StartActivity start() {
        // setup drives the activity through create, start, resume and visible, so views can be
        // found as soon as this returns.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static GridView grid(StartActivity activity) {
        return activity.findViewById(R.id.grid_More_Apps);
    }

    /** Waits up to 10 s for the background threads' effect, running the main looper meanwhile. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // On timeout it returns silently and leaves the following assertions to fail.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling runs what the worker threads posted to the main looper, such as a loaded
            // icon.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Lets any request that should not come have its time to come. */
    private static void settle() throws InterruptedException {
        // A fixed pause long enough for a local request to arrive; a count of zero afterwards
        // means none was sent.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
    }

    private static Intent clicked(StartActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns null when the click started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String opened(StartActivity activity) {
        // Consumes the started intent, so a later getNextStartedActivity sees only newer ones;
        // throws when none was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private String gm() {
        // Reads gm from the preferences file named after the package, not from PreferencesUtils'
        // file. The tests expect "1" once the token was sent and "0" while it waits.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("gm", "");
    }

    @Test
    public void freshCacheIsShownWithoutFetchAndReplacesGlobDefaults() throws Exception {
        // With a fresh stamp the app must not fetch, so the cached two apps are in the grid right
        // after start, with no await.
        cache(JSON, now());
        StartActivity activity = start();
        assertEquals(2, grid(activity).getAdapter().getCount());
        assertEquals("market://more", Glob.acc_link);
        assertEquals("http://privacy", Glob.privacy_link);
        // Image names get BASE_URL and images/ put in front, while links are copied as given.
        assertEquals("http://appcatalog.example/images/b.png", Glob.banner_image);
        assertEquals("http://banner", Glob.banner_link);
        assertEquals("http://appcatalog.example/images/f.png", Glob.interstitial_image);
        assertEquals("http://full", Glob.interstitial_link);
        // settle gives any background fetch time to reach the server before the count is checked.
        settle();
        assertEquals(0, sent("splash_11/"));
    }

    @Test
    public void withoutCacheTheListIsFetchedCachedStampedAndShownWithIcons() throws Exception {
        StartActivity activity = start();
        await(() -> grid(activity).getAdapter() != null);
        // The cache must hold the raw response text, compared here with the sample file decoded in
        // the platform charset.
        assertEquals(new String(Files.readAllBytes(new File(SAMPLE, SAMPLE_JSON_PATH).toPath())), pref.getPrefString("splash1_json"));
        Date stamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(pref.getPrefString("time_of_get_app_splash"));
        // The stamp must be within a minute of now, which allows for rounding to seconds and the
        // test's own run time.
        assertTrue(Math.abs(stamp.getTime() - System.currentTimeMillis()) < 60000);
        assertEquals(3, grid(activity).getAdapter().getCount());
        // Passing no convertView inflates a new cell outside the grid, so its icon download starts
        // afresh.
        View cell = grid(activity).getAdapter().getView(1, null, grid(activity));
        assertEquals("Music Box", ((TextView) cell.findViewById(R.id.app_name)).getText().toString());
        ImageView icon = cell.findViewById(R.id.app_icon);
        await(() -> icon.getDrawable() instanceof BitmapDrawable);
        // A decoded width proves that a real bitmap from the server replaced the grey placeholder.
        assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        // Exactly one catalog request is expected; icon downloads go to images/ and aren't counted
        // here.
        assertEquals(1, sent("splash_11/"));
    }

    @Test
    public void staleCacheIsFetchedAgainWhenOnline() throws Exception {
        // A stale stamp with a network must trigger a fetch, and the fetched three apps replace
        // the cached two.
        cache(JSON, STALE);
        StartActivity activity = start();
        await(() -> grid(activity).getAdapter() != null);
        assertEquals(3, grid(activity).getAdapter().getCount());
        assertEquals(1, sent("splash_11/"));
    }

    @Test
    public void staleCacheIsShownAsItIsWhenOffline() throws Exception {
        // Offline, the stale cache is shown at once and no fetch is tried.
        cache(JSON, STALE);
        offline();
        StartActivity activity = start();
        assertEquals(2, grid(activity).getAdapter().getCount());
        settle();
        assertEquals(0, sent("splash_11/"));
    }

    @Test
    public void emptyDataIsFetchedOnceOnly() throws Exception {
        folder.newFolder("splash_11");
        // The served catalog has an empty data array and nothing else.
        Files.write(new File(folder.getRoot(), SAMPLE_JSON_PATH).toPath(), "{\"data\":[]}".getBytes());
        serve(folder.getRoot());
        start();
        // Waits for the first fetch, then settles to see whether an empty list makes the app ask
        // again, which it must not.
        await(() -> sent("splash_11/") > 0);
        settle();
        assertEquals(1, sent("splash_11/"));
    }

    @Test
    public void notFoundIsNotRetriedAndLeavesTheStaleCacheShown() throws Exception {
        serve(folder.getRoot());
        StartActivity activity = start();
        await(() -> sent("splash_11/") > 0);
        settle();
        // A failed fetch sets no adapter and caches nothing.
        assertNull(grid(activity).getAdapter());
        assertEquals("", pref.getPrefString("splash1_json"));
        assertEquals(1, sent("splash_11/"));
        cache(JSON, STALE);
        // This start is online with a stale cache, so it fetches again and gets 404. It must then
        // fall back to the cached two apps, possibly only after the failed request, hence the
        // await.
        StartActivity stale = start();
        await(() -> grid(stale).getAdapter() != null);
        assertEquals(2, grid(stale).getAdapter().getCount());
    }

    @Test
    public void gridTapOpensTheAppLinkWithPositionsWrappingAround() {
        cache(JSON, now());
        StartActivity activity = start();
        // Position 1 opens the second app. Position 2, past the two apps, wraps back to the first,
        // so the expected index is the position modulo the app count.
        grid(activity).performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://b", intent.getDataString());
        grid(activity).performItemClick(null, 2, 2);
        assertEquals("market://a", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void unlockOpensMainScreenOnlyAfterLongPress() {
        cache(JSON, now());
        StartActivity activity = start();
        // A plain click before any long press must start nothing and only show a toast.
        assertNull(clicked(activity, R.id.unlock));
        assertEquals("Please press long to start", ShadowToast.getTextOfLatestToast());
        View unlock = activity.findViewById(R.id.unlock);
        unlock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The looper's clock moves one second between down and up, past the platform's long-press
        // timeout, so the long press fires.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        unlock.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idle();
        assertEquals(MainsplshActivity.class.getName(), opened(activity));
        // The long press must start exactly one activity; the up event must not start a second
        // one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After a long press has happened, a plain click opens the main screen as well.
        assertEquals(MainsplshActivity.class.getName(), clicked(activity, R.id.unlock).getComponent().getClassName());
    }

    @Test
    public void moreAppsOpensTheCatalogAcLink() {
        cache(JSON, now());
        // Opens the catalog's ac_link, not Glob's default.
        Intent intent = clicked(start(), R.id.moread);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://more", intent.getDataString());
    }

    @Test
    public void rateOpensTheStorePage() {
        cache(JSON, now());
        // Uses Glob.app_link, which no key in the catalog JSON replaces.
        assertEquals("market://details?id=com.cymelix.xxvideoplayer", clicked(start(), R.id.ratead).getDataString());
    }

    @Test
    public void backWhileOnlineOpensBackScreen() {
        cache(JSON, now());
        StartActivity activity = start();
        // Online, back opens BackActivity and finishes the start screen.
        activity.onBackPressed();
        assertEquals(BackActivity.class.getName(), opened(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhileOfflineWithoutExitJsonExitsOnSecondPress() {
        cache(JSON, now());
        offline();
        StartActivity activity = start();
        // Offline, the first back only warns by toast; the second finishes without opening
        // anything.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storagePermissionResultOpensMainScreenOrAsksAgain() {
        cache(JSON, now());
        StartActivity granted = start();
        // Request code 1 with a granted result opens MainsplshActivity and finishes; a denied
        // result must ask again for the same permission with the same code.
        granted.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainsplshActivity.class.getName(), opened(granted));
        assertTrue(granted.isFinishing());
        StartActivity denied = start();
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, shadowOf(denied).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void tokenIsSentOnceOnTheFirstOnlineStart() throws Exception {
        cache(JSON, now());
        start();
        await(() -> sent("app_token") > 0);
        // A second start must not send again, since gm is expected to be 1 after the first send.
        start();
        settle();
        assertEquals(1, sent("app_token"));
        // The token must be the first request of all, and the app name arrives percent-encoded.
        assertTrue(server.requests.get(0).contains("app_name=XX%20Video%20Player"));
        assertEquals("1", gm());
    }

    @Test
    public void tokenWaitsWhileOffline() throws Exception {
        cache(JSON, now());
        offline();
        // Offline, no token is sent and gm stays 0, leaving the send for a later online start.
        start();
        settle();
        assertEquals(0, sent("app_token"));
        assertEquals("0", gm());
    }
}

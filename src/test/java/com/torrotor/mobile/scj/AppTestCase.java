/*
 * Drives the app under Robolectric against a local ReplacementServer. Before each test it starts a
 * server on a port no earlier test in this JVM has used, points the app's server preferences at it
 * and plants a network location; after each test it stops the server. Robolectric never builds the
 * activities the app starts, so subclasses walk the screens by hand: startApp or startLoggedIn
 * gets through the splash into MainActivity, and open, pick and returnResult move between screens.
 * Each of these reads started intents through nextStartedActivity, which polls with waitFor while
 * the main looper runs. CityGeocoder answers every reverse geocode with one 北京 address.
 */
package com.torrotor.mobile.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.server.ReplacementServer;
import com.torrotor.mobile.scj.utils.PrefUtils;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Runs the app against the replacement server on this machine: the server setting
 * (SettingIPActivity's "sh"/"server") points at it, and the device has a fix in 北京.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.CityGeocoder.class)
public abstract class AppTestCase {

    /**
     * Static, so it is shared by every test of every subclass in the JVM. Set.add returns false
     * for a port already present, which is what keeps the start loop going.
     */
    private static final Set<Integer> USED_PORTS = new HashSet<Integer>();

    protected ReplacementServer server;
    protected SCJApplication app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port; url() reports the one it got.
        server = ReplacementServer.start(0);
        // a port an earlier test's server had would meet the app's kept-alive connections to it
        while (!USED_PORTS.add(URI.create(server.url()).getPort())) {
            // The rejected server stays up until its replacement has started, so its port is still
            // bound and cannot be handed out again by that start; it is stopped only afterwards.
            ReplacementServer used = server;
            server = ReplacementServer.start(0);
            used.stop();
        }
        // The cast holds only while the manifest's application class is SCJApplication.
        app = (SCJApplication) RuntimeEnvironment.getApplication();
        // Both preferences are written before any activity is built, so the app's first request
        // already goes to this test's server.
        PrefUtils.writeBoolean(app, "sh", true);
        PrefUtils.writeString(app, "server", server.url());
        // A last known network location is set on the shadow LocationManager; tests that need no
        // location overwrite it with null after this method has run.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    @After
    public void stopServer() {
        // Every test stops its own server; its port stays in USED_PORTS, so no later server reuses
        // it.
        server.stop();
    }

    /** Runs the main looper, with the clock moving, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        // The 10 s deadline is wall-clock time, not Robolectric's clock. The condition is checked
        // before the looper runs, so one that already holds returns without advancing anything.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the paused main looper's clock 20 ms and runs what came due, so
            // delayed posts such as the splash timeout fire; the real sleep gives the server's
            // threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than an unchecked exception.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the app from its launcher, SplashActivity, after the guide was seen, and opens the
     * main screen it reaches; with {@code authCode} stored, the user logs in again by itself.
     */
    protected MainActivity startApp(String authCode) {
        // The key is the string getAppVerName returns, so the flag is per version name.
        PrefUtils.writeBoolean(app, app.getAppVerName(), false);
        // An empty string is what the logged-out tests pass.
        PrefUtils.writeString(app, "auth_code", authCode);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // the finished splash goes down as the system would take it, or its timeout acts later
        waitFor(splash.get()::isFinishing);
        splash.pause().stop().destroy();
        // The intent the splash started is the next one in the application's queue.
        return open(MainActivity.class);
    }

    /** The seeded user's main screen, logged in. */
    protected MainActivity startLoggedIn() {
        // The auth code of the user the replacement server is seeded with.
        return startApp("AUTH13800000000");
    }

    /** Opens the activity the app has just started, which must be of the given type. */
    protected <T extends Activity> T open(Class<T> type) {
        // Consumes one intent from the application's started-activity queue; comparing class names
        // makes a wrong screen fail here instead of later.
        Intent next = nextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup() runs create, start, postCreate and resume with the started intent.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The picker the screen has just started, while the screen is paused under it. */
    protected PickCarBrandActivity pick(ActivityController<? extends Activity> screen) {
        // The screen is paused first, as it would be under the picker; returnResult resumes it.
        screen.pause();
        return Robolectric.buildActivity(PickCarBrandActivity.class, nextStartedActivity()).setup().get();
    }

    /** Hands the result of the finished screen back to the one under it, which resumes. */
    protected static void returnResult(ActivityController<? extends Activity> screen, Activity from, Class<?> type) {
        // receiveResult matches the intent the screen earlier started for result, so the request
        // names the same component; result code and data are read from the finished activity.
        Intent request = new Intent(screen.get(), type);
        // Delivers the result through onActivityResult before resume, the order the system uses.
        shadowOf(screen.get()).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        screen.resume();
    }

    /** Waits for the next activity the app starts, from any context. */
    protected Intent nextStartedActivity() {
        final Intent[] next = new Intent[1];
        // The lambda needs an effectively final holder; getNextStartedActivity removes the intent
        // it returns, so the array keeps the one taken off the queue.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The device's geocoder: the fix is in 北京. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so the app calls getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // maxResults is ignored: the list always holds exactly one address, carrying the
            // requested coordinates back.
            Address address = new Address(Locale.CHINA);
            address.setAdminArea("北京市");
            address.setLocality("北京市");
            address.setSubLocality("朝阳区");
            address.setAddressLine(0, "北京市朝阳区建国路1号");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }
}

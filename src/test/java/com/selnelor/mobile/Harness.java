/*
 * The base of the app tests. Each test gets a fresh copy of the licence server's data in a
 * temporary file, a LicenceServer on it, and the selnelor.api property aimed at that server.
 * Helpers launch MainActivity, recreate a granted login, build and enter the workspace, and reach
 * private fields and methods by reflection. Views are found by walking the decor view tree for
 * text, description or type. await runs queued main-thread tasks without moving the clock, while
 * settle moves the clock so delayed tasks run.
 */
package com.selnelor.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnelor.mobile.core.AccountManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import licence.LicenceServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the licence-server stand-in and the app pointed at it; tests begin behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * CONNECTED is the status text that enter waits for after the first heartbeat.
     */
    static final String TOKEN = "oturum-1", CONNECTED = "● Sunucuya bağlı · SelneLor 1.1.7";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    Path data; LicenceServer server; MainActivity app;

    @Before public void startServer() throws Exception {
        // A copy per test, so tests that rewrite the data file never change the shared file and
        // cannot affect each other.
        data = temp.newFile().toPath();
        Files.copy(Paths.get("stubs/licence-server/licence-server.json"), data, StandardCopyOption.REPLACE_EXISTING);
        server = new LicenceServer(data);
        // Must be set before launch, because ApiClient reads the property in its constructor; each
        // test's start sets it again, even if the previous test changed it.
        System.setProperty("selnelor.api", server.base);
    }

    @After public void stopServer() { server.close(); }

    MainActivity launch() { return app = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** What a granted login leaves behind: token, user and sites. */
    void grant() throws Exception {
        set("token", TOKEN); set("username", "oyuncu");
        // A real request to the server, parsed by parseSites exactly as a login's answer would be.
        call("parseSites", new ApiClient(server.base).request("sites/list.php", null, TOKEN));
    }

    /** A heartbeat for the test token from the named device, straight to the stand-in. */
    JSONObject heartbeatFrom(String device) throws Exception {
        return new ApiClient(server.base).request("device/heartbeat.php", new JSONObject().put("device_id", device), TOKEN);
    }

    /** Stops as soon as the workspace stands, before its first heartbeat. */
    void build() throws Exception {
        launch(); grant();
        call("prepareWorkspace", "https://arena.example/");
        // Slots appear only after work posted back to the main thread, so waiting is needed before
        // tests touch them.
        await(() -> !slots().isEmpty());
    }

    /** The workspace once its first heartbeat has answered, so no request is under way. */
    void enter() throws Exception { build(); await(() -> text("status").equals(CONNECTED)); }

    /** Runs due main-thread tasks one by one, without moving the clock, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A 10 s wall-clock limit; when the looper is idle, the short sleep lets background
        // request threads finish and post their results.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out");
            if (looper.isIdle()) Thread.sleep(2); else looper.runOneTask();
        }
    }

    /** Moves the clock, so layout passes (and spinner selections) and timers run. */
    static void settle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }

    /**
     * getDeclaredField sees only MainActivity's own fields, private ones included.
     */
    static Field field(String name) throws NoSuchFieldException { Field f = MainActivity.class.getDeclaredField(name); f.setAccessible(true); return f; }

    /**
     * Reflection errors become AssertionError, so callers need no throws clause.
     */
    Object get(String name) { try { return field(name).get(app); } catch (ReflectiveOperationException e) { throw new AssertionError(e); } }

    void set(String name, Object value) throws Exception { field(name).set(app, value); }

    Object call(String name, Object... args) throws Exception {
        // The first declared method with this name and argument count wins; getDeclaredMethods has
        // no fixed order, so overloads with equal counts cannot be told apart here.
        for (Method m : MainActivity.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) { m.setAccessible(true); return m.invoke(app, args); }
        }
        throw new NoSuchMethodException(name);
    }

    @SuppressWarnings("unchecked") List<MainActivity.Slot> slots() { return (List<MainActivity.Slot>) get("slots"); }

    AccountManager accounts() { return (AccountManager) get("accountManager"); }

    ShadowWebView web(int slot) { return shadowOf(slots().get(slot).web); }

    String text(String field) { return ((TextView) get(field)).getText().toString(); }

    /**
     * Preorder, depth first, so index 0 is the first match in tree order.
     */
    static List<View> all(View view, Predicate<View> match, List<View> found) {
        if (match.test(view)) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), match, found);
        return found;
    }

    List<View> all(Predicate<View> match) { return all(app.getWindow().getDecorView(), match, new ArrayList<>()); }

    /** The first view whose text or description is this. */
    View view(String text) {
        // && binds tighter than ||: either a TextView with exactly this text, or any view with
        // exactly this content description.
        List<View> found = all(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) || text.equals(v.getContentDescription()));
        // Fails with the searched text as the message when nothing matches.
        assertFalse(text, found.isEmpty());
        return found.get(0);
    }

    /**
     * The index counts spinners in tree order.
     */
    Spinner spinner(int index) { return (Spinner) all(v -> v instanceof Spinner).get(index); }

    void click(String text) { view(text).performClick(); }

    /** The input field under this label. */
    EditText edit(String label) { return (EditText) all(v -> v instanceof EditText && label.equals(v.getContentDescription())).get(0); }
}

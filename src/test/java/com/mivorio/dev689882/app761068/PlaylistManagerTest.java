/*
 * Runs one scenario against each station's own IntentService subclass. The class is found by name
 * from the parameter, for example Radio218232 gives Radio218232_PlaylistManager. The worker method
 * is called directly through reflection on the test thread, and each step's outcome is read from
 * the last broadcast the shadow application recorded. The manager's static playlist setter and
 * getter are located by name prefix and signature, which lets the test seed a source playlist
 * before expanding. It can also clear that playlist so the next LOAD has to read the saved file.
 * All intents name the same file, so LOAD reads what EXPAND saved.
 */
package com.mivorio.dev689882.app761068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import stationserver.StationServer;

/** Each station's playlist manager, driven through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.mivorio.dev689882.app761068.PlaylistManager.extra.";

    /**
     * The number format prints the station number without grouping separators, so test names read
     * Radio218232.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0,number,#}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {{218232}, {218233}, {218234}, {218235}, {218236}, {218237}, {218238}, {218239}, {218240}});
    }

    private final String station;
    private Class<? extends IntentService> managerClass;
    private Application app;

    public PlaylistManagerTest(int number) {
        station = "Radio" + number;
    }

    @Before
    public void setUp() throws Exception {
        StationServer.start();
        app = RuntimeEnvironment.getApplication();
        // Loading the class by name lets one test class cover every station.
        managerClass = Class.forName(getClass().getPackage().getName() + "." + station + "_PlaylistManager")
                .asSubclass(IntentService.class);
    }

    /**
     * Returns the first declared method whose name starts with prefix and whose parameter types
     * match exactly. With no parameters it also requires a Playlist return type, so "get" finds
     * the getter. It throws AssertionError naming the class when nothing matches.
     */
    private Method staticMethod(String prefix, Class<?>... parameters) {
        for (Method method : managerClass.getDeclaredMethods()) {
            if (method.getName().startsWith(prefix) && Arrays.equals(method.getParameterTypes(), parameters)
                    && (parameters.length > 0 || method.getReturnType() == Playlist.class)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no " + prefix + " in " + managerClass);
    }

    private Intent intent(String action) {
        // Action names are scoped to the station; the filename extra is the same for every intent.
        return new Intent("com.mivorio.dev689882.app761068." + station + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", station + "_playlist.json");
    }

    /** Hands the intent to the manager's worker method and returns the last broadcast it sent. */
    private Intent handle(IntentService manager, Intent intent) throws Exception {
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // The handler must have sent at least one broadcast; only the last one is returned.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private String broadcast(String name) {
        return "com.mivorio.dev689882.app761068." + station + ".PlaylistManager.broadcast." + name;
    }

    /**
     * Resource ids are looked up by name from the station prefix. Saving is requested, so a
     * PLAYLIST_SAVED broadcast follows the expansion.
     */
    private Intent expandIntent() {
        String prefix = station + "_track_";
        return intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", app.getResources().getIdentifier(prefix + "files", "array", app.getPackageName()))
                .putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(prefix + "titles", "array", app.getPackageName()))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(prefix + "descriptions", "array", app.getPackageName()))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(prefix + "types", "array", app.getPackageName()));
    }

    private void setSourcePlaylist() throws Exception {
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        // substring(5) drops the "Radio" prefix, leaving the station number.
        skeleton.id = station + "/radio_playlist_761068_689882_" + station.substring(5);
        // A null receiver works because the setter is static.
        staticMethod("set", Playlist.class).invoke(null, skeleton.build());
    }

    @Test
    public void loadExpandSaveAndLoadAgain() throws Exception {
        IntentService manager = Robolectric.buildIntentService(managerClass).create().get();

        // No file has been saved yet, so LOAD reports NOT_FOUND.
        Intent missing = handle(manager, intent("LOAD"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        setSourcePlaylist();
        handle(manager, expandIntent());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Expansion ends with two broadcasts, expanded and then saved, in that order.
        assertEquals(broadcast("PLAYLIST_EXPANDED"), sent.get(sent.size() - 2).getAction());
        assertEquals(broadcast("PLAYLIST_SAVED"), sent.get(sent.size() - 1).getAction());
        Playlist expanded = (Playlist) staticMethod("get").invoke(null);
        // asset, remote file, stream, then the feed's two episodes in its place
        assertEquals(5, expanded.size());
        assertEquals(AudioItem.Type.ASSET, expanded.getItem(0).type);
        assertEquals(station, expanded.folder);
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals(station + " episode 1", expanded.getItem(3).title);
        assertEquals("http://127.0.0.1:18232/files/" + station + "-2.wav", expanded.getItem(4).uri);

        // Clearing the static playlist forces the next LOAD to read the saved file.
        staticMethod("set", Playlist.class).invoke(null, (Playlist) null);
        assertEquals(broadcast("PLAYLIST_LOADED"), handle(manager, intent("LOAD")).getAction());
        Playlist loaded = (Playlist) staticMethod("get").invoke(null);
        assertNotNull(loaded);
        assertTrue(loaded.matches(expanded));

        // After 5 ms the saved file is older than the 1 ms maximum age, so the load reports STALE.
        Thread.sleep(5);
        Intent stale = handle(manager, intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // a file that cannot be read ends the load as a loading error
        try (OutputStream out = app.openFileOutput(station + "_playlist.json", 0)) {
            out.write('{');
        }
        Intent unreadable = handle(manager, intent("LOAD"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), unreadable.getAction());
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheExpansion() throws Exception {
        IntentService manager = Robolectric.buildIntentService(managerClass).create().get();
        setSourcePlaylist();
        // CANCEL goes through onStartCommand instead of the worker. It takes effect before EXPAND
        // is handled, so that expansion ends with CANCELLED_EXPANDING.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        Intent error = handle(manager, expandIntent());
        assertEquals(broadcast("ERROR"), error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }
}

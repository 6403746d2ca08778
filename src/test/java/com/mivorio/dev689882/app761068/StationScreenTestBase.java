/*
 * Holds the steps shared by the station screen tests: open() goes from the home screen to the
 * station activity, list() forces the RecyclerView to lay out its rows, and contextMenu() and
 * trackInfo() drive the track info flow. From setUp on, AsyncTask work is queued in background, so
 * trackInfo() decides when loaders run and can check dialogs that are cancelled or outlive a
 * rotation. open() and each recreation reassign controller and activity, and tests must call
 * open() first. Its own test runs for every screen of each subclass.
 */
package com.mivorio.dev689882.app761068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Opens a station screen from the home screen and works its list, controls and track info dialog. */
abstract class StationScreenTestBase {

    final String screen;
    Host host;
    ActivityController<? extends Activity> controller;
    Activity activity;
    final List<Runnable> background = new ArrayList<>();

    StationScreenTestBase(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // the screen's loaders wait here until trackInfo() runs them
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    /** Opens the screen from the home screen, and lets its playlist load or expand. */
    void open() throws Exception {
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        ListView entries = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String className = getClass().getPackage().getName() + "." + screen;
        // The row to click is the screen class's index in R.array.activity_000_classes, so that
        // array must list the class; the started intent is then checked to name it.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
        entries.performItemClick(null, position, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(className, started.getComponent().getClassName());
        // The activity is built from the very intent the home screen sent.
        controller = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), started).setup();
        activity = controller.get();
        host.run();
    }

    RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView binds no view holders and
        // findViewHolderForAdapterPosition gives null; the tests reach rows up to position 4
        // through this.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    String rowTitle(int position) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    AudioService audio() throws Exception {
        // The running AudioService is looked up through Host by its class name.
        return (AudioService) host.service(AudioService.class.getName());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry with the given text. */
    void contextMenu(int position, int entry) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // Idling the main looper lets the long-press handler show its menu dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(activity.getString(entry))) {
                shadowOf(menu).clickOnItem(i);
                host.run();
                return;
            }
        }
        // Fails when no entry has that text, so a missing menu entry is reported by its name.
        throw new AssertionError("no entry " + activity.getString(entry));
    }

    /** Runs the loaders started so far, then gives the track info dialog, or null when none shows. */
    Dialog trackInfo() throws Exception {
        while (!background.isEmpty()) {
            // Each queued task runs on its own thread and is joined, so the work happens off the
            // main thread yet is done before the main looper is idled to deliver its results; the
            // loop also picks up tasks that those results queue.
            Thread loader = new Thread(background.remove(0));
            loader.start();
            loader.join();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog with a title_text view counts as track info, so a progress dialog
        // or a cancelled one gives null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    @Test
    public void cancellingTheProgressCancelsTheLoadAndTheInfoSurvivesARotation() throws Exception {
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        // Cancelling the progress dialog must stop the load, so running the queued loaders
        // afterwards shows no info dialog.
        ShadowDialog.getLatestDialog().cancel();
        assertNull(trackInfo());

        String asset = rowTitle(0);
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(asset, text(trackInfo(), R.id.title_text));
        // After recreate, the managed info dialog must come back with the same title.
        controller.recreate();
        activity = controller.get();
        assertEquals(asset, text(trackInfo(), R.id.title_text));

        // a rotation while the asset's info still loads: Android restores the progress dialog
        // (Robolectric leaves that to the test) before the list with the asset folder is read
        // back, so the screen shows the asset's title or its error
        closeTrackInfo();
        host.run();
        contextMenu(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        activity = controller.get();
        // Resetting makes shownToastCount count only the toasts from this last attempt.
        ShadowToast.reset();
        activity.showDialog(3);
        Dialog info = trackInfo();
        assertTrue(info != null ? asset.equals(text(info, R.id.title_text)) : ShadowToast.shownToastCount() > 0);
    }

    /** Stops the screen after the audio service went away, and checks that it is unbound all the same. */
    void stopAfterTheServiceWentAway() {
        for (ServiceConnection connection : shadowOf(activity.getApplication()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        controller.pause().stop();
        // An empty list of bound connections shows that pause and stop unbound even after the
        // disconnect.
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }

    /** Closes the info dialog for good; Robolectric prepares a managed dialog only when it makes it. */
    void closeTrackInfo() {
        activity.removeDialog(2);
    }

    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}

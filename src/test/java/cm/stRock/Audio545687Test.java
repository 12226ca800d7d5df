package cm.stRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio545687Test {
    /**
     * Shared start of every playlist-manager action; managerActions() cuts it off, so an action
     * ending in ".LOAD" is reported as "LOAD".
     */
    private static final String PREFIX = "cm.stRock.Audio545687.PlaylistManager.action.";

    private final Host host = new Host();
    /**
     * Taken from host.player when the test instance is built, so it is the same AudioService the
     * screen talks to during that test.
     */
    private final AudioService service = host.player.get();
    private ActivityController<Audio545687> controller;
    private Audio545687 activity;
    private ShoutcastServer stream;

    @Before
    public void startStream() throws Exception {
        // The title given here is the text the expanded row, the track title and the track-info
        // dialog are later asserted to show.
        stream = new ShoutcastServer(8000, 32, 64, "Local Radio - Tone, 440 Hz").start();
        // Cleared through the static setter so a test never opens with a playlist set by an
        // earlier one.
        Audio545687_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopStream() {
        stream.stop();
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start and resume; the MAIN/LAUNCHER intent
        // starts it as a launch from the home screen.
        controller = Robolectric.buildActivity(Audio545687.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        // Each pass runs the host once more, then stops as soon as the adapter has at least one
        // row; Broadcasts.until idles the looper between passes and fails after ten seconds.
        Broadcasts.until(() -> {
            try {
                host.run();
            }
            catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a failure of host.run() is
                // rethrown as an AssertionError and fails the test.
                throw new AssertionError(e);
            }
            return rows().getAdapter() != null && rows().getAdapter().getItemCount() > 0;
        });
    }

    private RecyclerView rows() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String rowTitle(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this only
        // works for visible rows and throws NullPointerException otherwise.
        return ((TextView) rows().findViewHolderForAdapterPosition(position).itemView.findViewById(android.R.id.text1)).getText().toString();
    }

    private List<Intent> managerIntents() {
        final List<Intent> intents = new ArrayList<>();
        for (Intent intent : host.delivered) {
            // host.delivered may also hold intents of other kinds; only those with a non-null
            // action starting with PREFIX are kept, in delivery order.
            if (intent.getAction() != null && intent.getAction().startsWith(PREFIX)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private List<String> managerActions() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : managerIntents()) {
            actions.add(intent.getAction().substring(PREFIX.length()));
        }
        return actions;
    }

    @Test
    public void opensByLoadingThenExpandingThePlaylist() throws Exception {
        open();
        // Opening sends exactly two requests, a LOAD followed by an EXPAND, and nothing else.
        assertEquals(List.of("LOAD", "EXPAND"), managerActions());
        // 86,400,000 ms is 24 hours; the default of 0 makes the assertion fail if the LOAD intent
        // lacks the extra.
        assertEquals(86400000L, managerIntents().get(0).getLongExtra("cm.stRock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        assertEquals(2, rows().getAdapter().getItemCount());
        assertEquals("Second Track", rowTitle(0));
        assertEquals("Local Radio - Tone, 440 Hz", rowTitle(1));
        // Row 1 is the stream entry after expansion: its uri is the local server and its track
        // type is a live stream.
        final AudioItem expanded = ((PlaylistAdapter) rows().getAdapter()).getItem(1);
        assertEquals("http://localhost:8000/", expanded.uri);
        assertTrue(expanded.trackType.isLiveStream());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndStopSavesForTheRestart() throws Exception {
        open();
        // The options menu is built by hand on a MenuBuilder so the real refresh item, whose
        // action view serves as the spinner, can be inspected.
        final Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        final MenuItem refresh = menu.findItem(R.id.refresh);
        assertNotNull(refresh);
        // Cleared so that managerActions() lists only what the refresh sends.
        host.delivered.clear();
        activity.onOptionsItemSelected(refresh);
        // Selecting refresh puts an action view on the item at once; it is removed only after
        // host.run() lets the EXPAND finish.
        assertNotNull(refresh.getActionView());
        host.run();
        assertEquals("EXPAND", managerActions().get(0));
        assertNull(refresh.getActionView());

        host.delivered.clear();
        // Pausing and stopping sends a single SAVE and writes Audio545687_playlist.json into the
        // app's files directory.
        controller.pause().stop();
        host.run();
        assertEquals(List.of("SAVE"), managerActions());
        assertTrue(activity.getFileStreamPath("Audio545687_playlist.json").exists());
        // On restart the earlier SAVE is still recorded, and a LOAD follows it; the two rows come
        // back from the saved file.
        controller.restart().resume();
        host.run();
        assertEquals(List.of("SAVE", "LOAD"), managerActions().subList(0, 2));
        assertEquals(2, rows().getAdapter().getItemCount());
    }

    @Test
    public void playsControlsAndTellsAboutTheExpandedStream() throws Exception {
        open();
        // Clicking the stream row starts playback of its uri once the host has run, and the pause
        // control becomes visible.
        rows().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("http://localhost:8000/", service.getCurrentItem().uri);
        assertEquals("Local Radio - Tone, 440 Hz", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // prev moves from the stream in row 1 to track2.wav, the item of row 0.
        activity.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("track2.wav", service.getCurrentItem().uri);
        // One tap from the starting mode shows the "Repeating the current track" toast.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // Share starts an activity whose text is built from the current track's title, here
        // "Second Track" after prev.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Second Track", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A long click opens a list dialog; its first entry asks for the track info, which is
        // ready only after asynchronous work, so the looper runs until showingTrackInfo turns
        // true.
        rows().findViewHolderForAdapterPosition(1).itemView.performLongClick();
        final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(0);
        Broadcasts.until(() -> activity.showingTrackInfo);
        final Dialog info = ShadowDialog.getLatestDialog();
        // The text begins with the stream's status and listener counts as reported by the local
        // server.
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .startsWith("The stream is online\nListeners: 0 (0 unique)"));
    }

    @Test
    public void goToTheCurrentTrackScrollsToItsRow() throws Exception {
        open();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // Before anything plays there is no current track, so the menu item only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        rows().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        // The list is one row high and scrolled to its top.
        final LinearLayoutManager layout = (LinearLayoutManager) rows().getLayoutManager();
        // Laying the list out at the height of one row leaves only row 0 visible, so scrolling to
        // row 1 can be observed.
        final int rowHeight = rows().findViewHolderForAdapterPosition(0).itemView.getHeight();
        layout.scrollToPosition(0);
        Host.layOut(rows(), rowHeight);
        assertEquals(0, layout.findLastVisibleItemPosition());
        // The count is kept to prove that the second go-to shows no toast.
        final int toasts = ShadowToast.shownToastCount();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Host.layOut(rows(), rowHeight);
        // After go-to-current-track, the playing stream's row 1 is the first visible row.
        assertEquals(1, layout.findFirstVisibleItemPosition());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void tellsWhetherASoundWasSet() throws Exception {
        open();
        // Mimics the reply of SetRingtoneService for the item in row 0; type 2 gives the
        // notification wording, as the toast asserts.
        final Intent reply = new Intent("cm.stRock.SetRingtoneService.RINGTONE_SET")
                .putExtra("cm.stRock.SetRingtoneService.AUDIO_ITEM", ((PlaylistAdapter) rows().getAdapter()).getItem(0))
                .putExtra("cm.stRock.SetRingtoneService.RINGTONE_TYPE", 2);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(reply);
        host.run();
        assertEquals("Second Track is now the notification sound", ShadowToast.getTextOfLatestToast());
        // The same intent is reused with the ERROR action and type 4, which gives the failure
        // wording naming the alarm sound.
        reply.setAction("cm.stRock.SetRingtoneService.ERROR").putExtra("cm.stRock.SetRingtoneService.RINGTONE_TYPE", 4);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(reply);
        host.run();
        assertEquals("Unable to set Second Track as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsToTheFirstScreen() throws Exception {
        open();
        // Home starts Audio545685 and finishes this screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        final Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio545685.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

/*
 * Drives the Audio545685 screen under Robolectric. Each test opens the screen with open(), acts
 * through row clicks, buttons, option items, context menu items, dialogs and permission results,
 * and then checks views, toasts, the AudioService state, shared preferences and started intents.
 * Every helper that acts runs host.run() before it returns. A ShoutcastServer runs on port 8000
 * for each test, so the Live Stream row has a server to read.
 */
package cm.stRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio545685Test {
    private final Host host = new Host();
    /**
     * Taken before open(), so a test can give the service a playlist first, as
     * prevAndNextOnlyMoveTheRowWhileAnotherPlaylistPlays does.
     */
    private final AudioService service = host.player.get();
    private ActivityController<Audio545685> controller;
    private Audio545685 activity;
    private ShoutcastServer stream;

    @Before
    public void startStream() throws Exception {
        // Port 8000 matches the address in the live stream's shared text, and the 64 and the title
        // string come back in the status text that trackInfoShowsTagsOrStreamStatus expects.
        stream = new ShoutcastServer(8000, 32, 64, "Local Radio - Tone, 440 Hz").start();
    }

    @After
    public void stopStream() {
        // Stopped after each test, so every test starts its own server on the same port.
        stream.stop();
    }

    private void open() throws Exception {
        // setup() takes the activity through creation to resumed and visible, so its views are
        // laid out before the checks.
        controller = Robolectric.buildActivity(Audio545685.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        host.run();
    }

    private View row(int position) {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows that are laid out have a view holder; for any other position this gives null
        // and the call throws NullPointerException.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        // A RoboMenuItem with only an id goes straight to onOptionsItemSelected, without inflating
        // or showing the menu.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    /**
     * Long-presses the row and picks the context menu's item with that title.
     */
    private void contextMenu(int position, int titleId) throws Exception {
        row(position).performLongClick();
        // The long press must have shown an AlertDialog with a list; any other latest dialog fails
        // the cast.
        final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final String title = activity.getString(titleId);
        // Items are matched by their displayed title from resources; if nothing matches, the loop
        // ends in the AssertionError below.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                host.run();
                return;
            }
        }
        throw new AssertionError("No context menu item " + title);
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each share is read once and in
        // order.
        final Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTheTitleAndOneRowPerTrack() throws Exception {
        open();
        assertEquals("Audio", activity.getTitle().toString());
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Three rows with the live stream last, at position 2; with nothing played yet, the title
        // reads No track and only the play button shows.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Live Stream", ((TextView) row(2).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertFalse(shown(R.id.contentAdLayout));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsActOnThePlayer() throws Exception {
        open();
        row(1).performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals("Second Track", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        // The total reads 1:00, the text TimeFormatter gives for 60 seconds.
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());

        // Running the main looper 2.5 s ahead moves playback on; 2500 ms truncates to 0:02 on
        // screen, while the seek bar holds the raw milliseconds.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Play after pause resumes from the position reached, not from 0.
        assertTrue(service.getCurrentPosition() >= 2000);
        // Next from row 1 reaches the live stream at row 2, and prev comes back to row 1.
        click(R.id.next);
        assertEquals("Live Stream", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Second Track", text(R.id.track_title));
    }

    @Test
    public void prevAndNextOnlyMoveTheRowWhileAnotherPlaylistPlays() throws Exception {
        // The service holds another playlist before the screen opens.
        final Playlist other = PlaylistManagerTest.playlist("other", "track1.wav");
        service.setPlaylist(other);
        open();
        // Next moves the highlight from row 0 to row 1, and two prevs end at row 0 instead of
        // wrapping to the last row, while the other playlist stays loaded and stopped.
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertSame(other, service.getPlaylist());
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatSwitchModesAndAreKept() throws Exception {
        open();
        // Each tap shows a toast; repeat steps through off, one track, all tracks and off again,
        // and its icon follows the mode.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The modes are stored as enum names under REPEAT_MODE and PLAYLIST_MODE in the
        // preferences file cm.stRock.AudioActivity.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("cm.stRock.AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", activity.getSharedPreferences("cm.stRock.AudioActivity", 0).getString("PLAYLIST_MODE", null));

        // The next start shows the kept modes.
        controller.pause().stop().destroy();
        open();
        // A menu built by hand and filled by the activity's own callbacks shows which items the
        // activity checks.
        final android.view.Menu options = new android.support.v7.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(options);
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        // The kept modes reach the service when a track is first played from the new screen.
        row(0).performClick();
        host.run();
        assertSame(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertSame(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void optionsShareAndStop() throws Exception {
        open();
        menu(R.id.share);
        // With nothing played yet, sharing names the first row's title.
        assertEquals("Listening to First Track", sharedText());

        row(2).performClick();
        host.run();
        menu(R.id.share);
        // For the live stream, the shared text also carries its URL.
        assertEquals("Listening to Live Stream http://localhost:8000/", sharedText());

        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void goToTheCurrentTrackScrollsToItsRow() throws Exception {
        open();
        menu(R.id.goto_current_track);
        // With no current track, the item only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        row(1).performClick();
        host.run();
        // The list is one row high and scrolled to its top.
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        final LinearLayoutManager rows = (LinearLayoutManager) recycler.getLayoutManager();
        final int rowHeight = row(0).getHeight();
        rows.scrollToPosition(0);
        // Laid out one row tall and scrolled to the top, only row 0 is visible before the jump.
        Host.layOut(recycler, rowHeight);
        assertEquals(0, rows.findLastVisibleItemPosition());
        final int toasts = ShadowToast.shownToastCount();
        // Called directly, then laid out again; row 1 as the first visible row and an unchanged
        // toast count show that the jump happened without a message.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Host.layOut(recycler, rowHeight);
        assertEquals(1, rows.findFirstVisibleItemPosition());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void shareOfARowNamesItsTags() throws Exception {
        open();
        final AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // The tags are set on the adapter's item directly; the share text lists the artist, or the
        // album when there is no artist, then the year, in parentheses.
        item.artist = "Band";
        item.year = "1999";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to First Track (Band, 1999)", sharedText());
        item.artist = null;
        item.album = "Album";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to First Track (Album, 1999)", sharedText());
    }

    private Dialog awaitInfoDialog() {
        // Requiring the support AlertDialog tells the info dialog apart from the ProgressDialog
        // shown while the lookup runs.
        Broadcasts.until(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private String infoText(Dialog dialog, int id) {
        final View view = dialog.findViewById(id);
        // A hidden field reads as null, so assertNull means the dialog left that line out.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatus() throws Exception {
        // The tags the decoder would find in the first asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every file-descriptor source is keyed as asset, so metadata added under that key answers
        // whichever asset the retriever opens.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        // The progress dialog shows while the tag lookup runs.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        Dialog info = awaitInfoDialog();
        assertEquals("First Track", infoText(info, R.id.title_text));
        assertEquals("Nobody", infoText(info, R.id.artist_text));
        assertNull(infoText(info, R.id.album_text));
        assertEquals("A short tone at 440 Hz.", infoText(info, R.id.description_text));
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing with the positive button clears showingTrackInfo once the looper has run.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.showingTrackInfo);

        // Robolectric prepares a managed dialog only when it creates it, where a device prepares it
        // at each showing: the next showing starts from a new one.
        activity.removeDialog(2);
        contextMenu(2, R.string.audio_context_menu_track_info);
        info = awaitInfoDialog();
        // For the live stream, the title joins the row title and the server's current title with a
        // blank line; the status text starts with the online state and listener counts and ends
        // with the bitrate.
        assertEquals("Live Stream\n\nLocal Radio - Tone, 440 Hz", infoText(info, R.id.title_text));
        assertTrue(infoText(info, R.id.shoutcast_text).startsWith("The stream is online\nListeners: 0 (0 unique)"));
        assertTrue(infoText(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbit/s"));
    }

    @Test
    public void theTrackInfoDialogSurvivesRecreation() throws Exception {
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        final Dialog info = awaitInfoDialog();
        // Text taller than the dialog, scrolled down.
        ((TextView) info.findViewById(R.id.description_text)).setText(new String(new char[200]).replace("\0", "line\n"));
        // The looper runs so the 200 lines of text are laid out, which lets the scroll view keep
        // the offset set next.
        ShadowLooper.idleMainLooper();
        ((ScrollView) info.findViewById(R.id.scrollview)).setScrollY(40);
        // The activity is fetched again after recreation; the title and the scroll offset carry
        // over, and the dialog shows again for the same track.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertTrue(activity.showingTrackInfo);
        assertEquals("Second Track", activity.trackInfoTitle);
        assertEquals(40, activity.trackInfoScrollY);
        final Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals("Second Track", infoText(again, R.id.title_text));
    }

    /**
     * Whether the user lets the app change system settings, as the system records it.
     */
    private void canWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op through the AppOpsManager shadow: MODE_ERRORED reads as
        // refused and MODE_ALLOWED as granted.
        shadowOf((AppOpsManager) host.app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    private void allowWriteSettings() throws Exception {
        // The system's settings screen grants it and returns.
        final android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the explanation dialog starts the system settings screen for a
        // result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op becomes allowed before the result arrives, so any check the activity makes on
        // return sees the grant.
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
    }

    @Test
    public void setAsRingtoneAsksForEachPermissionAndTellsTheResult() throws Exception {
        // Storage is mounted and writing settings is refused at the start, so both permissions
        // have to be asked for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        allowWriteSettings();
        // The storage permission is requested with code 1 for the ringtone; Robolectric does not
        // answer the request, so the grant and the result are delivered by hand.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
        host.run();
        // The toast and a non-null default ringtone show that the copy and the setting both went
        // through.
        assertEquals("First Track is now the ringtone", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // With both permissions the alarm is set at once; a stream cannot be one.
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("Second Track is now the alarm sound", ShadowToast.getTextOfLatestToast());
        contextMenu(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionsSetNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        // Refusing the explanation dialog starts no settings screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        contextMenu(0, R.string.audio_context_menu_notification_sound);
        allowWriteSettings();
        // Here the storage request uses code 2 and is denied, so no service starts and the
        // notification sound stays unset.
        activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { android.content.pm.PackageManager.PERMISSION_DENIED });
        host.run();
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void thePlayersBroadcastsUpdateTheScreen() throws Exception {
        // Playing the stream's URL fails with this IOException; its message then shows as the
        // track title, and the play button comes back.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/"), new IOException("Connection refused"));
        open();
        row(0).performClick();
        host.run();
        // A seek to 30000 ms shows as 0:30 once the host has run.
        service.seekTo(30000);
        host.run();
        assertEquals("0:30", text(R.id.time_current));
        // The pause reaches the service as a start command, not through the screen, so the play
        // button coming back shows that the screen follows the service.
        host.player.withIntent(new Intent(service.getPauseAction())).startCommand(0, 99);
        host.run();
        assertTrue(shown(R.id.play));

        row(2).performClick();
        host.run();
        assertEquals("Connection refused", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }
}

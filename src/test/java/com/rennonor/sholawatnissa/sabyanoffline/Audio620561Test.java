/*
 * Drives the Audio620561 screen as a person would: taps, menus, context menus, dialogs and
 * permission answers, against the real services run by AndroidHost. Each test first makes a new
 * host, then launches the screen with setup and lets the host settle. Small helpers read views,
 * RecyclerView rows and menu items, and pick started intents. After each action, runUntil waits
 * for the service state and the shown text to agree, and runUntilQuiet waits for the app to
 * settle. leave ends the screen after each test, taking its receivers with it.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The first screen, launched as Android does with the real services behind it, used as a person would. */
@RunWith(RobolectricTestRunner.class)
public class Audio620561Test {

    /**
     * P is the app's package prefix; M1 prefixes the playlist manager's broadcast actions, to
     * which names such as PLAYLIST_SAVED are appended.
     */
    private static final String P = "com.rennonor.sholawatnissa.sabyanoffline.";
    private static final String M1 = P + "Audio620561.PlaylistManager.broadcast.";
    /**
     * The playlist file in the app's files directory: written on the first launch and read on
     * later ones.
     */
    private static final String FILE = "Audio620561_playlist.json";

    private AndroidHost host;
    private ActivityController<Audio620561> controller;
    private Audio620561 activity;

    @Before
    public void startHost() {
        // A new host per test also becomes AndroidHost.current, so bindings reach this test's
        // services.
        host = new AndroidHost();
    }

    /** The screen ends as a person leaving it ends it, so its receivers go with it. */
    @After
    public void leave() {
        // controller is null when a test fails before launching.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void launch(Intent intent) {
        // setup takes the screen to resumed and visible; settling then lets the service binding,
        // playlist work and tasks finish before any assertion.
        controller = Robolectric.buildActivity(Audio620561.class, intent).setup();
        activity = controller.get();
        host.runUntilQuiet();
    }

    private void launch() {
        launch(new Intent(host.app, Audio620561.class));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // Returns the row's view holder; only rows laid out have one, and the tests use positions
        // 0 to 2.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private AudioService service() {
        // The same instance the app is bound to; calling this before the app binds creates it.
        return host.service(AudioService.class);
    }

    /** Taps a row and waits until its track plays. */
    private void play(int position, String title) {
        row(position).performClick();
        // Waits for both the service playing and the title shown, so the screen has caught up with
        // the service.
        host.runUntil(() -> service().isPlaying() && title.equals(text(R.id.track_title)), 5000);
    }

    /** The options menu, prepared as when a person opens it. */
    private Menu optionsMenu() {
        // Invalidating and settling runs the screen's menu preparation, so checked items reflect
        // the current modes.
        activity.invalidateOptionsMenu();
        host.runUntilQuiet();
        return shadowOf(activity).getOptionsMenu();
    }

    private boolean select(int itemId) {
        // Calls the screen's handler directly with the prepared menu's item; the result says
        // whether it was handled.
        return activity.onOptionsItemSelected(optionsMenu().findItem(itemId));
    }

    /** Long-presses a row and returns its context menu's item of that title, or null. */
    private MenuItem contextItem(int position, int titleId) {
        // The long press shows the context menu as an AlertDialog whose list holds the MenuItems;
        // it is dismissed first, so the next dialog becomes the latest. Items are matched by
        // title.
        assertTrue(row(position).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        menu.dismiss();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            if (activity.getString(titleId).equals(item.getTitle().toString())) {
                return item;
            }
        }
        return null;
    }

    private Intent nextStarted(Class<?> cls) {
        Intent intent;
        // Consumes started intents until one names cls; intents skipped on the way are lost and
        // will not be delivered by the host.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void firstLaunchExpandsAndSavesThenTheNextLoadsTheFile() {
        // Set up before launch, so the broadcasts sent while the first launch starts are caught.
        Broadcasts events = new Broadcasts(host.app, M1 + "PLAYLIST_NOT_LOADED", M1 + "PLAYLIST_EXPANDED",
            M1 + "PLAYLIST_SAVED", M1 + "PLAYLIST_LOADED");
        launch();
        // The first launch has no file: not found, then expanded from resources, then saved under
        // FILE.
        events.next(host, M1 + "PLAYLIST_NOT_LOADED", P + "PlaylistManager.extra.STATUS", "NOT_FOUND");
        events.next(host, M1 + "PLAYLIST_EXPANDED", P + "PlaylistManager.extra.PLAYLIST_ID", "Audio620561/playlist_0");
        events.next(host, M1 + "PLAYLIST_SAVED", P + "PlaylistManager.extra.FILENAME", FILE);
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        assertEquals("Sholawat Playlist", activity.getSupportActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio620561_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio620561_track_descriptions);
        assertEquals(titles.length, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowText(i, android.R.id.text1));
            assertEquals(descriptions[i], rowText(i, android.R.id.text2));
        }
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        // Ends the screen and settles, so the second launch starts afresh and loads the saved file
        // instead of expanding.
        controller.pause().stop().destroy();
        host.runUntilQuiet();
        launch();
        events.next(host, M1 + "PLAYLIST_LOADED", P + "PlaylistManager.extra.FILENAME", FILE);
        assertEquals(titles[2], rowText(2, android.R.id.text1));
    }

    @Test
    public void aRowTapPlaysAndTheControlsFollowTheService() {
        launch();
        // Row 1 is "Evening Prayer"; its file lasts 2 s, hence a seek bar maximum of 2000 and a
        // total of "0:02".
        play(1, "Evening Prayer");
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());
        // One second on the looper clock moves the shown position to "0:01".
        host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        // Dragging the thumb to 1.5 s seeks there.
        Bundle to = new Bundle();
        // A set-progress action counts as a user change, so the screen seeks as it would after a
        // drag.
        to.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 1500f);
        assertTrue(seekBar.performAccessibilityAction(
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), to));
        host.runUntilQuiet();
        // At least 1500, since playback goes on after the seek.
        assertTrue(service().getPosition() >= 1500);

        view(R.id.pause).performClick();
        host.runUntil(() -> service().isPaused() && view(R.id.play).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // The position after pausing; resuming must continue from at least here.
        int at = service().getPosition();
        view(R.id.play).performClick();
        host.runUntil(() -> service().isPlaying() && view(R.id.pause).getVisibility() == View.VISIBLE, 5000);
        assertTrue(service().getPosition() >= at);

        // Next from track 1 plays track 2, "Night Prayer"; prev goes back and the new track starts
        // at "0:00".
        view(R.id.next).performClick();
        host.runUntil(() -> service().isPlaying() && "Night Prayer".equals(text(R.id.track_title)), 5000);
        view(R.id.prev).performClick();
        host.runUntil(() -> service().isPlaying() && "Evening Prayer".equals(text(R.id.track_title)), 5000);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatControlsAndSubmenus() {
        launch();
        // The shuffle and repeat modes are kept in this preferences file under PLAYLIST_MODE and
        // REPEAT_MODE.
        android.content.SharedPreferences modes =
            activity.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        android.widget.ImageView shuffle = (android.widget.ImageView) view(R.id.indicator_shuffle);
        android.widget.ImageView repeat = (android.widget.ImageView) view(R.id.indicator_repeat);
        // The play button shows the active colour; an indicator that is off shows a dimmer one.
        Object active = ((android.widget.ImageView) view(R.id.play)).getColorFilter();
        assertFalse(active.equals(shuffle.getColorFilter()));

        // A tap turns shuffle on: toast, stored mode, active colour and the checked menu item all
        // follow.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(active, shuffle.getColorFilter());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        select(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertFalse(active.equals(shuffle.getColorFilter()));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

        // Repeat taps go from off to single to all; the menu then turns it off, which resets the
        // drawable.
        repeat.performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(active, repeat.getColorFilter());
        assertTrue(select(R.id.repeat_mode_off));
        assertEquals("OFF", modes.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareFromTheOptionsMenuAndARowsContextMenu() {
        launch();
        // With no track yet, the shared text names the app's audio in general.
        assertTrue(select(R.id.share));
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("Listening to Sholawat Audio", shared.getStringExtra(Intent.EXTRA_TEXT));

        play(1, "Evening Prayer");
        // Once a track plays, the share names it.
        select(R.id.share);
        assertEquals("Listening to Evening Prayer",
            shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The context menu shares the pressed row's track, "Morning Prayer" on row 0, not the one
        // playing.
        assertTrue(activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_share)));
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Morning Prayer", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileTheItemShowsProgress() {
        launch();
        Broadcasts events = new Broadcasts(host.app, M1 + "PLAYLIST_EXPANDED");
        // While the playlist is expanded again, the refresh item shows a ProgressBar; it collapses
        // after PLAYLIST_EXPANDED.
        assertTrue(select(R.id.refresh));
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof android.widget.ProgressBar);
        events.next(host, M1 + "PLAYLIST_EXPANDED", null, null);
        host.runUntilQuiet();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackAndStop() {
        launch();
        // Before any track plays there is no current track to go to.
        assertTrue(select(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        play(0, "Morning Prayer");
        assertTrue(select(R.id.stop));
        // Stop sets the service to Stopped, and the screen shows play and "0:00".
        host.runUntil(() -> service().getState() == AudioService.PlaybackState.Stopped, 5000);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceTheServiceIsBound() {
        // The extra names track index 2; it plays only after the screen has bound to the service.
        launch(new Intent(host.app, Audio620561.class).putExtra("AutoPlayTrack", 2));
        host.runUntil(() -> service().isPlaying() && "Night Prayer".equals(text(R.id.track_title)), 5000);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoFromARowsContextMenu() {
        launch();
        activity.onContextItemSelected(contextItem(1, R.string.audio_context_menu_track_info));
        // A ProgressDialog shows while the track is read, then the info dialog replaces it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.runUntil(() -> ShadowDialog.getLatestDialog() != progress, 5000);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertFalse(progress.isShowing());
        assertEquals("Evening Prayer", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A warm tone for the evening",
            ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        info.dismiss();

        // Cancelled while the track is still being read: the task ends and no info follows.
        List<Runnable> reading = new ArrayList<>();
        // From here the host's executor is replaced: tasks are held in reading, so the task is
        // cancelled before its work runs.
        ShadowPausedAsyncTask.overrideExecutor(reading::add);
        activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info));
        Dialog second = ShadowDialog.getLatestDialog();
        MetadataTask<?> task = activity.trackInfoTask;
        second.cancel();
        host.runUntilQuiet();
        assertTrue(task.isCancelled());
        // The held work runs after the cancel; the assertions below show it brings no dialog.
        reading.forEach(Runnable::run);
        host.runUntilQuiet();
        assertFalse(second.isShowing());
        assertEquals(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void setAsSoundsFromARowsContextMenu() {
        // Storage mounted, so only the WRITE_SETTINGS app-op, set to errored below, stops the
        // first attempt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
            host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();

        // Without WRITE_SETTINGS the confirm dialog leads to the system settings screen.
        activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_notification_sound));
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
            ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntilQuiet();
        // Started for a result, so the answer comes back through receiveResult below.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());

        // Granted there, the screen asks for storage, and with it starts SetRingtoneService.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
            host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // The request code of the storage request, so the answer below goes to that same request.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Granted in the app too, as the screen may check the permission again when handling the
        // answer.
        shadowOf(host.app).grantPermissions(storage);
        host.runUntilQuiet();
        activity.onRequestPermissionsResult(code, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        host.runUntilQuiet();
        // The started SetRingtoneService has inserted a row and made it the default notification
        // sound.
        ContentValues sound = host.defaultSound(RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("Morning Prayer", sound.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(sound.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));

        // Storage denied: nothing is started.
        shadowOf(host.app).denyPermissions(storage);
        activity.onContextItemSelected(contextItem(1, R.string.audio_context_menu_alarm_sound));
        code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, storage, new int[] { PackageManager.PERMISSION_DENIED });
        // No settle was run, so a start would still be queued; none is.
        assertNull(nextStarted(SetRingtoneService.class));

        // A device without telephony offers no ringtone entry.
        assertNotNull(contextItem(1, R.string.audio_context_menu_ringtone));
        // Without telephony and with no phone type, the ringtone entry is left out; the alarm
        // entry stays.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(1, R.string.audio_context_menu_ringtone));
        assertNotNull(contextItem(1, R.string.audio_context_menu_alarm_sound));
    }

    @Test
    public void recreatingKeepsTheTrackInfoTextAndTheStatusText() {
        launch();
        play(1, "Evening Prayer");
        view(R.id.pause).performClick();
        host.runUntil(() -> service().isPaused(), 5000);
        activity.onContextItemSelected(contextItem(2, R.string.audio_context_menu_track_info));
        // Waits until the info dialog for row 2 replaces the ProgressDialog.
        host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000);

        Dialog before = ShadowDialog.getLatestDialog();
        // Recreating dismisses the old dialog; the new screen shows the same info again and keeps
        // the paused track's title.
        controller.recreate();
        activity = controller.get();
        host.runUntilQuiet();
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(before.isShowing());
        assertTrue(info.isShowing());
        assertEquals("Night Prayer", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A soft tone for the night",
            ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Evening Prayer", text(R.id.track_title));
    }

    @Test
    public void recreatingWhileTheTrackInfoIsReadReadsItAgain() {
        launch();
        // Turned before the info arrives: the new screen has no playlist yet.
        activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info));
        // Recreated while the info is still being read; the new screen reads it again and shows
        // it.
        controller.recreate();
        activity = controller.get();
        host.runUntilQuiet();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Morning Prayer", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aTrackWhoseFileIsMissingSaysSoOnPlayAndOnTrackInfo() throws Exception {
        // Builds and saves the playlist from the same resources with track 1 pointing at
        // missing.wav, so the launch loads this file.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio620561/playlist_0";
        Playlist saved = builder.setResources(host.app, R.array.Audio620561_track_files,
            R.array.Audio620561_track_titles, R.array.Audio620561_track_descriptions,
            R.array.Audio620561_track_types).build();
        saved.tracks.get(1).url = "missing.wav";
        new Playlist.PlaylistLoader(saved).save(host.app, FILE);
        launch();

        row(1).performClick();
        // The host cannot read missing.wav, so preparing fails and the screen reports it.
        host.runUntil(() -> text(R.id.track_title).startsWith("Unable to play Evening Prayer"), 5000);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());

        // The info read fails too: a toast, and the ProgressDialog is closed.
        activity.onContextItemSelected(contextItem(1, R.string.audio_context_menu_track_info));
        host.runUntilQuiet();
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingASoundExplainsTheStoragePermissionAndNeedsStorage() {
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        launch();
        // With a rationale wanted, the screen explains before asking, and requests nothing until
        // the positive button.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        activity.onContextItemSelected(contextItem(2, R.string.audio_context_menu_alarm_sound));
        android.support.v7.app.AlertDialog why = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request),
            ((TextView) why.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        why.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntilQuiet();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        // Granted, but the device has no external storage to save the sound on.
        shadowOf(host.app).grantPermissions(storage);
        activity.onRequestPermissionsResult(code, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(SetRingtoneService.class));
    }
}

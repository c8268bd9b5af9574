/*
 * Drives PlayerService under Robolectric. ShadowMediaPlayer stands in for real audio, and the
 * paused main looper stands in for time. Each test starts the service with a four-track list and
 * then acts on it the way its clients do: notification-button broadcasts, a second start command,
 * binding, or destroy. It then checks the shadow player's state and data source, the broadcasts
 * the service sent, and the foreground notification's views. Tests must call start before any
 * helper that reads controller.
 */
package com.brisania.mystyle.marwaloud.turky.iremderici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Every registered track reports this many milliseconds of length, so maxDurations is known
     * and idling just past it ends a track.
     */
    private static final int DURATION = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<ItemListTrack> tracks = new ArrayList<ItemListTrack>();
    private ServiceController<PlayerService> controller;

    @Before
    public void setUp() {
        // Both fields are static and outlive a single test, so they are cleared to stop a previous
        // test's player or button from leaking in.
        PlayerService.mediaPlayer = null;
        PreviewActivity.playPauseButton = null;
        for (int i = 0; i < 4; i++) {
            tracks.add(new ItemListTrack("id" + i, "Song " + i, streamUrl(i), "lyrics" + i));
            // Media info is registered under the space-encoded URL because that is the source the
            // service opens for streams. A source without registered info cannot be opened, which
            // is how the broken-source test is set up. The second MediaInfo argument is a zero
            // preparation delay, so prepare finishes as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl(i).replace(" ", "%20")), new MediaInfo(DURATION, 0));
        }
    }

    private static String streamUrl(int i) {
        // The space in the name makes the URL encoding visible in the asserted data sources.
        return "http://music.test/track " + i + ".mp3";
    }

    private Intent startIntent(String activity, int selected) {
        return new Intent(app, PlayerService.class)
                .putExtra("SONGS", tracks).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    private PlayerService start(String activity, int selected) {
        // The arguments are flags 0 and start id 1. Idling afterwards runs work the service
        // posted, such as preparing and starting the player, before anything is asserted.
        controller = Robolectric.buildService(PlayerService.class, startIntent(activity, selected)).create().startCommand(0, 1);
        idle(Duration.ZERO);
        return controller.get();
    }

    private void idle(Duration time) {
        // Advancing the paused looper's clock is what moves shadow playback forward, including
        // reaching completion.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private void press(String action) {
        // Sends the same action a notification button would; the service's registered receiver
        // handles it on the following idle.
        app.sendBroadcast(new Intent(action));
        idle(Duration.ZERO);
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backwards so the most recent matching broadcast wins when a test triggers several.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    private View notificationView() {
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(5, shadowOf(controller.get()).getLastForegroundNotificationId());
        // Inflates the notification's RemoteViews into a throwaway parent so its views can be
        // inspected; the id check ensures it is the service's own foreground notification.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private String notifiedName() {
        return ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString();
    }

    private void assertPlays(String source) {
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(source), shadowOf(PlayerService.mediaPlayer).getDataSource());
    }

    private int buttonImage() {
        // Compares the resource id the drawable was created from, since drawables themselves
        // cannot be compared.
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startPlaysSelectedStreamEncodedAndPostsNotification() {
        PlayerService service = start("stream", 1);

        assertPlays("http://music.test/track%201.mp3");
        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals("Song 1", notifiedName());
        assertEquals(DURATION, service.maxDurations());
        // Exactly one receiver for the next action shows the service registered its button
        // receiver once.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_NEXT)).size());
    }

    @Test
    public void offlineStartPlaysRawPath() {
        // Offline paths keep their space, so this info is registered under the raw path.
        tracks.set(2, new ItemListTrack("id2", "Local", "/sdcard/my song.mp3", "lyrics2"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/my song.mp3"), new MediaInfo(DURATION, 0));

        start("offline", 2);

        assertPlays("/sdcard/my song.mp3");
    }

    @Test
    public void sourceThatCannotBeOpenedPlaysNothing() {
        // This URL has no registered media info, so the player cannot open it. The notification
        // must still be posted with the track's name.
        tracks.set(0, new ItemListTrack("id0", "Broken", "http://music.test/missing.mp3", "lyrics0"));

        start("stream", 0);

        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals("Broken", notifiedName());
    }

    @Test
    public void secondStartPlaysNewTrackAloneAndButtonsActOnce() {
        start("stream", 0);
        MediaPlayer first = PlayerService.mediaPlayer;

        // A second start command reaches the same service instance. The old player must be
        // released (END), not left playing alongside the new one.
        controller.withIntent(startIntent("stream", 2)).startCommand(0, 2);
        idle(Duration.ZERO);
        assertEquals(State.END, shadowOf(first).getState());
        assertPlays("http://music.test/track%202.mp3");

        // Next from 2 must land on 3. A receiver registered twice would advance twice and wrap to
        // 0.
        press(PlayerService.NOTIFY_NEXT);
        assertEquals(3, PlayerService.currentSelected);
        assertPlays("http://music.test/track%203.mp3");
    }

    @Test
    public void pauseAndPlayToggleButtonsAndResumeWherePaused() {
        // The activity is created first so the static button exists when the service updates its
        // image.
        Robolectric.buildActivity(PreviewActivity.class).setup();
        start("stream", 1);
        // Playing for 1000 ms gives a nonzero position to compare after resuming.
        idle(Duration.ofMillis(1000));

        press(PlayerService.NOTIFY_PAUSE);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, buttonImage());
        View shown = notificationView();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.player_play).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.player_pause).getVisibility());
        int pausedAt = PlayerService.mediaPlayer.getCurrentPosition();
        // Time passing while paused must not move the position, so play resumes exactly where
        // pause left it.
        idle(Duration.ofMillis(500));

        press(PlayerService.NOTIFY_PLAY);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(pausedAt, PlayerService.mediaPlayer.getCurrentPosition());
        assertEquals(R.mipmap.pausse, buttonImage());
        shown = notificationView();
        assertEquals(View.GONE, shown.findViewById(R.id.player_play).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.player_pause).getVisibility());
    }

    @Test
    public void nextWrapsFromLastToFirstOnFreshPlayer() {
        // Index 3 is the last of four tracks, so next wraps to 0. assertNotSame shows that next
        // builds a fresh MediaPlayer.
        start("stream", 3);
        MediaPlayer before = PlayerService.mediaPlayer;

        press(PlayerService.NOTIFY_NEXT);

        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("lyrics0", change.getStringExtra("LYRICS"));
        assertNotSame(before, PlayerService.mediaPlayer);
        assertPlays("http://music.test/track%200.mp3");
        assertEquals("Song 0", notifiedName());
    }

    @Test
    public void shuffledNextNamesThePlayingTrack() {
        // The "main" activity gives a random order, so no index is fixed. Each of the eight steps
        // checks only that the broadcast, currentSelected and the playing source agree.
        start("main", 0);

        for (int i = 0; i < 8; i++) {
            press(PlayerService.NOTIFY_NEXT);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            int select = change.getIntExtra("SELECT", -1);
            assertEquals(PlayerService.currentSelected, select);
            assertEquals(tracks.get(select).getTrackId(), change.getStringExtra("TRACKID"));
            assertPlays("http://music.test/track%20" + select + ".mp3");
        }
    }

    @Test
    public void previousWrapsFromFirstToLast() {
        start("stream", 0);

        // Previous from index 0 wraps to the last index, 3.
        press(PlayerService.NOTIFY_PREVIOUS);

        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(3, change.getIntExtra("SELECT", -1));
        assertEquals("id3", change.getStringExtra("TRACKID"));
        assertPlays("http://music.test/track%203.mp3");
        assertEquals("Song 3", notifiedName());
    }

    @Test
    public void closeEndsTheProcess() {
        start("stream", 0);
        // A one-element array lets the anonymous class record the exit code. Empty checkPermission
        // lets every other check through, including removing the manager again.
        final int[] status = {-1};
        SecurityManager refuseExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit refused");
            }
        };
        System.setSecurityManager(refuseExit);
        try {
            press(PlayerService.NOTIFY_CLOSE);
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
    }

    @Test
    public void trackEndMovesOnAndPlaysNext() {
        start("stream", 3);

        // Idling 100 ms past the track length lets the shadow player complete track 3. The service
        // must then announce and play track 0.
        idle(Duration.ofMillis(DURATION + 100));

        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertPlays("http://music.test/track%200.mp3");
    }

    @Test
    public void boundClientSeeksPausesAndChangesTrack() {
        PlayerService started = start("stream", 0);
        // The binder hands out the very instance the start command created, which is what bound
        // clients call into.
        PlayerService service = ((PlayerService.PlayerBinder) started.onBind(new Intent(app, PlayerService.class))).getService();
        assertSame(started, service);

        // Seeking to 1500 of 3000 ms; the idle lets the shadow player apply the seek before the
        // position is read.
        service.seekPosition(1500);
        idle(Duration.ZERO);
        assertEquals(1500, service.currentPositions());
        assertEquals(DURATION, service.maxDurations());

        service.pauseTrack();
        assertFalse(PlayerService.mediaPlayer.isPlaying());

        // Changing track while paused must still start playback of the new source.
        service.changeTrack(2);
        idle(Duration.ZERO);
        assertPlays("http://music.test/track%202.mp3");
    }

    @Test
    public void notificationTapOpensPreviewWithItsButton() throws Exception {
        start("stream", 2);

        // Firing the content PendingIntent records the activity start, which is then read back
        // with its extras.
        shadowOf(controller.get()).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("SELECT", -1));
        assertEquals("lyrics2", opened.getStringExtra("LYRICS"));
        assertEquals("notification", opened.getStringExtra("NOTI"));

        // Building the activity from that intent must leave the static field pointing at this
        // instance's button.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, opened).setup().get();
        assertSame(preview.findViewById(R.id.play_pause_button), PreviewActivity.playPauseButton);
    }

    @Test
    public void destroyReleasesPlayerAndUnregistersReceiver() {
        start("stream", 0);
        MediaPlayer player = PlayerService.mediaPlayer;

        // Destroy must release the player, clear the static field and unregister the button
        // receiver.
        controller.destroy();

        assertNull(PlayerService.mediaPlayer);
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_NEXT)).isEmpty());
    }
}

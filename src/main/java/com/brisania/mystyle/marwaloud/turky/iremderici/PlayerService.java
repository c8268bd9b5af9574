/*
 * Plays a list of tracks in the background with MediaPlayer and shows the current track in a
 * foreground notification with previous, play, pause, next and close buttons. A start intent
 * supplies the list, the starting index and a mode string. The service then builds the
 * notification and a fresh player that prepares asynchronously and starts itself once ready.
 * Notification buttons send broadcasts back to playerReceiver, and bound clients reach the same
 * instance through PlayerBinder, so both paths drive the shared static state: player, list, index
 * and duration. Each track change tears down the old player, builds a new one and announces the
 * new index by broadcast.
 */
package com.brisania.mystyle.marwaloud.turky.iremderici;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Shared with activities through static access. It is null before the first start and after
     * release or destroy, and it is replaced by a new instance on every track change, so callers
     * should re-read it rather than keep a reference.
     */
    public static MediaPlayer mediaPlayer = null;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<ItemListTrack>();
    final IBinder mBinder = new PlayerBinder();
    public static String trackID;
    /**
     * Index into songArray of the playing track, kept in 0..size-1 by the wrap-around in next,
     * previous and completion.
     */
    public static int currentSelected;
    /**
     * Duration in milliseconds of the last prepared track, written by the prepared callbacks. It
     * is 0 until the first track is prepared and keeps the previous track's value while a new one
     * is preparing.
     */
    public static int durt = 0;
    /**
     * Mode taken from the start intent: "main" makes changeTrack and onCompletion pick a random
     * index, and "offline" keeps the track path as given instead of escaping spaces.
     */
    public static String currentActivity;
    public static String track_url_start;
    RemoteViews contentView;
    public static final String INTENT_BASE_NAME = "com.brisania.mystyle.marwaloud.turky.iremderici.PlayerService";
    /**
     * Outgoing broadcast actions: START at service start, CHANGE from changeTrack and COMPLETED
     * from onCompletion, each carrying the new index in SELECT.
     */
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    /**
     * Actions sent by the notification buttons and matched by the filter built in onCreate; each
     * has its own suffix, which also keeps their PendingIntents distinct.
     */
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "musicplayer.previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "musicplayer.close";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "musicplayer.pause";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "musicplayer.play";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "musicplayer.next";
    public static final String ACTION_PLAY_COMPLETED = "com.brisania.mystyle.marwaloud.turky.iremderici.PlayerService.ACTION_PLAY_COMPLETED";
    NotificationCompat.Builder notificationBuilder;



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry SONGS as a non-empty serialized list, SELECTED within its range
        // and ACTIVITY, since each is dereferenced directly.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes the notification of an earlier start before noti posts a new one.
        stopForeground(true);
        track_url_start=songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        if (currentActivity.equals("offline")){
            track_url_start=songArray.get(currentSelected).getTrackUrl();
        }
        // Tells listening screens which index is starting.
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);
        noti(songArray, currentSelected);

        // The player of an earlier start stops before the new one is built. A newly built player is
        // idle, so the isPlaying check below is always false and the source is always set.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; the listener set next starts playback and stores
                // the duration in durt once preparing finishes.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }


                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The system does not recreate the service with this intent after killing it.
        return START_NOT_STICKY;
    }



    /**
     * Handles the notification buttons. Play and pause both call pauseTrack, which toggles the
     * real playback, so each action only chooses which button is visible. The title is refreshed
     * and the notification reposted under id 5, replacing the shown one. noti must have run first,
     * because notificationBuilder is used directly.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // Wraps forward: with 5 tracks, index 4 goes to 0; in "main" mode changeTrack may
                // then replace the index with a random one.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected++;
                }
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole process at once, so the onDestroy cleanup is not reached.
                System.exit(0);

            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {

                // wrap around to the last track when going back from the first one
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected--;
                }
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            }
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();

        }
    }

    /**
     * Toggles playback and gives PreviewActivity's static button the icon of the next action: the
     * pause icon after playback started, the play icon after it paused. Does nothing when no
     * player exists.
     */
    public void pauseTrack() {
        if (mediaPlayer != null) {
            Drawable btnDrawable;
            if (mPausePlay(currentSelected)) {
                Resources res = getResources();
                // The theme-taking getDrawable overload exists only from API 21; earlier versions
                // use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    btnDrawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    btnDrawable = res.getDrawable(R.mipmap.pausse);
                }

                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(btnDrawable);

                }
            } else {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    btnDrawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    btnDrawable = res.getDrawable(R.mipmap.playys);
                }

                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(btnDrawable);

                }
            }
        }

    }


    /**
     * Switches to the given index, or in "main" mode to a random one (with 5 tracks any of 0..4,
     * possibly the same track again). It announces the change with TRACKID and LYRICS, then
     * replaces the player the same way onStartCommand does.
     */
    public void changeTrack(int select) {
        currentSelected = select;
        if (currentActivity.equals("main")) {
            Random rand = new Random();
            currentSelected = rand.nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")){
            track_url_start=songArray.get(currentSelected).getTrackUrl();
        }else {
            track_url_start=songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);

        // The old player is stopped and released before the new one is built, so the two do not
        // hold audio resources together.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }


                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        // notificationBuilder stays null until noti() has run, so the notification is refreshed
        // only after the service was started.
        if (notificationBuilder != null) {
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, notificationBuilder.build());
        }


    }

    /**
     * Returns true if this call started playback and false if it paused it; mediaPlayer must be
     * non-null.
     */
    public boolean mPausePlay(int select) {
        boolean play;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            play = false;
        } else {
            mediaPlayer.start();
            play = true;
        }
        return play;

    }

    /**
     * Seeks to a position in milliseconds and then starts, so seeking a paused track also resumes
     * it.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    /**
     * Reads durt, so the value is 0 or stale until the current track finishes preparing.
     */
    public int maxDurations() {
        return durt;
    }

    /**
     * Position in milliseconds of the current player; mediaPlayer must be non-null.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Runs when a track ends, because every player built here gets this service as its completion
     * listener. It advances with the same wrap as the next button and shuffles in "main" mode. It
     * broadcasts ACTION_PLAY_COMPLETED with SELECT and TRACKID and starts the next track on a new
     * player, so the list keeps playing on its own.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected++;
        }
        if (currentActivity.equals("main")) {
            Random rand = new Random();
            currentSelected = rand.nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")){
            track_url_start=songArray.get(currentSelected).getTrackUrl();
        }else {
            track_url_start=songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);

        if (mediaPlayer != null) {
            mediaPlayer.stop();

            mediaPlayer.release();

            mediaPlayer = null;

        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer preparedPlayer) {
                        preparedPlayer.start();
                        durt = preparedPlayer.getDuration();
                    }


                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returned from onBind; getService gives bound clients the service instance, so they call
     * changeTrack, seekPosition and the other methods directly.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;

        }
    }

    /**
     * stop() is called only while playing, while release() runs in any state.
     */
    private void release() {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();

            mediaPlayer = null;

        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and unregisters the receiver registered in onCreate.
        if (mediaPlayer != null) {
            mediaPlayer.stop();

            mediaPlayer.release();

            mediaPlayer = null;
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once for the service's life; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFY_CLOSE);
        filter.addAction(NOTIFY_NEXT);
        filter.addAction(NOTIFY_PAUSE);
        filter.addAction(NOTIFY_PLAY);
        filter.addAction(NOTIFY_PREVIOUS);
        registerReceiver(playerReceiver, filter);
    }

    /**
     * Builds the foreground notification for the given song and keeps its builder in
     * notificationBuilder, which the receiver and changeTrack reuse. Tapping the notification
     * opens PreviewActivity with the song index and lyrics. Because the request code is 0 with
     * FLAG_UPDATE_CURRENT, a later call updates the extras of the same PendingIntent instead of
     * adding a new one.
     */
    public void noti(ArrayList<ItemListTrack> songArray, int song) {

        Intent notificationIntent = new Intent(this, PreviewActivity.class);
        notificationIntent.putExtra("SELECT", song);
        notificationIntent.putExtra("LYRICS", songArray.get(song).getTrackLyrics());
        notificationIntent.putExtra("NOTI", "notification");
        final PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);

        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(songArray.get(song).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pIntent)
                .setCustomContentView(contentView);
        // The custom layout replaces the standard one, so the title is set on its own text view as
        // well.
        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(song).getTrackName());


        setListeners(contentView);


        startForeground(5, notificationBuilder.build());


    }

    /**
     * Each button broadcasts its own action. The PendingIntents share request code 0 but differ by
     * action, so none of them overwrites another.
     */
    public void setListeners(RemoteViews view) {
        try {
            Intent previous = new Intent(NOTIFY_PREVIOUS);
            PendingIntent pPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pPrevious);

            Intent close = new Intent(NOTIFY_CLOSE);
            PendingIntent pClose = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pClose);

            Intent pause = new Intent(NOTIFY_PAUSE);
            PendingIntent pPause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pPause);

            Intent next = new Intent(NOTIFY_NEXT);
            PendingIntent pNext = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pNext);

            Intent play = new Intent(NOTIFY_PLAY);
            PendingIntent pPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pPlay);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}

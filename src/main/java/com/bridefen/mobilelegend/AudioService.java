package com.bridefen.mobilelegend;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with the system's media player. Clients bind to it for its state
 * and send it the play, pause, stop, next and previous actions as intents; it reports by local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's states, broadcast by name
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Tracks that failed in a row. After a failure the next track is tried until every track of
     * the playlist has failed. A track that plays to its end, or a manual next or previous, resets
     * it.
     */
    public int errorCount;

    /**
     * The running instance, which the playlist manager's static calls reach. Set in onCreate and
     * cleared in onDestroy.
     */
    private static volatile AudioService runningService;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    /**
     * The item the player holds; null until a track starts.
     */
    private AudioItem currentItem;
    private boolean streaming;
    private boolean forcedReplay;
    /**
     * Where the prepared track starts, from its stored playback position.
     */
    private int startPosition;
    private int playerType;
    /**
     * Download and play: the playlist that PLAY named while the service held another, and the
     * track to play once onPlaylistLoaded hands that playlist over. Null when nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private final ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;

        // The cache tells which tracks are downloaded and where each one last stopped.
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }

        handler.removeCallbacksAndMessages(null);

        if (player != null) {
            stopPlayback();
        }

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
        }

        audioCacheService = null;
        super.onDestroy();
    }

    /**
     * Carries out the action of an intent: PLAY (with TRACK_INDEX, and for download and play
     * PLAYLIST_ID and PLAYLIST_LOAD_INTENT), PAUSE, STOP, NEXT or PREVIOUS
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String ACTION = intent.getAction();

            playerType = intent.getIntExtra("com.bridefen.mobilelegend.extra.PLAYER_TYPE", playerType);

            if (getPlayAction().equals(ACTION)) {
                play(intent.getIntExtra("com.bridefen.mobilelegend.extra.TRACK_INDEX", -1),
                        intent.getStringExtra("com.bridefen.mobilelegend.extra.PLAYLIST_ID"),
                        intent.getParcelableExtra(
                                "com.bridefen.mobilelegend.extra.PLAYLIST_LOAD_INTENT"));
            } else if (getPauseAction().equals(ACTION)) {
                pause();
            } else if (getStopAction().equals(ACTION)) {
                stopPlayback();
                stopSelf();
            } else if (getNextAction().equals(ACTION)) {
                if ((playlist != null) && playlist.next(Playlist.Advance.MANUAL)) {
                    changeTrack();
                }
            } else if (getPreviousAction().equals(ACTION)) {
                if ((playlist != null) && playlist.previous()) {
                    changeTrack();
                }
            }
        }

        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.bridefen.mobilelegend.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.bridefen.mobilelegend.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.bridefen.mobilelegend.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.bridefen.mobilelegend.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.bridefen.mobilelegend.audio.action.PREVIOUS";
    }

    /**
     * Called by the playlist manager on its worker thread with a playlist it has loaded. The
     * running service plays a download-and-play track that waited for this playlist, or takes the
     * playlist over when it matches its own.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService SERVICE = runningService;

        if ((SERVICE != null) && (playlist != null)) {
            SERVICE.handler.post(new Runnable() {
                @Override
                public final void run() {
                    SERVICE.takePlaylist(playlist, true);
                }
            });
        }
    }

    /**
     * Called by the playlist manager on its worker thread with a playlist it has expanded. The
     * running service takes it over when it matches its own.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService SERVICE = runningService;

        if ((SERVICE != null) && (playlist != null)) {
            SERVICE.handler.post(new Runnable() {
                @Override
                public final void run() {
                    SERVICE.takePlaylist(playlist, false);
                }
            });
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Whether the player holds a prepared track, playing or paused
     */
    public boolean isPrepared() {
        return (player != null) && ((state == State.Playing) || (state == State.Paused));
    }

    /**
     * Whether the track is played from a URL rather than an asset or a downloaded file
     */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; its playerState follows the service from now on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * The item the player holds; while stopped, the playlist's current item
     */
    public AudioItem getCurrentItem() {
        if ((state == State.Stopped) && (playlist != null)) {
            return playlist.getCurrentItem();
        }

        return currentItem;
    }

    /**
     * The current item's title, or the no_track text when there is no item
     */
    public String getNowPlayingText() {
        final AudioItem ITEM = getCurrentItem();

        return (ITEM != null) ? ITEM.title : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The track's length in ms; -1 while unknown
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * The playing position in ms; -1 while unknown
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Moves the prepared track to the position and broadcasts it
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);

            final Intent INTENT = new Intent("com.bridefen.mobilelegend.broadcast.POSITION_CHANGED");

            INTENT.putExtra("com.bridefen.mobilelegend.extra.SEEK_POSITION", position);
            broadcast(INTENT);
        }
    }

    /**
     * When set, PLAY of the track that is already playing starts it again from the beginning
     */
    public void setForcedReplay(boolean forcedReplay) {
        this.forcedReplay = forcedReplay;
    }

    /**
     * Plays the track at the index. A paused track resumes; the playing one restarts only when
     * forced. A playlist id that the service doesn't hold is loaded first through loadIntent.
     */
    private void play(int index, String playlistId, PendingIntent loadIntent) {
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;

                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }

            return;
        }

        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(index)) {
            // No track named, as from the Play button before any was chosen: the first track in
            // playing order.
            playlist.setCurrentIndex(-1);

            if (!playlist.next(Playlist.Advance.MANUAL)) {
                return;
            }

            index = playlist.getCurrentIndex();
        }

        playlist.setCurrentIndex(index);

        // The player holds this track already: preparing, playing or paused.
        if ((player != null) && AudioItem.sameTrack(playlist.getItem(index), currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            } else if ((state == State.Playing) && forcedReplay) {
                seekTo(0);
            }

            return;
        }

        playCurrentItem();
    }

    /**
     * After next or previous: a service that isn't stopped plays the new current track.
     */
    private void changeTrack() {
        errorCount = 0;

        if (state == State.Stopped) {
            broadcast(new Intent("com.bridefen.mobilelegend.broadcast.TRACK_CHANGED"));
            return;
        }

        playCurrentItem();
    }

    /**
     * Pauses the playing track and stores where it stopped
     */
    private void pause() {
        if ((state == State.Playing) && (player != null)) {
            player.pause();
            storePosition(player.getCurrentPosition());
            setState(State.Paused);
        }
    }

    /**
     * Releases the player, storing where a prepared track stopped
     */
    private void stopPlayback() {
        if (isPrepared()) {
            storePosition(player.getCurrentPosition());
        }

        releasePlayer();
        setState(State.Stopped);
    }

    /**
     * Starts the playlist's current item: a downloaded copy from its file, an asset from the
     * app's assets, anything else streamed from its URL. It starts where it last stopped.
     */
    private void playCurrentItem() {
        if (isPrepared()) {
            storePosition(player.getCurrentPosition());
        }

        releasePlayer();

        final AudioItem ITEM = playlist.getCurrentItem();

        if (ITEM == null) {
            setState(State.Stopped);
            return;
        }

        currentItem = ITEM;
        startPosition = 0;
        broadcast(new Intent("com.bridefen.mobilelegend.broadcast.TRACK_CHANGED"));

        final Intent TEXT_INTENT = new Intent("com.bridefen.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");

        TEXT_INTENT.putExtra("com.bridefen.mobilelegend.extra.NOW_PLAYING_TEXT", ITEM.title);
        broadcast(TEXT_INTENT);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            final String DOWNLOADED_PATH = ((audioCacheService != null)
                    && audioCacheService.isDownloaded(ITEM.url)) ? audioCacheService.getFilePath(ITEM.url) : "";

            if ((DOWNLOADED_PATH.length() > 0) && new File(DOWNLOADED_PATH).exists()) {
                player.setDataSource(DOWNLOADED_PATH);
            } else if (ITEM.isAsset()) {
                String fileName = ITEM.url;

                if ((playlist.assetsFolder != null) && !"".equals(playlist.assetsFolder)) {
                    fileName = playlist.assetsFolder + "/" + fileName;
                }

                final AssetFileDescriptor DESCRIPTOR = getAssets().openFd(fileName);

                try {
                    player.setDataSource(DESCRIPTOR.getFileDescriptor(), DESCRIPTOR.getStartOffset(),
                            DESCRIPTOR.getLength());
                } finally {
                    DESCRIPTOR.close();
                }
            } else {
                player.setDataSource(ITEM.url);
                streaming = true;
            }

            // A live stream has no position to resume from.
            if ((audioCacheService != null) && !ITEM.type.isLiveStream()) {
                startPosition = audioCacheService.getItem(ITEM.url).playbackPosition;
            }

            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            onTrackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }

        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * A track played to its end: it starts from the beginning next time, and the playlist
     * advances by its repeat and shuffle modes, or playback stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        errorCount = 0;
        storePosition(0);
        releasePlayer();

        if ((playlist != null) && playlist.next(Playlist.Advance.AUTOMATIC)) {
            playCurrentItem();
            return;
        }

        setState(State.Stopped);
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onTrackFailed();
        return true;
    }

    /**
     * Reports the current track as failed and goes on to the next one, or stops once every track
     * has failed. The error goes out after Stopped, so the message stays on the screen.
     */
    private void onTrackFailed() {
        errorCount++;
        releasePlayer();

        final Intent INTENT = new Intent("com.bridefen.mobilelegend.broadcast.ERROR");

        INTENT.putExtra("com.bridefen.mobilelegend.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, (currentItem != null) ? currentItem.title : ""));

        if ((playlist != null) && (errorCount < playlist.size()) && playlist.next(Playlist.Advance.MANUAL)) {
            broadcast(INTENT);
            playCurrentItem();
            return;
        }

        setState(State.Stopped);
        broadcast(INTENT);
        stopSelf();
    }

    /**
     * Takes over a playlist from the playlist manager, on the main thread
     */
    private void takePlaylist(Playlist newPlaylist, boolean loaded) {
        if (loaded && (pendingPlaylistId != null) && pendingPlaylistId.equals(newPlaylist.id)) {
            final int INDEX = pendingTrackIndex;

            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(newPlaylist);
            play(INDEX, null, null);
            return;
        }

        if ((playlist != null) && playlist.matches(newPlaylist)) {
            // The current track keeps playing; the new playlist's cursor is put on it.
            final AudioItem ITEM = getCurrentItem();

            for (int i = 0; i < newPlaylist.size(); i++) {
                if (AudioItem.sameTrack(ITEM, newPlaylist.getItem(i))) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }

            setPlaylist(newPlaylist);
        }
    }

    /**
     * Stores the current track's resume position in the audio cache
     */
    private void storePosition(int position) {
        if ((audioCacheService != null) && (currentItem != null) && !currentItem.type.isLiveStream()) {
            audioCacheService.setPlaybackPosition(currentItem.url, position);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }

        streaming = false;
    }

    /**
     * Sets the state, which the playlist follows, and broadcasts it
     */
    private void setState(State newState) {
        state = newState;

        if (playlist != null) {
            playlist.playerState = newState;
        }

        final Intent INTENT = new Intent("com.bridefen.mobilelegend.broadcast.STATE_CHANGED");

        INTENT.putExtra("com.bridefen.mobilelegend.extra.STATE", newState.name());
        INTENT.putExtra("com.bridefen.mobilelegend.extra.PLAYER_TYPE", playerType);
        broadcast(INTENT);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}

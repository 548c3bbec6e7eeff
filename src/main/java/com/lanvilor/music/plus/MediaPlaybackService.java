/*
 * Holds one MediaPlayer at a time and exposes it through an in-process binder. open releases any
 * previous player, builds a new one and prepares it asynchronously. Until onPrepared sets
 * mPrepared, the binder's play and seek do nothing, and duration and position return -1. Playback
 * starts by itself once the stream is prepared. The buffering percent and track name are kept in
 * fields that the binder reads, and release resets the player state but keeps the name.
 */
package com.lanvilor.music.plus;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.lanvilor.playback.IMediaPlaybackService;

import java.io.IOException;

/**
 * Plays a track's stream with a MediaPlayer. It broadcasts com.android.music.metachanged when a
 * track opens or is prepared, and com.android.music.playstatechanged when it starts or stops.
 */
public class MediaPlaybackService extends Service {
    private MediaPlayer mPlayer;
    /**
     * True only between onPrepared and the next release. It guards every binder call that touches
     * mPlayer.
     */
    private boolean mPrepared;
    /**
     * The last buffering percent the player reported; 0 after release.
     */
    private int mBuffering;
    private String mTrackName;

    private final IMediaPlaybackService.Stub mBinder = new IMediaPlaybackService.Stub() {
        @Override
        public void openStream(String name, String uri) {
            open(name, uri);
        }

        @Override
        public void play() {
            if (mPrepared) {
                mPlayer.start();
                notifyChange("com.android.music.playstatechanged");
            }
        }

        @Override
        public void pause() {
            if (isPlaying()) {
                mPlayer.pause();
                notifyChange("com.android.music.playstatechanged");
            }
        }

        @Override
        public boolean isPlaying() {
            return mPrepared && mPlayer.isPlaying();
        }

        @Override
        public long duration() {
            return mPrepared ? mPlayer.getDuration() : -1;
        }

        @Override
        public long position() {
            return mPrepared ? mPlayer.getCurrentPosition() : -1;
        }

        @Override
        public long seek(long position) {
            if (mPrepared) {
                // Milliseconds are cut to int for MediaPlayer.seekTo. The requested position is
                // returned even when no seek happened.
                mPlayer.seekTo((int) position);
            }
            return position;
        }

        @Override
        public int buffering() {
            return mBuffering;
        }

        @Override
        public String getTrackName() {
            return mTrackName;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
        mBuffering = 0;
    }

    private void open(String name, String uri) {
        release();
        // Set before preparing, so getTrackName reports the new track at once, even if the source
        // then fails.
        mTrackName = name;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                mPrepared = true;
                // Playback starts by itself once the stream is ready, so a caller needs no play
                // call after openStream.
                player.start();
                notifyChange("com.android.music.metachanged");
                notifyChange("com.android.music.playstatechanged");
            }
        });
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer player, int percent) {
                mBuffering = percent;
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                notifyChange("com.android.music.playstatechanged");
            }
        });
        try {
            mPlayer.setDataSource(uri);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            release();
        }
        // Sent at once in both the success and failure cases, and again from onPrepared when the
        // stream is ready.
        notifyChange("com.android.music.metachanged");
    }

    private void notifyChange(String what) {
        sendBroadcast(new Intent(what));
    }
}

/*
 * Base for the beep players. Each subclass passes one raw sound resource and exposes one shared
 * instance. start builds the MediaPlayer lazily and plays it at the configured volume, and stop
 * ends the playback.
 */
package br.com.jalvimex.tools.beep;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import br.com.jalvimex.file.Configuration;

public class BeepSingleton {

    protected MediaPlayer mMediaPlayer;
    private int mBeepId;
    private AudioManager mAudioManager;
    private boolean mLooping = false;
    private int volumeAtual = 0;

    protected BeepSingleton(int beepId) {
        this.mBeepId = beepId;
    }

    public void start(Context context) {

        Configuration config = Configuration.getInstance();
        if (mMediaPlayer == null) {

            mMediaPlayer = MediaPlayer.create(context, mBeepId);
            // Looping is applied only here, so setLooping takes effect on the next player built.
            mMediaPlayer.setLooping(mLooping);

        }

        // The configured value is divided by 1000, so 500 gives 0.5 on both channels. It is
        // reapplied on every start, even while already playing.
        float volume = config.jalviMex.volume / 1000f;
        mMediaPlayer.setVolume(volume, volume);

        // Calling start while already playing only updates the volume.
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }

    }


    public void stop() {
        if (mMediaPlayer == null)
            return;

        // A looping player is paused and kept, so start resumes it. A stopped one is released and
        // dropped so that start builds a new one.
        if (mMediaPlayer.isLooping())
            mMediaPlayer.pause();
        else {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

    }

    public void setLooping(boolean doLooping) {
        mLooping = doLooping;
    }

}

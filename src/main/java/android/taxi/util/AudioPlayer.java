/*
 * Plays one raw sound resource at a time through a single MediaPlayer, which is created on each
 * play and released on stop, on completion, or by the next play.
 */
package android.taxi.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class AudioPlayer {
	private static String TAG = "AudioPlayer";

	private MediaPlayer mMediaPlayer;
	
    public AudioPlayer() {
    	
    }
    
    public void stop() {
    	if (mMediaPlayer != null) {
    		mMediaPlayer.release();
    		mMediaPlayer = null;
    	}
    }
    
    public void play(final Context c, final int rid, float fVolume) {
    	stop();
    	
    	mMediaPlayer = MediaPlayer.create(c, rid);

    	// fVolume is a 0–100 value scaled to 0–1 for both channels, so 50 gives 0.5. The
    	// two-argument play passes -1, which keeps the player's default volume.
    	if (fVolume > -1f)
    	  mMediaPlayer.setVolume(fVolume / 100f, fVolume / 100f);
    	
    	mMediaPlayer.setOnCompletionListener(mp -> {
            Log.d(TAG, "onCompletion()");
            stop(); 
    	});

    	mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.d(TAG, "onError()");
			// Returning false makes MediaPlayer go on to call the completion listener, so the
			// player is also released after an error.
			return false;
    	});
            
            
    	// create() returns a prepared player, so it is started here.
    	mMediaPlayer.start();

    }
    
    public void play(final Context c, final int rid) {
    	play(c, rid, -1f);
    }
        
    public boolean isPlaying() {
    	return (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }
}

/*
 * Wraps one MediaPlayer clip created from a raw resource, with synchronized play, pause, stop,
 * looping and release calls. The playing flag keeps play from restarting a clip that is already
 * running. resumeOnComplete is set by playLooping and cleared by stop, and while it is set the
 * completion listener restarts the clip. After release the player field is null, and play and
 * pause check for that and return without acting.
 */
package com.km.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class SoundPlayer {
	private MediaPlayer mediaPlayer;
	private boolean playing = false;
	private boolean resumeOnComplete = false;

	public SoundPlayer(Context context, int resourceId) {
		mediaPlayer = MediaPlayer.create(context, resourceId);
		mediaPlayer.setVolume(1000, 1000);

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// While resumeOnComplete is set, each completion restarts the clip from the start and
				// playing stays true, so playLooping repeats until stop clears the flag.
				playing = resumeOnComplete;
				if (resumeOnComplete) {
					mp.start();
				}
			}
		});
	}

	public synchronized void play() {

		if (playing) {
			return;
		}

		if (mediaPlayer != null) {
			playing = true;
			mediaPlayer.start();
		}
	}

	public synchronized void pause() {

		if (!playing) {
			return;
		}

		if (mediaPlayer != null) {
			playing = false;
			mediaPlayer.pause();
		}
	}

	public synchronized void stop() {
		try {
			// Clearing this flag is what ends looping. pause keeps the flag, so a paused loop goes
			// back to looping once play starts it again.
			resumeOnComplete = false;
			if (playing) {
				playing = false;
				mediaPlayer.pause();
			}
		} catch (Exception e) {
			Log.v("KM", "Audio Stop failed", e);
		}
	}

	public synchronized void release() {
		mediaPlayer.release();
		mediaPlayer = null;
	}

	public synchronized void playLooping() {
		resumeOnComplete = true;
		playing = true;
		mediaPlayer.start();
	}
}

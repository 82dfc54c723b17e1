package com.lanrador.choicescript;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.IOException;

/** Plays the game's sounds, as the page's "androidSound": one at a time, from the game's assets. */
public class SoundPlayer {
	private final ChoiceScriptActivity activity;
	MediaPlayer player;

	SoundPlayer(ChoiceScriptActivity activity) {
		this.activity = activity;
	}

	/** Plays a sound file of the game, named by its path in the game's folder. */
	@JavascriptInterface
	public void play(final String sound) {
		activity.runOnUiThread(() -> {
			stop();
			try (AssetFileDescriptor file = activity.getAssets().openFd("mygame/" + sound)) {
				MediaPlayer mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				mediaPlayer.setOnCompletionListener(done -> stop());
				mediaPlayer.prepare();
				mediaPlayer.start();
				player = mediaPlayer;
			} catch (IOException e) {
				Log.e(activity.LOG_TAG, "Couldn't play " + sound, e);
			}
		});
	}

	@JavascriptInterface
	public void stop() {
		activity.runOnUiThread(() -> {
			if (player != null) {
				player.release();
				player = null;
			}
		});
	}
}

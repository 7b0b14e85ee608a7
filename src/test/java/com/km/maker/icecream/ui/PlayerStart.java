/*
 * Starts Player once and writes a PNG of its drawn window. It also holds the clip helpers that
 * PlayerTest shares: registerClips has to run before Player is set up, and clip is the key
 * PlayerTest uses to find a clip's MediaPlayer.
 */
package com.km.maker.icecream.ui;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.prankdesk.lickicecreamprank.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README), not a test: Robolectric stands for Android here, and this class does the
 * host's part and no more. It registers the two raw clips with Robolectric's MediaPlayer, which
 * decodes no audio, starts Player as the launcher would and writes a screenshot of its window.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart
{
	/** The data source that MediaPlayer.create gives a raw resource under Robolectric. */
	static DataSource clip(int resourceId)
	{
		// Built from the numeric id, not the resource name, so registration and PlayerTest's
		// lookups use one and the same key.
		return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + resourceId);
	}

	/** Registers the clips with their lengths: play.wav lasts a second, swipe.wav a fifth. */
	static void registerClips()
	{
		// The second MediaInfo argument is the preparation delay in milliseconds; 0 lets preparing
		// finish at once.
		ShadowMediaPlayer.addMediaInfo(clip(R.raw.play), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(clip(R.raw.swipe), new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	@Test
	public void start() throws Exception
	{
		registerClips();
		Player player = Robolectric.buildActivity(Player.class).setup().get();
		// Runs posted main-looper work so that the screenshot shows its effects.
		shadowOf(Looper.getMainLooper()).idle();

		View window = player.getWindow().getDecorView();
		// Sized from the decor view after setup has laid it out.
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		// A relative path under the working folder; if target does not exist, FileOutputStream
		// throws FileNotFoundException.
		File file = new File("target/player.png");
		try (FileOutputStream stream = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality argument of 100 is ignored.
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Player started; screenshot of its window: " + file.getPath());
	}
}

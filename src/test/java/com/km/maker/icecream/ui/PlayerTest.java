/*
 * Drives Player as a user would: a test clicks a button found by its text, then a row of the popup
 * it opens, and checks the result. Checks cover pixels of the result art, the background and the
 * sound icon, as well as saved files, toasts, started intents and MediaPlayer states. Before each
 * test a create listener collects every MediaPlayer that Player makes, so a clip's player can be
 * found by its data source. Save and share finish off the main thread, so awaitSave and awaitShare
 * wait for them and then drain the main looper before any assertion.
 */
package com.km.maker.icecream.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prankdesk.lickicecreamprank.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** Player as the launcher starts it, driven through its buttons and popup menus. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	// The placeholder art's colours (src/main/res/drawable) and a point inside each layer's shape.
	static final int CONE1 = Color.rgb(210, 160, 90), CONE3 = Color.rgb(90, 55, 30);
	/**
	 * These are compared as exact ARGB ints with full alpha, so a drawable that is recoloured must
	 * change its constant here.
	 */
	static final int CREAM1 = Color.rgb(255, 140, 180), CREAM6 = Color.rgb(150, 130, 220);
	static final int FRUIT2 = Color.rgb(255, 140, 0), SHAPE4 = Color.rgb(170, 230, 0), TOP3 = Color.rgb(0, 130, 130);
	static final int SHOP = Color.rgb(255, 228, 236), TRUCK = Color.rgb(205, 230, 255), BEACH = Color.rgb(250, 235, 180);

	/**
	 * Filled by the create listener in creation order; mediaPlayer() searches it and the destroy
	 * test checks that every entry has ended.
	 */
	private final List<MediaPlayer> mediaPlayers = new ArrayList<>();
	/**
	 * Kept so that a test can drive the lifecycle itself through pause, stop, restart, resume and
	 * destroy.
	 */
	private ActivityController<Player> controller;
	private Player player;

	@Before
	public void start()
	{
		// Set before setup, so the listener also sees the players that Player makes while it
		// starts.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> mediaPlayers.add(mediaPlayer));
		PlayerStart.registerClips();
		controller = Robolectric.buildActivity(Player.class).setup();
		player = controller.get();
	}

	@Test
	public void startsWithTheFirstConeOverTheShop()
	{
		// (60, 130) lies inside the cone; the corner stays transparent because the layers cover
		// only their shapes.
		assertEquals(CONE1, pixel(60, 130));
		assertEquals(Color.TRANSPARENT, pixel(5, 5));
		assertEquals(SHOP, background());
	}

	@Test
	public void backgroundMenuSetsTheBackground()
	{
		choose("Background", "Icecream Truck");
		assertEquals(TRUCK, background());
	}

	@Test
	public void coneMenuRebuildsOnTheChosenCone()
	{
		choose("Cone", "Cone 3");
		assertEquals(CONE3, pixel(60, 130));
	}

	@Test
	public void fruitMenuAddsTheFruitLayer()
	{
		choose("Fruit", "Fruit 2");
		// The cone is still there, so adding fruit adds a layer and doesn't rebuild without the
		// cone.
		assertEquals(FRUIT2, pixel(45, 60));
		assertEquals(CONE1, pixel(60, 130));
	}

	@Test
	public void decorationMenuAddsTheShapeLayer()
	{
		choose("Decoration", "Decoration 4");
		assertEquals(SHAPE4, pixel(76, 70));
	}

	@Test
	public void creamMenuOffersSixCreams()
	{
		choose("Cream", "Cream 6");
		assertEquals(CREAM6, pixel(60, 70));
	}

	@Test
	public void toppingsStayOverACreamChosenLater()
	{
		choose("Toppings", "Toppings 3");
		choose("Cream", "Cream 1");
		// Toppings chosen first still cover (60, 39) after the cream changes, and the new cream
		// shows below them at (60, 80).
		assertEquals(TOP3, pixel(60, 39));
		assertEquals(CREAM1, pixel(60, 80));
	}

	@Test
	public void saveWritesTheIcecreamOverTheChosenBackground() throws Exception
	{
		choose("Background", "Beach");
		choose("Done", "Save Icecream");
		awaitSave();
		// Without this Toast the same text could not be checked, as the message names the folder,
		// not the file.
		assertEquals("Photo saved as " + imageFolder().getPath() + " (Visible in camera folders)", ShadowToast.getTextOfLatestToast());
		File saved = savedFile();
		// Exactly fourteen digits then .png; savedFile also requires it to be the only file there.
		assertTrue(saved.getName().matches("\\d{14}\\.png"));
		Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(BEACH, picture.getPixel(5, 5));
		// The art is drawn offset by (60, 90) on the background, so result pixel (60, 130) lands
		// at (120, 220), while the transparent corner shows the beach.
		assertEquals(CONE1, picture.getPixel(60 + 60, 90 + 130));
	}

	@Test
	public void shareSendsTheSavedPictureThroughTheFileProvider() throws Exception
	{
		choose("Done", "Share Icecream");
		// Taken right after the click, so the later check is made on the dialog that this share
		// opened.
		Dialog progress = ShadowDialog.getLatestDialog();
		// The wait ends as soon as an activity start has been recorded, or after 500 rounds.
		awaitShare(() -> shadowOf(player).peekNextStartedActivity() != null);
		Intent sent = shadowOf(player).getNextStartedActivity();
		assertFalse(progress.isShowing());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("image/*", sent.getType());
		// Without the read grant the receiving app could not open the content uri.
		assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("Shared via : Icecream Maker https://play.google.com/store/apps/details?id=com.prankdesk.lickicecreamprank",
				sent.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals("com.prankdesk.lickicecreamprank.fileProvider", stream.getAuthority());
		File saved = savedFile();
		try (InputStream in = player.getContentResolver().openInputStream(stream))
		{
			// The bytes behind the uri equal the single saved file, so the share sends that file
			// itself.
			assertArrayEquals(Files.readAllBytes(saved.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void saveThatCannotWriteTheFileShowsNoToast() throws Exception
	{
		// A plain file at the folder's path means the folder can't be made, so the write fails.
		blockImageFolder();
		choose("Done", "Save Icecream");
		awaitSave();
		// A failed save shows no toast at all, not an error toast.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void shareThatCannotWriteTheFileTakesDownTheProgressDialog() throws Exception
	{
		blockImageFolder();
		choose("Done", "Share Icecream");
		Dialog progress = ShadowDialog.getLatestDialog();
		// No activity starts in this case, so the wait ends when the dialog goes away.
		awaitShare(() -> !progress.isShowing());
		assertFalse(progress.isShowing());
		assertNull(shadowOf(player).getNextStartedActivity());
	}

	@Test
	public void soundToggleStopsAndLoopsTheMusicAgainAfterACompletedLoop()
	{
		MediaPlayer music = mediaPlayer(R.raw.play);
		assertTrue(music.isPlaying());
		// 1500 ms is longer than the clip's 1000 ms, so still playing now shows that the music
		// loops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(music.isPlaying());

		player.findViewById(R.id.sound).performClick();
		assertFalse(music.isPlaying());
		// The icon turns red with sound off and green with it back on, both read at (16, 16).
		assertEquals(Color.rgb(210, 50, 50), soundIconPixel());

		player.findViewById(R.id.sound).performClick();
		assertTrue(music.isPlaying());
		assertEquals(Color.rgb(60, 180, 75), soundIconPixel());
	}

	@Test
	public void swipePlaysOnlyWhileSoundIsOn()
	{
		MediaPlayer swipe = mediaPlayer(R.raw.swipe);
		choose("Cone", "Cone 2");
		assertTrue(swipe.isPlaying());
		// 300 ms is longer than the 200 ms swipe clip, so it has stopped and doesn't loop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(swipe.isPlaying());

		player.findViewById(R.id.sound).performClick();
		choose("Cone", "Cone 3");
		// With sound off, a new cone does not start the swipe clip.
		assertFalse(swipe.isPlaying());
	}

	@Test
	public void stopReleasesAndStartTakesBackWakeLockMusicAndFirstConeAndDestroyReleasesTheSounds()
	{
		MediaPlayer music = mediaPlayer(R.raw.play);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		choose("Cone", "Cone 3");
		choose("Cream", "Cream 1");
		// Player.state is static; it is kept here so its bitmaps can be checked after stop.
		PhotoComposition stopped = Player.state;

		controller.pause().stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(music.isPlaying());
		assertTrue(stopped.creamBitmap.isRecycled());
		assertTrue(stopped.resultBitmap.isRecycled());

		controller.restart().resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(music.isPlaying());
		// After the restart the art shows the first cone again, even though Cone 3 was chosen
		// before the stop.
		assertEquals(CONE1, pixel(60, 130));

		controller.pause().stop().destroy();
		// Destroy must have released every player collected since setup, each now in END.
		assertTrue(mediaPlayers.stream().allMatch(m -> shadowOf(m).getState() == ShadowMediaPlayer.State.END));
	}

	@Test
	public void moreAppsLogsItsSelection()
	{
		find(player.getWindow().getDecorView(), "More Apps").performClick();
		assertTrue(ShadowLog.getLogsForTag("KM").stream().anyMatch(log -> log.msg.equals("Select More Apps")));
	}

	/** Clicks a button of the player, then the row of the popup menu that it shows. */
	private void choose(String button, String row)
	{
		find(player.getWindow().getDecorView(), button).performClick();
		// The popup the button just opened is the application's latest; the row is the parent of
		// the title text, and that row takes the click.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((View) find(popup.getContentView(), row).getParent()).performClick();
		// Choosing a row must also close the popup.
		assertFalse(popup.isShowing());
	}

	static View find(View root, String text)
	{
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText matches case-insensitive substrings, so the filter keeps only the
		// exact text; get() throws if there is none.
		return found.stream().filter(view -> ((TextView) view).getText().toString().equals(text)).findFirst().get();
	}

	private int pixel(int x, int y)
	{
		// Coordinates are in the result bitmap, not on screen.
		return ((BitmapDrawable) ((ImageView) player.findViewById(R.id.resultart)).getDrawable()).getBitmap().getPixel(x, y);
	}

	private int background()
	{
		return ((BitmapDrawable) player.findViewById(R.id.container_photo).getBackground()).getBitmap().getPixel(5, 5);
	}

	private int soundIconPixel()
	{
		return ((BitmapDrawable) ((ImageView) player.findViewById(R.id.sound)).getDrawable()).getBitmap().getPixel(16, 16);
	}

	private MediaPlayer mediaPlayer(int clip)
	{
		// Matches the recorded data source against the key from PlayerStart.clip; get() throws if
		// Player made no player for that clip.
		return mediaPlayers.stream().filter(m -> shadowOf(m).getDataSource().equals(PlayerStart.clip(clip))).findFirst().get();
	}

	private File imageFolder()
	{
		// The same path that the save toast names.
		return new File(Environment.getExternalStorageDirectory() + player.getString(R.string.image_path));
	}

	/** Waits for the save task's background write, then runs its result on the main looper. */
	private void awaitSave() throws Exception
	{
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this no-op runs only after the
		// save task queued before it, and get() blocks until then.
		FutureTask<Void> afterSave = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(afterSave);
		afterSave.get();
		// Runs whatever the save task posted back to the main looper, such as its toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the share thread has done what done checks, then runs what it posted to the main looper. */
	private void awaitShare(BooleanSupplier done) throws Exception
	{
		// Polls up to 500 times at 10 ms, about five seconds, draining the main looper each round;
		// running out does not fail, so the assertions that follow do.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Runs anything posted after the last poll passed.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Puts a file where the image folder belongs, so that the folder can't be made. */
	private void blockImageFolder() throws Exception
	{
		// The parents must exist before createNewFile can succeed, and the assert confirms the
		// blocking file was made.
		imageFolder().getParentFile().mkdirs();
		assertTrue(imageFolder().createNewFile());
	}

	private File savedFile()
	{
		File[] files = imageFolder().listFiles();
		// Fails if the save wrote no file or more than one.
		assertEquals(1, files.length);
		return files[0];
	}
}

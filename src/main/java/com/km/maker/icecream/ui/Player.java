/*
 * Runs the ice cream maker screen. It shows a banner ad, builds one popup menu per choice and
 * keeps the chosen layers in the static PhotoComposition. Each layer menu decodes the picked image
 * into that composition, recomposes it and shows the result. The background menu changes the photo
 * container's background and the type used for rendering. The done menu saves or shares a PNG of
 * the composition centred on that background. onStart creates a fresh composition and starts
 * looping music, and onStop frees both.
 */
package com.km.maker.icecream.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.km.audio.SoundPlayer;
import com.prankdesk.lickicecreamprank.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Player extends Activity
{
	/**
	 * Static, so it outlives this activity instance. It is replaced in every onStart, and the menu
	 * listeners assume onStart has already run.
	 */
	public static PhotoComposition state;

	private ActionPopup backMenu = null;
	private ActionPopup coneMenu = null;
	private ActionPopup fruitMenu = null;
	private ActionPopup decorationMenu = null;
	private ActionPopup creamMenu = null;
	private ActionPopup toppingMenu = null;
	private ActionPopup doneMenu = null;

	private Handler handler = new Handler();

	/**
	 * Instance copy of the chosen background id, read by renderPhoto. Unlike the composition, it
	 * survives onStop.
	 */
	private int selectedType = 1;

	private PowerManager.WakeLock wakeLock;

	private ImageView resultView;
	private ImageView soundIcon;
	/**
	 * Set true in onStart; it gates the swipe sound and decides which way onSound toggles the
	 * music.
	 */
	private boolean soundOn;

	private AdView adView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.player);

		// Gets the ad view defined in the layout
		adView = findViewById(R.id.adView);

		// Request for Ads
		AdRequest adRequest = new AdRequest.Builder().build();

		// Load ads into Banner Ads
		adView.loadAd(adRequest);

		resultView = findViewById(R.id.resultart);
		soundIcon = findViewById(R.id.sound);

		// Back Menu for selecting the background
		backMenu = new ActionPopup(this, 1);
		// The ids here are the background types 1 to 3 that the listener and renderPhoto branch
		// on.
		backMenu.addItem(new MenuItem(1, "Icecream Shop", this.getResources().getDrawable(R.drawable.icecreamic)));
		backMenu.addItem(new MenuItem(2, "Icecream Truck", this.getResources().getDrawable(R.drawable.truckic)));
		backMenu.addItem(new MenuItem(3, "Beach", this.getResources().getDrawable(R.drawable.beachic)));
		backMenu.setItemListener(new ActionPopup.ItemSelectListener()
		{
			@Override
			public void onItemSelected(ActionPopup popup, int index, int itemId)
			{
				final MenuItem item = backMenu.getItem(index);

				LinearLayout linearLayout = findViewById(R.id.container_photo);
				selectedType = item.getItemId();
				// The static copy stores the type in PhotoComposition too, but renderPhoto reads
				// only the instance field.
				PhotoComposition.selectedType = item.getItemId();
				if (item.getItemId() == 1)
				{
					linearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.icecreamback));
				}
				else if (item.getItemId() == 2)
				{
					linearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.truck));
				}
				else if (item.getItemId() == 3)
				{
					linearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.beach));
				}

				playSwipeSound();
			}
		});

		// Cone Menu
		coneMenu = new ActionPopup(this, 1);
		coneMenu.addItem(new MenuItem(0, "Cone 1", this.getResources().getDrawable(R.drawable.c1)));
		coneMenu.addItem(new MenuItem(1, "Cone 2", this.getResources().getDrawable(R.drawable.c2)));
		coneMenu.addItem(new MenuItem(2, "Cone 3", this.getResources().getDrawable(R.drawable.c3)));
		coneMenu.addItem(new MenuItem(3, "Cone 4", this.getResources().getDrawable(R.drawable.c4)));
		// Indexed by item id, so the coneMenu ids 0 to 3 must stay aligned with these four
		// entries.
		final int[] coneIds =
		{
				R.drawable.cone1, R.drawable.cone2, R.drawable.cone3, R.drawable.cone4
		};
		coneMenu.setItemListener(new ActionPopup.ItemSelectListener()
		{
			@Override
			public void onItemSelected(ActionPopup popup, int index, int itemId)
			{
				final MenuItem item = coneMenu.getItem(index);
				Log.v("KM", "Position :" + index);
				// index is the row position, while the bitmap lookup below uses the item id. They
				// are equal here because ids 0 to 3 were added in order.
				state.selectedIndex = index;
				// The old cone is recycled before the new decode replaces it. compose then builds
				// a fresh result, and the view is pointed at that result.
				if (state.coneBitmap != null)
				{
					state.coneBitmap.recycle(); // hint GC to cleanup
				}
				state.coneBitmap = BitmapFactory.decodeResource(getResources(), coneIds[item.getItemId()]);
				state.compose();
				resultView.setImageBitmap(state.resultBitmap);
				playSwipeSound();
			}
		});

		// Fruit Menu
		fruitMenu = new ActionPopup(this, 1);
		fruitMenu.addItem(new MenuItem(0, "Fruit 1", this.getResources().getDrawable(R.drawable.f1)));
		fruitMenu.addItem(new MenuItem(1, "Fruit 2", this.getResources().getDrawable(R.drawable.f2)));
		fruitMenu.addItem(new MenuItem(2, "Fruit 3", this.getResources().getDrawable(R.drawable.f3)));
		fruitMenu.addItem(new MenuItem(3, "Fruit 4", this.getResources().getDrawable(R.drawable.f4)));
		// Same id-indexed scheme as coneIds: fruit ids 0 to 3 select these four entries.
		final int[] fruitIds =
		{
				R.drawable.fruit1, R.drawable.fruit2, R.drawable.fruit3, R.drawable.fruit4
		};
		fruitMenu.setItemListener(new ActionPopup.ItemSelectListener()
		{
			@Override
			public void onItemSelected(ActionPopup popup, int index, int itemId)
			{
				final MenuItem item = fruitMenu.getItem(index);
				if (state.fruitBitmap != null)
				{
					state.fruitBitmap.recycle(); // hint GC to cleanup
				}
				state.fruitBitmap = BitmapFactory.decodeResource(getResources(), fruitIds[item.getItemId()]);
				state.compose();
				resultView.setImageBitmap(state.resultBitmap);
				playSwipeSound();
			}
		});

		// Decoration Menu
		decorationMenu = new ActionPopup(this, 1);
		decorationMenu.addItem(new MenuItem(0, "Decoration 1", this.getResources().getDrawable(R.drawable.s1)));
		decorationMenu.addItem(new MenuItem(1, "Decoration 2", this.getResources().getDrawable(R.drawable.s2)));
		decorationMenu.addItem(new MenuItem(2, "Decoration 3", this.getResources().getDrawable(R.drawable.s3)));
		decorationMenu.addItem(new MenuItem(3, "Decoration 4", this.getResources().getDrawable(R.drawable.s4)));
		final int[] shapeIds =
		{
				R.drawable.shape1, R.drawable.shape2, R.drawable.shape3, R.drawable.shape4
		};
		decorationMenu.setItemListener(new ActionPopup.ItemSelectListener()
		{
			@Override
			public void onItemSelected(ActionPopup popup, int index, int itemId)
			{
				final MenuItem item = decorationMenu.getItem(index);
				if (state.shapeBitmap != null)
				{
					state.shapeBitmap.recycle(); // hint GC to cleanup
				}
				state.shapeBitmap = BitmapFactory.decodeResource(getResources(), shapeIds[item.getItemId()]);
				state.compose();
				resultView.setImageBitmap(state.resultBitmap);
				playSwipeSound();
			}
		});

		// Cream menu
		creamMenu = new ActionPopup(this, 1);
		creamMenu.addItem(new MenuItem(0, "Cream 1", this.getResources().getDrawable(R.drawable.cr1)));
		creamMenu.addItem(new MenuItem(1, "Cream 2", this.getResources().getDrawable(R.drawable.cr2)));
		creamMenu.addItem(new MenuItem(2, "Cream 3", this.getResources().getDrawable(R.drawable.cr3)));
		creamMenu.addItem(new MenuItem(3, "Cream 4", this.getResources().getDrawable(R.drawable.cr4)));
		creamMenu.addItem(new MenuItem(4, "Cream 5", this.getResources().getDrawable(R.drawable.cr5)));
		creamMenu.addItem(new MenuItem(5, "Cream 6", this.getResources().getDrawable(R.drawable.cr6)));
		// Six entries, matching the six cream items with ids 0 to 5.
		final int[] creamIds =
		{
				R.drawable.cream1, R.drawable.cream2, R.drawable.cream3, R.drawable.cream4, R.drawable.cream5, R.drawable.cream6
		};
		creamMenu.setItemListener(new ActionPopup.ItemSelectListener()
		{
			@Override
			public void onItemSelected(ActionPopup popup, int index, int itemId)
			{
				final MenuItem item = creamMenu.getItem(index);
				if (state.creamBitmap != null)
				{
					state.creamBitmap.recycle(); // hint GC to cleanup
				}
				state.creamBitmap = BitmapFactory.decodeResource(getResources(), creamIds[item.getItemId()]);
				state.compose();
				resultView.setImageBitmap(state.resultBitmap);
				playSwipeSound();
			}
		});

		// Toppings menu
		toppingMenu = new ActionPopup(this, 1);
		toppingMenu.addItem(new MenuItem(0, "Toppings 1", this.getResources().getDrawable(R.drawable.t1)));
		toppingMenu.addItem(new MenuItem(1, "Toppings 2", this.getResources().getDrawable(R.drawable.t2)));
		toppingMenu.addItem(new MenuItem(2, "Toppings 3", this.getResources().getDrawable(R.drawable.t3)));
		toppingMenu.addItem(new MenuItem(3, "Toppings 4", this.getResources().getDrawable(R.drawable.t4)));
		final int[] toppingIds =
		{
				R.drawable.top1, R.drawable.top2, R.drawable.top3, R.drawable.top4
		};
		toppingMenu.setItemListener(new ActionPopup.ItemSelectListener()
		{
			@Override
			public void onItemSelected(ActionPopup popup, int index, int itemId)
			{
				final MenuItem item = toppingMenu.getItem(index);
				if (state.toppingBitmap != null)
				{
					state.toppingBitmap.recycle(); // hint GC to cleanup
				}
				state.toppingBitmap = BitmapFactory.decodeResource(getResources(), toppingIds[item.getItemId()]);
				state.compose();
				resultView.setImageBitmap(state.resultBitmap);
				playSwipeSound();
			}
		});

		// Done Popup
		doneMenu = new ActionPopup(this, 1);
		doneMenu.addItem(new MenuItem(0, "Save Icecream", this.getResources().getDrawable(R.drawable.save)));
		doneMenu.addItem(new MenuItem(1, "Share Icecream", this.getResources().getDrawable(R.drawable.share)));
		doneMenu.setItemListener(new ActionPopup.ItemSelectListener()
		{
			@Override
			public void onItemSelected(ActionPopup popup, int index, int itemId)
			{
				final MenuItem item = doneMenu.getItem(index);
				// Id 0 saves; any other id shares.
				if (item.getItemId() == 0)
				{
					savePhoto();
				}
				else
				{
					sharePhoto();
				}
				playSwipeSound();
			}
		});

		// try to load the sounds
		try
		{
			// Each sound is created in its own try, so a failure leaves only that field null.
			// Later calls on it sit in try blocks that swallow the resulting exception.
			playSound = createSound(R.raw.play);
		}
		catch (Throwable e)
		{
			Log.i("KM", "Error Creating Sounds", e);
		}
		try
		{
			swipeSound = createSound(R.raw.swipe);
		}
		catch (Throwable e1)
		{
			Log.i("KM", "Error Creating Sounds", e1);
		}

		// Enable wake lock so that screen won't auto turn off
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here, but held only between onStart and onStop.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Make Icecream");
	}

	/**
	 * Only logs the tap.
	 */
	public void moreApps(View view)
	{
		Log.v("KM", "Select More Apps");
	}

	SoundPlayer playSound;
	SoundPlayer swipeSound;

	protected SoundPlayer createSound(int resourceId)
	{
		return new SoundPlayer(this, resourceId);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Acquire wake lock to keep the screen on
		if (!wakeLock.isHeld())
			wakeLock.acquire();

		// Update state
		state = new PhotoComposition();
		// A new composition always starts from cone1 with no other layers, so layer choices made
		// before onStop are not kept.
		state.coneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cone1);
		state.compose();
		resultView.setImageBitmap(state.resultBitmap);

		// Play sound
		soundOn = true;
		try
		{
			// Play looping sound
			playSound.playLooping();
		}
		catch (Exception e3)
		{
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Release the wake lock

		if (wakeLock.isHeld())
			wakeLock.release();

		try
		{
			// recycleAll frees each layer that is set. The catch lets the sound cleanup below
			// still run.
			state.recycleAll();
		}
		catch (Exception e)
		{
		} // free up states
		try
		{
			// pause clears the playing flag first, so the following stop skips its own pause. stop
			// then only clears the flag that makes the clip repeat.
			playSound.pause();
		}
		catch (Exception e2)
		{
		}
		try
		{
			playSound.stop();
		}
		catch (Exception e1)
		{
		}
	}

	/**
	 * Each of these click handlers opens one menu anchored at the tapped view, so the popup is
	 * placed beside it.
	 */
	public void onBack(View view)
	{
		backMenu.show(view);
	}

	public void onDone(View view)
	{
		// Show done Popup
		doneMenu.show(view);
	}

	public void onCrown(View view)
	{
		// Show toppings menu
		toppingMenu.show(view);
	}

	public void onSkins(View view)
	{
		// Show cone popup
		coneMenu.show(view);
	}

	public void onDress(View view)
	{
		// Show fruit popup
		fruitMenu.show(view);
	}

	public void onEye(View view)
	{
		// Show decoration menu
		decorationMenu.show(view);
	}

	public void onStyle(View view)
	{
		// Show cream popup
		creamMenu.show(view);
	}

	// utils

	public void savePhoto()
	{
		// The file is written off the main thread in doInBackground. onPostExecute runs back on
		// the main thread and shows the toast.
		new AsyncTask<Void, Void, File>()
		{
			@Override
			protected File doInBackground(Void... voids)
			{
				return saveInBackground(voids);
			}

			@Override
			protected void onPostExecute(File result)
			{
				showSaved(result);
			}

			protected File saveInBackground(Void... voids)
			{
				try
				{
					// An IOException is logged and null is returned, which showSaved treats as no
					// message.
					return writePhotoFile();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				return null;
			}

			protected void showSaved(File result)
			{
				// Reports the folder containing the file, not the file name. A failed save shows no
				// toast.
				if (result != null)
					Toast.makeText(Player.this, "Photo saved as " + result.getParent() + " (Visible in camera folders)", Toast.LENGTH_LONG).show();
				super.onPostExecute(result);
			}

		}.execute();
	}

	public void sharePhoto()
	{
		try
		{
			// The dialog stays up while a plain thread writes the file, and is dismissed on both
			// success and IOException.
			final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Saving. Please wait...", true);
			progressDialog.show();
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						final File result = writePhotoFile();
						progressDialog.dismiss();
						try
						{
							Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							// getUriForFile needs the authority of a FileProvider declared for the
							// app, here the package name plus .fileProvider. The content URI plus
							// the read grant lets the receiving app open the file.
							Uri contentUri = FileProvider.getUriForFile(Player.this, getApplicationContext().getPackageName() + ".fileProvider", result);

							shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_activity_shared_via_app_prefix) + " : " + getString(R.string.app_name) + " "
									+ "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
							shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
							shareIntent.setType("image/*");
							startActivity(shareIntent);

						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

					}
					catch (IOException e)
					{
						progressDialog.dismiss();
						e.printStackTrace();
					}
				}
			}).start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private File writePhotoFile() throws IOException
	{
		// The image_path string is joined with no separator added, so it must begin and end with
		// one for the file to land inside that folder.
		final String result = Environment.getExternalStorageDirectory().toString() + getString(R.string.image_path) + createFileName();
		Log.v("KM", "File Path:" + result);
		final File file = new File(result);
		// Creates any missing folders; if the folder still cannot be made, opening the stream
		// below throws an IOException.
		file.getParentFile().mkdirs();
		final FileOutputStream stream = new FileOutputStream(file);
		Bitmap bitmap = renderPhoto();
		// PNG is lossless, so the quality value 90 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
		stream.close();
		return file;
	}

	public static String createFileName()
	{
		// Names have one-second resolution. Two saves in the same second get the same 14-digit
		// name, and the later write replaces the earlier file.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateString = formatter.format(new Date());
		return dateString + ".png";
	}

	public Bitmap renderPhoto()
	{
		Bitmap backBitmap = null;

		// Type 1 picks icecreamback and 2 picks truck; any other value, including 3, falls through
		// to beach.
		if (selectedType == 1)
			backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icecreamback);
		else if (selectedType == 2)
		{
			backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.truck);
		}
		else
		{
			backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.beach);
		}
		// A same-size scale followed by a mutable ARGB_8888 copy, so the Canvas below can draw on
		// it.
		Bitmap result = Bitmap.createScaledBitmap(backBitmap, backBitmap.getWidth(), backBitmap.getHeight(), false);
		result = result.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		canvas.save();
		// Centres the composition using integer division. A 720x1280 background and a 400x600
		// composition give an offset of (160, 340). A composition larger than the background gets
		// a negative offset and is cropped on both sides.
		canvas.translate((backBitmap.getWidth() - state.resultBitmap.getWidth()) / 2, (backBitmap.getHeight() - state.resultBitmap.getHeight()) / 2);
		canvas.drawBitmap(state.resultBitmap, new Matrix(), null);
		canvas.restore();
		return result;
	}

	private void playSwipeSound()
	{
		try
		{
			if (soundOn)
			{
				// play returns early while the swipe is still sounding, so rapid taps do not
				// restart it. The completion listener clears the playing flag for the next tap.
				swipeSound.play();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Toggles the music and its icon. soundOn flips only at the end, so each branch tests the old
	 * value. Turning off pauses and then stops, as in onStop; turning on starts looping again from
	 * where the clip paused.
	 */
	public void onSound(View view)
	{
		if (soundOn)
		{
			soundIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.off));
			try
			{
				playSound.pause();
			}
			catch (Exception e2)
			{
			}
			try
			{
				playSound.stop();
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			soundIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.on));
			try
			{
				playSound.playLooping();
			}
			catch (Exception e)
			{
			}
		}
		soundOn = !soundOn;
	}

	/**
	 * Called when leaving the activity
	 */
	@Override
	public void onPause()
	{
		// The ad view pauses before the activity pauses and resumes after the activity resumes.
		if (adView != null)
		{
			adView.pause();
		}

		super.onPause();
	}

	/**
	 * Called when returning to the activity
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		if (adView != null)
		{
			adView.resume();
		}
	}

	/**
	 * Called before the activity is destroyed
	 */
	@Override
	public void onDestroy()
	{
		// Destroy the AdView.
		if (adView != null)
		{
			adView.destroy();
		}
		try
		{
			// A sound whose creation failed is null here. Each release has its own try, so the
			// other sound is still released.
			playSound.release();
		}
		catch (Exception e)
		{
		}
		try
		{
			swipeSound.release();
		}
		catch (Exception e1)
		{
		}

		super.onDestroy();
	}
}

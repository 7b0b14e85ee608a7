/*
 * Tests ActionPopup with three items, the second without an icon, over a Player that Robolectric
 * has set up. Each test reads the popup's contentView and popupWindow fields directly. The item
 * listener records every selection into selected, so a test can check what a click handed on. The
 * tests cover the row layout and click handling, where the popup is placed against its anchor, and
 * which touches dismiss it.
 */
package com.km.maker.icecream.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prankdesk.lickicecreamprank.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** ActionPopup shown over a started Player, horizontal (0) as Player's menus never are. */
@RunWith(RobolectricTestRunner.class)
public class ActionPopupTest
{
	private Player player;
	private ActionPopup popup;
	/**
	 * Each entry is {position, itemId} as the listener got them; JUnit makes a new instance per
	 * test, so the list starts empty.
	 */
	private final List<int[]> selected = new ArrayList<>();

	@Before
	public void start()
	{
		player = Robolectric.buildActivity(Player.class).setup().get();
		popup = new ActionPopup(player, 0);
		popup.addItem(new MenuItem(10, "One", player.getDrawable(R.drawable.c1)));
		// A null drawable must hide this row's icon; the first test checks that on child 2.
		popup.addItem(new MenuItem(20, "Two", null));
		popup.addItem(new MenuItem(30, "Three", player.getDrawable(R.drawable.c3)));
		popup.setItemListener((shown, position, itemId) -> selected.add(new int[] { position, itemId }));
	}

	@Test
	public void horizontalRowsAreSeparatedAndAClickHandsOnPositionAndId()
	{
		LinearLayout tracks = popup.contentView.findViewById(R.id.tracks);
		assertEquals(LinearLayout.HORIZONTAL, tracks.getOrientation());
		// Three rows with a separator between each pair make five children, so the rows are
		// children 0, 2 and 4.
		assertEquals(5, tracks.getChildCount());
		assertEquals("Three", ((TextView) tracks.getChildAt(4).findViewById(R.id.tv_title)).getText().toString());
		assertEquals(View.GONE, tracks.getChildAt(2).findViewById(R.id.iv_icon).getVisibility());

		// Shown first, so the closing check below starts from a window that was really showing.
		popup.show(player.findViewById(R.id.sound));
		tracks.getChildAt(4).performClick();
		// Position 2 is the item's index among items, not its child index 4; 30 is the id it was
		// added with.
		assertArrayEquals(new int[] { 2, 30 }, selected.get(0));
		assertFalse(popup.popupWindow.isShowing());
	}

	@Test
	public void showsBelowAnAnchorWithRoomBelowAndAboveOneWithRoomAbove()
	{
		View top = player.findViewById(R.id.sound);
		popup.show(top);
		assertEquals(View.VISIBLE, popup.contentView.findViewById(R.id.arrow_up).getVisibility());
		assertEquals(View.INVISIBLE, popup.contentView.findViewById(R.id.arrow_down).getVisibility());
		// The sound button sits near the top, so the window starts exactly at the anchor's bottom
		// edge on screen.
		assertEquals(screenTop(top) + top.getHeight(), windowY());
		popup.dismiss();

		// Done sits near the bottom, so there is no room below and the window must open above it.
		View bottom = PlayerTest.find(player.getWindow().getDecorView(), "Done");
		popup.show(bottom);
		assertEquals(View.VISIBLE, popup.contentView.findViewById(R.id.arrow_down).getVisibility());
		assertEquals(View.INVISIBLE, popup.contentView.findViewById(R.id.arrow_up).getVisibility());
		assertTrue(windowY() < screenTop(bottom));
	}

	@Test
	public void aTouchOutsideDismissesAndOneInsidePassesThrough()
	{
		popup.show(player.findViewById(R.id.sound));
		// Drains pending main-looper work before touches reach the popup's window.
		shadowOf(Looper.getMainLooper()).idle();
		// The content's root view belongs to the popup's own window, so it gets that window's
		// touches.
		View window = popup.contentView.getRootView();

		// A down at (5, 5) falls inside the window, so the popup stays up.
		window.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertTrue(popup.popupWindow.isShowing());
		window.dispatchTouchEvent(touch(MotionEvent.ACTION_OUTSIDE));
		assertFalse(popup.popupWindow.isShowing());
	}

	private static MotionEvent touch(int action)
	{
		// Down and event time are the same, meta state 0, and (5, 5) lies near the window's
		// top-left corner.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0);
	}

	private static int screenTop(View view)
	{
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location[1];
	}

	private int windowY()
	{
		// The root view's params are the window's WindowManager.LayoutParams, whose y is where
		// PopupWindow placed it.
		return ((WindowManager.LayoutParams) popup.contentView.getRootView().getLayoutParams()).y;
	}
}

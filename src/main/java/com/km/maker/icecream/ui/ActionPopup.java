/*
 * Builds a popup menu of icon-and-title rows, laid out horizontally or vertically, on the popup
 * window held by BasePopup. Callers add MenuItem rows, set listeners, then call show with an
 * anchor view. show measures the content, places it beside the anchor and points an arrow at the
 * anchor. A row click reports its index and item id to the ItemSelectListener and then dismisses;
 * other dismissals go to the DismissListener.
 */
package com.km.maker.icecream.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prankdesk.lickicecreamprank.R;

import java.util.ArrayList;
import java.util.List;

public class ActionPopup extends BasePopup implements PopupWindow.OnDismissListener {
	/**
	 * Kept in insertion order so a row's position equals its index here, which getItem and the
	 * click handler rely on.
	 */
	private List<MenuItem> items = new ArrayList<MenuItem>();

	// 0 is horizontal, anything else vertical
	private int orientation;

	private View rootView;
	private ImageView arrowUp;
	private ImageView arrowDown;
	private LayoutInflater inflater;
	private ViewGroup trackContainer;
	private ScrollView scroller;

	/**
	 * Listener that is called when this popup window is dismissed.
	 */
	private DismissListener dismissListener;
	private ItemSelectListener itemListener;
	/**
	 * Set just before a row click dismisses the popup, so onDismiss can tell that case from an
	 * outside touch; show resets it.
	 */
	private boolean dismissOnClick;
	/**
	 * Measured on the first show and reused after that, so rows added later do not change it.
	 */
	private int cachedWidth = 0;
	/**
	 * trackCount counts the container's child views, separators included, and is the insert index
	 * for the next view; itemCount counts rows only.
	 */
	private int spacing, trackCount, itemCount;

	public ActionPopup(Context context, int orientation) {
		super(context);
		this.orientation = orientation;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (this.orientation == 0) {
			inflateLayout(R.layout.popup_horizontal);
		} else {
			inflateLayout(R.layout.popup_vertical);
		}

		spacing = 5;
		itemCount = 0;
		popupWindow.setOnDismissListener(this);
	}

	public MenuItem getItem(int index) {
		return items.get(index);
	}

	/**
	 * Looks up the tracks, both arrows and the scroller, so both popup layouts must define all
	 * four ids.
	 */
	public void inflateLayout(int layoutId) {
		rootView = inflater.inflate(layoutId, null);
		trackContainer = rootView.findViewById(R.id.tracks);
		arrowDown = rootView.findViewById(R.id.arrow_down);
		arrowUp = rootView.findViewById(R.id.arrow_up);
		scroller = rootView.findViewById(R.id.scroller);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// assign the contents to the base popup
		setContentView(rootView);
	}

	public void setItemListener(ItemSelectListener listener) {
		itemListener = listener;
	}

	public void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}

	public void addItem(MenuItem item) {
		items.add(item);
		String actionTitle = item.getTitle();
		Drawable icon = item.getIcon();
		View container;
		if (orientation == 0) {
			container = inflater.inflate(R.layout.action_item_horizontal, null);
		} else {
			container = inflater.inflate(R.layout.action_item_vertical, null);
		}

		ImageView imageView = container.findViewById(R.id.iv_icon);
		TextView textView = container.findViewById(R.id.tv_title);

		if (icon != null)
			imageView.setImageDrawable(icon);
		else
			imageView.setVisibility(View.GONE);

		if (actionTitle != null)
			textView.setText(actionTitle);
		else
			textView.setVisibility(View.GONE);

		// Captured per row: the third row added gets position 2, however many separators come
		// before it.
		final int position = itemCount;
		final int itemId = item.getItemId();
		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (itemListener != null) {
					itemListener.onItemSelected(ActionPopup.this, position, itemId);
				}
				if (!getItem(position).isChecked()) {
					dismissOnClick = true;
					dismiss();
				}
			}

		});

		container.setFocusable(true);
		container.setClickable(true);

		// In horizontal menus every row but the first gets a separator before it. For a third row
		// the container already holds row, separator, row, so the separator goes in at 3 and the
		// row at 4.
		if ((orientation == 0) && (itemCount != 0)) {
			View separator = inflater.inflate(R.layout.horiz_separator, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			separator.setLayoutParams(params);
			separator.setPadding(5, 0, 5, 0);
			trackContainer.addView(separator, trackCount);
			trackCount++;
		}

		trackContainer.addView(container, trackCount);
		itemCount++;
		trackCount++;
	}

	public void show(View anchor) {
		configureWindow();

		dismissOnClick = false;

		int xPos, yPos, arrowPos;

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
		rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int rootHeight = rootView.getMeasuredHeight();
		if (cachedWidth == 0)
			cachedWidth = rootView.getMeasuredWidth();

		// Get Window Width and Height
		final int windowWidth = windowManager.getDefaultDisplay().getWidth();
		final int windowHeight = windowManager.getDefaultDisplay().getHeight();
		int rootWidth = cachedWidth;
		// When menu overflows from right border
		if ((anchorRect.left + rootWidth) > windowWidth) {
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
			xPos = (xPos < 0) ? 0 : xPos;

			arrowPos = anchorRect.centerX() - xPos;
		} else // menu fits within the right border
		{
			// An anchor wider than the menu gets the menu centred on it; otherwise the left edges
			// line up.
			if (anchor.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}

			arrowPos = anchorRect.centerX() - xPos;
		}
		// The menu goes on whichever side of the anchor has more room; a tie puts it below.
		boolean onTop = (anchorRect.top > windowHeight - anchorRect.bottom);

		if (onTop) {
			// If the menu is taller than the room above, it is pinned near the top. The scroller
			// height is then cut to that room minus the anchor height.
			if (rootHeight > anchorRect.top) {
				yPos = 15;
				ViewGroup.LayoutParams l = scroller.getLayoutParams();
				l.height = anchorRect.top - anchor.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;
			if (rootHeight > (windowHeight - anchorRect.bottom)) {
				ViewGroup.LayoutParams l = scroller.getLayoutParams();
				l.height = windowHeight - anchorRect.bottom;
			}
		}

		showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), arrowPos);
		measureArrow(windowWidth, anchorRect.centerX(), onTop);
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	private void measureArrow(int displayWidth, int anchorX, boolean onTop) {
		int arrowWidth = arrowUp.getMeasuredWidth() / 2;
	}

	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow = (whichArrow == R.id.arrow_up) ? arrowUp : arrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? arrowDown : arrowUp;
		// Both arrows use the up arrow's width. The margin centres the arrow on requestedX, for
		// example 250 - 20/2 = 240 for a 20-wide arrow.
		final int arrowWidth = arrowUp.getMeasuredWidth();
		showArrow.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
		param.leftMargin = requestedX - arrowWidth / 2;
		hideArrow.setVisibility(View.INVISIBLE);
	}

	public interface ItemSelectListener {
		public void onItemSelected(ActionPopup popup, int index, int itemId);
	}

	@Override
	public void onDismiss() {
		// Only dismissals that did not come from a row click, such as an outside touch, reach the
		// dismiss listener.
		if (!dismissOnClick) {
			if (dismissListener != null) {
				dismissListener.onDismissed();
			}
		}
	}

	/**
	 * Listener used to notify when the popup window is dismissed.
	 */
	public interface DismissListener {
		void onDismissed();
	}
}

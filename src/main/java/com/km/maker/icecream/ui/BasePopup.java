/*
 * Holds one PopupWindow and its content view for subclasses, and closes the popup when a touch
 * lands outside it. A subclass calls setContentView, then configureWindow before each show.
 * configureWindow runs the onPrepare hook and then sets the size, background and touch options.
 */
package com.km.maker.icecream.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {
	protected Context context;
	protected WindowManager windowManager;
	protected View contentView;
	protected PopupWindow popupWindow;
	protected Drawable background = null;

	public BasePopup(Context context) {
		this.context = context;

		popupWindow = new PopupWindow(context);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_OUTSIDE only arrives because configureWindow makes the window
				// outside-touchable. Returning true marks the touch as handled.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}

				return false;
			}
		});

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	protected void configureWindow() {
		// Throws before any window setting changes when no content view has been set.
		if (contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		onPrepare();
		if (background == null)
			// this is required for the popup to be dismissed automatically
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		else
			popupWindow.setBackgroundDrawable(background);
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(contentView);
	}

	public void setContentView(View root) {
		contentView = root;
		popupWindow.setContentView(root);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	/**
	 * Empty hooks for subclasses; of the two, only onPrepare is called here, from configureWindow.
	 */
	protected void onDismiss() {}
	protected void onPrepare() {}

}

/*
 * Holds a menu row's title, icon, numeric id and checked flag for ActionPopup. Nothing here sets
 * checked, so it stays false. The no-argument constructor gives id -1 with no title or icon.
 */
package com.km.maker.icecream.ui;

import android.graphics.drawable.Drawable;

public class MenuItem {
	private String title;
	private Drawable icon;
	private int itemId= -1;
	private boolean checked;
	

	public MenuItem(int itemId, String title, Drawable icon) {
		super();
		this.title = title;
		this.icon = icon;
		this.itemId = itemId;
	}

	public MenuItem() {
		this(-1, null, null);
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public int getItemId() {
		return itemId;
	}

	public boolean isChecked() {
		return checked;
	}

}

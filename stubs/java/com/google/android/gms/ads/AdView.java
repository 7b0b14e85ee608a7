// Stand-in for the ads SDK's banner view, which is not served and not rebuilt here: a plain view
// that the player layout inflates, with only the members that Player calls. It loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {}

	/**
	 * Empty here, unlike the SDK's AdView, whose pause pauses the ad's extra processing.
	 */
	public void pause() {}

	public void resume() {}

	public void destroy() {}
}

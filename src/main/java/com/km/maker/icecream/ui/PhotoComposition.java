/*
 * Layers optional cream, fruit, shape and topping bitmaps over a required cone bitmap to make one
 * result bitmap, and frees them all on request. Callers set the layer fields and then call
 * compose, which first recycles the previous result.
 */
package com.km.maker.icecream.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class PhotoComposition {
	public static int selectedType = 1;
	public Bitmap coneBitmap;
	public Bitmap fruitBitmap;
	public Bitmap shapeBitmap;
	public Bitmap creamBitmap;
	public Bitmap toppingBitmap;
	public Bitmap resultBitmap;

	public int selectedIndex = 0;

	public void compose() {

		if (resultBitmap != null)
			resultBitmap.recycle();

		resultBitmap = Bitmap.createScaledBitmap(coneBitmap, coneBitmap.getWidth(), coneBitmap.getHeight(), false);
		// The copy is a mutable ARGB_8888 bitmap, which Canvas needs in order to draw onto it.
		resultBitmap = resultBitmap.copy(Bitmap.Config.ARGB_8888, true);

		// The order sets the stacking: each layer is drawn unscaled at the top-left corner over
		// the ones before it, so toppings end up on top.
		if (creamBitmap != null)
			drawLayer(creamBitmap);
		if (fruitBitmap != null)
			drawLayer(fruitBitmap);
		if (shapeBitmap != null)
			drawLayer(shapeBitmap);
		if (toppingBitmap != null)
			drawLayer(toppingBitmap);
	}

	private void drawLayer(Bitmap bitmap) {
		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawBitmap(bitmap, new Matrix(), null);
	}

	public void recycleAll() {
		coneBitmap.recycle();
		if (fruitBitmap != null)
			fruitBitmap.recycle();
		if (shapeBitmap != null)
			shapeBitmap.recycle();
		if (creamBitmap != null)
			creamBitmap.recycle();
		if (toppingBitmap != null)
			toppingBitmap.recycle();
		if (resultBitmap != null)
			resultBitmap.recycle();
	}
}

package com.taltero;

import android.graphics.Bitmap;

/**
 * Receives the new source image each time TalteroView loads one.
 */
public interface OnBitmapChange {
	public void OnChange(Bitmap sourceBmp);
}

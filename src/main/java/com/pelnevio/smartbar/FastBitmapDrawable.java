/*
 * Wraps a bitmap as a Drawable that stretches it to fill whatever bounds it is given. Its natural
 * size is the bitmap's pixel size, and it always reports itself as translucent.
 */
package com.pelnevio.smartbar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws its bitmap into its bounds; its intrinsic size is the bitmap's size.
 */
public class FastBitmapDrawable extends Drawable {

	private Bitmap mBitmap;

	public FastBitmapDrawable(Bitmap b) {
		mBitmap = b;
	}

	@Override
	public void draw(Canvas canvas) {
		// A null source rectangle takes the whole bitmap, and a null paint draws it with default
		// settings, scaled to the bounds.
		canvas.drawBitmap(mBitmap, null, getBounds(), null);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}
}

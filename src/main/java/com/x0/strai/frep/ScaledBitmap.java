package com.x0.strai.frep;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * A bitmap stored downscaled by an integer factor. Image coordinates ("scaled" sizes) are those
 * of the full-size image; bitmap pixels are image coordinates divided by scale.
 */
public class ScaledBitmap {
	public Bitmap bitmap;
	public int scale;

	public ScaledBitmap() {
		this(null, 1);
	}

	public ScaledBitmap(Bitmap bmp) {
		this(bmp, 1);
	}

	public ScaledBitmap(Bitmap bmp, int scaleFactor) {
		bitmap = bmp;
		scale = scaleFactor;
	}

	/** out = in / scaleFactor */
	public static void shrinkRectBy(int scaleFactor, Rect out, Rect in) {
		if (scaleFactor <= 1) {
			out.set(in);
			return;
		}
		out.set(in.left / scaleFactor, in.top / scaleFactor, in.right / scaleFactor, in.bottom / scaleFactor);
	}

	/** Image rect to bitmap pixels. */
	public void shrinkRect(Rect out, Rect in) {
		shrinkRectBy(scale, out, in);
	}

	/** Bitmap pixels to image rect. */
	public void expandRect(Rect out, Rect in) {
		int s = factor();
		out.set(in.left * s, in.top * s, in.right * s, in.bottom * s);
	}

	/** A scale of 1 or below means full size, as in shrinkRectBy. */
	private int factor() {
		return scale <= 1 ? 1 : scale;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public int getScaledWidth() {
		return bitmap.getWidth() * factor();
	}

	public int getScaledHeight() {
		return bitmap.getHeight() * factor();
	}

	/** Colour at an image position. */
	public int getPixel(int x, int y) {
		return bitmap.getPixel(x / factor(), y / factor());
	}

	public Bitmap.Config getConfig() {
		return bitmap.getConfig();
	}

	public boolean isMutable() {
		return bitmap.isMutable();
	}

	/** Replaces the bitmap by a copy rotated by degrees. */
	public void rotate(float degrees) {
		if (bitmap == null || degrees % 360 == 0) {
			return;
		}
		Matrix m = new Matrix();
		m.postRotate(degrees);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	public void eraseColor(int color) {
		bitmap.eraseColor(color);
	}

	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	public ScaledBitmap copy(Bitmap.Config config, boolean mutable) {
		return new ScaledBitmap(bitmap == null ? null : bitmap.copy(config, mutable), scale);
	}
}

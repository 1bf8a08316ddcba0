/*
 * Renders text for native code with one shared Paint. createTextBitmap draws a string into a
 * one-byte-per-pixel alpha bitmap and passes its size and pixels to nativeInitBitmapDC.
 * getTextSize returns the same measured size packed into one int. Both set size and antialiasing
 * before measuring, so earlier settings do not carry over.
 */
package com.android.gbox3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GMFontBitmap {

	private static native void nativeInitBitmapDC(int width, int height, byte[] pixels);
	static final Paint paint = new Paint();

	public static int createTextBitmap(String text, int fontSize){
		try{
			GMFontBitmap.paint.setTextSize(fontSize);
			GMFontBitmap.paint.setAntiAlias(true);
			Paint.FontMetricsInt fm = GMFontBitmap.paint.getFontMetricsInt();

			int top = fm.top;
			int bottom = fm.bottom;
			int w = (int) Math.ceil(GMFontBitmap.paint.measureText(text, 0, text.length()));
			// top is negative, so h spans ascent plus descent; drawing at y = -top puts the
			// baseline where the tallest glyphs reach row 0.
			int h = bottom - top;
			// Empty text gives w = 0, so 0 is returned without calling native code; 1 means pixels
			// were delivered.
			if(w < 1 || h < 1 )
				return 0;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawText(text, 0, -top, GMFontBitmap.paint);
			byte[] pixels = new byte[w * h];
			ByteBuffer buffer = ByteBuffer.wrap(pixels);
			buffer.order(ByteOrder.nativeOrder());
			bitmap.copyPixelsToBuffer(buffer);
			GMFontBitmap.nativeInitBitmapDC(bitmap.getWidth(), bitmap.getHeight(), pixels);
			return 1;
		}
		catch(Exception e){
			Log.e("GMFontBitmap", "createTextBitmap err:" + e.toString());
		}
		return 0;
	}

	public static int getTextSize(String text, int fontSize){
		try{
			GMFontBitmap.paint.setTextSize(fontSize);
			GMFontBitmap.paint.setAntiAlias(true);
			Paint.FontMetricsInt fm = GMFontBitmap.paint.getFontMetricsInt();

			int top = fm.top;
			int bottom = fm.bottom;
			int w = (int) Math.ceil(GMFontBitmap.paint.measureText(text, 0, text.length()));
			int h = bottom - top;
			// Example: w 120 and h 30 give 240030, which splits back with /2000 and %2000 while h
			// stays under 2000.
			return ( w * 2000 + h); 

		}
		catch(Exception e){
			Log.e("GMFontBitmap", "getTextSize err:" + e.toString());
		}
		return 0;
	}

	private static byte[] getPixels(Bitmap bitmap) {
		if (bitmap != null) {
			byte[] pixels = new byte[bitmap.getWidth() * bitmap.getHeight()];
			ByteBuffer buffer = ByteBuffer.wrap(pixels);
			buffer.order(ByteOrder.nativeOrder());
			bitmap.copyPixelsToBuffer(buffer);
			return pixels;
		}
		return null;
	}
}

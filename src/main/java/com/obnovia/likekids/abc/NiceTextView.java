/*
 * Renders its text as a red outlined glyph path in an offscreen bitmap and draws that bitmap
 * centred in the view, in place of the usual TextView text drawing. getPath turns the string into
 * a path aligned to the origin, renderPath strokes it with a margin, and onDraw positions the
 * result.
 */
package com.obnovia.likekids.abc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obnovia.likekids.R;

public class NiceTextView extends TextView {
	Shader textShader = new LinearGradient(0, 0, 0, 20, new int[]{Color.GREEN, Color.BLUE}, new float[]{0, 1}, TileMode.REPEAT); 
	
	public NiceTextView(Context context) {
		super(context);
	}
	public NiceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public NiceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	protected void onDraw(Canvas canvas)
	{
		Typeface tf = getTypeface();
		Path path = getPath(this.getText().toString(), tf, getTextSize());
		Bitmap bitmap = renderPath(path, getWidth());
		final int w = getWidth(), h = getHeight(), bw = bitmap.getWidth(), bh = bitmap.getHeight();
		// Integer centring: a 60-pixel-wide bitmap in a 100-pixel-wide view starts at x 20.
		canvas.drawBitmap(bitmap, (w - bw) / 2, (h - bh) / 2, null);
	}
	private Bitmap renderPath(Path path, int maxWidth) {
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		
		// The offset leaves room for the 5-pixel stroke, which spreads past the outline, so the
		// edges are not clipped; the bounds were taken before the shift.
		final int delta = 10;
		path.offset(delta, delta);
		
		// Example: a 40 by 50 path gives a 60 by 70 bitmap; in a view 50 wide the width is clamped
		// to 50, so the outline's right margin is cut off.
		int w = (int) bounds.width() + delta * 2, h = (int) bounds.height() + delta * 2;
		if (w > maxWidth)
			w = maxWidth;
		Bitmap img = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(img);

		LinearGradient rgb = new LinearGradient(0, 0, 0, h, new int[]{Color.GREEN, Color.BLUE}, new float[]{0, 1}, TileMode.CLAMP);
		Bitmap image = BitmapFactory.decodeResource(this.getResources(), R.drawable.flag_bg);
		BitmapShader mShader = new BitmapShader(image, TileMode.REPEAT, TileMode.REPEAT);
		
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStrokeWidth(5f);
		paint.setStyle(Style.STROKE);
		canvas.drawPath(path, paint);
		return img;
	}
	public static Path getPath(String letter, Typeface typeface, float fontSize) {
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(fontSize);
		Rect bounds = new Rect();
		paint.getTextBounds(letter, 0, letter.length(), bounds);
		
		Path path = new Path();
		// Drawing at minus the bounds' left and top moves the glyphs' top-left corner to the
		// origin: a top of -30 above the baseline shifts the text down by 30.
		paint.getTextPath(letter, 0, letter.length(), -bounds.left, -bounds.top, path);	
		return path;
	}
}

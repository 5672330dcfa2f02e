/*
 * Renders the letter views into a 600 by 300 bitmap with native graphics and counts pixels of one
 * exact colour per column band. The tests check that LettersField paints its highlighted entry in
 * HIGHLIGHT and the rest in PLAIN, and that its text size is the largest that fits. They also
 * check that NiceTextView draws a red outline.
 */
package com.obnovia.likekids.abc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LetterViewsTest {
	private static final int WIDTH = 600, HEIGHT = 300;
	private static final int PLAIN = 0xFF95CEC5, HIGHLIGHT = 0xFF415CB2;
	private final Context context = RuntimeEnvironment.getApplication();

	private static Bitmap draw(View view) {
		// Exact measure and layout give the view its full size; without them it would draw into
		// zero bounds.
		view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, WIDTH, HEIGHT);
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Pixels of this colour in the columns from fromX up to toX. */
	private static int count(Bitmap bitmap, int color, int fromX, int toX) {
		int n = 0;
		// fromX is inclusive and toX exclusive, with all rows scanned; matching is exact ARGB, so
		// blended edge pixels don't count, hence the thresholds above 100.
		for (int x = fromX; x < toX; x++)
			for (int y = 0; y < HEIGHT; y++)
				if (color == bitmap.getPixel(x, y))
					++n;
		return n;
	}

	@Test
	public void lettersFieldDrawsTheHighlightedEntryInItsOwnColour() {
		LettersField field = new LettersField(context);
		field.setSequence(new ArrayList<>(Arrays.asList("A", "B")), 1);
		assertEquals("AB", field.getText().toString());
		Bitmap bitmap = draw(field);
		// With entry 1 highlighted, A sits in the left third and B in the right, so each outer
		// third holds one colour only; the middle third is skipped.
		assertTrue(count(bitmap, PLAIN, 0, WIDTH / 3) > 100);
		assertEquals(0, count(bitmap, HIGHLIGHT, 0, WIDTH / 3));
		assertTrue(count(bitmap, HIGHLIGHT, 2 * WIDTH / 3, WIDTH) > 100);
		assertEquals(0, count(bitmap, PLAIN, 2 * WIDTH / 3, WIDTH));

		field.highlight(0);
		bitmap = draw(field);
		assertTrue(count(bitmap, HIGHLIGHT, 0, WIDTH / 3) > 100);
		assertEquals(0, count(bitmap, HIGHLIGHT, 2 * WIDTH / 3, WIDTH));
	}

	@Test
	public void lettersFieldFitsTheLargestTextSizeOrItsMeasuredText() {
		LettersField field = new LettersField(context);
		field.setSequence(new ArrayList<>(Arrays.asList("A", "B")));
		draw(field);
		Paint paint = new Paint(field.getPaint());
		Rect bounds = new Rect();
		paint.getTextBounds("AB", 0, 2, bounds);
		// Fit rule: AB must stay under 70% of the width and 60% of the height (420 and 180 px),
		// and a text size one pixel larger must break one of them.
		assertTrue(bounds.width() < WIDTH * 0.7 && bounds.height() < HEIGHT * 0.6);
		paint.setTextSize(field.getTextSize() + 1);
		paint.getTextBounds("AB", 0, 2, bounds);
		assertTrue(bounds.width() >= WIDTH * 0.7 || bounds.height() >= HEIGHT * 0.6);

		field.setMeasuredText("WWW");
		field.setSequence(new ArrayList<>(Arrays.asList("I")));
		draw(field);
		assertEquals(field.refittedTextSize("WWW", WIDTH, HEIGHT), field.getTextSize(), 0);
		assertTrue(field.getTextSize() < field.refittedTextSize("I", WIDTH, HEIGHT));
	}

	@Test
	public void niceTextViewOutlinesItsText() {
		NiceTextView view = new NiceTextView(context);
		view.setText("A");
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 150);
		Bitmap bitmap = draw(view);
		assertTrue(count(bitmap, Color.RED, 0, WIDTH) > 100);
	}
}

/*
 * A TextView that shows a sequence of string pieces with one piece highlighted. In simple mode it
 * does this as HTML text. Otherwise it draws each piece as a gradient-filled, outlined glyph path
 * into an offscreen bitmap. It also sets its own text size by binary search to fit part of its
 * width and height. That refit runs on measure, on text change and on width change. m_paint is
 * shared by drawing, measuring and fitting. m_leftPos caches each piece's x offset and is cleared
 * whenever the sequence changes.
 */
package com.obnovia.likekids.abc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;

public class LettersField extends TextView {
	/**
	 * Default does nothing. onSizeChanged calls it after any refit, on every size change.
	 */
	public static class SizeChangeListener
	{
		public void onSizeChanged()
		{
		}
	}
	private ArrayList<String> m_seq = new ArrayList<String>();

	private boolean m_simpleDraw = false;

	/**
	 * Index in m_seq of the highlighted piece; -1 highlights none.
	 */
	private int m_highlight = -1;

	private int m_borderColor = 0xFF625759;
	private int m_borderColorHi = 0xFF625759;

	private int m_color1 = 0xFF95CEC5;
	private int m_color2 = 0xFF95CEC5;
	private int m_color1Hi = 0xFF415CB2;
	private int m_color2Hi = 0xFF415CB2;
	
	/**
	 * Vertical gradients from y 0 to m_maxHeight, rebuilt by measureText.
	 */
	private Shader m_fillShader;
	private Shader m_fillShaderHi;

	/**
	 * Pixels of padding on each side of the text in the offscreen bitmap, also added to every
	 * path's position.
	 */
	private static final int EXTRA = 5;

	private Paint m_paint;

	private int m_maxHeight;
	/**
	 * Left x of each piece; null until measureText fills it.
	 */
	private int[] m_leftPos;
	private Bitmap m_paintBitmap;
	private boolean m_autorefit = true;
	private Rect m_rcMeasure = new Rect();
	public LettersField(Context context) {
		super(context);
	}

	public LettersField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSequence(ArrayList<String> seq)
	{
		setSequence(seq, -1);
	}

	public void enableAutorefit(boolean enable)
	{
		m_autorefit = enable;
	}

	/**
	 * Keeps a reference to seq. Clearing m_leftPos forces measureText on the next path draw. The
	 * setText call in highlight also triggers a refit through onTextChanged.
	 */
	public void setSequence(ArrayList<String> seq, int initHighlight)
	{
		m_seq = seq;
		m_leftPos = null;
		highlight(initHighlight);
	}

	public void highlight(int idx)
	{
		m_highlight = idx;
		// Simple mode wraps the highlighted piece in a blue font tag. Otherwise the text is the
		// plain concatenation, and the highlight shows only through m_highlight in onDraw.
		if(m_simpleDraw)
		{
			StringBuilder b = new StringBuilder();

			for(int i = 0; m_seq.size() != i; ++i)
			{
				if(idx != i)
					b.append(m_seq.get(i));
				else
				{
					b.append("<font color=\"blue\">");
					b.append(m_seq.get(i));
					b.append("</font>");
				}
			}
			setText(Html.fromHtml(b.toString(), null, null));
		}else
		{
			StringBuilder b = new StringBuilder();
			for(int i = 0; m_seq.size() != i; ++i)
				b.append(m_seq.get(i));
			setText(b.toString());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(m_simpleDraw)
			super.onDraw(canvas);
		else
		{
			String text = getText().toString();
			Typeface typeface = getTypeface();
			float size = getTextSize();

			if(null == m_paint)
				m_paint = new Paint();
			m_paint.reset();
			m_paint.setTypeface(typeface);
			m_paint.setTextSize(size);

			// measureText reads m_paint, so it must follow the typeface and size setup above.
			if(null == m_leftPos)
				measureText();

			m_rcMeasure.setEmpty();

			// The bitmap spans the whole text's bounds plus EXTRA on each side. Empty text or text
			// with no ink gives a zero width, and nothing is drawn.
			m_paint.getTextBounds(text, 0, text.length(), m_rcMeasure);
			if(0 >= m_rcMeasure.width() || 0 >= m_rcMeasure.height())
				return;

			int width = m_rcMeasure.width() + EXTRA * 2;
			int height = m_rcMeasure.height() + EXTRA * 2;

			int viewWidth = this.getWidth();
			int viewHeight = this.getHeight();


			if(0 >= width || 0 >= height)
				return;

			// The bitmap is reused while its size is unchanged, and replaced otherwise.
			if(null == m_paintBitmap || m_paintBitmap.getWidth() != width || m_paintBitmap.getHeight() != height)
				m_paintBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			// Piece 0 passes clean = true, so the bitmap is cleared once before the pieces draw
			// onto it in order.
			for(int i = 0; i < m_seq.size(); ++i)
			{
				Path p = getPath(m_seq.get(i), typeface, size, m_leftPos[i], 0);
				renderPath(p, viewWidth, m_paintBitmap, i == m_highlight, 0 == i);
			}

			// Centres the bitmap in the view, using integer division.
			canvas.drawBitmap(m_paintBitmap, (viewWidth - width) / 2, (viewHeight - height) / 2, null);
		}
	}

	/**
	 * A piece's left offset is the width of pieces 0..i joined, minus the width of piece i alone,
	 * so spacing between pieces counts. For example, if "AB" measures 50 and "B" 20, B starts at
	 * 30. m_maxHeight is the tallest single piece and sets the gradient height.
	 */
	private void measureText()
	{
		Rect bounds = new Rect();
		m_maxHeight = 0;
		m_leftPos = new int[m_seq.size()];
		StringBuilder b = new StringBuilder();

		for(int i = 0; m_seq.size() != i; ++i)
		{
			String s = m_seq.get(i);
			m_paint.getTextBounds(s, 0, s.length(), bounds);
			if(bounds.height() > m_maxHeight)
				m_maxHeight = bounds.height();

			int w = bounds.width();
			b.append(m_seq.get(i));
			if(i != 0)
			{
				String str = b.toString();
				m_paint.getTextBounds(str, 0, str.length(), bounds);
				m_leftPos[i] = m_leftPos[0] + bounds.width() - w;
			}else
				m_leftPos[i] = 0;
		}

		m_fillShader = new LinearGradient(0, 0, 0, m_maxHeight, m_color1, m_color2, Shader.TileMode.CLAMP);
		m_fillShaderHi = new LinearGradient(0, 0, 0, m_maxHeight, m_color1Hi, m_color2Hi, Shader.TileMode.CLAMP);
	}

	/**
	 * Shifts the path by EXTRA on both axes, so it lands inside the bitmap's padding. It then
	 * fills the path with the plain or highlight gradient and strokes a 2-pixel border in the
	 * matching color.
	 */
	private void renderPath(Path path, int viewWidth, Bitmap img, boolean hi, boolean clean)
	{
		if(null != path)
		{
			if(null == m_paint)
				m_paint = new Paint();
			m_paint.reset();
			RectF bounds = new RectF();
			path.computeBounds(bounds, true);
			path.offset(EXTRA, EXTRA);
			int width = (int)bounds.width() + 2 * EXTRA;
			Canvas canvas = new Canvas();
			canvas.setBitmap(img);
			// SRC mode with color 0 replaces every pixel with transparent, erasing the previous
			// frame.
			if(clean)
				canvas.drawColor(0, PorterDuff.Mode.SRC);

			m_paint.setStyle(Paint.Style.FILL);
			m_paint.setShader(hi ? m_fillShaderHi : m_fillShader);
			m_paint.setAntiAlias(true);
			canvas.drawPath(path, m_paint);

			m_paint.setShader(null);
			m_paint.setColor(hi ? m_borderColorHi : m_borderColor);
			m_paint.setStrokeWidth(2);
			m_paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, m_paint);
		}
	}

	/**
	 * Subtracting bounds.left and bounds.top from the baseline origin moves the glyph's ink box so
	 * its top-left sits at (left, bottom). With bottom 0, the top of the ink is at y 0. Null or
	 * empty text returns null, which renderPath skips.
	 */
	private Path getPath(String text, Typeface tf, float size, int left, int bottom)
	{
		Path p = null;
		if(null != text && 0 != text.length())
		{
			if(null == m_paint)
				m_paint = new Paint();

			m_paint.setTypeface(tf);
			m_paint.setTextSize(size);

			Rect bounds = new Rect();
			m_paint.getTextBounds(text, 0, text.length(), bounds);

			p = new Path();
			m_paint.getTextPath(text, 0, text.length(), left - bounds.left, bottom - bounds.top, p);
		}
		return p;
	}

	/**
	 * A non-empty m_measuredText is fitted instead of the current text, so the size can follow a
	 * fixed reference string. A result of 0.1 or less, such as the 0 returned for a non-positive
	 * width, leaves the size unchanged.
	 */
	private void refitText(String text, int textWidth, int textHeight) {
		if (this.m_autorefit) {
			String text2Fit = (m_measuredText != null && m_measuredText.length() != 0) ?
					m_measuredText : text;
					float newTextSize = refittedTextSize(text2Fit, textWidth, textHeight);

					if(newTextSize <= 0.1)
						return;

					this.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);					
		}
	}

	/**
	 * Binary search between 2 and 1000 pixels until the range is within 0.5. It keeps the largest
	 * tried size whose bounds fit strictly inside 70% of the padded width and 60% of the padded
	 * height. For example, width 400 with no padding gives a target width of 280. If no size fits,
	 * lo stays at 2 and 2 is returned. m_paint copies the view's paint so the typeface matches.
	 */
	public float refittedTextSize(String text,
			int textWidth,
			int textHeight)
	{
		if(null == m_paint)
			m_paint = new Paint();

		if (textWidth <= 0)
		{
			return 0f;
		}

		int targetWidth = (int) ((textWidth - this.getPaddingLeft() - this
				.getPaddingRight()) * 0.7);
		int targetHeight = (int) ((textHeight - this.getPaddingTop() - this
				.getPaddingBottom()) * 0.6);

		float hi = 1000f;
		float lo = 2f;
		final float threshold = 0.5f;

		m_paint.set(this.getPaint());

		Rect bounds = new Rect();

		while ((hi - lo) > threshold)
		{
			float size = (hi + lo) / 2;
			m_paint.setTextSize(size);
			m_paint.getTextBounds(text, 0, text.length(), bounds);
			if(bounds.width() < targetWidth && bounds.height() < targetHeight)
				lo = size;
			else
				hi = size;
		}

		return lo;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Keeps the height measured by super but takes the width from the spec size, whatever the
		// spec mode.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int initialHeight = this.getMeasuredHeight();
		refitText(this.getText().toString(), width, height);
		setMeasuredDimension(width, initialHeight);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		// Before layout getWidth() is 0, so this refit does nothing.
		refitText(text.toString(), this.getWidth(), this.getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only a width change refits the text.
		if (w != oldw) {
			refitText(this.getText().toString(), w, h);
		}
		if(null != m_listener)
			m_listener.onSizeChanged();
	}

	private SizeChangeListener m_listener;

	public void setSizeChangedListener(SizeChangeListener listener)
	{
		m_listener = listener;
	}

	/**
	 * Optional reference string for refitText; null or empty means the current text is fitted.
	 */
	private String m_measuredText;

	public String getMeasuredText() {
		return m_measuredText;
	}

	public void setMeasuredText(String m_measuredText) {
		this.m_measuredText = m_measuredText;
	}
}

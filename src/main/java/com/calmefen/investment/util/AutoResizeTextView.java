package com.calmefen.investment.util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size until the text fits into the view's bounds, but never
 * below the minimum text size. The size it starts from is the one set in the layout or by
 * setTextSize; a new text starts again from that size.
 */
public class AutoResizeTextView extends TextView {

	/** Default lower limit in scaled pixels. */
	private static final float DEFAULT_MIN_TEXT_SIZE_SP = 8f;
	/** Each step shrinks the size by this many pixels. */
	private static final float STEP_PX = 1f;

	private float minTextSize;
	private float maxTextSize;
	private boolean needsResize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_TEXT_SIZE_SP,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * @param minTextSize the smallest text size, in scaled pixels, the text may shrink to
	 */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSize,
				getResources().getDisplayMetrics());
		requestLayout();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// a new text starts from the full size again
		needsResize = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			needsResize = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed || needsResize) {
			resizeText();
		}
	}

	/**
	 * Fits the current text into the view's current bounds. Before the view has been laid out
	 * it only marks the text, and the fitting happens at the next layout.
	 */
	public void resizeText() {
		int widthLimit = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int heightLimit = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		CharSequence text = getText();
		if (widthLimit <= 0 || heightLimit <= 0 || text == null || text.length() == 0) {
			needsResize = true;
			return;
		}

		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		int maxLines = getMaxLines();
		// shrink until both the height and the allowed number of lines fit
		while (size > minTextSize) {
			paint.setTextSize(size);
			StaticLayout layout = new StaticLayout(text, paint, widthLimit, Layout.Alignment.ALIGN_NORMAL,
					getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
			boolean fitsLines = maxLines <= 0 || layout.getLineCount() <= maxLines;
			if (layout.getHeight() <= heightLimit && fitsLines) {
				break;
			}
			size = Math.max(size - STEP_PX, minTextSize);
		}

		// super keeps maxTextSize, the size to start from next time
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		needsResize = false;
	}
}

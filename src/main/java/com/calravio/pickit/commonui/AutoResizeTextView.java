package com.calravio.pickit.commonui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until the text fits its bounds. The size given with
 * setTextSize (or in XML) is the largest size used.
 */
public class AutoResizeTextView extends TextView {
	static final float MIN_TEXT_SIZE = 1.0f;

	float maxTextSize;
	boolean initialized = false;

	public AutoResizeTextView(Context context) {
		super(context);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		maxTextSize = getTextSize();
		initialized = true;
	}

	@Override
	public void setTextSize(int unit, float size) {
		if (initialized) {
			maxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
		}
		super.setTextSize(unit, size);
		fullReAdjust();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fullReAdjust();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			fullReAdjust();
		}
	}

	/**
	 * Starts again from the largest text size and shrinks it until the text fits.
	 * Call it after a change that setText/setTextSize do not see (the typeface, for example).
	 */
	public void fullReAdjust() {
		if (!initialized) {
			return;
		}
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		CharSequence text = getText();
		if (width <= 0 || text == null || text.length() == 0) {
			return;
		}
		// A view that wraps its height grows with the text: only its width limits the size
		if (getLayoutParams() != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			height = Integer.MAX_VALUE;
		}

		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		if (!textFits(text, paint, size, width, height)) {
			float low = MIN_TEXT_SIZE;
			float high = maxTextSize;
			while (high - low > 0.5f) {
				float mid = (low + high) / 2;
				if (textFits(text, paint, mid, width, height)) {
					low = mid;
				} else {
					high = mid;
				}
			}
			size = low;
		}
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	boolean textFits(CharSequence text, TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		if (getMaxLines() > 0 && layout.getLineCount() > getMaxLines()) {
			return false;
		}
		return layout.getHeight() <= height;
	}
}

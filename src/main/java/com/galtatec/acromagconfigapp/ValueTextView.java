package com.galtatec.acromagconfigapp;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The polled value on the diagnostic pages. After each new value is set, refresh() shrinks the
 * text until it fits the view's width and fades it in, so each poll is seen even when the value
 * does not change.
 */
public class ValueTextView extends TextView {

	private static final float MIN_TEXT_SIZE = 8f;

	public ValueTextView(Context context) {
		super(context);
	}

	public void refresh() {
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		while (width > 0 && getTextSize() > MIN_TEXT_SIZE
				&& getPaint().measureText(getText().toString()) > width) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 1);
		}
		setAlpha(0.3f);
		animate().alpha(1f).setDuration(300).start();
	}
}

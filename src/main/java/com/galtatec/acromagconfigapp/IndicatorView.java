package com.galtatec.acromagconfigapp;

import android.content.Context;

/**
 * The polled value of the uB30/uB40 diagnostic page: a ValueTextView under the name that page uses.
 */
public class IndicatorView extends ValueTextView {

	public IndicatorView(Context context) {
		super(context);
	}
}

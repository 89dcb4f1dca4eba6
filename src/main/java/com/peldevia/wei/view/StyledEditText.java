/*
 * Adds only the three usual View constructors, each passing straight to EditText, so the view can
 * be built from layouts or in code.
 */
package com.peldevia.wei.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's text input.
 */
public class StyledEditText extends EditText {

	public StyledEditText(Context context) {
		super(context);
	}

	public StyledEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StyledEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

package com.peldevia.wei.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text view for text users write (names, messages); a StyledTextView, so the casts to either hold.
 */
public class StyledEmojiTextView extends StyledTextView {

	public StyledEmojiTextView(Context context) {
		super(context);
	}

	public StyledEmojiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StyledEmojiTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

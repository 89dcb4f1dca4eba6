/*
 * Shows a step-by-step coach-mark tutorial in a transparent, undimmed dialog. Each step highlights
 * one target view's bounds in the TutorialView and places a bubble with the matching message below
 * or above it. Each tap on the dialog's master view moves to the next target, and the last tap
 * dismisses the dialog. Callers set targets and messages with initTargetList, and optionally
 * setAbOffset, on the shared instance before calling showUserGuide. Dismissing the dialog clears
 * the singleton, so the next getInstance builds a fresh dialog and bubble.
 */
package com.peldevia.wei.manager;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.peldevia.wei.R;
import com.peldevia.wei.view.TutorialView;

import java.util.ArrayList;

public class UserGuideManager {
	private ArrayList<View> mTargetList;
	private ArrayList<Integer> messageList = new ArrayList<Integer>();
	
	private boolean isAdded = false;
	private Dialog dialog;
	private boolean abOffset;
	
	private final RelativeLayout mBubble;
	private final TextView mBubbleText;
	private final Resources res;
	private final Context ctx;
	private final Point size;
	private final Display display;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@SuppressWarnings("deprecation")
	private UserGuideManager(Context context) {		
		ctx = context;
		if (dialog == null) {
			dialog = new Dialog(ctx, R.style.MyDialogTheme); // 設定為自定的樣式
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除title
		}
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		size = new Point();
		// size holds the display size in pixels; its height decides whether a target counts as
		// being in the upper half.
		display.getSize(size);
		mBubbleText = new TextView(ctx);
		mBubble = new RelativeLayout(ctx);
		mBubble.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		res = context.getResources();
	}
	
	private static UserGuideManager singleton = null;
	
	public static synchronized UserGuideManager getInstance(Context context) {
		if (singleton == null)
			singleton = new UserGuideManager(context);
		return singleton;
	}
	
	/**
	 * Both lists are kept by reference. messages must have at least as many entries as targetList,
	 * because the string resource at index i is read for target i.
	 */
	public void initTargetList(ArrayList<View> targetList, ArrayList<Integer> messages) {
		mTargetList = targetList;
		messageList = messages;
	}
	
	/**
	 * When true, the theme's action bar height is added to the highlight and bubble positions.
	 */
	public void setAbOffset(boolean offset) {
		abOffset = offset;
	}
	
	public void showUserGuide() {
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The content view must be set before defineHighlightArea, which looks up coach_mark and
		// master_view inside the dialog.
		dialog.setContentView(R.layout.tutorial_view);
		dialog.setCanceledOnTouchOutside(true);
		defineHighlightArea(0);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.0f; // Dim level. 0.0 - no dim, 1.0 - completely opaque
		dialog.getWindow().setAttributes(lp);

		dialog.show();
		dialog.setOnDismissListener(new Dialog.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the singleton drops this instance's dialog, bubble, isAdded flag and
				// target list, so the next tutorial starts clean.
				singleton = null;
			}
		});
	}

	/**
	 * Define highlight area. 
	 */
	private void defineHighlightArea(final int pointer) {
		// A pointer past the end does nothing. With an empty target list, no highlight is drawn
		// and no click handler is set.
		if (pointer < mTargetList.size()) {
			final TutorialView coachMark = (TutorialView) dialog.findViewById(R.id.coach_mark);
			final RelativeLayout masterView = (RelativeLayout) dialog.findViewById(R.id.master_view);
			View targetView = mTargetList.get(pointer);

			/*
			 * 為了讓View取得座標 1. post, 2. onAttachedToWindow overwrite, 3.requestLayout.
			 * 要在setContentView 和addView之後呼叫
			 */
			targetView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// Forcing a layout pass delivers the target's bounds to the listener added below.
			targetView.requestLayout();
			targetView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, final int left, final int top, 
						final int right, final int bottom, int oldLeft, int oldTop,	int oldRight, int oldBottom) {
					v.setDrawingCacheEnabled(true);
					v.buildDrawingCache(true);
					
					/*
					 * If ActionBar has Offset.
					 */
					int actionBarHeight = 0;
					TypedValue tv = new TypedValue();
					if (ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
						if (abOffset) actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, ctx.getResources().getDisplayMetrics()); 

					// The bounds are relative to the target's parent. Example: with abOffset set
					// and a 56 px action bar, a target spanning top 100 to bottom 180 is
					// highlighted from 156 to 236.
					coachMark.setBoundary(left, top + actionBarHeight, right, bottom + actionBarHeight);
					// Removing the listener keeps later layouts of the target from moving the
					// highlight, so only one listener is active per step.
					v.removeOnLayoutChangeListener(this);
					
					mBubbleText.setText(res.getString(messageList.get(pointer)));
					mBubble.setBackgroundResource(R.drawable.white_bubble);
		
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, 
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					// The measured width is needed to centre the bubble horizontally on the
					// target.
					mBubble.measure(display.getWidth(), display.getHeight());
					// Targets whose top lies above half the display height get the bubble at their
					// bottom edge; others get it 100 px above their top. Example: left 200, right
					// 400 and a bubble 120 wide give a left margin of 300 - 60 = 240.
					if (v.getTop() < size.y/2) {
						params.topMargin = bottom + actionBarHeight;
						params.leftMargin = (left + right) / 2 - (mBubble.getMeasuredWidth() / 2);
					} else {
						params.topMargin = v.getTop() - 100 + actionBarHeight;
						params.leftMargin = (left + right) / 2 - (mBubble.getMeasuredWidth() / 2);
					}		
					// The bubble and its text are added to masterView once; later steps only move
					// it with new layout params.
					if (!isAdded) {
						mBubble.addView(mBubbleText);
						masterView.addView(mBubble, params);
						isAdded = true;
					} else {
						mBubble.setLayoutParams(params);
					}
				
					// Upper-half targets turn the bubble upside down, and other targets turn it
					// back upright. The text is a child of the bubble and turns by the same angle,
					// so the two rotations cancel and the text stays readable.
					if (v.getTop() < size.y/2) {
						ObjectAnimator.ofFloat(mBubble, "rotation", 0, 180).start();
						ObjectAnimator.ofFloat(mBubbleText, "rotation", 0, 180).start();
					} else {
						ObjectAnimator.ofFloat(mBubble, "rotation", 180, 0).start();
						ObjectAnimator.ofFloat(mBubbleText, "rotation", 180, 0).start();
					}
				}
			});
			masterView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A new click listener replaces the old one at each step. On the last target
					// the tap dismisses the dialog, which also resets the singleton.
					if (pointer < mTargetList.size() - 1) 
						defineHighlightArea(pointer + 1);
					 else 
						dialog.dismiss();
				}
			});
		}
	}	
}

/*
 * Binds the three view fields of ScreenSlidePageFragment from a root view by resource id. inject
 * looks each field up as required and casts it to the field's type, and reset clears them again.
 */
package com.peldevia.wei.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.peldevia.wei.R;
import com.peldevia.wei.view.ZoomableImageView;

public class ScreenSlidePageFragment$$ViewInjector<T extends ScreenSlidePageFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws, naming the field, when the id is missing, so all three views must
    // exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.imageViewerIv, "field 'imageViewerIv'");
    target.imageViewerIv = (ZoomableImageView) finder.castView(view, R.id.imageViewerIv, "field 'imageViewerIv'");
    view = finder.findRequiredView(source, R.id.loadingIndicator, "field 'loadingIndicator'");
    target.loadingIndicator = (ProgressBar) finder.castView(view, R.id.loadingIndicator, "field 'loadingIndicator'");
    view = finder.findRequiredView(source, R.id.holder, "field 'holder'");
    target.holder = (RelativeLayout) finder.castView(view, R.id.holder, "field 'holder'");
  }

  /**
   * Nulls the fields so the fragment stops referencing the views.
   */
  @Override public void reset(T target) {
    target.imageViewerIv = null;
    target.loadingIndicator = null;
    target.holder = null;
  }
}

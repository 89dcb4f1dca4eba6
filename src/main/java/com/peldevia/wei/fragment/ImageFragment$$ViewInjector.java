/*
 * Binds ImageFragment's views and click handlers when ButterKnife.inject is called with the
 * fragment and its root view. Each required view is found and cast into its field. dlBtn, likeBtn
 * and holderLayout get debounced listeners that call showDialogAction, likeAction with the clicked
 * view, and hideKeyboardAction.
 */
package com.peldevia.wei.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.peldevia.wei.R;

public class ImageFragment$$ViewInjector<T extends ImageFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with this description when the id is absent, so every id listed here
    // must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.titleText, "field 'titleText'");
    target.titleText = finder.castView(view, R.id.titleText, "field 'titleText'");
    view = finder.findRequiredView(source, R.id.dlBtn, "field 'dlBtn' and method 'showDialogAction'");
    target.dlBtn = finder.castView(view, R.id.dlBtn, "field 'dlBtn'");
    // The debouncing listener ignores further clicks until its posted reset runs, so a fast double
    // tap opens the dialog only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showDialogAction();
        }
      });
    view = finder.findRequiredView(source, R.id.viewPager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.viewPager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.likeCountLbl, "field 'likeCountLbl'");
    target.likeCountLbl = finder.castView(view, R.id.likeCountLbl, "field 'likeCountLbl'");
    view = finder.findRequiredView(source, R.id.likeBtn, "field 'likeBtn' and method 'likeAction'");
    target.likeBtn = finder.castView(view, R.id.likeBtn, "field 'likeBtn'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.likeAction(
            p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.userHead, "field 'userHead'");
    target.userHead = finder.castView(view, R.id.userHead, "field 'userHead'");
    view = finder.findRequiredView(source, R.id.bottom, "field 'bottomBar'");
    target.bottomBar = finder.castView(view, R.id.bottom, "field 'bottomBar'");
    // holderLayout has no field; only its click is bound.
    view = finder.findRequiredView(source, R.id.holderLayout, "method 'hideKeyboardAction'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.hideKeyboardAction();
        }
      });
  }

  /**
   * Only the view fields are cleared; the listeners set in inject stay attached to the views.
   */
  @Override public void reset(T target) {
    target.titleText = null;
    target.dlBtn = null;
    target.viewPager = null;
    target.likeCountLbl = null;
    target.likeBtn = null;
    target.userHead = null;
    target.bottomBar = null;
  }
}

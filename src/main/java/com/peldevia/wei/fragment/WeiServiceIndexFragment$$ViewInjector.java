/*
 * Binds the three views that WeiServiceIndexFragment marks with @InjectView. inject looks up each
 * id under the source view, fails through ButterKnife if it is missing, casts it to the field's
 * type and stores it on the target. reset nulls the same three fields.
 */
package com.peldevia.wei.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.peldevia.wei.R;

public class WeiServiceIndexFragment$$ViewInjector<T extends com.peldevia.wei.fragment.WeiServiceIndexFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.searchText, "field 'searchText'");
    target.searchText = finder.castView(view, R.id.searchText, "field 'searchText'");
    view = finder.findRequiredView(source, R.id.splash_list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.splash_list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.swipe_container, "field 'swipeLayout'");
    target.swipeLayout = finder.castView(view, R.id.swipe_container, "field 'swipeLayout'");
  }

  /**
   * Drops the fragment's references to the views, so the fragment keeps none of them after the
   * views are gone.
   */
  @Override public void reset(T target) {
    target.searchText = null;
    target.mListView = null;
    target.swipeLayout = null;
  }
}

/*
 * Binds WebFragment's five annotated view fields. inject looks up each id in the given source and
 * casts the view to the field's type, and reset clears the fields again. ButterKnife.inject in
 * WebFragment runs inject on the inflated layout.
 */
package com.peldevia.wei.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.peldevia.wei.R;

public class WebFragment$$ViewInjector<T extends com.peldevia.wei.fragment.WebFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
      View view;
      // findRequiredView fails with the quoted field name when the id is absent, so the layout
      // must contain all five views.
      view = finder.findRequiredView(source, R.id.webView, "field 'webView'");
      target.webView = finder.castView(view, R.id.webView, "field 'webView'");
      view = finder.findRequiredView(source, R.id.headerText, "field 'titleTv'");
      target.titleTv = finder.castView(view, R.id.headerText, "field 'titleTv'");
      view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
      target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
      view = finder.findRequiredView(source, R.id.userHead, "field 'userHead'");
      target.userHead = finder.castView(view, R.id.userHead, "field 'userHead'");
      view = finder.findRequiredView(source, R.id.urlText, "field 'urlText'");
      target.urlText = finder.castView(view, R.id.urlText, "field 'urlText'");
    }

    /**
     * Nulls every bound field, so the fragment keeps no view references after a reset.
     */
    @Override public void reset(T target) {
      target.webView = null;
      target.titleTv = null;
      target.progressBar = null;
      target.userHead = null;
      target.urlText = null;
    }
  }

/*
 * Binds the map screen's avatar, map container and compass button from a root view into the
 * target's fields, and sends compass clicks to the target's compassAction. inject must run before
 * the target touches these fields, and reset clears the same three fields so the views can be let
 * go.
 */
package com.peldevia.wei.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.peldevia.wei.R;
import com.peldevia.wei.view.RoundedImageView;

public class MapFragment$$ViewInjector<T extends com.peldevia.wei.fragment.MapFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.userHead, "field 'userHead'");
    target.userHead = finder.<RoundedImageView>castView(view, R.id.userHead, "field 'userHead'");
    view = finder.findRequiredView(source, R.id.mapHolder, "field 'mapHolder'");
    target.mapHolder = finder.<RelativeLayout>castView(view, R.id.mapHolder, "field 'mapHolder'");
    // One lookup of the compass view serves two bindings: it fills compassBtn and receives the
    // click listener below.
    view = finder.findRequiredView(source, R.id.compassBtn, "field 'compassBtn' and method 'compassAction'");
    target.compassBtn = finder.<ImageButton>castView(view, R.id.compassBtn, "field 'compassBtn'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        // The debouncing base drops clicks that follow too closely, and castParam turns the
        // clicked View into the ImageButton that compassAction takes.
        @Override public void doClick(
          android.view.View p0
        ) {
          target.compassAction(
            finder.<android.widget.ImageButton>castParam(p0, "doClick", 0, "compassAction", 0)
          );
        }
      });
  }

  /**
   * Clears exactly the fields inject set.
   */
  @Override public void reset(T target) {
    target.userHead = null;
    target.mapHolder = null;
    target.compassBtn = null;
  }
}

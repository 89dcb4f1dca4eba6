/*
 * Wires the grid of a SendRecordFragment. inject finds the required historyGrid view, stores it on
 * the fragment and sends each item click's position to itemClickAction. reset clears the field so
 * the fragment no longer holds the view.
 */
package com.peldevia.wei.fragment;

import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;

import com.peldevia.wei.R;

public class SendRecordFragment$$ViewInjector<T extends com.peldevia.wei.fragment.SendRecordFragment>
    implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the layout has no historyGrid view, and the text names both the
    // field and the method for that error.
    view = finder.findRequiredView(source, R.id.historyGrid, "field 'historyGrid' and method 'itemClickAction'");
    target.historyGrid = finder.castView(view, R.id.historyGrid, "field 'historyGrid'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          // Only the position is passed on; the parent, row view and row id are dropped.
          target.itemClickAction(p2);
        }
      });
  }

  @Override public void reset(T target) {
    target.historyGrid = null;
  }
}

/*
 * Binds SendRecordAdapter.ViewHolder for ButterKnife: inject finds the required thumbnail view in
 * the source and casts it into the holder's field, and reset sets that field back to null.
 */
package com.peldevia.wei.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.peldevia.wei.R;

public class SendRecordAdapter$ViewHolder$$ViewInjector<T extends SendRecordAdapter.ViewHolder> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.thumbnail, "field 'thumbnail'");
        target.thumbnail = finder.castView(view, R.id.thumbnail, "field 'thumbnail'");
    }

    @Override
    public void reset(T target) {
        target.thumbnail = null;
    }
}

/*
 * Binds DeveloperAdapter.ViewHolder's four view fields from a row by id for ButterKnife, and
 * clears them again on reset.
 */
package com.peldevia.wei.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.peldevia.wei.R;

public class DeveloperAdapter$ViewHolder$$ViewInjector<T extends DeveloperAdapter.ViewHolder>  implements ButterKnife.Injector<T>
{
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source)
    {

      View view;
      // findRequiredView fails when the id is absent and uses the quoted field name in its
      // message.
      view = finder.findRequiredView(source, R.id.front, "field 'front'");
      target.front = finder.castView(view, R.id.front, "field 'front'");
      view = finder.findRequiredView(source, R.id.editText, "field 'editV'");
      target.editV = finder.castView(view, R.id.editText, "field 'editV'");
      view = finder.findRequiredView(source, R.id.pwText, "field 'pwText'");
      target.pwText = finder.castView(view, R.id.pwText, "field 'pwText'");
      view = finder.findRequiredView(source, R.id.headerText, "field 'labelV'");
      target.labelV = finder.castView(view, R.id.headerText, "field 'labelV'");
    }

    @Override
    public void reset(T target)
    {

      // Nulling each field lets the holder drop its references to the row views.
      target.front = null;
      target.editV = null;
      target.pwText = null;
      target.labelV = null;
    }
}

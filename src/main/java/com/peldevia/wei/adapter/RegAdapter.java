/*
 * Renders a registration form as list rows, where each item in mData is an int row code from
 * RegFragment that picks one of three widgets shown from the list_cell layout: a plain text field,
 * a password field or a text label. Text typed into either field is written into mRefView under
 * the row's code, and getRef hands that map to the caller. Clicks on a row's front layout are
 * passed to the listener given to the constructor. Before each click, getView sets the front
 * layout's tag to a row code or null, so the listener can tell which row was tapped.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.peldevia.wei.R;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledTextView;
import com.peldevia.wei.fragment.RegFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RegAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Row codes in display order; the index in this list is the row position used by getView.
     */
    private ArrayList<Integer> mData = new ArrayList<Integer>();
    /**
     * Not touched by clearData, so typed text stays here after the rows are cleared.
     */
    private Map<Integer, String> mRefView = new HashMap<Integer, String>();
    /**
     * Assigned lazily inside getView on the first inflation rather than in the constructor.
     */
    private LayoutInflater inflater;
    /**
     * Receives every front-layout click through callBackOnClickListener, which calls it directly,
     * so it must be non-null before any row is tapped.
     */
    private OnClickListener callback;

    public RegAdapter(Context c, OnClickListener cb) {
        mContext = c;
        callback = cb;
    }

    /**
     * Appends in order with no duplicate check, unlike prependItem. Adding [5, 5] gives two rows
     * with code 5, and both write to the same mRefView entry.
     */
    public void addItemList(ArrayList<Integer> item) {
        for (int i = 0; i < item.size(); i++) {
            mData.add(item.get(i));
        }
        this.notifyDataSetChanged();
    }

    /**
     * Inserts at index 0 only when the code is absent; an existing code keeps its current
     * position. The list is refreshed either way.
     */
    public void prependItem(int item) {
        if (!mData.contains(item))
            mData.add(0, item);
        this.notifyDataSetChanged();
    }

    /**
     * Clears only the row codes; mRefView keeps the text already entered.
     */
    public void clearData() {
        mData.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live map, keyed by row code, of the last text typed into each row's
     * field. Callers see later edits.
     */
    public Map<Integer, String> getRef() {
        return this.mRefView;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * One listener instance is shared by all rows and passes the tapped view through unchanged, so
     * the receiver reads the row code from its tag.
     */
    OnClickListener callBackOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.onClick(v);
        }
    };

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder viewHolder;
        // A null convertView means nothing is being recycled, so the row is inflated and its
        // widgets looked up once, then cached in the tag for later reuse.
        if (rowView == null) {
            // Use LayoutInflater to inflate XML into actual View
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.list_cell, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.front = (RelativeLayout) rowView
                    .findViewById(R.id.front);
            // Attached only at inflation; the listener stays on the view through recycling, so it
            // is not set again on rebinds.
            viewHolder.front.setOnClickListener(this.callBackOnClickListener);
            viewHolder.editV = (StyledEditText) rowView
                    .findViewById(R.id.editText);
            viewHolder.pwText = (StyledEditText) rowView
                    .findViewById(R.id.pwText);
            viewHolder.labelV = (StyledTextView) rowView
                    .findViewById(R.id.headerText);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();

        }

        // Cycles through the first ten COLORLIST entries, so that list needs at least ten
        // parseable colour strings; position 13 uses entry 3.
        viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST
                .get(position % 10)));
        // Clears the code left by a previous binding of this recycled view; only the submit and
        // alert cases set a tag again below.
        viewHolder.front.setTag(null);

        // The watcher from this view's previous binding must come off both fields first, or edits
        // would also be written under the earlier row's code.
        if (viewHolder.textWatcher != null)
            viewHolder.editV.removeTextChangedListener(viewHolder.textWatcher);
        if (viewHolder.textWatcher != null)
            viewHolder.pwText.removeTextChangedListener(viewHolder.textWatcher);
        // Captures this call's position; mData.get(position) is read when the text changes, not
        // when the watcher is built.
        viewHolder.textWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start,
                                      int before, int count) {
                // sequence is an Editable, which never equals a String, so empty text is stored
                // too.
                if (!sequence.equals("")) {
                    mRefView.put(mData.get(position), sequence.toString());
                }
            }
        };
        // One watcher serves both fields, and only the visible one is reached by the user.
        viewHolder.editV.addTextChangedListener(viewHolder.textWatcher);
        viewHolder.pwText.addTextChangedListener(viewHolder.textWatcher);

        // Each case sets the visibility of all three widgets, so a recycled row shows only the
        // widget for its own code.
        switch (mData.get(position)) {
            case RegFragment.REG_USERID:
                viewHolder.editV.setVisibility(View.VISIBLE);
                viewHolder.labelV.setVisibility(View.GONE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.editV.setHint(mContext.getResources().getString(
                        R.string.choose_login_id));
                viewHolder.editV.setHintTextColor(mContext.getResources()
                        .getColor(R.color.white));
                break;
            case RegFragment.REG_PW:
                viewHolder.pwText.setVisibility(View.VISIBLE);
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.GONE);
                viewHolder.pwText.setHint(mContext.getResources().getString(
                        R.string.choose_password));
                viewHolder.pwText.setHintTextColor(mContext.getResources()
                        .getColor(R.color.white));
                break;
            case RegFragment.REG_SUBMIT:
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.labelV.setText(mContext.getResources().getText(
                        R.string.confirm));
                // Marks the confirm row so the forwarded click can be told apart from input rows,
                // whose tag stays null.
                viewHolder.front.setTag(RegFragment.REG_SUBMIT);
                break;
            case RegFragment.REG_ALERT:
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.labelV.setText(mContext.getResources().getText(
                        R.string.alert_user_id_na));
                viewHolder.front.setTag(RegFragment.REG_SUBMIT);
                break;

        }
        return rowView;
    }

    /**
     * Caches the row's widgets, plus the watcher currently attached to the text fields, so the
     * next bind can detach it.
     */
    public static class ViewHolder {
        RelativeLayout front;
        StyledEditText editV;
        StyledTextView labelV;
        StyledEditText pwText;
        public TextWatcher textWatcher;
    }
}

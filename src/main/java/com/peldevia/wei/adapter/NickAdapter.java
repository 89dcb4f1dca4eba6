/*
 * Backs a short form list whose integer codes choose the row type: code 1100 gives an editable
 * field prefilled with the user's name, and code 1101 gives a label showing the confirm string. On
 * each bind getView reuses the row's ViewHolder, removes the previous text watcher, then installs
 * a byte-length input filter and a new watcher tied to this position. Text typed in the field is
 * recorded by code in mRefView, which callers read through getRef. Front taps go to the callback
 * given at construction, with the code in the view's tag.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peldevia.wei.R;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledTextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NickAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private Context mContext;
    private ArrayList<Integer> mData = new ArrayList<Integer>();
    private View.OnClickListener callback;
    /**
     * The map is read through getRef, so it is not a copy. It keeps the last text seen
     * for each code.
     */
    private Map<Integer, String> mRefView = new HashMap<Integer, String>();
    /**
     * Last warning toast shown, kept so that a new toast appears only when none is visible.
     */
    private Toast alertToast = null;

    public NickAdapter(Context context, View.OnClickListener callback) {
        this.mContext = context;
        this.callback = callback;
    }

    public Map<Integer, String> getRef() {
        return mRefView;
    }

    /**
     * Appends to the codes already held; clearData must come first to replace them.
     */
    public void addItemList(ArrayList<Integer> item) {
        for(int i = 0; i < item.size(); i++) {
            mData.add(item.get(i));
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        mData.clear();
        notifyDataSetChanged();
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

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder = null;
        View rowView = convertView;

        if (rowView == null) {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_cell, parent, false);
            // configure viewholder
            viewHolder = new ViewHolder();

            viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
            viewHolder.front.setOnClickListener(callBackOnClickListener);
            viewHolder.editV = (StyledEditText) rowView.findViewById(R.id.editText);
            viewHolder.pwText = (StyledEditText) rowView.findViewById(R.id.pwText);
            viewHolder.labelV = (StyledTextView) rowView.findViewById(R.id.headerText);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // Rows cycle through the color list by position, so position 12 uses entry 2.
        viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position % 10)));
        viewHolder.front.setTag(null);

        // A recycled row still carries the watcher from its previous position. Removing it first
        // stops the setText call below from writing this row's text under the old code. Adding the
        // new watcher only after setText means loading the user's name does not count as an edit.
        if(viewHolder.textWatcher != null) {
            viewHolder.editV.removeTextChangedListener(viewHolder.textWatcher);
        }

        // Create the filter
        InputFilter filter = new InputFilter() {
            // Rejects input that would make the text longer than 30 UTF-8 bytes, a paste measured
            // with the text it lands in. Multi-byte characters count as several bytes, so fewer
            // than 30 of them may fit. Deletions have an empty source and are always allowed.
            public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                if (source != null && source.length() > 0)
                {

                    int inputLength=0;
                    try {
                        // Measures the text as it would read after the edit: dest with the range
                        // dstart to dend replaced by the new characters. For example, 28 bytes of
                        // existing text plus one three-byte character makes 31 bytes, which is
                        // refused.
                        inputLength = new StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()).toString().getBytes("UTF-8").length;
                        if (inputLength > 30) {
                            // Shows the warning only when there is no toast yet or the last one's
                            // window is no longer visible, so repeated refused keys do not stack
                            // toasts.
                            if(alertToast==null||alertToast.getView().getWindowVisibility() != View.VISIBLE) {
                                alertToast = Toast.makeText(mContext.getApplicationContext(), R.string.alert_input_name, Toast.LENGTH_SHORT);
                                alertToast.show();
                            }
                            return source.subSequence(0,0); // Input not allowed
                        }
                        else {
                            inputLength = source.length();
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                return null; // Accept original input
            }
        };
        // setFilters replaces the filter installed on the previous bind instead of adding another
        // one.
        viewHolder.editV.setFilters(new InputFilter[] { filter });

        // The watcher captures this bind's position, so it is created again on every bind and
        // looks up the row's code from mData each time the text changes.
        viewHolder.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is an Editable, which never equals a String, so empty text is stored too.
                if(!s.equals(""))
                    mRefView.put(mData.get(position), s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        // fill data
        switch(mData.get(position)) {
            // Only this row gets the watcher, so only its edits reach mRefView.
            case 1100:
                viewHolder.editV.setVisibility(View.VISIBLE);
                viewHolder.labelV.setVisibility(View.GONE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.editV.setText(UserManager.getInstance(mContext).getUser().name);
                viewHolder.editV.setHintTextColor(mContext.getResources().getColor(R.color.white));
                viewHolder.front.setTag(1100);
                viewHolder.editV.addTextChangedListener(viewHolder.textWatcher);
                break;
            // A fixed label row that records nothing in mRefView.
            case 1101:
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.labelV.setText(mContext.getResources().getText(R.string.confirm));
                viewHolder.front.setTag(1101);
                break;
            default:
                break;
        }
        return rowView;
    }

    public static class ViewHolder {
        RelativeLayout front;
        StyledEditText editV;
        StyledTextView labelV;
        StyledEditText pwText;
        /**
         * The watcher attached in the last bind, kept so it can be removed when the row is reused.
         */
        public TextWatcher textWatcher;
    }



    /**
     * Forwards front taps to the listener given at construction; the clicked view's tag holds the
     * row's code.
     */
    View.OnClickListener callBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.onClick(v);
        }
    };
}

/*
 * Drives a short sign-in list whose integer items choose each row's content: a login-id field or a
 * confirm button. Entered text is stored per item id in a map exposed through getRef. Both taps on
 * a row and the Enter key in the text field reach the single callback given at construction, which
 * tells them apart by the view's tag.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.peldevia.wei.R;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledTextView;
import com.peldevia.wei.fragment.SplashFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SplashAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<Integer> mData = new ArrayList<Integer>();
    /**
     * Text per item id; the watcher writes entries, and the nickname row reads its entry back when
     * rebound.
     */
    private Map<Integer, String> mRefView = new HashMap<Integer, String>();
    private View.OnClickListener callback;

    public SplashAdapter(Context context, View.OnClickListener callback) {
        super();
        mContext = context;
        this.callback = callback;
    }

    public void addItemList(ArrayList<Integer> item) {
        for (int i = 0; i < item.size(); i++) {
            mData.add(item.get(i));
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        mData.clear();
        notifyDataSetChanged();
    }

    public Map<Integer, String> getRef() {
        return mRefView;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        // Only a fresh row is inflated and looked up; a recycled row reuses the holder in its tag
        // and the click listener already set.
        if (rowView == null) {
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_cell,
                    parent, false);
            viewHolder = new ViewHolder();
            viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
            viewHolder.front.setOnClickListener(callBackOnClickListener);
            viewHolder.editV = (StyledEditText) rowView.findViewById(R.id.editText);
            viewHolder.pwText = (StyledEditText) rowView.findViewById(R.id.pwText);
            viewHolder.labelV = (StyledTextView) rowView.findViewById(R.id.headerText);
            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Colour index is the position modulo ten, e.g. position 12 uses entry 2, so COLORLIST
        // needs at least ten entries.
        viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position % 10)));

        // One watcher is attached to both the visible field and the password field, so it has to
        // come off both before a new one is made for this position.
        if (viewHolder.textWatcher != null) {
            viewHolder.editV.removeTextChangedListener(viewHolder.textWatcher);
        }

        if (viewHolder.textWatcher != null) {
            viewHolder.pwText.removeTextChangedListener(viewHolder.textWatcher);
        }

        viewHolder.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.equals("")){
                    // Stores the text under this row's item id, giving getRef the latest value of
                    // each field.
                    mRefView.put(mData.get(position), s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        viewHolder.editV.addTextChangedListener(viewHolder.textWatcher);
        viewHolder.pwText.addTextChangedListener(viewHolder.textWatcher);
        // A new key listener replaces the old one on each bind. On Enter key-down it builds a
        // throwaway View tagged SPLASH_SUBMIT and hands it to the callback, so Enter acts like
        // tapping the confirm row. Returning false lets the field still handle the key.
        viewHolder.editV.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    View enterKeyView = new View(mContext);
                    enterKeyView.setTag(SplashFragment.SPLASH_SUBMIT);
                    callback.onClick(enterKeyView);
                }
                return false;
            }
        });

        switch (mData.get(position)) {
            case SplashFragment.SPLASH_NICK:
                viewHolder.editV.setVisibility(View.VISIBLE);
                viewHolder.labelV.setVisibility(View.GONE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.editV.setHint(mContext.getResources().getString(R.string.choose_login_id));
                viewHolder.editV.setHintTextColor(mContext.getResources().getColor(R.color.white));
                // Reads by the nickname id directly. The text is put back only when non-empty, and
                // because the watcher is already attached, setText stores it again under the same
                // key.
                String nameString = mRefView.get(SplashFragment.SPLASH_NICK);
                if (nameString != null && nameString.length() > 0) {
                    viewHolder.editV.setText(nameString);
                }
                // The tag is how the click callback knows which row was tapped.
                viewHolder.front.setTag(SplashFragment.SPLASH_NICK);
                break;

            case SplashFragment.SPLASH_SUBMIT:
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.labelV.setText(mContext.getResources().getText(R.string.confirm));
                viewHolder.front.setTag(SplashFragment.SPLASH_SUBMIT);
                break;


        }
        return rowView;
    }

    /**
     * Shared by all rows and set once at inflation; it forwards the tapped front layout unchanged.
     */
    View.OnClickListener callBackOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            callback.onClick(view);
        }

    };

    /**
     * Caches a row's views and the watcher currently on its two fields, so it can be detached when
     * the row is reused.
     */
    public static class ViewHolder {
        RelativeLayout front;
        StyledEditText editV;
        StyledTextView labelV;
        StyledEditText pwText;
        public TextWatcher textWatcher;
    }
}

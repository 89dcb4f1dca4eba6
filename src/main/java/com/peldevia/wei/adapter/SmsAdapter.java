/*
 * Drives a list of form rows for entering a phone number, where each row is an integer item id
 * that decides what it shows: a country label, a digit-only phone field, a confirm button or an
 * intro header. Text typed into a row's field is kept in a map keyed by item id, which the owner
 * reads through getRef. Taps on a row go through one shared listener to the callback given at
 * construction, and the tag on the tapped front layout tells the callback which item it was.
 * Position 0 uses a second layout, so the adapter reports two view types for recycling.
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

import com.peldevia.wei.R;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledEmojiTextView;
import com.peldevia.wei.fragment.SmsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmsAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Item ids in display order; each id is also the key into mRefView, so the same id listed
     * twice would share one stored value.
     */
    private ArrayList<Integer> mData = new ArrayList<Integer>();
    /**
     * Text entered per item id. An entry exists only while its field is non-empty, because the
     * watcher removes the key when the text is cleared.
     */
    private Map<Integer, String> mRefView = new HashMap<Integer, String>();
    private View.OnClickListener callback;

    private static final int TYPE_FIXED_ITEM = 0;
    private static final int TYPE_DYNAMIC_ITEM = 1;
    /**
     * Two types: position 0 takes the dynamic layout and every other position the fixed one, so
     * ListView never hands a row of one layout to a position needing the other.
     */
    private static final int TYPE_MAX_COUNT = TYPE_DYNAMIC_ITEM + 1;

    public SmsAdapter(Context context, View.OnClickListener callback) {
        super();
        mContext = context;
        this.callback = callback;
    }

    /**
     * Appends in the given order with no duplicate check, unlike prependItem.
     */
    public void addItemList(ArrayList<Integer> item) {
        for (int i = 0; i < item.size(); i++) {
            mData.add(item.get(i));
        }
        notifyDataSetChanged();
    }

    /**
     * Inserts the id at position 0 only if it is not already listed, but redraws either way. The
     * new first item then gets the dynamic layout, while the old first item moves to the fixed
     * one.
     */
    public void prependItem(int item)
    {
        if (!mData.contains(item)) {
            mData.add(0, item);
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        mData.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live map itself, so later typing keeps changing what the caller holds.
     */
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
    public int getItemViewType(int position) {
        return (position == 0) ? TYPE_DYNAMIC_ITEM : TYPE_FIXED_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        int type = getItemViewType(position);
        ViewHolder viewHolder;
        // Inflation and view lookups happen only for a fresh row. A recycled row reuses the holder
        // stored in its tag and keeps the click listener set here.
        if (rowView == null) {
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (type) {
                case TYPE_FIXED_ITEM: rowView = inflater.inflate(R.layout.sms_cell,
                        parent, false);
                    break;
                case TYPE_DYNAMIC_ITEM: rowView = inflater.inflate(R.layout.d_sms_cell,
                        parent, false);
                    break;
            }
            viewHolder = new ViewHolder();
            viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
            viewHolder.front.setOnClickListener(callBackOnClickListener);
            viewHolder.msgText = (StyledEditText) rowView.findViewById(R.id.msgText);
            viewHolder.labelV = (StyledEmojiTextView) rowView.findViewById(R.id.headerText);
            viewHolder.subLabelV = (StyledEmojiTextView) rowView.findViewById(R.id.realNameTv);
            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // The colour cycles every ten positions; for example, position 13 uses entry 3, so
        // COLORLIST needs at least ten entries.
        viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position % 10)));
        // Cleared first so a recycled row does not keep an earlier item's tag. Rows with no tag of
        // their own, such as the phone row, end up with null.
        viewHolder.front.setTag(null);

        // The old watcher captured the old position. It must come off before rebinding, or typing
        // here would also write under the previous row's item id.
        if (viewHolder.textWatcher != null) {
            viewHolder.msgText.removeTextChangedListener(viewHolder.textWatcher);
        }

        viewHolder.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Deleting everything removes the value, so the submit finds no number and asks
                // for one.
                if(!s.toString().equals("")){
                    mRefView.put(mData.get(position), s.toString());
                } else {
                    mRefView.remove(mData.get(position));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        viewHolder.msgText.addTextChangedListener(viewHolder.textWatcher);
        viewHolder.subLabelV.setVisibility(View.GONE);

        // The stored user is read on every bind; the country case may fill in its country code and
        // save it.
        final YoUser u = UserManager.getInstance(mContext).getUser();

        switch (mData.get(position)) {
            case SmsFragment.SMS_COUNTRY:
                viewHolder.msgText.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.labelV.setText(mContext.getResources().getText(R.string.country));
                viewHolder.front.setTag(SmsFragment.SMS_COUNTRY);
                if (u.countryCode != null) {
                    viewHolder.labelV.setText(u.countryCode);
                }
                else {
                    // With no saved code, the device locale supplies one and the user is saved
                    // with it, so later binds take the branch above. If the locale gives none, the
                    // label keeps the generic country text.
                    String code = WeiUtil.localeCountryCode(mContext);
                    if (code != null) {
                        u.countryCode = code;
                        viewHolder.labelV.setText(u.countryCode);
                        UserManager.getInstance(mContext).setUser(u);
                    }
                }
                break;

            case SmsFragment.SMS_PHONE:
                viewHolder.msgText.setVisibility(View.VISIBLE);
                viewHolder.labelV.setVisibility(View.GONE);
                viewHolder.msgText.setHint(mContext.getResources().getString(R.string.phone_no));
                viewHolder.msgText.setHintTextColor(mContext.getResources().getColor(R.color.hintTextColor));
                // Runs after the new watcher is attached, so restoring the stored text writes it
                // back under the same key. With nothing stored, the field is emptied and the key
                // removed.
                viewHolder.msgText.setText(mRefView.get(mData.get(position)));
                // Rejects a whole insertion if any character in it is not a digit. Typing "7"
                // passes, but pasting "12a" inserts nothing; returning null keeps the source as
                // typed.
                InputFilter filter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end; i++) {
                            if (!Character.isDigit(source.charAt(i))) {
                                return "";
                            }
                        }
                        return null;
                    }
                };
                // Replaces any filters already on the field, and only the phone row sets one.
                viewHolder.msgText.setFilters(new InputFilter[]{filter});
                break;

            case SmsFragment.SMS_SUBMIT:
                viewHolder.msgText.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.labelV.setText(mContext.getResources().getText(R.string.confirm));
                viewHolder.front.setTag(SmsFragment.SMS_SUBMIT);
                break;

            case SmsFragment.SMS_HEADER:
                viewHolder.msgText.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.labelV.setText(mContext.getResources().getText(R.string.sms_intro));
                viewHolder.front.setTag(SmsFragment.SMS_HEADER);
                break;


        }
        return rowView;
    }

    /**
     * One listener shared by all rows and attached once at inflation. It forwards the tapped front
     * layout, whose tag carries the item id.
     */
    View.OnClickListener callBackOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            callback.onClick(view);
        }

    };

    /**
     * Holds a row's views so rebinding skips findViewById, plus the watcher currently on msgText
     * so it can be detached on reuse.
     */
    public static class ViewHolder {
        RelativeLayout front;
        StyledEmojiTextView labelV;
        StyledEmojiTextView subLabelV;
        StyledEditText msgText;
        public TextWatcher textWatcher;


    }
}

/*
 * Drives the code-confirmation list, where each Integer row code from ConfirmFragment picks a row.
 * The rows are a header with the user's number, a code entry field, submit, resend and a
 * wrong-code alert. getView reuses or inflates a list_cell row and attaches one watcher to both
 * edit fields that records typed text in mRefView under the row's code. Submit and resend rows are
 * tagged with their codes, so the constructor's callback can tell them apart on a front-view
 * click. updateRemainTime redraws the resend label with a countdown value, and prependItem puts a
 * row such as the alert at the top.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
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
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledTextView;
import com.peldevia.wei.fragment.ConfirmFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ConfirmAdapter extends BaseAdapter {

    /**
     * Row codes in display order; prependItem keeps any code from appearing twice through that
     * path.
     */
    private ArrayList<Integer> mData = new ArrayList<>();
    /**
     * Maps row code to its last typed text; getRef hands out this same map.
     */
    private Map<Integer,String> mRefView= new HashMap<>();
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Forwards front-view clicks; only submit and resend rows carry a tag, so others arrive with a
     * null tag.
     */
    View.OnClickListener callBackOnClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.onClick(v);
        }
    };
    private View.OnClickListener callback;
    /**
     * Null until updateRemainTime sets it; getView reads it when drawing the resend row.
     */
    private String remainTime;

    public ConfirmAdapter(Context context, View.OnClickListener cb) {
        mContext = context;
        callback=cb;

    }

    /**
     * Appends without checking for duplicates, unlike prependItem, then redraws.
     */
    public void addItemList(ArrayList<Integer> item) {
        for(int i=0; i<item.size(); i++){
            mData.add(item.get(i));
        }
        notifyDataSetChanged();

    }

    /**
     * Adds only if absent: prepending the same code twice leaves one copy at index 0. The list is
     * redrawn either way.
     */
    public void prependItem(int item) {
        if(!mData.contains(item)){
            mData.add(0, item);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes every row code but leaves mRefView's entries in place.
     */
    public void clearData() {
        mData.clear();
        notifyDataSetChanged();

    }

    public Map<Integer, String> getRef() {
        return mRefView;
    }

    /**
     * Stores the time left before a resend and redraws rows; null means resend is allowed now.
     */
    public void updateRemainTime(String min) {
        remainTime=min;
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
        // The position is the id, so it changes when prependItem shifts rows down.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;	//view lookup cache stored in tag

        final View rowView;
        // New rows are inflated and cached; recycled rows return their holder from the tag.
        if (convertView == null) {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView=inflater.inflate(R.layout.list_cell, parent, false);

            viewHolder= new ViewHolder();
            viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
            viewHolder.front.setOnClickListener(callBackOnClickListener);
            viewHolder.editV = (StyledEditText) rowView.findViewById(R.id.editText);
            viewHolder.pwText = (StyledEditText) rowView.findViewById(R.id.pwText);
            viewHolder.labelV = (StyledTextView) rowView.findViewById(R.id.headerText);

            rowView.setTag(viewHolder);

        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }

        viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position%10)));

        // Reset so a recycled row drops a submit or resend tag before the switch sets a new one.
        viewHolder.front.setTag(null);

        // The old watcher is removed from both fields, since both had it attached.
        if(viewHolder.textWatcher!=null) viewHolder.editV.removeTextChangedListener(viewHolder.textWatcher);
        if(viewHolder.textWatcher!=null) viewHolder.pwText.removeTextChangedListener(viewHolder.textWatcher);
        viewHolder.textWatcher=new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(!s.equals("") ){
                    // The key is the row code at the position captured at bind time, so text from
                    // either field of that row lands under one key.
                    mRefView.put(mData.get(position),s.toString());
                }
            }
        };

        viewHolder.editV.addTextChangedListener(viewHolder.textWatcher);
        viewHolder.pwText.addTextChangedListener(viewHolder.textWatcher);


        // Each case sets all three field visibilities, because a reused row may have shown others.
        switch (mData.get(position)){
            case ConfirmFragment.CONFIRM_HEADER: // where the code went
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                // The header reads the current user from UserManager each time it is drawn.
                YoUser u = UserManager.getInstance(mContext).getUser();
                // Builds "+" country code, space, mobile: countryCode 44 and mobile 7700 give "+44
                // 7700".
                viewHolder.labelV.setText(mContext.getResources().getString(R.string.code_sent_to, "+" + u.countryCode + " " + u.mobile));
                break;
            case ConfirmFragment.CONFIRM_CODE: // code input
                viewHolder.editV.setVisibility(View.VISIBLE);
                viewHolder.labelV.setVisibility(View.GONE);
                viewHolder.pwText.setVisibility(View.GONE);
                // Code row stays untagged, so clicking its front reaches the callback with a null
                // tag.
                viewHolder.editV.setHint(R.string.code_hint);
                viewHolder.editV.setHintTextColor(mContext.getResources().getColor(R.color.white));
                break;
            case ConfirmFragment.CONFIRM_SUBMIT: // submit
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.labelV.setText(mContext.getResources().getText(R.string.confirm));
                viewHolder.front.setTag(ConfirmFragment.CONFIRM_SUBMIT);
                break;
            case ConfirmFragment.CONFIRM_RESEND: // resend, with the time left before it is allowed
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                // A null remainTime gives the plain resend text; otherwise, for example "0:42",
                // that value is formatted into the countdown string.
                viewHolder.labelV.setText(remainTime == null ? mContext.getResources().getString(R.string.resend_code)
                        : mContext.getResources().getString(R.string.resend_code_in, remainTime));
                viewHolder.front.setTag(ConfirmFragment.CONFIRM_RESEND);
                break;
            case ConfirmFragment.CONFIRM_ALERT: // wrong code alert
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                // Alert row has no tag, so clicks on it carry a null tag.
                viewHolder.labelV.setText(mContext.getResources().getText(R.string.alert_code_invalid));
                break;
            default:
                break;
        }

        return rowView;
    }

    /**
     * Child views of one row plus the watcher attached to both edit fields.
     */
    public static class ViewHolder {
        RelativeLayout front;
        StyledEditText editV;
        StyledEditText pwText;
        StyledTextView labelV;
        public TextWatcher textWatcher;

    }
}

/*
 * Builds a share summary as list rows keyed by ShareFragment codes. The rows are a total count,
 * the top three WeiRank entries, a heading and a share action. mData maps each code to its
 * payload, and dataList copies its keys in order so a row position can be turned into a code.
 * getView switches on that code to fill the label from string resources with the payload's values.
 * It also tags the front layout with a code, so the click passed on to the callback identifies the
 * row.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.peldevia.wei.R;
import com.peldevia.wei.model.WeiRank;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledEmojiTextView;
import com.peldevia.wei.fragment.ShareFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShareAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * A LinkedHashMap keeps first-insertion order. Putting an existing code again replaces its
     * payload but not its place in the list.
     */
    private Map<Integer, Object> mData = new LinkedHashMap<Integer, Object>();
    /**
     * Position-to-code index, rebuilt from mData's keys on every addItemList.
     */
    private List<Integer> dataList = new ArrayList<Integer>();

    private LayoutInflater inflater;

    private OnClickListener callback;

    public ShareAdapter(Context c, OnClickListener cb) {
        mContext = c;
        callback = cb;
    }

    /**
     * Merges by code. If mData holds {COUNT, FIRST} and the call passes {FIRST: newRank, WC}, the
     * rows become COUNT, FIRST, WC, with FIRST showing newRank.
     */
    public void addItemList(Map<Integer, Object> item) {
        mData.putAll(item);
        // Rebuild the key order so it always mirrors mData
        dataList.clear();
        for(Map.Entry<Integer, Object> entry : mData.entrySet()){
            dataList.add(entry.getKey());
        }
        this.notifyDataSetChanged();
    }

    /**
     * Only mData is cleared; getCount reads mData, so the list shows no rows, and the next
     * addItemList rebuilds dataList from scratch.
     */
    public void clearData() {
        mData.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Matches dataList's size after each addItemList, because both are filled from the same
        // keys.
        return this.mData.size();
    }

    @Override
    public Object getItem(int position) {
        // dataList gives the row code at the position, and mData its payload.
        return mData.get(dataList.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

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
        if (rowView == null) {
            // Use LayoutInflater to inflate XML into actual View
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.share_cell, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.front = (RelativeLayout) rowView
                    .findViewById(R.id.front);
            viewHolder.front.setOnClickListener(this.callBackOnClickListener);
            viewHolder.editV = (StyledEditText) rowView
                    .findViewById(R.id.editText);
            viewHolder.pwText = (StyledEditText) rowView
                    .findViewById(R.id.pwText);
            viewHolder.labelV = (StyledEmojiTextView) rowView
                    .findViewById(R.id.headerText);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();

        }

        // Cycles through the first ten COLORLIST entries; position 12 uses entry 2.
        viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST
                .get(position % 10)));
        // Clears any code left from this view's previous binding; every case below sets a new tag.
        viewHolder.front.setTag(null);

        // A code with no case leaves the label and visibility from the view's previous binding.
        switch (dataList.get(position)) {
            case ShareFragment.SHARE_COUNT:
                // The payload must be an Integer, because a null or any other type fails on the
                // cast and unboxing. A count of 5 is formatted into R.string.wei_total as its
                // argument.
                int shareCount = (Integer) mData.get(ShareFragment.SHARE_COUNT);
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.labelV.setText(mContext.getResources().getString(
                        R.string.wei_total, shareCount));
                viewHolder.front.setTag(ShareFragment.SHARE_COUNT);
                break;
            case ShareFragment.SHARE_FIRST:
                // The payload must be a WeiRank with a non-null receiverObject. Its name and
                // pushCount fill the two arguments of R.string.rank_str, and the second and third
                // rows work the same way.
                WeiRank firstRank = (WeiRank)mData.get(ShareFragment.SHARE_FIRST);
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.labelV.setText(mContext.getResources().getString(
                        R.string.rank_str, firstRank.receiverObject.name, firstRank.pushCount));
                viewHolder.front.setTag(ShareFragment.SHARE_COUNT);
                break;
            case ShareFragment.SHARE_SEC:
                WeiRank secondRank = (WeiRank)mData.get(ShareFragment.SHARE_SEC);
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.labelV.setText(mContext.getResources().getString(
                        R.string.rank_str, secondRank.receiverObject.name, secondRank.pushCount));
                viewHolder.front.setTag(ShareFragment.SHARE_COUNT);
                break;
            case ShareFragment.SHARE_THIRD:
                WeiRank thirdRank = (WeiRank)mData.get(ShareFragment.SHARE_THIRD);
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.labelV.setText(mContext.getResources().getString(
                        R.string.rank_str, thirdRank.receiverObject.name, thirdRank.pushCount));
                viewHolder.front.setTag(ShareFragment.SHARE_COUNT);
                break;
            // The share and heading rows take their text only from resources, so their mData
            // payloads are never read.
            case ShareFragment.SHARE_WC:
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.labelV.setText(mContext.getResources().getText(
                        R.string.share_wc));
                viewHolder.front.setTag(ShareFragment.SHARE_WC);
                break;
            case ShareFragment.SHARE_HEAD:
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.labelV.setText(mContext.getResources().getString(
                        R.string.top_3));
                viewHolder.front.setTag(ShareFragment.SHARE_HEAD);
                break;
        }
        return rowView;
    }

    /**
     * Caches the share_cell widgets; only labelV is shown by this adapter, and both edit fields
     * are always hidden.
     */
    public static class ViewHolder {
        RelativeLayout front;
        StyledEditText editV;
        StyledEmojiTextView labelV;
        StyledEditText pwText;
    }
}

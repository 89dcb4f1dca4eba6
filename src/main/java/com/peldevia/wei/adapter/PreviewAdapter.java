/*
 * Lists YoUser entries, showing each one's name, real name when present, a thumbnail, and a tick
 * icon that marks whether the row is selected. The selection is a SparseBooleanArray passed in
 * through setCheck and read by position in getView; the adapter never changes it. Each row's front
 * view is tagged with its position, so the shared click callback can map a tap back to the list.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bumptech.glide.DrawableRequestBuilder;
import com.peldevia.wei.R;
import com.peldevia.wei.manager.OSSManager;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.view.RoundedImageView;
import com.peldevia.wei.view.StyledEmojiTextView;

import java.util.ArrayList;
import java.util.List;

class PreviewAdapter extends BaseAdapter {
    private final ArrayList<YoUser> mData = new ArrayList<YoUser>();
    /**
     * Positions set to true show the selected tick. setCheck replaces the reference without
     * copying, so later changes the caller makes to the array show on the next bind.
     */
    private SparseBooleanArray selectedRow = new SparseBooleanArray();

    private final Context mContext;
    private final View.OnClickListener callback;
    private final DrawableRequestBuilder mRequestBuilder;

    public PreviewAdapter(Context context, View.OnClickListener callback, DrawableRequestBuilder builder) {
        this.mContext = context;
        this.callback = callback;
        mRequestBuilder = builder;
    }

    public void addItemList(List<YoUser> item) {
        for(int i = 0; i < item.size(); i++) {
            mData.add(item.get(i));
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        mData.clear();
        notifyDataSetChanged();
    }

    public void setCheck(SparseBooleanArray sparseBooleanArray) {
        selectedRow = sparseBooleanArray;
        notifyDataSetChanged();
    }

    /**
     * Later users shift down one position while selectedRow keeps its keys, so selections follow
     * positions rather than users.
     */
    public void removeItem(int pos) {
        mData.remove(pos);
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
        // The id is the row position, so it changes for every row after a removeItem.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.preview_cell, parent, false);
            // configure viewholder
            viewHolder = new ViewHolder();

            viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
            viewHolder.titleV = (StyledEmojiTextView) rowView.findViewById(R.id.headerText);
            viewHolder.realNameV = (StyledEmojiTextView) rowView.findViewById(R.id.realNameTv);
            viewHolder.thumbnail = (RoundedImageView) rowView.findViewById(R.id.thumbnail);
            viewHolder.checkBtn = (ImageButton) rowView.findViewById(R.id.checkBtn);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        viewHolder.front.setBackgroundColor(Color.WHITE);
        viewHolder.front.setTag(null);
        viewHolder.front.setOnClickListener(callBackOnClickListener);
        // The position in the tag is what the callback uses to find the tapped row. It is reset on
        // every bind because rows are recycled across positions.
        viewHolder.front.setTag(position);

        // fill data
        if(mData.get(position)!=null) {
            YoUser user = mData.get(position);
            // The real name line is hidden when the real name is null or empty.
            if (user.realName != null && user.realName.length() > 0) {
                viewHolder.realNameV.setText(user.realName);
                viewHolder.realNameV.setVisibility(View.VISIBLE);
            } else {
                viewHolder.realNameV.setVisibility(View.GONE);
            }
            viewHolder.titleV.setText(user.name);
            // Any non-null picture id, even an empty one, goes to OSSManager. Only null falls back
            // to the invite drawable, which the URI addresses by its numeric resource id.
            if (user.profilePic != null) {
                String path = OSSManager.getProfileUrl(user.profilePic);
                mRequestBuilder.load(path).into(viewHolder.thumbnail);
            } else {
                String uri = "android.resource://" + mContext.getPackageName() + "/" + R.drawable.invite;
                mRequestBuilder.load(uri).into(viewHolder.thumbnail);
            }
            // SparseBooleanArray.get returns false for a position that has no entry, so unselected
            // rows need no entry.
            if (selectedRow.get(position)) {
                viewHolder.checkBtn.setImageResource(R.drawable.icon_tick_selected);
            } else {
                viewHolder.checkBtn.setImageResource(R.drawable.icon_tick);
            }
        }

        return rowView;
    }

    public static class ViewHolder {
        RelativeLayout front;
        StyledEmojiTextView titleV;
        StyledEmojiTextView realNameV;
        RoundedImageView thumbnail;
        ImageButton checkBtn;
    }

    /**
     * Forwards taps to the listener given at construction; the view's tag holds the row position.
     */
    private final View.OnClickListener callBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.onClick(v);
        }
    };
 }

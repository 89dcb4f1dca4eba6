/*
 * Lists WeiServicePojo entries in a SwipeListView and also acts as that list's swipe listener.
 * getView fills each index_cell row with the service name, description, profile image (loaded with
 * Glide, falling back to the launcher icon) and a subscribe button in its selected or unselected
 * state. getView also records the row's front, back, mobileTv and menuPanel views in maps keyed by
 * position. The swipe callbacks look those views up to show or hide the back panel as a row is
 * dragged, opened or closed, so a position must have been bound before its callbacks arrive.
 * Opening one row animates every other row closed.
 */
package com.peldevia.wei.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.DrawableRequestBuilder;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.peldevia.wei.R;
import com.peldevia.wei.manager.OSSManager;
import com.peldevia.wei.model.WeiServicePojo;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.view.RoundedImageView;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledEmojiTextView;
import com.peldevia.wei.view.StyledTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceIndexAdapter extends BaseAdapter implements
        SwipeListViewListener {
    private Context mContext;
    private ArrayList<WeiServicePojo> mData = new ArrayList<WeiServicePojo>();

    /**
     * Each getView call overwrites the entries for its own position, and entries for other
     * positions are not removed; the four maps are read only by the swipe callbacks.
     */
    private Map<Integer, View> mFrontView = new HashMap<Integer, View>();
    private Map<Integer, View> mBackView = new HashMap<Integer, View>();
    /**
     * Despite the names, mRightRef holds each row's mobileTv and mLeftRef holds its menuPanel.
     */
    private Map<Integer, StyledTextView> mRightRef = new HashMap<Integer, StyledTextView>();
    private Map<Integer, View> mLeftRef = new HashMap<Integer, View>();

    private LayoutInflater inflater;

    private float[] leftHSV = new float[3];
    private float[] rightHSV = new float[3];
    private int color;

    private OnClickListener callback;

    private SwipeListView mListView;

    private String imageUri;
    private DrawableRequestBuilder<String> mRequestBuilder;

    public ServiceIndexAdapter(Context c, OnClickListener cb, SwipeListView sv, DrawableRequestBuilder<String> requestBuilder) {
        mContext = c;
        callback = cb;
        mListView = sv;
        mRequestBuilder = requestBuilder;
        // Built from the resource's package, type and entry names rather than its numeric id, so
        // Glide can load it as an ordinary string URI.
        imageUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(mContext.getResources().getResourcePackageName(R.drawable.ic_launcher))
                .appendPath(mContext.getResources().getResourceTypeName(R.drawable.ic_launcher))
                .appendPath(mContext.getResources().getResourceEntryName(R.drawable.ic_launcher))
                .build().toString();
    }

    /**
     * Skips incoming items whose serviceId is already in mData. existSid is built once before the
     * loop, so two new items sharing a serviceId in the same call are both added. List.contains
     * makes this a linear scan per item.
     */
    public void addItemList(List<WeiServicePojo> item) {
        List<String> existSid = new ArrayList<String>();
        for (WeiServicePojo it : mData) {
            existSid.add(it.serviceId);
        }
        for (WeiServicePojo it : item) {
            if (!existSid.contains(it.serviceId))
                mData.add(it);
        }
        this.notifyDataSetChanged();
    }

    public void clearData() {
        mData.clear();
        this.notifyDataSetChanged();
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

    OnClickListener callBackOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.onClick(v);
        }
    };

    /**
     * pos indexes mData directly, so an out-of-range value throws IndexOutOfBoundsException. The
     * refresh redraws the subscribe button's selected state.
     */
    public void setStatus(int pos, boolean subscribed) {
        mData.get(pos).isSubscribed = subscribed;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            // Use LayoutInflater to inflate XML into actual View
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.index_cell, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.front = (RelativeLayout) rowView
                    .findViewById(R.id.front);
            viewHolder.front.setOnClickListener(this.callBackOnClickListener);
            viewHolder.back = (RelativeLayout) rowView
                    .findViewById(R.id.back);
            viewHolder.mobileTv = (StyledTextView) rowView
                    .findViewById(R.id.mobileTv);
            viewHolder.leftButton = (StyledTextView) rowView
                    .findViewById(R.id.leftButton);
            viewHolder.rightButton = (StyledTextView) rowView
                    .findViewById(R.id.rightButton);
            viewHolder.menuPanel = (LinearLayout) rowView
                    .findViewById(R.id.menuPanel);
            viewHolder.titleV = (StyledEmojiTextView) rowView
                    .findViewById(R.id.headerText);
            viewHolder.realNameV = (StyledEmojiTextView) rowView
                    .findViewById(R.id.realNameTv);

            viewHolder.thumbnail = (RoundedImageView) rowView
                    .findViewById(R.id.thumbnail);
            viewHolder.rightCue = rowView.findViewById(R.id.rightCue);
            viewHolder.leftCue = rowView.findViewById(R.id.leftCue);

            viewHolder.subscribeBtn = (ImageButton) rowView
                    .findViewById(R.id.subscribeBtn);

            viewHolder.msgText = (StyledEditText) rowView
                    .findViewById(R.id.msgText);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();

        }

        // Same ten-entry colour cycle as the other adapters; position 23 uses entry 3.
        viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position % 10)));
        // Reset here and set to the position at the end of the method, so a bind that throws
        // part-way leaves no stale position on the view.
        viewHolder.front.setTag(null);
        // Registers this row's views for the swipe callbacks, which receive only a position.
        mRightRef.put(position, viewHolder.mobileTv);
        mLeftRef.put(position, viewHolder.menuPanel);
        mFrontView.put(position, viewHolder.front);
        mBackView.put(position, viewHolder.back);

        // Cue views and the message field are never shown by this adapter, so a recycled row
        // always starts with them hidden.
        viewHolder.leftCue.setVisibility(View.GONE);
        viewHolder.rightCue.setVisibility(View.GONE);
        viewHolder.msgText.setVisibility(View.GONE);

        WeiServicePojo myItem = mData.get(position);
        // A null or empty profilePic falls back to the launcher icon. thumbnail(0.1f) makes Glide
        // show a one-tenth-size version first while the full image loads.
        if (myItem.profilePic != null && !myItem.profilePic.equals("")) {
            String path = OSSManager
                    .getProfileUrl(myItem.profilePic);
            mRequestBuilder.load(path).thumbnail(0.1f).into(viewHolder.thumbnail);
        } else {
            mRequestBuilder.load(imageUri).into(viewHolder.thumbnail);
        }

        viewHolder.titleV.setText(myItem.serviceName);

        viewHolder.thumbnail.setVisibility(View.VISIBLE);
        viewHolder.titleV.setGravity(Gravity.LEFT);

        // A null description is shown as empty text so a recycled row does not keep the previous
        // row's text.
        viewHolder.realNameV.setText(myItem.description == null ? "" : myItem.description);
        viewHolder.realNameV.setGravity(Gravity.LEFT);

        if (myItem.isSubscribed) {
            viewHolder.subscribeBtn.setSelected(true);
        } else {
            viewHolder.subscribeBtn.setSelected(false);
        }

        // The position tag lets the shared click listener tell which row's button was pressed.
        viewHolder.subscribeBtn.setTag(position);
        viewHolder.subscribeBtn
                .setOnClickListener(callBackOnClickListener);
        viewHolder.subscribeBtn.setVisibility(View.VISIBLE);

        viewHolder.front.setTag(position);
        return rowView;
    }

    @Override
    public void onClickBackView(int position) {
    }

    @Override
    public void onClickFrontView(int pos) {
        // Passes the front view last bound at pos, whose tag holds that position.
        this.callback.onClick(mFrontView.get(pos));
    }

    @Override
    public void onClosed(int position, boolean fromRight) {
        // Undoes onStartOpen by hiding the back layout and its menu panel again.
        mBackView.get(position).setVisibility(View.GONE);
        mBackView.get(position).findViewById(R.id.menuPanel).setVisibility(View.GONE);
    }

    @Override
    public void onListChanged() {
    }

    @Override
    public void onMove(int position, float x) {
        // A positive offset shows the menu panel and hides mobileTv, a negative one does the
        // reverse, and zero hides both. Any position never bound by getView gives null from the
        // maps.
        if (x > 0) {
            mRightRef.get(position).setVisibility(View.GONE);
            mLeftRef.get(position).setVisibility(View.VISIBLE);
            mBackView.get(position).findViewById(R.id.menuPanel).setVisibility(View.VISIBLE);
        } else if (x < 0) {
            mLeftRef.get(position).setVisibility(View.GONE);
            mRightRef.get(position).setVisibility(View.VISIBLE);
            mBackView.get(position).findViewById(R.id.menuPanel).setVisibility(View.GONE);
        } else {
            mLeftRef.get(position).setVisibility(View.GONE);
            mRightRef.get(position).setVisibility(View.GONE);
        }
    }

    @Override
    public void onOpened(int position, boolean toRight) {
        // Settles the same visibility as onMove for the final direction, then closes all other
        // rows so at most one stays open.
        if(toRight) {
            mRightRef.get(position).setVisibility(View.GONE);
            mLeftRef.get(position).setVisibility(View.VISIBLE);
            mBackView.get(position).findViewById(R.id.menuPanel).setVisibility(View.VISIBLE);
        } else {
            mLeftRef.get(position).setVisibility(View.GONE);
            mRightRef.get(position).setVisibility(View.VISIBLE);
        }
        // Walks every data index; a failure to close one row is printed and skipped so the
        // remaining rows still close.
        for (int i = 0; i < mData.size(); i++) {
            if (position != i)
                try {
                    mListView.closeAnimate(i);
                }catch (Exception e){
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void onStartClose(int position, boolean right) {
    }

    @Override
    public void onStartOpen(int position, int action, boolean right) {
        // The back layout must be visible before the drag reveals it; onClosed hides it again.
        mBackView.get(position).setVisibility(View.VISIBLE);
    }

    /**
     * Caches the index_cell widgets so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        RelativeLayout front;
        RelativeLayout back;
        StyledTextView leftButton;
        StyledTextView rightButton;
        LinearLayout menuPanel;
        StyledTextView mobileTv;
        StyledEmojiTextView titleV;
        StyledEmojiTextView realNameV;
        RoundedImageView thumbnail;
        View leftCue;
        View rightCue;
        StyledEditText msgText;
        ImageButton subscribeBtn;
    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {
    }

    @Override
    public int onChangeSwipeMode(int position) {
        // Every row can be swiped in either direction.
        return SwipeListView.SWIPE_MODE_BOTH;
    }

    @Override
    public void onChoiceChanged(int position, boolean selected) {

    }

    @Override
    public void onChoiceEnded() {

    }

    @Override
    public void onChoiceStarted() {

    }

    @Override
    public void onFirstListItem() {

    }

    @Override
    public void onLastListItem() {

    }
}

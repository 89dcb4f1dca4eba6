/*
 * Shows stored WeiHistoryDb records as image cells. Each record's shareContent is turned into a
 * URL by OSSManager.getImageUrl and loaded with the Glide request builder passed to the
 * constructor. Rows come from the send_record_cell layout and are reused through a
 * ButterKnife-bound ViewHolder kept in the view's tag. addItemList appends records, clearData
 * empties them, and both refresh the list.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.peldevia.wei.R;
import com.peldevia.wei.manager.OSSManager;
import com.peldevia.wei.model.WeiHistoryDb;
import com.peldevia.wei.view.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class SendRecordAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<WeiHistoryDb> mData = new ArrayList<>();

    private LayoutInflater inflater;

    /**
     * Shared by every cell, so each load takes whatever options the caller configured on this
     * builder.
     */
    private DrawableRequestBuilder<String> mRequestBuilder;

    public SendRecordAdapter(Context c,
                             DrawableRequestBuilder<String> requestBuilder) {
        mContext = c;
        // Created once here from the context, so getView can inflate without a system-service
        // lookup.
        inflater = LayoutInflater.from(mContext);
        mRequestBuilder = requestBuilder;
    }

    /**
     * Appends in the given order with no duplicate check; an empty list still triggers a refresh.
     */
    public void addItemList(List<WeiHistoryDb> item) {
        for (int i = 0; i < item.size(); i++) {
            mData.add(item.get(i));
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
    public WeiHistoryDb getItem(int position) {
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
    private OnClickListener callback;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A recycled view already carries its holder in the tag; only new views are inflated and
        // bound.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.send_record_cell, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        WeiHistoryDb message = mData.get(position);
        // The URL depends only on shareContent, so two records with the same content show the same
        // image.
        String uri = OSSManager.getImageUrl(message.shareContent);

        // Glide's into on a reused ImageView replaces any request still running for its previous
        // row, so a late image does not land in the wrong cell.
        mRequestBuilder.load(uri).into(holder.thumbnail);
        return convertView;
    }

    /**
     * Its thumbnail field is filled by ButterKnife.inject in the constructor, through the matching
     * view injector.
     */
    static class ViewHolder {
        @InjectView(R.id.thumbnail)
        SquareImageView thumbnail;

        public ViewHolder(View root) {
            ButterKnife.inject(this, root);
        }
    }
}

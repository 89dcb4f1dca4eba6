/*
 * Shows a list of blocked users under a title row, with items held as plain objects. A YoUser
 * becomes a row with its name and, when a locally stored user matches its number, that user's name
 * below it; an Integer id selects a fixed row such as the title. Each row's front layout is tagged
 * with its position, so the callback given at construction can find the tapped item and pass that
 * position to removeItem.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.peldevia.wei.R;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledEmojiTextView;
import com.peldevia.wei.fragment.UnBlockFragment;

import java.util.ArrayList;
import java.util.List;

public class UnBlockAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Mixed items: YoUser entries and Integer ids. Any other type gets no text set on its row.
     */
    private ArrayList<Object> mData = new ArrayList<Object>();
    private View.OnClickListener callback;

    public UnBlockAdapter(Context context, View.OnClickListener callback) {
        super();
        mContext = context;
        this.callback = callback;
    }

    public void addItemList(ArrayList<Object> item) {
        for (int i = 0; i < item.size(); i++) {
            mData.add(item.get(i));
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        mData.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes by index, so every later item moves up one place; the redraw then retags rows with
     * their new positions.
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.unblock_cell,
                    parent, false);
            viewHolder = new ViewHolder();
            viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
            viewHolder.titleV = (StyledEmojiTextView) rowView.findViewById(R.id.headerText);
            viewHolder.realNameV = (StyledEmojiTextView) rowView.findViewById(R.id.realNameTv);
            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position % 10)));
        viewHolder.front.setTag(null);
        // The listener and the position tag are set on every bind, so a recycled row always
        // reports its current position.
        viewHolder.front.setOnClickListener(callBackOnClickListener);
        viewHolder.front.setTag(position);

        if (mData.get(position) instanceof YoUser) {

            YoUser current = (YoUser) mData.get(position);

            // Matches any stored user whose mobile ends with this user's number; for example,
            // "123" matches a stored "44123". The query runs on each bind of the row.
            List<YoUser> locals = YoUser.find(YoUser.class, "mobile like ?",
                    "%" + current.mobile);

            if (!locals.isEmpty()) {
                // When several stored numbers share the ending, only the first match is used.
                YoUser local = locals.get(0);
                viewHolder.realNameV.setText(local.name);
                viewHolder.realNameV.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.realNameV.setVisibility(View.GONE);
            }

            viewHolder.titleV.setText(current.name);
        }
        else if (mData.get(position) instanceof Integer) {

            int id = (Integer) mData.get(position);

            switch (id) {

                // The title row hides the secondary name line, which a recycled user row may have
                // left visible.
                case UnBlockFragment.UNBLOCK_TITLE:
                    viewHolder.titleV.setVisibility(View.VISIBLE);
                    viewHolder.realNameV.setVisibility(View.GONE);
                    viewHolder.titleV.setText(mContext.getResources().getString(R.string.unblock));
                    break;
            }
        }

        return rowView;
    }

    /**
     * Forwards the tapped front layout, whose tag is the row position, to the callback.
     */
    View.OnClickListener callBackOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            callback.onClick(view);
        }

    };

    /**
     * Only front, titleV and realNameV are filled in when a row is created.
     */
    public static class ViewHolder {
        RelativeLayout front;
        StyledEmojiTextView titleV;
        StyledEmojiTextView realNameV;
        StyledEditText editV;
        StyledEditText pwText;
        public TextWatcher textWatcher;
    }
}

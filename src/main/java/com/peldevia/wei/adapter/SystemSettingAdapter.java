/*
 * Builds a settings list whose integer items are action ids. Each row shows a centred label for
 * one toggle, picked from the value stored in preferences, and tags its front layout with the
 * action id. Taps go through one shared listener to the callback given at construction, which
 * reads the tag to know which setting was pressed. Labels are read only when a row is bound, so a
 * changed setting shows after the list is redrawn.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.peldevia.wei.R;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.RoundedImageView;
import com.peldevia.wei.view.StyledEmojiTextView;
import com.peldevia.wei.view.StyledTextView;
import com.peldevia.wei.fragment.SystemSettingFragment;

import java.util.ArrayList;

public class SystemSettingAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<Integer> mData = new ArrayList<Integer>();
    private View.OnClickListener callback;

    public SystemSettingAdapter(Context context, View.OnClickListener callback) {
        super();
        mContext = context;
        this.callback = callback;
    }

    /**
     * Appends ids with no duplicate check; each id renders its own row.
     */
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
            rowView = inflater.inflate(R.layout.menu_cell,
                    parent, false);
            viewHolder = new ViewHolder();
            viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
            viewHolder.front.setOnClickListener(callBackOnClickListener);
            viewHolder.mobileTv = (StyledTextView) rowView.findViewById(R.id.mobileTv);
            viewHolder.titleV = (StyledEmojiTextView) rowView.findViewById(R.id.headerText);
            viewHolder.realNameV = (StyledTextView) rowView.findViewById(R.id.realNameTv);
            viewHolder.thumbnail = (RoundedImageView) rowView.findViewById(R.id.thumbnail);
            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Colour index is the position modulo ten, so COLORLIST needs at least ten entries.
        viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position % 10)));
        // Reset so a recycled row does not carry an earlier action id into a row that sets none.
        viewHolder.front.setTag(null);

        // An id other than the two handled leaves a recycled row with its earlier text and
        // visibility, and a null tag.
        switch (mData.get(position)) {
            case SystemSettingFragment.ACT_MUTE:
                // Reads the stored mute state, with "MUTE_OFF" as the default when nothing is
                // stored, and shows that state.
                if (WeiUtil.readPreferences(mContext, "MUTE", "MUTE_OFF").equals("MUTE_OFF")) {
                    viewHolder.titleV.setText(mContext.getResources().getText(R.string.unmute));
                }
                else {
                    viewHolder.titleV.setText(mContext.getResources().getText(R.string.mute));
                }
                viewHolder.titleV.setVisibility(View.VISIBLE);
                viewHolder.realNameV.setVisibility(View.GONE);
                viewHolder.front.setTag(SystemSettingFragment.ACT_MUTE);
                viewHolder.thumbnail.setVisibility(View.GONE);
                // Set on every bind because the view may have been recycled from another position.
                viewHolder.titleV.setGravity(Gravity.CENTER);
                break;

            case SystemSettingFragment.ACT_INAPP:
                // Same pattern for in-app alerts: "INAPP_OFF", also the default when nothing is
                // stored, shows the inapp_unmute label, and any other stored value shows
                // inapp_mute.
                if (WeiUtil.readPreferences(mContext, "INAPP", "INAPP_OFF").equals("INAPP_OFF")) {
                    viewHolder.titleV.setText(mContext.getResources().getText(R.string.inapp_unmute));
                }
                else {
                    viewHolder.titleV.setText(mContext.getResources().getText(R.string.inapp_mute));
                }
                viewHolder.titleV.setVisibility(View.VISIBLE);
                viewHolder.realNameV.setVisibility(View.GONE);
                viewHolder.front.setTag(SystemSettingFragment.ACT_INAPP);
                viewHolder.thumbnail.setVisibility(View.GONE);
                viewHolder.titleV.setGravity(Gravity.CENTER);
                break;
        }
        return rowView;
    }

    /**
     * Forwards the tapped front layout to the callback, which reads the action id from its tag.
     */
    View.OnClickListener callBackOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            callback.onClick(view);
        }

    };

    public static class ViewHolder {
        RelativeLayout front;
        StyledEmojiTextView titleV;
        StyledTextView mobileTv;
        StyledTextView realNameV;
        RoundedImageView thumbnail;
    }
}

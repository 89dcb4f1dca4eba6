/*
 * Builds the age-choice list: each Integer row code from AgeFragment becomes a coloured row
 * labelled as adult or kid. getView reuses or inflates a list_cell row and hides the two edit
 * fields. It tags the front view with the row code, and front-view clicks go to the callback
 * passed to the constructor, which can read the chosen age from the tag.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.peldevia.wei.R;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledTextView;
import com.peldevia.wei.fragment.AgeFragment;

import java.util.ArrayList;

public class AgeAdapter extends BaseAdapter {

    /**
     * Row codes in display order; only AGE_ADULT and AGE_KID get a label and tag.
     */
    private ArrayList<Integer> mData = new ArrayList<>();
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Forwards each front-view click; the tag on the clicked view carries the chosen age code.
     */
    View.OnClickListener callBackOnClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.onClick(v);
        }
    };
    private View.OnClickListener callback;

    public AgeAdapter(Context context, View.OnClickListener cb) {
        mContext = context;
        callback=cb;

    }

    /**
     * Adds to the end of the current rows and redraws once.
     */
    public void addItemList(ArrayList<Integer> item) {
        for(int i=0; i<item.size(); i++){
            mData.add(item.get(i));
        }
        notifyDataSetChanged();

    }

    /**
     * Empties the list so a later addItemList builds it anew.
     */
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
        ViewHolder viewHolder;	//view lookup cache stored in tag

        final View rowView;
        // Inflates and caches children only for a new row; a recycled row returns its holder from
        // the tag.
        if (convertView == null) {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView=inflater.inflate(R.layout.list_cell, parent, false);

            viewHolder= new ViewHolder();
            viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
            // Listener attached once per inflated row, since the tag carries the per-row meaning.
            viewHolder.front.setOnClickListener(callBackOnClickListener);
            viewHolder.editV = (StyledEditText) rowView.findViewById(R.id.editText);
            viewHolder.pwText = (StyledEditText) rowView.findViewById(R.id.pwText);
            viewHolder.labelV = (StyledTextView) rowView.findViewById(R.id.headerText);

            rowView.setTag(viewHolder);

        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Colour repeats every ten rows: position 25 uses entry 5.
        viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position%10)));

        // Cleared first so a recycled row never keeps the previous row's age code.
        viewHolder.front.setTag(null);

        switch (mData.get(position)){
            case AgeFragment.AGE_ADULT:
                // The shared list_cell layout has two edit fields; both are hidden so only the
                // label shows.
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.labelV.setText(mContext.getResources().getText(R.string.i_am_adult));
                viewHolder.front.setTag(AgeFragment.AGE_ADULT);
                break;
            case AgeFragment.AGE_KID:
                viewHolder.editV.setVisibility(View.GONE);
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.pwText.setVisibility(View.GONE);
                viewHolder.labelV.setText(mContext.getResources().getText(R.string.i_am_kid));
                viewHolder.front.setTag(AgeFragment.AGE_KID);
                break;
            // Unknown codes keep whatever visibilities the recycled row had, with a null tag.
            default:
                break;
        }

        return rowView;
    }

    /**
     * Cached child views of a list_cell row, kept as its tag.
     */
    public static class ViewHolder {
        RelativeLayout front;
        StyledEditText editV;
        StyledEditText pwText;
        StyledTextView labelV;

    }
}

/*
 * Shows gender choices as coloured list rows. Each row holds an Integer code that picks the row's
 * label text and is stored as the tag of its front layout. The one click listener on that layout
 * passes taps to the constructor's callback, which can read the tag to learn the choice. Rows are
 * added with addItemList and emptied with clearData, and each call triggers a redraw.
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
import com.peldevia.wei.fragment.GenderFragment;

import java.util.ArrayList;

public class GenderAdapter extends BaseAdapter {
	// Holds the views of one row
	public static class ViewHolder {
		StyledEditText editV;
		StyledTextView labelV;
		RelativeLayout front;
		StyledEditText pwText;

	}
	private Context mContext;
	private LayoutInflater inflater;
	// Input data for a adapter
	private ArrayList<Integer> mData = new ArrayList<Integer>();

	private View.OnClickListener callback;
	/**
	 * Passes taps on a row's front to the constructor's listener. A null listener throws on the
	 * first tap.
	 */
	View.OnClickListener callBackOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			callback.onClick(v);
		}
	};
	public GenderAdapter(Context context, View.OnClickListener cb) {
		mContext = context;
		callback = cb;
	}

	/**
	 * Appends in order, keeps duplicates, and redraws once after the loop.
	 */
	public void addItemList(ArrayList<Integer> item) {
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
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		if (rowView == null) {

			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.list_cell, parent, false);

			viewHolder = new ViewHolder();
			// Config the view holder
			viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
			// The listener is attached only when the view is inflated. It never changes, so
			// recycled rows keep it.
			viewHolder.front.setOnClickListener(callBackOnClickListener);
			viewHolder.editV = (StyledEditText) rowView
					.findViewById(R.id.editText);
			viewHolder.pwText = (StyledEditText) rowView
					.findViewById(R.id.pwText);
			viewHolder.labelV = (StyledTextView) rowView
					.findViewById(R.id.headerText);
			
			rowView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		// The colour comes from the palette by position mod 10, so row 12 uses entry 2.
		viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position%10)));
		// The tag is cleared first, so a code matching neither case leaves the tag null instead of
		// a stale code. That row's label and field visibility, however, stay as the recycled view
		// last had them.
		viewHolder.front.setTag(null);
		// Switching on an Integer unboxes it, so a null entry throws NullPointerException.
		switch (mData.get(position)) {
		case GenderFragment.GENDER_MALE:
			viewHolder.editV.setVisibility(View.GONE);
			viewHolder.labelV.setVisibility(View.VISIBLE);
			viewHolder.pwText.setVisibility(View.GONE);
			viewHolder.labelV.setText(mContext.getResources().getText(R.string.i_am_male));
			// The tag carries the chosen code to the click callback.
			viewHolder.front.setTag(GenderFragment.GENDER_MALE);
			break;
		case GenderFragment.GENDER_FEMALE:
			viewHolder.editV.setVisibility(View.GONE);
			viewHolder.labelV.setVisibility(View.VISIBLE);
			viewHolder.pwText.setVisibility(View.GONE);
			viewHolder.labelV.setText(mContext.getResources().getText(R.string.i_am_female));
			viewHolder.front.setTag(GenderFragment.GENDER_FEMALE);
			break;
		}
		return rowView;
	}

}

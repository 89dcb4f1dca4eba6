/*
 * Shows a list of YoUser contacts, each row with a name, an optional real name, a thumbnail, a
 * check icon and a background colour cycled by position. Callers fill the list with addItemList
 * and change it with removeItem or clearData. They pass the checked positions in through setCheck,
 * and each of these calls asks the list to redraw. getView reuses recycled row views through the
 * ViewHolder. It tags each row's front layout with its position, so the single listener given to
 * the constructor can tell which row was tapped.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextWatcher;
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
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.view.RoundedImageView;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledEmojiTextView;

import java.util.ArrayList;
import java.util.List;

public class ForwardAdapter extends BaseAdapter {
	// Holds the views of one row
	public static class ViewHolder {
		StyledEditText editV;
		StyledEmojiTextView realNameV;
		RoundedImageView thumbnail;
		ImageButton checkBtn;
		boolean isChecked;
		StyledEmojiTextView titleV;
		StyledEditText pwText;
		RelativeLayout front;
		public TextWatcher textWatcher;
	}

	private Context mContext;
	private LayoutInflater inflater;
	// Input data for a adapter
	private ArrayList<YoUser> mData = new ArrayList<YoUser>();
	/**
	 * Keys are list positions. get returns false for a position that is absent, so an empty array
	 * shows every row unticked.
	 */
	SparseBooleanArray selectedRow=new SparseBooleanArray();
	private View.OnClickListener callback;
	/**
	 * One shared listener for every row. It reads callback at click time, so a null constructor
	 * listener throws NullPointerException on the first tap.
	 */
	View.OnClickListener callBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callback.onClick(v);
		}
	};
	
	private String imageUri;
	private DrawableRequestBuilder mRequestBuilder;

	public ForwardAdapter(Context context, View.OnClickListener cb,DrawableRequestBuilder dRequestBuilder) {
		mContext = context;
		callback = cb;
		mRequestBuilder = dRequestBuilder;
		// Fallback thumbnail when the user has no profile picture
		this.imageUri = Uri.parse("android.resource://"
				+ mContext.getResources().getResourcePackageName(R.drawable.ic_launcher) + "/"
				+ mContext.getResources().getResourceTypeName(R.drawable.ic_launcher) + "/"
				+ mContext.getResources().getResourceEntryName(R.drawable.ic_launcher)).toString();
	}

	/**
	 * Appends in list order and keeps duplicates. It redraws once after the whole batch, not once
	 * per item.
	 */
	public void addItemList(List<YoUser> item) {
		for (int i = 0; i < item.size(); i++) {
			mData.add(item.get(i));
		}
		this.notifyDataSetChanged();
	}

	public void clearData() {
		mData.clear();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Stores the caller's array itself, so later changes the caller makes to it show up on the
	 * next redraw.
	 */
	public void setCheck(SparseBooleanArray sparseBooleanArray){
		this.selectedRow = sparseBooleanArray;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Rows after pos move up one index. An index outside 0..size-1 throws
	 * IndexOutOfBoundsException from ArrayList.
	 */
	public void removeItem(int pos){
		mData.remove(pos);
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

	/**
	 * Ids are positions, so a row's id changes when an earlier row is removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		// A view is inflated only when the list has none to recycle. Its holder is kept in the
		// view's tag so later binds skip findViewById.
		if (rowView == null) {

			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.preview_cell, parent, false);

			viewHolder = new ViewHolder();
			// Config the view holder
			viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
			viewHolder.titleV = (StyledEmojiTextView) rowView.findViewById(R.id.headerText);
			viewHolder.realNameV = (StyledEmojiTextView) rowView.findViewById(R.id.realNameTv);
			viewHolder.thumbnail = (RoundedImageView) rowView.findViewById(R.id.thumbnail);
			viewHolder.checkBtn = (ImageButton) rowView.findViewById(R.id.checkBtn);
			viewHolder.isChecked = false;
			rowView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		viewHolder.front.setBackgroundColor(Color.WHITE);
		// The tag is rewritten on every bind because a recycled view still carries the position of
		// the row it showed before.
		viewHolder.front.setTag(null);
		viewHolder.front.setOnClickListener(callBackOnClickListener);
		viewHolder.front.setTag(position);
		// The palette is indexed by position mod 10, so position 13 takes entry 3 and the colours
		// repeat every ten rows.
		viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position % 10)));
		// A null entry fails instanceof, so that row keeps the text, image and tick from the view
		// it was recycled from.
		if (mData.get(position) instanceof YoUser) {
			YoUser current = mData.get(position);
			// The real-name line is GONE, not merely empty, when there is no real name, so the
			// layout closes the gap.
			if(current.realName!=null&&current.realName.length()>0){
				viewHolder.realNameV.setText(current.realName);	
			viewHolder.realNameV.setVisibility(View.VISIBLE);}else{
			viewHolder.realNameV.setVisibility(View.GONE);}
			viewHolder.titleV.setText(current.name);
			// Both branches load into the same thumbnail, so a recycled row always gets a new
			// image request.
			if(current.profilePic!=null){
				String path = OSSManager.getProfileUrl(current.profilePic);
				mRequestBuilder.load(path).into(viewHolder.thumbnail);
			}else{
				mRequestBuilder.load(imageUri).into(viewHolder.thumbnail);
			}
			
			if(selectedRow.get(position))
				viewHolder.checkBtn.setImageResource(R.drawable.icon_tick_selected);
			else
				viewHolder.checkBtn.setImageResource(R.drawable.icon_tick);
		}
		return rowView;
	}

}

/*
 * Displays a header row followed by YoUser contacts in a SwipeListView and also serves as that
 * list's swipe listener. mData mixes Integer marker codes with YoUser entries, and getView
 * branches on each element's type. Per-contact progress is tracked in two maps keyed by
 * WeiUtil.fullMobile: loadingUsers shows a spinner, and completedUsers holds a count that shows
 * the sent text while it is above zero. getView records each position's views in SparseArrays,
 * which onOpened, onMove and onStartOpen use to switch between the menu panel and the mobile
 * number. Clicks are forwarded to the callback given to the constructor.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.peldevia.wei.R;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.RoundedImageView;
import com.peldevia.wei.view.StyledEmojiTextView;
import com.peldevia.wei.view.StyledTextView;
import com.peldevia.wei.fragment.FindFriendFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindFriendAdapter extends BaseAdapter implements  SwipeListViewListener {

	/**
	 * Holds Integer header markers and YoUser entries; each add method appends a header first, so
	 * two calls without clearData give two headers.
	 */
	private final ArrayList<Object> mData = new ArrayList<Object>();
	/**
	 * Only key presence matters; the stored value is always true.
	 */
	private final Map<String, Boolean> loadingUsers = new HashMap<String, Boolean>();
	/**
	 * Completion count per full mobile number; an entry is removed when its count returns to 0.
	 */
	private final Map<String, Integer> completedUsers = new HashMap<String, Integer>();

	private final Context mContext;

	public static class ViewHolder {
		RelativeLayout front;
		RelativeLayout back;
		LinearLayout menuPanel;
		StyledEmojiTextView titleV;
		StyledEmojiTextView realNameV;

		StyledTextView mobileTv;

		ProgressBar loadingV;
		RoundedImageView thumbnail;
	}

	/**
	 * These SparseArrays are keyed by list position and overwritten on every getView, so each
	 * holds the views last bound to that position, and a recycled view can stay listed under
	 * several positions.
	 */
	private final SparseArray<StyledTextView> mRightRef = new SparseArray<StyledTextView>();
	private final SparseArray<View> mBackView = new SparseArray<View>();
	private final SparseArray<View> mFrontView = new SparseArray<View>();
	private final SparseArray<View> mLeftRef = new SparseArray<View>();
	/**
	 * While true, the header shows the updating text instead of the contact count.
	 */
	private boolean mIsUpdating = false;

	public void setUpdating(boolean isUpdating) {
		mIsUpdating = isUpdating;
		notifyDataSetChanged();
	}

	private final View.OnClickListener callback;
	/**
	 * Used by onOpened to close every row except the one just opened.
	 */
	private final SwipeListView mListView;

	public FindFriendAdapter(Context context, View.OnClickListener onClickListener, SwipeListView listView) {
		mContext = context;
		callback = onClickListener;
		mListView = listView;
	}

	/**
	 * Appends rather than replaces; call clearData first to show a fresh list.
	 */
	public void addContactList(List<YoUser> contacts) {
		// 8000 marks the header row
		mData.add(FindFriendFragment.FIND_HEADER);
		for(int i=0;i<contacts.size();i++){
			mData.add(contacts.get(i));
		}
		notifyDataSetChanged();
	}
	public void addItemList(ArrayList<YoUser> item) {
		mData.add(FindFriendFragment.FIND_HEADER);
		for(int i=0;i<item.size();i++){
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
	/**
	 * Users without a full mobile number are ignored and no redraw happens; false removes the key
	 * whatever it held.
	 */
	public void setIsLoading(Boolean isLoading, YoUser user) {
		String fullMobile =  WeiUtil.fullMobile(user);
		if(fullMobile == null)
			return;
		if(isLoading)
			loadingUsers.put(fullMobile, isLoading);
		else {
			if(loadingUsers.containsKey(fullMobile))
				loadingUsers.remove(fullMobile);
		}
		notifyDataSetChanged();
	}

	/**
	 * Works as a counter: two true calls then one false leave a count of 1, so the row still shows
	 * sent; false for an unknown number does nothing.
	 */
	public void setIsCompleted(Boolean isCompleted, YoUser user) {
		String fullMobile =  WeiUtil.fullMobile(user);
		if(fullMobile == null)
			return;
		if(isCompleted) {
			if(completedUsers.containsKey(fullMobile)) {
				Integer countInt = completedUsers.get(fullMobile);
				// Integer is immutable, so the incremented value must be put back into the map.
				countInt++;
				completedUsers.put(fullMobile, countInt);
			} else {
				completedUsers.put(fullMobile, 1);
			}
		}
		else {
			if(completedUsers.containsKey(fullMobile)) {
				Integer countInt = completedUsers.get(fullMobile);
				countInt--;
				if(countInt==0)
					completedUsers.remove(fullMobile);
				else
					completedUsers.put(fullMobile, countInt);
			}
		}
		notifyDataSetChanged();
	}   
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.contact_cell, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
			viewHolder.back = (RelativeLayout) rowView.findViewById(R.id.back);
			viewHolder.menuPanel = (LinearLayout) rowView.findViewById(R.id.menuPanel);
			viewHolder.mobileTv =	(StyledTextView) rowView.findViewById(R.id.mobileTv);
			viewHolder.titleV =	(StyledEmojiTextView) rowView.findViewById(R.id.headerText);
			viewHolder.realNameV =	(StyledEmojiTextView) rowView.findViewById(R.id.realNameTv);
			viewHolder.loadingV =	(ProgressBar) rowView.findViewById(R.id.loadingV);
			viewHolder.thumbnail = (RoundedImageView) rowView.findViewById(R.id.thumbnail);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (FindFriendAdapter.ViewHolder) rowView.getTag();
		}
		// Background cycles through the first ten COLORLIST entries by position, for example
		// position 13 uses index 3.
		viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position%10)));
		viewHolder.menuPanel.setVisibility(View.GONE);
		mRightRef.put(position, viewHolder.mobileTv);
		mBackView.put(position, viewHolder.back);
		mLeftRef.put(position, viewHolder.menuPanel);
		mFrontView.put(position, viewHolder.front);
		viewHolder.thumbnail.setVisibility(View.GONE);

		if(mData.get(position) instanceof YoUser) {
			YoUser current = (YoUser)mData.get(position);
			// Tag is "userId#position". It is set only for user rows; the header clears it below.
			viewHolder.titleV.setTag(current.userId+"#"+position);
			viewHolder.mobileTv.setText(current.countryCode+"-"+current.mobile);
			viewHolder.mobileTv.setOnClickListener(callBackOnClickListener);
			viewHolder.mobileTv.setTag(current.countryCode+"-"+current.mobile);
			// 8003 identifies a contact row to the click callback
			viewHolder.front.setTag(FindFriendFragment.ACT_WEI);

			String fullMobile =  WeiUtil.fullMobile(current);
			// Loading takes precedence: a user that is both loading and completed shows only the
			// spinner.
			if(loadingUsers.containsKey(fullMobile)) {
				viewHolder.loadingV.setVisibility(View.VISIBLE);
				viewHolder.titleV.setVisibility(View.GONE);
				viewHolder.realNameV.setVisibility(View.GONE);
			} else {
				viewHolder.loadingV.setVisibility(View.GONE);
				if(completedUsers.containsKey(fullMobile)) {
					viewHolder.titleV.setText(mContext.getResources().getString(R.string.sent));
					viewHolder.titleV.setVisibility(View.VISIBLE);
					viewHolder.realNameV.setVisibility(View.GONE);
				} else {
					if(current.name != null)
						viewHolder.titleV.setText(current.name);
					else
						viewHolder.titleV.setText("");
					viewHolder.titleV.setVisibility(View.VISIBLE);
					if(current.realName !=  null && current.realName.length() > 0)
					{
						viewHolder.realNameV.setText(current.realName);
						viewHolder.realNameV.setVisibility(View.VISIBLE);
					} else {
						viewHolder.realNameV.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(mData.get(position) instanceof Integer)
		{
			int id = (Integer) mData.get(position);
			// Only the header code is handled; any other Integer leaves the row as its previous
			// binding set it.
			switch(id) {
			case FindFriendFragment.FIND_HEADER: // header row
				// A recycled user row must not carry its user's tags into the header.
				viewHolder.titleV.setTag(null);
				viewHolder.front.setTag(null);
				viewHolder.loadingV.setVisibility(View.GONE);
				viewHolder.titleV.setVisibility(View.VISIBLE);
				if(mIsUpdating) {
					viewHolder.titleV.setText(mContext.getResources().getString(R.string.updating));
				} else {
					// Counts every element except one; a header followed by 5 contacts gives 5.
					int count = mData.size()-1;
					viewHolder.titleV.setText(mContext.getResources().getString(R.string.tap_to_hi, count));
				}
				viewHolder.realNameV.setVisibility(View.GONE);
				break;
			}
		}
		return rowView;
	}

	private final View.OnClickListener callBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callback.onClick(v);
		}
	};

	@Override
	public void onOpened(int position, boolean toRight) {
		// Opening a row shows its mobile number and hides its menu, then asks the list to close
		// every other row.
		mLeftRef.get(position).setVisibility(View.GONE);
		mRightRef.get(position).setVisibility(View.VISIBLE);

		View view = mBackView.get(position);
		view.findViewById(R.id.menuPanel).setVisibility(View.GONE);
		for (int i = 0; i < mData.size(); i++) {
			if (position != i) {
				try {
					mListView.closeAnimate(i);
				} catch (Exception e) {
					continue;
				}
			}
		}
	}
	@Override
	public void onClosed(int position, boolean fromRight) {

	}

	@Override
	public void onListChanged() {

	}

	@Override
	public void onMove(int position, float x) {
		// The sign of x picks the side: positive shows the menu panel, negative shows the mobile
		// number, and zero hides both.
		if(x>0) {
			mRightRef.get(position).setVisibility(View.GONE);
			mLeftRef.get(position).setVisibility(View.VISIBLE);
			View view = mBackView.get(position);
			view.findViewById(R.id.menuPanel).setVisibility(View.VISIBLE);
		} else if(x<0) {
			mLeftRef.get(position).setVisibility(View.GONE);
			mRightRef.get(position).setVisibility(View.VISIBLE);
			View view = mBackView.get(position);
			view.findViewById(R.id.menuPanel).setVisibility(View.GONE);
		} else {
			mLeftRef.get(position).setVisibility(View.GONE);
			mRightRef.get(position).setVisibility(View.GONE);
		}

	}

	@Override
	public void onStartOpen(int position, int action, boolean right) {
		// The back view is made visible as soon as opening starts, before the row slides.
		mBackView.get(position).setVisibility(View.VISIBLE);

	}

	@Override
	public void onStartClose(int position, boolean right) {

	}

	@Override
	public void onClickFrontView(int position) {
		// Passes the front view recorded for this position, whose tag is ACT_WEI for contacts and
		// null for the header.
		callback.onClick(mFrontView.get(position));
	}

	@Override
	public void onClickBackView(int position) {

	}

	@Override
	public void onDismiss(int[] reverseSortedPositions) {

	}

	@Override
	public int onChangeSwipeMode(int position) {
		// only contact rows can be swiped
		if(isUser(position))
			return SwipeListView.SWIPE_MODE_LEFT;
		return SwipeListView.SWIPE_MODE_NONE;
	}

	@Override
	public void onChoiceChanged(int position, boolean selected) {

	}

	@Override
	public void onChoiceStarted() {

	}

	@Override
	public void onChoiceEnded() {

	}

	@Override
	public void onFirstListItem() {

	}

	@Override
	public void onLastListItem() {

	}
	/**
	 * True only for YoUser entries, so header markers are never swipeable.
	 */
	private boolean isUser(int position) {
		if(mData.get(position) instanceof YoUser)
			return true;
		return false;
	}

}

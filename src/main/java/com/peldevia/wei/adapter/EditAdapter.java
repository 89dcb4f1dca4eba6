/*
 * Renders an edit screen whose rows are identified by Integer row codes in mData. getView turns
 * one shared cell layout into each row type by switching on that code and setting which widgets
 * are visible and what they show. Clicks on the row front and on the two panel buttons all go to
 * the single callback the caller supplies, which tells rows and buttons apart by the view tags set
 * here. Text typed into a row is collected into a map keyed by row code and read back through
 * getRef. The profile thumbnail is loaded through the caller's Glide request builder, with the
 * launcher icon as the fallback.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.DrawableRequestBuilder;
import com.peldevia.wei.R;
import com.peldevia.wei.manager.OSSManager;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.view.RoundedImageView;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledTextView;
import com.peldevia.wei.fragment.EditFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EditAdapter extends BaseAdapter  {

	/**
	 * Used to inflate rows, read resources and reach UserManager for the current user.
	 */
	private final Context mContext;
	/**
	 * Row codes in display order; a code added twice would share one mRefView entry, because
	 * entries are keyed by code and not by position.
	 */
	private final ArrayList<Integer> mData = new ArrayList<Integer>();
	/**
	 * Maps a row code to the last text typed into that row. Callers read it through
	 * getRef to collect the edited values.
	 */
	private final Map<Integer, String> mRefView = new HashMap<Integer, String>();
	/**
	 * Receives every click on a front, takeBtn or albumBtn; the clicked view's tag is what tells
	 * the caller which action was meant.
	 */
	private final View.OnClickListener callback;
	/**
	 * android.resource URI string for the launcher drawable, loaded into the thumbnail when the
	 * user has no profile picture.
	 */
	private final String imageUri;
	/**
	 * Caches one inflated edit_cell's child views and is stored as the row's tag, so recycled rows
	 * skip the findViewById lookups; textWatcher is kept so it can be detached when the row is
	 * rebound.
	 */
	public static class ViewHolder {
		RelativeLayout front;
		StyledEditText editV;
		StyledEditText pwText;
		StyledTextView labelV;
		LinearLayout photoPanel;
		StyledTextView takeBtn;
		StyledTextView albumBtn;
		RoundedImageView thumbnail;
		public TextWatcher textWatcher;
	}

	/**
	 * Glide request builder from the caller, reused for every thumbnail load.
	 */
	private final DrawableRequestBuilder<String> mRequestBuilder;
	/**
	 * Null until setImagePath is called; while set, it replaces the stored profile picture in the
	 * EDIT_NICK row.
	 */
	private String imagePath;
	/**
	 * The URI is built from the drawable's package, type and entry names, so it resolves to the
	 * launcher icon inside this app's own resources.
	 */
	public EditAdapter(Context context, View.OnClickListener onClickListener, DrawableRequestBuilder<String> requestBuilder) {

		mContext = context;
		callback = onClickListener;
		mRequestBuilder = requestBuilder; 
		 imageUri = Uri.parse("android.resource://" 
				 + mContext.getResources().getResourcePackageName(R.drawable.ic_launcher) + '/' +
				 mContext.getResources().getResourceTypeName(R.drawable.ic_launcher) + '/' +
				 mContext.getResources().getResourceEntryName(R.drawable.ic_launcher)
				 ).toString();
	}

	/**
	 * Appends to the existing codes rather than replacing them, so calling it twice with the same
	 * list shows every row twice.
	 */
	public void addItemList(ArrayList<Integer> item) {
		for(int i=0;i<item.size();i++){
			mData.add(item.get(i));
		}
		notifyDataSetChanged();
	}

	/**
	 * One shared listener instance forwards to callback, so each row's buttons can register it
	 * without allocating a new listener per bind.
	 */
	private final View.OnClickListener callBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callback.onClick(v);
		}
	};
	/**
	 * Returns the live map, not a copy; typing continues to update it after the caller has read
	 * it.
	 */
	public Map<Integer, String> getRef(){
		return mRefView;
	}
	/**
	 * Passing null makes the EDIT_NICK row fall back to the stored profile picture or the launcher
	 * icon on the next redraw.
	 */
	public void setImagePath(String pathName) {
		imagePath = pathName;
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
		// Ids are plain positions, so they are not stable when rows are added.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		EditAdapter.ViewHolder viewHolder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.edit_cell, parent, false);
			viewHolder = new EditAdapter.ViewHolder();
			viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
			viewHolder.front.setOnClickListener(callBackOnClickListener);
			viewHolder.editV =	(StyledEditText) rowView.findViewById(R.id.editText);
			viewHolder.pwText = (StyledEditText) rowView.findViewById(R.id.pwText);
			viewHolder.labelV =	(StyledTextView) rowView.findViewById(R.id.headerText);
			viewHolder.photoPanel = (LinearLayout) rowView.findViewById(R.id.photoPanel);
			viewHolder.takeBtn = (StyledTextView) rowView.findViewById(R.id.takeBtn);
			viewHolder.albumBtn = (StyledTextView) rowView.findViewById(R.id.albumBtn);
			viewHolder.thumbnail = (RoundedImageView) rowView.findViewById(R.id.thumbnail);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (EditAdapter.ViewHolder) rowView.getTag();

		}
		// A recycled cell still carries the previous row's tag; clearing it first means rows whose
		// case sets no tag, such as the user id header, report a null tag to the callback.
		viewHolder.front.setTag(null);
		// The old watcher must come off before a new one is added; otherwise a recycled cell would
		// keep writing typed text under the code of the row it showed before, and watchers would
		// pile up on the field.
		if(viewHolder.textWatcher != null)
			viewHolder.editV.removeTextChangedListener(viewHolder.textWatcher);
		if(viewHolder.textWatcher != null)
			viewHolder.pwText.removeTextChangedListener(viewHolder.textWatcher);
		// One watcher serves both the plain and the password field and records text under this
		// position's row code. s is not a String, so empty text is recorded too, and a cleared
		// field leaves "" in mRefView.
		viewHolder.textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(!s.equals(""))
					mRefView.put(mData.get(position), s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		};
		// Both fields get the same watcher, so whichever one is visible writes to the same key.
		viewHolder.editV.addTextChangedListener(viewHolder.textWatcher);
		viewHolder.pwText.addTextChangedListener(viewHolder.textWatcher);
		viewHolder.takeBtn.setOnClickListener(callBackOnClickListener);
		viewHolder.albumBtn.setOnClickListener(callBackOnClickListener);
		// Each case sets the visibility of the thumbnail, fields, label and panel itself, because
		// a recycled cell keeps whatever the last bound row left.
		switch(mData.get(position)){
		case 3000: // user id header
			viewHolder.thumbnail.setVisibility(View.GONE);
			viewHolder.editV.setVisibility(View.GONE);
			viewHolder.labelV.setVisibility(View.VISIBLE);	
			viewHolder.pwText.setVisibility(View.GONE);
			viewHolder.labelV.setText(UserManager.getInstance(mContext).getUser().userId);
			viewHolder.photoPanel.setVisibility(View.GONE);
			break;
		case 3005: // confirm row
			viewHolder.thumbnail.setVisibility(View.GONE);
			viewHolder.editV.setVisibility(View.GONE);
			viewHolder.labelV.setVisibility(View.VISIBLE);	
			viewHolder.pwText.setVisibility(View.GONE);
			viewHolder.labelV.setText(mContext.getResources().getText(R.string.confirm));
			viewHolder.front.setTag(3005);
			viewHolder.photoPanel.setVisibility(View.GONE);
			break;
		case EditFragment.EDIT_NICK: // profile picture and nickname
			// The literal string "null" is treated like a missing picture, so both cases load the
			// launcher icon instead of an OSS URL.
			if(UserManager.getInstance(mContext).getUser().profilePic != null && !UserManager.getInstance(mContext).getUser().profilePic.equals("null")) {
				String publicId = UserManager.getInstance(mContext).getUser().profilePic;
				String url = OSSManager.getProfileUrl(publicId);
				mRequestBuilder.load(url).into(viewHolder.thumbnail);
			} else {
				mRequestBuilder.load(imageUri).into(viewHolder.thumbnail);
			}
			viewHolder.thumbnail.setVisibility(View.VISIBLE);
			viewHolder.editV.setVisibility(View.VISIBLE);
			viewHolder.editV.setHint(R.string.nickname);
			viewHolder.labelV.setVisibility(View.GONE);
			viewHolder.pwText.setVisibility(View.GONE);
			// The stored name is filled in only when the field is empty, so text the user has
			// typed survives the redraw that setImagePath triggers.
			if(viewHolder.editV.getText().toString().equals("")) {
				viewHolder.editV.setText(UserManager.getInstance(mContext).getUser().name);
			}
			viewHolder.front.setTag(EditFragment.EDIT_NICK);
			viewHolder.photoPanel.setVisibility(View.GONE);
			// a newly picked image replaces the stored profile picture
			if(imagePath!=null) {
				viewHolder.thumbnail.setVisibility(View.VISIBLE);
				mRequestBuilder.load(imagePath).into(viewHolder.thumbnail);
			}
			// COLORLIST entries are colour strings parsed here; a string Color.parseColor cannot
			// read throws IllegalArgumentException.
			viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(5)));
			break;
		case EditFragment.EDIT_GENDER: // gender row
			viewHolder.thumbnail.setVisibility(View.GONE);
			viewHolder.editV.setVisibility(View.GONE);
			viewHolder.labelV.setVisibility(View.VISIBLE);
			viewHolder.pwText.setVisibility(View.GONE);
			viewHolder.labelV.setText(mContext.getResources().getText(R.string.gender));
			viewHolder.front.setTag(EditFragment.EDIT_GENDER);
			viewHolder.photoPanel.setVisibility(View.GONE);
			break;
		case EditFragment.EDIT_GENDER_AGE: // gender and age buttons
			viewHolder.thumbnail.setVisibility(View.GONE);
			viewHolder.editV.setVisibility(View.GONE);
			viewHolder.labelV.setVisibility(View.GONE);
			viewHolder.pwText.setVisibility(View.GONE);
			viewHolder.labelV.setText(mContext.getResources().getText(R.string.confirm));
			viewHolder.front.setPadding(0,0,0,0);
			viewHolder.photoPanel.setVisibility(View.VISIBLE);
			// Only the exact value "M" picks the male label; null or any other value, for example
			// "F", shows the female label.
			if(UserManager.getInstance(mContext).getUser().gender != null && UserManager.getInstance(mContext).getUser().gender.equals("M"))
				viewHolder.takeBtn.setText(mContext.getResources().getText(R.string.i_am_male));
			else
				viewHolder.takeBtn.setText(mContext.getResources().getText(R.string.i_am_female));
			// The two buttons carry different tags, EDIT_GENDER and EDIT_AGE, so the shared
			// callback can tell which one was pressed.
			viewHolder.takeBtn.setTag(EditFragment.EDIT_GENDER);
			viewHolder.takeBtn.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(9)));
			// Only "ADULT" shows the adult label; null or any other value shows the kid label.
			if(UserManager.getInstance(mContext).getUser().ageType != null && UserManager.getInstance(mContext).getUser().ageType.equals("ADULT"))
				viewHolder.albumBtn.setText(mContext.getResources().getText(R.string.i_am_adult));
			else
				viewHolder.albumBtn.setText(mContext.getResources().getText(R.string.i_am_kid));
			viewHolder.albumBtn.setTag(EditFragment.EDIT_AGE);
			viewHolder.albumBtn.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(8)));
			break;
		// Save and back share the panel buttons with the photo row; only their tags, EDIT_SAVE and
		// EDIT_BACK, distinguish them in the callback.
		case EditFragment.EDIT_SAVE_BACK: // save and back buttons
			viewHolder.thumbnail.setVisibility(View.GONE);
			viewHolder.editV.setVisibility(View.GONE);
			viewHolder.labelV.setVisibility(View.GONE);	
			viewHolder.pwText.setVisibility(View.GONE);
			viewHolder.labelV.setText(mContext.getResources().getText(R.string.confirm));
			viewHolder.front.setTag(3005);
			viewHolder.photoPanel.setVisibility(View.VISIBLE);
			viewHolder.takeBtn.setText(mContext.getResources().getText(R.string.save));
			viewHolder.takeBtn.setTag(EditFragment.EDIT_SAVE);
			viewHolder.albumBtn.setText(mContext.getResources().getText(R.string.back));
			viewHolder.albumBtn.setTag(EditFragment.EDIT_BACK);
			viewHolder.albumBtn.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(1)));
			viewHolder.takeBtn.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(2)));
			viewHolder.front.setPadding(0,0,0,0);
			break;
		// Reuses the same two panel buttons, retagged EDIT_TAKE and EDIT_ALBUM so the callback
		// tells them apart from save and back.
		case EditFragment.EDIT_PHOTO: // take photo and album buttons
			viewHolder.thumbnail.setVisibility(View.GONE);
			viewHolder.editV.setVisibility(View.GONE);
			viewHolder.labelV.setVisibility(View.GONE);	
			viewHolder.pwText.setVisibility(View.GONE);
			viewHolder.labelV.setText(mContext.getResources().getText(R.string.confirm));
			viewHolder.front.setTag(3005);
			viewHolder.photoPanel.setVisibility(View.VISIBLE);
			viewHolder.takeBtn.setText(mContext.getResources().getText(R.string.take));
			viewHolder.takeBtn.setTag(EditFragment.EDIT_TAKE);
			viewHolder.albumBtn.setText(mContext.getResources().getText(R.string.album));
			viewHolder.albumBtn.setTag(EditFragment.EDIT_ALBUM);
			viewHolder.albumBtn.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(3)));
			viewHolder.takeBtn.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(4)));
			viewHolder.front.setPadding(0,0,0,0); 
			break;
		// Hint rows show only the label, at text size 8 and aligned to the start edge, on the
		// colour chosen for this row.
		case EditFragment.EDIT_SOUND_HINT: // sound hint
			viewHolder.thumbnail.setVisibility(View.GONE);
			viewHolder.editV.setVisibility(View.GONE);
			viewHolder.labelV.setVisibility(View.VISIBLE);	
			viewHolder.pwText.setVisibility(View.GONE);
			viewHolder.labelV.setText(mContext.getResources().getText(R.string.sound_hint));
			viewHolder.labelV.setTextSize(8);
			viewHolder.labelV.setGravity(Gravity.START);
			viewHolder.front.setTag(3005);
			viewHolder.photoPanel.setVisibility(View.GONE);

			viewHolder.takeBtn.setText(mContext.getResources().getText(R.string.save));
			viewHolder.takeBtn.setTag(EditFragment.EDIT_SAVE);
			viewHolder.albumBtn.setText(mContext.getResources().getText(R.string.back));
			viewHolder.albumBtn.setTag(EditFragment.EDIT_BACK);

			viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(0)));
			break;
		case EditFragment.EDIT_NICK_HINT: // nickname hint
			viewHolder.thumbnail.setVisibility(View.GONE);
			viewHolder.editV.setVisibility(View.GONE);
			viewHolder.labelV.setVisibility(View.VISIBLE);	
			viewHolder.pwText.setVisibility(View.GONE);
			viewHolder.labelV.setText(mContext.getResources().getText(R.string.nick_hint));
			viewHolder.labelV.setTextSize(8);
			viewHolder.labelV.setGravity(Gravity.START);

			viewHolder.front.setTag(3005);
			viewHolder.photoPanel.setVisibility(View.GONE);

			viewHolder.takeBtn.setText(mContext.getResources().getText(R.string.save));
			viewHolder.takeBtn.setTag(EditFragment.EDIT_SAVE);
			viewHolder.albumBtn.setText(mContext.getResources().getText(R.string.back));
			viewHolder.albumBtn.setTag(EditFragment.EDIT_BACK);

			viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(7)));
			break;
		// The label reads the age string through getString, while the other label rows use
		// getText.
		case EditFragment.EDIT_AGE: // age row
			viewHolder.thumbnail.setVisibility(View.GONE);
			viewHolder.editV.setVisibility(View.GONE);
			viewHolder.labelV.setVisibility(View.VISIBLE);
			viewHolder.pwText.setVisibility(View.GONE);
			viewHolder.labelV.setText(mContext.getResources().getString(R.string.age));
			viewHolder.front.setTag(EditFragment.EDIT_AGE);
			viewHolder.photoPanel.setVisibility(View.GONE);
			break;
		// Codes not listed leave every widget as the previous binding of this cell set it.
		default:
			break;
		}

		return rowView;
	}

}

/*
 * Shows message history records (WeiHistoryDb) in a SwipeListView and also serves as that list's
 * swipe listener. getView binds each record by its messageType: plain text, text with a coloured
 * icon, a link preview fetched with Jsoup in an AsyncTask and cached in webCache, or an image
 * loaded from an OSS URL. While binding, it records each position's front and back layouts. The
 * swipe callbacks use these to fade in, resize and hide the back layout that holds the delete and
 * forward buttons, and to close every other row when one opens. setAck shows a "sent" text on a
 * row for one second, and deleteItem marks a record's mode before taking it out of the list.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.DrawableRequestBuilder;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.nineoldandroids.animation.ObjectAnimator;
import com.peldevia.wei.R;
import com.peldevia.wei.manager.OSSManager;
import com.peldevia.wei.model.WeiHistoryDb;
import com.peldevia.wei.util.TimeUtil;
import com.peldevia.wei.view.SquareImageView;
import com.peldevia.wei.view.StyledEmojiTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class HistoryAdapter extends BaseAdapter implements SwipeListViewListener{

	// Holds the views of one row
	public static class ViewHolder {
		StyledEmojiTextView msgTv;
		ImageView iconIV;
		RelativeLayout back;
		RelativeLayout front;
		StyledEmojiTextView timeTv;
		StyledEmojiTextView titleTv;
		ImageView previewImage;
		ImageView gradient;
		StyledEmojiTextView descriptionText;
		ImageButton deleteMsgBtn;
		ImageButton forwardMsgBtn;
		SquareImageView squarePreview;
		ImageView dot;
	}
	private final Context mContext;
	// Input data for a adapter
	private final ArrayList<WeiHistoryDb> mData = new ArrayList<WeiHistoryDb>();

	private final View.OnClickListener callback;
	/**
	 * Keyed by link. Only fetches that finished without an exception are stored, so a failed link
	 * is fetched again on its next bind.
	 */
	private final Map<String, WebObject> webCache = new HashMap<String, WebObject>();
	/**
	 * Position-to-view maps filled in getView and overwritten when a recycled view is bound to a
	 * new position. A position that was never bound returns null here.
	 */
	private final SparseArray<View> mBackView = new SparseArray<View>();
	private final SparseArray<View> mFrontView = new SparseArray<View>();
	/**
	 * Positions currently showing the "sent" text. A position may appear more than once if setAck
	 * is called again within the second.
	 */
	private final List<Integer> mAckList = new ArrayList<Integer>();
	private final SwipeListView mListView;
	private View userGuidePos;
	private final DrawableRequestBuilder<String> mRequestBuilder;
	/**
	 * Set on every bind: -1 for types 0 to 3, the position for type 4, and left unchanged
	 * otherwise. It therefore reflects the most recently bound row of those types, not the topmost
	 * one.
	 */
	private int imagePos;

	class WebObject {
		public String desp;
		public String img;
	}

	public HistoryAdapter(Context context, View.OnClickListener cb,SwipeListView listView, DrawableRequestBuilder<String> dRequestBuilder) {
		mContext = context;
		callback = cb;
		webCache.clear();
		mListView = listView;
		mRequestBuilder = dRequestBuilder;
	}

	public void addItemList(List<WeiHistoryDb> item) {
		for (int i = 0; i < item.size(); i++) {
			mData.add(item.get(i));
		}
		this.notifyDataSetChanged();
	}
	
	public View getFirstImagePosView(){
		return userGuidePos;
	}
	
	public int getFirstImagePos(){
		return imagePos;
	}
	
	/**
	 * The record's mode is set and save() is called before the item is removed, because removing
	 * first would shift the next record into this index.
	 */
	public void deleteItem(int position){
		mData.get(position).mode = "DELETE";
		mData.get(position).save();	
		mData.remove(position);
		this.notifyDataSetChanged();
	}

	public void clearData() {
		mData.clear();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Closes each row one by one. An exception from one position is swallowed so the loop still
	 * reaches the rest.
	 */
	public void closeAllRow(){
		for(int k = 0;k<mData.size();k++){
			try{
			mListView.closeAnimate(k);}catch(Exception e){
			}

		}
	}
	
	/**
	 * Handler() attaches to the calling thread's Looper, so this must run on a thread that has
	 * one, such as the UI thread. After 1000 ms one entry for pos is removed and the row goes back
	 * to its normal text.
	 */
	public void setAck(final int pos){
		mAckList.add(pos);
		this.notifyDataSetChanged();

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mAckList.contains(pos)){
					// The cast makes this remove(Object), so it removes the value. With [2, 5] and
					// pos 5, it removes the 5 rather than the element at index 5.
					mAckList.remove((Object)pos);
					HistoryAdapter.this.notifyDataSetChanged();
				}
			}
		}, 1000);
	}

	
	public void dataChanged(){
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		if (rowView == null) {

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.history_cell, parent, false);

			viewHolder = new ViewHolder();
			// Config the view holder
			viewHolder.msgTv = (StyledEmojiTextView) rowView.findViewById(R.id.msgTv);
			viewHolder.titleTv = (StyledEmojiTextView) rowView.findViewById(R.id.headerText);
			viewHolder.iconIV = (ImageView) rowView.findViewById(R.id.iconIV);
			viewHolder.dot = (ImageView) rowView.findViewById(R.id.dot);
			viewHolder.timeTv = (StyledEmojiTextView) rowView.findViewById(R.id.timeTv);
			viewHolder.previewImage = (ImageView) rowView.findViewById(R.id.previewImage);
			viewHolder.squarePreview = (SquareImageView) rowView.findViewById(R.id.squarePreview);
			viewHolder.descriptionText = (StyledEmojiTextView) rowView.findViewById(R.id.descriptionText);
			viewHolder.gradient = (ImageView) rowView.findViewById(R.id.gradient);
			viewHolder.back = (RelativeLayout) rowView.findViewById(R.id.back);
			viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
			viewHolder.deleteMsgBtn = (ImageButton) rowView.findViewById(R.id.deleteMsgBtn);
			viewHolder.forwardMsgBtn = (ImageButton) rowView.findViewById(R.id.forwardMsgBtn);
			rowView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		WeiHistoryDb current = mData.get(position);
		viewHolder.titleTv.setText(current.name);
		mBackView.put(position, viewHolder.back);
		mFrontView.put(position, viewHolder.front);
		// Every optional view, text and colour filter is reset before the switch, because a
		// recycled row may still show the state of an earlier message type.
		viewHolder.descriptionText.setVisibility(View.GONE);
		viewHolder.previewImage.setVisibility(View.GONE);
		viewHolder.previewImage.setImageResource(R.drawable.abc_ab_bottom_solid_dark_holo);
		viewHolder.gradient.setVisibility(View.GONE);
		viewHolder.msgTv.setText("");
		viewHolder.iconIV.setColorFilter(null);
		viewHolder.squarePreview.setVisibility(View.GONE);
		// Both buttons carry the row position, so the shared callback can tell which record to
		// delete or forward.
		viewHolder.deleteMsgBtn.setTag(position);
		viewHolder.deleteMsgBtn.setOnClickListener(callback);
		viewHolder.forwardMsgBtn.setTag(position);
		viewHolder.forwardMsgBtn.setOnClickListener(callback);
		viewHolder.forwardMsgBtn.setVisibility(View.VISIBLE);
		switch (current.messageType) {
		// Type 0 shows no message text and has no forward button.
		case 0:
			imagePos = -1;
			viewHolder.forwardMsgBtn.setVisibility(View.GONE);
		break;
		case 3:{
			imagePos = -1;
			viewHolder.msgTv.setText(current.message);
			viewHolder.iconIV.setColorFilter(mContext.getResources().getColor(R.color.message_color), PorterDuff.Mode.SRC_ATOP);
			break;}
		case 2: {
			imagePos = -1;
			// Type 2 treats shareContent as a URL. extractURL fills the preview image and
			// description, now or once its fetch completes.
			viewHolder.msgTv.setText(current.shareContent);
			viewHolder.previewImage.setVisibility(View.VISIBLE);
			viewHolder.descriptionText.setVisibility(View.VISIBLE);
			extractURL(current.shareContent,viewHolder.previewImage,viewHolder.descriptionText);
			viewHolder.iconIV.setColorFilter(mContext.getResources().getColor(R.color.url_color), PorterDuff.Mode.SRC_ATOP);
			viewHolder.gradient.setVisibility(View.VISIBLE);
			break;}
		case 1:{
			imagePos = -1;
			viewHolder.msgTv.setText(current.message);
			viewHolder.iconIV.setColorFilter(mContext.getResources().getColor(R.color.location_color), PorterDuff.Mode.SRC_ATOP);
			
			break;}
		case 4:{
			viewHolder.msgTv.setText(current.message);
			viewHolder.squarePreview.setVisibility(View.VISIBLE);
			String path;
			// Records whose name equals the service_valley string get the logo variant of the
			// image URL.
			if (current.name.equals(mContext.getResources().getString(R.string.service_valley))) {
				path = OSSManager.getImageUrlWithLogo(current.shareContent);
			}else{
				path = OSSManager.getImageUrl(current.shareContent);
			}
			mRequestBuilder.load(path).into(viewHolder.squarePreview);
			
			viewHolder.iconIV.setColorFilter(mContext.getResources().getColor(R.color.image_color), PorterDuff.Mode.SRC_ATOP);
			// The front view and position of the latest bound image row are kept for
			// getFirstImagePosView and getFirstImagePos.
			userGuidePos = viewHolder.front;
			imagePos = position;
			break;
		}
		default:{
			viewHolder.msgTv.setText(current.message);
			viewHolder.iconIV.setColorFilter(null);
			break;}

		}
		// The "sent" text overrides the message text set by the switch while the position is in
		// mAckList.
		if (mAckList.contains(position)) {
			// this message has just been sent
			viewHolder.msgTv.setText(mContext.getResources().getString(R.string.sent));

		} 
		if(current.isRead){
			viewHolder.dot.setVisibility(View.GONE);
		}else{
			viewHolder.dot.setVisibility(View.GONE);
		}
		// Relative time such as "5 minutes ago", reported down to whole seconds.
		viewHolder.timeTv.setText(DateUtils.getRelativeTimeSpanString(TimeUtil.convertToLong(current.createdAt), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));

		return rowView;
	}

	/**
	 * On a cache hit, the image and description are set at once. On a miss, a background fetch
	 * fills the same views when it completes.
	 */
	private void extractURL(final String link, final ImageView v, final StyledEmojiTextView tv) {
		if (webCache.containsKey(link)) {
			WebObject result = webCache.get(link);
			mRequestBuilder.load(result.img).into(v);
			if (result.desp != null) {
				tv.setText(result.desp);
			}
		} else {
			(new AsyncTask<String, Void, WebObject>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Clears the description while the fetch runs, so a recycled row doesn't show
					// the previous link's text.
					tv.setText("");
				}

				@Override
				protected WebObject doInBackground(String... params) {
					WebObject obj = new WebObject();
					try {
						// The request sends a browser user agent and a referrer and follows
						// redirects. get() downloads and parses the page.
						Document doc = Jsoup.connect(params[0])
								.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0").referrer("http://www.google.com").followRedirects(true).get();
						// ~= is a regex find on src, so the first img whose src contains .png,
						// .jpg or .jpeg, in any case, is picked. absUrl resolves it against the
						// page's base URL.
						Element resultImg = doc.select("img[src~=(?i)\\.(png|jpe?g)]").first();

						if (resultImg != null) {
							obj.img = resultImg.absUrl("src");
						}

						// jsoup's attr returns an empty string when the attribute is absent, so a
						// description meta tag without content gives "".
						Element meta = doc.select("meta[name=description]").first();

						if (meta != null && meta.attr("content") != null) {
							obj.desp = meta.attr("content");
						} else {
							obj.desp = "";
						}

					} catch (IOException | IllegalArgumentException e) {
						// IllegalArgumentException: a link that is no http(s) URL
						e.printStackTrace();
					}

					// After an exception, both fields stay null. onPostExecute uses that to skip
					// caching.
					return obj;

				}

				@Override
				protected void onPostExecute(WebObject result) {
					mRequestBuilder.load(result.img).into(v);
					// desp stays null only when the fetch failed; that result is not cached, so a
					// later bind fetches again.
					if (result.desp != null) {
						tv.setText(result.desp);
						webCache.put(link, result);
					}
				}
			}).execute(link);
		}
	}

	@Override
	public void onOpened(int position, boolean toRight) {
		// The back layout fades to full opacity over 300 ms, starting from the 0 set in
		// onStartOpen.
		ObjectAnimator.ofFloat(mBackView.get(position), "alpha", 1f).setDuration(300l).start();
		mBackView.get(position).setVisibility(View.VISIBLE);

		// Measuring with UNSPECIFIED and size 0 lets the front report its natural height. The back
		// layout then gets that height, so the buttons cover the whole row.
		final int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        final int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        mFrontView.get(position).measure(w, h); 
		
		mBackView.get(position).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,mFrontView.get(position).getMeasuredHeight()));
		// Opening one row closes every other. Exceptions from positions that cannot be closed are
		// ignored.
		for(int i = 0;i<mData.size();i++){
			if(position!=i){
				try{
				mListView.closeAnimate(i);}catch(Exception e){
				}
			}
		}
	}
	@Override
	public void onClosed(int position, boolean fromRight) {
		// The back layout is hidden first, so the 500 ms fade that follows runs on a view that is
		// already GONE.
		mBackView.get(position).setVisibility(View.GONE);
		ObjectAnimator.ofFloat(mBackView.get(position), "alpha", 1f,0f).setDuration(500l).start();
	}

	@Override
	public void onListChanged() {
	}
	@Override
	public void onMove(int position, float x) {
		// The back layout stays hidden while the row is dragged. onOpened shows it again once the
		// swipe completes.
		mBackView.get(position).setVisibility(View.GONE);
	}
	@Override
	public void onStartOpen(int position, int action, boolean right) {
		// Sets alpha to 0 at once, so the fade in onOpened starts from transparent.
		ObjectAnimator.ofFloat(mBackView.get(position), "alpha", 0).setDuration(0l).start();
	}
	@Override
	public void onStartClose(int position, boolean right) {


		mBackView.get(position).setVisibility(View.GONE);
	}
	@Override
	public void onClickFrontView(int position) {
		// The list takes the front's tap while swipe is on; hand it on as the list's item click.
		mListView.performItemClick(mFrontView.get(position), position, getItemId(position));
		}
	@Override
	public void onClickBackView(int position) {
		}
	@Override
	public void onDismiss(int[] reverseSortedPositions) {
		// Only redraws. Items leave mData through deleteItem, not through this callback.
		this.notifyDataSetChanged(); 
	}
	@Override
	public int onChangeSwipeMode(int position) {
		// Every row uses the same swipe mode.
		return SwipeListView.SWIPE_MODE_LEFT;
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
	

}

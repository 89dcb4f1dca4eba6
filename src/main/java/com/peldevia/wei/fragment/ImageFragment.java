/*
 * Shows a swipeable image viewer over the local history records of message type 4, with like,
 * save, forward and share actions. onCreateView, or reloadImage, sets the id fields and then runs
 * initViews and init in that order. initViews builds the share dialog and the page listener and
 * asks the server for the record. init loads dbList and builds the pager. Server replies arrive in
 * onResponse, which refreshes the like bar and the user head. likeAction, the dialog buttons and
 * onWeiClick all act on dbList at mCurrentPage, so both fields must be set before the user can
 * touch anything.
 */
package com.peldevia.wei.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.peldevia.wei.ForwardActivity;
import com.peldevia.wei.R;
import com.peldevia.wei.controller.HistoryController;
import com.peldevia.wei.manager.OSSManager;
import com.peldevia.wei.manager.PopupManager;
import com.peldevia.wei.manager.UserGuideManager;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.WeiHistory;
import com.peldevia.wei.model.WeiHistoryDb;
import com.peldevia.wei.util.PhotoUtil;
import com.peldevia.wei.util.ServiceUtil;
import com.peldevia.wei.util.WebServiceUtil;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.RoundedImageView;
import com.peldevia.wei.view.StyledEmojiTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ImageFragment extends BaseFragment implements View.OnClickListener, WebServiceUtil.OnGetHistory, RoundedImageView.WeiListener {
	
	@InjectView(R.id.titleText)
	StyledEmojiTextView			titleText;
	@InjectView(R.id.dlBtn)
	ImageButton					dlBtn;
	@InjectView(R.id.viewPager)
	ViewPager					viewPager;
	@InjectView(R.id.likeCountLbl)
	StyledEmojiTextView			likeCountLbl;
	@InjectView(R.id.likeBtn)
	ImageButton					likeBtn;
	@InjectView(R.id.userHead)
	RoundedImageView			userHead;
	@InjectView(R.id.bottom)
	RelativeLayout				bottomBar;
	private ScreenSlidePagerAdapter mPagerAdapter;
	/**
	 * Records loaded by init, newest first; page i shows dbList.get(i), and mCurrentPage indexes
	 * into this list.
	 */
	private List<WeiHistoryDb> dbList;
	/**
	 * Set by init to the start page and by onPageSelected; like, save, forward, share and
	 * onWeiClick all act on the record at this index.
	 */
	private int mCurrentPage = 0;
	private int mLikeCount;
	View						rootView;
	/**
	 * Used only in preview mode, where the single page is built from it.
	 */
	private String				mImageId;
	private String				mName;
	/**
	 * Chooses the record whose server state is fetched when the views are set up.
	 */
	private int mHid;
	/**
	 * Mirrors isLike from the latest server reply and decides whether likeAction sends like or
	 * unlike.
	 */
	private boolean				hasLiked;
	private Resources res;
	private Dialog				mShareDialog;
	private Button				saveImageBtn;
	private Button				contactBtn;
	private Button				intentBtn;
	/**
	 * Matched against local record ids to pick the page the pager opens on.
	 */
	private long				mOid;
	/**
	 * Keeps its previous value, initially 0, when no record id matches mOid.
	 */
	private int					imagePos;
	
	/**
	 * Stores the four values under the keys that onCreateView reads back, so the keys must match
	 * there.
	 */
	public static ImageFragment newInstance(String iid, String sessionName, int hid, long oid) {
		ImageFragment fragment = new ImageFragment();
		Bundle args = new Bundle();
		
		args.putString("iid", iid);
		args.putString("name", sessionName);
		args.putInt("hid", hid);
		args.putLong("oid", oid);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Reuses this fragment for another image: it overwrites the fields and rebuilds the dialog and
	 * adapter. The arguments bundle is left unchanged, so a later onCreateView restores the
	 * original values.
	 */
	public void reloadImage(String iid, String sessionName, int hid, long oid) {
		mImageId = iid;
		mName = sessionName;
		mHid = hid;
		mOid = oid;
		initViews();
		init();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (rootView != null) {
			// A kept rootView is detached from its old parent before being returned, since a view
			// can have only one parent; otherwise the layout is inflated once.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		} else {
			try {
				rootView = inflater.inflate(R.layout.fragment_image, container, false);
			} catch (InflateException e) {
				
			}
		}
		// Binding runs on every call, so the fields point at rootView's children even when the
		// view is reused.
		ButterKnife.inject(this, rootView);
		res = getActivity().getResources();
		
		// Arguments replace any values set by reloadImage whenever the view is created again.
		mImageId = getArguments().getString("iid");
		mName = getArguments().getString("name");
		mHid = getArguments().getInt("hid");
		mOid = getArguments().getLong("oid");
		
		initViews();
		init();
		return rootView;
	}
	
	private void init() {
		setHasOptionsMenu(true);
		// The query does not filter by mHid, so the pager spans every stored record of type 4.
		dbList = WeiHistoryDb.findWithQuery(WeiHistoryDb.class, "Select * from wei_history_db where message_type = ? order by created_at desc", "4");
		// The label starts from the newest record's count, or 0 with no records, rather than from
		// the record at imagePos; onResponse replaces it later.
		if (dbList.isEmpty()) {
			likeCountLbl.setText(res.getString(R.string.like_count, 0));
		} else {
			likeCountLbl.setText(res.getString(R.string.like_count, dbList.get(0).likeCount));
		}
		// Finds the start page by id; for example, ids [9, 7, 5] with mOid 7 give imagePos 1.
		for (int i = 0; i < dbList.size(); i++) {
			if (dbList.get(i).getId() == mOid) {
				imagePos = i;
				break;
			}
		}
		
		// Preview mode shows one page built from mImageId, so the count is 1 even when dbList is
		// empty.
		if (mName.equals("imgpreview")) {
			mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), dbList) {
				
				@Override
				public Fragment getItem(int position) {
					return ScreenSlidePageFragment.newInstance(mImageId, mName);
				}
				
				@Override
				public int getCount() {
					return 1;
				}
			};
		} else {// 获取历史记录，然后可以滑动查看以前的图片
			// History mode gives one page per record; without this override the base getItem would
			// show the first record on every page.
			mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), dbList) {
				
				@Override
				public Fragment getItem(int position) {
					return ScreenSlidePageFragment.newInstance(dbList.get(position));
				}
				
				@Override
				public int getCount() {
					return dbList.size();
				}
			};
		}
		viewPager.setAdapter(mPagerAdapter);
		viewPager.setCurrentItem(imagePos);
		// setCurrentItem reports no page change when the pager already stands on imagePos.
		mCurrentPage = imagePos;
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflates the menu through the activity's inflater; none of its items are handled in
		// onOptionsItemSelected.
		getActivity().getMenuInflater().inflate(R.menu.base, menu);
		
	}
	
	private void initViews() {
		titleText.setText(mName);
		
		// A new dialog is built on each call, so reloadImage replaces the old one; all three
		// buttons route to onClick.
		mShareDialog = new Dialog(getActivity());
		mShareDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		mShareDialog.setContentView(R.layout.image_share_dialog);
		saveImageBtn = (Button) mShareDialog.findViewById(R.id.saveImageBtn);
		contactBtn = (Button) mShareDialog.findViewById(R.id.contactBtn);
		intentBtn = (Button) mShareDialog.findViewById(R.id.intentBtn);
		saveImageBtn.setOnClickListener(this);
		contactBtn.setOnClickListener(this);
		intentBtn.setOnClickListener(this);
		
		userHead.setDraggable(true);// set the user head to be svipable
		userHead.setWeiClickListener(this);
		
		// On each swipe, the title, like label and pressed state are set from the local record,
		// and that record is then requested from the server. onResponse overwrites the like state
		// when the reply arrives.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				mCurrentPage = position;
				titleText.setText(dbList.get(position).name);
				likeCountLbl.setText(res.getString(R.string.like_count, dbList.get(position).likeCount));
				if (dbList.get(position).isLike) {
					likeBtn.setPressed(true);
				} else {
					likeBtn.setPressed(false);
				}
				
				WebServiceUtil.getHistoryRecord(getActivity(), dbList.get(position).hid + "", null, ImageFragment.this);
				
				userHead.setBubbleVisibility(false);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		// Preview mode hides the download button and the title and sends no request, so onResponse
		// never shows the like controls.
		if (mName.equals("imgpreview")) {
			dlBtn.setVisibility(View.INVISIBLE);
			titleText.setVisibility(View.INVISIBLE);
			// The preview has no sender to send a wei to.
			userHead.setDraggable(false);
		} else {// msg 引用
			// The reply for mHid fills the like bar and the user head.
			WebServiceUtil.getHistoryRecord(getActivity(), mHid + "", null, this);
		}
		
	}
	
	@Override
    public void onPause() {
		super.onPause();
		
		StatService.onPause(this);
	}
	
	@Override
    public void onResume() {
		super.onResume();
		
		StatService.onResume(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// No item is handled here; returning false passes the selection on to other handlers.
		switch (item.getItemId()) {
			default:
				return false;
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// Each dialog button runs its action and then closes the dialog.
		switch (v.getId()) {
			case R.id.saveImageBtn:
				downloadImage();
				mShareDialog.dismiss();
				break;
			case R.id.contactBtn:
				forwardImage();
				mShareDialog.dismiss();
				break;
			case R.id.intentBtn:
				shareImageIntent();
				mShareDialog.dismiss();
				break;
			default:
				break;
		}
		
	}
	
	@OnClick(R.id.dlBtn)
	void showDialogAction() {
		mShareDialog.show();
	}
	
	@OnClick(R.id.likeBtn)
	void likeAction(View v) {
		// onResponse is the only place that enables the button again, so repeated taps are blocked
		// until a reply arrives.
		v.setEnabled(false);
		// Toggles relative to the last server reply, not the local record's isLike.
		if (hasLiked) {
			WebServiceUtil.unlikeApiCall(dbList.get(mCurrentPage).hid, getActivity(), this);
		} else {
			WebServiceUtil.likeApiCall(dbList.get(mCurrentPage).hid, getActivity(), this);
		}
	}
	
	@OnClick(R.id.holderLayout)
	void hideKeyboardAction() {
		hideKeyboard();
	}
	
	/**
	 * 图片转发到wei
	 */
	private void forwardImage() {
		Intent forwardIntent = new Intent(getActivity(), ForwardActivity.class);
		forwardIntent.putExtra("hid", "" + dbList.get(mCurrentPage).hid);
		// CLEAR_TOP reuses an existing ForwardActivity in the task and finishes the activities
		// above it.
		forwardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(forwardIntent);
		getActivity().overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
	}
	
	/**
	 * 下载图片
	 */
	private void downloadImage() {
		final OutputStream fOut;
		try {
			// The file goes into DCIM/Wei and is named from the current time with the
			// yyyyMMdd_HHmmss pattern plus .png.
			File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Wei" + File.separator);
			root.mkdirs();
			File imageFile = new File(root, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png");
			// The stream is opened now, but it is written and closed only inside the Glide
			// callback once the bitmap has loaded; the media scan runs after that.
			fOut = new FileOutputStream(imageFile);
			
			String path = OSSManager.getImageUrl(dbList.get(mCurrentPage).shareContent);
			
			// Glide sizes the bitmap to fit 300x300 before it is compressed; PNG is lossless, so
			// the quality value 100 has no effect.
			Glide.with(this).load(path).asBitmap().into(new SimpleTarget<Bitmap>(300, 300) {
				
				@Override
				public void onResourceReady(final Bitmap bitmap, GlideAnimation anim) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					try {
						fOut.flush();
						fOut.close();
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.download_success), Toast.LENGTH_SHORT).show();
						
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Tell the media scanner about the new file so that it is
					// immediately available to the user.
					// if it runs on android 4.4 + , scan the file or it won't be available for user.
					if (Build.VERSION.SDK_INT >= 19) {
						MediaScannerConnection.scanFile(getActivity(), new String[] { imageFile.toString() }, null, new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								Log.i("ExternalStorage", "Scanned " + path + ":");
								Log.i("ExternalStorage", "-> uri=" + uri);
							}
						});
					} else {
						getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
					}
				}

				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) {
					// Nothing was loaded: the empty file is closed and removed.
					try {
						fOut.close();
					} catch (IOException io) {
						io.printStackTrace();
					}
					imageFile.delete();
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 图片通过手机其他应用传输
	 */
	private void shareImageIntent() {
		// Loads the same 300x300 bitmap as downloadImage and passes it to PhotoUtil for sharing.
		String path = OSSManager.getImageUrl(dbList.get(mCurrentPage).shareContent);
		Glide.with(this).load(path).asBitmap().into(new SimpleTarget<Bitmap>(300, 300) {
			@Override
			public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
				PhotoUtil.shareImage(getActivity(), bitmap);
			}
		});
	}
	
	@Override
	public void onResponse(WeiHistory h, Long oid) {
		// A late reply for another record than the one shown (after a swipe) only updates local
		// history; the like bar keeps showing the shown record.
		if (!mName.equals("imgpreview") && !dbList.isEmpty() && dbList.get(mCurrentPage).hid != h.id) {
			HistoryController.updateHistoryLikeStatus(h.id + "", h.isLike, h.likeCount);
			return;
		}
		// The animation is cleared even when the fragment is detached; every other view and
		// resource update below requires isAdded.
		bottomBar.clearAnimation();
		if (isAdded()) {
			bottomBar.setBackgroundColor(res.getColor(R.color.transparent_black));
			if (!h.receiverId.equals("0-0")) {
				
			}
			
			likeCountLbl.setText(res.getString(R.string.like_count, h.likeCount));
			
			if (h.isLike) {
				likeBtn.setPressed(true);
			} else {
				likeBtn.setPressed(false);
			}
			
			// 设置点赞为可点击状态
			likeBtn.setEnabled(true);
			
			likeCountLbl.setVisibility(View.VISIBLE);
			likeBtn.setVisibility(View.VISIBLE);
			
			// Caches the server state that likeAction reads, and writes it to local history so
			// that later swipes show it.
			hasLiked = h.isLike;
			mLikeCount = h.likeCount;
			HistoryController.updateHistoryLikeStatus(h.id + "", h.isLike, h.likeCount);
			
			// Records whose receiverId is "0-0" show the user's default image; all others show the
			// sender's picture, with the launcher icon on error.
			if (h.receiverId.equals("0-0")) {
				Glide.with(this).load(UserManager.getInstance(getActivity()).getDefaultImage()).into(userHead);
			} else {
				Glide.with(this).load(OSSManager.getProfileUrl(h.senderObject.profilePic)).error(R.drawable.ic_launcher).into(userHead);
			}
			
		}
		
		// The two-step guide over the head and the bottom bar shows only once: the UGLIKE
		// preference stays empty until it is saved as READ here.
		if (isAdded() && WeiUtil.readPreferences(getActivity(), "UGLIKE", "").equals("")) {
			ugMsgList.clear();
			ugMsgList.add(R.string.ug_userhead);
			ugMsgList.add(R.string.ug_like);
			targetList.clear();
			targetList.add(userHead);
			targetList.add(bottomBar);
			UserGuideManager.getInstance(getActivity()).initTargetList(targetList, ugMsgList);
			UserGuideManager.getInstance(getActivity()).showUserGuide();
			WeiUtil.savePreferences(getActivity(), "UGLIKE", "READ");
		}
		
	}
	
	@Override
	public void onWeiClick(String message) {
		// A receiverId of "0-0" logs an event and requests a random valley. Anything else sends
		// the message to the record's sender and shows a popup on success; the no-location and
		// failure callbacks do nothing.
		final WeiHistoryDb currentRecord = dbList.get(mCurrentPage);
		if (currentRecord.receiverId.equals("0-0")) {
			StatService.onEvent(getActivity(), "WeiValley", "pass", 1);
			ServiceUtil.getRandomValley(getActivity());
		} else {
			WebServiceUtil.sayWeiApiCall(currentRecord.senderId, new WeiUtil.SayWeiListener() {
				@Override
				public void onNoLocation() {
				}
				
				@Override
				public void onFinish() {
					PopupManager.getInstance(getActivity()).showPopup(true, getActivity().getResources().getString(R.string.sent), null, null);
				}
				
				@Override
				public void onFail() {
				}
			}, message, WeiUtil.SHAREMODE.MSG, true, getActivity());
		}
	}
	
	/**
	 * ViewPager适配器
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * The same object as dbList, so resetItem's clear and addAll also change the fragment's
		 * list.
		 */
		List<WeiHistoryDb>	mList;
		
		public ScreenSlidePagerAdapter(android.support.v4.app.FragmentManager fm, List<WeiHistoryDb> dataList) {
			super(fm);
			mList = dataList;
		}

		public void resetItem(List<WeiHistoryDb> newItems) {
			mList.clear();
			mList.addAll(newItems);
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			// Used only when a subclass does not override it; outside preview mode it shows
			// mList.get(0) on every page.
			return mName.equals("imgpreview") ? ScreenSlidePageFragment.newInstance(mImageId, mName) : ScreenSlidePageFragment.newInstance(mList.get(0));
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged rebuild all pages instead of keeping
			// the existing fragments.
			return POSITION_NONE;
		}
	}
	
}

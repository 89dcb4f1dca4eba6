/*
 * Shows a grid of history records: the signed-in user's sent images when MODE is SENT, or liked
 * ones when it is LIKED. newInstance stores MODE as an argument. onCreateView builds the view,
 * Glide request builder, adapter and data only on the first call and reuses them when the view is
 * recreated, then ButterKnife rebinds the grid each time. Tapping a cell opens an ImageFragment
 * for the record at that position, and onResume and onPause report the page to StatService.
 */
package com.peldevia.wei.fragment;

import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.SendRecordAdapter;
import com.peldevia.wei.controller.HistoryController;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.WeiHistoryDb;

import java.util.List;

public class SendRecordFragment extends BaseFragment{
	private View rootView;
	private SendRecordAdapter mAdapter;
	private List<WeiHistoryDb> mData;
	private DrawableRequestBuilder<String> requestBuilder;
	@InjectView(R.id.historyGrid) GridView historyGrid;
	
	public static SendRecordFragment newInstance(String viewMode) {
		SendRecordFragment f = new SendRecordFragment();
		Bundle args = new Bundle();
		args.putString("MODE", viewMode);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A kept rootView may still be attached to its old container, and a view with a parent
		// cannot be added to another, so it is detached first.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		} else {
			try {
				requestBuilder = Glide.with(this)
		                .from(String.class)
		                .centerCrop()
		                .crossFade();
				rootView = inflater.inflate(R.layout.fragment_history, container, false);
				mAdapter = new SendRecordAdapter(getActivity(), requestBuilder);
				// Any other MODE value leaves mData as it was, which is null on first creation.
				if (getArguments().get("MODE").equals("SENT")) mData = HistoryController.getMyImageHistory(UserManager.getInstance(getActivity()).getUser().userId);
				else if (getArguments().get("MODE").equals("LIKED")) mData = HistoryController.getMyLikedHistory();
				mAdapter.addItemList(mData);
			} catch (InflateException e) {
			}
		}
		// Injection runs on both paths, so historyGrid always points into the current rootView.
		ButterKnife.inject(this, rootView);
		historyGrid.setAdapter(mAdapter);
		return rootView;
	}
	
	@OnItemClick(R.id.historyGrid) void itemClickAction(int pos) {
		// pos indexes mData directly, which holds because the adapter was filled from the same
		// list in the same order.
		WeiHistoryDb current = mData.get(pos);
		replaceFragment(ImageFragment.newInstance(current.shareContent, current.name, current.hid, current.getId()), true, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}

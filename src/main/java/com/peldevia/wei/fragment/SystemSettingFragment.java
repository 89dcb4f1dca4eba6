/*
 * Shows two toggle rows, mute and in-app, built by SystemSettingAdapter in a list taken from the
 * splash layout. Each tap flips a string preference between its _ON and _OFF value and then asks
 * the adapter to redraw, so the rows can show the stored state.
 */
package com.peldevia.wei.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.SystemSettingAdapter;
import com.peldevia.wei.util.WeiUtil;

import java.util.ArrayList;

public class SystemSettingFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Row ids, used both as list entries and as the view tags onClick switches on.
     */
    public static final int ACT_MUTE = 1010;
    public static final int ACT_INAPP = 1011;

	// 属性
	View rootView;
    SwipeListView mListView;
    SystemSettingAdapter mAdapter;
    ArrayList<Integer> mDataList;

	public static SystemSettingFragment newInstance() {
		SystemSettingFragment f = new SystemSettingFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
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
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// Reuses the splash layout, whose splash_list view hosts this list.
		rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        initViews();
        init();
		return rootView;
	}
	
	private void initViews(){
        mListView = ((SwipeListView) rootView.findViewById(R.id.splash_list));
	}

	private void init() {
        mDataList = new ArrayList();
        mDataList.add(ACT_MUTE);
        mDataList.add(ACT_INAPP);
        mAdapter = new SystemSettingAdapter(getActivity(), this);
        mAdapter.addItemList(mDataList);
        mListView.setAdapter(mAdapter);
	}


    @Override
    public void onClick(View v) {
        if(v.getTag() == null) return;
        int id = (Integer) v.getTag();
        switch (id) {
            case ACT_MUTE:
                // An unset MUTE counts as MUTE_OFF, so the first tap turns it on; any value other
                // than MUTE_OFF is set back to MUTE_OFF.
                if( WeiUtil.readPreferences(getActivity(), "MUTE", "MUTE_OFF").equals("MUTE_OFF")) {
                    WeiUtil.savePreferences(getActivity(), "MUTE", "MUTE_ON");
                } else {
                    WeiUtil.savePreferences(getActivity(), "MUTE", "MUTE_OFF");
                }
                // Redraws the rows so they show the new setting.
                mAdapter.notifyDataSetChanged();
                break;
            case ACT_INAPP:
                // INAPP follows the same rule: unset counts as INAPP_OFF, and anything else is
                // switched to INAPP_OFF.
                if( WeiUtil.readPreferences(getActivity(), "INAPP", "INAPP_OFF").equals("INAPP_OFF")) {
                    WeiUtil.savePreferences(getActivity(), "INAPP", "INAPP_ON");
                } else {
                    WeiUtil.savePreferences(getActivity(), "INAPP", "INAPP_OFF");
                }
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }
}

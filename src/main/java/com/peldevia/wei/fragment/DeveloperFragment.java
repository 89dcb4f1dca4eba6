/*
 * Collects a developer password from a two-row list and sends it for the user whose id is stored
 * under USERID. The adapter keeps the typed text in its ref map keyed by row code, and onClick
 * reads it when DEV_SUBMIT is tapped; an empty or untouched field only shows a toast. The Glide
 * builder is made before the list so it can be passed to the adapter.
 */
package com.peldevia.wei.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.DeveloperAdapter;
import com.peldevia.wei.util.WebServiceUtil;
import com.peldevia.wei.util.WeiUtil;

import java.util.ArrayList;

/**
 * Developer password: a password row (1600) and a submit label (1601). The password is set on the
 * server for the current user; WebServiceUtil shows the success toast.
 */
public class DeveloperFragment extends BaseFragment implements View.OnClickListener {

    public static final int DEV_PW = 1600;
    public static final int DEV_SUBMIT = 1601;

    View rootView;
    SwipeListView mListView;
    DeveloperAdapter mAdapter;
    ArrayList<Integer> mDataList;
    /**
     * Glide request configured once in onCreateView with center crop and cross-fade, then handed
     * to DeveloperAdapter.
     */
    private DrawableRequestBuilder<String> requestBuilder;

    public static DeveloperFragment newInstance() {
        DeveloperFragment f = new DeveloperFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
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

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        requestBuilder = Glide
                .with(this)
                .from(String.class)
                .centerCrop()
                .crossFade();

        rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        initViews();
        init();
        return rootView;
    }

    private void initViews() {
        mListView = ((SwipeListView) rootView.findViewById(R.id.splash_list));
    }

    private void init() {
        mDataList = new ArrayList();
        mDataList.add(DEV_PW);
        mDataList.add(DEV_SUBMIT);
        mAdapter = new DeveloperAdapter(getActivity(), this, requestBuilder);
        mAdapter.addItemList(mDataList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == null) return;
        // Only the submit row acts; taps on the password row fall through.
        if ((Integer) v.getTag() == DEV_SUBMIT) {
            String pw = mAdapter.getRef().get(DEV_PW);
            // null means the field was never edited and empty means it was cleared; both are
            // refused.
            if (pw == null || pw.length() == 0) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.alert_pw, Toast.LENGTH_LONG).show();
                return;
            }
            hideKeyboard();
            // No progress dialog is shown here, so the screen stays usable while the request runs.
            WebServiceUtil.createDeveloper(getActivity(), WeiUtil.readPreferences(getActivity(), "USERID", ""), pw);
        }
    }
}

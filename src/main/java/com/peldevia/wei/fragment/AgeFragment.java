/*
 * Shows a two-row list, adult and kid, and on a tap records the choice as ageType on the user held
 * by UserManager, then asks the server to create that user. A progress dialog covers the call; on
 * success the returned user is stored as JSON under PDUSER, where ConfirmFragment reads it, and
 * ConfirmFragment replaces this screen with a back-stack entry. On failure only the dialog closes,
 * so the user can tap again.
 */
package com.peldevia.wei.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.AgeAdapter;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.WebServiceUtil;
import com.peldevia.wei.util.WeiUtil;

import java.util.ArrayList;

/**
 * Last sign-up step: adult (5000) or kid (5001). The new user is then registered the way
 * SmsFragment registers a known number, and the SMS code step follows.
 */
public class AgeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Row codes handed to AgeAdapter; the tapped view's tag carries one of them back to onClick.
     */
    public static final int AGE_ADULT = 5000;
    public static final int AGE_KID = 5001;

    View rootView;
    SwipeListView mListView;
    AgeAdapter mAdapter;
    ArrayList<Integer> mDataList;
    ProgressDialog dialog;

    public static AgeFragment newInstance() {
        AgeFragment f = new AgeFragment();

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
        mDataList.add(AGE_ADULT);
        mDataList.add(AGE_KID);
        mAdapter = new AgeAdapter(getActivity(), this);
        mAdapter.addItemList(mDataList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        // Views without a tag are not rows of this list and are ignored.
        if (v.getTag() == null) return;
        YoUser u = UserManager.getInstance(getActivity()).getUser();
        // The tag is unboxed and compared by value; any tag other than AGE_ADULT yields KID.
        u.ageType = (Integer) v.getTag() == AGE_ADULT ? "ADULT" : "KID";
        UserManager.getInstance(getActivity()).setUser(u);
        dialog = WeiUtil.createProgressDialog(getActivity());
        dialog.show();
        WebServiceUtil.createUserApiCall(getActivity(), u, new WebServiceUtil.OnCreateUser() {
            @Override
            public void onCreateUserSuccess(YoUser u) {
                // PDUSER has to be written before ConfirmFragment starts, since its init parses
                // this JSON.
                WeiUtil.savePreferences(getActivity(), "PDUSER", WebServiceUtil.getGsonInstance().toJson(u));
                dialog.dismiss();
                replaceFragment(ConfirmFragment.newInstance(), true, true);
            }

            @Override
            public void onCreateUserFailure() {
                dialog.dismiss();
            }
        });
    }
}

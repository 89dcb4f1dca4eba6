/*
 * Shows a two-row swipe list, male and female, and the fragment is passed to GenderAdapter as the
 * click listener. onClick reads the gender from the tapped view's tag and stores "M" or "F" on the
 * user held by UserManager. The mode given to newInstance then decides the next step: the age
 * screen during sign-up, otherwise a pop back.
 */
package com.peldevia.wei.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.GenderAdapter;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.YoUser;

import java.util.ArrayList;

/**
 * Gender step: two rows, male (0) and female (1). In sign-up (mode 1234) the age step follows;
 * otherwise the choice stays on the current user and the screen closes.
 */
public class GenderFragment extends BaseFragment implements View.OnClickListener {

    /**
     * These values are both the list items and the click tags; onClick maps GENDER_MALE to "M" and
     * every other tag to "F".
     */
    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;
    /**
     * Only this exact mode moves on to AgeFragment; any other mode pops back.
     */
    public static final int MODE_SIGN_UP = 1234;

    View rootView;
    SwipeListView mListView;
    GenderAdapter mAdapter;
    ArrayList<Integer> mDataList;

    public static GenderFragment newInstance(int mode) {
        GenderFragment f = new GenderFragment();

        Bundle args = new Bundle();
        // Kept in the arguments bundle so onClick can still read it after Android recreates the
        // fragment.
        args.putInt("mode", mode);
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

        // Reuses the splash layout, which must hold splash_list as a SwipeListView or the cast in
        // initViews fails.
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
        mDataList.add(GENDER_MALE);
        mDataList.add(GENDER_FEMALE);
        mAdapter = new GenderAdapter(getActivity(), this);
        mAdapter.addItemList(mDataList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == null) return;
        YoUser u = UserManager.getInstance(getActivity()).getUser();
        // The tag must be an Integer or the cast throws; for example a tag of 1 unboxes, differs
        // from GENDER_MALE and gives "F".
        u.gender = (Integer) v.getTag() == GENDER_MALE ? "M" : "F";
        // Written back through UserManager so the change is kept beyond this fragment.
        UserManager.getInstance(getActivity()).setUser(u);
        if (getArguments().getInt("mode") == MODE_SIGN_UP) {
            replaceFragment(AgeFragment.newInstance(), true, true);
        } else {
            popBack();
        }
    }
}

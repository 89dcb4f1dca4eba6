/*
 * Collects a nickname as the first sign-up step. SplashAdapter renders an input row and a submit
 * row, keeps the typed text in its getRef map under SPLASH_NICK, and sends taps back to onClick.
 * On resume the map is prefilled with the stored user's name, if there is one. Submit checks the
 * name's UTF-8 byte length, copies it with the device id onto the user in UserManager, and opens
 * GenderFragment in sign-up mode.
 */
package com.peldevia.wei.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.peldevia.wei.AppController;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.SplashAdapter;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.WeiUtil;

import java.util.ArrayList;

public class SplashFragment extends BaseFragment implements View.OnClickListener{

    public static final int SPLASH_NICK = 5000;
    public static final int SPLASH_SUBMIT = 5001;

	// 属性
	View rootView;
    SwipeListView mListView;
    SplashAdapter mAdapter;
    ArrayList<Integer> mDataList;

	public static SplashFragment newInstance() {
		SplashFragment f = new SplashFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}
	
	@Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        YoUser u = UserManager.getInstance(getActivity()).getUser();
        // onCreateView has already built mAdapter by this point; a missing user or empty name
        // leaves the map untouched.
        if( u != null && u.name != null && u.name.length() > 0) {
            mAdapter.getRef().put(SPLASH_NICK, u.name);
        }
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
	
	private void initViews(){
        mListView = ((SwipeListView) rootView.findViewById(R.id.splash_list));
	}

	private void init() {
        mDataList = new ArrayList();
        mDataList.add(SPLASH_NICK);
        mDataList.add(SPLASH_SUBMIT);
        mAdapter = new SplashAdapter(getActivity(), this);
        mAdapter.addItemList(mDataList);
        mListView.setAdapter(mAdapter);
	}


    @Override
    public void onClick(View v) {
        if(v.getTag() == null) return;
        int id = (Integer) v.getTag();
        switch (id) {
            case SPLASH_SUBMIT:
                // A missing entry gives null, whose getBytes throws; the catch below reports it
                // with the same toast.
                String nickname = mAdapter.getRef().get(SPLASH_NICK);
                try {
                    byte[] utf8Bytes = nickname.getBytes("UTF-8");
                    if(utf8Bytes == null || utf8Bytes.length <= 0 ) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.alert_input_name, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The limit counts bytes, not characters: ten three-byte CJK characters (30
                    // bytes) pass, eleven (33 bytes) do not, while 30 ASCII letters pass.
                    if(utf8Bytes.length > 30) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.alert_input_name, Toast.LENGTH_LONG).show();
                        return;
                    }
                    YoUser u = UserManager.getInstance(getActivity()).getUser();
                    // deviceId is the stored REGID, or an empty string if none is stored.
                    u.deviceId = WeiUtil.readPreferences(getActivity(), AppController.PREFERENCE_KEY.REGID.toString(), "");
                    u.deviceType = "ANDROID";
                    u.name = nickname;
                    UserManager.getInstance(getActivity()).setUser(u);
                    replaceFragment(GenderFragment.newInstance(GenderFragment.MODE_SIGN_UP), true, true);
                    hideKeyboard();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity().getApplicationContext(), R.string.alert_input_name, Toast.LENGTH_LONG).show();
                    return;
                }
            default:
                break;
        }
    }
}

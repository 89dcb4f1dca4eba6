/*
 * Screen for subscribing to a service by its id. An input row and a submit row are listed through
 * AddServiceAdapter, which receives this fragment as its click listener, and onClick tells them
 * apart by view tag. Submit reads the entered sid, shows a spinner and chains two WebServiceUtil
 * calls: getServiceByName looks the service up, then subscribeService runs with the serviceId that
 * was found. Only after the subscribe callback does ServiceUtil store the service locally and the
 * fragment pop back. A failed lookup brings the title back and shows a not-found toast.
 */
package com.peldevia.wei.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.peldevia.wei.AppController;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.AddServiceAdapter;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.WeiServicePojo;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.ServiceUtil;
import com.peldevia.wei.util.WebServiceUtil;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledTextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddServiceFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Row type ids: init adds them in this order, and onClick matches them against the clicked
     * view's tag.
     */
    public static final int ADD_INPUT = 5100;
    public static final int ADD_SUBMIT = 5101;

    SwipeListView mListView;
    AddServiceAdapter mAdapter;

    View rootView;
    ArrayList<Integer> mDataList;

    public AddServiceFragment() {
    }

    public static AddServiceFragment newInstance() {
        AddServiceFragment f = new AddServiceFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_splash, container, false);

        initViews();
        init();
        return rootView;

    }

    private void initViews() {
        mListView = (SwipeListView) rootView.findViewById(R.id.splash_list);
    }

    private void init() {
        mDataList = new ArrayList<Integer>();
        mDataList.add(ADD_INPUT);
        mDataList.add(ADD_SUBMIT);
        mAdapter = new AddServiceAdapter(getActivity(), this);
        mAdapter.addItemList(mDataList);
        mListView.setAdapter(mAdapter);

    }

    @Override
    public void onClick(View v) {
        int id;
        // Views without a tag are ignored; the tag is unboxed as an int, so a tag that is not an
        // Integer throws ClassCastException.
        if (v.getTag() != null) {
            id = (int) v.getTag();
        } else {
            return;
        }
        // On every tagged click, the user from UserManager gets the device id from the REGID
        // preference (empty if unset) and the type ANDROID.
        final YoUser u = UserManager.getInstance(getActivity()).getUser();
        u.deviceId = WeiUtil.readPreferences(getActivity(), AppController.PREFERENCE_KEY.REGID.toString(), "");
        u.deviceType = "ANDROID";

        switch (id) {
            case ADD_INPUT:
                final StyledEditText sidInput = (StyledEditText) v.findViewById(R.id.findFrdV);
                sidInput.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        sidInput.requestFocus();
                        // FOCUS_AFTER_DESCENDANTS lets the edit text inside the list row keep
                        // focus, and returning false leaves the touch to the field's own handling.
                        mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        return false;
                    }
                });
                break;
            case ADD_SUBMIT:
                // The sid is sent as the adapter returns it, with no empty check or stripping.
                String sid = mAdapter.getSid();

                hideKeyboard();
                final ProgressBar pb = (ProgressBar) v.findViewById(R.id.loadingV);
                final StyledTextView title = (StyledTextView) v.findViewById(R.id.headerText);
                title.setVisibility(View.GONE);
                pb.setVisibility(View.VISIBLE);
                // The lookup uses the current user's id and the typed sid; title and pb are final
                // so that every callback below can restore them.
                WebServiceUtil.getServiceByName(getActivity(), UserManager.getInstance(getActivity()).getUser().userId, sid,
                        new WebServiceUtil.OnGetService() {
                    @Override
                    public void onGetServiceSuccess(String response) {
                        try {
                            final JSONObject obj = new JSONObject(response);
                            // A null or missing "service" means no service was found, and is
                            // told as the failure below.
                            if (!obj.isNull("service")) {
                                // Gson turns the "service" value into a WeiServicePojo, whose
                                // serviceId is what the subscribe call needs.
                                final WeiServicePojo service = WebServiceUtil.getGsonInstance().fromJson(obj.getString("service"), WeiServicePojo.class);
                                WebServiceUtil.subscribeService(getActivity(), UserManager.getInstance(getActivity()).getUser().userId,
                                        service.serviceId, new WebServiceUtil.OnAddService () {
                                    @Override
                                    public void onAddService() {
                                        // The service is stored through ServiceUtil, with false as
                                        // the second argument, before the spinner hides and the
                                        // screen closes.
                                        ServiceUtil.subscribeService(service, false);
                                        title.setVisibility(View.VISIBLE);
                                        pb.setVisibility(View.GONE);
                                        popBack();
                                    }
                                });
                            } else {
                                // Calling the failure handler reuses its title reset and not-found
                                // toast.
                                onGetServiceFailure();
                            }

                        } catch (final Exception e) {
                            e.printStackTrace();
                            title.setVisibility(View.VISIBLE);
                            pb.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onGetServiceFailure() {
                        // Returns when the fragment is no longer attached, because getActivity()
                        // would then be null and getString would throw IllegalStateException.
                        if (!isAdded()) return;
                        title.setVisibility(View.VISIBLE);
                        pb.setVisibility(View.GONE);
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.service_not_found), Toast.LENGTH_LONG).show();
                    }
                });
                break;
            default:
                break;
        }
    }
}

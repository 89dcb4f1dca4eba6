/*
 * Handles the first registration screen: RegAdapter renders rows for user id, password and submit,
 * and calls onClick with each row's code as the tag. On submit, the typed values are read back
 * from the adapter's map and checked for blanks. A Volley GET then looks up the id. A free id is
 * stored with its password in UserManager, and the flow moves to GenderFragment in sign-up mode. A
 * taken id adds an alert row, and a network error shows a toast.
 */
package com.peldevia.wei.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.mobstat.StatService;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.peldevia.wei.AppController;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.RegAdapter;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.WebServiceUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegFragment extends BaseFragment implements View.OnClickListener{

    public RegFragment() {
    }

    /**
     * These row codes also key the values in mAdapter.getRef(), so the same constant reads a row's
     * text back in onClick.
     */
    public static final int REG_USERID = 4000;
    public static final int REG_PW = 4001;
    public static final int REG_SUBMIT = 4003;
    public static final int REG_ALERT = 4004;

    RegAdapter mAdapter;
    ArrayList<Integer> mDataList;
    SwipeListView mListView;
    View rootView;

    public static RegFragment newInstance() {
        RegFragment f = new RegFragment();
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

        // Unlike MenuFragment, this inflates on every call, so each call also builds a fresh
        // adapter and row list.
        rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        initViews();
        init();
        return rootView;
    }

    private void initViews() {
        mListView = (SwipeListView) rootView.findViewById(R.id.splash_list);
    }

    private void init() {
        // REG_ALERT is not part of the initial rows; it appears only after the server reports a
        // taken id.
        mDataList = new ArrayList<>();

        mDataList.add(REG_USERID);
        mDataList.add(REG_PW);
        mDataList.add(REG_SUBMIT);


        mAdapter = new RegAdapter(getActivity(),this);
        mAdapter.addItemList(mDataList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {

        if (v.getTag() != null) {
            int id = (Integer) v.getTag();
            switch (id) {
                case REG_SUBMIT:

                    String userId = mAdapter.getRef().get(REG_USERID);
                    String pw = mAdapter.getRef().get(REG_PW);
                    // Whitespace-only input counts as blank, so "  " fails this check. A value
                    // that passes is sent untrimmed, for example " ann" keeps its leading space.
                    if(userId == null || userId.trim().equals("")){
                        Toast.makeText(getActivity().getApplicationContext(),R.string.alert_user_id,Toast.LENGTH_LONG).show();
                    } else if(pw == null || pw.trim().equals("")){
                        Toast.makeText(getActivity().getApplicationContext(),R.string.alert_pw,Toast.LENGTH_LONG).show();
                    }
                    else{
                        checkAvailability(userId, pw);
                    }

                    break;
            }
        }
    }

    private void checkAvailability(final String userId, final String pw) {
        // The id is URI-encoded so that characters such as / or spaces stay inside one path
        // segment.
        String getUserUrl = "https://app-server.example/v1/users/" + Uri.encode(userId);
        StringRequest getUserReq = new StringRequest(Request.Method.GET, getUserUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The answer is dropped once the user has left this screen.
                        if (!isAdded()) return;
                        // A JSON body means the user id already exists
                       boolean available = false;
                        try {
                            // Parsing the body is the only test here, and the status code is never
                            // read. Volley delivers non-2xx responses to the error listener
                            // instead.
                            new JSONObject(response);
                        } catch (JSONException e) {
                            available = true;
                        }
                        if(available) {
                            YoUser u = new YoUser();
                            u.userId = userId;
                            u.password = pw;
                            // Only the chosen id and password are kept at this point; this GET
                            // creates no account.
                            UserManager.getInstance(getActivity()).setUser(u);
                            replaceFragment(GenderFragment.newInstance(GenderFragment.MODE_SIGN_UP), true, true);
                        }
                        else{
                            // A taken id adds an alert row above the form; prependItem adds it only once.
                            mAdapter.prependItem(REG_ALERT);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Checked first because getActivity() is null once the fragment is detached.
                if (!isAdded()) return;
                Toast.makeText(getActivity().getApplicationContext(),R.string.alert_login_fail,Toast.LENGTH_LONG).show();

            }
        }) {

            // IMMEDIATE lets this request leave the queue ahead of lower-priority ones.
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.IMMEDIATE;
            }
        };


        // 60 s timeout, one retry and a backoff multiplier of 1.0, so the retry waits 120 s:
        // up to about 180 s before the error toast.
        getUserReq.setRetryPolicy(new DefaultRetryPolicy(
                WebServiceUtil.NETWORK_TIMEOUT,
                1,
                1.0f));

        // Queued through AppController; the result comes back on the listeners above.
        AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
    }

}

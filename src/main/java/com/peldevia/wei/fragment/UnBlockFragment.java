/*
 * Lists the users stored locally as blocked, under a title marker row, in a swipe list. A tap on a
 * user shows a progress dialog and sends an authenticated DELETE for that block through the app's
 * auth queue. Only after the server succeeds is the local record marked unblocked, made a friend,
 * timestamped and saved; then its row is removed and EventManager's refresh flag is raised. On
 * failure a network toast shows and the record stays blocked, so it can be tapped again.
 */
package com.peldevia.wei.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.mobstat.StatService;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.peldevia.wei.AppController;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.UnBlockAdapter;
import com.peldevia.wei.manager.EventManager;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the blocked users under a title row (5600); tapping a user unblocks it on the server and
 * then locally, where it becomes a friend again. Row tags are positions.
 */
public class UnBlockFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Marker placed at position 0; onClick ignores it because it is not a YoUser.
     */
    public static final int UNBLOCK_TITLE = 5600;

    View rootView;
    SwipeListView mListView;
    UnBlockAdapter mAdapter;
    ArrayList<Object> mDataList;
    ProgressDialog dialog;

    public static UnBlockFragment newInstance() {
        UnBlockFragment f = new UnBlockFragment();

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
        mDataList.add(UNBLOCK_TITLE);
        // Loads the local records whose is_block column is "1"; with none, only the title row
        // shows.
        mDataList.addAll(YoUser.find(YoUser.class, "is_block = ?", "1"));
        mAdapter = new UnBlockAdapter(getActivity(), this);
        mAdapter.addItemList(mDataList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == null) return;
        // Tags are adapter positions, so with the title at 0 the first user is at 1.
        final int pos = (Integer) v.getTag();
        // Skips the title row and any other item that is not a user.
        if (!(mAdapter.getItem(pos) instanceof YoUser)) return;
        final YoUser user = (YoUser) mAdapter.getItem(pos);

        // The dialog keeps taps to one at a time, so pos still points at this user on return.
        dialog = WeiUtil.createProgressDialog(getActivity());
        dialog.show();
        // The path joins the signed-in user's id from preferences with the blocked user's id.
        String endpoint = "https://api.example/v1/users/" + WeiUtil.readPreferences(getActivity(), "USERID", "") + "/blocks/" + user.userId;
        StringRequest unblockReq = new StringRequest(Request.Method.DELETE, endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                // The local record changes only after the server confirms, so a failed request
                // leaves it consistent with the server.
                user.isBlock = false;
                user.userType = "FRIEND";
                user.lastUpdate = System.currentTimeMillis();
                // Saved before the row is removed, so the friend state persists even though the
                // row leaves the list.
                user.save();
                mAdapter.removeItem(pos);
                // Passing true triggers any registered refresh listener now and marks the contact
                // screen to reload on its next resume.
                EventManager.getInstance(getActivity()).setRefreshFlag(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toast.makeText(getActivity().getApplicationContext(), R.string.alert_network_acces, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The session token from preferences authenticates the call.
                headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(getActivity(), "SESSION", ""));
                // The current locale in its string form, for example "en_US".
                headers.put("X-MGIE-LOCALE", "" + getResources().getConfiguration().locale);
                return headers;
            }

            @Override
            public Priority getPriority() {
                // Volley dispatches higher-priority requests first, so this unblock goes ahead of
                // queued normal ones.
                return Priority.IMMEDIATE;
            }
        };
        // Uses the app's network timeout with Volley's default retry count and backoff multiplier.
        unblockReq.setRetryPolicy(new DefaultRetryPolicy(WebServiceUtil.NETWORK_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToAuthQueue(unblockReq, "POST_REQ");
    }
}

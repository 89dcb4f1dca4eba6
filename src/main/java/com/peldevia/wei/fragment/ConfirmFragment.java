/*
 * Drives the confirmation-code screen: it works out which user and session are being confirmed,
 * runs a one-minute resend countdown, and posts either the entered code or a resend request. init
 * reads PDUSER and chooses between the change-number credentials and the sign-up ones, and both
 * requests send that session through authHeaders. onResume raises the EventManager flag and starts
 * the timer from the PENDING time; onPause clears the flag and cancels the timer. A successful
 * confirm promotes the matching YoUser row to verified owner, clears the pending preferences and
 * replaces the whole back stack with MainFragment.
 */
package com.peldevia.wei.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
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
import com.peldevia.wei.adapter.ConfirmAdapter;
import com.peldevia.wei.dao.YoUserDao;
import com.peldevia.wei.manager.EventManager;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.WebServiceUtil;
import com.peldevia.wei.util.WeiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SMS code step. The user waiting for confirmation is the one saved in PDUSER: a sign-up or login
 * (SESSION/USERID already hold its session), or a number change by the logged-in owner
 * (NEWSESSION/NEWUID hold the new number's session until the code is confirmed).
 */
public class ConfirmFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Row codes for ConfirmAdapter; CONFIRM_ALERT is only added after a rejected code.
     */
    public static final int CONFIRM_HEADER = 7000;
    public static final int CONFIRM_CODE = 7001;
    public static final int CONFIRM_SUBMIT = 7002;
    public static final int CONFIRM_RESEND = 7003;
    public static final int CONFIRM_ALERT = 7004;

    // A new code may be asked for one minute after the last one was sent (pref PENDING).
    private static final long RESEND_WAIT = 60 * 1000;

    View rootView;
    SwipeListView mListView;
    ConfirmAdapter mAdapter;
    ArrayList<Integer> mDataList;
    ProgressDialog dialog;
    CountDownTimer mTimer;
    /**
     * False while the countdown runs; only the timer's onFinish sets it true, and resend is
     * allowed only then.
     */
    boolean canResend;

    YoUser pdUser;
    /**
     * Chosen once in init; decides which uid and session the requests use and whether onConfirmed
     * swaps owner rows.
     */
    boolean isChange;
    String uid;
    String session;

    public static ConfirmFragment newInstance() {
        ConfirmFragment f = new ConfirmFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        // Back closes the app while the code is awaited (BaseActivity.onBackPressed).
        EventManager.getInstance(getActivity()).isWaitingConfirmationCode = true;
        // PENDING is "NA" until the first code of this number is counted from now.
        if (WeiUtil.readPreferences(getActivity(), "PENDING", "NA").equals("NA")) {
            WeiUtil.savePreferences(getActivity(), "PENDING", "" + System.currentTimeMillis());
        }
        // Started on each resume, so returning to this screen picks up whatever time is left since
        // PENDING.
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
        EventManager.getInstance(getActivity()).isWaitingConfirmationCode = false;
        // onResume always runs before onPause, so mTimer has been created by now.
        mTimer.cancel();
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
        // Precondition: PDUSER holds the pending user's JSON, written by AgeFragment or by the
        // number change before this screen opens.
        pdUser = WebServiceUtil.getGsonInstance().fromJson(WeiUtil.readPreferences(getActivity(), "PDUSER", ""), YoUser.class);
        // A number change is confirmed while an owner row exists; sign-up and login removed all
        // rows in createUserApiCall.
        isChange = getOwner() != null && !WeiUtil.readPreferences(getActivity(), "NEWUID", "").equals("");
        if (isChange) {
            uid = WeiUtil.readPreferences(getActivity(), "NEWUID", "");
            session = WeiUtil.readPreferences(getActivity(), "NEWSESSION", "");
        } else {
            // For sign-up and login the pending user's own id and the SESSION already stored are
            // used.
            uid = pdUser.userId;
            session = WeiUtil.readPreferences(getActivity(), "SESSION", "");
        }
        // The user being confirmed, with the number the code went to (the header row shows it).
        // After a cold start it is only in PDUSER.
        UserManager.getInstance(getActivity()).setUser(pdUser);

        mDataList = new ArrayList();
        mDataList.add(CONFIRM_HEADER);
        mDataList.add(CONFIRM_CODE);
        mDataList.add(CONFIRM_SUBMIT);
        mDataList.add(CONFIRM_RESEND);
        mAdapter = new ConfirmAdapter(getActivity(), this);
        mAdapter.addItemList(mDataList);
        mListView.setAdapter(mAdapter);
    }

    private YoUser getOwner() {
        for (YoUser user : YoUser.listAll(YoUser.class)) {
            if (user.isOwner) return user;
        }
        return null;
    }

    /**
     * Counts down from the send time in PENDING; the resend row shows the time left.
     */
    private void startTimer() {
        // Example: PENDING 1,000,000 ms and now 1,030,000 give 1,000,000 + 60,000 − 1,030,000 =
        // 30,000 ms left; a PENDING more than a minute old gives a negative value.
        long left = Long.parseLong(WeiUtil.readPreferences(getActivity(), "PENDING", "0")) + RESEND_WAIT - System.currentTimeMillis();
        canResend = false;
        // A negative value is clamped to 0, so onFinish fires at once and resend is enabled; ticks
        // come every second.
        mTimer = new CountDownTimer(Math.max(left, 0), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds: 59,001 ms becomes (59,001 + 999) / 1000 = 60, shown
                // as "1:00", and 400 ms becomes 1, shown as "0:01" rather than "0:00".
                long s = (millisUntilFinished + 999) / 1000;
                mAdapter.updateRemainTime(String.format("%d:%02d", s / 60, s % 60));
            }

            @Override
            public void onFinish() {
                canResend = true;
                // null replaces the time string once resending is allowed.
                mAdapter.updateRemainTime(null);
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == null) return;
        int id = (Integer) v.getTag();
        switch (id) {
            case CONFIRM_SUBMIT:
                // The adapter's ref map holds the typed text keyed by row code; null means the
                // field was never edited.
                String code = mAdapter.getRef().get(CONFIRM_CODE);
                if (code == null || code.length() == 0) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.alert_input_code, Toast.LENGTH_LONG).show();
                    return;
                }
                hideKeyboard();
                confirm(code);
                break;
            case CONFIRM_RESEND:
                // Taps during the countdown do nothing.
                if (canResend) resend();
                break;
            default:
                break;
        }
    }

    private void confirm(final String code) {
        dialog = WeiUtil.createProgressDialog(getActivity());
        dialog.show();
        // uid is the new number's id during a change, otherwise the pending user's id.
        String endpoint = "https://api.example/v1/users/" + uid + "/confirm";
        StringRequest confirmReq = new StringRequest(Request.Method.POST, endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                try {
                    // A reply without a user object only logs the error; the dialog is already
                    // closed and the screen stays as it is.
                    YoUser serverUser = YoUserDao.parseJsonObj(new JSONObject(response).getJSONObject("user"), null, getActivity());
                    onConfirmed(serverUser);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                // The server answers a wrong code with 400; anything else is a network failure.
                if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                    // The alert row is added at the top of the list.
                    mAdapter.prependItem(CONFIRM_ALERT);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.alert_network_acces, Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap();
                params.put("code", code);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return authHeaders();
            }

            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };
        // One retry after a timeout, with the timeout kept the same (multiplier 1.0).
        confirmReq.setRetryPolicy(new DefaultRetryPolicy(WebServiceUtil.NETWORK_TIMEOUT, 1, 1.0f));
        // The POST_REQ tag groups these calls in the shared queue, so RequestQueue.cancelAll with
        // that tag reaches them.
        AppController.getInstance().addToAuthQueue(confirmReq, "POST_REQ");
    }

    /**
     * Makes the confirmed user the verified owner, so UserManager.isLogin() holds, and opens the
     * home screen.
     */
    private void onConfirmed(YoUser serverUser) {
        if (isChange) {
            // The old number's owner row gives way to the new one, and the new session takes over.
            YoUser oldOwner = getOwner();
            // Deleted before the new row is marked, so the owner search no longer finds the old
            // number.
            oldOwner.delete();
            // The new number's session and id become the main ones, which later screens read, such
            // as EditFragment for SESSION and DeveloperFragment for USERID.
            WeiUtil.savePreferences(getActivity(), "SESSION", session);
            WeiUtil.savePreferences(getActivity(), "USERID", uid);
        }
        // The row saved by createUserApiCall or by the number change; the server's copy if none.
        List<YoUser> rows = YoUser.find(YoUser.class, "user_id = ?", uid);
        // Falls back to the parsed server user when no local row has this user_id; save() below
        // then stores it as a new row.
        YoUser owner = rows.isEmpty() ? serverUser : rows.get(0);
        owner.isOwner = true;
        owner.isVerified = true;
        owner.save();
        UserManager.getInstance(getActivity()).setUser(owner);
        WeiUtil.savePreferences(getActivity(), "USERNAME", owner.name);
        // Clearing PDUSER, NEWSESSION and NEWUID leaves no pending user, and with NEWUID empty a
        // later init does not treat the next confirmation as a change.
        WeiUtil.savePreferences(getActivity(), "PDUSER", "");
        WeiUtil.savePreferences(getActivity(), "NEWSESSION", "");
        WeiUtil.savePreferences(getActivity(), "NEWUID", "");
        EventManager.getInstance(getActivity()).isWaitingConfirmationCode = false;

        // Main starts a fresh back stack, tagged as BaseActivity's MENU key expects.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Pops every back-stack entry, so back from Main cannot reach the sign-up or code screens.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Main is not added to the back stack, so it becomes the bottom screen.
        fm.beginTransaction().replace(R.id.container, MainFragment.newInstance(null, "", null), "MainFragment").commit();
    }

    private void resend() {
        dialog = WeiUtil.createProgressDialog(getActivity());
        dialog.show();
        String endpoint = "https://api.example/v1/users/" + uid + "/sms";
        StringRequest smsReq = new StringRequest(Request.Method.POST, endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                // A successful resend restarts the minute from now: the old timer is cancelled and
                // a new one is built from the fresh PENDING.
                WeiUtil.savePreferences(getActivity(), "PENDING", "" + System.currentTimeMillis());
                mTimer.cancel();
                startTimer();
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
                return authHeaders();
            }

            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };
        smsReq.setRetryPolicy(new DefaultRetryPolicy(WebServiceUtil.NETWORK_TIMEOUT, 1, 1.0f));
        AppController.getInstance().addToAuthQueue(smsReq, "POST_REQ");
    }

    private Map<String, String> authHeaders() {
        HashMap<String, String> headers = new HashMap();
        // session was fixed in init, so during a number change these calls carry the new number's
        // session rather than SESSION.
        headers.put("X-MGIE-AUTHENTICATION", session);
        // The locale's string form, such as "en_US".
        headers.put("X-MGIE-LOCALE", "" + getResources().getConfiguration().locale);
        return headers;
    }
}

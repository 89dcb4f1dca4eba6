/*
 * Drives a phone-number entry screen. A SwipeListView shows a header, country, phone and submit
 * row built by SmsAdapter, and onClick dispatches on the clicked view's Integer tag. Picking a
 * country writes its phone code into the user held by UserManager. Submitting cleans the entered
 * number, stores it on that user and then takes one of two network paths: a logged-in user goes
 * through changeAccount, a POST that saves the new session and server user, while anyone else is
 * looked up and then created through WebServiceUtil. The shared progress dialog is shown before
 * either path and dismissed in each of their callbacks.
 */
package com.peldevia.wei.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.peldevia.wei.adapter.SmsAdapter;
import com.peldevia.wei.dao.YoUserDao;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.CountryCode;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.WebServiceUtil;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.StyledEmojiTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Row ids. Each value is an entry of mDataList and an Integer tag that onClick switches on,
     * and SMS_PHONE is also the key under which the adapter's getRef map holds the typed number.
     */
    public static final int SMS_COUNTRY = 6000;
    public static final int SMS_PHONE = 6001;
    public static final int SMS_SUBMIT = 6002;
    public static final int SMS_HEADER = 6003;

	// 属性
	View rootView;
    SwipeListView mListView;
    SmsAdapter mAdapter;
    ArrayList<Integer> mDataList;
    /**
     * Progress dialog created anew on each submit; the network callbacks below dismiss it through
     * this field.
     */
    ProgressDialog dialog;

	public static SmsFragment newInstance() {
		SmsFragment f = new SmsFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Each time the screen resumes, the PENDING preference is reset to NA.
        WeiUtil.savePreferences(getActivity(), "PENDING", "NA");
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

		rootView = inflater.inflate(R.layout.fragment_sms, container, false);
        initViews();
        init();
		return rootView;
	}
	
	private void initViews(){
        mListView = ((SwipeListView) rootView.findViewById(R.id.splash_list));
	}

	private void init() {
        // The order of adds is the display order: header, country picker, phone input, submit
        // button.
        mDataList = new ArrayList();
        mDataList.add(SMS_HEADER);
        mDataList.add(SMS_COUNTRY);
        mDataList.add(SMS_PHONE);
        mDataList.add(SMS_SUBMIT);
        // The fragment passes itself as click listener, so taps on adapter rows come back to
        // onClick.
        mAdapter = new SmsAdapter(getActivity(), this);
        mAdapter.addItemList(mDataList);
        mListView.setAdapter(mAdapter);
	}


    @Override
    public void onClick(View v) {
        // Views without a tag are ignored; a tag that is not an Integer would fail the cast below.
        if(v.getTag() == null) return;
        int id = (Integer) v.getTag();
        switch (id) {
            case SMS_COUNTRY:
                // Every stored CountryCode is loaded and its names are listed in the same order,
                // so the dialog's item index maps straight back into names.
                final List<CountryCode> countries = CountryCode.listAll(CountryCode.class);
                // headerText is looked up inside the tapped row, so the chosen code is shown in
                // that row.
                final StyledEmojiTextView countryV = (StyledEmojiTextView)v.findViewById(R.id.headerText);
                final List<String> names = new ArrayList();
                for( int i = 0; i < countries.size(); i++){
                    names.add(countries.get(i).name);
                }
                final CharSequence[] items = names.toArray(new CharSequence[names.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Make your selection");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The record is looked up again by name; if several records share that
                        // name, the first result supplies the phone code.
                        List<CountryCode> results = CountryCode.find(CountryCode.class, "name = ?", names.get(item));
                        YoUser u = UserManager.getInstance(getActivity()).getUser();
                        u.countryCode = results.get(0).phoneCode;
                        // Storing the user back means the uid and request parameters built on
                        // submit use the chosen code.
                        UserManager.getInstance(getActivity()).setUser(u);
                        countryV.setText(""+u.countryCode);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            case SMS_SUBMIT:
                // Submit is refused with a toast until the adapter holds a phone value; an empty
                // string still passes this check.
                if(mAdapter.getRef().get(SMS_PHONE) == null){
                    Toast.makeText(getActivity().getApplicationContext(), R.string.alert_input_phone, Toast.LENGTH_LONG).show();
                    return;
                }
                final YoUser u = UserManager.getInstance(getActivity()).getUser();
                hideKeyboard();
                dialog = WeiUtil.createProgressDialog(getActivity());
                dialog.show();
                u.mobile = mAdapter.getRef().get(SMS_PHONE);
                // Keeps only digits and dots, so for example "(138) 555-0100" becomes
                // "1385550100".
                u.mobile = u.mobile.replaceAll("[^\\d.]", "");
                UserManager.getInstance(getActivity()).setUser(u);
                // check if login, if yes, change acct
                if (UserManager.getInstance(getActivity()).isLogin()) {
                    // The updated user is saved as JSON under PDUSER before the account change
                    // request is sent.
                    WeiUtil.savePreferences(getActivity(), "PDUSER", WebServiceUtil.getGsonInstance().toJson(u));
                    changeAccount(u);
                    return;
                }
                // not login yet, get user
                String uid = u.countryCode + "-" + u.mobile;
                // The uid has the form "country-mobile", e.g. "86-13800000000", the same form
                // changeAccount uses.
                WebServiceUtil.getUser(getActivity(), uid, new WebServiceUtil.OnGetUser() {
                    @Override
                    public void onGetUserSuccess(final YoUser u) {
                        // The lookup succeeded; the returned user goes to createUserApiCall, and
                        // only that call's success moves on to ConfirmFragment.
                        dialog.dismiss();
                        WebServiceUtil.createUserApiCall(getActivity(), u, new WebServiceUtil.OnCreateUser() {
                            @Override
                            public void onCreateUserSuccess(YoUser u) {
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

                    @Override
                    public void onGetUserFailure() {
                        // not existing
                        dialog.dismiss();
                        // A failed lookup sends the user to SplashFragment, which starts sign-up
                        // by asking for a nickname.
                        replaceFragment(SplashFragment.newInstance(), true, true);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Posts an account change from the current user's userId to the new country-mobile pair,
     * sending profile and device fields as form parameters; the response decides whether the app
     * moves to ConfirmFragment.
     */
    private void changeAccount(final YoUser u){
        String endpoint = "https://api.example/v1/users/"+UserManager.getInstance(getActivity()).getUser().userId+"/change-to/"+u.countryCode+"-"+u.mobile;
        StringRequest getUserReq = new StringRequest(Request.Method.POST, endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                try {
                    JSONObject mResultJObject = new JSONObject(response);
                    // A missing device.session or user key throws JSONException, which is only
                    // printed: values saved before the failing key remain and no navigation
                    // happens.
                    String session = mResultJObject.getJSONObject("device").getString("session");
                    // NEWSESSION and NEWUID keep the session and uid returned for the changed
                    // account.
                    WeiUtil.savePreferences(getActivity(), "NEWSESSION", session);
                    WeiUtil.savePreferences(getActivity(), "NEWUID", u.countryCode + "-" + u.mobile);
                    // The server's user object is parsed, saved locally, and only then does the
                    // screen move to ConfirmFragment.
                    YoUser serverUser = YoUserDao.parseJsonObj(mResultJObject.getJSONObject("user"), null, getActivity());
                    serverUser.save();
                    replaceFragment(ConfirmFragment.newInstance(), true, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toast.makeText(getActivity().getApplicationContext(), R.string.alert_network_acces, Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String,String> getParams(){
                HashMap<String,String> params = new HashMap();
                params.put("name", u.name);
                params.put("deviceType", "ANDROID");
                // deviceId falls back to an empty string when no REGID preference is stored.
                params.put("deviceId", WeiUtil.readPreferences(getActivity(), AppController.PREFERENCE_KEY.REGID.toString(), ""));
                params.put("gender", u.gender);
                params.put("packageName", "com.peldevia.wei");
                params.put("ageType", u.ageType);
                params.put("mobileCountryCode", u.countryCode);
                params.put("mobileNumber", u.mobile);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap();
                // The locale header is the Locale's string form, for example en_US.
                headers.put("X-MGIE-LOCALE", ""+getResources().getConfiguration().locale);
                return headers;
            }

            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };

        // The timeout comes from WebServiceUtil.NETWORK_TIMEOUT, with Volley's default retry count
        // and backoff multiplier.
        getUserReq.setRetryPolicy(new DefaultRetryPolicy(WebServiceUtil.NETWORK_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued on the app's auth queue under the tag POST_REQ.
        AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
    }
}

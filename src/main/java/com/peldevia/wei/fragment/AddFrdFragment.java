/*
 * Screen for adding a friend by phone number. A two-row list, an input row and a submit row, is
 * backed by AddFrdAdapter, which receives this fragment as its click listener; onClick tells the
 * rows apart by view tag. Submit reads the number and country code from the adapter, shows a
 * spinner and sends a GET for the id "country-number". A good reply is parsed, named from the
 * device contacts when possible, and saved or marked FRIEND in the local yo_user table. The
 * refresh flag is then set and the fragment pops back, while any failure brings the title back.
 */
package com.peldevia.wei.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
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
import com.peldevia.wei.adapter.AddFrdAdapter;
import com.peldevia.wei.dao.YoUserDao;
import com.peldevia.wei.manager.EventManager;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.CountryCode;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledTextView;
import com.peldevia.wei.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFrdFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Row type ids: init adds them to the adapter's list in this order, and onClick matches them
     * against the clicked view's tag.
     */
    public static final int ADD_INPUT = 5100;
    public static final int ADD_SUBMIT = 5101;

    private SwipeListView mListView;
    private AddFrdAdapter mAdapter;

    private View rootView;
    private ArrayList<Integer> mDataList;

    public AddFrdFragment() {
    }

    public static AddFrdFragment newInstance() {
        AddFrdFragment f = new AddFrdFragment();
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
        mAdapter = new AddFrdAdapter(getActivity(), this);
        // getUser() must not return null here; a stored countryCode preselects the country, and
        // when there is none setCountry is skipped.
        String code = UserManager.getInstance(getActivity()).getUser().countryCode;
        if (code != null) {
            mAdapter.setCountry(code);
        }
        mAdapter.addItemList(mDataList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        int id;
        // Views without a tag are ignored; the tag is unboxed as an int, so a tag that is not an
        // Integer throws ClassCastException.
        if (v.getTag() != null) {
            id = (int)v.getTag();
        } else {
            return;
        }

        // On every tagged click, before either case runs, the user from UserManager gets the
        // device id from the REGID preference (empty if unset) and the type ANDROID.
        final YoUser u = UserManager.getInstance(getActivity()).getUser();
        u.deviceId = WeiUtil.readPreferences(getActivity(), AppController.PREFERENCE_KEY.REGID.toString(), "");
        u.deviceType = "ANDROID";

        switch (id) {
            // A click on the input row only wires up its children: touching the field focuses it,
            // and tapping the country label opens the picker.
            case ADD_INPUT:
                final StyledEditText findFrdInput = (StyledEditText) v.findViewById(R.id.findFrdV);
                final StyledTextView countryV = (StyledTextView) v.findViewById(R.id.countryV);

                findFrdInput.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        findFrdInput.requestFocus();
                        // FOCUS_AFTER_DESCENDANTS lets the edit text inside the list row keep
                        // focus, and returning false leaves the touch to the field's own handling.
                        mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        return false;
                    }
                });

                countryV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getCountryCode(v);
                    }
                });
                break;
            case ADD_SUBMIT:
                String number = mAdapter.getNumber();
                String country = mAdapter.getCountry();

                // If either field is empty, a toast is shown and no request is sent.
                if (number.equals("") || country.equals("")) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.alert_input_number, Toast.LENGTH_LONG).show();
                } else {
                    hideKeyboard();
                    final ProgressBar pb = (ProgressBar) v.findViewById(R.id.loadingV);
                    final StyledTextView title = (StyledTextView) v.findViewById(R.id.headerText);
                    title.setVisibility(View.GONE);
                    pb.setVisibility(View.VISIBLE);
                    // Every character other than digits and dots is stripped, so "(12) 345-678"
                    // becomes "12345678", and with country 65 the id sent is "65-12345678".
                    number = number.replaceAll("[^\\d.]", "");
                    addFriend(country + "-" + number, v);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lists the name of every CountryCode row in a dialog. The chosen name is looked up again for
     * its phone code, which goes both to the tapped label and to the adapter that submit reads.
     */
    private void getCountryCode(final View caller) {

        List<CountryCode> countries = CountryCode.listAll(CountryCode.class);
        final List<String> names = new ArrayList<String>();

        for (int i = 0; i < countries.size(); i++) {
            names.add(countries.get(i).name);
        }

        CharSequence[] items = names.toArray(new CharSequence[names.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Make your selection");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Show the chosen country's phone code and use it for the lookup
                final List<CountryCode> results = CountryCode.find(CountryCode.class, "name = ?", names.get(item));
                final StyledTextView countryV = (StyledTextView) caller;
                // results.get(0) assumes the name is still stored; if two rows share a name, the
                // first row returned is used.
                countryV.setText(results.get(0).phoneCode);
                mAdapter.setCountry(results.get(0).phoneCode);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void addFriend(String userId, final View v) {
        // The id is appended to the path as is; after the stripping in onClick it holds only the
        // country code, a dash, digits and dots.
        String endpoint = "https://api.example/v1/users/" + userId;
        // The shake is played on the input row when the reply cannot be parsed.
        final Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

        StringRequest getUserReq = new StringRequest(Request.Method.GET, endpoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Now process JSON output.
                        try {
                            // The reply must hold a "user" object; anything else falls to the
                            // catch below.
                            JSONObject userJObj = new JSONObject(response).getJSONObject("user");
                            // parseJsonObj catches its own JSONException, so missing fields give a
                            // partly filled user here, not a jump to the catch.
                            YoUser u = YoUserDao.parseJsonObj(userJObj, null, getActivity());

                            u.userType = "FRIEND";
                            // The contact lookup key is country code plus mobile with its leading
                            // zero already dropped; a null result leaves realName unset.
                            String realName = WeiUtil.getContactList(getActivity(), false).get(u.countryCode + u.mobile);
                            if(realName != null) {
                                u.realName = realName;
                            }

                            // Matching on country code and mobile keeps one row per number: an
                            // unknown number is saved as a new row, while a known row only has its
                            // userType changed to FRIEND and keeps its other stored fields.
                            List<YoUser> uList = YoUser.find(YoUser.class,"country_code = ? AND mobile = ?", u.countryCode, u.mobile);
                            if (uList.isEmpty()) {
                                u.save();
                            } else {
                                YoUser existing = uList.get(0);
                                existing.userType = "FRIEND";
                                existing.save();
                            }

                            // The refresh flag is set on EventManager before popBack leaves this
                            // screen.
                            EventManager.getInstance(getActivity()).setRefreshFlag(true);
                            popBack();

                        } catch (JSONException e) {
                            // On bad JSON the input row shakes, and the title takes the spinner's
                            // place again, as on a network error.
                            mAdapter.getRef().startAnimation(shake);
                            v.findViewById(R.id.headerText).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.loadingV).setVisibility(View.GONE);
                            Log.i("ADS", e.toString());
                        }

                    }
                }, new Response.ErrorListener() {
            // Any Volley error, an HTTP error status as well as a network failure, restores the
            // title and is reported as user not found.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("ADS", error.toString());
                final ProgressBar pb = (ProgressBar) v.findViewById(R.id.loadingV);
                final StyledTextView title = (StyledTextView) v.findViewById(R.id.headerText);
                title.setVisibility(View.VISIBLE);
                pb.setVisibility(View.GONE);
                Toast.makeText(getActivity().getApplicationContext(), R.string.text_user_not_found, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(getActivity(), "SESSION", ""));
                return headers;
            }

            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };

        // Uses the timeout from WebServiceUtil with Volley's default retry count and backoff
        // multiplier.
        getUserReq.setRetryPolicy(new DefaultRetryPolicy(
                WebServiceUtil.NETWORK_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
    }
}

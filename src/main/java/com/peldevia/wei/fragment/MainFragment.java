/*
 * Runs the app's home screen, which has three parts: a contact list, a two-page header pager and a
 * history panel that slides down over the list. The list starts with five fixed action rows,
 * followed by friends and subscribed services in order of last update. The header pager holds a
 * map page at index 0 and a message page at index 1, both kept in mHeaderView. Tapping a row sends
 * the typed text, a link or the current location through WebServiceUtil. afterWeiHandler then
 * resets that row about one second later. onCreateView must run initViews, then build the gesture
 * listeners, then initEvents and init, because each step uses fields set by the one before.
 */
package com.peldevia.wei.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.facebook.widget.FacebookDialog;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nineoldandroids.view.ViewHelper;
import com.peldevia.wei.AppController;
import com.peldevia.wei.CamAlbumActivity;
import com.peldevia.wei.ForwardActivity;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.DSizePagerAdapter;
import com.peldevia.wei.adapter.HistoryAdapter;
import com.peldevia.wei.adapter.MainAdapter;
import com.peldevia.wei.controller.HistoryController;
import com.peldevia.wei.controller.UserController;
import com.peldevia.wei.dao.YoUserDao;
import com.peldevia.wei.listener.WeiGestureDetector;
import com.peldevia.wei.manager.BusProvider;
import com.peldevia.wei.manager.EventManager;
import com.peldevia.wei.manager.ForegroundChecker;
import com.peldevia.wei.manager.GPSTracker;
import com.peldevia.wei.manager.UserGuideManager;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.ServiceDbObj;
import com.peldevia.wei.model.ServiceValleyDb;
import com.peldevia.wei.model.ShareSetting;
import com.peldevia.wei.model.WeiHistory;
import com.peldevia.wei.model.WeiHistoryDb;
import com.peldevia.wei.model.WeiWeChatDb;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.notification.DeleteNotification;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.util.ServiceUtil;
import com.peldevia.wei.util.WebServiceUtil;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.EnhancedViewPager;
import com.peldevia.wei.view.OverscrollSwipeListView;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledEmojiTextView;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment implements View.OnClickListener, EventManager.OnNeedRefresh, OverscrollSwipeListView.OnDragTopListener, AdapterView.OnItemClickListener, EventManager.BackPressListener {

    /**
     * Integer codes shared with the adapters. ACT_* and WEI_INDEX mark the fixed list rows and
     * come back as view tags in onClick's second switch. SHARE_* record what a send carried and go
     * to MainAdapter.setShareType. The values must stay distinct from each other and from 7101,
     * because the tag switch matches on them.
     */
    public static final int SHARE_NULL = 2007;
    public static final int ACT_INVITE = 2000;
    public static final int ACT_FIND_FRIEND = 2001;
    public static final int ACT_ADD_SERVICE = 2009;
    public static final int ACT_ADD = 2002;
    public static final int ACT_WEI = 2003;
    public static final int SHARE_MSG = 2004;
    public static final int SHARE_URL = 2005;
    public static final int SHARE_LOC = 2006;
    public static final int WEI_INDEX = 2008;

    /**
     * Text taken from the message box by sayWei. It is set to "" again once afterWeiHandler's
     * delayed reset runs.
     */
    private String mMessage;
    /**
     * Holds the typed text when it starts with "http". While it is non-empty it replaces the typed
     * message in MSG mode. It must never be null, because equals is called on it directly.
     */
    private String mShareUrl = "";

    /**
     * Index 0 is the MapView and index 1 is msgLayout, both filled by init. onResume, onPause and
     * onDestroy cast index 0 to MapView, and the pager adapter uses the position as the index.
     */
    private final List<View> mHeaderView = new ArrayList<View>();

    private View rootView;
    private Dialog imageDialog;
    private Button shareWbFrd;
    private Button shareWbCircle;
    private Button shareFb;
    private Button shareWb;
    private Button shareIntent;
    private Button camBtn;
    private ImageButton serviceBtn;

    private SwipeListView mListView;
    private MainAdapter mAdapter;
    private HistoryAdapter mHistoryAdapter;
    private ImageButton moreBtn;
    private ImageButton historyBtn;
    private ImageButton closeHistoryBtn;
    private ImageButton camDailogBtn;
    private Button deleteHistoryBtn;
    private SwipeListView notificatonList;
    private RelativeLayout historyView;
    private RelativeLayout msgLayout;
    private RelativeLayout deletePanel;
    private ImageView backgroundView;
    private View bgOverlay;
    private EnhancedViewPager viewPager;
    private StyledEditText msgText;
    private Animation slideDown;
    private Animation slideUp;
    /**
     * Set to LOCATION when the map page is selected and to MSG otherwise. The MSG default matches
     * the pager starting on page 1.
     */
    private WeiUtil.SHAREMODE shareMode = WeiUtil.SHAREMODE.MSG;
    /**
     * Holds the fix as "latitude,longitude", for example "10.5,20.25". It is reset to "" when the
     * pager leaves the map page.
     */
    private String locationStr;
    private String msgKey;
    private LocationClient mLocClient;
    /**
     * Set by the first location callback after the map page opens, and cleared when the pager
     * leaves it. sayWei's countdown polls it.
     */
    private boolean locationReady = false;

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @return A new instance of fragment MainFragment.
     */
    public static MainFragment newInstance(String uid, String isReply, String mKey) {
        // A null uid leaves the bundle empty, so onResume finds no userId and opens nothing.
        // isReply and mKey are read only when userId is present.
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();

        if (uid != null) {
            args.putString("userId", uid);
            args.putString("isReply", isReply);
            args.putString("mKey", mKey);
        }

        fragment.setArguments(args);
        return fragment;
    }

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this fragment the target of EventManager refreshes, which arrive through
        // startRefresh.
        EventManager.getInstance(getActivity()).setRefreshListener(this);
        StatService.onResume(this);
        // By the time any resume runs, onCreateView has already called init, so index 0 is always
        // the MapView here.
        MapView mv = (MapView) mHeaderView.get(0);
        mv.onResume();

        // Both requests are asynchronous. checkActive can show an inactive-session alert, and
        // getUser replaces the cached user in UserManager.
        checkActive();

        getUser(getActivity());

        ForegroundChecker.getInstance().onResume(this.getClass());

        if (getArguments().getString("userId") != null) {
            // For the id "0-0" (the Valley notification was tapped, so its photos are seen), the
            // first ServiceValleyDb row whose hid equals the key is opened as an image, at its
            // history copy (the viewer pages through history rows). parseInt throws if the key is
            // not numeric. No row means nothing opens.
            if (getArguments().getString("userId").equals("0-0")) {
                DeleteNotification.notificationCount = 0;
                List<ServiceValleyDb> valleys = ServiceValleyDb.find(ServiceValleyDb.class, "hid = ? ", getArguments().getString("mKey"));
                if (valleys.size() > 0) {
                    ServiceValleyDb item = valleys.get(0);
                    WeiHistoryDb copy = HistoryController.findHistoryByHid(getArguments().getString("mKey"));
                    replaceFragment(ImageFragment.newInstance(item.shareContent, getResources().getString(R.string.service_valley), Integer.parseInt(getArguments().getString("mKey")), copy == null ? 0 : copy.getId()), true, true);
                }
            } else if (getArguments().getString("isReply").equals("false")) {
                // A push that is not a reply has its key looked up on the server, and
                // getHistoryRecord opens the matching viewer. A reply push only has its arguments
                // cleared.
                msgKey = getArguments().getString("mKey");
                if (msgKey != null && getActivity() != null) {
                    getHistoryRecord(msgKey);
                }
            }
            // Removing userId makes the launch arguments act only once, so a later resume sees
            // null and skips this block.
            getArguments().remove("userId");
        }

        mAdapter.resetStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MapView mv = (MapView) mHeaderView.get(0);
        mv.onDestroy();
        // Stops location updates so no callback reaches the destroyed map.
        mLocClient.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);

        // The panel is hidden at once rather than at the end of the animation, so a return to this
        // screen always shows the contact list at full opacity.
        historyView.startAnimation(slideUp);
        historyView.setVisibility(View.GONE);
        backgroundView.setVisibility(View.GONE);
        bgOverlay.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        ViewHelper.setAlpha(mListView, 1);

        MapView mv = (MapView) mHeaderView.get(0);
        mv.onPause();
        // Location updates run only while the map page is selected and the fragment is visible.
        mLocClient.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept across trips through the back stack and reused. A view may have only
        // one parent, so it is detached from the old container first. Everything after this
        // if/else, such as the gesture detectors, initEvents and init, runs again on every call.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            try {
                rootView = inflater.inflate(R.layout.fragment_main, container, false);

                // A single Glide builder is shared by both adapters, so every image loads
                // center-cropped with a cross-fade.
                final DrawableRequestBuilder<String> requestBuilder = Glide
                        .with(this)
                        .from(String.class)
                        .centerCrop()
                        .crossFade();

                WeiUtil.loadContact(getActivity());

                initViews();

                getWeChatSettings();

                // Seeds the list with the five fixed rows so it is not empty while loadContacts
                // runs in the background. loadContacts later rebuilds the same five rows ahead of
                // the contacts.
                ArrayList<Object> mDataList = new ArrayList<Object>();
                mDataList.add(WEI_INDEX);
                mDataList.add(ACT_FIND_FRIEND);
                mDataList.add(ACT_INVITE);
                mDataList.add(ACT_ADD);
                mDataList.add(ACT_ADD_SERVICE);
                mAdapter = new MainAdapter(getActivity(), this, mListView, requestBuilder);
                mAdapter.clear();
                mAdapter.addItemList(mDataList);
                mListView.setAdapter(mAdapter);
                mListView.setSwipeListViewListener(mAdapter);
                mListView.setItemsCanFocus(true);

                mHistoryAdapter = new HistoryAdapter(getActivity(), this, notificatonList, requestBuilder);
                notificatonList.setAdapter(mHistoryAdapter);
                notificatonList.setSwipeListViewListener(mHistoryAdapter);

                // An empty "UGMSG" preference means the user guide has not been shown yet. It
                // waits for the first global layout because getChildAt returns only rows that have
                // been laid out. After one showing, the listener removes itself and the flag is
                // saved, so the guide appears once.
                if (WeiUtil.readPreferences(getActivity(), "UGMSG", "").equals("")) {
                    mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ugMsgList.clear();
                            ugMsgList.add(R.string.ug_messagebox);
                            ugMsgList.add(R.string.ug_contact);
                            ugMsgList.add(R.string.ug_weistore);
                            targetList.clear();
                            targetList.add(viewPager);
                            targetList.add(mListView.getChildAt(mAdapter.getContactViewPos()));
                            targetList.add(mListView.getChildAt(mAdapter.getWeiIndexPos()));

                            UserGuideManager.getInstance(getActivity()).initTargetList(targetList, ugMsgList);
                            UserGuideManager.getInstance(getActivity()).showUserGuide();
                            mListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            WeiUtil.savePreferences(getActivity(), "UGMSG", "READ");
                        }
                    });
                    BusProvider.getInstance().register(this);
                }
            } catch (InflateException e) {
                // ignored
            }
        }

        // Touches on the message box feed this detector. When WeiGestureDetector reports
        // didSwipeLeft, the pager moves to page 0, the map.
        swipeRightDetector = new GestureDetector(new WeiGestureDetector(new WeiGestureDetector.OnSwipeRightListener() {
            @Override
            public void didSwipeLeft() {
                viewPager.setCurrentItem(0);
            }
        }, null));

        rightGestureListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                return swipeRightDetector.onTouchEvent(event);
            }
        };

        // A swipe up on the close button closes the history panel, as tapping it does.
        swipeUpDetector = new GestureDetector(new WeiGestureDetector(null, new WeiGestureDetector.OnSwipeUpListener() {
            @Override
            public void didSwipeUp() {
                closeHistory();
            }
        }));

        upGestureListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                return swipeUpDetector.onTouchEvent(event);
            }
        };
        // Back presses reach interceptBackPress, which closes the history panel.
        EventManager.getInstance(getActivity()).setBackpressListener(this);

        getUserVisibleHint();

        if (getActivity() != null) {
            getHistories();
        }

        // initEvents attaches upGestureListener, and init attaches rightGestureListener, so both
        // must run after the listeners above are built.
        initEvents();
        init();

        // Refreshes the subscribed services from the server for the current user.
        WebServiceUtil.getSubscribedService(getActivity(), UserManager.getInstance(getActivity()).getUser().userId);

        return rootView;
    }

    private void initViews() {

        // Inflated without a parent because it is not part of rootView. init turns it into page 1
        // of the header pager.
        msgLayout = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.msg_text, null);
        msgText = (StyledEditText) msgLayout.findViewById(R.id.msgText);
        View leftCue = msgLayout.findViewById(R.id.leftCue);
        // Lightens the first color in Constant.COLORLIST by scaling its HSV value by 1.4. For
        // example, a value of 0.5 becomes 0.7, with the same hue and saturation.
        int color = Color.parseColor(Constant.COLORLIST.get(0));
        float[] leftHSV = new float[3];
        Color.colorToHSV(color, leftHSV);
        leftHSV[2] *= 1.4f; // value component
        leftCue.setBackgroundColor(Color.HSVToColor(leftHSV));

        mListView = (SwipeListView) rootView.findViewById(R.id.splash_list);
        moreBtn = (ImageButton) rootView.findViewById(R.id.moreBtn);
        historyBtn = (ImageButton) rootView.findViewById(R.id.historyBtn);
        closeHistoryBtn = (ImageButton) rootView.findViewById(R.id.closeHistoryBtn);
        historyView = (RelativeLayout) rootView.findViewById(R.id.historyView);
        backgroundView = (ImageView) rootView.findViewById(R.id.backgroundView);
        bgOverlay = rootView.findViewById(R.id.bgOverlay);
        notificatonList = (SwipeListView) rootView.findViewById(R.id.notificatonList);
        deletePanel = (RelativeLayout) rootView.findViewById(R.id.deletePanel);
        viewPager = (EnhancedViewPager) rootView.findViewById(R.id.viewPager);
        deleteHistoryBtn = (Button) rootView.findViewById(R.id.deleteHistoryBtn);
        camDailogBtn = (ImageButton) rootView.findViewById(R.id.camDailogBtn);
        serviceBtn = (ImageButton) rootView.findViewById(R.id.serviceBtn);

        slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_history);
        slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        // History rows open by swiping, with a left offset of 300 px handed to SwipeListView.
        notificatonList.setOffsetLeft(300);

        // The share dialog is built once here. Its button visibility is chosen again each time
        // ACT_INVITE is tapped in onClick.
        shareDialog = new Dialog(getActivity());
        shareDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        shareDialog.setContentView(R.layout.share_dialog);
        shareDialog.setTitle(getActivity().getResources().getString(R.string.app_name));
        shareWbFrd = (Button) shareDialog.findViewById(R.id.shareWbFrd);
        shareWbCircle = (Button) shareDialog.findViewById(R.id.shareWbCircle);
        shareFb = (Button) shareDialog.findViewById(R.id.shareFb);
        shareWb = (Button) shareDialog.findViewById(R.id.shareWb);
        shareIntent = (Button) shareDialog.findViewById(R.id.shareIntent);

        // A photo dialog that also routes its buttons to onClick. Only the camera button is bound
        // here.
        imageDialog = new Dialog(getActivity());
        imageDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        imageDialog.setContentView(R.layout.photo_dialog);
        camBtn = (Button) imageDialog.findViewById(R.id.cameraBtn);
    }

    /**
     * Every button routes to the one onClick, which dispatches first by view id and then by
     * integer tag.
     */
    private void initEvents() {
        camBtn.setOnClickListener(this);
        camDailogBtn.setOnClickListener(this);
        serviceBtn.setOnClickListener(this);
        moreBtn.setOnClickListener(this);
        closeHistoryBtn.setOnClickListener(this);
        // The close button has both a click listener and a touch listener. The touch listener
        // returns the detector's result, so a tap still reaches onClick unless the detector
        // consumes it.
        closeHistoryBtn.setOnTouchListener(upGestureListener);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change in scroll state, including the start of a fling, hides the keyboard.
                hideKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // NO OP
            }
        });

        notificatonList.setOnItemClickListener(this);
        notificatonList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Records the visible range as first inclusive and last exclusive. For example,
                // first 3 and count 5 give rows 3 to 7 and historyLast 8. showHistory uses the
                // range to check that the guide target is on screen.
                historyFirst = firstVisibleItem;
                historyLast = firstVisibleItem + visibleItemCount;
            }
        });

        deleteHistoryBtn.setOnClickListener(this);

        shareWbFrd.setOnClickListener(this);
        shareWbCircle.setOnClickListener(this);
        shareFb.setOnClickListener(this);
        shareWb.setOnClickListener(this);
        shareIntent.setOnClickListener(this);
        historyBtn.setOnClickListener(this);
    }

    /**
     * Builds the header pager's content. Every call creates a fresh MapView and LocationClient,
     * which the lifecycle methods later resume, pause and stop.
     */
    void init() {
        msgText.setOnTouchListener(rightGestureListener);

        loadContacts();

        // The map cannot be moved by the user: all gestures and controls are off, and zoom is
        // fixed at 17 at both ends. It changes only when a location update animates it.
        BaiduMapOptions mapOptions = new BaiduMapOptions();
        mapOptions.scaleControlEnabled(false);
        mapOptions.zoomControlsEnabled(false);
        mapOptions.overlookingGesturesEnabled(false);
        mapOptions.rotateGesturesEnabled(false);
        mapOptions.scrollGesturesEnabled(false);
        mapOptions.zoomGesturesEnabled(false);

        // A view created again (back through the back stack) gets a new map below; the old one is
        // destroyed first.
        if (!mHeaderView.isEmpty()) ((MapView) mHeaderView.get(0)).onDestroy();
        MapView bMap = new MapView(getActivity(), mapOptions);
        bMap.getMap().setMaxAndMinZoomLevel(17, 17);

        // A new client is created each time. Once started it asks for a GPS fix every 5000 ms in
        // "bd09ll" coordinates. It starts only when the map page is selected.
        mLocClient = new LocationClient(getActivity());

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(5000);
        mLocClient.setLocOption(option);
        // Clearing the list before adding keeps exactly two entries: the map at index 0 and the
        // message layout at index 1.
        mHeaderView.clear();
        mHeaderView.add(bMap);
        mHeaderView.add(msgLayout);

        // Rejects new input once the existing text, dest, is already 30 or more UTF-8 bytes,
        // unless the box starts with "http". Returning an empty sequence drops the insertion, and
        // returning null accepts it. For example, ten CJK characters take 3 bytes each, which is
        // 30 bytes, so an eleventh is refused. The test uses the text before the insertion, so a
        // 29-byte box still takes a whole paste. The send paths in onClick check the full text
        // again, against a limit of more than 30 bytes.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest,
                                       int dstart, int dend) {

                if (source != null && source.length() > 0) {
                    byte[] b;
                    try {
                        b = dest.toString().getBytes("UTF-8");
                        if (b.length >= 30 && !msgText.getText().toString().toLowerCase().trim().startsWith("http")) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.alert_input_msg, Toast.LENGTH_SHORT).show();
                            return source.subSequence(0, 0);
                        }
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                }
                // msgText still holds the text before this edit here. The swipe-to-map listener
                // stays attached only while the box has at most one character, so swiping cannot
                // move the page away from a message being typed.
                if (msgText.getText().toString().length() > 1) {
                    msgText.setOnTouchListener(null);
                } else {
                    msgText.setOnTouchListener(rightGestureListener);
                }
                return null;
            }
        };
        msgText.setFilters(new InputFilter[]{filter});

        // The pager starts on page 1, the message page, which matches shareMode's MSG default.
        viewPager.setAdapter(mPagerAdapter);
        viewPager.setCurrentItem(1);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Selecting the map page switches sending to location mode. If GPSTracker reports
                // it cannot get a location, a settings alert is shown and the method returns,
                // leaving shareMode unchanged and the location client stopped.
                if (mHeaderView.get(position) instanceof MapView) {

                    if (!GPSTracker.getInstance(getActivity()).canGetLocation()) {
                        GPSTracker.getInstance(getActivity()).showSettingsAlert();
                        return;
                    }
                    final MapView mv = (MapView) mHeaderView.get(position);
                    mv.getMap().setMyLocationEnabled(true);

                    // Each fix moves the map to the new point. GPSTracker's coordinates are
                    // preferred for locationStr. Only when both of its coordinates are 0 is the
                    // client's own fix used instead.
                    mLocClient.registerLocationListener(new BDLocationListener() {
                        @Override
                        public void onReceiveLocation(BDLocation location) {

                            MyLocationData locData = new MyLocationData.Builder()
                                    .accuracy(location.getRadius())
                                    .direction(100).latitude(location.getLatitude())
                                    .longitude(location.getLongitude()).build();

                            mv.getMap().setMyLocationData(locData);

                            LatLng ll = new LatLng(location.getLatitude(),
                                    location.getLongitude());
                            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                            mv.getMap().animateMapStatus(u);

                            if (GPSTracker.getInstance(getActivity()).getLatitude() == 0 && GPSTracker.getInstance(getActivity()).getLongitude() == 0) {
                                locationStr = location.getLatitude() + "," + location.getLongitude();
                            } else {
                                locationStr = GPSTracker.getInstance(getActivity()).getLatitude() + "," + GPSTracker.getInstance(getActivity()).getLongitude();
                            }
                            locationReady = true;
                        }
                    });
                    // The listener is registered before start, so the first fix reaches it.
                    mLocClient.start();
                    shareMode = WeiUtil.SHAREMODE.LOCATION;
                    hideKeyboard();
                    // The message page cannot take focus while the map page is showing.
                    mHeaderView.get(1).setFocusable(false);
                } else {
                    // Leaving the map stops both location sources and clears locationStr and
                    // locationReady, so a later message send never reuses an old fix.
                    mLocClient.stop();
                    GPSTracker.getInstance(getActivity()).stopUsingGPS();
                    shareMode = WeiUtil.SHAREMODE.MSG;
                    mHeaderView.get(1).setFocusable(true);
                    mHeaderView.get(1).setFocusableInTouchMode(true);
                    locationStr = "";
                    shareMode = WeiUtil.SHAREMODE.MSG;
                    locationReady = false;
                }

                // Position 1 hands 2 to the adapter through setN and refreshes it. Because
                // getItemPosition returns POSITION_NONE, every page is rebuilt.
                if (position == 1) {
                    mPagerAdapter.setN(2);
                    mPagerAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Reads friends and subscribed services off the UI thread, merges them and sorts them by
     * lastUpdate in ascending order, so the most recently used entries end up last. The comparator
     * treats any item that is not a YoUser as a ServiceDbObj.
     */
    void loadContacts() {

        AsyncTask<Void, Void, List<Object>> loadContactsTask = new AsyncTask<Void, Void, List<Object>>() {

            @Override
            protected List<Object> doInBackground(Void... params) {

                List<Object> resultList = new ArrayList<Object>();
                List<YoUser> friends = YoUser.findWithQuery(YoUser.class, "Select * from yo_user where user_type = ? order by last_update asc", "FRIEND");
                List<ServiceDbObj> services = ServiceUtil.getSubscribedService();

                resultList.addAll(friends);
                resultList.addAll(services);

                Collections.sort(resultList, new Comparator<Object>() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        long t1 = 0;
                        if (lhs instanceof YoUser) {
                            t1 = ((YoUser) lhs).getLastUpdate();
                        } else {
                            t1 = ((ServiceDbObj) lhs).getLastUpdate();
                        }
                        long t2 = 0;

                        if (rhs instanceof YoUser) {
                            t2 = ((YoUser) rhs).getLastUpdate();
                        } else {
                            t2 = ((ServiceDbObj) rhs).getLastUpdate();
                        }

                        // Uses comparisons rather than returning t1 - t2 cast to int, which could
                        // overflow for times far apart. Collections.sort is stable, so on equal
                        // times friends stay ahead of services. For example, a friend at 500 and a
                        // service at 300 sort with the service first.
                        return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
                    }
                });

                return resultList;
            }

            @Override
            protected void onPostExecute(List<Object> resultList) {
                // Runs on the UI thread. It rebuilds the list as the five fixed rows followed by
                // the sorted entries. Friends are filtered again, keeping only those with userType
                // "FRIEND" that are not blocked, while services are always appended.
                mAdapter.clearDataWithoutNotify();
                mAdapter.addItemWithoutNotify(MainFragment.WEI_INDEX);
                mAdapter.addItemWithoutNotify(MainFragment.ACT_FIND_FRIEND);
                mAdapter.addItemWithoutNotify(MainFragment.ACT_INVITE);
                mAdapter.addItemWithoutNotify(MainFragment.ACT_ADD);
                mAdapter.addItemWithoutNotify(MainFragment.ACT_ADD_SERVICE);

                for (int i = 0; i < resultList.size(); i++) {
                    if (resultList.get(i) instanceof YoUser) {
                        YoUser currentUserObj = (YoUser) resultList.get(i);
                        if (currentUserObj.userType != null && currentUserObj.userType.equals("FRIEND") && !currentUserObj.isBlock) {
                            mAdapter.appendItemWithoutNotify(resultList.get(i));
                            mAdapter.notifyDataSetChanged();
                        }
                    } else if (resultList.get(i) instanceof ServiceDbObj) {
                        mAdapter.appendItemWithoutNotify(resultList.get(i));
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        loadContactsTask.execute();
    }

    public void goToMore() {
        replaceFragmentBottom(MenuFragment.newInstance(), true);
    }

    /**
     * Dispatches in two steps: a switch on the view id, then a switch on the view's integer tag. A
     * case that returns ends the method. A case that breaks, such as R.id.front on a row that is
     * not a service, or the share buttons, falls through to the tag switch.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.front: {
                if (mAdapter.getItem((Integer) v.getTag()) instanceof ServiceDbObj) {

                    // The row stays disabled until afterWeiHandler re-enables it, which blocks
                    // repeat taps while the call is in flight.
                    v.setEnabled(false);
                    final int idx = (Integer) v.getTag();
                    final ServiceDbObj service = (ServiceDbObj) mAdapter.getItem((Integer) v.getTag());
                    // Stamping lastUpdate with the current time moves this service to the end of
                    // the list on the next loadContacts.
                    service.lastUpdate = new Date().getTime();
                    service.save();
                    final String sid = service.sid;
                    String msgString = msgText.getText().toString();

                    if (msgString != null && msgString.length() > 0) {

                        try {
                            // More than 30 UTF-8 bytes is rejected unless the text starts with
                            // "http". For example, 31 ASCII letters show the toast and stop here,
                            // while a link of any length continues.
                            if (msgString.getBytes("UTF-8").length > 30 && !msgString.startsWith("http")) {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.alert_input_msg, Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                if (msgString.trim().toLowerCase().startsWith("http") || msgString.trim().toLowerCase().startsWith("https")) {
                                    mShareUrl = msgString;
                                }
                            }
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                    }

                    // Chooses what to send. In MSG mode a remembered link replaces the typed text,
                    // and in LOCATION mode the current "latitude,longitude" string is sent.
                    if (shareMode == WeiUtil.SHAREMODE.MSG) {
                        if (!mShareUrl.equals("")) {
                            msgString = mShareUrl;
                        }
                    } else if (shareMode == WeiUtil.SHAREMODE.LOCATION) {
                        msgString = locationStr;
                    }

                    // Success and failure both go through afterWeiHandler, so the row resets
                    // either way. user is null, so only the service's loading state is cleared.
                    WebServiceUtil.userCallService(getActivity(), UserManager.getInstance(getActivity()).getUser().userId, service.sid, msgString, shareMode, new WebServiceUtil.OnCallService() {
                        @Override
                        public void onCallServiceSuccess() {
                            afterWeiHandler(idx, sid, null, shareMode, v);
                        }

                        @Override
                        public void onCallServiceFailure() {
                            afterWeiHandler(idx, sid, null, shareMode, v);
                        }
                    });

                    // The loading indicator is set right after the call is queued. The return
                    // skips the tag switch.
                    mAdapter.setIsLoadingService(true, sid);
                    return;
                }
            }

            break;
            case R.id.cancelTv: {
                // Close and delete actions carry the row position as their tag.
                int pos = (Integer) v.getTag();
                mListView.closeAnimate(pos);
                break;
            }
            case R.id.deleteTv: {
                final int deletePos = (Integer) v.getTag();
                Object selectedObj = mAdapter.getItem(deletePos);
                if (selectedObj instanceof YoUser) {
                    final YoUser u = (YoUser) mAdapter.getItem(deletePos);

                    // If the row is the signed-in user's own record, matched against the "USERID"
                    // preference, it is kept as "OWNER" instead of being deleted.
                    if (u.userId.equals(WeiUtil.readPreferences(getActivity(), "USERID", ""))) {
                        u.userType = "OWNER";
                        u.save();
                    } else {
                        u.delete();
                    }
                    mAdapter.removeItem(deletePos);
                    mListView.closeAnimate(deletePos);
                    mListView.resetScrolling();
                } else if (selectedObj instanceof ServiceDbObj) {

                    final ServiceDbObj obj = (ServiceDbObj) mAdapter.getItem(deletePos);
                    // The subscription flag is flipped both locally and in the adapter. The "0-0"
                    // service stays in the list with its flag flipped, while any other service is
                    // removed and unsubscribed on the server.
                    ServiceUtil.toggleSubscription(obj.sid, !obj.isSubscribe, getActivity().getApplicationContext());
                    mAdapter.setSubscriptionStatus(deletePos, !obj.isSubscribe);

                    if (!obj.sid.equals("0-0")) {
                        mAdapter.removeItem(deletePos);
                        WebServiceUtil.unsubscribeService(getActivity(), UserManager.getInstance(getActivity()).getUser().userId, obj.sid);
                    }
                    mListView.closeAnimate(deletePos);

                    // A one-time notice. The "FIRST_UV" flag is saved only when the dialog
                    // answers, so dismissing it some other way shows it again on the next
                    // unsubscribe.
                    if (WeiUtil.readPreferences(getActivity(), "FIRST_UV", "").equals("")) {
                        WeiUtil.alertDialogShow(getActivity(), getActivity().getResources().getString(R.string.app_name),
                                getActivity().getResources().getString(R.string.first_cancel_valley), new WeiUtil.OnDialogResponse() {
                                    @Override
                                    public void onResponse(boolean response) {
                                        WeiUtil.savePreferences(getActivity(), "FIRST_UV", "1");
                                    }
                                });
                    }
                }
                return;
            }
            case R.id.blockTv: {
                // Blocking keeps the user's row (the unblock screen lists it), marks the record
                // whose user_id matches as blocked, and then posts the block to the server.
                final int blockPos = (Integer) v.getTag();
                final YoUser blockedUser = (YoUser) mAdapter.getItem(blockPos);

                // Unlike deleteTv, this checks for the user's own row against UserManager's cached
                // user rather than the preference.
                if (blockedUser.userId.equals(UserManager.getInstance(getActivity()).getUser().userId)) {
                    blockedUser.userType = "OWNER";
                    blockedUser.save();
                }


                // "like" with no wildcard only matches an exact id.
                List<YoUser> uList = YoUser.find(YoUser.class, "user_id like ?", blockedUser.userId);
                if (!uList.isEmpty()) {
                    uList.get(0).isBlock = true;
                    uList.get(0).save();
                }

                mAdapter.removeItem(blockPos);
                mListView.closeAnimate(blockPos);
                // Removing the row and setting isBlock keeps the user out of the list immediately
                // and after the next loadContacts. The server post runs in the background.
                blockUser(blockedUser.userId);
                mListView.resetScrolling();
                return;
            }
            case R.id.mobileTv: {
                // This tag is a phone number String, so the case must return before the tag switch
                // casts the tag to Integer.
                String number = (String) v.getTag();
                WeiUtil.openCallPad(number, getActivity());
                return;
            }
            case R.id.moreBtn:
                goToMore();
                break;
            case R.id.historyBtn: {
                showHistory();
                break;
            }
            case R.id.deleteHistoryBtn: {
                // Deletes every stored history row, then empties the adapter and hides the panel.
                HistoryController.deleteAllHistory();
                mHistoryAdapter.clearData();
                closeHistory();
                return;
            }
            case R.id.closeHistoryBtn:
                closeHistory();
                break;
            case R.id.camDailogBtn: {
                Intent intent = new Intent(getActivity(), CamAlbumActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing CamAlbumActivity if one is on the
                // stack. The transition slides in from the left.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                return;
            }
            case R.id.serviceBtn: {
                replaceFragment(WeiServiceIndexFragment.newInstance(), true, true);
                return;
            }
            case R.id.deleteMsgBtn: {
                // The tag is the history row position. It is deleted and its swipe state reset.
                mHistoryAdapter.deleteItem((Integer) v.getTag());
                notificatonList.closeAnimate((Integer) v.getTag());
                notificatonList.resetScrolling();
                return;
            }
            case R.id.forwardMsgBtn: {
                // The swiped row is closed before the forward screen opens. hid is passed as a
                // String extra.
                notificatonList.closeAnimate((Integer) v.getTag());
                notificatonList.resetScrolling();

                final WeiHistoryDb forwardObj = mHistoryAdapter.getItem((Integer) v.getTag());

                Intent forwardIntent = new Intent(getActivity(), ForwardActivity.class);
                forwardIntent.putExtra("hid", "" + forwardObj.hid);
                forwardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(forwardIntent);
                return;
            }
            case R.id.cameraBtn: {
                imageDialog.dismiss();
                return;
            }
            case R.id.albumBtn: {
                openImagePicker();
                imageDialog.dismiss();
                return;
            }
            case R.id.shareWbFrd: {
                // Both share buttons send WeiUtil.shareMsg. shareWbFrd passes false and
                // shareWbCircle passes true as inviteFriend's second argument.
                inviteFriend(WeiUtil.shareMsg(getActivity()), false, getActivity());
                break;
            }
            case R.id.shareWbCircle: {
                inviteFriend(WeiUtil.shareMsg(getActivity()), true, getActivity());
                break;
            }
            case R.id.shareWb: {
                EventManager.getInstance(getActivity()).shareWb(null, WeiUtil.shareMsg(getActivity()), getActivity());
                break;
            }
            case R.id.shareFb: {
                EventManager.getInstance(getActivity()).shareFb(null, WeiUtil.shareMsg(getActivity()));
                break;
            }
            case R.id.shareIntent: {
                WeiUtil.shareUsingIntent(WeiUtil.shareMsg(getActivity()), getActivity());
                break;
            }
        }

        // Runs for cases that break out of the id switch. A view with no tag skips it.
        if (v.getTag() != null) {
            switch ((Integer) v.getTag()) {
                case ACT_INVITE: {
                    // The dialog opens only when getWeChatSettings has stored a setting row. The
                    // first row's appId creates and registers api. Four cases set the buttons.
                    // With both the Facebook share dialog and WeChat installed, the two WeChat
                    // buttons and the Facebook button show. With only Facebook, only the Facebook
                    // button shows. With only WeChat, only the two WeChat buttons show. With
                    // neither, only the generic share intent shows. shareWb is never changed here.
                    List<WeiWeChatDb> settingList = WeiWeChatDb.listAll(WeiWeChatDb.class);
                    if (settingList != null && !settingList.isEmpty()) {
                        WeiWeChatDb setting = settingList.get(0);
                        api = WXAPIFactory.createWXAPI(getActivity(), setting.appId, true);
                        api.registerApp(setting.appId);

                        if (FacebookDialog.canPresentShareDialog(getActivity(),
                                FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                            if (api.isWXAppInstalled()) {
                                shareWbFrd.setVisibility(View.VISIBLE);
                                shareWbCircle.setVisibility(View.VISIBLE);
                                shareFb.setVisibility(View.VISIBLE);
                                shareIntent.setVisibility(View.GONE);
                            } else {
                                shareWbFrd.setVisibility(View.GONE);
                                shareWbCircle.setVisibility(View.GONE);
                                shareFb.setVisibility(View.VISIBLE);
                                shareIntent.setVisibility(View.GONE);
                            }
                        } else {
                            if (api.isWXAppInstalled()) {
                                shareWbFrd.setVisibility(View.VISIBLE);
                                shareWbCircle.setVisibility(View.VISIBLE);
                                shareFb.setVisibility(View.GONE);
                                shareIntent.setVisibility(View.GONE);
                            } else {
                                shareWbFrd.setVisibility(View.GONE);
                                shareWbCircle.setVisibility(View.GONE);
                                shareFb.setVisibility(View.GONE);
                                shareIntent.setVisibility(View.VISIBLE);
                            }

                        }
                        shareDialog.show();
                        shareDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_small);
                    }

                    break;
                }
                case ACT_FIND_FRIEND:
                    replaceFragment(FindFriendFragment.newInstance(), true, true);
                    break;
                case ACT_ADD:
                    replaceFragment(AddFrdFragment.newInstance(), true, true);
                    break;
                case ACT_WEI:
                    // Closes any swiped-open row before sending.
                    mListView.closeOpenedItems();
                    String msgString = msgText.getText().toString();

                    if (msgString != null && msgString.length() > 0) {

                        try {
                            if (msgString.getBytes("UTF-8").length > 30 && !msgString.startsWith("http")) {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.alert_input_msg, Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                if (msgString.trim().toLowerCase().startsWith("http") || msgString.trim().toLowerCase().startsWith("https")) {
                                    mShareUrl = msgString;
                                }
                            }
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                    }

                    StyledEmojiTextView headText = (StyledEmojiTextView) v.findViewById(R.id.headerText);
                    String tag = headText.getTag().toString();

                    // The header text's tag has the form "<text>#<position>". For example, "abc#4"
                    // gives position 4 in the adapter.
                    int pos = Integer.parseInt(tag.split("#")[1]);

                    long now = new Date().getTime();
                    YoUser current = (YoUser) mAdapter.getItem(pos);

                    // The friend is marked as an unblocked FRIEND and stamped with the current
                    // time before the send, so it sorts last on the next load.
                    current.userType = "FRIEND";
                    current.isBlock = false;
                    current.lastUpdate = now;
                    current.save();

                    sayWei(current, v, pos);

                    break;
                case WEI_INDEX:
                    replaceFragment(WeiServiceIndexFragment.newInstance(), true, true);
                    break;
                case ACT_ADD_SERVICE:
                    replaceFragment(AddServiceFragment.newInstance(), true, true);
                    break;
                // Fetches a random Valley item and flags a refresh. It shows loading on the "0-0"
                // row for a fixed 1000 ms, whatever happens to the fetch, and then plays the
                // success sound.
                case 7101: {

                    StatService.onEvent(this.getActivity(), "WeiValley", "pass", 1);
                    ServiceUtil.getRandomValley(getActivity());
                    EventManager.getInstance(getActivity()).setRefreshFlag(true);
                    mAdapter.setIsLoadingService(true, "0-0");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setIsLoadingService(false, "0-0");
                            playSuccessSound();
                        }
                    }, 1000);

                    // A one-time first-use notice. The "FIRST_V" flag is saved when the dialog
                    // answers.
                    if (WeiUtil.readPreferences(getActivity(), "FIRST_V", "").equals("")) {
                        WeiUtil.alertDialogShow(getActivity(), getActivity().getResources().getString(R.string.app_name),
                                getActivity().getResources().getString(R.string.first_valley), new WeiUtil.OnDialogResponse() {
                                    @Override
                                    public void onResponse(boolean response) {
                                        WeiUtil.savePreferences(getActivity(), "FIRST_V", "1");
                                    }
                                });
                    }

                    break;
                }
            }
        }
    }

    /**
     * Finishes a send for a friend, where user is set, or a service, where serviceId is set. A
     * location send first returns the pager to page 1, and onPageSelected then stops location and
     * resets the mode to MSG. For a friend, the completed state shows at once, and the delayed
     * step clears it.
     */
    private void afterWeiHandler(final int cellIndex, final String serviceId, final YoUser user, WeiUtil.SHAREMODE shareMode, final View root) {

        if (shareMode == WeiUtil.SHAREMODE.LOCATION) {
            viewPager.setCurrentItem(1);
        }

        if (user != null) {
            mAdapter.setIsLoading(false, user);
            mAdapter.setIsCompleted(true, user);
        }
        // The one-second delay keeps the completed or loading state visible before the row moves
        // and the input clears.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The fragment may have detached during that second. In that case nothing is
                // updated, including root's enabled state.
                if (isAdded()) {

                    if (user != null) {
                        mAdapter.setIsCompleted(false, user);
                    } else if (serviceId != null) {
                        mAdapter.setIsLoadingService(false, serviceId);
                    }

                    // swapItems receives the row index that was captured when the send began.
                    mAdapter.swapItems(cellIndex);
                    playSuccessSound();
                    EventManager.getInstance(getActivity()).setRefreshFlag(true);

                    msgText.setText("");
                    root.setEnabled(true);
                    mMessage = "";
                    mShareUrl = "";
                }
            }
        }, 1000);
    }

    private void sayWei(final YoUser user, final View root, final int pos) {
        // The receiver is the user's full mobile number, as built by WeiUtil.fullMobile.
        // setShareType is later keyed by the same string.
        final String receiver = WeiUtil.fullMobile(user);
        StyledEditText msg = null;
        String message = null;

        if (mHeaderView != null && !mHeaderView.isEmpty()) {
            // Index 1 is msgLayout, so this is the same view as the msgText field. An empty box
            // leaves mMessage null, which selects SHARE_NULL below.
            msg = (StyledEditText) mHeaderView.get(1).findViewById(R.id.msgText);
        }

        if (msg != null) {
            if (!msg.getText().toString().equals("")) {
                mMessage = msg.getText().toString();
            } else {
                mMessage = null;
            }

            msg.setText("");
            // The box is now empty, so swiping to the map is allowed again.
            msg.setOnTouchListener(rightGestureListener);
        } else {
            mMessage = null;
        }

        if (mAdapter != null) {
            if (shareMode == WeiUtil.SHAREMODE.MSG) {
                if (!mShareUrl.equals("")) {
                    message = mShareUrl;
                } else if (mMessage != null) {
                    message = mMessage;
                }
            } else if (shareMode == WeiUtil.SHAREMODE.LOCATION) {
                message = locationStr;
            }
        }

        if (WeiUtil.contactList != null) {
            if ((user.realName == null || user.realName.equals(""))) {
                // Fills a missing display name from the phone contacts, keyed by countryCode
                // followed by mobile. The lookup result, which may be null, is saved.
                user.realName = WeiUtil.contactList.get(user.countryCode + user.mobile);
                user.save();
            }
        }

        // Disabled until afterWeiHandler's delayed step re-enables it.
        root.setEnabled(false);
        mAdapter.setIsLoading(true, user);

        hideKeyboard();

        // Copied into a final local so the callbacks below, which may run later, send the message
        // chosen now.
        final String sendMsg = message;

        if (shareMode == WeiUtil.SHAREMODE.LOCATION) {
            // A location send waits up to 3 s, checking every 100 ms, for a fix. Once the fix is
            // ready, cancel() stops the timer and the send goes out at once.
            new CountDownTimer(3000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (locationReady) {
                        cancel();
                        onFinish();
                    }
                }

                // onFinish sends even if no fix arrived, in which case locationStr may be empty.
                @Override
                public void onFinish() {
                    WebServiceUtil.sayWeiApiCall(receiver, new WeiUtil.SayWeiListener() {
                        @Override
                        public void onFinish() {
                            afterWeiHandler(pos, null, user, shareMode, root);
                        }

                        @Override
                        public void onNoLocation() {
                            afterWeiHandler(pos, null, user, shareMode, root);
                            mAdapter.setNoLocation(user);
                        }

                        @Override
                        public void onFail() {
                            afterWeiHandler(pos, null, user, shareMode, root);
                            mAdapter.setFailed(user);
                        }
                    }, sendMsg, shareMode, false, getActivity());
                }
            }.start();
        } else {
            WebServiceUtil.sayWeiApiCall(receiver, new WeiUtil.SayWeiListener() {
                @Override
                public void onFinish() {
                    afterWeiHandler(pos, null, user, shareMode, root);
                }

                @Override
                public void onNoLocation() {
                    mMessage = "";
                    mShareUrl = "";
                }

                @Override
                public void onFail() {
                    afterWeiHandler(pos, null, user, shareMode, root);
                    mAdapter.setFailed(user);
                }
            }, sendMsg, shareMode, false, getActivity());
        }

        // Runs as soon as the call is queued, before any callback. In MSG mode a link gives
        // SHARE_URL, typed text gives SHARE_MSG, and an empty box gives SHARE_NULL. Location mode
        // always gives SHARE_LOC.
        if (mAdapter != null) {
            if (shareMode == WeiUtil.SHAREMODE.MSG) {
                if (!mShareUrl.equals("")) {
                    mAdapter.setShareType(SHARE_URL, receiver);
                } else if (mMessage != null) {
                    mAdapter.setShareType(SHARE_MSG, receiver);
                } else {
                    mAdapter.setShareType(SHARE_NULL, receiver);
                }
            } else if (shareMode == WeiUtil.SHAREMODE.LOCATION) {
                mAdapter.setShareType(SHARE_LOC, receiver);
            }
        }
    }

    private void getHistoryRecord(String mKey) {

        // Saves the key as "lastHid", then opens a viewer based on messageType: 2 opens
        // WebFragment, 1 opens MapFragment and 4 opens ImageFragment. A null oid or any other type
        // opens nothing.
        WebServiceUtil.getHistoryRecord(getActivity(), mKey, null, new WebServiceUtil.OnGetHistory() {
            @Override
            public void onResponse(WeiHistory h, Long oid) {
                if (msgKey != null) {
                    WeiUtil.savePreferences(getActivity(), "lastHid", msgKey);
                }

                if (oid != null) {
                    if (h.messageType == 2) {
                        replaceFragment(WebFragment.newInstance(h.shareContent, h.senderObject), true, true);
                    } else if (h.messageType == 1) {
                        replaceFragment(MapFragment.newInstance(h.id, h.senderObject), true, true);
                    } else if (h.messageType == 4) {
                        replaceFragment(ImageFragment.newInstance(h.shareContent, h.senderObject.name, h.id, oid), true, true);
                    }
                }
            }
        });
    }

    private void getHistories() {
        // Replaces the adapter's content with the list from the server.
        WebServiceUtil.getHistories(getActivity(), new WebServiceUtil.OnGetHistoryList() {
            @Override
            public void onHistoryList(List<WeiHistoryDb> l) {
                mHistoryAdapter.clearData();
                mHistoryAdapter.addItemList(l);
            }
        });
    }

    private void blockUser(String receiver) {

        // Posts the block for the current user, authenticated with the "SESSION" preference. The
        // response body is ignored. On error, a toast appears only while the fragment is attached.
        final String endpoint = "https://api.example/v1/users/" + UserManager.getInstance(getActivity()).getUser().userId + "/blocks/" + receiver;
        StringRequest getUserReq = new StringRequest(Request.Method.POST, endpoint, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.alert_network_acces, Toast.LENGTH_LONG).show();
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(getActivity(), "SESSION", ""));
                return headers;
            }

            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };
        // Uses WebServiceUtil's timeout with Volley's default retry count and backoff.
        getUserReq.setRetryPolicy(new DefaultRetryPolicy(WebServiceUtil.NETWORK_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
    }

    private void checkActive() {
        // Only the error path matters here. If the error body, read with the platform default
        // charset, contains "ERROR.SESSION.INVALID", an inactive-account alert appears. The locale
        // header carries the Locale's toString value.
        final String endpoint = "https://api.example/v1/users/" + WeiUtil.readPreferences(getActivity(), "USERID", "") + "/check-active";
        StringRequest getUserReq = new StringRequest(Request.Method.GET, endpoint, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    VolleyError error = new VolleyError(new String(volleyError.networkResponse.data));
                    if (error.toString().contains("ERROR.SESSION.INVALID")) {
                        WeiUtil.alertDialogShow(getActivity(), getResources().getString(R.string.app_name),
                                getResources().getString(R.string.alert_inactive), new WeiUtil.OnDialogResponse() {
                                    @Override
                                    public void onResponse(boolean response) {

                                    }
                                });
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(getActivity(), "SESSION", ""));
                headers.put("X-MGIE-LOCALE", getResources().getConfiguration().locale + "");
                return headers;
            }

            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };
        getUserReq.setRetryPolicy(new DefaultRetryPolicy(WebServiceUtil.NETWORK_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
    }

    private void getWeChatSettings() {
        final String endpoint = "https://api.example/v1/apps/wechat";
        StringRequest getUserReq = new StringRequest(Request.Method.GET, endpoint, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // The stored setting is replaced: the table is emptied first and one row is
                    // saved at the end. If parsing fails after deleteAll, the table stays empty
                    // and ACT_INVITE opens no dialog.
                    WeiWeChatDb.deleteAll(WeiWeChatDb.class);
                    WeiWeChatDb setting = new WeiWeChatDb();
                    JSONObject resultJ = new JSONObject(response);

                    JSONObject settingJ = resultJ.getJSONObject("settings");
                    JSONObject imageJ = resultJ.getJSONObject("images");

                    setting.appId = settingJ.getString("app_id");
                    setting.appKey = settingJ.getString("app_key");
                    Gson gson = new GsonBuilder().create();
                    // The whole response is also parsed into ShareSetting and saved as JSON under
                    // "SHAREWORD".
                    ShareSetting ss = gson.fromJson(response, ShareSetting.class);
                    WeiUtil.savePreferences(AppController.getInstance(), "SHAREWORD", gson.toJson(ss));

                    // Expects an "images" object with "en_US", "zh_HK" and "zh_CN" keys. A missing
                    // key throws JSONException and nothing is saved.
                    setting.usImage = imageJ.getString("en_US");
                    setting.hkImage = imageJ.getString("zh_HK");
                    setting.cnImage = imageJ.getString("zh_CN");

                    setting.save();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(getActivity(), "SESSION", ""));
                return headers;
            }

            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };

        getUserReq.setRetryPolicy(new DefaultRetryPolicy(WebServiceUtil.NETWORK_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
    }

    @Override
    public void startRefresh() {
        // Reloads contacts every time, but fetches histories only while attached, because that
        // path goes through getActivity.
        loadContacts();

        if (isAdded()) {
            getHistories();
        }
    }

    @Override
    public void OnDrag(int scrollY) {
    }

    private void showHistory() {
        // The panel reads history from the local database, not the server.
        EventManager.getInstance(getActivity()).setIsShowingHistory(true);
        List<WeiHistoryDb> dbList = HistoryController.getHistoryList();
        mHistoryAdapter.clearData();
        mHistoryAdapter.addItemList(dbList);

        // A one-time guide for the first image row. The listener stays registered through later
        // layouts until that row's view exists and its position lies in the visible range. For
        // example, image position 2 with visible rows 0 to 5 and historyLast 6 shows the guide,
        // then saves "UGHIST".
        if (!dbList.isEmpty() && WeiUtil.readPreferences(getActivity(), "UGHIST", "").equals("")) {
            notificatonList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View imgTarget = mHistoryAdapter.getFirstImagePosView();
                    if (mHistoryAdapter.getFirstImagePos() >= historyFirst && mHistoryAdapter.getFirstImagePos() < historyLast && imgTarget != null) {
                        ugMsgList.clear();
                        ugMsgList.add(R.string.ug_history);
                        targetList.clear();
                        targetList.add(imgTarget);

                        UserGuideManager.getInstance(getActivity()).initTargetList(targetList, ugMsgList);
                        UserGuideManager.getInstance(getActivity()).showUserGuide();
                        notificatonList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        WeiUtil.savePreferences(getActivity(), "UGHIST", "READ");
                    }
                }
            });
        }

        // The panel appears after 200 ms with a slide-down. The overlay becomes visible when the
        // animation starts, and the list scrolls to the top.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                historyView.startAnimation(slideDown);
                historyView.setVisibility(View.VISIBLE);
                deletePanel.setVisibility(View.VISIBLE);
                closeHistoryBtn.setVisibility(View.VISIBLE);
                notificatonList.setVisibility(View.VISIBLE);
                notificatonList.setSelection(0);

                slideDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        bgOverlay.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }, 200);
    }

    private void closeHistory() {
        EventManager.getInstance(getActivity()).setIsShowingHistory(false);
        // Open rows are closed first. The views stay visible until the slide-up ends, and
        // onAnimationEnd hides them and restores the list.
        mHistoryAdapter.closeAllRow();
        historyView.startAnimation(slideUp);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                historyView.setVisibility(View.GONE);
                backgroundView.setVisibility(View.GONE);
                bgOverlay.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                ViewHelper.setAlpha(mListView, 1);
                deletePanel.setVisibility(View.GONE);
                closeHistoryBtn.setVisibility(View.GONE);
                notificatonList.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WeiHistoryDb current = mHistoryAdapter.getItem(position);

        // An unread item sends an acknowledgement, with sayWeiApiCall's fourth flag set to true,
        // and is marked in the adapter. It is then saved as read, whatever its state was.
        if (!current.isRead) {
            WebServiceUtil.sayWeiApiCall(current.userId, null, null, WeiUtil.SHAREMODE.MSG, true, getActivity());
            mHistoryAdapter.setAck(position);
        }

        current.isRead = true;
        current.save();

        YoUser user = UserController.findUserByUid(current.senderId);

        // The same type mapping as getHistoryRecord: 2 for web, 1 for map and 4 for image. The
        // panel closes only when a viewer opened.
        if (current.messageType == 2) {
            replaceFragment(WebFragment.newInstance(current.shareContent, user), true, false);
            closeHistory();
        } else if (current.messageType == 1) {
            replaceFragment(MapFragment.newInstance(current.hid, user), true, false);
            closeHistory();
        } else if (current.messageType == 4) {
            replaceFragment(ImageFragment.newInstance(current.shareContent, current.name, current.hid, current.getId()), true, false);
            closeHistory();
        }

        // Fetches the sender's profile unless the item was sent to "0-0".
        if (!current.receiverId.equals("0-0")) {
            WebServiceUtil.getFriend(current.senderId, getActivity());
        }
        mHistoryAdapter.dataChanged();
    }

    @Override
    public void interceptBackPress() {
        closeHistory();
    }

    private void getUser(final Context ctx) {

        // Loads the current user. It parses the "user" object and the first entry of "counts" into
        // a YoUser, caches it in UserManager and saves its push count under "PUSHCOUNT". On a
        // parse error the cached user stays as it was.
        final String endpoint = "https://api.example/v1/users/" + WeiUtil.readPreferences(getActivity(), "USERID", "");
        StringRequest getUserReq = new StringRequest(Request.Method.GET, endpoint, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                JSONObject mResultJObject;
                try {
                    mResultJObject = new JSONObject(response);
                    JSONObject userJObj = mResultJObject.getJSONObject("user");
                    YoUser u = YoUserDao.parseJsonObj(userJObj, mResultJObject.getJSONArray("counts").getJSONObject(0), ctx);
                    UserManager.getInstance(ctx).setUser(u);
                    WeiUtil.savePreferences(ctx, "PUSHCOUNT", u.pushCount + "");
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };
        AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
    }

    /**
     * The gesture listeners and detectors below are built in onCreateView before initEvents and
     * init use them.
     */
    private View.OnTouchListener rightGestureListener;

    private GestureDetector swipeRightDetector;

    private View.OnTouchListener upGestureListener;

    private GestureDetector swipeUpDetector;

    private int historyFirst;

    private int historyLast;

    /**
     * Pages are the two entries of mHeaderView, so the count from NUM_VIEWS must not exceed 2.
     * POSITION_NONE makes every notifyDataSetChanged destroy and re-create each page.
     */
    private final DSizePagerAdapter mPagerAdapter = new DSizePagerAdapter() {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return NUM_VIEWS;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "a";
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            // A view can have only one parent. A header view still attached elsewhere has every
            // child of its old parent cleared by removeAllViewsInLayout before it is added here.
            if (mHeaderView.get(position).getParent() != null) {
                ((ViewGroup) mHeaderView.get(position).getParent()).removeAllViewsInLayout();
            }
            ((ViewPager) collection).addView(mHeaderView.get(position));
            return mHeaderView.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    };

}

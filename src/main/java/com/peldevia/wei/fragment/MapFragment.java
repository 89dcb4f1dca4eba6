/*
 * Shows a map that follows the user's own position. After the first location fix, it fetches one
 * shared history entry, marks the sender's location with a bubble giving name and distance, and
 * lets the bubble toggle a walking or driving route between the two points. newInstance stores the
 * arguments. onCreateView binds views, shows the sender avatar and builds the location client, and
 * each onResume rebuilds the map and restarts location. Route results come back through the
 * OnGetRoutePlanResultListener methods, and a click on the avatar sends a message to the sender
 * through onWeiClick.
 */
package com.peldevia.wei.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.mobstat.StatService;
import com.bumptech.glide.Glide;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.peldevia.wei.AppController;
import com.peldevia.wei.R;
import com.peldevia.wei.dao.SuperclassExclusionStrategy;
import com.peldevia.wei.manager.OSSManager;
import com.peldevia.wei.manager.PopupManager;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.PushDetail;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.WebServiceUtil;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.RoundedImageView;
import com.peldevia.wei.view.StyledEmojiTextView;

import java.util.HashMap;
import java.util.Map;

public class MapFragment extends BaseFragment implements OnGetRoutePlanResultListener, RoundedImageView.WeiListener{

    View rootView;
    @InjectView(R.id.userHead)
    RoundedImageView userHead;
    @InjectView(R.id.mapHolder)
    RelativeLayout mapHolder;
    /**
     * Recreated by init on every resume and placed into mapHolder; the location listener and the
     * history response always draw on whichever instance the field holds at that moment.
     */
    private MapView bMap;
    @InjectView(R.id.compassBtn)
    ImageButton compassBtn;
    private UiSettings mUiSettings;
    /**
     * Set only by the location listener, and getDetails is started only after it is set, since the
     * distance and the route start point need it.
     */
    private LatLng mUserLatLng;
    /**
     * Hold the latest overlay of each kind so a tap that hides the route can take it off the map;
     * each is null until a search of that kind succeeds.
     */
    private DrivingRouteOverlay drivingOverlay;
    private WalkingRouteOverlay walkOverlay;
    /**
     * Maps snake_case JSON keys onto camelCase fields, for example share_content to shareContent
     * and sender_object to senderObject, and skips fields picked out by
     * SuperclassExclusionStrategy in both directions.
     */
    Gson gson = new GsonBuilder()
            .addDeserializationExclusionStrategy(new SuperclassExclusionStrategy())
            .addSerializationExclusionStrategy(new SuperclassExclusionStrategy())
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();
    NetworkListener callback;
    int mHid;
    /**
     * Raw coordinates parsed from the entry's shareContent, before conversion into map
     * coordinates.
     */
    double lat, lng;
    private LocationClient mLocClient;
    RoutePlanSearch mSearch = null;
    RouteLine route = null;
    OverlayManager routeOverlay = null;
    /**
     * Limits the history request to the first fix this fragment instance receives; later fixes,
     * such as those the compass button asks for, only recentre the map.
     */
    private boolean hasGetDetail = false;
    /**
     * Flipped by each bubble tap; the route callbacks read it when a result arrives to decide
     * between drawing and removing.
     */
    private boolean mShowRoute = false;
    /**
     * True when the shared point is under 1000 m away, which picks a walking search and the metre
     * string; false picks driving and kilometres.
     */
    private boolean mUseMeter = true;
    /**
     * userId of the sender, left null when no sender was given; onWeiClick sends to it.
     */
    private String mSender;

    /**
     * A null sender (one not in the local friends) or a null userId leaves the avatar hidden.
     */
    public static MapFragment newInstance(int hid, YoUser sender){
        MapFragment f = new MapFragment();
        Bundle args = new Bundle();
        // The keys hid, profile and userId are read back in onResume and onCreateView, and the
        // presence of userId alone decides whether the avatar is shown.
        args.putInt("hid", hid);
        if (sender != null) {
            args.putString("profile", sender.profilePic);
            args.putString("userId", sender.userId);
        }
        f.setArguments(args);
        return f;
    }

    public interface NetworkListener{
        void onNetworkResult();
    }

    @Override
    public void onResume() {
        super.onResume();
        // One RoutePlanSearch serves every resume, and onDestroy destroys it.
        if (mSearch == null) mSearch = RoutePlanSearch.newInstance();
        mSearch.setOnGetRoutePlanResultListener(this);
        StatService.onResume(this);
        // Reread on each resume; getDetails puts it into the request path as the history id.
        mHid = getArguments().getInt("hid");
        // init needs mLocClient and the bound mapHolder, both set up in onCreateView, which the
        // fragment lifecycle runs before onResume.
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
        // Stops location updates while the screen is hidden; init starts them again on the next
        // resume.
        mLocClient.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSearch.destroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        ButterKnife.inject(this, rootView);
        // Only a sender with a userId gets a draggable avatar. Its profile key is turned into an
        // image URL by OSSManager and loaded by Glide, with a tenth-size thumbnail first and the
        // launcher icon on error.
        if(getArguments().getString("userId") != null){
            userHead.setDraggable(true);
            userHead.setVisibility(View.VISIBLE);
            String profile = OSSManager.getProfileUrl(getArguments().getString("profile"));
            Glide.with(this)
                    .load(profile)
                    .error(R.drawable.ic_launcher)
                    .thumbnail(0.1f)
                    .into(userHead);
            userHead.setWeiClickListener(this);
            mSender = getArguments().getString("userId");
        }
        // Built once per view; init registers a listener on it and starts it on each resume.
        mLocClient = new LocationClient(getActivity());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // bd09ll fixes match the map's own coordinates, so they are placed without conversion. The
        // 5000 ms scan span asks for a fix every 5 s, but the listener stops the client after the
        // first one.
        option.setCoorType("bd09ll");
        option.setScanSpan(5000);
        option.setNeedDeviceDirect(true);
        mLocClient.setLocOption(option);
        return rootView;
    }

    @OnClick(R.id.compassBtn)
    void compassAction(ImageButton v) {
        // Shows the active arrow and starts a new fix; when the fix arrives, the listener
        // recentres the map and switches the icon back to map_arrow.
        v.setImageResource(R.drawable.map_arrow_on);
        mLocClient.start();
    }

    /**
     * Builds a fresh map view with zoom controls and every gesture but no scale bar, shows the
     * user's location, and starts the location client, whose listener handles each fix.
     */
    private void init(){
        BaiduMapOptions mapOptions = new BaiduMapOptions();
        mapOptions.scaleControlEnabled(false);
        mapOptions.zoomControlsEnabled(true);
        mapOptions.overlookingGesturesEnabled(true);
        mapOptions.rotateGesturesEnabled(true);
        mapOptions.scrollGesturesEnabled(true);
        mapOptions.zoomGesturesEnabled(true);
        bMap = new MapView(getActivity(), mapOptions);
        bMap.getMap().setMyLocationEnabled(true);
        mUiSettings = bMap.getMap().getUiSettings();
        mUiSettings.setCompassEnabled(true);
        // FOLLOWING mode with direction on draws the user marker with its heading and keeps the
        // view on it; the null icon leaves the default marker.
        bMap.getMap().setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.FOLLOWING, true, null));
        //get my location
        mLocClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(bdLocation.getRadius())
                                // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(bdLocation.getDirection())
                        .latitude(bdLocation.getLatitude())
                        .longitude(bdLocation.getLongitude()).build();
                Log.i("ADS", "" + bdLocation.getDirection());
                bMap.getMap().setMyLocationData(locData);
                mUserLatLng= new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                // Stopping right after the fix makes each start yield one position, so the map
                // recentres once rather than every 5 s.
                mLocClient.stop();
                compassBtn.setImageResource(R.drawable.map_arrow);
                //animate to my location
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(mUserLatLng);
                bMap.getMap().animateMapStatus(u);
                // The response handler needs mUserLatLng for the distance and the route start, so
                // the fetch waits for this first fix.
                if(!hasGetDetail){
                    getDetails();
                    hasGetDetail = true;
                }

            }
        });
        mLocClient.start();

        // init runs on every resume: the map of the last one is taken out before the new one.
        mapHolder.removeAllViews();
        mapHolder.addView(bMap);
    }

    /**
     * Requests history entry mHid of the logged-in user with a session header. Volley delivers the
     * answer on the main thread, where it places the sender's bubble on the map.
     */
    private void getDetails(){
        String endpoint = "https://api.example/v1/users/" + UserManager.getInstance(getActivity()).getUser().userId +
                "/histories/" + mHid;
        StringRequest getUserReq = new StringRequest(Request.Method.GET, endpoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The answer is dropped once the user has left this screen.
                        if (!isAdded()) return;
                        PushDetail detail = gson.fromJson(response, PushDetail.class);
                        //draw on the map
                        String[] latlng = detail.shareContent.split(",");
                        lat = Double.parseDouble(latlng[0]);
                        lng = Double.parseDouble(latlng[1]);
                        LatLng ll = new LatLng(lat, lng);
                        CoordinateConverter converter  = new CoordinateConverter();
                        converter.from(CoordinateConverter.CoordType.GPS);
                        converter.coord(ll);
                        final LatLng desLatLng = converter.convert();
                        // Centres on the converted point at zoom 17, taking over from the earlier
                        // recentre on the user.
                        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(desLatLng, 17.0f);
                        bMap.getMap().animateMapStatus(u);
                        RelativeLayout bubble = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.bubble_layout, null);
                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        bubble.setLayoutParams(LLParams);
                        StyledEmojiTextView username = (StyledEmojiTextView)bubble.findViewById(R.id.usernameTv);
                        username.setText(detail.senderObject.name);
                        StyledEmojiTextView distanceTxt = (StyledEmojiTextView)bubble.findViewById(R.id.distanceTv);
                        // DistanceUtil gives metres between the two points, which drives both the
                        // text and the walking or driving choice.
                        double distance = DistanceUtil.getDistance(mUserLatLng, desLatLng);
                        //set distance
                        final PlanNode stNode = PlanNode.withLocation(mUserLatLng);
                        final PlanNode enNode = PlanNode.withLocation(desLatLng);
                        // Under 1000 m the distance shows in metres, so 850.123 becomes "850.12".
                        // Otherwise it is divided by 1000, so 1500 becomes "1.50" km and 1234567
                        // becomes "1,234.57" km, the comma coming from the grouping flag.
                        if (distance < 1000) {
                            distanceTxt.setText(getResources().getString(R.string.distance, String.format("%1$,.2f", distance)));
                            mUseMeter = true;
                        } else {
                            distance /= 1000;
                            distanceTxt.setText(getResources().getString(R.string.distance_km, String.format("%1$,.2f", distance)));
                            mUseMeter = false;
                        }
                        //set click listener
                        InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick() {
                                mShowRoute = !mShowRoute;
                                if (mUseMeter) {
                                    mSearch.walkingSearch((new WalkingRoutePlanOption())
                                            .from(stNode)
                                            .to(enNode));
                                }else{
                                    mSearch.drivingSearch((new DrivingRoutePlanOption())
                                            .from(stNode)
                                            .to(enNode));
                                }
                                if(!mShowRoute){
                                    if(drivingOverlay != null)
                                        drivingOverlay.removeFromMap();
                                    if(walkOverlay != null)
                                        walkOverlay.removeFromMap();
                                }
                            }
                        };
                        InfoWindow infoWindow = new InfoWindow(bubble, desLatLng, listener);
                        bMap.getMap().showInfoWindow(infoWindow);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getActivity is null once the fragment is detached, so the toast is skipped then.
                if (!isAdded()) return;
                Toast.makeText(getActivity().getApplicationContext(), R.string.alert_network_acces,
                        Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The session token saved in preferences under SESSION, or an empty string when
                // none is stored.
                headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(getActivity(), "SESSION", ""));
                return headers;
            }

            @Override
            public Priority getPriority() {
                // IMMEDIATE lets Volley take this request ahead of lower-priority ones waiting in
                // the queue.
                return Priority.IMMEDIATE;
            }
        };

        AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
    }

    @Override
    public void onGetDrivingRouteResult(DrivingRouteResult result) {
        // A null result or any error other than NO_ERROR ends with a toast and draws nothing.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(getActivity().getApplicationContext(), "抱歉，未找到结果", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            // 起终点或途经点地址有岐义，通过以下接口获取建议查询信息
            return;
        }
        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            // Only the first route line is used. Setting the overlay as the map's marker click
            // handler lets its markers respond to taps.
            route = result.getRouteLines().get(0);
            drivingOverlay = new DrivingRouteOverlay(bMap.getMap());
            routeOverlay = drivingOverlay;
            bMap.getMap().setOnMarkerClickListener(drivingOverlay);
            drivingOverlay.setData(result.getRouteLines().get(0));
            // Drawing follows mShowRoute as it stands when the result arrives, so the search sent
            // by a tap that hides the route is answered with a removal.
            if(mShowRoute){
                drivingOverlay.addToMap();
                drivingOverlay.zoomToSpan();
            }else{
                drivingOverlay.removeFromMap();
            }
        }
    }

    @Override
    public void onGetTransitRouteResult(TransitRouteResult result) {

    }

    @Override
    public void onGetWalkingRouteResult(WalkingRouteResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(getActivity().getApplicationContext(), "抱歉，未找到结果", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            // 起终点或途经点地址有岐义，通过以下接口获取建议查询信息
            return;
        }
        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            // Follows the driving flow, except that no marker click handler is set for the walking
            // overlay.
            route = result.getRouteLines().get(0);
            walkOverlay = new WalkingRouteOverlay(bMap.getMap());
            routeOverlay = walkOverlay;
            walkOverlay.setData(result.getRouteLines().get(0));
            if(mShowRoute){
                walkOverlay.addToMap();
                walkOverlay.zoomToSpan();
            }else{
                walkOverlay.removeFromMap();
            }
        }

    }

    @Override
    public void onWeiClick(String msg) {
        // Sends msg to mSender in MSG share mode. Only the finish callback shows the sent popup;
        // the no-location and fail callbacks do nothing.
        WebServiceUtil.sayWeiApiCall(mSender, new WeiUtil.SayWeiListener() {
            @Override
            public void onFinish() {
                PopupManager.getInstance(getActivity().getApplicationContext()).showPopup(true,
                        getActivity().getApplicationContext().getResources().getString(R.string.sent),
                        null, null);
            }

            @Override
            public void onNoLocation() {

            }

            @Override
            public void onFail() {

            }
        }, msg,WeiUtil.SHAREMODE.MSG, true, getActivity());
    }
}

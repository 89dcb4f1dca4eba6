/*
 * Shows the signed-in user's sharing summary in a swipe list and offers to share a screenshot of
 * it. onResume requests the user record from the web service and turns the reply into an ordered
 * map of rows for ShareAdapter. onClick serves both the list, which gets this fragment as its
 * listener, and the share dialog. Clicking a view tagged SHARE_WC captures the screen into the
 * bitmap field and opens the dialog, showing buttons that suit the installed apps. The dialog
 * buttons then send that bitmap through the WeChat SDK, EventManager or a system share intent, so
 * a capture must come before any of them.
 */
package com.peldevia.wei.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.mobstat.StatService;
import com.facebook.widget.FacebookDialog;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.peldevia.wei.AppController;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.ShareAdapter;
import com.peldevia.wei.manager.EventManager;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.WeiRank;
import com.peldevia.wei.model.WeiWeChatDb;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.util.WebServiceUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFragment extends BaseFragment implements View.OnClickListener {
    SwipeListView mListView;
    ShareAdapter mAdapter;
    View rootView;
    /**
     * Maps snake_case JSON names in the rank objects onto camelCase WeiRank fields.
     */
    Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    /**
     * Row key to row data; insertion order sets the row order shown by the adapter.
     */
    Map<Integer, Object> mDataList;
    /**
     * These values are both map keys and the integer tags that onClick reads from clicked views.
     */
    public static final int SHARE_FIRST = 1101;
    public static final int SHARE_SEC = 1102;
    public static final int SHARE_THIRD = 1103;
    public static final int SHARE_WC = 1104;
    public static final int SHARE_HEAD = 1105;
    public static final int SHARE_COUNT = 1100;
    IWXAPI api;
    /**
     * Edge length in pixels of the square thumbnail sent with WeChat messages.
     */
    private static final int THUMB_SIZE = 150;
    
    /**
     * Built once per view creation and reused for every share.
     */
    Dialog shareDialog;
    Button shareWbFrd, shareWbCircle, shareFb, shareIntent, shareWb;
    /**
     * Screenshot from the last SHARE_WC click, read by every dialog button handler.
     */
    Bitmap bitmap;

    public static ShareFragment newInstance() {
        ShareFragment f = new ShareFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        // The list is refreshed on every resume, not only when the view is first built.
        getUser(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_share, container, false);
        initViews();
        init();
        return rootView;
    }

    private void initViews() {
        mListView = (SwipeListView) rootView.findViewById(R.id.splash_list);

        shareDialog = new Dialog(getActivity());
        // Android requires window features to be requested before setContentView, or the call
        // throws.
        shareDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        shareDialog.setContentView(R.layout.share_dialog);
        shareDialog.setTitle(getActivity().getResources().getString(R.string.app_name));
        
        shareWbFrd = (Button) shareDialog.findViewById(R.id.shareWbFrd);
        shareWbCircle = (Button) shareDialog.findViewById(R.id.shareWbCircle);
        shareFb = (Button) shareDialog.findViewById(R.id.shareFb);
        shareIntent = (Button) shareDialog.findViewById(R.id.shareIntent);
        shareWb = (Button) shareDialog.findViewById(R.id.shareWb);
        
        shareWbFrd.setOnClickListener(this);
        shareWbCircle.setOnClickListener(this);
        shareFb.setOnClickListener(this);
        shareIntent.setOnClickListener(this);
        shareWb.setOnClickListener(this);
    }
    

    private void init() {
        mAdapter = new ShareAdapter(getActivity(), this);
        mListView.setAdapter(mAdapter);
    }
    
    @Override
    public void onClick(View v) {
        getActivity().getResources().getString(R.string.app_name);
        // Both switches run on every click: first by view id for the dialog buttons, then by tag
        // when the view has one.
        switch (v.getId()) {
        case R.id.shareWbFrd:
            shareToFriend();
            break;
        case R.id.shareWbCircle:
            shareToCircle();
            break;
        case R.id.shareWb:
            EventManager.getInstance(getActivity()).shareWb(bitmap, WeiUtil.shareMsg(getActivity()), getActivity());
            break;
        case R.id.shareFb:
            EventManager.getInstance(getActivity()).shareFb(bitmap, null);
            break;
        case R.id.shareIntent:
            Uri shot = getImageUri(getActivity(), bitmap);
            // No Uri when the gallery refused the picture: nothing is shared then.
            if (shot != null) WeiUtil.intentShareBitmap(shot, getActivity());
            break;
        }

        if (v.getTag() == null) return;
        // The tag must be an Integer; unboxing any other type throws ClassCastException.
        int id = (int) v.getTag();

        switch(id) {
        case SHARE_WC:
            // The topmost view of the list's window is captured, so the screenshot covers the
            // whole screen, not just the list.
            View capture = mListView.getRootView();
            // Enabling the cache lets getDrawingCache build and return a bitmap of the view.
            capture.setDrawingCacheEnabled(true);
            bitmap = capture.getDrawingCache();
            
            // The first stored WeChat setting supplies the app id; with none stored the dialog is
            // not shown.
            List<WeiWeChatDb> settingList = WeiWeChatDb.listAll(WeiWeChatDb.class);
            if (settingList != null && !settingList.isEmpty()) {
                WeiWeChatDb setting = settingList.get(0);
                api = WXAPIFactory.createWXAPI(getActivity(), setting.appId, true);
                api.registerApp(setting.appId);

                // Cases: Facebook dialog available and WeChat installed shows friend, circle and
                // Facebook; Facebook only shows Facebook; WeChat only shows friend and circle;
                // neither shows just the system share. shareWb's visibility is never changed here.
                if (FacebookDialog.canPresentShareDialog(getActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                    if(api.isWXAppInstalled()) {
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
                    if(api.isWXAppInstalled()) {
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
    }

    private void getUser(Context ctx) {
        // Needs a signed-in user, whose id is appended to the request path.
        String endpoint = "https://api.photoshare.example/v1/users/" + UserManager.getInstance(ctx).getUser().userId;

        StringRequest getUserReq = new StringRequest(Request.Method.GET, endpoint,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            // The map starts empty on each reply, so rows from an earlier reply
                            // are not kept in it.
                            mDataList = new LinkedHashMap<Integer, Object>();
                            JSONObject mResultJObject = new JSONObject(response);
                            // counts is required: if it is missing, JSONException is logged and
                            // the adapter gets no new rows.
                            JSONArray counts = mResultJObject.getJSONArray("counts");

                            // Null values mark rows with no data of their own; inserting the
                            // header first and the share row last puts them at the top and bottom.
                            mDataList.put(SHARE_HEAD, null);
                            // ranks may be absent or null, and each of keys 1, 2 and 3 is
                            // optional, e.g. ranks holding only "1" and "3" gives rows head,
                            // first, third, count, share.
                            if (!mResultJObject.isNull("ranks")) {
                            	JSONObject rankObj = mResultJObject.getJSONObject("ranks");
                                if (!rankObj.isNull("1")) {
                                	JSONObject firstObj = rankObj.getJSONObject("1");
                                    WeiRank first = gson.fromJson(firstObj.toString(), WeiRank.class);
                                    mDataList.put(SHARE_FIRST, first);
                                }
                                if (!rankObj.isNull("2")) {
                                	JSONObject secondObj = rankObj.getJSONObject("2");
                                    WeiRank second = gson.fromJson(secondObj.toString(), WeiRank.class);
                                    mDataList.put(SHARE_SEC, second);
                                }
                                if (!rankObj.isNull("3")) {
                                	JSONObject thirdObj = rankObj.getJSONObject("3");
                                    WeiRank third = gson.fromJson(thirdObj.toString(), WeiRank.class);
                                    mDataList.put(SHARE_THIRD, third);
                                }
                            }
                            
                            int total = 0;
                            // Only the first counts entry is read; an empty array gives a total of
                            // 0.
                            if (counts.length() > 0) total = counts.getJSONObject(0).getInt("push_count");
                            mDataList.put(SHARE_COUNT, total);
                            mDataList.put(SHARE_WC, null);

                            mAdapter.addItemList(mDataList);

                        } catch (JSONException e) {
                            Log.i("ADS", e.toString());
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
        // 60 s timeout, one retry, backoff multiplier 1.0, so the retry waits up to 120 s.
        getUserReq.setRetryPolicy(new DefaultRetryPolicy(WebServiceUtil.NETWORK_TIMEOUT, 1, 1.0f));
        AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
    }

    /**
     * Saves the bitmap to the device's media store and returns its content Uri, or null when
     * insertion fails.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Each call adds a new gallery entry titled "Title" with no description.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return path == null ? null : Uri.parse(path);
    }
    
    /**
     * Sends the current screenshot to WeChat Moments. It needs a stored WeChat setting, or nothing
     * happens, and a captured bitmap, since createScaledBitmap throws on null.
     */
    public void shareToCircle() {
        List<WeiWeChatDb> settingList = WeiWeChatDb.listAll(WeiWeChatDb.class);
        if (settingList != null && !settingList.isEmpty()) {
            WeiWeChatDb setting = settingList.get(0);
            api = WXAPIFactory.createWXAPI(getActivity(), setting.appId, true);
            api.registerApp(setting.appId);

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "http://www.photoshare.example/download?lang=" + WeiUtil.getLocale(getActivity());
            WXImageObject imgObj = new WXImageObject(bitmap);
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.mediaObject = imgObj;
            // The thumbnail is forced to 150 x 150 whatever the aspect ratio, e.g. a 1080 x 1920
            // capture is scaled by about 0.14 across and 0.08 down.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            msg.thumbData = WeiUtil.bmpToByteArray(thumbBmp, true);
            msg.description = WeiUtil.imageMsg(getActivity());

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction string identifies this request in WeChat's reply.
            req.transaction = WeiUtil.buildTransaction("webpage");
            req.message = msg;
            // Timeline is the Moments feed, and this scene is the only difference from
            // shareToFriend.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            api.sendReq(req);
        }
    }
    
    /**
     * Sends the current screenshot to a WeChat chat, with the same preconditions as shareToCircle.
     */
    public void shareToFriend() {
        List<WeiWeChatDb> settingList = WeiWeChatDb.listAll(WeiWeChatDb.class);
        if (settingList != null && !settingList.isEmpty()) {
            WeiWeChatDb setting = settingList.get(0);
            api = WXAPIFactory.createWXAPI(getActivity(), setting.appId, true);
            api.registerApp(setting.appId);

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "http://www.photoshare.example/download?lang=" + WeiUtil.getLocale(getActivity());
            WXImageObject imgObj = new WXImageObject(bitmap);
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.mediaObject = imgObj;
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            msg.thumbData = WeiUtil.bmpToByteArray(thumbBmp, true);
            msg.description = WeiUtil.imageMsg(getActivity());

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = WeiUtil.buildTransaction("webpage");
            req.message = msg;
            // Session sends the message to a chat the user picks in WeChat.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        }
    }
}

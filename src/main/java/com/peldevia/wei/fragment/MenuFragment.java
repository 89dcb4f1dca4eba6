/*
 * Builds the side menu as a swipeable list of integer action codes, drawn by MenuAdapter, together
 * with a share dialog. onCreateView inflates the layout once and reuses the root view on later
 * calls. initViews and init set up the list and the dialog, and register this fragment as the
 * click listener for both. onClick then routes a tapped view in two passes: first by view id for
 * the share buttons, then by Integer tag for menu rows. A row either replaces the current
 * fragment, starts an activity, or shows a dialog.
 */
package com.peldevia.wei.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.facebook.widget.FacebookDialog;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.peldevia.wei.GuideActivity;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.MenuAdapter;
import com.peldevia.wei.manager.EventManager;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.WeiWeChatDb;
import com.peldevia.wei.util.WeiUtil;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends BaseFragment implements View.OnClickListener {

    public MenuFragment() {
    }

    /**
     * onClick matches tags only by equality, so each code must differ from every other code here,
     * including EDIT_PHONE.
     */
    public static final int ACT_INVITE = 1000;
    public static final int ACT_FIND = 1001;
    public static final int ACT_EDIT = 1002;
    public static final int ACT_BLOCK = 1003;
    public static final int ACT_COUNT = 1004;
    public static final int ACT_FEEDBACK = 1005;
    public static final int ACT_ADD = 1006;
    public static final int ACT_WHAT = 1007;
    public static final int ACT_USER = 1008;
    public static final int ACT_LOGOUT = 1009;
    public static final int ACT_SYS = 1011;
    public static final int ACT_UG = 1012;
    public static final int ACT_HIST_LIKED = 1013;
    public static final int ACT_HIST_SENT = 1014;
    public static final int ACT_HIST = 1015;
    public static final int ACT_DEV = 1016;


    /**
     * Lives in the same tag space as the ACT_ codes, even though it is numbered apart from them.
     */
    public static final int EDIT_PHONE = 3002;
    private MenuAdapter mAdapter;
    private ArrayList<Integer> mDataList;
    private SwipeListView mListView;
    private View rootView;
    private Button shareWbFrd;
    private Button shareWbCircle;
    private Button shareFb;
    private Button shareWb;
    private Button shareIntent;

    /**
     * A Glide request template for string sources with center-crop and cross-fade. It is built
     * once per root view and handed to MenuAdapter, so every row loads images with the same
     * settings.
     */
    private DrawableRequestBuilder<String> requestBuilder;

    /**
     * The arguments bundle is empty; it is set only so that getArguments() is non-null.
     */
    public static MenuFragment newInstance() {
        MenuFragment f = new MenuFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each StatService.onResume here is paired with StatService.onPause in onPause.
        StatService.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is kept between calls, for example when the fragment comes back from the back
        // stack. It must first leave its old parent, because a view with a parent cannot be added
        // to the new container.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            try {

                // Built before inflation because init() passes it to the adapter.
                requestBuilder = Glide
                        .with(this)
                        .from(String.class)
                        .centerCrop()
                        .crossFade();

                rootView = inflater.inflate(R.layout.fragment_menu, container, false);
                // Order matters: init calls setAdapter on mListView, and initViews is where
                // mListView is looked up.
                initViews();
                init();
            } catch (InflateException e) {
            }
        }
        return rootView;
    }

    private void initViews() {
        mListView = (SwipeListView) rootView.findViewById(R.id.splash_list);
        // One dialog is created with the view and reused for every invite. FEATURE_LEFT_ICON has
        // to be requested before setContentView; the icon itself is set after show() in onClick.
        shareDialog = new Dialog(getActivity());
        shareDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        shareDialog.setContentView(R.layout.share_dialog);
        shareDialog.setTitle(getActivity().getResources().getString(R.string.app_name));
        shareWbFrd = (Button) shareDialog.findViewById(R.id.shareWbFrd);
        shareWbCircle = (Button) shareDialog.findViewById(R.id.shareWbCircle);
        shareFb = (Button) shareDialog.findViewById(R.id.shareFb);
        shareWb = (Button) shareDialog.findViewById(R.id.shareWb);
        shareIntent = (Button) shareDialog.findViewById(R.id.shareIntent);

        // All five buttons report to onClick, which tells them apart by view id.
        shareWbFrd.setOnClickListener(this);
        shareWbCircle.setOnClickListener(this);
        shareFb.setOnClickListener(this);
        shareIntent.setOnClickListener(this);
        shareWb.setOnClickListener(this);
    }

    private void init() {
        // List order is menu order, top to bottom. ACT_HIST_LIKED and ACT_HIST_SENT are handled
        // in onClick but never added here; they are the ACT_HIST row's two buttons.
        mDataList = new ArrayList<>();
        mDataList.add(ACT_USER);
        mDataList.add(ACT_INVITE);
        mDataList.add(ACT_FIND);
        mDataList.add(ACT_EDIT);
        mDataList.add(ACT_HIST);
        mDataList.add(ACT_SYS);
        mDataList.add(EDIT_PHONE);
        mDataList.add(ACT_WHAT);
        mDataList.add(ACT_BLOCK);
        mDataList.add(ACT_COUNT);
        mDataList.add(ACT_FEEDBACK);
        mDataList.add(ACT_UG);
        mDataList.add(ACT_DEV);
        mDataList.add(ACT_ADD);
        mDataList.add(ACT_LOGOUT);
        // The adapter gets this fragment as its click listener, so row views call onClick with
        // their action code as the tag. The adapter is also the swipe listener.
        mAdapter = new MenuAdapter(getActivity(), this, requestBuilder);
        mAdapter.addItemList(mDataList);
        mListView.setAdapter(mAdapter);
        mListView.setSwipeListViewListener(mAdapter);
    }

    @Override
    public void onClick(View v) {
        getActivity().getResources().getString(R.string.app_name);
        // First pass, for share buttons matched by view id. Every branch builds its text with
        // WeiUtil.shareMsg. shareWbFrd and shareWbCircle differ only in the boolean passed to
        // inviteFriend.
        switch (v.getId()) {
            case R.id.shareWbFrd:
                inviteFriend(WeiUtil.shareMsg(getActivity()), false, getActivity());
                break;
            case R.id.shareWbCircle:
                inviteFriend(WeiUtil.shareMsg(getActivity()), true, getActivity());
                break;
            case R.id.shareWb:
                EventManager.getInstance(getActivity()).shareWb(null, WeiUtil.shareMsg(getActivity()),getActivity());
                break;
            case R.id.shareFb:
                EventManager.getInstance(getActivity()).shareFb(null, WeiUtil.shareMsg(getActivity()));
                break;
            case R.id.shareIntent:
                WeiUtil.shareUsingIntent(WeiUtil.shareMsg(getActivity()), getActivity());
                break;
        }


        // Second pass, for menu rows matched by tag. It runs after the first pass on every click,
        // and an untagged view skips it.
        if (v.getTag() != null) {
            // This cast requires every tagged view to carry an Integer; any other tag type throws
            // ClassCastException.
            int id = (Integer) v.getTag();
            switch (id) {
                case ACT_ADD:
                    replaceFragment(AddFrdFragment.newInstance(),true,true);
                    break;
                case ACT_INVITE:
                    // Only the first stored settings row supplies the appId. If the table has no
                    // rows, the click does nothing and no dialog opens.
                    List<WeiWeChatDb> settingList = WeiWeChatDb.listAll(WeiWeChatDb.class);

                    if (settingList != null && !settingList.isEmpty()) {
                        WeiWeChatDb setting = settingList.get(0);
                        api = WXAPIFactory.createWXAPI(getActivity(), setting.appId, true);
                        api.registerApp(setting.appId);
                        // Show only the share targets that are available on this device
                        if (FacebookDialog.canPresentShareDialog(getActivity(),
                                FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                            // The four outcomes are: both available shows shareWbFrd,
                            // shareWbCircle and shareFb; only the Facebook dialog shows shareFb;
                            // only the api app shows the two shareWb buttons; neither shows
                            // shareIntent alone. shareWb is never toggled, so it keeps its layout
                            // visibility.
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
                        // Called after show(); the left-icon feature it fills was requested in
                        // initViews.
                        shareDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_small);

                    }
                    break;
                case ACT_FIND:
                    replaceFragment(FindFriendFragment.newInstance(), true, true);
                    break;
                case ACT_EDIT:
                    replaceFragment(EditFragment.newInstance(), true, true);

                    break;
                case ACT_BLOCK:
                    replaceFragment(UnBlockFragment.newInstance(), true, true);
                    break;
                case ACT_SYS:
                    replaceFragment(SystemSettingFragment.newInstance(), true, true);
                    break;
                case ACT_DEV:
                    replaceFragment(DeveloperFragment.newInstance(), true, true);
                    break;
                case ACT_COUNT:
                    replaceFragment(ShareFragment.newInstance(), true, true);
                    break;
                case ACT_FEEDBACK:
                    // Queries the activities that accept an image/jpeg ACTION_SEND and takes the
                    // first whose package or class name contains "mail", ignoring case.
                    boolean mailAppFound = false;

                    Intent email = new Intent(android.content.Intent.ACTION_SEND);
                    email.setType("image/jpeg");
                    PackageManager pm = getActivity().getPackageManager();

                    List<ResolveInfo> resInfo = pm.queryIntentActivities(email, 0);
                    // If no activity accepts the send intent, no chooser is shown and the click
                    // has no effect.
                    if (!resInfo.isEmpty()) {
                        for (ResolveInfo info : resInfo) {

                            if (info.activityInfo.packageName.toLowerCase().contains("mail") || info.activityInfo.name.toLowerCase().contains("mail")) {
                                email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_sub));
                                email.putExtra(Intent.EXTRA_TEXT, "");
                                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                                // Pinning the package limits the chooser to that single app.
                                email.setPackage(info.activityInfo.packageName);
                                mailAppFound = true;
                                break;
                            }
                        }
                        // With no matching app, it falls back to a mailto: ACTION_SENDTO intent,
                        // which resolves only to apps handling mail URIs. The recipient travels in
                        // the URI rather than in EXTRA_EMAIL.
                        if (!mailAppFound) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "feedback@mail.example"));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_sub));
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                            startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                        } else {
                            startActivity(Intent.createChooser(email, "Choose an Email client :"));
                        }
                    }


                    break;
                case ACT_LOGOUT:
                    // Logs out before the splash screen replaces the menu.
                    UserManager.getInstance(getActivity()).logout();
                    replaceFragment(SplashFragment.newInstance(), false, true);
                    break;

                case ACT_WHAT:

                    // Only locale strings ending in "TW" switch to tc.html; every other value
                    // keeps cn.html.
                    String url = "file:///android_asset/cn.html";
                    if (WeiUtil.getLocale(getActivity()).endsWith("TW"))
                        url = "file:///android_asset/tc.html";

                    replaceFragment(WebFragment.newInstance(url), true, true);
                    break;
                case ACT_UG:
                    Intent i = new Intent(getActivity(), GuideActivity.class);
                    // With CLEAR_TOP, if GuideActivity is already in the task, the activities
                    // above it are finished instead of a new copy being stacked on top.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;


                // Both history buttons open SendRecordFragment and differ only in the string
                // argument.
                case ACT_HIST_LIKED:
                    replaceFragment(SendRecordFragment.newInstance("LIKED"), true, true);


                    break;
                case ACT_HIST_SENT:
                    replaceFragment(SendRecordFragment.newInstance("SENT"), true, true);

                    break;
                case EDIT_PHONE:
                    // Changing the phone number needs confirmation: a yes answer opens
                    // SmsFragment, and a no leaves the menu as it is.
                    WeiUtil.alertDialogShow(getActivity(), getResources().getString(R.string.app_name),
                            getResources().getString(R.string.alert_edit_phone), new WeiUtil.OnDialogResponse() {
                                @Override
                                public void onResponse(boolean yes) {
                                    if (yes) {
                                        replaceFragment(SmsFragment.newInstance(), true, true);

                                    }
                                }
                            });
                    break;
            }
        }

    }

}

/*
 * Lets the user send a new photo, a shared link or an earlier history message to up to five chosen
 * friends and optionally to the valley, with extra sharing to Facebook, WeChat and Weibo. onCreate
 * picks the mode from the launching intent, loads the friend list in the background, and for a new
 * photo starts UploadImageTask at once. Row taps in onClick keep the selection collections in
 * step, and the send menu item runs sendOutImage. If the upload has not yet produced imageId,
 * sendOutImage only sets readyToSend, and the task's onPostExecute calls it again when the upload
 * succeeds. Facebook session state is carried through the lifecycle callbacks and
 * onSaveInstanceState.
 */
package com.peldevia.wei;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.nineoldandroids.animation.ObjectAnimator;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.squareup.otto.Produce;
import com.peldevia.wei.adapter.ForwardAdapter;
import com.peldevia.wei.eventbus.SendPhotoEvent;
import com.peldevia.wei.eventbus.UploadPhotoEvent;
import com.peldevia.wei.fragment.ImageFragment;
import com.peldevia.wei.manager.BusProvider;
import com.peldevia.wei.manager.EventManager;
import com.peldevia.wei.manager.ForegroundChecker;
import com.peldevia.wei.manager.LoadingManager;
import com.peldevia.wei.manager.OSSManager;
import com.peldevia.wei.manager.UserGuideManager;
import com.peldevia.wei.model.WeiHistoryDb;
import com.peldevia.wei.model.WeiWeChatDb;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.FileUtils;
import com.peldevia.wei.util.WebServiceUtil;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.SquareImageView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwardActivity extends ActionBarActivity implements View.OnClickListener, IWeiboHandler.Response {
    /**
     * These fields are filled by the generated view injector and are null until ButterKnife.inject
     * runs in onCreate.
     */
    @InjectView(R.id.forwardList) ListView mForwardList;
    @InjectView(R.id.noFrdText) TextView noFrdText;
    @InjectView(R.id.toggleButton) ImageView toggleButton;
    @InjectView(R.id.previewIv) SquareImageView previewIv;
    @InjectView(R.id.valleyToggleHolder) View valleyToggleHolder;
    @InjectView(R.id.previewWidget) View previewWidget;
    @InjectView(R.id.shareWidget) View shareWidget;
    @InjectView(R.id.toggleBackgroundOff) View toggleBackgroundOff;
    @InjectView(R.id.linkWidget) View linkWidget;
    @InjectView(R.id.linkText) TextView linkText;

    /**
     * Maps a list position to its checked state; the adapter draws its checkmarks from this same
     * object.
     */
    SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();

    /**
     * User ids of the selected friends in the order they were chosen; sendToSelectedUser sends to
     * each of them.
     */
    List<String> mCandidates = new ArrayList<String>();
    List<YoUser> contacts;
    /**
     * After initContactList finishes, this holds friends followed by the merged contacts, and
     * onClick indexes it by adapter position, so its order must match the adapter's rows.
     */
    List<YoUser> friends;
    /**
     * Number of ticked rows, kept between 0 and 5 by onClick.
     */
    int mTotalSelect = 0;

    // Upload to cloud storage
    boolean mUploadFail;
    /**
     * Written by UploadImageTask on its background thread and read in onPostExecute on the main
     * thread.
     */
    boolean mUploadSucceed;

    ForwardAdapter mAdapter;
    /**
     * Non-null only in new-photo mode; sendOutImage branches on it.
     */
    private String mPath;

    /**
     * Created only when a WeiWeChatDb row exists; publishToWeChat calls it without a check.
     */
    protected IWXAPI api;

    /**
     * Selected YoUser objects, handed to subscribers through SendPhotoEvent.
     */
    private List<YoUser> mUserList = new ArrayList<YoUser>();
    /**
     * Flipped by the Facebook button; when true, a photo send also posts to Facebook.
     */
    private boolean mShareFb = false;

    // UserGuide
    private ArrayList<View> targetList = new ArrayList<View>();
    /**
     * Parallel to targetList: message i is shown for target view i.
     */
    private ArrayList<Integer> ugMsgList = new ArrayList<Integer>();

    // Facebook login Fields
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    private UiLifecycleHelper uiHelper;

    /**
     * Once the session is open and the user has asked to share, this asks for publish permissions
     * a single time; pendingPublishReauthorization blocks repeated requests and survives
     * recreation through the saved state.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session,
                SessionState state, Exception exception) {
            if (session != null && session.isOpened() && isShared) {
                List<String> permissions = session.getPermissions();
                // Both publish permissions must already be granted to skip the request.
                if (!permissions.containsAll(PERMISSIONS) && !pendingPublishReauthorization) {
                  pendingPublishReauthorization = true;
                  Session.NewPermissionsRequest newPermissionsRequest = new Session
                          .NewPermissionsRequest(ForwardActivity.this, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
                }
            }
        }
    };
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream");
    /**
     * Set when a Facebook share is requested and cleared when the feed post completes.
     */
    private boolean isShared = false;
    private boolean pendingPublishReauthorization = false;

    private UploadImageTask uploadTask;
    
    // Weibo API used for sharing
    private IWeiboShareAPI  mWeiboShareAPI = null;
    /**
     * One shared Glide builder (centre crop with cross-fade) handed to the adapter so list rows
     * load images the same way.
     */
    private DrawableRequestBuilder<String> requestBuilder;

    /**
     * User id to YoUser for the current selection, used to save users who are not yet in the local
     * table.
     */
    Map<String, YoUser> selectedUserObj = new HashMap<String, YoUser>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the layout inflates with it.
        setTheme(R.style.TitleTheme);
        setContentView(R.layout.activity_forward);
        // Injection needs the inflated layout, so it must follow setContentView.
        ButterKnife.inject(this);

        setTitle("");
        

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        
        if (Intent.ACTION_SEND.equals(action) && type != null) {
        	if ("text/plain".equals(type)) {
        		mShareLink = handleSendUrl(intent);
        	} else if (type.startsWith("image/")) {
        		mPath = handleSendImage(intent);
        	}
        } else {
        	// Get moved image file path extra
            mPath = getIntent().getExtras().getString("path");
        }


    	requestBuilder = Glide.with(this)
                .from(String.class)
                .centerCrop()
                .crossFade();

        // Default to valley option selected
        valleyToggleHolder.setSelected(true);
        // toggleBackground starts selected to match valleyToggleHolder, because toggleValley
        // decides its direction from this view's state.
        findViewById(R.id.toggleBackground).setSelected(true);
        
        // Init Forward ListView Adapter
        mAdapter = new ForwardAdapter(this, this, requestBuilder);
        mForwardList.setAdapter(mAdapter);

        // Init friend/contact list
        initContactList();

        // A "hid" extra means forwarding a stored history message; the query must return at least
        // one row, and the first row becomes mForwardObj.
        if (getIntent().getExtras().getString("hid") != null) {

            List<WeiHistoryDb> dbList = WeiHistoryDb.findWithQuery(WeiHistoryDb.class, "Select * from wei_history_db where hid = ?", getIntent().getExtras().getString("hid"));
            mForwardObj = dbList.get(0);

            // Photo message
            if (mForwardObj.messageType == 4) {
                Glide.with(this).load(OSSManager.getImageUrl(mForwardObj.shareContent)).into(previewIv);
            }

            // Link message
            if (mForwardObj.messageType != 2) {
                linkWidget.setVisibility(View.GONE);
            } else {
                linkText.setText(mForwardObj.shareContent);
            }

            // Hide valley option
            valleyToggleHolder.setSelected(false);
            shareWidget.setVisibility(View.GONE);
            previewWidget.setVisibility(View.GONE);

        } else if (mShareLink != null) {
            linkText.setText(mShareLink);

            // Hide valley option
            valleyToggleHolder.setSelected(false);
            shareWidget.setVisibility(View.GONE);
            previewWidget.setVisibility(View.GONE);
        } else if (mPath != null) {
        	// Load user selected bitmap
        	Glide.with(this)
        		 .load(mPath)
        		 .asBitmap()
        		 .centerCrop()
        		 .into(previewIv);

    		// Upload image to cloud storage
        	uploadTask = new UploadImageTask();
        	uploadTask.execute();

        	linkWidget.setVisibility(View.GONE);
        }

        // The helper needs the status callback and must receive every lifecycle event, which the
        // overrides below forward.
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);
        
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

        // Reuses an active session if one exists; otherwise it restores one from saved state or
        // creates one. A session that loaded a cached token is opened for reading without showing
        // a login screen.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            }
        }

        // Restores the flag saved in onSaveInstanceState so a recreated activity does not ask for
        // publish permissions again.
        if (savedInstanceState != null) {
            pendingPublishReauthorization = 
                savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }
        
        List<WeiWeChatDb> settingList = 
        		WeiWeChatDb.listAll(WeiWeChatDb.class);

        // The WeChat and Weibo APIs and the user guide are set up only when a WeiWeChatDb setting
        // row exists.
        if (settingList != null && !settingList.isEmpty()) {
        	WeiWeChatDb setting =
        			settingList.get(0);
            api = WXAPIFactory.createWXAPI(this, setting.appId, true);
            api.registerApp(setting.appId);

	        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
	        if (savedInstanceState != null) {
	        	mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
	        }
            
            // The guide shows only while the "UGFWD" preference is empty; saving "READ" afterwards
            // keeps it from appearing again.
            if (WeiUtil.readPreferences(this.getApplicationContext(), "UGFWD", "").equals("")) {
            	
                ugMsgList.clear();
                // Messages and targets are added in matching order because the guide pairs them by
                // index.
                ugMsgList.add(R.string.ug_fwd_valley);
                ugMsgList.add(R.string.ug_fwd_user);

                targetList.clear();
                targetList.add(previewWidget);
                targetList.add(mForwardList);

                UserGuideManager.getInstance(this).initTargetList(targetList, ugMsgList);
                UserGuideManager.getInstance(this).setAbOffset(true);
                UserGuideManager.getInstance(this).showUserGuide();
                WeiUtil.savePreferences(this.getApplicationContext(), "UGFWD", "READ");
            } 
        }
    }
    
	private String mShareLink;

	/**
	 * Returns null when the intent carries no EXTRA_STREAM URI; otherwise FileUtils turns the
	 * content URI into a file path.
	 */
	String handleSendImage(Intent intent) {
	    String path = null;
	    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    if (imageUri != null) {
	    	path = FileUtils.getPath(this, imageUri);
	    }
	    
	    return path;
	}

	/**
	 * Returns null when EXTRA_TEXT is absent; onCreate then falls through to the mPath check.
	 */
	String handleSendUrl(Intent intent) {
	    return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

    @Override
    public void onResume() {
        super.onResume();
        // Lifecycle events are forwarded to the stats service, the Facebook helper and
        // ForegroundChecker, each paired with its counterpart in onPause.
        StatService.onResume(this);
        uiHelper.onResume();

        ForegroundChecker.getInstance().onResume(getClass());
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
        uiHelper.onPause();

        ForegroundChecker.getInstance().onPause(getClass());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Shows the action bar again, which enlargePreview hid while the preview fragment was on
        // screen.
        getSupportActionBar().show();

        // slide down animation
        overridePendingTransition(R.anim.slide_top_out, R.anim.slide_top_in);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

       getMenuInflater().inflate(R.menu.forward_menu, menu);

       return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_send:
	        	// The send item is the only entry point to sendOutImage apart from the deferred
	        	// call in UploadImageTask.
	        	sendOutImage();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

    private void initContactList() {

        // Both queries run off the main thread and the result is applied to views in
        // onPostExecute.
        new AsyncTask<Void, Void, List<YoUser>>() {

            @Override
            protected List<YoUser> doInBackground(Void... params) {

                // add firend list
                friends = YoUser.findWithQuery(YoUser.class, "Select * from yo_user where user_type = ? order by last_update asc", "FRIEND");

                // add contact list
                contacts = YoUser.findWithQuery(YoUser.class, "Select * from yo_user where user_type = ? order by last_update asc", "CONTACT");

                List<String> phoneList = new ArrayList<String>();
                
                // Remove duplicate
                for (int i = 0; i < friends.size(); i++) {
                	phoneList.add(friends.get(i).mobile);
                }

                // A contact is appended only if its mobile number is not among the friends. For
                // example, friends A, B and contacts B, C give A, B, C.
                for (int j = 0; j < contacts.size(); j++) {
                    if (!phoneList.contains(contacts.get(j).mobile)) {
                        friends.add(contacts.get(j));
                    }
                }

                // Returns the friends field itself, so the adapter's rows and onClick's index
                // refer to the same list.
                return friends;
            }

            @Override
            protected void onPostExecute(List<YoUser> friends) {

                // The "no friends" text stays visible only when the merged list is empty.
                if (!friends.isEmpty()) {
                    noFrdText.setVisibility(View.GONE);
                }

                mAdapter.addItemList(friends);

            }
        }.execute();
    }

	@Override
	public void onClick(View v) {
        // Each row's tag must be its Integer position, set by the adapter.
        int pos = (Integer) v.getTag();
         
        if (!sparseBooleanArray.get(pos)) {

            // At most 5 users can be selected
            if (mTotalSelect < 5) {
              sparseBooleanArray.put(pos, !sparseBooleanArray.get(pos));
              mAdapter.setCheck(sparseBooleanArray);

              // Add candidate
              mCandidates.add(friends.get(pos).userId);
              // Add candidate user obj
              selectedUserObj.put(friends.get(pos).userId, friends.get(pos));
                
              mUserList.add(friends.get(pos));
              mTotalSelect++;
            }
        } else {
            // This branch runs only for checked rows, so the value always becomes false.
            sparseBooleanArray.put(pos, sparseBooleanArray.get(pos) ? false : true);
            mAdapter.setCheck(sparseBooleanArray);

            // Remove candidate from list
            mCandidates.remove(friends.get(pos).userId);
            selectedUserObj.remove(friends.get(pos).userId);

            mTotalSelect--;
            mUserList.remove(friends.get(pos));
        }

	}
	
    @Override
  public void onStart() {
      super.onStart();
      // Adding the callback here and removing it in onStop ties session updates to the visible
      // period.
      Session.getActiveSession().addCallback(statusCallback);
  }

    @Override
  public void onStop() {
      super.onStop();
      Session.getActiveSession().removeCallback(statusCallback);
  }

    @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Passes login and permission results back to the session so the status callback fires.
      Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
      uiHelper.onActivityResult(requestCode, resultCode, data);
  }

    @Override
  protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      
      Session session = Session.getActiveSession();
      Session.saveSession(session, outState);
      uiHelper.onSaveInstanceState(outState);
      // Saved so onCreate can restore it and skip a second permission request.
      outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
    }

    /**
     * Non-null only in forward mode; its messageType chooses how sendToSelectedUser and
     * sendToValley forward it.
     */
    private WeiHistoryDb mForwardObj;
    /**
     * Cloud id of the uploaded photo, set by UploadImageTask; null until an upload succeeds.
     */
    private String imageId;

    @OnClick(R.id.toggleBackground)
    public void toggleValley(View v) {

        // A selected view means the valley is on: the knob slides left by its own width and the
        // "off" background fades in. The other branch reverses both over 300 ms.
        if (v.isSelected()) {
            ObjectAnimator.ofFloat(toggleButton, "translationX", -toggleButton.getWidth()).setDuration(300).start();
            ObjectAnimator.ofFloat(toggleBackgroundOff, "alpha", 1.f).setDuration(300).start();

            valleyToggleHolder.setSelected(false);
        } else {
            ObjectAnimator.ofFloat(toggleButton, "translationX", 0).setDuration(300).start();
            ObjectAnimator.ofFloat(toggleBackgroundOff, "alpha", 0.f).setDuration(300).start();

            valleyToggleHolder.setSelected(true);
        }

        // Flipping the state last makes the next tap take the other branch.
        v.setSelected( v.isSelected() ? false : true);
    }

    @OnClick(R.id.facebookBtn)
    public void toggleShareFb(View v) {

        mShareFb = (mShareFb) ? false : true;

        if (mShareFb) {
            //share to fb
            v.setSelected(true);
            
            Session session = Session.getActiveSession();

            // A session neither opened nor closed is opened for reading first. Otherwise isShared
            // is set and openActiveSession may show the login UI, after which statusCallback asks
            // for publish permissions.
            if (!session.isOpened() && !session.isClosed()) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            } else {
                isShared = true;
                Session.openActiveSession(this, true, statusCallback);
            }

        } else {
            //cancel from share list
            v.setSelected(false);
        }

    }

    @OnClick(R.id.wechatBtn)
    public void toggleWechat(View v) {
        // Publishes as soon as the button is pressed; this needs api, which exists only when a
        // WeChat setting row was found.
        publishToWeChat();
    }

    @OnClick(R.id.weiboBtn)
    public void toggleShareWb(View v) {
        publishToWeibo();
    }

    @OnClick(R.id.previewIv)
    public void enlargePreview() {
    	// Shows the image full screen in R.id.holder. The fragment goes on the back stack, so Back
    	// returns here and onBackPressed shows the action bar again.
    	replaceFragment(ImageFragment.newInstance(mPath, "imgpreview", 0, 0L), true);
    	getSupportActionBar().hide();
    }

    private void publishToFacebook() {
        Session session = Session.getActiveSession();

        if (session != null) {

            Bundle postParams = new Bundle();
            postParams.putString("name", "喂.把所有事都省一步.");
            postParams.putString("link", "http://www.sample.example");

            // The Facebook button shows only for a new photo, so the picture is the uploaded one.
            postParams.putString("picture", OSSManager.getImageUrl(imageId));

            Request.Callback callback = new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    // The post's id is only read to log a JSON error; any error is not acted on.
                    // isShared is cleared either way.
                    JSONObject graphResponse = response
                            .getGraphObject()
                            .getInnerJSONObject();

                    try {
                        graphResponse.getString("id");
                    } catch (JSONException e) {
                        Log.i("ADS", "JSON error " + e.getMessage());
                    }
                    response.getError();

                    isShared = false;

                }
            };

            // A POST to "me/feed" publishes the link and picture on the user's timeline;
            // RequestAsyncTask runs it off the main thread.
            Request request = new Request(session, "me/feed", postParams,  
                                          HttpMethod.POST, callback);
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        } else {
            Log.i("ADS","close");
        }
    }
    
    private void publishToWeChat() {

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.sample.example";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "喂";
        
        Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_small);
        // WeChat takes the thumbnail as bytes, so the small icon is decoded and converted.
        msg.thumbData = WeiUtil.bmpToByteArray(thumb, true);
        msg.description = "喂.把所有事都省一步.";
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = WeiUtil.buildTransaction("webpage");
        req.message = msg;
        // Share to timeline
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    private void publishToWeibo() {

        // The app is registered with Weibo before each send.
        mWeiboShareAPI.registerApp();

        // Init Weibo Object
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();

        textObject.actionUrl = "http://www.sample.example/download?lang=" +  WeiUtil.getLocale(this);
        textObject.title = "";
        textObject.text = "";

        WebpageObject wo = new WebpageObject();
        wo.actionUrl = "http://www.sample.example/download?lang=" +  WeiUtil.getLocale(this);
        wo.title = "";
        wo.description = "";
        wo.identify = Utility.generateGUID();
        wo.setThumbImage(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_small));

        // The preview is loaded as a bitmap (asBitmap), so once loaded it holds a BitmapDrawable;
        // before that the message goes without the image.
        Bitmap b = previewIv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) previewIv.getDrawable()).getBitmap() : null;

        if (b != null) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(b);
            weiboMessage.imageObject = imageObject;
        }

        weiboMessage.mediaObject = wo;
        weiboMessage.textObject = textObject;

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds serves as the request's transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        mWeiboShareAPI.sendRequest(request);

    }
    
    /**
     * Send photo to user.
     *
     */
    private void sendToSelectedUser() {
        for (int i = 0; i < mCandidates.size(); i++) {
              
            // Each candidate gets its own timestamp, which becomes its last_update and so its
            // place in the friend list order.
            long now = new Date().getTime();
              
            //save user to db            
            List<YoUser> uList = YoUser.find(YoUser.class, "user_id = ?", "" + mCandidates.get(i));

            // The contact-name map is keyed by the userId with dashes removed. For example,
            // "86-138" is looked up as "86138".
            String key = mCandidates.get(i).replace("-", "");
            String realName = WeiUtil.getContactList(this, false).get(key);
              
            // A known user is unblocked and becomes a FRIEND with the contact-book name. An
            // unknown user is saved from the YoUser picked in onClick.
            if (!uList.isEmpty()) {
                // existing contact
                YoUser local = uList.get(0);
                local.isBlock = false;
                local.userType = "FRIEND";
                local.realName = realName;
                local.lastUpdate = now;
                local.save();
                
            } else {
                // new contact
                YoUser u = selectedUserObj.get(mCandidates.get(i));
                u.userType = "FRIEND";
                u.lastUpdate = now;
                u.save();
            }
              
            // Indicate something changed in contact list
            EventManager.getInstance(this).setRefreshFlag(true);
    
            // The payload depends on the mode: a stored message is forwarded by its type, a shared
            // link goes as the link argument, and otherwise the uploaded photo is sent by imageId.
            if (mForwardObj != null) {
                // forward message
                switch (mForwardObj.messageType) {
                    case 1:
                    	WebServiceUtil.forwardHelper(mCandidates.get(i), null, null, mForwardObj.shareContent, this);
                        break;
                    case 2:
                        WebServiceUtil.forwardHelper(mCandidates.get(i), mForwardObj.shareContent, null, null, this);
                        break;
                    case 3:
                        WebServiceUtil.forwardHelper(mCandidates.get(i), null, mForwardObj.message, null, this);
                        break;
                    case 4:
                        WebServiceUtil.sendPhotoHelper(mCandidates.get(i), mForwardObj.shareContent, this);
                        break;
                    default:
                }

            } else if (mShareLink != null) {
            	WebServiceUtil.forwardHelper(mCandidates.get(i), mShareLink, null, null, this);
            } else {
            	// share photo
            	WebServiceUtil.sendPhotoHelper(mCandidates.get(i), imageId, this);
            }
          }
    }
    
    /**
     * Send photo to valley.
     *
     */
    private void sendToValley() {
        // Send to valley
        if (mForwardObj != null) {

            // The same type dispatch as in sendToSelectedUser, with the fixed recipient "0-0".
            switch (mForwardObj.messageType) {
                case 1:
                	WebServiceUtil.forwardHelper("0-0", null, null, mForwardObj.shareContent, this);
                    break;
                case 2:
                    WebServiceUtil.forwardHelper("0-0", mForwardObj.shareContent, null, null, this);
                    break;
                case 3:
                    WebServiceUtil.forwardHelper("0-0", null, mForwardObj.message, null, this);
                    break;
                case 4:
                    WebServiceUtil.sendPhotoHelper("0-0", mForwardObj.shareContent, this);
                    break;
                default:
            }

        } else {
        	// share photo
            WebServiceUtil.sendPhotoHelper("0-0", imageId, this);
        }
    }
    
    @Produce
    public SendPhotoEvent sendPhotoEvent() {
    	// Provide to any registered consumers.
    	return new SendPhotoEvent(mUserList);
    }

    // Send event to notify observer image upload complete
    @Produce
    public UploadPhotoEvent uploadEvent() {
    	// Carries null if no upload has succeeded yet.
    	return new UploadPhotoEvent(imageId);
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {}
    
    // Simple method to show fragment from one activity
    private void replaceFragment(Fragment f, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.holder, f);
        
        if (addToBackStack) {
            // With the back stack, Back removes the fragment instead of finishing the activity.
            transaction.addToBackStack(null);
        }
        
        transaction.commit();
	}
    
    private void sendOutImage() {

        if (mPath != null) {
            // Photo mode needs at least one friend or the valley. When the upload has not failed,
            // a ready imageId sends everything and finishes with RESULT_OK; otherwise readyToSend
            // defers the send to UploadImageTask.
            if (mCandidates.isEmpty() && !valleyToggleHolder.isSelected()) {
                Toast.makeText(getApplicationContext(), R.string.alert_no_select_user, Toast.LENGTH_LONG).show();
            } else if (!mUploadFail) {
                LoadingManager.getInstance(this).showLoading(null);
                if (imageId != null) {
                    // Send photo to valley
                    if (valleyToggleHolder.isSelected()) {
                        sendToValley();
                    }

                    // Send photo to selected user
                    sendToSelectedUser();
                    if (mShareFb) publishToFacebook();

                    Intent i = getIntent();
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    // Wait for UploadImageTask to be finished
                    readyToSend = true;
                }
            } else {
                // After a failed upload, sending instead offers a retry, which starts a new task
                // and clears the fail flag.
                WeiUtil.alertDialogShow(this, getResources().getString(R.string.fail_upload), 
                        getResources().getString(R.string.retry) , new WeiUtil.OnDialogResponse() {
                    @Override
                    public void onResponse(boolean response) {
                        if (response) {
                            UploadImageTask retryTask = new UploadImageTask();
                            retryTask.execute();
                            // Reset flag
                            mUploadFail = false;
                        }
                    }
                });
            }
        } else {
            // Without a photo, at least one friend must be chosen even if the valley is on;
            // Facebook is not posted in this mode.
            if (mCandidates.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.alert_no_select_user, Toast.LENGTH_LONG).show();
            } else {
                // Send to valley
                if (valleyToggleHolder.isSelected()) {
                    sendToValley();
                }
                // Send photo to selected user
                sendToSelectedUser();
                Intent i = getIntent();
                setResult(RESULT_OK, i);
                finish();
            }
        }
    }
    /**
     * Set when send is pressed before the upload has finished; onPostExecute reads it to finish
     * the send.
     */
    private boolean readyToSend;
    class UploadImageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Uri.parse keeps a plain path unchanged, since "/sdcard/a.jpg" gives back
            // "/sdcard/a.jpg", and strips the scheme from a file URI.
            String filePath = Uri.parse(mPath).getPath();
            
            try {
            	// Any exception counts as failure and leaves imageId as it was.
            	imageId = OSSManager.putImageObject(ForwardActivity.this, filePath);
                mUploadSucceed = true;
                
            } catch (Exception e) {      	
                mUploadSucceed = false;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            // Notify observers that the upload finished
            BusProvider.getInstance().post(uploadEvent());

            // Dismisses the loading indicator shown by sendOutImage during a deferred send.
            LoadingManager.getInstance(getApplicationContext()).dismissLoading();
            // On failure the fail flag blocks sending until the user retries. On success the
            // pending send, if any, runs again now that imageId is set.
            if (!mUploadSucceed) {
                mUploadFail = true;
                WeiUtil.alertDialogShow(ForwardActivity.this, getResources().getString(R.string.fail_upload), 
                        getResources().getString(R.string.retry) , new WeiUtil.OnDialogResponse() {
                    @Override
                    public void onResponse(boolean response) {
                        if (response) {
                            UploadImageTask retryTask = new UploadImageTask();
                            retryTask.execute();
                            // Reset flag
                            mUploadFail = false;
                        }
                    }
                });  
            } else {
                // Notify contact list to update
                BusProvider.getInstance().post(sendPhotoEvent());
                mUploadFail = false;
                // Send out image if the user already pressed send
                if (readyToSend) {
                    sendOutImage();
                    // sendOutImage has already called finish by this point; the flag is cleared so
                    // no later callback repeats the send.
                    readyToSend = false;
                }
            }

        }
    }

}

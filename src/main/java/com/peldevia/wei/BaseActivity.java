/*
 * Hosts the app's fragment container and ties together onboarding, notification popups and social
 * sharing. onCreate sends users to GuideActivity while the "user_guide" preference is empty;
 * otherwise it imports country codes when needed, starts push and adds a first fragment chosen
 * from the login state and the saved "PDUSER" preference. Intents carrying "user" reach postInit
 * from onCreate or onNewIntent and add a MainFragment. PopupManager calls showPopup, which shows a
 * sliding banner, hides it on a timer tied to the shared toastCount, and opens history content on
 * click. Facebook and Weibo shares arrive through EventManager callbacks, and their results come
 * back through onActivityResult, onNewIntent and the Weibo listeners.
 */
package com.peldevia.wei;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.android.pushservice.PushManager;
import com.baidu.mapapi.SDKInitializer;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.StatusList;
import com.sina.weibo.sdk.utils.Utility;
import com.peldevia.wei.dao.SuperclassExclusionStrategy;
import com.peldevia.wei.fragment.ConfirmFragment;
import com.peldevia.wei.fragment.ImageFragment;
import com.peldevia.wei.fragment.MainFragment;
import com.peldevia.wei.fragment.MapFragment;
import com.peldevia.wei.fragment.SmsFragment;
import com.peldevia.wei.fragment.WebFragment;
import com.peldevia.wei.manager.EventManager;
import com.peldevia.wei.manager.ForegroundChecker;
import com.peldevia.wei.manager.PopupManager;
import com.peldevia.wei.manager.ScheduleManager;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.CountryCode;
import com.peldevia.wei.model.ServiceValleyDb;
import com.peldevia.wei.model.WeiHistory;
import com.peldevia.wei.model.WeiHistoryDb;
import com.peldevia.wei.model.WeiboShareObject;
import com.peldevia.wei.util.ServiceUtil;
import com.peldevia.wei.util.WebServiceUtil;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.util.XmlUtil;
import com.peldevia.wei.view.StyledEmojiTextView;
import com.peldevia.wei.view.StyledTextView;
import com.peldevia.wei.weibo.AccessTokenKeeper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the popup, Facebook-share, Weibo-share and Weibo-response callbacks, and onCreate
 * registers this instance with PopupManager and EventManager so those managers can call back into
 * it.
 */
public class BaseActivity extends ActionBarActivity implements PopupManager.PopupListener,EventManager.OnFbShareClick,EventManager.OnWbShareListener, IWeiboHandler.Response{
	/**
	 * Set to true the first time a country import starts and never reset here, so no later task in
	 * this activity instance repeats the import.
	 */
	private boolean running = false;

	/**
	 * Banner views looked up in onCreate. showPopup fills and shows them, and the close button
	 * hides them.
	 */
	RelativeLayout popup;
	StyledEmojiTextView msgTv;
	ImageButton closeBtn;

	/**
	 * slideDown plays when the banner appears and slideUp when it is hidden.
	 */
	Animation slideUp,slideDown;

	/**
	 * Facebook lifecycle helper. onCreate, onResume, onPause, onSaveInstanceState, onDestroy and
	 * onActivityResult each forward to it, so it must exist before any of those run.
	 */
	private UiLifecycleHelper uiHelper;

	/**
	 * Created in onCreate. onNewIntent uses it without a null check, so it relies on onCreate
	 * having run first.
	 */
	private IWeiboShareAPI wbShareApi = null;
	
	// bitmap and text waiting for Weibo authorization
	private List<WeiboShareObject> mPendingWbShareObject = new ArrayList<WeiboShareObject>(1);
	/** 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能  */
	private Oauth2AccessToken mAccessToken;

	/**
	 * Created in AuthListener only after a valid token arrives, then used to post the queued
	 * shares.
	 */
	private StatusesAPI mStatusesAPI;
	/**
	 * 微博微博授权接口类，提供登录等功能
	 */
	private WeiboAuth mWeiboAuth;
	/** 注意：SsoHandler 仅当 SDK 支持 SSO 时有效 */
	private SsoHandler mSsoHandler;
	
	/**
	 * Maps JSON keys in lower_case_with_underscores, so a field such as receiverId reads the key
	 * "receiver_id". The same exclusion strategy applies in both directions. Used to parse
	 * WeiHistory responses in the popup click handler.
	 */
	Gson gson = new GsonBuilder()
			.addDeserializationExclusionStrategy(new SuperclassExclusionStrategy())
			.addSerializationExclusionStrategy(new SuperclassExclusionStrategy())
		    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
		    .create();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs with the application context before setContentView, so the map SDK is ready before
		// the layout is inflated.
		SDKInitializer.initialize(getApplicationContext());


		setContentView(R.layout.activity_base);


		// An empty "user_guide" preference means the guide has not been completed. GuideActivity
		// is started but onCreate keeps going, and the check at the later guide test skips the
		// rest of the setup, so only the valley list fetch at the end still runs.
		if (WeiUtil.readPreferences(this, "user_guide", "").equals("")) {
			Intent intent = new Intent(BaseActivity.this, GuideActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		ServiceUtil.initValleyService();

        ScheduleManager.getInstance(BaseActivity.this).initValleyService();
		
		// The null callback means session changes are not observed here. The helper is used only
		// to track share dialogs.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		
		//WB API Init
		wbShareApi = WeiboShareSDK.createWeiboAPI(BaseActivity.this, "YOUR_WEIBO_APP_KEY");
		// On recreation the launching intent may still hold a Weibo share response, so it is
		// handed to the SDK again with this activity as the handler.
		if (savedInstanceState != null) {
			wbShareApi.handleWeiboResponse(getIntent(), this);
	    }
		
		// Registered before any share can be triggered, so EventManager can route Weibo share
		// requests to shareWb.
		EventManager.getInstance(this).setWbListener(this);
		slideDown = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_down);
		slideUp = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_up);
		popup = (RelativeLayout) findViewById(R.id.toast_layout_root);
		msgTv = (StyledEmojiTextView) findViewById(R.id.msgTv);
		closeBtn = (ImageButton)findViewById(R.id.closeBtn);

		// Closing hides the banner at once but leaves toastCount unchanged. The running timer
		// still decrements it when it ends.
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.setVisibility(View.GONE);
				popup.startAnimation(slideUp);
			}
		});

		PopupManager.getInstance(this).setPopupListener(this);


  		// The rest of the setup runs only after the guide has been completed.
  		if(!WeiUtil.readPreferences(this, "user_guide", "").equals("")) {
			new AsyncTask<Void, Void, Void>() {
				protected void onPreExecute() {
					super.onPreExecute();

				}

				@Override
				protected Void doInBackground(Void... params) {
					// Starts empty so that a failed listAll is treated like an empty table and
					// leads to an import.
					List<CountryCode> countries = new ArrayList<>();
					try {
						countries = CountryCode.listAll(CountryCode.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					synchronized (this) {
						// Imports from XML only when no CountryCode rows exist and no import has
						// started in this instance.
						if (countries.isEmpty() && !running) {
							running = true;
							XmlUtil.convertXML(getApplicationContext());
						}
					}
					return null;
				}

				// Runs on the main thread after doInBackground returns, so push registration
				// starts only after the country check and any import.
				protected void onPostExecute(Void v) {
					PushManager.startWork(BaseActivity.this, 0,
							"YOUR_BAIDU_PUSH_API_KEY");
				}
			}.execute();

			EventManager.getInstance(this).setFbShareClickListener(this);

			// On recreation the FragmentManager restores the existing fragments, so the initial
			// fragment is added only on a fresh start. A saved PDUSER leads to code confirmation,
			// and its absence leads to SMS entry. A launch that names a user (a notification) gets
			// its MainFragment from postInit below instead.
			if (savedInstanceState == null) {
				if (!UserManager.getInstance(BaseActivity.this).isLogin()) {
					if(!WeiUtil.readPreferences(this, "PDUSER", "").equals(""))
						getSupportFragmentManager().beginTransaction().add(R.id.container, ConfirmFragment.newInstance()).commit();
					else {
						getSupportFragmentManager().beginTransaction().add(R.id.container, SmsFragment.newInstance()).commit();
					}
				} else if (!getIntent().hasExtra("user")) {
					getSupportFragmentManager().beginTransaction().add(R.id.container, MainFragment.newInstance(null,"",null), "MainFragment").commit();
				}
			}

			// Below API 16 the support action bar is hidden.
			if (Build.VERSION.SDK_INT < 16) {
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.hide();
				}
			}

			// A launch that names a user opens that user's MainFragment. The extras are removed
			// afterwards so a later recreation from the same intent does not add a second one.
			if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("user")) {
				postInit(getIntent().getExtras());
				getIntent().removeExtra("user");
				getIntent().removeExtra("isReply");
			}
		}
		
		// Runs whether or not the guide has been completed.
		ServiceUtil.getValleyList(getApplicationContext());
	}

	/**
	 * Walks the view tree depth first. Each StyledTextView gets the font, other ViewGroups are
	 * searched recursively, and all other views are left unchanged.
	 */
	public void setTypeface(ViewGroup root, Typeface font) {
		for (int i = 0; i < root.getChildCount(); i++) {
			final View v = root.getChildAt(i);
			if (v instanceof StyledTextView) {
				((StyledTextView) v).setTypeface(font);
			} else if (v instanceof ViewGroup) {
				setTypeface((ViewGroup) v, font);
			}
		}
	}

	@Override
	public void onResume() {
	    super.onResume();
	    uiHelper.onResume();
	    // Reports this class as foreground. The call in onPause reports it leaving.
	    ForegroundChecker.getInstance().onResume(this.getClass());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if(intent.getExtras() != null && intent.getExtras().containsKey("user")) {

			postInit(intent.getExtras());

			intent.removeExtra("user");
			intent.removeExtra("isReply");
		}
		// Every new intent is also offered to the Weibo SDK, which is how share results reach
		// onResponse.
		wbShareApi.handleWeiboResponse(intent, this);
	}
	

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	    
	    ForegroundChecker.getInstance().onPause(this.getClass());
	}
	
	/**
	 * Reads "user", "isReply" and "mKey" as strings, any of which may be null. The fragment gets
	 * the "MainFragment" tag so onKeyDown can find it.
	 */
	private void postInit(Bundle extras) {

		String userId = extras.getString("user");
		String isReply = extras.getString("isReply");
		String mKey = extras.getString("mKey");

		getSupportFragmentManager().beginTransaction().add(R.id.container, MainFragment.newInstance(userId,isReply,mKey), "MainFragment").commit();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean result = false;
		
		String toastCount = WeiUtil.readPreferences(getApplicationContext(), "HISTORYCOUNT","0");
		int toastInt = Integer.parseInt(toastCount);
	    switch (keyCode) {
	    	case KeyEvent.KEYCODE_MENU:
	            MainFragment mainFragment = (MainFragment)getSupportFragmentManager().findFragmentByTag("MainFragment");
	            if(mainFragment != null && mainFragment.isVisible()) {
	    			mainFragment.goToMore();
	    		}
	    		result = true;
	            break;
	        default:
	            result = super.onKeyDown(keyCode, event);
	            break;
	    }
	    return result;
	}

	@Override
	public void showPopup(boolean isVisible, String msg, final String hid, final String userId) {

		popup.setVisibility(View.VISIBLE);
		popup.startAnimation(slideDown);
		popup.bringToFront();

		msgTv.setText(msg);

		String tempUserId;
		// A null userId means a history popup, so the stored USERID goes into the request path.
		// Any non-null userId uses "0-0". For example, showPopup(..., "17", "5") requests
		// users/0-0/histories/17.
		if(userId == null) tempUserId = WeiUtil.readPreferences(this, "USERID", "");
		else tempUserId = "0-0";

		final String uid = tempUserId;

		// Six-second timer with ignored ticks. Each expiry decrements the shared toastCount and
		// hides the banner only at zero or below. If the count is 2 when one timer ends, it drops
		// to 1 and the banner stays up, and the next expiry hides it.
		new CountDownTimer(6000, 100) {
		     public void onTick(long millisUntilFinished) {
		    	 
		     }

		     public void onFinish() {
		    	 PopupManager.getInstance(BaseActivity.this).toastCount--;

		    	 if(PopupManager.getInstance(BaseActivity.this).toastCount <= 0 
						&& popup.isShown() ) {

					popup.setVisibility(View.GONE);
					popup.startAnimation(slideUp);
				}
		     }
		}.start();
		
		// The click handler is set only when there is a history id to open.
		if(hid != null) {
			popup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

           		 		// Records the click and decrements toastCount, so a timer that ends later
           		 		// sees one popup fewer.
           		 		EventManager.getInstance(getApplicationContext()).clickedHist.add(hid);
		           		PopupManager.getInstance(BaseActivity.this).toastCount--;

		             	popup.setVisibility(View.GONE);
		                popup.startAnimation(slideUp);
		                
		                String endpoint = "https://api.wei-server.example/v1/users/"  +  uid + "/histories/" + hid;
		                long tempOId = 0;
		                // The newest local row for hid is marked read, and its local id becomes
		                // oid for ImageFragment. It stays 0 when no row exists.
		                List<WeiHistoryDb> tempHists = WeiHistoryDb.find(WeiHistoryDb.class, "hid = ? order by created_at desc", hid);
		                if(!tempHists.isEmpty()) {
		                	WeiHistoryDb tmp = tempHists.get(0);
		                	tmp.isRead = true;
		                	tmp.save();
		                	tempOId = tmp.getId();
		                }
		                final long oid = tempOId;
		                
		                StringRequest getUserReq = new StringRequest(Request.Method.GET, endpoint, 
		                new Response.Listener<String>() {
			        	 @Override
			             public void onResponse(String response) {
			                 // Replies through sayWeiApiCall only when the receiver is not "0-0"
			                 // and senderType is 0. Then messageType picks the view: 2 opens the
			                 // web page, 1 the map, 4 the image. Any other type opens nothing.
			                 WeiHistory tempObj = gson.fromJson(response, WeiHistory.class);
			                 
			                 if(!tempObj.receiverId.equals("0-0") 
			                		 && tempObj.senderType == 0) {

	                   			 WebServiceUtil.sayWeiApiCall(tempObj.senderObject.userId, null, null, WeiUtil.SHAREMODE.MSG, true,getApplicationContext());
	                   		 }
			                 
			                 if(tempObj.messageType == 2) {
			                	 
			                	replaceFragment(WebFragment.newInstance(tempObj.shareContent, tempObj.senderObject),true);
			                	
			                 } else if(tempObj.messageType == 1) {
			                	 
			                	 replaceFragment(MapFragment.newInstance(tempObj.id, tempObj.senderObject),true); 
			                	 
			                 } else if(tempObj.messageType == 4) {
			                	 // An ImageFragment that already exists is reloaded rather than
			                	 // stacked again. A "0-0" receiver shows the fixed label instead
			                	 // of the sender's name.
			                	 boolean hasShown = false;
			                	 List<Fragment> fragments = getSupportFragmentManager().getFragments();
			                    	
		                       	ImageFragment imageFrag = null;
		                       	for ( Fragment fragment : fragments ) {
		                       		if(fragment instanceof ImageFragment) {
		                       			imageFrag = (ImageFragment)fragment;
		                       			hasShown = true;
		                       			break;
		                       		}
		                       	}
		                       	
		                       	if(!hasShown) {
			                		 if(!tempObj.receiverId.equals("0-0"))
		                    			 replaceFragment(ImageFragment.newInstance(tempObj.shareContent,tempObj.senderObject.name, tempObj.id, oid), true);
		                    		 else
		                    			 replaceFragment(ImageFragment.newInstance(tempObj.shareContent,"喂谷", tempObj.id, oid),true);  
			                	 } else {
			                		 if(!tempObj.receiverId.equals("0-0")) 
			                			 imageFrag.reloadImage(tempObj.shareContent,tempObj.senderObject.name, tempObj.id, oid);
		                    		 else
		                    			 imageFrag.reloadImage(tempObj.shareContent,"喂谷", tempObj.id, oid);  
			                	 }
			                 }

			             }
			         },
				         new Response.ErrorListener() {
			             @Override
			             public void onErrorResponse(VolleyError error) {
							 Toast.makeText(BaseActivity.this, R.string.alert_network_acces, Toast.LENGTH_LONG).show();
			             }
			         })
			        {

				         @Override
				         public Map<String, String> getHeaders() throws AuthFailureError {
				             HashMap<String, String> headers = new HashMap<String, String>();
				             // The session token from the "SESSION" preference authenticates the
				             // request.
				             headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(BaseActivity.this, "SESSION", ""));
				             return headers;
				         }
				         
			             @Override
			             public Priority getPriority() {
			                 return Priority.IMMEDIATE;
			             }

			         };
			         
			        // Timeout is 60000 ms, with 1 retry and a backoff multiplier of 1.0, so the
			        // retry waits 120000 ms.
			        getUserReq.setRetryPolicy(new DefaultRetryPolicy(
			                WebServiceUtil.NETWORK_TIMEOUT, 1, 1.0f));
			        // With a userId the content comes from the local ServiceValleyDb row and no
			        // network request is sent. hid must parse as an integer here, and nothing
			        // opens if there is no row.
			        if(userId != null) {
		        		List<ServiceValleyDb> valleys =  ServiceValleyDb.find(ServiceValleyDb.class, "hid = ? ", hid);
		        		if(valleys.size() > 0) {
		        			ServiceValleyDb item = valleys.get(0);
		        			
		        			boolean hasShown = false;
		                	 List<Fragment> fragments = getSupportFragmentManager().getFragments();
		                    	
	                       	ImageFragment imageFrag = null;
	                       	for ( Fragment fragment : fragments ) {
	                       		if(fragment instanceof ImageFragment) {
	                       			hasShown = true;
	                       			imageFrag = (ImageFragment)fragment;
	                       			break;
	                       		}
	                       	}
	                       	
	                       	if(!hasShown) {
	                       		replaceFragment(ImageFragment.newInstance(item.shareContent,BaseActivity.this.getResources().getString(R.string.service_valley), Integer.parseInt(hid), oid),true);
	                    	} else {
	                    		imageFrag.reloadImage(item.shareContent,BaseActivity.this.getResources().getString(R.string.service_valley), Integer.parseInt(hid), oid);
	                    	}
	                     }
		        	} else {
			             //Calling async api
			             AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
		        	}
				}
			});
		}

	}
	
	@Override
	 public void onBackPressed() {
		if(EventManager.getInstance(this).isShowingHistory) {
			EventManager.getInstance(this).onBackPress();
		} else if(EventManager.getInstance(this).isFindingFriend) {
			EventManager.getInstance(this).onBackPress();
		} else if(EventManager.getInstance(this).isWebView) {
			EventManager.getInstance(this).onBackPress();
		} else if(EventManager.getInstance(this).isWaitingConfirmationCode) {
			finish();
		} else {
	        super.onBackPressed();
		}
	 }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The Facebook helper sees every result first so it can match tracked dialog calls. Its
	    // callback only logs.
	    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	            Log.e("Activity", String.format("Error: %s", error.toString()));
	        }
	        
	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	            Log.i("Activity", "Success!");
	        }
	    });

		// 加载Wb授权返回结果
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void fbShare(Bitmap bitmap, String shareMsg) {

	    if (bitmap == null) {
		    String shareStr[] = shareMsg.split("\\|",-1);
		    FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
		        .setName(shareStr[0])
		        .setDescription(shareStr[1])
		        .setLink("http://www.download-site.example/download?lang=" + WeiUtil.getLocale(BaseActivity.this))
		        .setPicture("http://res.cloudinary.com/demo-account/image/upload/w_128,h_128/app_logo.png")
		        .build();

		    // Tracking the pending call lets onActivityResult pair the dialog's result with this
		    // share.
		    uiHelper.trackPendingDialogCall(shareDialog.present());
	    } else {
	    	FacebookDialog shareDialog = new FacebookDialog.PhotoShareDialogBuilder(this)
	        .addPhotos(Arrays.asList(bitmap))
	        .build();

	    	uiHelper.trackPendingDialogCall(shareDialog.present());
	    }
	}
	
	/**
	 * After a valid authorization, saves the token, then posts each queued share: text-only items
	 * through update and items with a bitmap through upload, with results reported to mListener.
	 * The queue is cleared only after every item has been sent. An invalid token logs the returned
	 * "code".
	 */
	class AuthListener implements WeiboAuthListener {
	     @Override
	     public void onComplete(Bundle values) {
	          // 从 Bundle 中解析 Token
	         mAccessToken = Oauth2AccessToken.parseAccessToken(values);
	         if (mAccessToken.isSessionValid()) {
	        	 // 保存 Token 到 SharedPreferences
	        	 AccessTokenKeeper.writeAccessToken(BaseActivity.this, mAccessToken);

	        	 if(!mPendingWbShareObject.isEmpty()) {

	        		 mStatusesAPI = new StatusesAPI(mAccessToken);
	        		 for(int i=0;i<mPendingWbShareObject.size(); i++) {
			        	 if(mPendingWbShareObject.get(i).bitmap == null) {
			        		 mStatusesAPI.update(mPendingWbShareObject.get(i).shareText, null, null, mListener); 
			        	 } else {
			        		 mStatusesAPI.upload(mPendingWbShareObject.get(i).shareText, mPendingWbShareObject.get(i).bitmap, null, null, mListener);
			        	 }
	        		 }
	        		 mPendingWbShareObject.clear();
	        	 }

	         } else {
	             String code = values.getString("code");
	             Log.i("ADS", "" + code);
	         }
	     }

	     /**
	      * Cancelling authorization leaves queued shares in place.
	      */
	     @Override
	     public void onCancel() {
	     }

	     @Override
	     public void onWeiboException(com.sina.weibo.sdk.exception.WeiboException e) {
	          Log.i("ADS", e.toString());
	     }
	}
	
	/**
	 * Slide animations are set only for back-stack entries, so popping plays the reverse pair.
	 * replace removes every fragment in the container, including those stacked by add.
	 */
	public void replaceFragment(Fragment f, boolean addToBackStack) {
		FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        if (addToBackStack) {
        	transaction.setCustomAnimations(R.anim.slide_left_in,
					R.anim.slide_left_out,
					R.anim.slide_right_in,
					R.anim.slide_right_out);
        }
        
        transaction.replace(R.id.container, f);
        if (addToBackStack) {
        	transaction.addToBackStack(null);
        }
        transaction.commit();
	}
	
	@Override
	public void shareWb(Bitmap bitmap, String shareMsg, Context ctx) {
		// Registers the app before every send. The text and webpage objects share the same title,
		// description and locale-specific download link, and the webpage uses a small app icon
		// decoded from ctx as its thumbnail.
		wbShareApi.registerApp();

		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

		String shareStr[] = shareMsg.split("\\|",-1);
		
		//For text content
		TextObject textObject = new TextObject();
		textObject.actionUrl = "http://www.download-site.example/download?lang=" + WeiUtil.getLocale(BaseActivity.this);
        textObject.title = shareStr[0];
        textObject.text = shareStr[1];
        
        //For multiple content
        WebpageObject wo = new WebpageObject();
        wo.actionUrl = "http://www.download-site.example/download?lang=" + WeiUtil.getLocale(BaseActivity.this);
        wo.title = shareStr[0];
        wo.description = shareStr[1];
        wo.identify = Utility.generateGUID();
        
        wo.setThumbImage(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_small));
        
        // An image is attached only when a bitmap is supplied. Otherwise the message carries only
        // the text and the link card.
        if(bitmap != null) {
	        ImageObject imageObject = new ImageObject();
	        imageObject.setImageObject(bitmap);
	        weiboMessage.imageObject = imageObject;
        }
        
        weiboMessage.mediaObject = wo;
        weiboMessage.textObject = textObject;
        
        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        // The current time in milliseconds serves as the transaction id. The share result returns
        // through onNewIntent and onResponse.
        request.multiMessage = weiboMessage;

        // 3. 发送请求消息到微博，唤起微博分享界面
        wbShareApi.sendRequest(request);
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Every response code is ignored, so success and failure of a Weibo share produce no
		// feedback here.
		switch (baseResp.errCode) {
		default:
			break;
		}
	}

	/**
     * 微博分享的Listener类。 
     */
    private RequestListener mListener = new RequestListener() {

		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				if (response.startsWith("{\"statuses\"")) {
					StatusList statuses = StatusList.parse(response);
					if (statuses != null && statuses.total_number > 0) {
						Toast.makeText(BaseActivity.this, 
								"获取微博信息流成功, 条数: " + statuses.statusList.size(), 
								Toast.LENGTH_LONG).show();
					}
				} else if (response.startsWith("{\"created_at\"")) {
					com.sina.weibo.sdk.openapi.models.Status status = com.sina.weibo.sdk.openapi.models.Status.parse(response);              		 
					Toast.makeText(BaseActivity.this,
							"发送一送微博成功, id = " + status.id, 
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(BaseActivity.this, response, Toast.LENGTH_LONG).show();
				}
			}			
		}

		@Override
		public void onWeiboException(WeiboException e) {
			// The exception message is parsed as Weibo error JSON, and the result is shown as a
			// toast.
			ErrorInfo info = ErrorInfo.parse(e.getMessage());
			Toast.makeText(BaseActivity.this, info.toString(), Toast.LENGTH_LONG).show();
		}		
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

}

/*
 * Wraps each backend call of the app as a Volley StringRequest. A public static method builds the
 * endpoint from ids passed in or from the stored USERID preference, overrides headers, body
 * parameters and priority in an anonymous subclass, and hands the request to AppController's auth
 * queue, returning before any reply arrives. Results come back through one of the nested listener
 * interfaces, or as side effects on YoUser and WeiHistoryDb rows, shared preferences and
 * EventManager state. createUserApiCall writes the SESSION and USERID preferences that later calls
 * read for their endpoint and X-MGIE-AUTHENTICATION header. One lazily built Gson instance is
 * shared by every method that maps JSON to model classes.
 */
package com.peldevia.wei.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.peldevia.wei.AppController;
import com.peldevia.wei.R;
import com.peldevia.wei.controller.HistoryController;
import com.peldevia.wei.dao.SuperclassExclusionStrategy;
import com.peldevia.wei.dao.YoUserDao;
import com.peldevia.wei.manager.EventManager;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.HistoryList;
import com.peldevia.wei.model.WeiHistory;
import com.peldevia.wei.model.WeiHistoryDb;
import com.peldevia.wei.model.WeiServicePojo;
import com.peldevia.wei.model.YoUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceUtil {

	/**
	 * Cached by getGsonInstance on first use and then shared by every JSON-to-model parse in this
	 * class; nothing here ever resets it.
	 */
	private static Gson gson = null;
	
	/**
	 * Initial socket timeout in milliseconds for the DefaultRetryPolicy given to sayWeiApiCall,
	 * createUserApiCall, changeUserApiCall, getHistoryRecord and getHistories. The other requests
	 * keep Volley's default retry policy.
	 */
	public static final int NETWORK_TIMEOUT = 60000; 
	
	
	/**
	 * Builds the Gson on the first call and returns that same instance afterwards. The underscore
	 * naming policy maps a Java field such as senderId to the JSON key sender_id, both when
	 * parsing and when serialising. SuperclassExclusionStrategy is applied in both directions.
	 */
	public static Gson getGsonInstance() {
		if (gson == null) {
			 gson = new GsonBuilder()
		        .addDeserializationExclusionStrategy(new SuperclassExclusionStrategy())
		        .addSerializationExclusionStrategy(new SuperclassExclusionStrategy())
		        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
		        .create();
		}
		return gson;
	}
	 
	/**
	 * Sends a message, URL or location from the stored user to receiver, choosing the body by
	 * shareMode. It reports through callback, which may be null: onFinish on success, and on
	 * failure either onNoLocation or onFail as decided in the error listener.
	 */
	public static void sayWeiApiCall(String receiver, final WeiUtil.SayWeiListener callback, final String message, final WeiUtil.SHAREMODE shareMode,
			final boolean isReply, final Context ctx){
		String endpoint = "https://api.chatapp.example/v1/users/" + WeiUtil.readPreferences(ctx, "USERID", "") + "/say/wei/to/" + receiver;

		   // Volley calls the overridden getParams and getHeaders when the request is executed,
		   // not when it is built, so the preference reads inside them see the values current at
		   // send time.
		   StringRequest getUserReq = new StringRequest(Request.Method.POST, endpoint, 
		     new Response.Listener<String>() {

		          @Override
		          public void onResponse(String response) {
		        	  	// The response body is ignored. onFinish only signals that the server
		        	  	// answered without an error status.
		        	  	if(callback != null)
		        	  		callback.onFinish();
		          }
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	 // In LOCATION mode a failure is reported as "no location" when the
		            	 // location is missing or "0.0,0.0", and as a failure otherwise.
		            	 if(callback != null) {
		 					if(shareMode == WeiUtil.SHAREMODE.LOCATION && (message == null || message.equals("0.0,0.0"))){
								callback.onNoLocation();
							}else {
								callback.onFail();
							}
		 				}
		             }
		          }
		     ){
				@Override
				public Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					// In MSG mode, a message that detectURL accepts is sent as url and any other
					// non-null text as message, while a null message adds neither key. For
					// example, text starting with "HTTP" after trimming goes out as url, and
					// "hello" goes out as message.
					if(shareMode == WeiUtil.SHAREMODE.MSG){
						if(detectURL(message)){
							params.put("url", message);
						} else if (message != null) {
							params.put("message", message);
						}
					} else if (shareMode == WeiUtil.SHAREMODE.LOCATION){
						// In LOCATION mode the message text is sent as the location parameter. Any
						// other share mode adds no content key, so only isReply is sent.
						params.put("location", message);
						if(message.equals("0.0,0.0")){
							// Throwing here makes Volley fail the request while it builds the
							// body, so the error listener above receives the failure and, because
							// the message is "0.0,0.0", calls onNoLocation instead of onFail.
							throw new AuthFailureError();
						}
					}
					
					// isReply is sent as the text "true" or "false", whatever the share mode.
					params.put("isReply", isReply + "");
					return params;
				};
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					// Because this is read at send time, a session saved after the call was queued
					// but before it ran is still used.
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(ctx, "SESSION", ""));
					return headers;
				};
		        
		        @Override
		        public Priority getPriority() {
		            // Volley dispatches higher-priority requests first and uses queue order within
		            // one priority. Every request in this class asks for IMMEDIATE, so among
		            // themselves they run first in, first out.
		            return Priority.IMMEDIATE;
		        }
		          
		     };
			// Allows a 60 s timeout with one retry and a backoff multiplier of 1.0, so the retry
			// waits 120 s.
			getUserReq.setRetryPolicy(new DefaultRetryPolicy(NETWORK_TIMEOUT, 1, 1.0f));
			// Every request in this class is added with the same "POST_REQ" tag, whatever its HTTP
			// method, so the tag does not single out this call.
			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
	}
	
	public static boolean detectURL(String msg) {
		if(msg != null && (msg.trim().toLowerCase().startsWith("http") || msg.trim().toLowerCase().startsWith("https"))) 
			return true;
		return false;
	}
	
	/**
	 * Likes history hid for the stored user by POSTing with no body. The reply is parsed into a
	 * WeiHistory and passed to cb with a null local id. cb is called without a null check, and no
	 * retry policy is set, so Volley's default applies.
	 */
	public static void likeApiCall(final int hid, final Context context, final WebServiceUtil.OnGetHistory cb){
		   
		String endpoint = "https://api.chatapp.example/v1/users/" + WeiUtil.readPreferences(context, "USERID", "") + "/histories/" + hid + "/likes";

		   StringRequest getUserReq = new StringRequest(Request.Method.POST, endpoint, 
		     new Response.Listener<String>() {

		          @Override
		          public void onResponse(String response) {
		        	  	WeiHistory h = getGsonInstance().fromJson(response, WeiHistory.class);
							cb.onResponse(h, null);
		          }
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	 // Failures are only logged under the "ADS" tag with the endpoint
		            	 // appended, and cb is not called.
		            	 Log.i("ADS", error.toString() + endpoint);
		             }
		          }
		     ){
		             
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(context, "SESSION", ""));
					return headers;
				};
		        
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		          
		     };

			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
		
	}
	
	/**
	 * Registers a new account for the YoUser u. Besides changeUserApiCall, this is the only call
	 * that sends no session header, only the device locale; the session that later calls need
	 * comes back in this call's response.
	 */
	public static void createUserApiCall(final Context ctx, final YoUser u, final WebServiceUtil.OnCreateUser cb){
		String endpoint = "https://api.chatapp.example/v1/users";

		   StringRequest getUserReq = new StringRequest(Request.Method.POST, endpoint, 
		     new Response.Listener<String>() {

		          @Override
		          public void onResponse(String response) {
		        	  	try{
		        	  			// Local users are deleted only once the response has parsed. If
		        	  			// parsing fails, they stay and the failure callback is called.
		        	  			JSONObject mResultJObject = new JSONObject(response);
		        	  			// SESSION is written before the user object is read. A
		        	  			// JSONException from the user part therefore still leaves the new
		        	  			// session stored while onCreateUserFailure runs.
		        	  			String session = mResultJObject.getJSONObject("device").getString("session");
								WeiUtil.savePreferences(ctx, "SESSION", session);
								// No counts object is passed here, unlike getUser and getFriend,
								// which pass the first entry of the response's counts array.
								YoUser u = YoUserDao.parseJsonObj(mResultJObject.getJSONObject("user"), null, ctx);
								// deleteAll empties the whole YoUser table before the new user is
								// saved, including the FRIEND rows stored by getFriend.
								YoUser.deleteAll(YoUser.class);
								u.save();	
								UserManager.getInstance(ctx).setUser(u);
								// From here on, the endpoints that read USERID, such as those of
								// sayWeiApiCall and getHistories, address this account.
								WeiUtil.savePreferences(ctx, "USERID", u.userId);
								cb.onCreateUserSuccess(u);
		        	  		}catch(JSONException e){
		        	  			e.printStackTrace();
		        	  			cb.onCreateUserFailure();
		        	  		}
		          }
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	// A network failure shows a long toast through the application context and
		            	// then calls onCreateUserFailure. A parse failure above calls the same
		            	// callback without a toast.
		            	Toast.makeText(ctx.getApplicationContext(), R.string.alert_network_acces, Toast.LENGTH_LONG).show();
		            	cb.onCreateUserFailure();
		            
		             }
		          }
		     ){
		             
		            // Overrides Request.getParams without the annotation; Volley form-encodes the
		            // returned map as the POST body. deviceId is the REGID preference, and
		            // deviceType and packageName are fixed.
		            protected Map<String, String> getParams(){
		                Map<String, String> params = new HashMap<String, String>();
		 				params.put("name", u.name);
		 				params.put("deviceType", "ANDROID");
		 				params.put("deviceId", WeiUtil.readPreferences(ctx, AppController.PREFERENCE_KEY.REGID.toString(), ""));
		 				params.put("gender", u.gender);
		 				params.put("packageName", "com.peldevia.wei");
		 				params.put("ageType", u.ageType);
		 				params.put("mobileCountryCode", u.countryCode);
		 				params.put("mobileNumber", u.mobile);
		                return params;
		            };
		             
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					// The header carries Locale.toString() of the current configuration, for
					// example "en_US".
					headers.put("X-MGIE-LOCALE", ctx.getResources().getConfiguration().locale + "");
					return headers;
				};
		        
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		          
		     };
		  
			getUserReq.setRetryPolicy(new DefaultRetryPolicy(NETWORK_TIMEOUT, 1, 1.0f));
			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
		
	}
	
	/**
	 * Moves the current account to a new phone number. The endpoint joins the stored user's id
	 * with the new number written as countryCode-mobile; for example, countryCode "1" and mobile
	 * "5550100" give the last segment "1-5550100". UserManager must already hold a user when this
	 * is called.
	 */
	public static void changeUserApiCall(final Context ctx, final YoUser u, final WebServiceUtil.OnChangeUser cb){
		String endpoint = "https://api.chatapp.example/v1/users/" + UserManager.getInstance(ctx).getUser().userId + "/change-to/" + u.countryCode + "-" + u.mobile;

		   StringRequest getUserReq = new StringRequest(Request.Method.POST, endpoint, 
		     new Response.Listener<String>() {

		          @Override
		          public void onResponse(String response) {
		        	  	try{
		        	  			JSONObject mResultJObject = new JSONObject(response);
		        	  			// The new session and the new id are stored under NEWSESSION and
		        	  			// NEWUID. This method leaves SESSION and USERID unchanged, and
		        	  			// those are the keys the other calls in this class read.
		        	  			String session = mResultJObject.getJSONObject("device").getString("session");
								WeiUtil.savePreferences(ctx, "NEWSESSION", session);
								WeiUtil.savePreferences(ctx, "NEWUID", u.countryCode + "-" + u.mobile);
								YoUser parsedUser = YoUserDao.parseJsonObj(mResultJObject.getJSONObject("user"), null, ctx);
								// The parsed user is saved as a further YoUser row. Unlike
								// createUserApiCall, existing rows are not deleted and UserManager
								// is not updated.
								parsedUser.save();
		        	  		}catch(JSONException e){
		        	  			e.printStackTrace();
		        	  			cb.onChangeUserFailure();
		        	  			return;
		        	  		}
		        	  	// The success callback runs only when parsing succeeded, and it receives the
		        	  	// YoUser that was passed in, not the parsed one.
		        	  	cb.onChangeUserSuccess(u);
		          }
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	Toast.makeText(ctx.getApplicationContext(), R.string.alert_network_acces, Toast.LENGTH_LONG).show();
		            	cb.onChangeUserFailure();
		            
		             }
		          }
		     ){
		             
		            protected Map<String, String> getParams(){
		                Map<String, String> params = new HashMap<String, String>();
		 				params.put("name", u.name);
		 				params.put("deviceType", "ANDROID");
		 				params.put("deviceId", WeiUtil.readPreferences(ctx, AppController.PREFERENCE_KEY.REGID.toString(), ""));
		 				params.put("gender", u.gender);
		 				params.put("packageName", "com.peldevia.wei");
		 				params.put("ageType", u.ageType);
		 				params.put("mobileCountryCode", u.countryCode);
		 				params.put("mobileNumber", u.mobile);
		                return params;
		            };
		             
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					headers.put("X-MGIE-LOCALE", ctx.getResources().getConfiguration().locale + "");
					return headers;
				};
		        
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		          
		     };
		  
			getUserReq.setRetryPolicy(new DefaultRetryPolicy(NETWORK_TIMEOUT, 1, 1.0f));
			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
		
	}
	
	/**
	 * Removes the like on history hid. It uses the same path as likeApiCall but sends DELETE, with
	 * the same parsing, null-id callback and log-only failure handling.
	 */
	public static void unlikeApiCall(final int hid, final Context context, final WebServiceUtil.OnGetHistory cb){
		   
		String endpoint = "https://api.chatapp.example/v1/users/" + WeiUtil.readPreferences(context, "USERID", "") + "/histories/" + hid + "/likes";

		   StringRequest getUserReq = new StringRequest(Request.Method.DELETE, endpoint, 
		     new Response.Listener<String>() {

		          @Override
		          public void onResponse(String response) {
		        	  	WeiHistory h = getGsonInstance().fromJson(response, WeiHistory.class);
		        	  	cb.onResponse(h, null);
		          }
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	 Log.i("ADS", error.toString() + endpoint);
		             }
		          }
		     ){
		             
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(context, "SESSION", ""));
					return headers;
				};
		        
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		          
		     };

			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
		
	}
	
	/**
	 * Fetches one history by hid, then either inserts it into WeiHistoryDb or refreshes the stored
	 * row. It passes both the parsed WeiHistory and the local row id to cb, which may be null, as
	 * sendPhotoHelper passes it. Errors are dropped without a callback.
	 */
	public static void getHistoryRecord(final Context ctx, final String hid, final String serviceId, final WebServiceUtil.OnGetHistory cb) {

		String endpoint = "https://api.chatapp.example/v1/users/" + WeiUtil.readPreferences(ctx, "USERID", "") + "/histories/" + hid;

		   StringRequest getUserReq = new StringRequest(Request.Method.GET, endpoint, 
		     new Response.Listener<String>() {

		          @Override
				public void onResponse(String response) {
		        	  	WeiHistory h = getGsonInstance().fromJson(response, WeiHistory.class);
						// This lookup decides between the insert branch and the refresh branch
						// below.
						WeiHistoryDb historyRecord = HistoryController.findHistoryByHid("" + hid);

                   WeiHistoryDb record;
                   long oid;
                   // New rows are stored as read with status "ACTIVE". The three branches differ
                   // only in where the sender name and id come from and in the type values stored.
                   if (historyRecord == null) {
                       // A history sent to oneself is stored with sender and receiver types 0,
                       // whatever the server sent, and takes its name from senderObject.
                       if (h.senderId.equals(h.receiverId)) {
                           record = new WeiHistoryDb(h.id, h.senderId, h.receiverId, h.wordType,
                                   h.messageType, h.shareContent, h.message, h.isReply, h.createdAt, h.updatedAt,
                                   true, h.senderObject.name, h.senderObject.userId, h.likeCount, false, "ACTIVE", 0, 0);
                           // For receiver "0-0", the display name is replaced by a fixed string
                           // and createdAt by the current GMT time; all three branches do this.
                           if (h.receiverId.equals("0-0")) {
                               record.name = "喂谷";
                               record.createdAt = TimeUtil.getGMTTimestamp();
                           }
                       } else if (h.senderType == 0) {
                           // senderType 0 takes its name and user id from senderObject and keeps
                           // the server's types.
                           record = new WeiHistoryDb(h.id, h.senderId, h.receiverId, h.wordType,
                                   h.messageType, h.shareContent, h.message, h.isReply, h.createdAt, h.updatedAt,
                                   true, h.senderObject.name, h.senderObject.userId, h.likeCount, false, "ACTIVE", h.senderType, h.receiverType);
                           if (h.receiverId.equals("0-0")) {
                               record.name = "喂谷";
                               record.createdAt = TimeUtil.getGMTTimestamp();
                           }
                       } else {
                           // Any other senderType takes its name and user id from senderService
                           // instead of senderObject.
                           record = new WeiHistoryDb(h.id, h.senderId, h.receiverId, h.wordType,
                                   h.messageType, h.shareContent, h.message, h.isReply, h.createdAt, h.updatedAt,
                                   true, h.senderService.serviceName, h.senderService.userId, h.likeCount, false, "ACTIVE", h.senderType, h.receiverType);
                           if (h.receiverId.equals("0-0")) {
                               record.name = "喂谷";
                               record.createdAt = TimeUtil.getGMTTimestamp();
                           }
                       }

                       // getId is read only after save, which assigns the local row id passed on
                       // to cb.
                       record.save();
                       oid = record.getId();
                   } else {
                       // An existing row's name is refreshed only when its receiver is not "0-0",
                       // its stored senderType is 0 and the reply carries a name. This keeps the
                       // fixed name on "0-0" rows.
                       if (!historyRecord.receiverId.equals("0-0") && historyRecord.senderType == 0 &&
                               h.senderObject != null && h != null && h.senderObject.name != null) {
                           historyRecord.name = h.senderObject.name;
                       }
                       // The like count is always taken from the latest fetch and the row is marked
                       // read. The local row id is passed to the callback in both branches.
                       historyRecord.likeCount = h.likeCount;
                       historyRecord.isRead = true;
                       historyRecord.save();
                       oid = historyRecord.getId();
                   }

						if(cb != null){
							cb.onResponse(h, oid);
						}
		          }
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		             }
		          }
		     ){
		             
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(ctx, "SESSION", ""));
					return headers;
				};
		        
		         @Override
		         public Priority getPriority() {
		        	 return Priority.IMMEDIATE;
		         }
		          
		     };
			getUserReq.setRetryPolicy(new DefaultRetryPolicy(NETWORK_TIMEOUT, 1, 1.0f));
			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
	}
	
	/**
	 * Fetches only histories newer than the stored lastHid, or from "0" when none is stored. Each
	 * one becomes a WeiHistoryDb row, the rows not yet cached are saved, and cb receives the full
	 * history panel list.
	 */
	public static void getHistories(final Context context, final WebServiceUtil.OnGetHistoryList cb){

		   String endpoint = "https://api.chatapp.example/v1/users/" + WeiUtil.readPreferences(context, "USERID", "") 
				   			 + "/histories?lastMsgId=" + WeiUtil.readPreferences(context, "lastHid", "0");

		   StringRequest getUserReq = new StringRequest(Request.Method.GET, endpoint, 
		     new Response.Listener<String>() {
		          @Override
		          public void onResponse(String response) {
						// If the reply has no histories array, nothing is saved, lastHid does not
						// move and cb is not called.
						HistoryList list = getGsonInstance().fromJson(response, HistoryList.class);
						if(list.histories != null){
							List<WeiHistoryDb> histList = new ArrayList<WeiHistoryDb>();
							for(WeiHistory h : list.histories){
								// Sender name and id stay empty when the history carries no
								// senderObject.
								String name = "";
								String userId = "";
								if(h.senderObject != null){
									name = h.senderObject.name;
									userId = h.senderObject.userId;
								}

								boolean isRead = false;
								// An id found in EventManager's clickedHist makes the new row
								// read, and the id is removed so it takes effect only once.
								if(EventManager.getInstance(context).clickedHist.contains("" + h.id)){
									isRead = true;
									EventManager.getInstance(context).clickedHist.remove("" + h.id);
								}

								// Each new row starts with status "ACTIVE" and the server's sender
								// and receiver types.
								WeiHistoryDb record = new WeiHistoryDb(h.id, h.senderId, h.receiverId, h.wordType,
										h.messageType, h.shareContent, h.message, h.isReply, h.createdAt, h.updatedAt,
										isRead, name, userId, h.likeCount, false, "ACTIVE", h.senderType, h.receiverType);
								histList.add(record);
							}
							// lastHid comes from the first entry of the response, before cached
							// duplicates are removed, so it moves even when every entry is already
							// stored. An empty list leaves it unchanged.
							if (!histList.isEmpty())
								WeiUtil.savePreferences(context, "lastHid", "" + histList.get(0).hid);
							// listAll loads every cached row only to collect its hid.
							List<WeiHistoryDb> cached = WeiHistoryDb.listAll(WeiHistoryDb.class);
							// Example: response hids 9, 8 and 7 with 8 already cached leave 9 and
							// 7 to save. The removal loop steps i back after each removal so that
							// the element which slides into place is still checked.
							List<Integer> cachedHid = new ArrayList<Integer>();
							for(WeiHistoryDb c : cached){
								cachedHid.add(c.hid);
							}
							// drop records that are already stored locally
							for (int i = 0; i < histList.size(); i++)
								if (cachedHid.contains(histList.get(i).hid))
									histList.remove(i--);
							// Saves only the new records in one transaction. The callback then
							// receives the history panel's list (deleted and sent rows left out),
							// newest first, not just the records from this response.
							WeiHistoryDb.saveInTx(histList);
							List<WeiHistoryDb> dbList = HistoryController.getHistoryList();
							// cb is optional; the new rows are saved either way.
							if(cb != null)
								cb.onHistoryList(dbList);
						}
		          }
		     }, 
		     new Response.ErrorListener() {
		             @Override
		             public void onErrorResponse(VolleyError error) {
		            		// A network failure shows a toast only. cb is not called and lastHid
		            		// stays as it was.
		            		Toast.makeText(context.getApplicationContext(), R.string.alert_network_acces, Toast.LENGTH_LONG).show();
		            	
		             }
		          }){
		             
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(context, "SESSION", ""));
					return headers;
				};
		        
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		          
		     };
			getUserReq.setRetryPolicy(new DefaultRetryPolicy(NETWORK_TIMEOUT, 1, 1.0f));
			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
	}

	/**
	 * Sends photoId to receiver as the single image parameter, with no isReply and no share-mode
	 * handling. The outcome only touches local storage: there is no callback, and network failures
	 * are dropped.
	 */
	public static void sendPhotoHelper(final String receiver, final String photoId, final Context context) {
		
		String endpoint = "https://api.chatapp.example/v1/users/" + WeiUtil.readPreferences(context, "USERID", "") + "/say/wei/to/" + receiver;
		   
		   StringRequest getUserReq = new StringRequest(Request.Method.POST, endpoint, 
		     new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					
					// A body that is not a JSON object is only printed, so no row is written and
					// nothing is fetched.
					try {
						JSONObject mResultJObject = new JSONObject(response);
						
						String historyId;
						// A missing or null "history_id" is turned into "0". The record is fetched
						// back when the photo was sent to the current user; a photo sent to anyone
						// else is kept as SENT, for "my sent photos" (the history panel leaves it out).
						if(mResultJObject.isNull("history_id")){
							historyId = "0";
						}else{
							historyId = mResultJObject.getString("history_id");
						}
						
						// The current user in UserManager must be set. Its id is compared with
						// receiver and reused as sender id and name of the SENT row.
						YoUser me = UserManager.getInstance(context).getUser();
						if(receiver.equals(me.userId)){
							// With null serviceId and null cb, the fetched record is only stored,
							// not reported.
							getHistoryRecord(context, historyId, null, null);
						} else {
							String now = TimeUtil.getGMTTimestamp();
							// The SENT row has wordType "IMAGE", messageType 4, the photo id as
							// shareContent, an empty message, read state and zero likes, and uses
							// one timestamp for both created and updated times. A missing history
							// id gives hid 0.
							new WeiHistoryDb(Integer.parseInt(historyId), me.userId, receiver, "IMAGE", 4, photoId, "", false,
									now, now, true, me.name, me.userId, 0, false, WeiHistoryDb.SENT, 0, 0).save();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
		     }, 
		     new Response.ErrorListener() {

		    	 	
		             @Override
		             public void onErrorResponse(VolleyError error) {}
		     }
		     ){
		    	 
		    	 public Map<String, String> getParams() throws AuthFailureError{
		                Map<String, String> params = new HashMap<String, String>();
		 				params.put("image",photoId);
		 				return params;
		            };
		             
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(context, "SESSION", ""));
					return headers;
				};
		        
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		    };
		    
		  
			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
		
	}

	/**
	 * Forwards content to receiver and ignores both the reply and any failure. Exactly one key is
	 * sent, chosen in the order url, message, location. With shareUrl null, msg "hi" and location
	 * "1,2", only message "hi" goes out; with all three null, the body is empty.
	 */
	public static void forwardHelper(final String receiver, final String shareUrl, final String msg, final String location, final Context context) {
	
		String endpoint = "https://api.chatapp.example/v1/users/" + WeiUtil.readPreferences(context, "USERID", "") + "/say/wei/to/" + receiver;
		   
		   StringRequest getUserReq = new StringRequest(Request.Method.POST, endpoint, 
		     new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					
					
				}
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	 
		             }
		     }
		     ){
		    	 
		    	 public Map<String, String> getParams() throws AuthFailureError{
		                Map<String, String> params = new HashMap<String, String>();
		                
		                if (shareUrl != null)
		                	params.put("url", shareUrl);
		                else if (msg != null)
		                	params.put("message", msg);
		                else if (location != null)
		                	params.put("location", location);
		                
		 				return params;
		            };
		                
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(context, "SESSION", ""));
					return headers;
				};
		        
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		          
		     };
		    
		  
			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
		
	}

	/**
	 * Fetches user uid and stores it as a FRIEND YoUser, then renames matching history rows and
	 * raises EventManager's refresh flag. Unlike most calls here, this request does not override
	 * getHeaders.
	 */
	public static void getFriend(final String uid, final Context ctx){
		   String endpoint = "https://api.chatapp.example/v1/users/" + uid;

		   StringRequest getUserReq = new StringRequest(Request.Method.GET, endpoint, 
		     new Response.Listener<String>() {
		          @Override
		          public void onResponse(String response) {
		        	  	try {
							JSONObject mResultJObject = new JSONObject(response);
							JSONObject userJObj = mResultJObject.getJSONObject("user");
							// The first entry of the counts array is passed along with the user
							// object, as getUser does.
							YoUser u = YoUserDao.parseJsonObj(userJObj, mResultJObject.getJSONArray("counts").getJSONObject(0), ctx);
							
							long now = new Date().getTime();
							
							// LIKE with the id as the whole pattern matches it exactly unless the
							// id holds % or _ characters. Only the first match is updated.
							List<YoUser> uList = YoUser.find(YoUser.class, "user_id like ?", u.userId);
							// A new friend is saved with all parsed fields. An existing row keeps
							// its other fields and only gets its type, name, profile picture and
							// update time refreshed.
							if(uList.isEmpty()){
								u.userType = "FRIEND";
								u.lastUpdate = now;
								u.save();
							}else{
								YoUser local = uList.get(0);
								local.userType = "FRIEND";
								local.name = u.name;
								local.lastUpdate = now;
								local.profilePic = u.profilePic;
								local.save();
							}
							
							//update history
							List<WeiHistoryDb> dbList = HistoryController.getHistoryList();
							// Rows sent by this user are renamed, except rows whose receiver is
							// "0-0", which keep their current name.
							for(int i = 0; i < dbList.size(); i++){
								if(dbList.get(i).senderId.equals(u.userId) && !dbList.get(i).receiverId.equals("0-0")){
									dbList.get(i).name = u.name;
									dbList.get(i).save();
								}
							}
         	  				// The flag is raised only after every row is saved. A JSONException
         	  				// anywhere above skips it and is swallowed without a log, and network
         	  				// failures are ignored too.
         	  				EventManager.getInstance(ctx).setRefreshFlag(true);
						} catch (JSONException e) {}
		          }
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	 
		             }
		          }
		     ){
		     
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		     };
			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
	}

	/**
	 * The keyword is URL-encoded. page and pageSize are always sent.
	 */
	public static void getServiceIndex(final Context ctx, final String uid, final WebServiceUtil.OnGetIndex cb, String kw, int page, int pageSize){
		   String endpoint = "https://api.chatapp.example/v1/users/" + uid + "/services";  
		   // Example: kw "tea shop", page 2 and pageSize 20 give
		   // ?keyword=tea%20shop&page=2&pageSize=20, while a null kw gives ?page=2&pageSize=20.
		   if(kw != null){
			   endpoint += ("?keyword=" + Uri.encode(kw));
			   endpoint += ("&page=" + page + "&pageSize=" + pageSize);
		   }else{
			   endpoint += ("?page=" + page + "&pageSize=" + pageSize);
		   }
		   
		   StringRequest getUserReq = new StringRequest(Request.Method.GET, endpoint, 
		     new Response.Listener<String>() {
		          @Override
		          public void onResponse(String response) {
		        	try {
		        		List<WeiServicePojo> result = new ArrayList<WeiServicePojo>();
		        		JSONObject mResultJObject = new JSONObject(response);
		        		// Each element of services is read back as JSON text with getString and
		        		// parsed by the shared Gson into a WeiServicePojo, so the underscore
		        		// naming policy applies.
		        		JSONArray serviceArr = mResultJObject.getJSONArray("services");
		        		for(int i = 0; i < serviceArr.length(); i++){
		        			WeiServicePojo service = getGsonInstance().fromJson(serviceArr.getString(i), WeiServicePojo.class);
		        			result.add(service);
		        		}
		        		// The page number comes from the reply, not from the request. A
		        		// JSONException stops cb from running, and the error listener below is
		        		// empty, so a failed request never calls cb.
		        		int returnedPage = mResultJObject.getInt("page");
		        		cb.onGetResult(result, returnedPage);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		          }
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	 
		             }
		          }
		     ){
		     
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(ctx, "SESSION", ""));
					return headers;
				};
		        
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		     };
			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
	}
	
	/**
	 * Subscribes uid to service sid, with uid in the POST body. cb runs only on success and
	 * without a null check; failures are only logged.
	 */
	public static void subscribeService(final Context ctx, final String uid, final String sid, final WebServiceUtil.OnAddService cb){
		   String endpoint = "https://api.chatapp.example/v1/services/" + sid + "/subscribe";

		   StringRequest getUserReq = new StringRequest(Request.Method.POST, endpoint, 
		     new Response.Listener<String>() {
		          @Override
		          public void onResponse(String response) {
		        	  	cb.onAddService();
		          }
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	 Log.i("ADS", error.toString());
		             }
		          }
		     ){
		             
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(ctx, "SESSION", ""));
					return headers;
				};
		        
		        protected Map<String, String> getParams(){
	                Map<String, String> params = new HashMap<String, String>();
	 				params.put("uid", uid);
	                return params;
	            };
		             
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		          
		     };

			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
		
	}
	
	/**
	 * This is a GET request, so the empty params map has no effect; serviceName goes into the
	 * query string URL-encoded.
	 */
	public static void getServiceByName(final Context ctx, final String uid, final String serviceName, final WebServiceUtil.OnGetService cb){
		   // serviceName is URL-encoded, while uid is appended as given.
		   String endpoint = "https://api.chatapp.example/v1/services?serviceName=" + Uri.encode(serviceName) 
				   			 + "&uid=" + uid;
		   
		   StringRequest getUserReq = new StringRequest(Request.Method.GET, endpoint, 
		     new Response.Listener<String>() {
		          @Override
		          public void onResponse(String response) {
		        	  	// The raw response text goes to the callback unparsed, and any request
		        	  	// error goes to onGetServiceFailure.
		        	  	cb.onGetServiceSuccess(response);
		          }
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	 cb.onGetServiceFailure();
		             }
		          }
		     ){
		             
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(ctx, "SESSION", ""));
					return headers;
				};
		        
		        protected Map<String, String> getParams(){
	                Map<String, String> params = new HashMap<String, String>();
	                return params;
	            };
		             
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		          
		     };

			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
		
	}
	
	/**
	 * Builds the same request as subscribeService, against the unsubscribe path, but with no
	 * callback: the reply and any failure are ignored.
	 */
	public static void unsubscribeService(final Context ctx, final String uid, final String sid){
		   String endpoint = "https://api.chatapp.example/v1/services/" + sid + "/unsubscribe";

		   StringRequest getUserReq = new StringRequest(Request.Method.POST, endpoint, 
		     new Response.Listener<String>() {
		          @Override
		          public void onResponse(String response) {
		        	  	
		          }
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	
		             }
		          }
		     ){
		             
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(ctx, "SESSION", ""));
					return headers;
				};
		        
		        protected Map<String, String> getParams(){
	                Map<String, String> params = new HashMap<String, String>();
	 				params.put("uid", uid);
	                return params;
	            };
		             
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		          
		     };

			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
		
	}
	
	/**
	 * Sets a password for developer uid. Success shows the pw_set toast, and failure shows
	 * nothing.
	 */
	public static void createDeveloper(final Context ctx, final String uid, final String password){
		   String endpoint = "https://api.chatapp.example/v1/developers/" + uid;

		   StringRequest getUserReq = new StringRequest(Request.Method.POST, endpoint, 
		     new Response.Listener<String>() {
		          @Override
		          public void onResponse(String response) {
		        	  	Toast.makeText(ctx.getApplicationContext(), R.string.pw_set, Toast.LENGTH_LONG).show();
		          }
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	
		             }
		          }
		     ){
		             
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(ctx, "SESSION", ""));
					return headers;
				};
		        
		        protected Map<String, String> getParams(){
	                Map<String, String> params = new HashMap<String, String>();
	 				params.put("password", password);
	                return params;
	            };
		             
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		          
		     };

			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
		
	}
	
	/**
	 * Sends msg to service sid on behalf of uid. The body is built as in sayWeiApiCall, except
	 * that isReply is never sent. cb may be null.
	 */
	public static void userCallService(final Context ctx, final String uid, final String sid, final String msg, 
									final WeiUtil.SHAREMODE shareMode, final WebServiceUtil.OnCallService cb){
		
		String endpoint = "https://api.chatapp.example/v1/users/" + uid + "/service/wei/to/" + sid;
		   
		   StringRequest getUserReq = new StringRequest(Request.Method.POST, endpoint, 
		     new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if(cb != null)
						cb.onCallServiceSuccess();
				}
		     }, new Response.ErrorListener() {
		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	 if(cb != null)
		            		 cb.onCallServiceFailure();
		             }
		          }
		     ){
		             
		        @Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(ctx, "SESSION", ""));
					return headers;
				};
				
		    	 @Override
	 				public Map<String, String> getParams() throws AuthFailureError{
		    		 	Map<String, String> params = new HashMap<String, String>();
		    		 	if(shareMode == WeiUtil.SHAREMODE.MSG){
							if(detectURL(msg)){
								params.put("url", msg);
							} else if (msg != null) {
								params.put("message", msg);
							}
						} else if (shareMode == WeiUtil.SHAREMODE.LOCATION){
							params.put("location", msg);
							// As in sayWeiApiCall, the throw fails the request. This error
							// listener has no location case, so the result is
							// onCallServiceFailure.
							if(msg.equals("0.0,0.0")){
								throw new AuthFailureError();
							}
						}
	 				  return params;
	 			 };
				             
				@Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		    };
		    
			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
		
	}

	/**
	 * Replaces the current user with the fetched one and stores its push count. A JSON error calls
	 * the failure callback, as a network error does.
	 */
	public static void getUser(final Context ctx, final String uid, final WebServiceUtil.OnGetUser cb){
		String endpoint = "https://api.chatapp.example/v1/users/" + uid;
		   
		   StringRequest getUserReq = new StringRequest(Request.Method.GET, endpoint, 
		     new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					try {
						JSONObject mResultJObject = new JSONObject(response);
						JSONObject userJObj = mResultJObject.getJSONObject("user");
						// A missing user object or counts array throws JSONException, which leads
						// to onGetUserFailure.
						YoUser u = YoUserDao.parseJsonObj(userJObj, mResultJObject.getJSONArray("counts").getJSONObject(0), ctx);
						// The fetched user is not saved as a YoUser row here, unlike in
						// createUserApiCall.
						UserManager.getInstance(ctx).setUser(u);
						// pushCount is stored as its decimal text under PUSHCOUNT.
						WeiUtil.savePreferences(ctx, "PUSHCOUNT", u.pushCount + "");
						cb.onGetUserSuccess(u);
					} catch (JSONException e) {
						cb.onGetUserFailure();
					}
				}
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	 cb.onGetUserFailure();
		             }
		     }){
		     
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		    		    	 
		    @Override
			public java.util.Map<String,String> getHeaders() throws AuthFailureError {
				HashMap<String,String> headers = new HashMap<String, String>();
				headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(ctx, "SESSION", ""));
				return headers;
			};
		     };
		    
			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
	}
	
	/**
	 * Fetches the services uid subscribes to and marks each one locally through
	 * ServiceUtil.subscribeService with true, then raises EventManager's refresh flag. There is no
	 * callback, and network failures are only logged.
	 */
	public static void getSubscribedService(final Context ctx, final String uid){ 
		String endpoint = "https://api.chatapp.example/v1/users/" + uid + "/subscribed";
		   
		   StringRequest getUserReq = new StringRequest(Request.Method.GET, endpoint, 
		     new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					try {
						JSONObject mResultJObject = new JSONObject(response);
						JSONArray serviceArr = mResultJObject.getJSONArray("services");
						for(int i = 0; i < serviceArr.length(); i++){
							// Each element is parsed as in getServiceIndex: its JSON text goes
							// through the shared Gson.
							WeiServicePojo service = getGsonInstance().fromJson(serviceArr.getString(i), WeiServicePojo.class);
							ServiceUtil.subscribeService(service, true);
						}
						// The flag is raised once after the loop rather than once per service.
						EventManager.getInstance(ctx).setRefreshFlag(true);
					} catch (JSONException e) {
						e.printStackTrace();
						// The services marked before the error still reach the screens.
						EventManager.getInstance(ctx).setRefreshFlag(true);
					}
				}
		     }, 
		     new Response.ErrorListener() {

		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	Log.i("ADS", error.toString());
		             }
		     }){
		             
		        @Override
		        public Priority getPriority() {
		            return Priority.IMMEDIATE;
		        }
		         
		    		   
				@Override
				public java.util.Map<String,String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers = new HashMap<String, String>();
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(ctx, "SESSION", ""));
					return headers;
				};
		     };
		    
			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
	}
	
	/**
	 * Success-only callback of subscribeService.
	 */
	public interface OnAddService{
		void onAddService();
	}

	/**
	 * Callbacks of getServiceByName: the raw response body on success and no detail on failure.
	 */
	public interface OnGetService{
		void onGetServiceSuccess(String response);
		void onGetServiceFailure();
	}

	/**
	 * Callbacks of userCallService; the response body is not passed on.
	 */
	public interface OnCallService{
		void onCallServiceSuccess();
		void onCallServiceFailure();
	}
	
	/**
	 * Callbacks of changeUserApiCall; success carries the YoUser given to the call.
	 */
	public interface OnChangeUser{
		void onChangeUserSuccess(YoUser u);
		void onChangeUserFailure();
	}
	
	/**
	 * Callbacks of createUserApiCall. Success carries the parsed and saved user, and failure
	 * covers both network and JSON errors.
	 */
	public interface OnCreateUser{
		void onCreateUserSuccess(YoUser u);
		void onCreateUserFailure();
	}
	
	/**
	 * Callbacks of getUser; failure covers both network and JSON errors.
	 */
	public interface OnGetUser{
		void onGetUserSuccess(YoUser u);
		void onGetUserFailure();
	}
	
	/**
	 * Result of getServiceIndex: one page of services and the page number echoed by the server.
	 */
	public interface OnGetIndex{
		void onGetResult(List<WeiServicePojo> services, int page);
	}
	
	/**
	 * Result of getHistories: the whole history panel list after the new rows are saved.
	 */
	public interface OnGetHistoryList{
		void onHistoryList(List<WeiHistoryDb> histories);
	}
	
	/**
	 * Result of likeApiCall, unlikeApiCall and getHistoryRecord. The id is null from the like
	 * calls and is the local WeiHistoryDb row id from getHistoryRecord.
	 */
	public interface OnGetHistory {
		void onResponse(WeiHistory history, Long id);
	}

	/**
	 * Reports online when the mobile or Wi-Fi network is CONNECTED. Any exception, such as a missing
	 * permission, gives false.
	 */
	public static boolean isNetworkOnline(Context ctx) {
		boolean status=false;
		try{
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Mobile is checked first, and Wi-Fi only when mobile is not CONNECTED. No other
			// network type is checked, so a device online only through one of them reports false.
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
				status= true;
			 }else {
				 netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				 if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
					 status= true;
			 }
			}catch(Exception e){
				e.printStackTrace();  
				return false;
			}
		return status;

		}
}

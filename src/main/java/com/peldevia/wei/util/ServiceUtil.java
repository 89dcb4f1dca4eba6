/*
 * Keeps a local cache of Valley histories for the "0-0" service and manages the stored service
 * subscription rows. getValleyList fetches more histories from the server when two or fewer cached
 * rows are unread. getRandomValley takes one unread row at random, marks it read, and shows it as
 * a popup in the foreground or as a notification otherwise. It then records the row as a history
 * entry and tops the cache up again. The subscription methods look up ServiceDbObj rows by sid,
 * and updateServiceTime and toggleSubscription expect that row to exist already, as created by
 * initService or subscribeService.
 */
package com.peldevia.wei.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.peldevia.wei.AppController;
import com.peldevia.wei.BaseActivity;
import com.peldevia.wei.R;
import com.peldevia.wei.manager.ForegroundChecker;
import com.peldevia.wei.manager.OSSManager;
import com.peldevia.wei.manager.PopupManager;
import com.peldevia.wei.manager.ScheduleManager;
import com.peldevia.wei.model.ServiceDbObj;
import com.peldevia.wei.model.ServiceValley;
import com.peldevia.wei.model.ServiceValleyDb;
import com.peldevia.wei.model.ServiceValleyList;
import com.peldevia.wei.model.WeiHistoryDb;
import com.peldevia.wei.model.WeiServicePojo;
import com.peldevia.wei.notification.DeleteNotification;
import com.peldevia.wei.service.ValleyService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceUtil {
	/**
	 * Refill threshold: getValleyList requests more only when the unread count is at most this, so
	 * with 3 unread rows nothing is fetched and with 2 a request goes out.
	 */
	private static final int CACHESIZE = 2;
	
	/**
	 * Counts unread cached rows and, if the cache is low, sends an authenticated GET whose
	 * response becomes ServiceValleyDb rows stored in the callback; the method returns before any
	 * data arrives.
	 */
	public static void getValleyList(final Context ctx){
		// Both bounds start at 0 and only move when an unread hid is below or above them, so with
		// no unread rows the request asks for xFrom=0&xTo=0.
		int fromHid = 0;
		int toHid = 0;
		// Rows come back in ascending hid order.
		List<ServiceValleyDb> localValleys = ServiceValleyDb.find(ServiceValleyDb.class, "1=1 order by hid asc");
		int unreadCount = 0;
		for(int i=0;i<localValleys.size();i++){
			if(!localValleys.get(i).isRead){
				unreadCount++;
				if(localValleys.get(i).hid < fromHid){
					fromHid = localValleys.get(i).hid;
				}
				if(localValleys.get(i).hid > toHid){
					toHid = localValleys.get(i).hid;
				}
			}
		}
		// Only fetch more when few unread items remain in the local cache
		if(unreadCount <= CACHESIZE){
			String endpoint = "https://api.service.example/v1/users/" + "0-0" + "/histories?xFrom=" + fromHid + "&xTo=" + toHid;
			StringRequest getUserReq = new StringRequest(
					Request.Method.GET, endpoint,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							ServiceValleyList list = WebServiceUtil.getGsonInstance().fromJson(response, ServiceValleyList.class);
							
							// A null or empty histories list stores nothing and leaves
							// lastValleyId unchanged.
							if(list.histories != null && !list.histories.isEmpty()){
								List<ServiceValleyDb> histList = new ArrayList<ServiceValleyDb>();
								for(ServiceValley h : list.histories){									
									String name = "";
									String userId = "";
									// New rows always start unread, so they count toward the next
									// unread tally and can be picked by getRandomValley.
									boolean isRead = false;
									// Without a sender object the name and userId stay empty
									// strings.
									if(h.senderObject != null){
										name = h.senderObject.name;
										userId = h.senderObject.userId;
									}										
									ServiceValleyDb record = new ServiceValleyDb(h.id, h.senderId, h.receiverId, h.wordType, h.messageType, h.shareContent, h.message, h.isReply, 
											h.createdAt, h.updatedAt, isRead, name, userId);									
									histList.add(record);
								}
								
								// Records the hid of the last history in the response before
								// duplicates are dropped, so it is updated even when every history
								// is already cached; histList cannot be empty here since it has
								// one entry per history.
								WeiUtil.savePreferences(ctx, "lastValleyId", ""+histList.get(histList.size()-1).hid);
								List<ServiceValleyDb> cached = ServiceValleyDb.listAll(ServiceValleyDb.class);
								List<Integer> cachedHid = new ArrayList<Integer>();
								for(ServiceValleyDb c : cached){
									cachedHid.add(c.hid);
								}
								// Skip histories that are already stored locally
								for(int i=0;i<histList.size();i++){
									if(cachedHid.contains(histList.get(i).hid)){
										histList.remove(i);
										i--;
									}
								}
								// Saves the remaining new rows in one transaction; an empty list
								// saves nothing.
								ServiceValleyDb.saveInTx(histList);
							}
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A failed request only shows a toast; the cache is left as it is.
							Toast.makeText(ctx, R.string.alert_network_acces, Toast.LENGTH_LONG).show();
						}
					}){
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {						
					HashMap<String, String> headers = new HashMap<String, String>();							
					// Sends the stored SESSION preference as the auth header, or an empty value
					// when none is stored.
					headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(ctx, "SESSION", ""));						
					return headers;
				}
				
				@Override
				public Priority getPriority(){
					return Priority.IMMEDIATE;
				}
			};
			// One retry after the first timeout, with a backoff multiplier of 1 so the retry uses
			// the same timeout.
			getUserReq.setRetryPolicy(new DefaultRetryPolicy(WebServiceUtil.NETWORK_TIMEOUT, 1, 1));
			AppController.getInstance().addToAuthQueue(getUserReq, "POST_REQ");
		}		
	}
	
	/**
	 * Delivers one cached unread Valley history to the user, or, if none is cached, only triggers
	 * a fetch so a later call has something to show.
	 */
	public static void getRandomValley(Context ctx){
		if(!WebServiceUtil.isNetworkOnline(ctx)){
			Toast.makeText(ctx, R.string.alert_network_acces, Toast.LENGTH_LONG).show();			
			return;
		}
		// is_read may be stored as "1" or "true", so both are excluded; random ordering makes
		// get(0) a random unread row.
		List<ServiceValleyDb> localValleys = ServiceValleyDb.find(ServiceValleyDb.class, "is_read != ?  AND is_read != ? order by random()", "1", "true");
		AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		if(localValleys.isEmpty()){			
			getValleyList(ctx);
		}
		else{
			ServiceValleyDb item = localValleys.get(0);			
			// Marked read and saved before it is shown so a later call cannot pick the same row.
			item.isRead = true;
			item.save();		
			
			// In the foreground the item appears as an in-app popup keyed by its hid; otherwise a
			// system notification is posted.
			if(ForegroundChecker.getInstance().isForeground()){
				PopupManager.getInstance(ctx).showPopup(true, ctx.getResources().getString(R.string.share_image_msg), "" + item.hid, "0-0");				
				PopupManager.getInstance(ctx).toastCount++;
				String path = OSSManager.getImageUrl(item.shareContent);
				// Preloads the shared image at 50x50 so the popup can show it from Glide's cache.
				Glide
					.with(ctx)
					.load(path)
					.preload(50, 50);
				// The sound plays only when the INAPP preference is INAPP_OFF, its default, and
				// the ringer is in normal mode.
				if(WeiUtil.readPreferences(ctx, "INAPP", "INAPP_OFF").equals("INAPP_OFF")){							
				    if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				        // The player is made only to play, and is released when the sound ends.
				        MediaPlayer mMediaPlayer = MediaPlayer.create(ctx, R.raw.wei_m_k);
				        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
				        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				            public void onPrepared(MediaPlayer mp) {
				            	mp.start();
				            }
						});
				        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				            public void onCompletion(MediaPlayer mp) {
				            	mp.release();
				            }
						});
				    }
				}
			}
			else{
				// Fired when the notification is dismissed, letting DeleteNotification reset the
				// count.
				PendingIntent clearNotifications = PendingIntent.getBroadcast(ctx, 0, DeleteNotification.createIntent(ctx), 0);
				Intent backToAppIntent = new Intent(ctx, BaseActivity.class);
				backToAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				backToAppIntent.putExtra("user", "0-0");
				backToAppIntent.putExtra("isReply", "true");
				backToAppIntent.putExtra("mKey", "" + item.hid);
				
				// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
				// request code 0, so tapping opens BaseActivity with the newest hid.
				PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, backToAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// One more Valley notification not yet seen; swiping it away (DeleteNotification)
				// sets the count back to 0.
				DeleteNotification.notificationCount++;
				long[] vib={400};
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.icon_notice)
						.setPriority(NotificationCompat.PRIORITY_HIGH).setContentTitle(ctx.getResources().getString(R.string.app_name))						
						.setAutoCancel(true)
						.setContentText(ctx.getResources().getString(R.string.share_image_msg))
						.setTicker(ctx.getResources().getString(R.string.app_name))
						.setVibrate(vib)
						.setWhen(System.currentTimeMillis())
						.setDefaults(NotificationCompat.DEFAULT_LIGHTS| NotificationCompat.DEFAULT_VIBRATE).setNumber(DeleteNotification.notificationCount);
				mBuilder.setContentIntent(contentIntent);
				mBuilder.setDeleteIntent(clearNotifications);
				NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				// Posting always under id 0 replaces the previous Valley notification, with
				// setNumber showing how many have piled up.
				mNotificationManager.notify(0, mBuilder.build());
						
				// Outside the app, sound depends on the MUTE preference being MUTE_OFF, its
				// default, and on normal ringer mode.
				if(WeiUtil.readPreferences(ctx, "MUTE", "MUTE_OFF").equals("MUTE_OFF")){							
				    if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				        MediaPlayer mMediaPlayer = MediaPlayer.create(ctx, R.raw.wei_m_k);
				        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
				        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				            public void onPrepared(MediaPlayer mp) {
				            	mp.start();
				            }
						});
				        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				            public void onCompletion(MediaPlayer mp) {
				            	mp.release();
				            }
						});
				    }
				}
			}
			// Copies the item into the history table with the current GMT timestamp as both
			// created and updated time, the share-image message as text and the service_valley
			// string as sender name.
			String ts = TimeUtil.getGMTTimestamp();			
			WeiHistoryDb record = new WeiHistoryDb(item.hid, item.senderId, item.receiverId, item.wordType, item.messageType, item.shareContent, ctx.getResources().getString(R.string.share_image_msg), item.isReply, 
					ts, ts, true, ctx.getResources().getString(R.string.service_valley), item.userId, 0, false, "ACTIVE", 1, 1);
			record.save();
			// One unread row fewer may bring the cache down to the refill threshold, so the cache
			// is checked again before the service's lastUpdate is bumped.
			getValleyList(ctx);
			updateServiceTime("0-0");
		}
	}

	/**
	 * Inserts obj on a background thread only when no row has its sid, so repeated calls keep the
	 * existing row and its subscription state.
	 */
	public static void initService(final ServiceDbObj obj){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				ServiceDbObj serviceObj = Select.from(ServiceDbObj.class).where(Condition.prop("sid").eq(obj.sid)).first();
				if(serviceObj == null){
					obj.save();
				}				
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * Builds the permanent, subscribed "0-0" service entry; initService ignores it if that row
	 * already exists.
	 */
	public static void initValleyService() {
		ServiceDbObj obj = new ServiceDbObj();
		obj.sid = "0-0";
		obj.name = "喂谷";
		obj.description = "喂官方服务";
		obj.isSubscribe = true;
		obj.isPermanent = true;
		obj.lastUpdate = new Date().getTime();
		ServiceUtil.initService(obj);		
	}
	
	public static List<ServiceDbObj> getSubscribedService(){
		// Permanent services are listed even when isSubscribe is false.
		return Select.from(ServiceDbObj.class).whereOr(Condition.prop("is_subscribe").eq(1),Condition.prop("is_permanent").eq(1)).list();
	}
	
	/**
	 * Marks the service subscribed, creating a non-permanent row when none has its sid; byPassTS
	 * keeps an existing row's lastUpdate unchanged, while new rows always get the current time.
	 */
	public static void subscribeService(WeiServicePojo service, boolean byPassTS){	
		ServiceDbObj serviceObj = Select.from(ServiceDbObj.class).where(Condition.prop("sid").eq(service.serviceId)).first();
		if(serviceObj != null){
			serviceObj.isSubscribe = true;
			if(!byPassTS){
				serviceObj.lastUpdate = new Date().getTime();
			}			
			serviceObj.save();
		}
		else{
			ServiceDbObj newServiceObj = new ServiceDbObj();
			newServiceObj.sid = service.serviceId;
			newServiceObj.name = service.serviceName;
			newServiceObj.description = service.description;
			newServiceObj.isPermanent = false;
			newServiceObj.isSubscribe = true;
			newServiceObj.profilePic = service.profilePic;
			newServiceObj.lastUpdate = new Date().getTime();
			newServiceObj.save();
		}
	}
	
	/**
	 * Clears isSubscribe on the matching row; an unknown serviceId changes nothing.
	 */
	public static void unsubscribeService(WeiServicePojo service){
		ServiceDbObj serviceObj = Select.from(ServiceDbObj.class).
				where(Condition.prop("sid").eq(service.serviceId)).
				first();
		if(serviceObj != null){
			serviceObj.isSubscribe = false;
			serviceObj.save();
		}		
	}
	
	/**
	 * Stamps the current time as lastUpdate; the row for serviceId must already exist.
	 */
	public static void updateServiceTime(String serviceId){
		ServiceDbObj serviceObj = Select.from(ServiceDbObj.class).
				where(Condition.prop("sid").eq(serviceId)).
				first();
		serviceObj.lastUpdate = new Date().getTime();
		serviceObj.save();
	}
	
	/**
	 * Stores the new flag and returns it; for "0-0" it also starts the scheduled Valley service
	 * when subscribing, or cancels the schedule and stops ValleyService when unsubscribing. The
	 * row must already exist.
	 */
	public static boolean toggleSubscription(String serviceId, boolean isSubscribe, Context ctx){
		ServiceDbObj serviceObj = Select.from(ServiceDbObj.class).
				where(Condition.prop("sid").eq(serviceId)).
				first();
		serviceObj.isSubscribe = isSubscribe;
		serviceObj.save();
		if(serviceId.equals("0-0")){
			if(serviceObj.isSubscribe){
				ScheduleManager.getInstance(ctx).startValleyService();
			}
			else{
				ScheduleManager.getInstance(ctx).cancelValleyService();
				stopValleyService(ctx);
			}
		}
		return serviceObj.isSubscribe;
	}
	
	private static void stopValleyService(Context ctx){
		ctx.stopService(new Intent(ctx, ValleyService.class));
	}
}

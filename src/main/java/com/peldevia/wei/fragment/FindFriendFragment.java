/*
 * Builds the find-friend list by reading the phone's address book, sending those numbers to the
 * server and showing the users it returns, sorted by the pinyin of their contact names with an A–Z
 * jump index. onResume drives each cycle: it rebuilds the views and adapter, then either runs a
 * foreground load behind a loading dialog or shows cached contact rows from the local store and
 * refreshes them in the background. loadContact produces the number-to-name map on an AsyncTask
 * and hands it to searchFriend, whose response fills the adapter and alphaIndexer and replaces the
 * cached contact rows. Tapping a row's action saves that user locally as FRIEND and sends a
 * say-wei request.
 */
package com.peldevia.wei.fragment;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.peldevia.wei.AppController;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.FindFriendAdapter;
import com.peldevia.wei.dao.YoUserDao;
import com.peldevia.wei.manager.EventManager;
import com.peldevia.wei.manager.LoadingManager;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.ContactList;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.HanziToPinyin;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.MyLetterListView;
import com.peldevia.wei.view.OverscrollSwipeListView;
import com.peldevia.wei.view.StyledEmojiTextView;
import com.peldevia.wei.util.WebServiceUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself in three places: as the back-press listener in onCreateView, as the drag-top
 * listener in initViews, and as the click listener handed to each new FindFriendAdapter in init.
 */
public class FindFriendFragment extends BaseFragment implements View.OnClickListener, OverscrollSwipeListView.OnDragTopListener, EventManager.BackPressListener {
	public static final int FIND_HEADER = 8000;
    /**
     * onClick compares a clicked view's Integer tag with this value to recognise the say-wei
     * action on a row.
     */
    public static final int ACT_WEI = 8003;

    
    OverscrollSwipeListView mListView; 
    ArrayList<Object> mDataList = new ArrayList<Object>(1);
    ImageButton moreBtn;
    FindFriendAdapter mAdapter;
    Map<String, String> mContact = new HashMap<String, String>();
    /**
     * Holds the most recent contact-loading task; each loadContact call replaces it, and both the
     * back press and the loading dialog's cancel listener cancel whichever task is stored here.
     */
    AsyncTask<Void, Void, Map<String, String>> task;

	/**
	 * Kept across onCreateView calls so the same inflated view tree is reused rather than inflated
	 * again.
	 */
	View rootView;

	/**
	 * Maps an upper-case first pinyin letter to the index, within the sorted friend list, of the
	 * first friend with that letter; init recreates it empty on every resume and searchFriend's
	 * response fills it.
	 */
	private HashMap<String, Integer> alphaIndexer;
	String previousLetter,currentLetter;

    private MyLetterListView letterListView; // A-Z listview
    
	public static FindFriendFragment newInstance() {
		FindFriendFragment f = new FindFriendFragment();
	    Bundle args = new Bundle();
	    f.setArguments(args);
		return f;
	}
	
	/**
	 * initViews must run before init, because the new adapter is attached to the mListView that
	 * initViews looks up.
	 */
	@Override
    public void onResume() {
	    super.onResume();
	    initViews();
	    init();
	    mAdapter.clearData();

	    // A pending contact refresh forces a full foreground load; the flag is cleared right after
	    // the task has started.
	    if(EventManager.getInstance(getActivity()).shouldRefreshContact){
	    	loadContact(false);
	    	EventManager.getInstance(getActivity()).shouldRefreshContact = false;
	    }else{
	    	// Grouping by real_name keeps one cached row per contact name, so two cached users
	    	// with the same name appear only once.
	    	List<YoUser> cachedContact = YoUser.find(YoUser.class, "is_contact = ? group by real_name", new String[] {"YES"});
	    	final Collator collator = Collator.getInstance(java.util.Locale.CHINESE);
	    	 Collections.sort(cachedContact, new Comparator<YoUser>() {
	    		 @Override
                 public int compare(YoUser v1, YoUser v2) {
	    			 // Rows are ordered by comparing the pinyin of their names with a Chinese
	    			 // collator, so Chinese and Latin names share one alphabetical order.
	    			 return collator.compare(HanziToPinyin.getPinYin(v1.realName),HanziToPinyin.getPinYin(v2.realName));
                 }
             });
	    	mAdapter.addContactList(cachedContact);
		    // The cached rows stay on screen while this background load runs, showing the
		    // adapter's updating state instead of a dialog.
		    loadContact(true);
	    }
	    
	    StatService.onResume(this);
	}
	@Override
    public void onPause(){
		super.onPause();
	    StatService.onPause(this);
	}
	 
	/**
	 * On later calls the existing view is detached from its old parent first, because a view that
	 * still has a parent cannot be added to a new container.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            try {
                rootView = inflater.inflate(R.layout.fragment_find_friend, container, false);
            } catch (InflateException e) {
            }
        }

        EventManager.getInstance(getActivity()).setBackpressListener(this);
        return rootView;
	 }
	 /**
	  * Relies on rootView having been created by onCreateView; the more button is always hidden on
	  * this screen.
	  */
	 private void initViews() {
        mListView = (OverscrollSwipeListView) rootView.findViewById(R.id.splash_list);
        mListView.setOnDragTopListener(this);

     	moreBtn = (ImageButton)rootView.findViewById(R.id.moreBtn);
     	moreBtn.setVisibility(View.GONE);
     	
     	letterListView = (MyLetterListView) rootView.findViewById(R.id.MyLetterListView01);
     	letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
	  }
	 
	 /**
	  * A new adapter is built on every resume, which discards the previous rows; the adapter also
	  * receives the list's swipe events.
	  */
	 private void init() {
        alphaIndexer = new HashMap<String, Integer>();
        mAdapter = new FindFriendAdapter(getActivity(), this, mListView);
        mListView.setAdapter(mAdapter);
        mListView.setSwipeListViewListener(mAdapter);
     }

	 @Override
	 public void onClick(View v) {
	     switch (v.getId()) {
	     	// The tag of the mobile field holds the number string that is passed to the dialer.
	     	case R.id.mobileTv:
	     		closeAllRow();
	     		final String number =  (String)v.getTag();
	     		WeiUtil.openCallPad(number, getActivity());
	     		break;
	     	default:
	    	 	// Views whose tag is missing or is not an Integer are ignored.
	    	 	if(v.getTag() == null || !(v.getTag() instanceof Integer)){
	    	 		break;
	    	 	}
	     		switch ((Integer)v.getTag()) {
	     			case ACT_WEI:
	     				closeAllRow();
	     				final StyledEmojiTextView title =(StyledEmojiTextView) v.findViewById(R.id.headerText);
	     				String tag = title.getTag().toString();
	     				// The header text's tag carries the adapter position after the first '#',
	     				// so a tag ending in "#5" selects item 5.
	     				int pos = Integer.parseInt(tag.split("#")[1]);
	     				final long now = new Date().getTime();
	     				Object item = mAdapter.getItem(pos);
	     				if(item instanceof YoUser){
	     					final YoUser u = (YoUser)item;
	     					List<YoUser> uList = YoUser.find(YoUser.class, "mobile = ?", new String[] {u.mobile + ""});
	     					// The contact-name key is countryCode followed by mobile, the same key
	     					// form that searchFriend uses to match server users with address-book
	     					// names.
	     					String key = u.countryCode +u.mobile;
	     					String realName = WeiUtil.getContactList(getActivity(), false).get(key);
	     					// When a local row already has this mobile, that row is updated and
	     					// marked FRIEND; otherwise the adapter's own user object is saved as
	     					// the new FRIEND row.
	     					if(!uList.isEmpty()){
	     						final YoUser local = uList.get(0);
	     						local.userId = u.userId;
		     					local.name = u.name;
		     					local.isBlock = false;
		     					local.userType = "FRIEND";
		     					local.countryCode = u.countryCode;
		     					local.mobile = u.mobile;
		     					local.realName = realName;
		     					local.lastUpdate = now;
		     					local.save();
		     				}else{
		     					u.userType = "FRIEND";
		     					u.realName = realName;
		     					u.lastUpdate = now;
		     					u.save();
		     				}
	     					EventManager.getInstance(getActivity()).setRefreshFlag(true);
	     					sayWei(u, v);
	     				}
	     				break;
	     		}
	     		break;
	     }
	 }
	 /**
	  * Closes the swipe animation of every row that holds a YoUser; if closing throws, the
	  * remaining rows are left as they are.
	  */
	 protected void closeAllRow() {
		 try{
	    	 for(int i=0;i<mAdapter.getCount();i++){
	             if( mAdapter.getItem(i) instanceof YoUser ){
	                 mListView.closeAnimate(i);
	             }
	         }
	 	}catch(Exception e){
	 		
	 	}
	
	}
	 /**
	  * Joins the map's keys with commas in the map's iteration order, so keys "111" and "222"
	  * become "111,222"; an empty map yields an empty string.
	  */
	 private void searchFriend(Map<String, String> contactList){
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for(Map.Entry<String, String> entry : contactList.entrySet()){
				if(i==0){
					sb.append(entry.getKey());
				}else{
					sb.append(","+entry.getKey());
				}
				i++;
			}
			final String numbers = sb.toString();
			
			String endpoint = "https://api.chatapp.example/v1" + "/users/" + UserManager.getInstance(getActivity()).getUser().userId + "/friends";
		
			// Only users that have both a country code and a mobile are kept; their real name is
			// taken from the address-book entry under countryCode + mobile when one exists.
			StringRequest getUserReq = new StringRequest(Request.Method.POST,endpoint,new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					  try {
						  Log.i("ADS", response);
						  LoadingManager.getInstance(getActivity()).dismissLoading();
						   JSONArray userJArray = new JSONObject(response).getJSONArray("users");
						   ArrayList<YoUser> friendList = new ArrayList <YoUser>();
						   // Both lists hold the same user objects: friendList is sorted for
						   // display, while contactLists keeps the server's order and is the list
						   // that gets saved.
						   ArrayList<YoUser> contactLists = new ArrayList <YoUser>();
						   for (int i = 0; i < userJArray.length(); i++) {
							   	YoUser u = YoUserDao.parseJsonObj(userJArray.getJSONObject(i), null, getActivity());
							   	if(u.countryCode != null && u.mobile != null){
							   		String mobile = u.countryCode+ u.mobile;
							   		if(contactList.containsKey(mobile)){
							   			String realname = contactList.get(mobile);
							   			if(realname != null){
							   				u.realName = realname;
							   			}
							   		}
								 	u.userType = "CONTACT";
								 	u.isContact = "YES";
								 	friendList.add(u);
								 	contactLists.add(u);
							   	}
							}
						   final Collator collator = Collator.getInstance(java.util.Locale.CHINESE);
					       Collections.sort(friendList, new Comparator<YoUser>() {
					    	   @Override
					    	   public int compare(YoUser v1, YoUser v2) {
					    	        return collator.compare(HanziToPinyin.getPinYin(v1.realName),HanziToPinyin.getPinYin(v2.realName));
					    	   }
					       });
					       for(int index = 0; index < friendList.size(); index++){
								/*
					    		* Get the first character of the name.
					    		* save the shortcut to the hashmap
					    		*/
					    	    previousLetter = currentLetter;
								// Only the first letter of the pinyin name is used as the index
								// key. previousLetter and currentLetter are fields, so they carry over
								// from earlier loads and from the previous row. A letter is
								// recorded only where it differs from the row before, so each key
								// maps to the index of the first friend in that letter's run. For
								// example, with sorted pinyin "an", "ao", "bei", A maps to 0 and B
								// maps to 2.
								currentLetter =  HanziToPinyin.getPinYin(friendList.get(index).realName).substring(0, 1).toUpperCase();
								if(previousLetter == null || !previousLetter.equals(currentLetter)){
									alphaIndexer.put(currentLetter.toUpperCase(),index);
								}
					       }
					       // The adapter is cleared here because the cached rows from onResume are
					       // still showing during a background load.
					       mAdapter.clearData();
					       
					       mAdapter.addItemList(friendList);
					       
					       // Cached contact rows that are not FRIEND are deleted before the new
					       // contacts are saved in one transaction, so rows that were turned into
					       // friends survive the refresh.
					       List<YoUser> cachedContact = YoUser.find(YoUser.class, "is_contact = ? AND user_type != ?", new String[] {"YES","FRIEND"});
					       for (int i = 0 ; i < cachedContact.size(); i++){
					    	   cachedContact.get(i).delete();
					       }
					       YoUser.saveInTx(contactLists);
					       mAdapter.setUpdating(false);
					  }catch (JSONException e) {
						  e.printStackTrace();
						  mAdapter.setUpdating(false);
					  }
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// getActivity() is unavailable once the fragment is detached, so the toast and
					// state reset happen only while it is still added.
					if(isAdded()){
						Toast.makeText(getActivity().getApplicationContext(),R.string.alert_network_acces, Toast.LENGTH_LONG).show();
						LoadingManager.getInstance(getActivity()).dismissLoading();
						mAdapter.setUpdating(false);
					}
				}
			}){

						@Override
						protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						// The server receives the comma-joined numbers in the form field "n".
						params.put("n", numbers);
					return params;
					}
						@Override
						public Map<String, String> getHeaders() throws AuthFailureError {
						HashMap<String, String> headers = new HashMap<String, String>();
						// The session token stored under the "SESSION" preference authenticates
						// the request, with an empty string used when none is stored.
						headers.put("X-MGIE-AUTHENTICATION",
						WeiUtil.readPreferences(getActivity(),"SESSION",""));
					return headers;
					}
					@Override
					public Request.Priority getPriority() {
					return Request.Priority.IMMEDIATE;

				}
			};
			getUserReq.setShouldCache(false);
			AppController.getInstance().addToAuthQueue(getUserReq,"POST_REQ");
	}		
		
	/**
	 * Shows the row as loading, then posts to /users/{own USERID from
	 * preferences}/say/wei/to/{target id}.
	 */
	private void sayWei(final YoUser user, final View root){
			mAdapter.setIsLoading(true,user);
			String userID = user.userId.toString(); 
			String endpoint = "https://api.chatapp.example/v1" + "/users" + "/" 
					+WeiUtil.readPreferences(getActivity(),"USERID","") + "/say" + "/wei" + "/to" + "/" + userID;
			StringRequest getUserReq = new StringRequest(Request.Method.POST,
			endpoint,
			new Response.Listener<String>() { 
			@Override
			public void onResponse(String response) {
					mAdapter.setIsLoading(false,user);
					// The row shows as completed for 1000 ms; the delayed step then clears that
					// state, plays the success sound and sets the refresh flag, but only if the
					// fragment is still added.
					mAdapter.setIsCompleted(true,user);
					// Volley delivers responses on the main thread, so this Handler posts back to
					// the main looper.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable(){
					    public void run() {
					    	if(isAdded()){
							    mAdapter.setIsCompleted(false,user);
							    playSuccessSound();
							    EventManager.getInstance(getActivity()).setRefreshFlag(true);
					    	}
					    }
					}, 1000);
				}
			}, 
			new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
					// The loading state is cleared even when detached, but the toast needs an
					// attached activity.
					mAdapter.setIsLoading(false,user);
					if(isAdded()){
						Toast.makeText(getActivity().getApplicationContext(),R.string.alert_network_acces, Toast.LENGTH_LONG).show();
					}
				}
			}){
      
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("X-MGIE-AUTHENTICATION",
				WeiUtil.readPreferences(getActivity(),"SESSION",""));
						return headers;
					}

				@Override
				public Request.Priority getPriority() {
					return Request.Priority.IMMEDIATE;

				}
			};
			// 60000 ms timeout, one retry, and a backoff multiplier of 1.0, so the retry waits
			// twice as long.
			getUserReq.setRetryPolicy(new DefaultRetryPolicy(WebServiceUtil.NETWORK_TIMEOUT, 1, 1.0f));
			AppController.getInstance().addToAuthQueue(getUserReq,"POST_REQ");
	}
		
	//load the contacts
	private void loadContact(final boolean isBackground) {
		// A foreground load shows a cancelable loading dialog, while a background load only sets
		// the adapter's updating state; both end in searchFriend with the map produced by
		// doInBackground.
		task = new AsyncTask<Void, Void, Map<String, String>>() {
			 @Override
			   protected void onPreExecute() {
				if(!isBackground){
					LoadingManager.getInstance(getActivity()).showLoading(null,true);
				}else{
					mAdapter.setUpdating(true);
				}
			 }  
			
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Log.i("ADS", "start loading");
				EventManager.getInstance(getActivity()).isFindingFriend = true;
				Map<String, String> contactList = WeiUtil.getContactList(getActivity(),false);
				// The address book is scanned only when the map that WeiUtil.getContactList
				// returns is empty; otherwise that map is used as it is.
				if(contactList == null || contactList.isEmpty()){
					boolean isDone = false;
					final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
					final String _ID = ContactsContract.Contacts._ID;
					final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
					final String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
					final Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
					final String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
					final String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
					if(!isAdded()){
						contactList = null;
					}else{
						ContentResolver contentResolver = getActivity().getContentResolver();
			            Cursor cursor =	contentResolver.query(CONTENT_URI, null,null, null, null);
			            // isDone becomes true after one full pass, so the outer loop makes a
			            // single scan; cancellation is checked before each contact.
			            while(!isDone 
			            		&& cursor.getCount() > 0
			            		&& !isCancelled()
			            		){
			                    if (cursor.getCount() > 0){
			                            contactList.clear();
			                            while (cursor.moveToNext()
			                            		&& !isCancelled()) {
			                                    String contact_id = cursor.getString(cursor.getColumnIndex( _ID ));
			                                    String name = cursor.getString(cursor.getColumnIndex( DISPLAY_NAME ));
			                                    int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex( HAS_PHONE_NUMBER )));
			                                    if (hasPhoneNumber > 0) {
			                                    	// Query and loop for every phone number of the contact
			                                    	Cursor phoneCursor = contentResolver.query(PhoneCONTENT_URI, null, Phone_CONTACT_ID + " = ?", new String[] { contact_id }, null);
			                                    	while (phoneCursor.moveToNext()) {
			                                    		String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));
			                                    		// The user's own number, compared in its raw form,
			                                    		// is skipped. Spaces are removed and numbers without
			                                    		// '+' get the user's country code in front before
			                                    		// '+' is dropped, so with country code "86" both
			                                    		// "138 0000 0000" and "+86 138 0000 0000" become
			                                    		// "8613800000000".
			                                    		if(!phoneNumber.equals(UserManager.getInstance(getActivity()).getUser().mobile)){
				                                    		String number = phoneNumber.replace(" ","");
				                                    		if(!number.contains("+")){
				                                    			number = UserManager.getInstance(getActivity()).getUser().countryCode + number;
				                                    		}
				                                    		number = number.replace("+","");
				                                    		// A contact with several numbers adds one entry for
				                                    		// each number, and a number that is already present
				                                    		// takes the name of the later contact.
				                                    		contactList.put(number,name);
			                                    		}
			                                    	}
			                                    	phoneCursor.close();
			                                    }
			                            }
			                            isDone = true;
			                    }
		                }
		                cursor.close();
		                // The new map is stored in WeiUtil.contactList and also saved as JSON,
		                // wrapped in a ContactList, under the "CONTACT" preference.
		                WeiUtil.contactList = contactList;
		                Gson gson = new Gson();
			            ContactList dataObject = new ContactList();
			            dataObject.list = contactList;
			            String json = gson.toJson(dataObject);
		                WeiUtil.savePreferences(getActivity(),"CONTACT",json);
				        Log.i("ADS", "end loading");
					}
				}
				return contactList;
			}
			
			@Override
			protected void onPostExecute(final Map<String, String> result){
				// When the fragment is no longer added, no request is sent; only the loading
				// dialog is dismissed.
				if(!isAdded()){
					LoadingManager.getInstance(getActivity()).dismissLoading();
				}else{
					searchFriend(result);
					EventManager.getInstance(getActivity()).isFindingFriend = false;
				}
			}

			// A cancelled scan (back, or the dialog cancelled) skips onPostExecute; the flag is
			// cleared here, or every later back press would go on to cancel a finished task.
			@Override
			protected void onCancelled(Map<String, String> result) {
				EventManager.getInstance(getActivity()).isFindingFriend = false;
			}
		}.execute();
		// Set again on every load: cancelling the dialog dismisses it, cancels the task and leaves
		// the screen.
		LoadingManager.getInstance(getActivity()).setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				LoadingManager.getInstance(getActivity()).dismissLoading();
				task.cancel(true);
				popBack();
			}
			
		});
	}
	/**
	 * Jumps the list to the first friend whose name starts with the touched letter; letters with
	 * no key do nothing.
	 */
	private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			if (alphaIndexer.get(s) != null) {
				// The list position is the friend index plus one, so with B mapped to 2 the list
				// selects position 3.
				int position = alphaIndexer.get(s)+1;
				mListView.setSelection(position);
			}
		}

	}

	 @Override
	  public void OnDrag(int scrollY) {
		  // Pulling the list down by 200 or more past the top (scrollY of -200 or less) starts a
		  // full foreground reload.
		  if(scrollY<-199){
			  loadContact(false);
		  }
   }
	@Override
	  public void interceptBackPress() {
		// Cancels the contact task and may interrupt it; onCancelled then clears the
		// finding-friend flag.
		task.cancel(true);
	}
}

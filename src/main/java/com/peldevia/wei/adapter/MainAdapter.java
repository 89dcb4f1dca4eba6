/*
 * Binds a mixed list of rows to one swipeable cell layout, and handles swipes for those rows. The
 * rows are Integer action markers, YoUser contacts and ServiceDbObj services. Callers fill mData
 * through the add, append and clear methods. They set per-user send states (loading, completed,
 * failed, no location, share type) in keyed maps, which getView reads to choose each row's title.
 * getView also records each bound position's front, back, menu and mobile views in sparse arrays.
 * The SwipeListView callbacks later use those arrays to show or hide the menu of the row being
 * swiped. Each click goes to the single listener given to the constructor, and the tag on the
 * clicked view tells that listener which row or action it came from.
 */
package com.peldevia.wei.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bumptech.glide.DrawableRequestBuilder;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.peldevia.wei.R;
import com.peldevia.wei.manager.OSSManager;
import com.peldevia.wei.model.ServiceDbObj;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.RoundedImageView;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledEmojiTextView;
import com.peldevia.wei.view.StyledTextView;
import com.peldevia.wei.fragment.MainFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainAdapter extends BaseAdapter implements
        SwipeListViewListener {
    /**
     * Rows in display order. Each entry is an Integer marker, a YoUser or a ServiceDbObj; getView
     * ignores any other type.
     */
    final private ArrayList<Object> mData = new ArrayList<Object>();
    /**
     * Keyed by list position and filled in getView, then read by the swipe callbacks. An entry is
     * replaced only when the same position is bound again, so a callback works only for a position
     * getView has already bound.
     */
    final private SparseArray<StyledTextView> mRightRef = new SparseArray<StyledTextView>();
    final private SparseArray<View> mLeftRef = new SparseArray<View>();
    final private SparseArray<View> mFrontView = new SparseArray<View>();
    final private SparseArray<View> mBackView = new SparseArray<View>();
    /**
     * Keys are user keys built by WeiUtil.fullMobile or service sids, in one shared map. A present
     * key makes that row show the spinner instead of its title.
     */
    final private Map<String, Boolean> loadingUsers = new HashMap<String, Boolean>();
    final private Map<String, Integer> shareType = new HashMap<String, Integer>();
    /**
     * Count per user of pending completed sends. setIsCompleted adds or subtracts one and drops
     * the key at zero; resetStatus clears the whole map.
     */
    final private Map<String, Integer> completedUsers = new HashMap<String, Integer>();
    /**
     * Counts here and in failedUsers only go up in setNoLocation and setFailed, but getView
     * removes the key the first time it shows the message. For example, two setFailed calls give a
     * count of 2, yet the row shows the failure text once and then its normal title on the next
     * bind.
     */
    final private Map<String, Integer> noLocationUser = new HashMap<String, Integer>();
    final private Map<String, Integer> failedUsers = new HashMap<String, Integer>();
    final private List<String> mImageUser = new ArrayList<String>();
    private final int ITEM_CELL = 1;
    /**
     * Scratch arrays reused on every bind to hold the row color as HSV, so no new arrays are made
     * per row.
     */
    private float leftHSV[] = new float[3];
    private float rightHSV[] = new float[3];
    final private View.OnClickListener callback;
    final private Context mContext;
    final private SwipeListView mListView;
    /**
     * Default 0 until getView binds the find-friend marker, so getContactViewPos returns 1 before
     * that.
     */
    private int contactPos;
    private int weiIndexPos;
    final private DrawableRequestBuilder<String> mRequestBuilder;
    private final String imageUri;
    /**
     * One listener instance shared by every clickable child. It forwards to the caller's callback,
     * which tells the rows apart only by the view it receives and that view's tag.
     */
    private final View.OnClickListener callBackOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            callback.onClick(view);
        }
    };

    public MainAdapter(Context ctx, View.OnClickListener cb, SwipeListView slv,
            DrawableRequestBuilder<String> builder) {
        super();
        this.mContext = ctx;
        this.callback = cb;
        this.mListView = slv;
        LocationClient locClient = new LocationClient(mContext); // 声明LocationClient类
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(5000);
        locClient.setLocOption(option);
        this.mRequestBuilder = builder;
        // Builds an android.resource URI from the package, type and entry name of ic_launcher.
        // Glide loads it as the thumbnail for any user or service that has no profilePic.
        imageUri = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + mContext.getResources().getResourcePackageName(R.drawable.ic_launcher)
                        + '/'
                        + mContext.getResources().getResourceTypeName(R.drawable.ic_launcher) + '/'
                        + mContext.getResources().getResourceEntryName(R.drawable.ic_launcher))
                .toString();
    }

    /**
     * Appends every element in order, then refreshes the list once for the whole batch.
     */
    public void addItemList(ArrayList<Object> item) {
        for (int i = 0; i < item.size(); i++) {
            mData.add(item.get(i));
        }
        this.notifyDataSetChanged();
    }

    /**
     * Returns the position where the find-friend row was last bound, plus one.
     */
    public int getContactViewPos() {
        return contactPos + 1;
    }

    /**
     * Returns the position where the WEI_INDEX marker row was last bound, plus one; this is 1 if
     * that row has never been bound.
     */
    public int getWeiIndexPos() {
        return weiIndexPos + 1;
    }

    /**
     * Swaps the item at pos with the head of the list, so each of the two ends up where the other
     * was. An out-of-range pos throws IndexOutOfBoundsException.
     */
    public void swapItems(int pos) {
        Collections.swap(mData, pos, 0);
        this.notifyDataSetChanged();
    }

    /**
     * Clears only the completed counts. Failure, no-location and share-type entries stay, so rows
     * fall back to those messages or to the name.
     */
    public void resetStatus() {
        this.completedUsers.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Inserts at index 0, not at the end. The caller must call notifyDataSetChanged before the
     * list shows the change.
     */
    public void appendItemWithoutNotify(Object o) {
        mData.add(0, o);
    }

    /**
     * Null is skipped silently. As with the other WithoutNotify methods, the caller refreshes the
     * list.
     */
    public void addItemWithoutNotify(Object o) {
        if (o != null)
            mData.add(o);
    }

    public void clearDataWithoutNotify() {

        mData.clear();
    }

    public void clear() {
        mData.clear();
        this.notifyDataSetChanged();
    }

    public void removeItem(int position) {
        mData.remove(position);
        this.notifyDataSetChanged();
    }

    /**
     * Changes the flag in place on the stored object. getView reads it to label the delete button
     * as subscribe or unsubscribe. A non-service row leaves the data unchanged but still refreshes
     * the list.
     */
    public void setSubscriptionStatus(int pos, boolean status) {
        if (mData.get(pos) instanceof ServiceDbObj) {
            ServiceDbObj obj = (ServiceDbObj) mData.get(pos);
            obj.isSubscribe = status;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end gives null instead of throwing. A negative position still
        // reaches mData.get and throws.
        return position < mData.size() ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A user for whom fullMobile gives null is ignored, with no refresh. Clearing the loading
     * state removes the key, because getView checks only whether the key is present, not its
     * value.
     */
    public void setIsLoading(Boolean isLoading, YoUser user) {
        String fullMobileString = WeiUtil.fullMobile(user);
        if (fullMobileString != null) {
            if (isLoading) {
                this.loadingUsers.put(fullMobileString, isLoading);
            } else {
                if (this.loadingUsers.containsKey(fullMobileString)) {
                    this.loadingUsers.remove(fullMobileString);
                }
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Uses the sid directly as the key, in the same map as user keys, so getView for a service row
     * checks this sid.
     */
    public void setIsLoadingService(Boolean isLoading, String sid) {
        if (isLoading) {
            this.loadingUsers.put(sid, isLoading);
        } else {
            if (this.loadingUsers.containsKey(sid)) {
                this.loadingUsers.remove(sid);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * The type is read in getView only while the same key is in completedUsers, where it picks the
     * sent text.
     */
    public void setShareType(int type, String fullMobileString) {
        if (fullMobileString != null) {
            this.shareType.put(fullMobileString, type);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Counts completions so overlapping sends can be tracked. Two true calls and one false call
     * leave a count of 1, and the row still shows the sent text. A false call for a key that is
     * not stored changes nothing but still refreshes.
     */
    public void setIsCompleted(Boolean isCompleted, YoUser user) {
        String fullMobileString = WeiUtil.fullMobile(user);
        if (fullMobileString != null) {
            if (isCompleted) {
                if (this.completedUsers.containsKey(fullMobileString)) {
                    Integer countInteger = this.completedUsers.get(fullMobileString);
                    countInteger++;
                    this.completedUsers.put(fullMobileString, countInteger);
                } else {
                    this.completedUsers.put(fullMobileString, 1);
                }
            } else {
                if (this.completedUsers.containsKey(fullMobileString)) {
                    Integer countInteger = this.completedUsers.get(fullMobileString);
                    countInteger--;
                    if (countInteger == 0) {
                        this.completedUsers.remove(fullMobileString);
                    } else {
                        this.completedUsers.put(fullMobileString, countInteger);
                    }
                }
            }
            this.notifyDataSetChanged();
        }

    }

    public void setNoLocation(YoUser user) {
        String fullMobileString = WeiUtil.fullMobile(user);
        if (fullMobileString != null) {
            if (this.noLocationUser.containsKey(fullMobileString)) {
                Integer countInteger = this.noLocationUser.get(fullMobileString);
                countInteger++;
                this.noLocationUser.put(fullMobileString, countInteger);
            } else {
                this.noLocationUser.put(fullMobileString, 1);
            }
            this.notifyDataSetChanged();
        }

    }

    /**
     * Each call adds one to the user's count. getView shows the failure text once and then drops
     * the key, whatever the count.
     */
    public void setFailed(YoUser user) {
        String fullMobileString = WeiUtil.fullMobile(user);
        if (fullMobileString != null) {
            if (this.failedUsers.containsKey(fullMobileString)) {
                Integer countInteger = this.failedUsers.get(fullMobileString);
                countInteger++;
                this.failedUsers.put(fullMobileString, countInteger);
            } else {
                this.failedUsers.put(fullMobileString, 1);
            }
            this.notifyDataSetChanged();
        }

    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_CELL;
    }

    /**
     * Binds one row. On a fresh inflate it caches the child lookups in a ViewHolder stored as the
     * row's tag; on a recycled view it reads them back. It then resets the parts shared by every
     * row type and fills the rest by the row's type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        int type = this.getItemViewType(position);
        if (type == ITEM_CELL) {
            ViewHolder viewHolder;
            if (vi == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.contact_cell, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.front = (RelativeLayout) vi.findViewById(R.id.front);
                viewHolder.back = (RelativeLayout) vi.findViewById(R.id.back);
                viewHolder.mobileTv = (StyledTextView) vi.findViewById(R.id.mobileTv);
                viewHolder.menuPanel = (LinearLayout) vi.findViewById(R.id.menuPanel);
                viewHolder.cancelTv = (StyledTextView) vi.findViewById(R.id.cancelTv);
                viewHolder.deleteTv = (StyledTextView) vi.findViewById(R.id.deleteTv);
                viewHolder.msgText = (StyledEditText) vi.findViewById(R.id.msgText);
                viewHolder.blockTv = (StyledTextView) vi.findViewById(R.id.blockTv);
                viewHolder.titleV = (StyledEmojiTextView) vi.findViewById(R.id.headerText);
                viewHolder.realNameV = (StyledEmojiTextView) vi.findViewById(R.id.realNameTv);
                viewHolder.loadingV = (ProgressBar) vi.findViewById(R.id.loadingV);
                viewHolder.thumbnail = (RoundedImageView) vi.findViewById(R.id.thumbnail);
                viewHolder.rightCue = vi.findViewById(R.id.rightCue);
                viewHolder.leftCue = vi.findViewById(R.id.leftCue);
                vi.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) vi.getTag();
            }
            // A recycled view may still have its menu open and its cues showing from an earlier
            // row, so these are reset before each bind.
            viewHolder.menuPanel.setVisibility(View.GONE);
            // Registers this position's views for the swipe callbacks. These callbacks look views
            // up by position, not through the ListView.
            mRightRef.put(position, viewHolder.mobileTv);
            mLeftRef.put(position, viewHolder.menuPanel);
            mFrontView.put(position, viewHolder.front);
            mBackView.put(position, viewHolder.back);
            viewHolder.leftCue.setVisibility(View.GONE);
            viewHolder.rightCue.setVisibility(View.GONE);
            // Row color index is (position + 1) % 10. Position 0 uses entry 1, position 9 uses
            // entry 0 and position 10 uses entry 1 again.
            viewHolder.front.setBackgroundColor(Color
                    .parseColor(Constant.COLORLIST.get((position + 1) % 10)));
            // The front tag is cleared first so a recycled view never keeps the action of an
            // earlier row. Each branch below sets the tag that the click callback reads.
            viewHolder.front.setTag(null);
            viewHolder.front.setOnClickListener(this.callBackOnClickListener);
            Object current = mData.get(position);
            // Marker rows show a centred label and hide the thumbnail, message box and real name.
            // Their front tag is the marker constant itself, so a tap reports which action was
            // picked.
            if (current instanceof Integer) {
                switch ((Integer) current) {
                    case MainFragment.ACT_ADD_SERVICE: {
                        viewHolder.titleV.setGravity(Gravity.CENTER);
                        viewHolder.titleV.setVisibility(View.VISIBLE);
                        viewHolder.titleV.setText(mContext.getString(R.string.add_service));
                        viewHolder.realNameV.setVisibility(View.GONE);
                        viewHolder.front.setTag(MainFragment.ACT_ADD_SERVICE);
                        viewHolder.msgText.setVisibility(View.GONE);
                        viewHolder.thumbnail.setVisibility(View.GONE);
                    }
                        break;
                    case MainFragment.ACT_FIND_FRIEND:
                        viewHolder.titleV.setGravity(Gravity.CENTER);
                        viewHolder.titleV.setText(mContext.getResources().getText(R.string.find_friend));
                        viewHolder.realNameV.setVisibility(View.GONE);
                        viewHolder.titleV.setVisibility(View.VISIBLE);
                        viewHolder.front.setTag(MainFragment.ACT_FIND_FRIEND);
                        viewHolder.msgText.setVisibility(View.GONE);
                        viewHolder.thumbnail.setVisibility(View.GONE);
                        // Records where the find-friend row is bound, for getContactViewPos.
                        this.contactPos = position;
                        break;
                    case MainFragment.ACT_INVITE:
                        viewHolder.titleV.setGravity(Gravity.CENTER);
                        viewHolder.titleV.setText(mContext.getResources().getText(R.string.invite));
                        viewHolder.realNameV.setVisibility(View.GONE);
                        viewHolder.titleV.setVisibility(View.VISIBLE);
                        viewHolder.front.setTag(MainFragment.ACT_INVITE);
                        viewHolder.msgText.setVisibility(View.GONE);
                        viewHolder.thumbnail.setVisibility(View.GONE);
                        break;
                    case MainFragment.ACT_ADD:
                        viewHolder.titleV.setGravity(Gravity.CENTER);
                        viewHolder.titleV.setVisibility(View.VISIBLE);
                        viewHolder.titleV.setText(mContext.getResources().getString(R.string.add_frd));
                        viewHolder.realNameV.setVisibility(View.GONE);
                        viewHolder.front.setTag(MainFragment.ACT_ADD);
                        viewHolder.msgText.setVisibility(View.GONE);
                        viewHolder.thumbnail.setVisibility(View.GONE);
                        break;
                    case MainFragment.WEI_INDEX:
                        viewHolder.titleV.setGravity(Gravity.CENTER);
                        viewHolder.titleV.setVisibility(View.VISIBLE);
                        viewHolder.titleV.setText(mContext.getResources().getString(R.string.wei_service_index));
                        viewHolder.realNameV.setVisibility(View.GONE);
                        viewHolder.front.setTag(MainFragment.WEI_INDEX);
                        viewHolder.msgText.setVisibility(View.GONE);
                        viewHolder.thumbnail.setVisibility(View.GONE);
                        // Records where the WEI_INDEX row is bound, for getWeiIndexPos.
                        this.weiIndexPos = position;
                        break;

                    default:
                        break;
                }
                viewHolder.loadingV.setVisibility(View.GONE);
            } else if (current instanceof YoUser) {
                YoUser u = (YoUser) current;
                // Left cue gets the row color brightened and right cue gets it darkened, by
                // scaling the HSV value channel. A value of 0.5 becomes 0.7 on the left and 0.4 on
                // the right.
                int color = Color.parseColor(Constant.COLORLIST.get((position + 1) % 10));
                Color.colorToHSV(color, leftHSV);
                leftHSV[2] *= 1.4f; // value component
                Color.colorToHSV(color, rightHSV);
                rightHSV[2] *= 0.8f; // value component
                viewHolder.leftCue.setBackgroundColor(Color.HSVToColor(leftHSV));
                viewHolder.rightCue.setBackgroundColor(Color.HSVToColor(rightHSV));
                viewHolder.titleV.setGravity(Gravity.START);
                // Tag holds the user id and position joined by '#'. A user "u7" at row 3 gives
                // "u7#3".
                viewHolder.titleV.setTag(u.userId + "#" + position);
                viewHolder.msgText.setVisibility(View.GONE);
                viewHolder.front.setTag(MainFragment.ACT_WEI);
                // Text and tag are the country code and mobile joined by '-'. Code 44 and mobile
                // 1234 give "44-1234".
                viewHolder.mobileTv.setText(u.countryCode + "-" + u.mobile);
                viewHolder.mobileTv.setOnClickListener(this.callBackOnClickListener);
                viewHolder.mobileTv.setTag(u.countryCode + "-" + u.mobile);
                viewHolder.cancelTv.setOnClickListener(this.callBackOnClickListener);
                // The back-panel buttons carry the row position as their tag, so the callback can
                // find the item in mData.
                viewHolder.cancelTv.setTag(position);
                viewHolder.deleteTv.setText(mContext.getResources().getString(R.string.delete));
                viewHolder.deleteTv.setOnClickListener(this.callBackOnClickListener);
                viewHolder.deleteTv.setTag(position);
                viewHolder.blockTv.setVisibility(View.VISIBLE);
                viewHolder.blockTv.setOnClickListener(this.callBackOnClickListener);
                viewHolder.blockTv.setTag(position);
                if (u.profilePic != null) {
                    String path = OSSManager.getProfileUrl(u.profilePic);
                    this.mRequestBuilder.load(path).into(viewHolder.thumbnail);
                } else {
                    this.mRequestBuilder.load(imageUri).into(viewHolder.thumbnail);
                }
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
                // The hint is set only when the box is empty, so text already typed in a recycled
                // box is kept.
                if (viewHolder.msgText.getText().length() == 0)
                    viewHolder.msgText.setHint(R.string.msg);
                viewHolder.realNameV.setGravity(Gravity.START);
                if (viewHolder.loadingV != null) {
                    // Chooses the title by a fixed order: loading spinner, then send failure, then
                    // sent image, then no location, then completed with its share type, and last
                    // the user's name and real name. Only the first match is shown.
                    String fullMobileString = WeiUtil.fullMobile(u);
                    if (loadingUsers.containsKey(fullMobileString)) {
                        viewHolder.loadingV.setVisibility(View.VISIBLE);
                        viewHolder.titleV.setVisibility(View.GONE);
                        viewHolder.realNameV.setVisibility(View.GONE);
                    } else {
                        viewHolder.loadingV.setVisibility(View.GONE);
                        if (failedUsers.containsKey(fullMobileString)) {
                            viewHolder.titleV.setText(mContext.getResources().getString(R.string.send_fail));
                            // Removed as soon as it is shown, so the failure text shows on one
                            // bind only.
                            failedUsers.remove(fullMobileString);
                            viewHolder.titleV.setVisibility(View.VISIBLE);
                            viewHolder.realNameV.setVisibility(View.GONE);
                        } else if (mImageUser.contains(fullMobileString)) {
                            viewHolder.titleV.setText(mContext.getResources().getString(R.string.sent_img));
                            viewHolder.titleV.setVisibility(View.VISIBLE);
                            viewHolder.realNameV.setVisibility(View.GONE);
                        } else if (noLocationUser.containsKey(fullMobileString)) {
                            viewHolder.titleV.setText(mContext.getResources().getString(R.string.no_location));
                            noLocationUser.remove(fullMobileString);
                            viewHolder.titleV.setVisibility(View.VISIBLE);
                            viewHolder.realNameV.setVisibility(View.GONE);
                        } else if (completedUsers.containsKey(fullMobileString)) {
                            // The text is picked by the stored share type. A type that matches
                            // none of the four constants leaves the earlier title text in place.
                            if (shareType.get(fullMobileString) == MainFragment.SHARE_LOC) {
                                viewHolder.titleV.setText(mContext.getResources().getString(R.string.sent_loc));
                            } else if (shareType.get(fullMobileString) == MainFragment.SHARE_URL) {
                                viewHolder.titleV.setText(mContext.getResources().getString(R.string.sent_url));
                            } else if (shareType.get(fullMobileString) == MainFragment.SHARE_MSG) {
                                viewHolder.titleV.setText(mContext.getResources().getString(R.string.sent_msg));
                            } else if (shareType.get(fullMobileString) == MainFragment.SHARE_NULL) {
                                viewHolder.titleV.setText(mContext.getResources().getString(R.string.sent));
                            }
                            viewHolder.titleV.setVisibility(View.VISIBLE);
                            viewHolder.realNameV.setVisibility(View.GONE);
                        } else {
                            // A null name gives an empty title, so a recycled row never shows the
                            // name of an earlier user.
                            if (u.name != null) {
                                viewHolder.titleV.setText(u.name);
                            } else {
                                viewHolder.titleV.setText("");
                            }
                            viewHolder.titleV.setVisibility(View.VISIBLE);
                            if (u.realName != null && u.realName.length() > 0) {
                                viewHolder.realNameV.setText(u.realName);
                                viewHolder.realNameV.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.realNameV.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            } else if (current instanceof ServiceDbObj) {
                ServiceDbObj serviceObj = (ServiceDbObj) current;
                // A pending subscription request, keyed by sid through setIsLoadingService,
                // replaces the title with the spinner.
                if (this.loadingUsers.containsKey(serviceObj.sid)) {
                    viewHolder.loadingV.setVisibility(View.VISIBLE);
                    viewHolder.titleV.setVisibility(View.GONE);
                    viewHolder.realNameV.setVisibility(View.GONE);
                } else {
                    viewHolder.loadingV.setVisibility(View.GONE);
                    viewHolder.titleV.setVisibility(View.VISIBLE);
                }
                int color = Color.parseColor(Constant.COLORLIST.get((position + 1) % 10));
                Color.colorToHSV(color, leftHSV);
                leftHSV[2] *= 1.4f; // value component
                Color.colorToHSV(color, rightHSV);
                rightHSV[2] *= 0.8f; // value component
                viewHolder.leftCue.setBackgroundColor(Color.HSVToColor(leftHSV));
                viewHolder.rightCue.setBackgroundColor(Color.HSVToColor(rightHSV));
                viewHolder.titleV.setGravity(Gravity.START);
                viewHolder.titleV.setText(serviceObj.name);
                viewHolder.cancelTv.setOnClickListener(this.callBackOnClickListener);
                viewHolder.cancelTv.setTag(position);
                viewHolder.deleteTv.setOnClickListener(this.callBackOnClickListener);
                viewHolder.deleteTv.setTag(position);
                // The description shown in mobileTv is not clickable for services, unlike the
                // mobile number on user rows.
                viewHolder.mobileTv.setOnClickListener(null);
                if (serviceObj.isSubscribe) {
                    viewHolder.deleteTv.setText(mContext.getResources().getString(R.string.unsubscribe));
                } else {
                    viewHolder.deleteTv.setText(mContext.getResources().getString(R.string.subscribe));
                }
                // Services get no block action, so only cancel and subscribe or unsubscribe appear
                // in the back menu.
                viewHolder.blockTv.setVisibility(View.GONE);
                viewHolder.mobileTv.setText(serviceObj.description);
                viewHolder.realNameV.setVisibility(View.GONE);
                viewHolder.msgText.setVisibility(View.GONE);
                // The service with sid "0-0" gets the fixed tag 7101. Every other service row is
                // tagged with its position.
                if (serviceObj.sid.equals("0-0")) {
                    viewHolder.front.setTag(7101);
                } else {
                    viewHolder.front.setTag(position);
                }
                if (serviceObj.profilePic != null) {
                    String path = OSSManager.getProfileUrl(serviceObj.profilePic);
                    this.mRequestBuilder.load(path).into(viewHolder.thumbnail);
                } else {
                    this.mRequestBuilder.load(imageUri).into(viewHolder.thumbnail);
                }
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
            }
        }
        return vi;
    }

    @Override
    public void onOpened(int position, boolean toRight) {
        if (this.isUser(position) || this.isService(position)) {
            if (toRight) {
                mRightRef.get(position).setVisibility(View.GONE);
                mLeftRef.get(position).setVisibility(View.VISIBLE);
                mBackView.get(position).findViewById(R.id.menuPanel)
                        .setVisibility(View.VISIBLE);
            } else {
                mLeftRef.get(position).setVisibility(View.GONE);
                mRightRef.get(position).setVisibility(View.VISIBLE);
            }
        }
        for (int i = 0; i < mData.size(); ++i) {
            if (position != i) {
                try {
                    // closeAnimate is tried for every index, even ones not on screen. Any
                    // exception is dropped so the loop still reaches the rest.
                    mListView.closeAnimate(i);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onClosed(int position, boolean fromRight) {
        if (this.isUser(position) || this.isService(position)) {
            mBackView.get(position).setVisibility(View.GONE);
            mBackView.get(position).findViewById(R.id.menuPanel).setVisibility(View.GONE);
        }
    }

    @Override
    public void onListChanged() {

    }

    @Override
    public void onMove(int position, float x) {
        if (this.isUser(position) || this.isService(position)) {
            if (x > 0) {
                mRightRef.get(position).setVisibility(View.GONE);
                mLeftRef.get(position).setVisibility(View.VISIBLE);
                mBackView.get(position).findViewById(R.id.menuPanel)
                        .setVisibility(View.VISIBLE);
            } else if (x < 0) {
                mLeftRef.get(position).setVisibility(View.GONE);
                mRightRef.get(position).setVisibility(View.VISIBLE);
                mBackView.get(position).findViewById(R.id.menuPanel).setVisibility(View.GONE);
            } else {
                mLeftRef.get(position).setVisibility(View.GONE);
                mRightRef.get(position).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStartOpen(int position, int action, boolean right) {
        mBackView.get(position).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStartClose(int position, boolean right) {
    }

    @Override
    public void onClickFrontView(int position) {
        this.callback.onClick(mFrontView.get(position));
    }

    @Override
    public void onClickBackView(int position) {

    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {

    }

    /**
     * Only user and service rows can swipe; the marker rows are locked.
     */
    @Override
    public int onChangeSwipeMode(int position) {
        if (this.isUser(position) || this.isService(position)) {
            return SwipeListView.SWIPE_MODE_BOTH;
        } else {
            return SwipeListView.SWIPE_MODE_NONE;
        }
    }

    @Override
    public void onChoiceChanged(int position, boolean selected) {
    }

    @Override
    public void onChoiceStarted() {
    }

    @Override
    public void onChoiceEnded() {
    }

    @Override
    public void onFirstListItem() {
    }

    @Override
    public void onLastListItem() {
    }

    /**
     * Holds the child views found once per inflated row. It is kept as the row view's tag so a
     * recycled view needs no further findViewById calls.
     */
    public static class ViewHolder {
        StyledTextView mobileTv;
        LinearLayout menuPanel;
        StyledTextView cancelTv;
        StyledTextView deleteTv;
        StyledTextView blockTv;
        StyledEditText msgText;
        StyledEmojiTextView titleV;
        StyledEmojiTextView realNameV;
        ProgressBar loadingV;
        RoundedImageView thumbnail;
        RelativeLayout front;
        RelativeLayout back;
        View rightCue;
        View leftCue;
    }

    /**
     * The position must be inside mData, because mData.get throws otherwise.
     */
    private boolean isUser(int position) {
        return this.mData.get(position) instanceof YoUser;
    }

    private boolean isService(int position) {
        return this.mData.get(position) instanceof ServiceDbObj;
    }

}

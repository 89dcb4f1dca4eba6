/*
 * Turns a list of integer action codes from MenuFragment into the rows of a swipeable menu.
 * getView inflates a row or reuses one through ViewHolder, colors it by position from
 * Constant.COLORLIST, and picks the label and visible parts from the code. It stores the code in
 * the front view's tag so one shared click callback can tell rows apart. Clicks reach that
 * callback in two ways: directly through callBackOnClickListener, or through onClickFrontView,
 * which looks up the front view recorded for the position in mFrontView. Only the user row loads a
 * thumbnail with the Glide request builder. Of the swipe listener callbacks, only onClickFrontView
 * and onChangeSwipeMode do any work.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.DrawableRequestBuilder;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.peldevia.wei.R;
import com.peldevia.wei.manager.OSSManager;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.RoundedImageView;
import com.peldevia.wei.view.StyledEmojiTextView;
import com.peldevia.wei.view.StyledTextView;
import com.peldevia.wei.fragment.MenuFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MenuAdapter extends BaseAdapter implements SwipeListViewListener {
	/**
	 * Fetched again from the context each time a new row is inflated; no other method reads it.
	 */
	private LayoutInflater inflater;

    private Context mContext;
    /**
     * Action codes in display order. A code's index here is its row position, and the switch in
     * getView builds the row's content from the code.
     */
    private ArrayList<Integer> mData = new ArrayList<Integer>();
    private View.OnClickListener callback;
    /**
     * Front view last bound at each position, filled by getView and read by onClickFrontView.
     */
    private Map<Integer, View> mFrontView = new HashMap<Integer, View>();
    private DrawableRequestBuilder<String> mRequestBuilder;
    /**
     * Scratch value shared by the user and history cases of getView. It holds the row's base color
     * only until it is converted to HSV.
     */
    private int color;
    /**
     * Resource URI of the launcher icon, loaded as the user thumbnail when the user has no usable
     * profile picture id.
     */
    private String imageUri;
    private float[] leftHSV = new float[3];
    /**
     * Scratch HSV triple for the cue color. Color.colorToHSV overwrites all three entries before
     * each use, so rows can share it without clearing it.
     */
    private float[] rightHSV = new float[3];

	public MenuAdapter(Context context, View.OnClickListener callback, DrawableRequestBuilder<String> builder) {
        this.mContext = context;
        this.callback = callback;
        mRequestBuilder = builder;
        imageUri = Uri.parse("android.resource://"
                + mContext.getResources().getResourcePackageName(R.drawable.ic_launcher) + "/"
                + mContext.getResources().getResourceTypeName(R.drawable.ic_launcher) + "/"
                + mContext.getResources().getResourceEntryName(R.drawable.ic_launcher)).toString();
	}

    /**
     * Appends to the codes already held rather than replacing them, so rebuilding the menu needs
     * clearData first or every row appears twice.
     */
    public void addItemList(ArrayList<Integer> item) {
        mData.addAll(item);
        notifyDataSetChanged();
    }

    public void clearData() {
        mData.clear();
        notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, not the action code, so the same code can get a different id
		// after the list is rebuilt.
		return position;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View rowView = convertView;
 
        // Only a new row is inflated and wired. A recycled row brings its ViewHolder in its tag,
        // and the click listener set on its front view stays in place.
        if (rowView == null) {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.menu_cell, parent, false);
            // configure viewholder
            viewHolder = new ViewHolder();
            
            viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
            viewHolder.front.setOnClickListener(callBackOnClickListener);
            viewHolder.back = (RelativeLayout) rowView.findViewById(R.id.back);
            viewHolder.buttonPanel = (LinearLayout) rowView.findViewById(R.id.buttonPanel);
            viewHolder.mobileTv = (StyledTextView) rowView.findViewById(R.id.mobileTv);
            viewHolder.leftButton = (StyledTextView) rowView.findViewById(R.id.leftButton);
            viewHolder.rightButton = (StyledTextView) rowView.findViewById(R.id.rightButton);
            viewHolder.titleV = (StyledEmojiTextView) rowView.findViewById(R.id.headerText);
            viewHolder.realNameV = (StyledTextView) rowView.findViewById(R.id.realNameTv);
            viewHolder.thumbnail = (RoundedImageView) rowView.findViewById(R.id.thumbnail);
            viewHolder.rightCue = rowView.findViewById(R.id.rightCue);
            viewHolder.leftCue = rowView.findViewById(R.id.leftCue);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        
        // Rows cycle through the color list by position: position 13 uses entry 13 % 10 = 3. This
        // step and the resets after it run on every bind, so the tag and both cue views start
        // cleared before the switch sets them.
        viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position % 10)));
        viewHolder.front.setTag(null);
        // Overwrites whatever view was stored earlier for this position.
        mFrontView.put(position, viewHolder.front);
        viewHolder.leftCue.setVisibility(View.GONE);
        viewHolder.rightCue.setVisibility(View.GONE);
        // fill data
        switch(mData.get(position)) {
	        // The plain action rows share one shape: a centered title, with the real name,
	        // thumbnail and button panel hidden.
	        case MenuFragment.ACT_ADD:
	        	viewHolder.titleV.setText(mContext.getResources().getText(R.string.add_frd));
	        	viewHolder.titleV.setVisibility(View.VISIBLE);
	        	viewHolder.realNameV.setVisibility(View.GONE);
	        	viewHolder.front.setTag(MenuFragment.ACT_ADD);
	        	viewHolder.thumbnail.setVisibility(View.GONE);
	        	viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
	        	viewHolder.buttonPanel.setVisibility(View.GONE);
	        	break;
	        case MenuFragment.ACT_FIND:
	        	viewHolder.titleV.setText(mContext.getResources().getText(R.string.find_friend));
	        	viewHolder.titleV.setVisibility(View.VISIBLE);
	        	viewHolder.realNameV.setVisibility(View.GONE);
	        	viewHolder.front.setTag(MenuFragment.ACT_FIND);
	        	viewHolder.thumbnail.setVisibility(View.GONE);
	        	viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
	        	viewHolder.buttonPanel.setVisibility(View.GONE);
	        	break;
	        case MenuFragment.ACT_INVITE:
	        	viewHolder.titleV.setText(mContext.getResources().getText(R.string.invite));
	        	viewHolder.titleV.setVisibility(View.VISIBLE);
	        	viewHolder.realNameV.setVisibility(View.GONE);
	        	viewHolder.front.setTag(MenuFragment.ACT_INVITE);
	        	viewHolder.thumbnail.setVisibility(View.GONE);
	        	viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
	        	viewHolder.buttonPanel.setVisibility(View.GONE);
	        	break;
	        case MenuFragment.ACT_BLOCK:
	        	viewHolder.titleV.setText(mContext.getResources().getText(R.string.unblock));
	        	viewHolder.titleV.setVisibility(View.VISIBLE);
	        	viewHolder.realNameV.setVisibility(View.GONE);
	        	viewHolder.front.setTag(MenuFragment.ACT_BLOCK);
	        	viewHolder.thumbnail.setVisibility(View.GONE);
	        	viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
	        	viewHolder.buttonPanel.setVisibility(View.GONE);
	        	break;
	        case MenuFragment.ACT_SYS:
	        	viewHolder.titleV.setText(mContext.getResources().getText(R.string.system_setting));
	        	viewHolder.titleV.setVisibility(View.VISIBLE);
	        	viewHolder.realNameV.setVisibility(View.GONE);
	        	viewHolder.front.setTag(MenuFragment.ACT_SYS);
	        	viewHolder.thumbnail.setVisibility(View.GONE);
	        	viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
	        	viewHolder.buttonPanel.setVisibility(View.GONE);
	        	break;
	        case MenuFragment.ACT_EDIT:
	        	viewHolder.titleV.setText(mContext.getResources().getText(R.string.modify));
	        	viewHolder.titleV.setVisibility(View.VISIBLE);
	        	viewHolder.realNameV.setVisibility(View.GONE);
	        	viewHolder.front.setTag(MenuFragment.ACT_EDIT);
	        	viewHolder.thumbnail.setVisibility(View.GONE);
	        	viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
	        	viewHolder.buttonPanel.setVisibility(View.GONE);
	        	break;
	        case MenuFragment.ACT_FEEDBACK:
	        	viewHolder.titleV.setText(mContext.getResources().getText(R.string.feedback));
	        	viewHolder.titleV.setVisibility(View.VISIBLE);
	        	viewHolder.realNameV.setVisibility(View.GONE);
	        	viewHolder.front.setTag(MenuFragment.ACT_FEEDBACK);
	        	viewHolder.thumbnail.setVisibility(View.GONE);
	        	viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
	        	viewHolder.buttonPanel.setVisibility(View.GONE);
	        	break;
	        case MenuFragment.ACT_UG:
	        	viewHolder.titleV.setText(mContext.getResources().getText(R.string.user_guide));
	        	viewHolder.titleV.setVisibility(View.VISIBLE);
	        	viewHolder.realNameV.setVisibility(View.GONE);
	        	viewHolder.front.setTag(MenuFragment.ACT_UG);
	        	viewHolder.thumbnail.setVisibility(View.GONE);
	        	viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
	        	viewHolder.buttonPanel.setVisibility(View.GONE);
	        	break;
	        case MenuFragment.ACT_WHAT:
	        	viewHolder.titleV.setText(mContext.getResources().getText(R.string.what_is));
	        	viewHolder.titleV.setVisibility(View.VISIBLE);
	        	viewHolder.realNameV.setVisibility(View.GONE);
	        	viewHolder.front.setTag(MenuFragment.ACT_WHAT);
	        	viewHolder.thumbnail.setVisibility(View.GONE);
	        	viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
	        	viewHolder.buttonPanel.setVisibility(View.GONE);
	        	break;
	        case MenuFragment.ACT_USER:
                // The cue color is the row color darkened by multiplying its HSV value by 0.8, so
                // a value of 1.0 becomes 0.8 while hue and saturation stay the same.
                color = Color.parseColor(Constant.COLORLIST.get(position % 10));
                Color.colorToHSV(color, rightHSV);
                rightHSV[2] = rightHSV[2] * 0.8f;

                // Seeds the stored name from the logged-in user the first time the preference is
                // empty. The title then reads the name back from preferences, so a later change to
                // that preference shows on the next bind.
                if(WeiUtil.readPreferences(mContext, "USERNAME", "").equals("")) {
                    WeiUtil.savePreferences(mContext, "USERNAME", UserManager.getInstance(mContext).getUser().name);
                }
                viewHolder.titleV.setText(WeiUtil.readPreferences(mContext, "USERNAME", ""));
                viewHolder.mobileTv.setText(WeiUtil.readPreferences(mContext, "USERID", ""));
	        	viewHolder.titleV.setVisibility(View.VISIBLE);
	        	viewHolder.realNameV.setVisibility(View.GONE);
	        	viewHolder.front.setTag(MenuFragment.ACT_USER);
                // An id that is null, empty or the literal text "null" falls back to the launcher
                // icon URI.
                String imageId = UserManager.getInstance(mContext).getUser().profilePic;
                if (imageId != null
                    && !imageId.equals("")
                    && !imageId.equals("null")) {
                    // Glide's into() on an image view replaces any earlier request for that view,
                    // so a recycled row shows only the latest picture.
                    String path = OSSManager.getProfileUrl(imageId);
                    mRequestBuilder.load(path).into(viewHolder.thumbnail);
                } else {
                    mRequestBuilder.load(imageUri).into(viewHolder.thumbnail);
                }

	        	viewHolder.thumbnail.setVisibility(View.VISIBLE);
	        	viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
	        	viewHolder.buttonPanel.setVisibility(View.GONE);
                viewHolder.rightCue.setBackgroundColor(Color.HSVToColor(rightHSV));
	        	break;
            case MenuFragment.EDIT_PHONE:
                viewHolder.titleV.setText(mContext.getResources().getText(R.string.edit_phone_no));
                viewHolder.titleV.setVisibility(View.VISIBLE);
                viewHolder.realNameV.setVisibility(View.GONE);
                viewHolder.front.setTag(MenuFragment.EDIT_PHONE);
                viewHolder.thumbnail.setVisibility(View.GONE);
                viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                viewHolder.buttonPanel.setVisibility(View.GONE);
                break;
            case MenuFragment.ACT_COUNT:
                // The push count is read as text, defaulting to "0", and formatted into the count
                // string resource.
                String count = WeiUtil.readPreferences(mContext, "PUSHCOUNT", "0");
                viewHolder.titleV.setVisibility(View.VISIBLE);
                viewHolder.titleV.setText(mContext.getResources().getString(R.string.count, count));
                viewHolder.realNameV.setVisibility(View.GONE);
                viewHolder.front.setTag(MenuFragment.ACT_COUNT);
                viewHolder.thumbnail.setVisibility(View.GONE);
                viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                viewHolder.buttonPanel.setVisibility(View.GONE);
                break;
            case MenuFragment.ACT_DEV:
                viewHolder.titleV.setText(mContext.getResources().getText(R.string.developer));
                viewHolder.titleV.setVisibility(View.VISIBLE);
                viewHolder.realNameV.setVisibility(View.GONE);
                viewHolder.front.setTag(MenuFragment.ACT_DEV);
                viewHolder.thumbnail.setVisibility(View.GONE);
                viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
                viewHolder.buttonPanel.setVisibility(View.GONE);
                break;
            case MenuFragment.ACT_LOGOUT:
                viewHolder.titleV.setText(mContext.getResources().getText(R.string.logout));
                viewHolder.titleV.setVisibility(View.VISIBLE);
                viewHolder.realNameV.setVisibility(View.GONE);
                viewHolder.front.setTag(MenuFragment.ACT_LOGOUT);
                viewHolder.thumbnail.setVisibility(View.GONE);
                viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
                viewHolder.buttonPanel.setVisibility(View.GONE);
                break;
            case MenuFragment.ACT_HIST:
                // Same darkening as the user row: HSV value times 0.8.
                color = Color.parseColor(Constant.COLORLIST.get(position % 10));
                Color.colorToHSV(color, rightHSV);
                rightHSV[2] = rightHSV[2] * 0.8f;
                viewHolder.titleV.setText(mContext.getResources().getText(R.string.menu_history));
                viewHolder.titleV.setVisibility(View.VISIBLE);
                viewHolder.realNameV.setVisibility(View.GONE);
                viewHolder.front.setTag(MenuFragment.ACT_HIST);
                viewHolder.thumbnail.setVisibility(View.GONE);
                viewHolder.titleV.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
                // The history row shows the button panel behind it. The two buttons are tagged
                // ACT_HIST_SENT and ACT_HIST_LIKED, so the shared callback can tell them apart
                // from a front tap.
                viewHolder.buttonPanel.setVisibility(View.VISIBLE);
                // The button colors are offset from the row's position: at position 3 the right
                // button uses entry 5 and the left button uses entry 6.
                viewHolder.rightButton.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position + 2)));
                viewHolder.leftButton.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position + 3)));
                viewHolder.rightButton.setTag(MenuFragment.ACT_HIST_SENT);
                viewHolder.leftButton.setTag(MenuFragment.ACT_HIST_LIKED);
                viewHolder.rightButton.setOnClickListener(callBackOnClickListener);
                viewHolder.leftButton.setOnClickListener(callBackOnClickListener);
                viewHolder.back.setPadding(0,0,0,0);
                viewHolder.rightCue.setBackgroundColor(Color.HSVToColor(rightHSV));
	        default:
	        	break;
        }
 
        return rowView;
    }

    /**
     * Compares the code at pos with ACT_USER. The stored Integer is unboxed against the int
     * constant, so this compares values.
     */
    private boolean isUser(int pos) {
        if(mData.get(pos)==MenuFragment.ACT_USER) {
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isHistory(int pos) {
        if(mData.get(pos)==MenuFragment.ACT_HIST) {
            return true;
        }
        else {
            return false;
        }
    }
 
    /**
     * Caches a row's child views so that rebinding a recycled row needs no findViewById calls. One
     * instance lives in each row's tag.
     */
    public static class ViewHolder {
        RelativeLayout front;
        RelativeLayout back;
        LinearLayout buttonPanel;
        StyledTextView mobileTv;
        StyledTextView leftButton;
        StyledTextView rightButton;
        StyledEmojiTextView titleV;
        StyledTextView realNameV;
        RoundedImageView thumbnail;
        View rightCue;
        View leftCue;
    }
    
    /**
     * Forwards to the listener given at construction. For front views the clicked view's tag holds
     * the action code set in getView; for the history buttons it holds their own codes.
     */
    View.OnClickListener callBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callback.onClick(v);
		}
	};

	@Override
	public void onOpened(int position, boolean toRight) {
	}

    @Override
    public void onClosed(int position, boolean fromRight) {}

    @Override
    public void onListChanged() {

    }

    @Override
    public void onMove(int position, float x) {

    }

    @Override
    public void onStartOpen(int position, int action, boolean right) {

    }

    @Override
    public void onStartClose(int position, boolean right) {

    }

    /**
     * Hands the stored front view to the callback, so a tap the swipe list reports acts like a
     * click on that view. It passes null for a position getView has not yet bound.
     */
    @Override
    public void onClickFrontView(int position) {
        callback.onClick(mFrontView.get(position));
    }

    @Override
    public void onClickBackView(int position) {

    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {

    }

	/**
	 * Only the user and history rows can swipe (SWIPE_MODE_LEFT); every other row gets
	 * SWIPE_MODE_NONE.
	 */
	@Override
	public int onChangeSwipeMode(int position) {
    	if(isUser(position) || isHistory(position))
            return SwipeListView.SWIPE_MODE_LEFT;
        else
    		return SwipeListView.SWIPE_MODE_NONE;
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
}

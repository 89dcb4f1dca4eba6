/*
 * Loads the owner row, lets the user change nickname, photo, gender and age, and saves the result
 * on the server and then locally. Taps arrive through onClick with EditAdapter codes as view tags;
 * gender and age flip fields on owner directly, while a photo from the camera or gallery is copied
 * to an app file whose path is kept in imagePath. save checks the name, then either calls
 * updateProfile at once or first uploads the photo in the background with OSSManager and passes
 * the returned id on. On the server's reply the owner row takes the server's name, gender, age and
 * picture, is saved, and the screen pops back.
 */
package com.peldevia.wei.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.mobstat.StatService;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.peldevia.wei.AppController;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.EditAdapter;
import com.peldevia.wei.dao.YoUserDao;
import com.peldevia.wei.manager.OSSManager;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.FileUtils;
import com.peldevia.wei.util.WebServiceUtil;
import com.peldevia.wei.util.WeiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit my profile: nickname, photo (camera or album), gender and age toggles, save or back.
 * The rows are EditAdapter's codes; gender and age change the owner in memory until saved.
 */
public class EditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Row and button codes shared with EditAdapter; they come back to onClick as view tags.
     */
    public static final int EDIT_NICK = 3003;
    public static final int EDIT_GENDER = 3004;
    public static final int EDIT_AGE = 3006;
    public static final int EDIT_PHOTO = 3007;
    public static final int EDIT_GENDER_AGE = 3008;
    public static final int EDIT_ALBUM = 3009;
    public static final int EDIT_SAVE_BACK = 3010;
    public static final int EDIT_SAVE = 3011;
    public static final int EDIT_BACK = 3012;
    public static final int EDIT_TAKE = 3013;
    public static final int EDIT_SOUND_HINT = 3014;
    public static final int EDIT_NICK_HINT = 3015;

    View rootView;
    SwipeListView mListView;
    EditAdapter mAdapter;
    ArrayList<Integer> mDataList;
    ProgressDialog dialog;
    private DrawableRequestBuilder<String> requestBuilder;

    /**
     * The stored owner row; gender and age edits land on it at once but reach the database only
     * through the save in updateProfile.
     */
    YoUser owner;
    /**
     * Path of the copied photo, or null while no new photo has been chosen; save uses it to decide
     * whether to upload first.
     */
    String imagePath;
    /**
     * Gallery entry made for the capture; read on TAKE_PHOTO to copy it or to delete it.
     */
    Uri cameraUri;

    public static EditFragment newInstance() {
        EditFragment f = new EditFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        requestBuilder = Glide
                .with(this)
                .from(String.class)
                .centerCrop()
                .crossFade();

        rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        initViews();
        init();
        return rootView;
    }

    private void initViews() {
        mListView = ((SwipeListView) rootView.findViewById(R.id.splash_list));
    }

    private void init() {
        // The stored owner row is edited, not an unsaved copy that MainFragment may have set.
        for (YoUser user : YoUser.listAll(YoUser.class)) {
            // If several rows are marked owner, the last one listed wins; with none, owner stays
            // null.
            if (user.isOwner) owner = user;
        }
        UserManager.getInstance(getActivity()).setUser(owner);

        mDataList = new ArrayList();
        mDataList.add(EDIT_NICK);
        mDataList.add(EDIT_NICK_HINT);
        mDataList.add(EDIT_PHOTO);
        mDataList.add(EDIT_GENDER_AGE);
        mDataList.add(EDIT_SOUND_HINT);
        mDataList.add(EDIT_SAVE_BACK);
        mAdapter = new EditAdapter(getActivity(), this, requestBuilder);
        mAdapter.addItemList(mDataList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == null) return;
        int id = (Integer) v.getTag();
        switch (id) {
            case EDIT_TAKE:
                // The camera writes into a new gallery entry, which is copied on return.
                cameraUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                startActivityForResult(intent, TAKE_PHOTO);
                break;
            case EDIT_ALBUM:
                openImagePicker();
                break;
            case EDIT_GENDER:
                // Any value other than "M", including null, becomes "M"; "M" becomes "F".
                owner.gender = "M".equals(owner.gender) ? "F" : "M";
                mAdapter.notifyDataSetChanged();
                break;
            case EDIT_AGE:
                // Any value other than "ADULT", including null, becomes "ADULT"; "ADULT" becomes
                // "KID".
                owner.ageType = "ADULT".equals(owner.ageType) ? "KID" : "ADULT";
                mAdapter.notifyDataSetChanged();
                break;
            case EDIT_SAVE:
                save();
                break;
            case EDIT_BACK:
                hideKeyboard();
                // Back does not save; gender and age changes already made on owner stay in memory
                // only.
                popBack();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment started both intents itself, so their results arrive here with
        // BaseFragment's TAKE_PHOTO and PICK_IMAGE codes.
        if (resultCode != Activity.RESULT_OK) {
            // A cancelled capture deletes the empty gallery row made in onClick.
            if (requestCode == TAKE_PHOTO) getActivity().getContentResolver().delete(cameraUri, null, null);
            return;
        }
        try {
            // Camera results are read from cameraUri and gallery results from data; the copied
            // file then serves as the adapter's preview.
            imagePath = FileUtils.copyToAppFile(getActivity(), "profile_", requestCode == TAKE_PHOTO ? cameraUri : data.getData());
            mAdapter.setImagePath(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity().getApplicationContext(), R.string.fail_upload, Toast.LENGTH_LONG).show();
        }
    }

    private void save() {
        // An untouched field keeps the current name; the limit is 30 UTF-8 bytes, as at sign-up.
        String name = mAdapter.getRef().get(EDIT_NICK);
        // null means the nickname field was not edited.
        if (name == null) name = owner.name;
        try {
            byte[] utf8Bytes = name.getBytes("UTF-8");
            // Example: ten 3-byte CJK characters make 30 bytes and pass, eleven make 33 and are
            // refused; an empty name gives 0 bytes and is refused.
            if (utf8Bytes.length <= 0 || utf8Bytes.length > 30) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.alert_input_name, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.alert_input_name, Toast.LENGTH_LONG).show();
            return;
        }
        hideKeyboard();
        dialog = WeiUtil.createProgressDialog(getActivity());
        dialog.show();

        // Copied to a final local so the anonymous task below can use it.
        final String newName = name;
        if (imagePath == null) {
            updateProfile(newName, null);
            return;
        }
        // The new photo is uploaded first; its id becomes the profile picture.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Runs off the main thread; any exception turns into a null id.
                    return OSSManager.putImageObject(getActivity(), imagePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String imageId) {
                // A failed upload stops here: nothing is sent and imagePath is kept, so pressing
                // save again retries the upload.
                if (imageId == null) {
                    dialog.dismiss();
                    Toast.makeText(getActivity().getApplicationContext(), R.string.fail_upload, Toast.LENGTH_LONG).show();
                    return;
                }
                updateProfile(newName, imageId);
            }
        }.execute();
    }

    /**
     * Saves name, gender, age and (when given) the new picture on the server, then on the owner
     * row.
     */
    private void updateProfile(final String name, final String profilePic) {
        // The owner's server id forms the path, and the request is signed with the stored SESSION.
        String endpoint = "https://api.example/v1/users/" + owner.userId;
        StringRequest updateReq = new StringRequest(Request.Method.POST, endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                try {
                    YoUser u = YoUserDao.parseJsonObj(new JSONObject(response).getJSONObject("user"), null, getActivity());
                    // The local row takes the server's values rather than the typed ones.
                    owner.name = u.name;
                    owner.gender = u.gender;
                    owner.ageType = u.ageType;
                    owner.profilePic = u.profilePic;
                    owner.save();
                    UserManager.getInstance(getActivity()).setUser(owner);
                    WeiUtil.savePreferences(getActivity(), "USERNAME", owner.name);
                    // The screen closes only after the row is saved; a parse failure leaves it
                    // open with the dialog closed.
                    popBack();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toast.makeText(getActivity().getApplicationContext(), R.string.alert_network_acces, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap();
                params.put("name", name);
                // gender and ageType are read from owner when the request is sent, so they carry
                // the toggled values.
                params.put("gender", owner.gender);
                params.put("ageType", owner.ageType);
                // Without a new photo, profilePic is left out of the form.
                if (profilePic != null) params.put("profilePic", profilePic);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap();
                headers.put("X-MGIE-AUTHENTICATION", WeiUtil.readPreferences(getActivity(), "SESSION", ""));
                headers.put("X-MGIE-LOCALE", "" + getResources().getConfiguration().locale);
                return headers;
            }

            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };
        // One retry after a timeout, with the timeout kept the same (multiplier 1.0).
        updateReq.setRetryPolicy(new DefaultRetryPolicy(WebServiceUtil.NETWORK_TIMEOUT, 1, 1.0f));
        AppController.getInstance().addToAuthQueue(updateReq, "POST_REQ");
    }
}

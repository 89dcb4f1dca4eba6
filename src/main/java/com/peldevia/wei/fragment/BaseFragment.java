package com.peldevia.wei.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.peldevia.wei.R;
import com.peldevia.wei.util.WeiUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.ArrayList;

/**
 * Common base of the app's screens. It only uses the FragmentActivity it sits in, so it works in
 * BaseActivity and in ForwardActivity alike.
 */
public class BaseFragment extends Fragment {

    /**
     * Request codes of the photo intents; the result comes back to the fragment's
     * onActivityResult.
     */
    public static final int TAKE_PHOTO = 1;
    public static final int PICK_IMAGE = 2;

    // Built and shown by the subclasses (invite dialog).
    protected Dialog shareDialog;
    // WeChat handle; the subclass creates it from the stored WeiWeChatDb row before inviteFriend.
    protected IWXAPI api;
    // Coach-mark targets and their messages, cleared and refilled by the subclasses.
    protected ArrayList<View> targetList = new ArrayList<View>();
    protected ArrayList<Integer> ugMsgList = new ArrayList<Integer>();

    /**
     * Replaces this fragment's container with f, with the slide set BaseActivity.replaceFragment
     * uses when animate is set.
     */
    public void replaceFragment(Fragment f, boolean addToBackStack, boolean animate) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.slide_left_in,
                    R.anim.slide_left_out,
                    R.anim.slide_right_in,
                    R.anim.slide_right_out);
        }
        transaction.replace(getId(), f);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Same as replaceFragment, but the new screen comes up from the bottom.
     */
    public void replaceFragmentBottom(Fragment f, boolean addToBackStack) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_bottom_in,
                R.anim.slide_bottom_out,
                R.anim.slide_top_out,
                R.anim.slide_top_in);
        transaction.replace(getId(), f);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void popBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getActivity().getCurrentFocus();
        if (focus == null) focus = getView();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Plays the "sent" sound, under the same rule as the in-app popup sound: the INAPP preference
     * at its default and the ringer in normal mode.
     */
    public void playSuccessSound() {
        AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (WeiUtil.readPreferences(getActivity(), "INAPP", "INAPP_OFF").equals("INAPP_OFF")
                && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            MediaPlayer mMediaPlayer = MediaPlayer.create(getActivity(), R.raw.wei_m_k);
            if (mMediaPlayer != null) {
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mMediaPlayer.start();
            }
        }
    }

    /**
     * Sends the "title|description" invite as a WeChat web page to a chat, or to the timeline.
     * The field api must already be registered.
     */
    public void inviteFriend(String msg, boolean timeline, Context ctx) {
        String shareStr[] = msg.split("\\|", -1);

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.download-site.example/download?lang=" + WeiUtil.getLocale(ctx);
        WXMediaMessage wxMsg = new WXMediaMessage(webpage);
        wxMsg.title = shareStr[0];
        wxMsg.description = shareStr[1];
        wxMsg.thumbData = WeiUtil.bmpToByteArray(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_small), true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = WeiUtil.buildTransaction("webpage");
        req.message = wxMsg;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);

        shareDialog.dismiss();
    }

    /**
     * Opens the gallery; the chosen image's Uri comes back to onActivityResult with PICK_IMAGE.
     */
    public void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }
}

/*
 * Shows one page, numbered 1 to 6, of the user guide. newInstance stores the page number in the
 * arguments. onCreateView reads it, picks that page's image for the device country and animates
 * the touch button without end. Pages 1 to 5 slide the button sideways and page 6 pulses its size.
 * Each animator is kept in mAnims so onDestroyView can cancel it. On every page, tapping the
 * button marks the guide as read, starts BaseActivity and finishes the host activity.
 */
package com.peldevia.wei.fragment.guide;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.peldevia.wei.BaseActivity;
import com.peldevia.wei.R;
import com.peldevia.wei.util.WeiUtil;

import java.util.ArrayList;
import java.util.List;

public class UserGuideFragment extends Fragment {
    /**
     * Overwritten from the "page" argument in onCreateView before it is read, so the initial 1 is
     * never used.
     */
    private int mPage = 1;
    private Resources res;
    private ImageButton touchBtn;

    private ImageView userGuideImg;
    /** The endless button animations of this page's view, cancelled with it. */
    private final List<ValueAnimator> mAnims = new ArrayList<ValueAnimator>();

    /**
     * The page number travels in the arguments under "page", so it survives when the system
     * re-creates the fragment.
     */
    public static UserGuideFragment newInstance(int page) {
        UserGuideFragment f = new UserGuideFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the caller adds the returned view to the
        // container.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_user_guide,
                container, false);

        userGuideImg = (ImageView) rootView.findViewById(R.id.userGuideImg);

        res = getActivity().getResources();

        touchBtn = (ImageButton) rootView.findViewById(R.id.touchBtn);
        touchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The "user_guide" preference is saved before BaseActivity starts. Finishing the
                // activity takes the guide off the back stack.
                WeiUtil.savePreferences(getActivity(), "user_guide", "read");
                Intent intent = new Intent(getActivity(), BaseActivity.class);
                startActivity(intent);
                getActivity().finish();

            }
        });
        // Arguments without a "page" key give 0, which falls to the default case and leaves the
        // layout's image and button as inflated.
        mPage = getArguments().getInt("page");
        switch (mPage) {
            case 1:
                // Country codes are compared case-insensitively. tw and hk share one image set, cn
                // has its own, and any other code gets the en set.
                if (WeiUtil.getCountry(getActivity()).equalsIgnoreCase("tw")
                        || WeiUtil.getCountry(getActivity()).equalsIgnoreCase("hk")) {
                    userGuideImg.setImageResource(R.drawable.ug_p1_tw);
                } else if (WeiUtil.getCountry(getActivity()).equalsIgnoreCase("cn")) {
                    userGuideImg.setImageResource(R.drawable.ug_p1_cn);
                } else {
                    userGuideImg.setImageResource(R.drawable.ug_p1_en);
                }
                touchBtn.setVisibility(View.VISIBLE);
                // Moves translationX from 300 to -300 pixels over 1.5 s. RESTART then jumps the
                // button back to 300 for each repeat.
                ValueAnimator guideAnim = ObjectAnimator
                        .ofFloat(touchBtn, "translationX", 300, -300).setDuration(1500);
                guideAnim.setRepeatMode(ValueAnimator.RESTART);
                // The infinite animator runs until onDestroyView cancels it.
                guideAnim.setRepeatCount(ValueAnimator.INFINITE);
                guideAnim.start();
                mAnims.add(guideAnim);
                break;
            case 2:
                // Pages 2 to 5 repeat page 1's logic, with their own images and the same slide.
                if (WeiUtil.getCountry(getActivity()).equalsIgnoreCase("tw")
                        || WeiUtil.getCountry(getActivity()).equalsIgnoreCase("hk")) {
                    userGuideImg.setImageResource(R.drawable.ug_p2_tw);
                } else if (WeiUtil.getCountry(getActivity()).equalsIgnoreCase("cn")) {
                    userGuideImg.setImageResource(R.drawable.ug_p2_cn);
                } else {
                    userGuideImg.setImageResource(R.drawable.ug_p2_en);
                }
                touchBtn.setVisibility(View.VISIBLE);
                ValueAnimator guide2Anim = ObjectAnimator
                        .ofFloat(touchBtn, "translationX", 300, -300).setDuration(1500);
                guide2Anim.setRepeatMode(ValueAnimator.RESTART);
                guide2Anim.setRepeatCount(ValueAnimator.INFINITE);
                guide2Anim.start();
                mAnims.add(guide2Anim);
                break;
            case 3:
                if (WeiUtil.getCountry(getActivity()).equalsIgnoreCase("tw")
                        || WeiUtil.getCountry(getActivity()).equalsIgnoreCase("hk")) {
                    userGuideImg.setImageResource(R.drawable.ug_p3_tw);
                } else if (WeiUtil.getCountry(getActivity()).equalsIgnoreCase("cn")) {
                    userGuideImg.setImageResource(R.drawable.ug_p3_cn);
                } else {
                    userGuideImg.setImageResource(R.drawable.ug_p3_en);
                }
                touchBtn.setVisibility(View.VISIBLE);
                ValueAnimator guide3Anim = ObjectAnimator
                        .ofFloat(touchBtn, "translationX", 300, -300).setDuration(1500);
                guide3Anim.setRepeatMode(ValueAnimator.RESTART);
                guide3Anim.setRepeatCount(ValueAnimator.INFINITE);
                guide3Anim.start();
                mAnims.add(guide3Anim);
                break;
            case 4:
                if (WeiUtil.getCountry(getActivity()).equalsIgnoreCase("tw")
                        || WeiUtil.getCountry(getActivity()).equalsIgnoreCase("hk")) {
                    userGuideImg.setImageResource(R.drawable.ug_p4_tw);
                } else if (WeiUtil.getCountry(getActivity()).equalsIgnoreCase("cn")) {
                    userGuideImg.setImageResource(R.drawable.ug_p4_cn);
                } else {
                    userGuideImg.setImageResource(R.drawable.ug_p4_en);
                }
                touchBtn.setVisibility(View.VISIBLE);
                ValueAnimator guide4Anim = ObjectAnimator
                        .ofFloat(touchBtn, "translationX", 300, -300).setDuration(1500);
                guide4Anim.setRepeatMode(ValueAnimator.RESTART);
                guide4Anim.setRepeatCount(ValueAnimator.INFINITE);
                guide4Anim.start();
                mAnims.add(guide4Anim);
                break;
            case 5:
                if (WeiUtil.getCountry(getActivity()).equalsIgnoreCase("tw")
                        || WeiUtil.getCountry(getActivity()).equalsIgnoreCase("hk")) {
                    userGuideImg.setImageResource(R.drawable.ug_p5_tw);
                } else if (WeiUtil.getCountry(getActivity()).equalsIgnoreCase("cn")) {
                    userGuideImg.setImageResource(R.drawable.ug_p5_cn);
                } else {
                    userGuideImg.setImageResource(R.drawable.ug_p5_en);
                }
                touchBtn.setVisibility(View.VISIBLE);
                ValueAnimator guide5Anim = ObjectAnimator
                        .ofFloat(touchBtn, "translationX", 300, -300).setDuration(1500);
                guide5Anim.setRepeatMode(ValueAnimator.RESTART);
                guide5Anim.setRepeatCount(ValueAnimator.INFINITE);
                guide5Anim.start();
                mAnims.add(guide5Anim);
                break;
            case 6:
                if (WeiUtil.getCountry(getActivity()).equalsIgnoreCase("tw")
                        || WeiUtil.getCountry(getActivity()).equalsIgnoreCase("hk")) {
                    userGuideImg.setImageResource(R.drawable.ug_p6_tw);
                } else if (WeiUtil.getCountry(getActivity()).equalsIgnoreCase("cn")) {
                    userGuideImg.setImageResource(R.drawable.ug_p6_cn);
                } else {
                    userGuideImg.setImageResource(R.drawable.ug_p6_en);
                }
                touchBtn.setVisibility(View.VISIBLE);
                // Page 6 pulses instead. scaleX and scaleY each grow from 1 to 1.5 in 0.5 s and
                // run back under REVERSE, so one full pulse takes 1 s. Because both start together
                // with equal durations, they stay in step.
                ValueAnimator guide6AnimX = ObjectAnimator.ofFloat(touchBtn, "scaleX", 1, 1.5f)
                        .setDuration(500);
                guide6AnimX.setRepeatCount(ValueAnimator.INFINITE);
                guide6AnimX.setRepeatMode(ValueAnimator.REVERSE);
                guide6AnimX.start();
                mAnims.add(guide6AnimX);
                ValueAnimator guide6AnimY = ObjectAnimator.ofFloat(touchBtn, "scaleY", 1, 1.5f)
                        .setDuration(500);
                guide6AnimY.setRepeatCount(ValueAnimator.INFINITE);
                guide6AnimY.setRepeatMode(ValueAnimator.REVERSE);
                guide6AnimY.start();
                // Both scale animators are kept so onDestroyView cancels both.
                mAnims.add(guide6AnimY);
                break;
            default:
                break;
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops the infinite animators, which would otherwise keep animating touchBtn
        // after its view is gone. Clearing the list lets a re-created view start with only its own
        // animators.
        for (ValueAnimator anim : mAnims) anim.cancel();
        mAnims.clear();
    }
}

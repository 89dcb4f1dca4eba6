/*
 * Shows one image in a zoomable view with a loading spinner. Both factories store an image id and
 * a name as arguments. onCreateView inflates once, reads the arguments and binds views with
 * ButterKnife. onResume then loads the image with Glide each time the page resumes. The name
 * "imgpreview" means the id is itself a loadable source; otherwise OSSManager turns the id into a
 * URL, with a logo variant when the name equals the service_valley string.
 */
package com.peldevia.wei.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.peldevia.wei.R;
import com.peldevia.wei.manager.OSSManager;
import com.peldevia.wei.model.WeiHistoryDb;
import com.peldevia.wei.model.WeiLikeObj;
import com.peldevia.wei.view.ZoomableImageView;

import java.util.ArrayList;
import java.util.List;

public class ScreenSlidePageFragment extends BaseFragment {


    @InjectView(R.id.imageViewerIv)
    ZoomableImageView imageViewerIv;

    @InjectView(R.id.loadingIndicator)
    ProgressBar loadingIndicator;

    @InjectView(R.id.holder)
    RelativeLayout holder;

    private List<WeiLikeObj> annotationList = new ArrayList<>();
    private String mImageId, mName;
    private View rootView;

    public ScreenSlidePageFragment() {
    }

    /**
     * The image id is taken from the history row's shareContent.
     */
    public static ScreenSlidePageFragment newInstance(WeiHistoryDb obj) {
        ScreenSlidePageFragment f = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putString("iid", obj.shareContent);
        args.putString("name", obj.name);
        f.setArguments(args);
        return f;
    }

    public static ScreenSlidePageFragment newInstance(String imageId, String name) {
        ScreenSlidePageFragment f = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putString("iid", imageId);
        args.putString("name", name);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        // mName comes from the arguments and must be non-null here. For example, newInstance(url,
        // "imgpreview") loads url as given.
        if (mName.equals("imgpreview")) {
            Glide.with(this).load(mImageId).asBitmap()
                    .error(R.drawable.ic_launcher).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(300, 300) {
                @Override
                public void onResourceReady(Bitmap result, GlideAnimation glideAnimation) {
                    loadingIndicator.setVisibility(View.GONE);
                    imageViewerIv.setImageBitmap(result);
                    // Preview pages also pass a focus point of 0.5, 0.5, while the other branch
                    // sets only the 0.95 scale.
                    imageViewerIv.setZoom(0.95f, 0.5f, 0.5f);
                }
            });
        } else {
            String path;
            if(mName.equals(getActivity().getResources().getString(R.string.service_valley)))
                path = OSSManager.getImageUrlWithLogo(mImageId);
            else
                path = OSSManager.getImageUrl(mImageId);

            Glide.with(this).load(path).asBitmap()
                    .error(R.drawable.ic_launcher).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(300, 300) {
                @Override
                public void onResourceReady(Bitmap result, GlideAnimation glideAnimation) {
                    loadingIndicator.setVisibility(View.GONE);
                    imageViewerIv.setImageBitmap(result);
                    imageViewerIv.setZoom(0.95f);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cached view and fields survive between calls, so the arguments are read only the
        // first time.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            try {
                rootView = inflater.inflate(R.layout.fragment_screenslide, container, false);
                mImageId = getArguments().getString("iid");
                mName = getArguments().getString("name");
            } catch (InflateException e) {

            }
        }
        assert rootView != null;
        rootView.setWillNotDraw(false);
        setUserVisibleHint(true);
        // Injection runs on every call, including for a reused root, so the view fields are set
        // before onResume uses them.
        ButterKnife.inject(this, rootView);
        return rootView;
    }


}

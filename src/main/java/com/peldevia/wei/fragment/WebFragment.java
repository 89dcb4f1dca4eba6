/*
 * Shows a page in a WebView with a progress bar and, when a sender is given, a draggable avatar
 * that sends a message to that sender. newInstance packs the url and the optional sender fields
 * into the arguments. onCreateView binds the views and sets up the avatar, and onResume reads the
 * url, registers for back presses, configures the WebView and loads the page. Back presses walk
 * the WebView history first and then pop the fragment. EventManager's isWebView flag is set on
 * resume and cleared on pause or when the fragment pops.
 */
package com.peldevia.wei.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.Glide;
import com.peldevia.wei.R;
import com.peldevia.wei.manager.EventManager;
import com.peldevia.wei.manager.OSSManager;
import com.peldevia.wei.manager.PopupManager;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.WebServiceUtil;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.RoundedImageView;
import com.peldevia.wei.view.StyledTextView;

public class WebFragment extends BaseFragment implements EventManager.BackPressListener, RoundedImageView.WeiListener{

	private View rootView;

	@InjectView(R.id.progressBar)
	ProgressBar progressBar;
	@InjectView(R.id.webView)
	WebView webView;
    @InjectView(R.id.headerText)
    StyledTextView titleTv;
    @InjectView(R.id.userHead)
    RoundedImageView userHead;
    @InjectView(R.id.urlText)
    TextView urlText;

	// 属性
	private String mUrl;
    private String mSender;

	public static WebFragment newInstance(final String url) {
		WebFragment f = new WebFragment();

        Bundle args = new Bundle();
        args.putString("url", url);

        f.setArguments(args);

		return f;
	}

    /**
     * A null sender gives the same arguments as the one-argument factory, so no avatar is shown.
     */
    public static WebFragment newInstance(final String url, final YoUser sender) {
        WebFragment f = new WebFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        if ( sender != null ) {
            args.putString("profile", sender.profilePic);
            args.putString("userId", sender.userId);
        }
        f.setArguments(args);

        return f;
    }

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Because onResume reconfigures and loads the WebView, the page is reloaded each time the
		// fragment resumes.
		mUrl = getArguments().getString("url");
		EventManager.getInstance(getActivity()).setBackpressListener(this);
		EventManager.getInstance(getActivity()).isWebView = true;
		initViews();
		initEvents();
		init();
	}
	
	@Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
        EventManager.getInstance(getActivity()).isWebView = false;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_web, container, false);
		ButterKnife.inject(this, rootView);

        // userId exists only when a sender was passed, and mSender is set only here, so onWeiClick
        // can be reached only when a sender is present.
        if (getArguments().getString("userId") != null){
            userHead.setDraggable(true);
            userHead.setVisibility(View.VISIBLE);
            final String profile = OSSManager.getProfileUrl(getArguments().getString("profile"));
            // Glide shows a thumbnail at 10% size first, and the launcher icon if loading fails.
            Glide.with(this).load(profile).error(R.drawable.ic_launcher).thumbnail(0.1f).into(userHead);
            userHead.setWeiClickListener(this);
            mSender = getArguments().getString("userId");
        } else { // hide profile ring
            userHead.setVisibility(View.GONE);
        }

        setHasOptionsMenu(true);
		return rootView;
	}

    private void initViews(){
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link opens in this same WebView instead of leaving the app; returning true
                // tells the WebView that the load was handled.
                view.loadUrl(url);return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        webView.loadUrl(mUrl);
		// This chrome client replaces the plain one set above and drives the progress bar. The bar
		// is hidden once progress reaches 100 and is not shown again for later loads.
		webView.setWebChromeClient(new WebChromeClient() {
		    public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
		        if (progress == 100) {
		            progressBar.setVisibility(View.GONE);
		        }
		    }
		});
    }

	private void initEvents() {
	}

	private void init() {
        // Asset pages keep the title and hide the URL line; any other URL hides the title and
        // shows the address.
        if (!mUrl.startsWith("file:///android_asset/")){
            titleTv.setVisibility(View.GONE);
            urlText.setText(mUrl);
        } else{
            urlText.setVisibility(View.GONE);
        }
	}

	@Override
	public void interceptBackPress() {
		// History comes first; only when there is nothing to go back to is the flag cleared and
		// the fragment popped.
		if(webView.canGoBack()) webView.goBack();
		else {
			EventManager.getInstance(getActivity()).isWebView = false;
			popBack();
		}
	}

    @Override
    public void onWeiClick(final String msg) {
        // Sends msg to the sender in message share mode. Only onFinish gives feedback, a "sent"
        // popup; failure and a missing location do nothing.
        WebServiceUtil.sayWeiApiCall(mSender, new WeiUtil.SayWeiListener() {
            @Override
            public void onFinish() {
                PopupManager.getInstance(getActivity().getApplicationContext()).showPopup(true, getActivity().getApplicationContext().getResources().getString(R.string.sent), null, null);

            }

            @Override
            public void onNoLocation() {

            }

            @Override
            public void onFail() {

            }
        },msg, WeiUtil.SHAREMODE.MSG, true, getActivity());
    }
}

/*
 * Shows a paged, searchable list of services from the server. Every load calls
 * WebServiceUtil.getServiceIndex with the user id, keyword, page and pageSize, and every result
 * arrives in onGetResult, which appends it to the adapter. Resume, pull-to-refresh and a search
 * each reset page to 1 and clear the adapter before loading. When scrolling stops,
 * loadNextPageIfIdle requests the current page, guarded by isLoading. Clicks on a row either open
 * its greeting URL or toggle its subscription.
 */
package com.peldevia.wei.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.peldevia.wei.R;
import com.peldevia.wei.adapter.ServiceIndexAdapter;
import com.peldevia.wei.manager.LoadingManager;
import com.peldevia.wei.manager.UserManager;
import com.peldevia.wei.model.WeiServicePojo;
import com.peldevia.wei.util.ServiceUtil;
import com.peldevia.wei.util.WebServiceUtil;
import com.peldevia.wei.util.WeiUtil;
import com.peldevia.wei.view.StyledEditText;

import java.util.List;

public class WeiServiceIndexFragment extends BaseFragment implements WebServiceUtil.OnGetIndex,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    /**
     * The page number to request next. A fresh load resets it to 1, and onGetResult raises it only
     * when a whole page came back.
     */
    private int page = 1;
    /**
     * Items per request. It starts at 6 and becomes 20 once any search runs, and it stays 20 for
     * later refreshes, resumes and scroll loads.
     */
    private int pageSize = 6;
    /**
     * The search being shown, null for the whole list; every later page, refresh and resume load
     * asks for it, so a search keeps its results.
     */
    private String keyword;
    private ServiceIndexAdapter mAdapter;
    @InjectView(R.id.swipe_container)
    SwipeRefreshLayout swipeLayout;
    @InjectView(R.id.splash_list)
    SwipeListView mListView;
    @InjectView(R.id.searchText)
    StyledEditText searchText;
    /**
     * Survives view re-creation, so the layout is inflated only once per fragment instance.
     */
    private View rootView;
    private DrawableRequestBuilder<String> requestBuilder;
    /**
     * The last visible count and scroll state reported by the list, read together by
     * loadNextPageIfIdle.
     */
    private int currentVisibleItemCount;
    private int currentScrollState;
    /**
     * Set only by a scroll-triggered load and cleared in onGetResult, so it never blocks a
     * refresh, resume or search.
     */
    private boolean isLoading;
    private TextWatcher textWatcher;

    /**
     * Returns a new instance of this fragment.
     */
    public static WeiServiceIndexFragment newInstance() {
        // The arguments bundle stays empty because the fragment takes no parameters.
        WeiServiceIndexFragment f = new WeiServiceIndexFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses and resumes are reported in pairs to the Baidu statistics service.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        // This runs on every resume, and onCreateView may have built a new, empty adapter, so the
        // list loads again from page 1, as a refresh does.
        LoadingManager.getInstance(getActivity()).showLoading(null, true);
        page = 1;
        mAdapter.clearData();
        WebServiceUtil.getServiceIndex(getActivity(), UserManager.getInstance(getActivity())
                .getUser().userId, this, keyword, page, pageSize);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A reused rootView is detached from its old parent so the new container can add it.
        // Otherwise the Glide request builder is created and the layout is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            try {
                requestBuilder = Glide.with(this).from(String.class).centerCrop()
                        .crossFade();
                rootView = inflater.inflate(R.layout.fragment_index, container, false);
            } catch (InflateException e) {

            }
        }
        // Rebinds the fields on every creation, whether the view is new or reused.
        ButterKnife.inject(this, rootView);

        swipeLayout.setOnRefreshListener(this);

        // A new, empty adapter replaces the previous one on every view creation, and onResume then
        // refills it.
        mAdapter = new ServiceIndexAdapter(getActivity(), this, mListView, requestBuilder);
        mListView.setAdapter(mAdapter);
        mListView.setSwipeListViewListener(mAdapter);
        mListView.setItemsCanFocus(true);
        mListView.setOnScrollListener(this);
        // The keyboard's search action starts a new search for the box's text at 20 items a page.
        // It returns false for any other action, leaving that action to the default handling.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    page = 1;
                    pageSize = 20;
                    mAdapter.clearData();
                    keyword = v.getText().toString();
                    WebServiceUtil.getServiceIndex(getActivity(), UserManager
                            .getInstance(getActivity()).getUser().userId,
                            WeiServiceIndexFragment.this, keyword, page,
                            pageSize);
                    handled = true;
                }
                return handled;
            }
        });
        // The kept rootView keeps its field, so the watcher of an earlier view creation is removed
        // before the new one is added.
        if (textWatcher != null) searchText.removeTextChangedListener(textWatcher);
        textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Searches for the typed text as it changes; emptying the box leaves the list as
                // it is.
                if (s.length() > 0) {
                    page = 1;
                    pageSize = 20;
                    mAdapter.clearData();
                    keyword = s.toString();
                    WebServiceUtil.getServiceIndex(getActivity(), UserManager
                            .getInstance(getActivity()).getUser().userId,
                            WeiServiceIndexFragment.this, keyword, page, pageSize);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        };
        searchText.addTextChangedListener(textWatcher);
        return rootView;
    }

    /**
     * Rows carry their list position as an Integer tag, which indexes the adapter.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.front:
                // A front view without a tag does nothing. A service whose greetingUrl is null,
                // empty or only spaces opens nothing.
                if (v.getTag() != null) {
                    int idx = (Integer) v.getTag();
                    WeiServicePojo serviceCurrent = (WeiServicePojo) mAdapter.getItem(idx);
                    if (serviceCurrent.greetingUrl != null
                            && !serviceCurrent.greetingUrl.trim().equals("")) {
                        replaceFragment(WebFragment.newInstance(serviceCurrent.greetingUrl, null),
                                true, true);
                    }
                }
                break;
            case R.id.subscribeBtn:
                final int pos = (Integer) v.getTag();
                final WeiServicePojo current = (WeiServicePojo) mAdapter.getItem(pos);
                // The change is made on the server, in the adapter and in ServiceUtil together,
                // without waiting for the server. Subscribing also sends a userCallService in MSG
                // share mode.
                if (current.isSubscribed) {
                    WebServiceUtil.unsubscribeService(getActivity(), UserManager
                            .getInstance(getActivity()).getUser().userId, current.id);
                    mAdapter.setStatus(pos, false);
                    ServiceUtil.unsubscribeService(current);
                } else {
                    WebServiceUtil.subscribeService(getActivity(), UserManager
                            .getInstance(getActivity()).getUser().userId, current.id,
                            new WebServiceUtil.OnAddService() {

                                @Override
                                public void onAddService() {
                                }
                            });
                    WebServiceUtil.userCallService(getActivity(), UserManager
                            .getInstance(getActivity()).getUser().userId, current.id, null,
                            WeiUtil.SHAREMODE.MSG, null);
                    mAdapter.setStatus(pos, true);
                    ServiceUtil.subscribeService(current, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onGetResult(List<WeiServicePojo> list, int nextPage) {
        LoadingManager.getInstance(getActivity()).dismissLoading();
        mAdapter.addItemList(list);
        // A full page means more may follow, so the next request asks for the following page. For
        // example, with pageSize 6, a reply of 6 items moves page from 1 to 2, while a reply of 4
        // items leaves it at 1.
        if (pageSize == list.size()) {
            page++;
        }
        // Lets the next idle scroll start another load.
        isLoading = false;
    }

    @Override
    public void onRefresh() {
        // The refresh spinner is hidden at once rather than when data arrives. The reload keeps
        // the current keyword and pageSize.
        swipeLayout.setRefreshing(false);
        page = 1;
        mAdapter.clearData();
        WebServiceUtil.getServiceIndex(getActivity(), UserManager
                .getInstance(getActivity()).getUser().userId, this, keyword, page, pageSize);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.currentScrollState = scrollState;
        this.loadNextPageIfIdle();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Only the visible count is kept. Position and total are ignored, so a load is tried
        // whenever scrolling stops, wherever the list is.
        this.currentVisibleItemCount = visibleItemCount;
    }

    private void loadNextPageIfIdle() {
        // Loads only when some rows are on screen, the list is at rest and no scroll load is in
        // flight. It asks for the page that onGetResult last left in page.
        if (currentVisibleItemCount > 0
                && currentScrollState == SCROLL_STATE_IDLE && !isLoading) {
            isLoading = true;
            WebServiceUtil.getServiceIndex(getActivity(), UserManager
                    .getInstance(getActivity()).getUser().userId, this, keyword, page, pageSize);
        }
    }

}

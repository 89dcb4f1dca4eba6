/*
 * Shows the onboarding pages in a ViewPager backed by a FragmentPagerAdapter, which builds each
 * page on demand from its one-based number. Only the analytics lifecycle calls are added here;
 * leaving the guide is up to the pages.
 */
package com.peldevia.wei;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.baidu.mobstat.StatService;
import com.peldevia.wei.fragment.guide.UserGuideFragment;

/**
 * First-run tutorial: the six UserGuideFragment pages in a pager. A page's button marks the guide
 * as read and opens BaseActivity.
 */
public class GuideActivity extends FragmentActivity {

    /**
     * Pager positions 0 to 5 become pages 1 to 6.
     */
    private static final int PAGE_COUNT = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        ViewPager pager = (ViewPager) findViewById(R.id.guidePager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Pages are numbered from 1.
                return UserGuideFragment.newInstance(position + 1);
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });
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
}

/*
 * Shows a swipeable introduction of three slide layouts and then opens the main screen. onCreate
 * fixes the slide list, draws the dot indicator and attaches the inner pager adapter, which
 * inflates each slide when the pager asks for it. The page-change listener redraws the dots and
 * relabels the next button whenever the page changes. The next button moves forward one page and,
 * past the last slide, starts MainActivity and finishes this activity, as the skip button does at
 * once. slideLayouts is shared by the adapter, the listener and the click handler, so it is
 * assigned before any of them run.
 */
package com.syvemex.common.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvemex.common.R;

public class WelcomeActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private MyViewPagerAdapter pagerAdapter;
    private LinearLayout layoutDots;
    private TextView[] dotViews;
    private int[] slideLayouts;
    private Button skipButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the window and its views
        // are created.
        setTheme(R.style.IntroTheme);
        super.onCreate(savedInstanceState);

        // Content is laid out behind the status bar; with setStatusBarTransparent below, the
        // slides fill the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_welcome);

        viewPager = findViewById(R.id.view_pager);
        layoutDots = findViewById(R.id.layoutDots);
        skipButton = findViewById(R.id.btn_skip);
        nextButton = findViewById(R.id.btn_next);

        skipButton.setVisibility(View.GONE);

        // Its length sets the page count, the dot count and the last-page test, and updateDots on
        // the next line reads it, so this assignment must come first.
        slideLayouts = new int[] { R.layout.slide_screen2, R.layout.slide_screen3, R.layout.slide_screen4 };
        updateDots(0);

        setStatusBarTransparent();

        pagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        skipButton.setOnClickListener(this::onSkipClick);
        nextButton.setOnClickListener(this::onNextClick);
    }

    /**
     * Created as a field initializer when the activity is constructed; it reads slideLayouts and
     * the buttons only when a page is selected, by which time onCreate has set them.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateDots(position);

            // With three slides the last index is 2; only there does the button show the start
            // label.
            if (position == slideLayouts.length - 1) {
                nextButton.setText(getString(R.string.start));
                skipButton.setVisibility(View.GONE);
            } else {
                nextButton.setText(getString(R.string.next));
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Rebuilds every dot on each call instead of recoloring the old ones: it removes all views,
     * adds one bullet per slide, gives each the inactive color for the current position, then
     * gives the current dot the active color. Both color arrays are indexed by page position, so
     * each needs at least as many entries as there are slides.
     */
    private void updateDots(int position) {
        dotViews = new TextView[slideLayouts.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        layoutDots.removeAllViews();
        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = new TextView(this);
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(35);
            dotViews[i].setTextColor(colorsInactive[position]);
            layoutDots.addView(dotViews[i]);
        }

        // Guards the active-dot lookup when the slide list is empty.
        if (dotViews.length > 0)
            dotViews[position].setTextColor(colorsActive[position]);
    }

    /**
     * Returns an offset from the shown page; on page 1 with i = +1 it returns 2.
     */
    private int getItemIndex(int i) {
        return viewPager.getCurrentItem() + i;
    }

    private void onSkipClick(View view) {
        openMainScreen();
    }

    private void onNextClick(View view) {
        // With three slides, pressing next on page 2 gives 3, which fails the check below, so the
        // main screen opens.
        int current = getItemIndex(+1);
        if (current < slideLayouts.length) {
            viewPager.setCurrentItem(current);
        } else {
            openMainScreen();
        }
    }

    private void openMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the introduction from the back stack, so back does not return to it.
        finish();
    }

    private void setStatusBarTransparent() {
        Window window = getWindow();
        // This flag is needed for the status bar color set on the next line to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Supplies one page per entry of slideLayouts, inflating and attaching each view when the
     * pager requests it and detaching it when the pager drops it; the view itself serves as the
     * page key.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        public MyViewPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the view is added explicitly on the next line.
            View view = layoutInflater.inflate(slideLayouts[position], container, false);
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }
}

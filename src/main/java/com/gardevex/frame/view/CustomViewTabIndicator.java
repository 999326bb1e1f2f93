/*
 * A horizontally scrolling strip of tabs bound to a ViewPager. It creates one CustomIndicator per
 * adapter page, highlights the current tab with a background drawable and FocusedColor text, and
 * scrolls the selected tab toward the centre. setViewPager(ViewPager) must be called first: it
 * registers this view as the pager's page change listener and builds the tabs, and later calls
 * read mViewPager. Page events are handled here and then passed on to the listener given through
 * setOnPageChangeListener. Tapping a tab moves the pager, and the page selection that follows
 * restyles the tabs.
 */
package com.gardevex.frame.view;

import android.content.Context;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.gardevex.frame.R;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;
import com.viewpagerindicator.PageIndicator;

public class CustomViewTabIndicator extends HorizontalScrollView implements PageIndicator {
	public int getFocusedColor() {
		return FocusedColor;
	}

	public void setFocusedColor(int focusedColor) {
		FocusedColor = focusedColor;
	}

	private ViewPager.OnPageChangeListener mListener;
	private ViewPager mViewPager;
	private Runnable mTabSelector;
	private LinearLayout mTabLayout;
	private int mMaxTabWidth;
	/**
	 * A colour value, not a resource id, used for the selected tab's text; it stays 0 until set.
	 */
	public int FocusedColor;

	public CustomViewTabIndicator(Context context) {
		this(context, null);
	}

	public CustomViewTabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		setHorizontalScrollBarEnabled(false);
		mTabLayout = new LinearLayout(context);
		// The tab row is the scroll view's only child; wrap-content width lets it grow wider than
		// the strip.
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
		// Filling the viewport only for an exact width makes the weighted tabs stretch to fill the
		// strip.
		setFillViewport(lockedExpanded);

		final int childCount = mTabLayout.getChildCount();
		// With a 1000 px width, three or more tabs give 400 and two tabs give 500; a single tab or
		// an unspecified width mode gives -1.
		if (childCount > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
			if (childCount > 2) {
				mMaxTabWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4f);
			} else {
				mMaxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
			}
		} else {
			mMaxTabWidth = -1;
		}
	}

	public void setViewPager(ViewPager viewPager, int initialPosition) {
	}

	public void setViewPager(ViewPager viewPager) {
		if (mViewPager == viewPager) {
			return;
		}
		// Clearing the old pager's listener stops it from driving this strip; the new pager must
		// already have an adapter.
		if (mViewPager != null) {
			mViewPager.setOnPageChangeListener(null);
		}
		final PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null) {
			throw new IllegalStateException("ViewPager nend an adpater ");
		}
		mViewPager = viewPager;
		viewPager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final CustomIndicator customIndicator = (CustomIndicator) v;
			final int oldSelected = mViewPager.getCurrentItem();
			final int newSelected = customIndicator.getIndex();
			mViewPager.setCurrentItem(newSelected);
			// Tapping the tab that is already selected changes no page, so it keeps its style.
			if (oldSelected != newSelected) {
				// Child index equals page index because addTab adds tabs in page order.
				CustomIndicator oldview = (CustomIndicator) mTabLayout.getChildAt(oldSelected);
				oldview.setBackgroundResource(android.R.color.transparent);
				oldview.setTextColor(getContext().getResources().getColor(android.R.color.white));
			}
		}
	};

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		// The adapter must be a FragmentStatePagerAdapter, or the cast throws ClassCastException.
		// All tabs are rebuilt from scratch.
		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
		final int counts = adapter.getCount();

		for (int i = 0; i < counts; i++) {
			CustomIndicator view = new CustomIndicator(getContext());
			addTab(view, adapter.getPageTitle(i), i);
		}

		requestLayout();

	}

	private void addTab(CustomIndicator tab, CharSequence text, int index) {
		LogUtil.Debug("pageTitle===" + text);
		tab.setFocusable(true);
		int padding = ToolsUtil.dip2px(getContext(), 6);
		tab.setPadding(padding, padding / 4, padding, padding / 4);

		tab.mIndex = index;
		tab.setText(text);
		tab.setGravity(Gravity.CENTER);
		tab.setTag(index);
		tab.setTextColor(getContext().getResources().getColor(android.R.color.white));
		tab.setOnClickListener(mTabClickListener);
		tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ToolsUtil.dip2px(getContext(), 72

		)));
		// These weighted params, zero width and weight 1, replace those set just above, so tabs
		// share the width equally.
		mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
		// After each tab is added, the tab at the current page is styled as selected. Until that
		// tab exists, getChildAt returns null and the catch swallows the resulting exception.
		CustomIndicator currentTab = (CustomIndicator) mTabLayout.getChildAt(mViewPager.getCurrentItem());

		try {
			currentTab.setBackgroundResource(R.drawable.custom_tab_indicator_bg);
			currentTab.setTextColor(getFocusedColor());
		} catch (Exception e) {
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {// 滑动页卡
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
		CustomIndicator view = (CustomIndicator) mTabLayout.getChildAt(mViewPager.getCurrentItem());

		view.setBackgroundResource(R.drawable.custom_tab_indicator_bg);
		view.setTextColor(getFocusedColor());
		// Only the tabs at plus and minus one are reset. After a jump from 0 to 3, tab 0 loses its
		// highlight only through the click listener.
		if (mViewPager.getCurrentItem() - 1 >= 0) {
			CustomIndicator prevTab = (CustomIndicator) mTabLayout.getChildAt(mViewPager.getCurrentItem() - 1);
			prevTab.setBackgroundResource(android.R.color.transparent);
			prevTab.setTextColor(getContext().getResources().getColor(android.R.color.white));
		}
		if (mViewPager.getCurrentItem() + 1 <= mViewPager.getAdapter().getCount() - 1) {
			CustomIndicator nextTab = (CustomIndicator) mTabLayout.getChildAt(mViewPager.getCurrentItem() + 1);
			nextTab.setBackgroundResource(android.R.color.transparent);
			nextTab.setTextColor(getContext().getResources().getColor(android.R.color.white));
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager != null) {

		}
		mViewPager.setCurrentItem(item);
		final int tabCount = mTabLayout.getChildCount();
		// Scrolls only when a tab index equals item; an out-of-range item scrolls nothing.
		for (int i = 0; i < tabCount; i++) {
			final View child = mTabLayout.getChildAt(i);
			final boolean isSelected = i == item;
			if (isSelected) {
				animateToTab(item);
				LogUtil.Debug("当前===" + isSelected + "===" + mViewPager.getCurrentItem());
			}
		}
	}

	private void animateToTab(final int position) {
		final View tabView = mTabLayout.getChildAt(position);
		if (mTabSelector != null) {
			// Cancelling the pending runnable means only the latest position is scrolled to.
			removeCallbacks(mTabSelector);
		}
		mTabSelector = new Runnable() {

			@Override
			public void run() {
				// Posting defers this until after layout, when widths are known. A tab at left 600
				// and width 200 in a 1000 px strip scrolls to 600 - 400 = 200, which centres it.
				final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
				mTabSelector = null;

			}
		};
		post(mTabSelector);
	}

}

/*
 * Keeps action bar tabs and pager pages in step. Each addTab tags the tab with its page index and
 * adds the matching page. Swiping selects the tab, and selecting a tab moves the pager unless it
 * is already on that page, so the two updates do not keep triggering each other.
 */
package se.bradavo.fovea.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Pager adapter on the activity's fragment manager whose pages follow the action bar's tabs, and
 * the tabs the pages.
 */
public class TabsAdapter extends FragmentAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	private final ActionBar actionBar;
	private final ViewPager viewPager;

	public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
		super(activity, activity.getSupportFragmentManager(), pager);
		actionBar = activity.getSupportActionBar();
		viewPager = pager;
		// Swipes are reported here so that the action bar can follow the pager.
		viewPager.setOnPageChangeListener(this);
	}

	public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
		// The tag is read before addFragment raises getCount, so it equals the new page's index.
		// For example, the first tab gets tag 0 and the third gets tag 2.
		tab.setTag(getCount());
		tab.setTabListener(this);
		addFragment(clss, args);
		actionBar.addTab(tab);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		// Selecting the tab calls onTabSelected in turn. The current-item check there stops the
		// pager from being set a second time.
		actionBar.setSelectedNavigationItem(position);
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Object position = tab.getTag();
		// Tabs added without addTab have no tag and are ignored.
		if (position != null && viewPager.getCurrentItem() != (Integer) position) {
			viewPager.setCurrentItem((Integer) position);
		}
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}

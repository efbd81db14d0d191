/*
 * Keeps pages as pairs of fragment class and arguments and builds a new fragment for a page only
 * when the pager asks for one. The public constructor places the pages on the parent fragment's
 * child fragment manager. The protected constructor accepts any fragment manager, and TabsAdapter
 * uses it for the activity's manager. The adapter attaches itself to the pager when it is
 * constructed.
 */
package se.bradavo.fovea.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Pager adapter for pages nested in a parent fragment, on its child fragment manager.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

	private final Context context;
	/**
	 * classes and arguments are parallel lists: index i in each describes page i.
	 */
	private final ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
	private final ArrayList<Bundle> arguments = new ArrayList<Bundle>();

	public FragmentAdapter(SherlockFragmentActivity activity, Fragment parent, ViewPager pager) {
		// Using the child fragment manager keeps the pages tied to the parent fragment's lifecycle
		// rather than to the activity's.
		this(activity, parent.getChildFragmentManager(), pager);
	}

	protected FragmentAdapter(Context context, FragmentManager fragmentManager, ViewPager pager) {
		super(fragmentManager);
		this.context = context;
		// The pager gets the adapter before any page exists. Each addFragment then calls
		// notifyDataSetChanged so the pager picks up the new page.
		pager.setAdapter(this);
	}

	public void addFragment(Class<?> clss, Bundle args) {
		classes.add(clss);
		arguments.add(args);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return classes.size();
	}

	@Override
	public Fragment getItem(int position) {
		// A new instance is created from the class name with that page's arguments.
		// FragmentPagerAdapter calls getItem only when its manager has no fragment for that
		// position yet.
		return Fragment.instantiate(context, classes.get(position).getName(), arguments.get(position));
	}
}

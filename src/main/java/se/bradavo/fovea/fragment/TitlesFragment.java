/*
 * Builds the main tabbed screen: a pager whose pages are driven by action bar tabs through the
 * shared static TabsAdapter. On tablets it uses two tabs, FragmentWrapper and
 * FavoritesFragmentTablet, and keeps the view below the action bar with a layout listener. On
 * phones it uses three tabs: catalogs, favorites and info. The remaining public methods let the
 * host activity reach the tab fragments by their pager tags and reset the tablet content pane.
 * These calls work only after onActivityCreated has set mViewPager.
 */
package se.bradavo.fovea.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

import se.bradavo.fovea.App;
import se.bradavo.fovea.R;
import se.bradavo.fovea.adapter.TabsAdapter;
import se.bradavo.fovea.fragment.tablet.FavoritesFragmentTablet;
import se.bradavo.fovea.fragment.tablet.TabletShowContentFragment;
import se.bradavo.fovea.view.ACCustomViewPager;

public class TitlesFragment extends SherlockFragment {
    
	private ACCustomViewPager mViewPager;
	private int lastPosition;
	/**
	 * The adapter is static, so creating a new TitlesFragment replaces the one every instance
	 * sees.
	 */
	static TabsAdapter mTabsAdapter;
	View layout;
	
    public TitlesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
    	layout = inflater.inflate(R.layout.titles_main_view, container, false);
    	return layout;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	setRetainInstance(false);
    	mViewPager = (ACCustomViewPager) layout.findViewById(R.id.pager);
    	// Two pages are kept alive on each side of the current one, so every tab's fragment stays
    	// created with both the two-tab and three-tab setups.
    	mViewPager.setOffscreenPageLimit(2);
    	
    	if (savedInstanceState != null) {
    		lastPosition = savedInstanceState.getInt("lastPosition");
    	}
    	// The tab set is chosen once per activity creation, from App's tablet check.
    	if (App.getInstance().isOnTablet()) {
    		prepareContentOnTablet();
    	} else {
    		prepareContent();
    	}
    }
    
	public void prepareContentOnTablet() {
    	final ActionBar actionBar = getSherlockActivity().getSupportActionBar();
    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    	mTabsAdapter = new TabsAdapter(getSherlockActivity(), mViewPager);
    	
    	mViewPager.setPagingEnabled(false);
    	
    	// Tab 0 on tablets is the wrapper, which is what the tag lookups for index 0 below cast
    	// to.
    	mTabsAdapter.addTab(actionBar.newTab().setText(R.string.tab_one_title),
    	FragmentWrapper.class, null);
    	Bundle favBundle = new Bundle();
    	
    	mTabsAdapter.addTab(actionBar.newTab().setText(R.string.tab_two_title),
    			FavoritesFragmentTablet.class, favBundle);
    	mViewPager.setCurrentItem(0, false);
    	// The listener is added to this fragment's root view and runs on every global layout pass.
    	ViewTreeObserver vto = getView().getViewTreeObserver(); 
    	vto.addOnGlobalLayoutListener(layoutListener);
    }
	
	// Keeps the view below the action bar, or at the top when the bar is hidden
	ViewTreeObserver.OnGlobalLayoutListener layoutListener = 
		new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// The top margin is the action bar height while the bar shows and 0 while it is
			// hidden, and is set only when it differs, since each change asks for another layout
			// pass. The root's layout params must be LinearLayout.LayoutParams or the cast throws.
			int height = getSherlockActivity().getSupportActionBar().isShowing() ? getSherlockActivity().getSupportActionBar().getHeight() : 0;
			View theView = TitlesFragment.this.getView();
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)theView.getLayoutParams();
			if (layoutParams.topMargin != height) {
				layoutParams.topMargin = height;
				theView.setLayoutParams(layoutParams);
			}
		}
    };
	
	public void prepareContent() {
		
    	final ActionBar actionBar = getSherlockActivity().getSupportActionBar();
    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    	mTabsAdapter = new TabsAdapter(getSherlockActivity(), mViewPager);
    	mTabsAdapter.addTab(actionBar.newTab().setText(R.string.tab_one_title),
    	CatalogsFragment.class, null);
    	mTabsAdapter.addTab(actionBar.newTab().setText(R.string.tab_two_title),
    			FavoritesFragment.class, null);
    	mTabsAdapter.addTab(actionBar.newTab().setText(R.string.tab_three_title),
    			InfoFragment.class, null);
    	mViewPager.setCurrentItem(0, false);
    }
	
	public void updateSelectedImage(int position) {
		// The tag has the form "android:switcher:<pager id>:<index>". Index 0 is a FragmentWrapper
		// only with the tablet tabs, so this cast holds only there; on phones tab 0 is
		// CatalogsFragment.
		FragmentWrapper fw = (FragmentWrapper)getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:"+mViewPager.getId()+":0");
		fw.updateSelectedImage(position);
	}
	
	public void refreshFavorites() {
    	// Index 1 is a FavoritesFragmentTablet only with the tablet tabs.
    	FavoritesFragmentTablet ff = (FavoritesFragmentTablet)getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:"+mViewPager.getId()+":1");
    	ff.refreshFavorites();
	}
	
	public void search(String searchText) {
		FragmentWrapper fw = (FragmentWrapper)getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:"+mViewPager.getId()+":0");
		fw.search(searchText);
    	// The search results show in tab 0, so the pager jumps there without animation.
    	mViewPager.setCurrentItem(0, false);
	}
	
	public void goUpInHierarchy() {
		if (App.getInstance().isOnTablet()) {
			TabletShowContentFragment frag1 = (TabletShowContentFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.tablet_content_frag);
			frag1.reset();
		}
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		// A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, removing all
		// content pushed by FragmentWrapper.switchContent; this pop runs asynchronously.
		getSherlockActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    	mViewPager.setCurrentItem(0, false);
	}
	
	public void resetContent() {
		// R.id.tablet_content_frag must hold a TabletShowContentFragment, which only the tablet
		// layout is assumed to provide.
		TabletShowContentFragment frag1 = (TabletShowContentFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.tablet_content_frag);
		frag1.reset();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// lastPosition is written here and read back in onActivityCreated.
		outState.putInt("lastPosition", lastPosition);
		super.onSaveInstanceState(outState);
	}

	public ACCustomViewPager getPager() {
		// Null until onActivityCreated has run.
		return mViewPager;
	}

	public void switchContent(Fragment f) {
		FragmentWrapper fw = (FragmentWrapper)getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:"+mViewPager.getId()+":0");
		fw.switchContent(f);
	}
	
}

/*
 * Hosts three child pages in a pager (the catalog list, the school grades and the associated
 * images) and forwards calls from the host to the grades page. currentFragment tracks which page
 * is selected. It starts at -1, is set in onActivityCreated, is saved with the instance state and
 * is restored to reselect the page. Each forwarding method finds the grades page by its pager tag,
 * so it needs onActivityCreated to have run and that page to exist.
 */
package se.bradavo.fovea.fragment.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import se.bradavo.fovea.R;
import se.bradavo.fovea.adapter.FragmentAdapter;
import se.bradavo.fovea.fragment.CatalogsFragment;
import se.bradavo.fovea.view.ACCustomViewPager;

public class SchoolCatalogOverviewFragment extends SherlockFragment {
	 ACCustomViewPager mViewPager;
	 FragmentAdapter mFragmentAdapter;
	 View layout;

	 /**
	  * -1 means no page is selected yet. onActivityCreated sets it to 0 or to the saved value, and
	  * switchFragment, updateContent and search change it later.
	  */
	 private int currentFragment = -1;
	 
	 public SchoolCatalogOverviewFragment() {
	 }

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 layout = inflater.inflate(R.layout.school_catalog_overview_main_view, container, false);
		 return layout;
	 }
	 
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
		 super.onActivityCreated(savedInstanceState);
		 // Unlike the other tablet fragments, this one is not retained, so the pager and its
		 // adapter are rebuilt after a configuration change.
		 setRetainInstance(false);

		 mViewPager = (ACCustomViewPager) layout.findViewById(R.id.school_catalog_overview_pager);
		 mViewPager.setPagingEnabled(false);
		 // With three pages, a limit of 3 keeps every page alive, so the grades page found by tag
		 // in the methods below stays attached while another page is shown.
		 mViewPager.setOffscreenPageLimit(3);
		 mFragmentAdapter = new FragmentAdapter(getSherlockActivity(), this, mViewPager);

		 // The order of these calls sets the page positions: 0 for catalogs, 1 for grades, 2 for
		 // associated images. The tag lookups below depend on the grades page being at position 1.
		 mFragmentAdapter.addFragment(CatalogsFragment.class, null);
		 mFragmentAdapter.addFragment(SchoolGradeFragmentTablet.class, null);
		 mFragmentAdapter.addFragment(AssociatedImagesFragmentTablet.class, null);
		 
		 // On a restore the saved page is reselected; getInt returns 0 if the key is absent.
		 if(savedInstanceState != null){
			currentFragment = savedInstanceState.getInt("currentFragment");
			mViewPager.setCurrentItem(currentFragment);			 
		 } else{
			 mViewPager.setCurrentItem(0);
			 currentFragment = 0;
		 }
	 }

	 public void reset(boolean fromBackButton) {
		 // Does nothing before onActivityCreated has created the pager.
		 if(mViewPager != null){
			 // The tag has the form android:switcher:<pager id>:<position>, so position 1 names
			 // the grades page.
			 SchoolGradeFragmentTablet fragment = (SchoolGradeFragmentTablet) getChildFragmentManager()
					 .findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + 1);
			 fragment.reset(fromBackButton);
		 }
	 }

	 public void updateContent(int index) {
		 SchoolGradeFragmentTablet fragment = (SchoolGradeFragmentTablet) getChildFragmentManager()
				 .findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + 1);
		 // The grades page is filled before the pager moves to it.
		 fragment.updateContent(index, false);
		 mViewPager.setCurrentItem(1);
		 currentFragment = 1;
	 }

	 public void updateSelectedImage(int index) {
		 SchoolGradeFragmentTablet fragment = (SchoolGradeFragmentTablet) getChildFragmentManager()
				 .findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + 1);
		 fragment.updateSelectedImage(index);
	 }

	 public void search(String query) {
		 SchoolGradeFragmentTablet fragment = (SchoolGradeFragmentTablet) getChildFragmentManager()
				 .findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + 1);
		 // currentFragment still holds the page from before the search when it is passed on, and
		 // is set to 1 only afterward. For example, a search started from the images page passes
		 // 2.
		 mViewPager.setCurrentItem(1);
		 fragment.updateContentFromSearch(query, currentFragment);
		 currentFragment = 1;
	 }
	 
	 public boolean fromSearch(){
		 SchoolGradeFragmentTablet fragment = (SchoolGradeFragmentTablet) getChildFragmentManager()
				 .findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + 1);
		 return fragment.isFromSearch();
	 }
	 
	 public void setFromSearch(boolean value){
		 SchoolGradeFragmentTablet fragment = (SchoolGradeFragmentTablet) getChildFragmentManager()
				 .findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + 1);
		 fragment.setFromSearch(value);
	 }
	 
	 public boolean fromMultipleSchools(){
		 SchoolGradeFragmentTablet fragment = (SchoolGradeFragmentTablet) getChildFragmentManager()
				 .findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + 1);
		 return fragment.isFromMultipleSchools();
	 }

	 public int getCurrentFragment() {
		 return currentFragment;
	 }
	 
	 /**
	  * Changes only the field and leaves the pager where it is, unlike switchFragment.
	  */
	 public void setCurrentFragment(int index) {
		 currentFragment = index;
	 }
	 
	 public void switchFragment(int index){
		 currentFragment = index;
		 mViewPager.setCurrentItem(currentFragment);
	 }

	 @Override
	 public void onSaveInstanceState(Bundle outState) {
		 // Saved so that onActivityCreated can reselect the same page after the fragment is
		 // recreated.
		 outState.putInt("currentFragment", currentFragment);

		 super.onSaveInstanceState(outState);
	 }
}

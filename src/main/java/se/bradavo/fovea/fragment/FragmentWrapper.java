/*
 * Hosts the first tablet tab: it fills the activity's R.id.container slot with the catalog list,
 * then swaps in other content fragments on request. search() always shows a new
 * SchoolGradeFragmentTablet and picks its arguments from whatever the container currently holds,
 * and switchContent() does the swap. Each swap goes on the back stack, so Back returns to the
 * previous content. TitlesFragment.goUpInHierarchy clears those entries in one step. The container
 * lookups use the activity's support fragment manager, not a child manager, so R.id.container must
 * exist in the activity's view tree.
 */
package se.bradavo.fovea.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import se.bradavo.fovea.R;
import se.bradavo.fovea.fragment.tablet.AssociatedImagesFragmentTablet;
import se.bradavo.fovea.fragment.tablet.SchoolGradeFragmentTablet;

public class FragmentWrapper extends SherlockFragment {
    
    View layout;
    
    public FragmentWrapper() { }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	layout = inflater.inflate(R.layout.fragment_wrapper, container, false);
    	return layout;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	setRetainInstance(false);
    	// Only on a fresh start. After recreation the fragment manager restores the fragment
    	// already in the container, and adding one again would stack a second catalog list over
    	// it.
    	if (savedInstanceState == null) {
    		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.container, CatalogsFragment.instantiate(getActivity(), CatalogsFragment.class.getName()));
			ft.commit();
    	}
    }
    
    /**
     * The position is forwarded only when a SchoolGradeFragmentTablet is showing; with any other
     * content the call does nothing.
     */
    public void updateSelectedImage(int position) {
    	Fragment containerFrag = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
    	if(containerFrag instanceof SchoolGradeFragmentTablet) {
    		((SchoolGradeFragmentTablet)containerFrag).updateSelectedImage(position);
    	}
    }
    
    /**
     * From the catalog list only "searchText" is passed. From a school/grade list or an
     * associated-images view, that screen's catalog id is added under "catalogID", so the new list
     * receives the same catalog. Any other content ignores the search.
     */
    public void search(String searchText) {
    	Fragment containerFrag = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
    	if(containerFrag instanceof CatalogsFragment) {
    		Bundle b = new Bundle();
			b.putString("searchText", searchText);
			SchoolGradeFragmentTablet frag2 = new SchoolGradeFragmentTablet();
			frag2.setArguments(b);
			switchContent(frag2);
    	} else if (containerFrag instanceof SchoolGradeFragmentTablet) {
    		String catalogID = ((SchoolGradeFragmentTablet)containerFrag).getCatalogID();
    		Bundle b = new Bundle();
			b.putString("searchText", searchText);
			b.putString("catalogID", catalogID);
			SchoolGradeFragmentTablet frag2 = new SchoolGradeFragmentTablet();
			frag2.setArguments(b);
			switchContent(frag2);
    	} else if (containerFrag instanceof AssociatedImagesFragmentTablet) {
    		String catalogID = ((AssociatedImagesFragmentTablet)containerFrag).getCatalogId();
    		Bundle b = new Bundle();
			b.putString("searchText", searchText);
			b.putString("catalogID", catalogID);
			SchoolGradeFragmentTablet frag2 = new SchoolGradeFragmentTablet();
			frag2.setArguments(b);
			switchContent(frag2);
    	}
    }
    
    public void switchContent(Fragment f) {
    	// Turns on the action bar's up arrow, which goUpInHierarchy turns off again when it pops
    	// back to the root.
    	getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, f);
		// The unnamed back stack entry lets Back undo this replace; popping with a null name and
		// POP_BACK_STACK_INCLUSIVE removes all of these entries at once.
		ft.addToBackStack(null);
		ft.commit();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }

}

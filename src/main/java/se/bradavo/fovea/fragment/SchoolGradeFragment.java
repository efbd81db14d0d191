/*
 * Lists schools, grades or search results and opens the next screen when a row is tapped.
 * onActivityCreated fills listItems from the arguments. A "catalogId" gives the catalog's schools,
 * or a single school's grades; a "searchString" instead gives the keys of a search result map
 * whose bundles hold each hit's catalog id and positions. The click listeners turn a row back into
 * intent extras for SchoolGradeActivity, ImageViewerActivity or AssociatedImagesActivity. It also
 * reads and clears the static MainActivity.searchAll flag, which decides whether a search covers
 * one catalog or all of them.
 */
package se.bradavo.fovea.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import se.bradavo.fovea.App;
import se.bradavo.fovea.R;
import se.bradavo.fovea.activity.AssociatedImagesActivity;
import se.bradavo.fovea.activity.ImageViewerActivity;
import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.activity.SchoolGradeActivity;
import se.bradavo.fovea.adapter.SchoolGradeListAdapter;
import se.bradavo.fovea.connection.PixyDataStorage;
import se.bradavo.fovea.model.Catalog;
import se.bradavo.fovea.model.ExtendedObject;
import se.bradavo.fovea.model.Grade;
import se.bradavo.fovea.model.School;
import se.bradavo.fovea.model.Student;

public final class SchoolGradeFragment extends SherlockListFragment {

	RelativeLayout associatedImagesFooterFrame;
	View associatedImagesFooterView;
	SchoolGradeListAdapter schoolsListAdapter;
	View footerLoadingView;
	Bundle bundle;
	Catalog catalog;
	
	private static final String KEY_CONTENT = "SchoolGradeFragment:Content";
	private String mContent = "";
	ArrayList<ExtendedObject> listItems = new ArrayList<ExtendedObject>();
	/**
	 * Maps each hit object to a bundle with its "catalogId", "schoolPosition" and "position"; it
	 * is filled only in search mode.
	 */
	HashMap<Object, Bundle> searchResults = new HashMap<Object, Bundle>();
	
	public SchoolGradeFragment() { }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	if ((savedInstanceState != null)
    		&& savedInstanceState.containsKey(KEY_CONTENT)) {
    	    mContent = savedInstanceState.getString(KEY_CONTENT);
    	}
    	// The arguments are kept for onActivityCreated and both click listeners; they may be null.
    	bundle = this.getArguments();
    	View v= inflater.inflate(R.layout.fragment_schools, container, false);
    	return v;
    }
    
    @Override
	public void onResume() {
    	// Showing a catalog clears the shared flag, so the next search in this fragment is scoped
    	// to the app's current catalog.
    	if (catalog != null) {
        	MainActivity.searchAll = false;
        }
		super.onResume();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	setListAdapter(null); // need to set empty adapter as we add header/footer views in onActivityCreated()
    	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	if (bundle != null) {
    		// An empty id is treated the same as a missing one.
    		if (bundle.getString("catalogId") != null && bundle.getString("catalogId").equals("") == false) {
    			catalog = PixyDataStorage.getInstance().getCatalogWithId(bundle.getString("catalogId"));
    		}
    	}
    	
    	boolean associatedImagesExists = false;
    	if (catalog != null) {
    		MainActivity.searchAll = false;
    		ArrayList<School> schools = catalog.getSchools();
    		listItems.clear();
    		listItems.addAll(schools);
    		// Coming from a school row, the school level is replaced by that school's grades, and
    		// a header row is shown if the school has associated images.
    		if (bundle.getBoolean("fromMultipleSchools")) {
		    	School sch = schools.get(bundle.getInt("schoolPosition"));
		    	if (sch.getAssociatedImages()!= null && sch.getAssociatedImages().size() > 0) {
		    		associatedImagesExists = true;
		    	}
		    	listItems.clear();
		    	listItems.addAll(sch.getGrades());
    		} else {
		    	// A catalog with exactly one school skips the school level. One school with 5
		    	// grades gives 5 grade rows, while 3 schools give 3 school rows.
		    	if (schools != null && schools.size() == 1) {
		    		School sch = schools.get(0);
		    		if (sch.getAssociatedImages()!= null && sch.getAssociatedImages().size() > 0) {
		    			associatedImagesExists = true;
		    		}
		    		listItems.clear();
			    	listItems.addAll(sch.getGrades());
		    	}
    		}
    		schoolsListAdapter = new SchoolGradeListAdapter(
	   				 getActivity(),
					 listItems);
    	} else if (bundle != null) {
    		if (bundle.getString("searchString") != null) {
    			// is search action and not home action
    			if (MainActivity.searchAll == false) {
    				catalog = PixyDataStorage.getInstance().getCatalogWithId(App.getInstance().getCatalogId());
    				if (catalog != null) {
    					searchResults = PixyDataStorage.searchSingleCatalog(getActivity(), catalog, bundle.getString("searchString"));
    				} else {
    					searchResults = PixyDataStorage.searchCatalogsForString(getActivity(), bundle.getString("searchString"));
    				}
    			} else {
    				searchResults = PixyDataStorage.searchCatalogsForString(getActivity(), bundle.getString("searchString"));
    			}
    			// Rows appear in the HashMap's iteration order, which is not sorted or stable
    			// between searches, and every key must be an ExtendedObject or the cast throws.
    			for (Iterator<Object> iter = searchResults.keySet().iterator(); iter.hasNext();) {
    				ExtendedObject ext = (ExtendedObject) iter.next();
    				listItems.add(ext);
    			}
    			schoolsListAdapter = new SchoolGradeListAdapter(
    	   				 getActivity(),
    					 listItems);
    		}
    	}
    	// The view is always inflated and wired, but it is attached only when associated images
    	// exist, and then as a header above the rows rather than as a footer.
    	associatedImagesFooterView = inflater.inflate(R.layout.fragment_associated_images_footer, null);
    	associatedImagesFooterFrame = (RelativeLayout)associatedImagesFooterView.findViewById(R.id.fragment_associated_images_item_frame);
    	associatedImagesFooterFrame.setOnClickListener(onAssociatedImagesFooterClickListener);
    	
    	if (associatedImagesExists) {
    		// The header is added before setListAdapter below, matching the empty adapter set at
    		// the start of this method.
    		getListView().addHeaderView(associatedImagesFooterView);
    	}
		// The adapter stays null when there is neither a known catalog nor a search string, so the
		// list is left empty.
		if (schoolsListAdapter != null) {
			setListAdapter(schoolsListAdapter);
    	}
		getListView().setOnItemClickListener(onListItemClickListener);
    }
    
	protected OnItemClickListener onListItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listview, View view, int position, long rowId) {
			// With the header shown, row 0 is the header. Tapping list position 2 therefore
			// selects listItems[1].
			if (getListView().getHeaderViewsCount() > 0) {
				position--;
			}
			Object selectedItem = listItems.get(position);
			// Exact class checks mean subclasses of School, Grade or Student match none of these
			// branches, and the tap does nothing.
			if (selectedItem.getClass() == School.class) {
				Intent i = new Intent(getActivity(), SchoolGradeActivity.class);
				// In search mode the target catalog and index come from the hit's stored bundle;
				// otherwise they come from this fragment's arguments and the row index.
				if (bundle != null && bundle.getString("searchString") != null) {
					Bundle searchBundle = searchResults.get(selectedItem);
					i.putExtra("catalogId", searchBundle.getString("catalogId"));
					i.putExtra("position", searchBundle.getInt("position"));
				} else {
					if (bundle != null) {
						i.putExtra("catalogId", bundle.getString("catalogId"));
						i.putExtra("position", position);
					}
				}
				i.putExtra("fromMultipleSchools", true);
				// schoolPosition is the school's index: the hit's own position in search mode, the
				// adjusted row index otherwise.
				i.putExtra("schoolPosition", i.getIntExtra("position", position));
				startActivity(i);
				
			} else if (selectedItem.getClass() == Grade.class
				   || selectedItem.getClass() == Student.class) {
				Intent i = new Intent(getActivity(), ImageViewerActivity.class);
				// For grade and student rows, list mode takes schoolPosition from this fragment's
				// own arguments, because the rows are that school's grades.
				if (bundle != null && bundle.getString("searchString") != null) {
					Bundle searchBundle = searchResults.get(selectedItem);
					i.putExtra("catalogId", searchBundle.getString("catalogId"));
					i.putExtra("schoolPosition", searchBundle.getInt("schoolPosition"));
					i.putExtra("position", searchBundle.getInt("position"));
				} else {
					if (bundle != null) {
						i.putExtra("catalogId", bundle.getString("catalogId"));
						i.putExtra("schoolPosition", bundle.getInt("schoolPosition"));
						i.putExtra("position", position);
					}
				}
				startActivity(i);
			}
		}
	};
		
	protected OnClickListener onAssociatedImagesFooterClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), AssociatedImagesActivity.class);
			// In a single-school catalog opened without "schoolPosition", Bundle.getInt returns 0,
			// which is that sole school's index.
			i.putExtra("schoolPosition", bundle.getInt("schoolPosition"));
			i.putExtra("catalogId", bundle.getString("catalogId"));
			startActivity(i);
		}
	};
		
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString(KEY_CONTENT, mContent);
    }
}

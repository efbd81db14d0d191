/*
 * A tablet list fragment that shows a catalog's schools, one school's grades, or search hits, and
 * reports grade or student picks to its host activity. onActivityCreated inflates the
 * associated-images header and wires the click listeners. handleBundleInformation then picks a
 * mode from the arguments and calls updateContent, updateContentFromMultipleSchools or
 * updateContentFromSearch. handleSavedInstance replays the saved mode on top of that. Each update
 * refills the shared listItems, builds a new adapter and re-adds the header only when the school
 * has associated images. The static MainActivity.updateContent flag, set by school clicks, makes
 * the next load auto-select the first row once.
 */
package se.bradavo.fovea.fragment.tablet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import se.bradavo.fovea.App;
import se.bradavo.fovea.R;
import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.adapter.SchoolGradeListAdapter;
import se.bradavo.fovea.connection.PixyDataStorage;
import se.bradavo.fovea.connection.UpdateActionBarTitleInterface;
import se.bradavo.fovea.model.Catalog;
import se.bradavo.fovea.model.ExtendedObject;
import se.bradavo.fovea.model.Grade;
import se.bradavo.fovea.model.School;
import se.bradavo.fovea.model.Student;

public final class SchoolGradeFragmentTablet extends SherlockListFragment {

	/**
	 * Bundle key under which mContent is saved and restored; mContent is not otherwise read.
	 */
	private static final String KEY_CONTENT = "SchoolGradeFragment:Content";
	
	private UpdateActionBarTitleInterface callback;
	/**
	 * Set in onAttach from the host activity; receives the school and list position of each grade
	 * or student picked.
	 */
	public OnImageSelectedListener imageClickListener;
	
	private String mContent = "";
	
	/**
	 * Backing list handed to every adapter this fragment creates; each update path clears and
	 * refills this same instance.
	 */
	ArrayList<ExtendedObject> listItems = new ArrayList<ExtendedObject>();
	
	/**
	 * Search hits keyed by the hit object; each Bundle holds what is needed to open that hit
	 * (catalogId and position for schools, full fragment arguments for grades and students).
	 */
	HashMap<Object, Bundle> searchResults = new HashMap<Object, Bundle>();
	
	View layout;
	
	String catalogID;
	
	/**
	 * Catalog position in updateContent, school position in updateContentFromMultipleSchools;
	 * saved with the state and sent as schoolPosition by the header click.
	 */
	private int index = 0;

	/**
	 * These flags record which update path built the list; onSaveInstanceState stores them and
	 * handleSavedInstance replays the matching path.
	 */
	private boolean fromMultipleSchools			  = false;
	private boolean fromSearch		  			  = false;
	private boolean resetFromSearch		  		  = false;
	
	School school;
	Catalog catalog;
	
	SchoolGradeListAdapter schoolsListAdapter;
		
	RelativeLayout associatedImagesFooterFrame;
	View associatedImagesFooterView;
	View footerLoadingView;
	
	private String searchText;
	int level;
	
	@Override 
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// Both casts use the same activity, so it must implement UpdateActionBarTitleInterface and
		// OnImageSelectedListener; either failure is rethrown with one message.
		try {
			callback = (UpdateActionBarTitleInterface) activity;
			imageClickListener = (OnImageSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnImageSelectedListener");
        }
	}
	
	public SchoolGradeFragmentTablet() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
		      mContent = savedInstanceState.getString(KEY_CONTENT);
		    }
		
		layout = inflater.inflate(R.layout.fragment_schools_tablet, container, false);
		
		return layout;
	}
	
	/**
	 * Lists a catalog's schools, or, when the catalog has exactly one school, that school's grades
	 * directly. With fromSavedInstance the catalog restored from the bundle is kept instead of
	 * being looked up. Example: index 2 naming a one-school catalog whose school has images shows
	 * the header and resets this.index to 0.
	 */
	public void updateContent(int index, boolean fromSavedInstance) {
		
		if(!fromSavedInstance){
			try{
				// An out-of-range index or any lookup failure leaves catalog null, which skips
				// list building entirely.
				catalog 		= App.catalogs().get(index);
			}catch(Exception e){
				catalog = null;
			}
		}
		
		App.getInstance().setCatalogIndex(index);
		
		this.index = index;
		
		boolean showFooter 	= false;
		
		if(catalog != null){
			callback.updateActionBarTitle(catalog.getTitle());
			
			ArrayList<School> schools = catalog.getSchools();
			
			listItems.clear();
			
			listItems.addAll(schools);
	
			school = null;

			// A single school skips the school level, so its grades replace the school list.
			if(schools != null && schools.size() == 1){
				school = schools.get(0);

				if(school.getAssociatedImages() != null && school.getAssociatedImages().size() > 0){
					showFooter = true;
				
					// index now means school 0 rather than the catalog, so the header click opens
					// that school's images.
					this.index = 0;
				}
				
				listItems.clear();
				
				listItems.addAll(school.getGrades());
			}
				
			schoolsListAdapter = new SchoolGradeListAdapter(getActivity(), listItems);
				
			if(school != null && schools != null && schools.size() == 1){
				callback.updateActionBarTitle(school.getTitle());
				// One-shot auto-select: the flag is cleared here so later loads leave the
				// selection alone.
				if(MainActivity.updateContent){
					// A school with no grades has nothing to select.
					Object listItem = listItems.isEmpty() ? null : listItems.get(0);
					if(listItem != null && (listItem.getClass() == Grade.class || listItem.getClass() == Student.class)){
						if(schoolsListAdapter != null){
							imageClickListener.onImageSelected(school, 0);
							schoolsListAdapter.setSelected(0);
						}
					}
					MainActivity.updateContent = false;
				}
			}
		}
		
		fromMultipleSchools = false;
		
		// The header is removed and the adapter detached so the header can be added again before
		// the new adapter is set, and never appears twice.
		getListView().removeHeaderView(associatedImagesFooterView);
		
		setListAdapter(null);
		
		if(showFooter){
			getListView().addHeaderView(associatedImagesFooterView);
		}
			
		if(schoolsListAdapter != null){
			this.setListAdapter(schoolsListAdapter);
		}
	}
	
	/**
	 * Marks the row in the adapter and scrolls the list to it.
	 */
	public void updateSelectedImage(int position){
		if(schoolsListAdapter != null){	
			schoolsListAdapter.setSelected(position);
		}
		
		getListView().setSelection(position);
	}
	
	/**
	 * Shows the grades of the school at index in the current catalog; needs catalog to be set
	 * beforehand, by argument lookup or saved state.
	 */
	public void updateContentFromMultipleSchools(int index){
		
		boolean showFooter 	= false;
		
		if(catalog != null){
			ArrayList<School> schools = catalog.getSchools();
	
			this.index = index;
	
			school = schools.get(index);
	
			if(school.getAssociatedImages() != null && school.getAssociatedImages().size() > 0){
				showFooter = true;
			}
	
			listItems.clear();								
	
			listItems.addAll(school.getGrades());
		
			callback.updateActionBarTitle(school.getTitle());
			
			schoolsListAdapter = new SchoolGradeListAdapter(getActivity(), listItems);
		}
		
		fromMultipleSchools = true;
		
		getListView().removeHeaderView(associatedImagesFooterView);
		
		setListAdapter(null);
		
		if(showFooter){
			getListView().addHeaderView(associatedImagesFooterView);
		}
			
		if(schoolsListAdapter != null){
			this.setListAdapter(schoolsListAdapter);
		}
		
		// A school with no grades has nothing to select.
		if(MainActivity.updateContent){
			Object listItem = listItems.isEmpty() ? null : listItems.get(0);
			if(listItem != null && (listItem.getClass() == Grade.class || listItem.getClass() == Student.class)){
				if(schoolsListAdapter != null){
					imageClickListener.onImageSelected(school, 0);
					schoolsListAdapter.setSelected(0);
				}
			}
			
			MainActivity.updateContent = false;
		}
		
		// An optional position argument preselects a row after loading; it runs after the
		// auto-select above, so it wins over row 0.
		int position = this.getArguments().getInt("position", -1);
		if(position >= 0){
			imageClickListener.onImageSelected(school, position);
			schoolsListAdapter.setSelected(position);
		}
	}
	
	/**
	 * Level 0 searches every catalog; any other level searches only the current catalog when it
	 * has schools, else falls back to all catalogs.
	 */
	public void updateContentFromSearch(String query, int level){
		this.level = level;
		listItems.clear();
		searchText = query;
		App.getInstance().setTopView(false);
		if(level == 0){
			searchResults = PixyDataStorage.searchCatalogsForString(getActivity(), query);
		}else{
			if(catalog != null && catalog.getSchools().size() > 0){
				searchResults = PixyDataStorage.searchSingleCatalog(getActivity(), catalog, query);
			}else{
				searchResults = PixyDataStorage.searchCatalogsForString(getActivity(), query);
			}
		}
		
		fromSearch = true;
		
		// HashMap iteration order is unspecified, so hits appear in no particular order.
		for (Iterator<Object> it = searchResults.keySet().iterator(); it.hasNext();){
			ExtendedObject object = (ExtendedObject)it.next();
			listItems.add(object);
		}
		
		schoolsListAdapter = new SchoolGradeListAdapter(getActivity(), listItems);
		
		// Search results never show the associated-images header.
		getListView().removeHeaderView(associatedImagesFooterView);
		
		if(schoolsListAdapter != null){
			this.setListAdapter(schoolsListAdapter);
		}
	}
	
	/**
	 * Clears the selection; with all set, also leaves search mode and shows an empty list. Nothing
	 * happens before any adapter exists.
	 */
	public void reset(boolean all){
		if(schoolsListAdapter != null){
			schoolsListAdapter.deselect();
	
			if(all){
				fromSearch = false;
				if(listItems != null){
					listItems.clear();
				}
				schoolsListAdapter = new SchoolGradeListAdapter(getActivity(), listItems);
				this.setListAdapter(schoolsListAdapter);
			}
			
			schoolsListAdapter.notifyDataSetChanged();
		}
	}
	
	protected AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	
	    	// Skip the associated images header row
	    	if(getListView().getHeaderViewsCount() > 0){
	    		position -= 1;
	    	}

	    	Object listItem = listItems.get(position);
	    	
	    	// Exact class comparison, so subclasses of School, Grade or Student match none of
	    	// these branches.
	    	if(listItem.getClass() == School.class){
	    		MainActivity.updateContent = true;
	    		
		    	// In search mode the row position says nothing about the catalog, so the stored
		    	// bundle supplies the catalog id and school position.
		    	if(fromSearch){
		    		Bundle searchBundle = searchResults.get(listItem);
		    		Bundle args = new Bundle();
		    		args.putString("catalogId", searchBundle.getString("catalogId"));
					args.putInt("schoolPosition", searchBundle.getInt("position"));
			    	Fragment newFragment = new SchoolGradeFragmentTablet();
			    	newFragment.setArguments(args);
			    	switchFragment(newFragment);
		    	}else{
		    		Bundle args = new Bundle();
					args.putString("catalogId", catalog.getId());
					// Outside search, the row position equals the school's index in
					// catalog.getSchools(), since listItems was filled from that list in order.
					args.putInt("schoolPosition", position);
			    	Fragment newFragment = new SchoolGradeFragmentTablet();
			    	newFragment.setArguments(args);
			    	switchFragment(newFragment);
		    	}
	    	}else if(listItem.getClass() == Grade.class || listItem.getClass() == Student.class){
	    		if(fromSearch){
		    		Bundle searchBundle = searchResults.get(listItem);   
		    		SchoolGradeFragmentTablet schoolGradeFragment = new SchoolGradeFragmentTablet();
		    		// The stored bundle becomes the new fragment's arguments unchanged.
		    		schoolGradeFragment.setArguments(searchBundle);
			    	switchFragment(schoolGradeFragment);
		    	}else{
	    			if(schoolsListAdapter != null){
	    				// position is already header-adjusted, so it is the grade's index within
	    				// the school.
	    				imageClickListener.onImageSelected(school, position);
	    				schoolsListAdapter.setSelected(position);
	    			}
		    	}
	    	}
	    }
	};
	
	protected View.OnClickListener onAssociatedImagesFooterClickListener = new View.OnClickListener() {
		   public void onClick(View v) {
			   // Opens the associated images of the current school, identified by catalog id and
			   // index.
			   Bundle args = new Bundle();
			   args.putString("catalogId", catalog.getId());
			   args.putInt("schoolPosition", index);
			   
		       Fragment newFragment = new AssociatedImagesFragmentTablet();
		       newFragment.setArguments(args);
		       
		       switchFragment(newFragment);
		   }
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Cleared before arguments are handled; restored state may set it again.
		fromSearch = false;
		
		LayoutInflater oInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		associatedImagesFooterView = oInflater.inflate(R.layout.fragment_associated_images_footer, null);
		associatedImagesFooterFrame = (RelativeLayout) associatedImagesFooterView.findViewById(R.id.fragment_associated_images_item_frame);
		associatedImagesFooterFrame.setOnClickListener(onAssociatedImagesFooterClickListener);
		
		getListView().setOnItemClickListener(onListItemClickListener);
		
		// The empty view shows whenever the adapter has no rows, such as a search with no hits.
		getListView().setEmptyView(layout.findViewById(R.id.fragment_search_no_hit));
		
		// Arguments build the list first; restored state then rebuilds it, so the saved mode wins
		// after recreation.
		handleBundleInformation();
		
		handleSavedInstance(savedInstanceState);
	}
	
	private void handleBundleInformation(){
		String searchValue 			= this.getArguments().getString("searchText");
		String catalogIDValue 		= this.getArguments().getString("catalogID");
		
		// A search with a catalogID argument restricts to that catalog; if no id matches, catalog
		// stays unset and the search covers all catalogs.
		if(catalogIDValue != null && searchValue != null){
			ArrayList<Catalog> catalogs = App.catalogs();
			
			for(Catalog catalog : catalogs){
				if(catalog.getId().equalsIgnoreCase(catalogIDValue)){
					this.catalog = catalog;
					break;
				}
			}
			
			updateContentFromSearch(searchValue, 1);
		}else if(searchValue != null && searchValue.length() > 0){	
			updateContentFromSearch(searchValue, 0);
		}else{
			// A catalogPosition argument selects a catalog; without it the arguments describe a
			// school inside catalogId.
			int position = this.getArguments().getInt("catalogPosition", -1);
			if(position < 0){
				int schoolPosition 			= this.getArguments().getInt("schoolPosition", -1);
				String catalogId			= this.getArguments().getString("catalogId");
				
				ArrayList<Catalog> catalogs = App.catalogs();
									
				for(Catalog catalog : catalogs){
					if(catalog.getId().equalsIgnoreCase(catalogId)){
						this.catalog = catalog;
						break;
					}
				}

				updateContentFromMultipleSchools(schoolPosition);
			}else{
				updateContent(position, false);
			}
		}
	}
	
	private void handleSavedInstance(Bundle savedInstanceState){
		if(savedInstanceState != null){
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			fromMultipleSchools 	= savedInstanceState.getBoolean("fromMultipleSchools");
			index 					= savedInstanceState.getInt("index");
			// The catalog comes back as a deserialized object, not as the instance in
			// App.catalogs().
			catalog  				= (Catalog) savedInstanceState.getSerializable("catalog");
			
			fromSearch 				= savedInstanceState.getBoolean("fromSearch");
			resetFromSearch 		= savedInstanceState.getBoolean("resetFromSearch");
			
			searchText 				= savedInstanceState.getString("searchText");
			level 			= savedInstanceState.getInt("level");
			
			// Search takes precedence, then the multi-school view; otherwise updateContent reuses
			// the restored catalog.
			if(fromSearch){
				updateContentFromSearch(searchText, level);
			}else if(fromMultipleSchools){
				updateContentFromMultipleSchools(index);
			}else{
				updateContent(index, true);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_CONTENT, mContent);
		
		outState.putBoolean("fromMultipleSchools", fromMultipleSchools);
		
		outState.putBoolean("fromSearch", fromSearch);
		outState.putBoolean("resetFromSearch", resetFromSearch);
		
		outState.putString("searchText", searchText);
		
		outState.putInt("index", index);
		outState.putInt("level", level);
		// putSerializable requires Catalog to be Serializable.
		outState.putSerializable("catalog", catalog);	
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns resetFromSearch, which is only restored from state or cleared by setFromSearch.
	 */
	public boolean isFromSearch() {
		return resetFromSearch;
	}
	
	/**
	 * The argument is not read; both fromMultipleSchools and resetFromSearch are cleared.
	 */
	public void setFromSearch(boolean fromSearch) {
		this.fromMultipleSchools = false;
		this.resetFromSearch = false;
	}
	
	public boolean isFromMultipleSchools() {
		return fromMultipleSchools;
	}
	
	public void setFromMultipleSchools(boolean fromMultipleSchools) {
		this.fromMultipleSchools = fromMultipleSchools;
	}
	
	/**
	 * Only a MainActivity host swaps content; with any other host or a null fragment nothing
	 * happens.
	 */
	public void switchFragment(Fragment fragment) {
		if(fragment != null){	
			Activity activity = getActivity();
			
		    if (activity instanceof MainActivity) {
		    	MainActivity mainActivity = (MainActivity) activity;
		    	mainActivity.switchContent(fragment);
		    }
		}
	}
	
	public String getCatalogID(){
		// null until a catalog has been loaded or restored.
		return catalog != null ? catalog.getId() : null;
	}
	
	/**
	 * The host activity must implement this, as onAttach enforces.
	 */
	public interface OnImageSelectedListener{
		public void onImageSelected(School school, int position);
	}
}

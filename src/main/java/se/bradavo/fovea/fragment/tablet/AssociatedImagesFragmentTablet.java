/*
 * Shows the associated images of one school from one catalog in a grid, and passes taps on to the
 * host activity. On activity creation it looks up the catalog named by the catalogId argument in
 * App.catalogs() and loads the school at schoolPosition. refreshAssociatedImages can be called
 * later to switch to another catalog and school. The catalog, the school index and a refresh flag
 * are kept in fields and saved with the instance state, and after a restore they are used to
 * reload the grid. A static flag on MainActivity makes one refresh select the first image
 * automatically.
 */
package se.bradavo.fovea.fragment.tablet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

import se.bradavo.fovea.App;
import se.bradavo.fovea.R;
import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.adapter.FavoritesGridAdapter;
import se.bradavo.fovea.model.Catalog;
import se.bradavo.fovea.model.School;

public final class AssociatedImagesFragmentTablet extends SherlockFragment {
	private static final String KEY_CONTENT = "FavoritesFragment:Content";
	private static final int IMAGE_VIEWER_RESULT_CODE = 1;
	private String mContent = "";

	public FavoritesGridAdapter favoritesGridAdapter;
	GridView favoriteGridView;
	TextView noFavoritesTextView;
	View footerLoadingView;
	/**
	 * catalog and index name the school now shown. The click listener and the auto-select in
	 * refreshAssociatedImages read the school from them, so they must match what the grid holds.
	 */
	Catalog catalog;
	int index;
	/**
	 * Every refreshAssociatedImages call sets this true, and it is saved with the state; on a
	 * restore a true value triggers a reload from the saved catalog and index.
	 */
	boolean refreshAssociated = false;
	boolean isCreated = false;
	public OnAssociatedImageSelectedListener imageClickListener;

	public AssociatedImagesFragmentTablet() {

	}

	protected AdapterView.OnItemClickListener onFavoriteClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {			
			// The school comes from catalog and index as last set by refreshAssociatedImages. The
			// grid position is passed on unchanged as the image index within that school.
			imageClickListener.onAssociatedImageSelected(catalog.getSchools().get(index), position);
		}
	};

	// Container Activity must implement this interface
	public interface OnAssociatedImageSelectedListener {
		public void onAssociatedImageSelected(School s, int index);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			imageClickListener = (OnAssociatedImageSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnAssociatedImageSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}

		return inflater.inflate(R.layout.fragment_associated, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps this instance, with its catalog and index fields, across configuration changes of
		// the activity.
		setRetainInstance(true);

		refreshAssociated = false;

		LayoutInflater mInflater = (LayoutInflater) this.getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerLoadingView = mInflater.inflate(
				R.layout.fragment_loading_footer, null);

		int width = (int)getActivity().getResources().getDimension(R.dimen.titles_fragment_width);
		favoritesGridAdapter = new FavoritesGridAdapter(
				this.getActivity(), new ArrayList<Object>(), width);

		// Views are looked up through the activity rather than this fragment's own view, so the
		// layout inflated in onCreateView must already be part of the activity's hierarchy.
		noFavoritesTextView = (TextView) getActivity().findViewById(
				R.id.associated_no_associated_title);

		favoriteGridView = (GridView) getActivity().findViewById(
				R.id.associated_grid);
		favoriteGridView.setAdapter(favoritesGridAdapter);
		favoriteGridView.setOnItemClickListener(onFavoriteClickListener);

		String id = getArguments().getString("catalogId");
		int i = getArguments().getInt("schoolPosition");
		// The first catalog whose id matches the argument, ignoring case, is used. With no match,
		// catalog keeps its current value, which is null on a fresh instance, and the grid then
		// shows the empty text.
		for (Catalog catalog2 : App.catalogs()) {
			if (catalog2.getId().equalsIgnoreCase(id)) {
				catalog = catalog2;
				break;
			}
		}

		refreshAssociatedImages(catalog, i);

		// The first refresh above has already run by this point. On a restore, the saved catalog
		// and index replace the ones from the arguments, but only if a refresh had happened before
		// the state was saved.
		if (savedInstanceState != null) {
			this.getSherlockActivity().getSupportActionBar()
			.setDisplayHomeAsUpEnabled(true);
			refreshAssociated = savedInstanceState
					.getBoolean("refreshAssociated");
			if (refreshAssociated) {
				catalog = (Catalog)savedInstanceState.getSerializable("catalog");
				index = savedInstanceState.getInt("index");
				refreshAssociatedImages(catalog, index);
			}
		}

		isCreated = true;
	}

	public void refreshAssociatedImages(Catalog catalog, int index) {
		// Old entries are cleared first, so a catalog or index with no images leaves the grid
		// empty instead of still showing the previous school.
		favoritesGridAdapter.removeFavorites();

		refreshAssociated = true;

		this.catalog = catalog;
		this.index = index;

		if(catalog != null){
			ArrayList<School> schools = catalog.getSchools();

			if (schools != null) {
				// Only the upper bound is checked: with 2 schools, index 2 adds nothing and the
				// empty text is shown.
				if(index < schools.size()){
					School school = schools.get(index);

					if (school.getAssociatedImages() != null && school.getAssociatedImages().size() > 0) {
						// The images are copied into an ArrayList<Object> because that is the list
						// type addFavorites takes.
						ArrayList<Object> associatedImages = new ArrayList<Object>();
						associatedImages.addAll(school.getAssociatedImages());
						favoritesGridAdapter.addFavorites(associatedImages);
					}
				}
			}
		}

		if (favoritesGridAdapter.getCount() > 0) {
			noFavoritesTextView.setVisibility(View.GONE);
			favoritesGridAdapter.notifyDataSetChanged();
		} else {
			noFavoritesTextView.setVisibility(View.VISIBLE);
		}
		
		// When MainActivity.updateContent is set, the first image, if the grid has one, is selected
		// automatically and the flag is cleared so this happens once.
		if(MainActivity.updateContent){
			if (favoritesGridAdapter.getCount() > 0)
				imageClickListener.onAssociatedImageSelected(catalog.getSchools().get(index), 0);
			MainActivity.updateContent = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_CONTENT, mContent);
		outState.putBoolean("refreshAssociated", refreshAssociated);
		// putSerializable requires Catalog to be Serializable, and the whole catalog is stored,
		// not just its id.
		outState.putSerializable("catalog", catalog);
		outState.putInt("index", index);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns null until refreshAssociatedImages has set a catalog.
	 */
	public String getCatalogId(){
		if(catalog != null){
			return catalog.getId();
		}
		return null;		
	}
}

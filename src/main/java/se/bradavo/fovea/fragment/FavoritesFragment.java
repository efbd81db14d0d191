/*
 * Shows an image grid in one of two modes, chosen by whether the fragment received arguments: the
 * user's favorites from PixyDataStorage, or the associated images of one school in a catalog.
 * onActivityCreated builds an adapter sized to the screen width, wires taps to open
 * ImageViewerActivity with extras naming the mode and position, and fills the grid once. Favorites
 * are reloaded whenever the fragment becomes visible and whenever the viewer returns RESULT_OK.
 * Associated images are loaded only at creation. isCreated keeps those reloads from running before
 * the views exist.
 */
package se.bradavo.fovea.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

import se.bradavo.fovea.R;
import se.bradavo.fovea.activity.ImageViewerActivity;
import se.bradavo.fovea.adapter.FavoritesGridAdapter;
import se.bradavo.fovea.connection.PixyDataStorage;
import se.bradavo.fovea.model.Catalog;
import se.bradavo.fovea.model.School;

public final class FavoritesFragment extends SherlockFragment {

    /**
     * Key under which mContent is saved in onSaveInstanceState and read back in onCreateView.
     */
    private static final String KEY_CONTENT = "FavoritesFragment:Content";

    private String mContent = "";
	
	GridView favoriteGridView;
	TextView noFavoritesTextView;
	View footerLoadingView;
	Bundle bundle;
	public FavoritesGridAdapter favoritesGridAdapter;
	
	/**
	 * Set only after the grid is first filled; visibility changes and viewer results before that
	 * point are ignored.
	 */
	boolean isCreated = false;
	
	/**
	 * Request code for the viewer, matched in onActivityResult.
	 */
	private static final int IMAGE_VIEWER_RESULT_CODE = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
		// Null arguments select favorites mode; otherwise "catalogId" and "schoolPosition" name
		// the school whose images are shown.
		bundle = this.getArguments();
		View view = inflater.inflate(R.layout.fragment_favorites, container, false);
		return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance, and with it bundle, survives configuration changes, while this method
        // still runs for each new activity and rebuilds the grid and adapter.
        setRetainInstance(true);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerLoadingView = inflater.inflate(R.layout.fragment_loading_footer, null);
        
        Display display = getActivity().getWindowManager().getDefaultDisplay();        
        // The screen width is handed to the adapter, which receives it at construction.
        int width = display.getWidth();
        
        favoritesGridAdapter = new FavoritesGridAdapter(getActivity(), new ArrayList<Object>(), width);
        // Looked up in the activity's views, which at this point already include this fragment's
        // inflated layout.
        noFavoritesTextView = (TextView) getActivity().findViewById(R.id.favorites_no_favorites_title);
        favoriteGridView = (GridView) getActivity().findViewById(R.id.favorites_grid);

        favoriteGridView.setAdapter(null);
        favoriteGridView.setAdapter(favoritesGridAdapter);
        favoriteGridView.setOnItemClickListener(null);
        
        
        favoriteGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				// In associated mode the viewer receives the school and catalog from the
				// arguments; in favorites mode it receives only a flag. In both modes "position"
				// is the tapped grid index.
				Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                if (bundle != null) {
                    intent.putExtra("associatedImages", true);
                    intent.putExtra("schoolPosition",bundle.getInt("schoolPosition"));
                    intent.putExtra("catalogId",bundle.getString("catalogId"));    
                } else {
                    intent.putExtra("favorites", true);
                }
                intent.putExtra("position", position);
                // Started from the fragment so that the result comes back to this fragment's
                // onActivityResult.
                FavoritesFragment.this.startActivityForResult(intent, IMAGE_VIEWER_RESULT_CODE);
			}
		});

        if(bundle != null){
        	refreshAssociatedImages();
        }else{
        	refreshFavorites();
        }
        
        isCreated = true;
    }
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	  // Favorites may change on other pages, so each time this page is shown they are reloaded;
	  // associated-image mode is not reloaded here.
	  if (isVisibleToUser && isCreated) {
			if(bundle == null){
				refreshFavorites();
			}
	  }
	}
	
	protected AdapterView.OnItemClickListener onFavoriteClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
            if (bundle != null) {
                intent.putExtra("associatedImages", true);
                intent.putExtra("schoolPosition",bundle.getInt("schoolPosition"));
                intent.putExtra("catalogId",bundle.getString("catalogId"));    
            } else {
                intent.putExtra("favorites", true);
            }
            intent.putExtra("position", position);
            FavoritesFragment.this.startActivityForResult(intent, IMAGE_VIEWER_RESULT_CODE);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case IMAGE_VIEWER_RESULT_CODE:
		
				// Only an OK result in favorites mode triggers a reload, since the viewer may have
				// changed the favorites.
				if(resultCode == Activity.RESULT_OK && isCreated) {
					
					if(bundle == null){
						refreshFavorites();
					}
				}
			break;
		}
	}
	public void refreshFavorites(){
		// Does nothing before the adapter exists. Afterwards it replaces the grid contents and
		// shows the empty-state label exactly when the count is 0.
		if(favoritesGridAdapter != null){
			favoritesGridAdapter.removeFavorites();
			favoritesGridAdapter.addFavorites(PixyDataStorage.getInstance().getFavorites());
			
			if(favoritesGridAdapter.getCount()>0){
				noFavoritesTextView.setVisibility(View.GONE);
			}else{
				noFavoritesTextView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Requires non-null arguments containing "catalogId". A blank id or an unknown catalog leaves
	 * the grid empty and shows the label. The images are copied into an ArrayList<Object> because
	 * that is the list type the adapter takes.
	 */
	public void refreshAssociatedImages(){
		favoritesGridAdapter.removeFavorites();
		
		Catalog catalog = null;
		
		if(!bundle.getString("catalogId").equals("")){
			catalog = PixyDataStorage.getInstance().getCatalogWithId(bundle.getString("catalogId"));
		}
		
		if(catalog != null){
			ArrayList<School> schools = catalog.getSchools();
			if(schools != null){
				// The saved schoolPosition must still be a valid index in the catalog's school
				// list.
				School school = schools.get(bundle.getInt("schoolPosition"));
				if(school.getAssociatedImages()!= null && school.getAssociatedImages().size()>0){
					ArrayList<Object> list = new ArrayList<Object>();
					list.addAll(school.getAssociatedImages());
					favoritesGridAdapter.addFavorites(list);
				}
			}
		}
		
		if(favoritesGridAdapter.getCount()>0){
			noFavoritesTextView.setVisibility(View.GONE);
		}else{
			noFavoritesTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        // Only mContent is written, under KEY_CONTENT.
        super.onSaveInstanceState(outState);

        outState.putString(KEY_CONTENT, mContent);
    }


}

/*
 * Shows the favorites held in PixyDataStorage in a grid and tells the host activity which one was
 * tapped. The host must implement both the action bar title callback and the selection listener. A
 * tap first sets the title from the tapped entry and then reports its position. refreshFavorites
 * reloads the grid from storage and shows or hides the empty-list text. It does nothing until
 * onActivityCreated has built the adapter.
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

import se.bradavo.fovea.R;
import se.bradavo.fovea.adapter.FavoritesGridAdapter;
import se.bradavo.fovea.connection.PixyDataStorage;
import se.bradavo.fovea.connection.UpdateActionBarTitleInterface;
import se.bradavo.fovea.model.Grade;
import se.bradavo.fovea.model.Student;

public final class FavoritesFragmentTablet extends SherlockFragment {
	private static final String KEY_CONTENT = "FavoritesFragment:Content";
	private static final int IMAGE_VIEWER_RESULT_CODE = 1;
	private String mContent = "";

	public FavoritesGridAdapter favoritesGridAdapter;
	GridView favoriteGridView;
	TextView noFavoritesTextView;
	View footerLoadingView;
	/**
	 * Set by each refreshFavorites call that reaches the adapter, and saved so that a restore
	 * knows whether to load the list again.
	 */
	boolean refreshFavorites = false;
	boolean isCreated = false;
	private UpdateActionBarTitleInterface callback;
	public OnFavoriteImageSelectedListener imageClickListener;

	public FavoritesFragmentTablet() {

	}

	protected AdapterView.OnItemClickListener onFavoriteClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position is resolved against the storage list at click time, not against the
			// adapter. It only matches while storage is unchanged since the last refresh.
			ArrayList<Object> favorites = PixyDataStorage.getInstance().getFavorites();
			// getClass() is compared exactly, so an entry of any other subclass of Grade takes the
			// else branch and gets the associated-images title.
			if(favorites.get(position).getClass() ==  Grade.class || favorites.get(position).getClass() ==  Student.class){
				Grade grade = (Grade) favorites.get(position);
				callback.updateActionBarTitle(grade.getTitle());
			} else{
				callback.updateActionBarTitle(getString(R.string.associated_images));
			}
			// The title is set before the selection is reported.
			imageClickListener.onFavoriteImageSelected(position);
		}
	};

	// Container Activity must implement this interface
	public interface OnFavoriteImageSelectedListener {
		public void onFavoriteImageSelected(int index);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The host must implement both interfaces; whichever cast fails first raises the
			// exception with this message.
			callback = (UpdateActionBarTitleInterface) activity;
			imageClickListener = (OnFavoriteImageSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFavoriteImageSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}

		return inflater.inflate(R.layout.fragment_favorites, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps this instance, and its adapter, across configuration changes of the activity.
		setRetainInstance(true);

		refreshFavorites = false;

		LayoutInflater mInflater = (LayoutInflater) this.getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerLoadingView = mInflater.inflate(
				R.layout.fragment_loading_footer, null);

		int width = (int)getActivity().getResources().getDimension(R.dimen.titles_fragment_width);
		favoritesGridAdapter = new FavoritesGridAdapter(
				this.getActivity(), new ArrayList<Object>(), width);

		noFavoritesTextView = (TextView) getActivity().findViewById(
				R.id.favorites_no_favorites_title);

		favoriteGridView = (GridView) getActivity().findViewById(
				R.id.favorites_grid);
		favoriteGridView.setAdapter(favoritesGridAdapter);
		favoriteGridView.setOnItemClickListener(onFavoriteClickListener);

		// The list is always loaded once here. The saved flag below only decides whether it is
		// loaded a second time after a restore.
		refreshFavorites();

		if (savedInstanceState != null) {
			this.getSherlockActivity().getSupportActionBar()
			.setDisplayHomeAsUpEnabled(true);
			refreshFavorites = savedInstanceState
					.getBoolean("refreshFavorites");
			if (refreshFavorites) {
				refreshFavorites();
			}
		}

		isCreated = true;
	}

	public void refreshFavorites() {
		// Calls made before onActivityCreated has created the adapter do nothing and leave the
		// flag unchanged.
		if (favoritesGridAdapter != null) {
			refreshFavorites = true;

			favoritesGridAdapter.removeFavorites();

			// The adapter is emptied first and then given the storage list, so the grid shows only
			// what storage holds at this moment.
			favoritesGridAdapter.addFavorites(PixyDataStorage.getInstance()
					.getFavorites());

			if (favoritesGridAdapter.getCount() > 0) {
				noFavoritesTextView.setVisibility(View.GONE);
			} else {
				noFavoritesTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_CONTENT, mContent);
		outState.putBoolean("refreshFavorites", refreshFavorites);

		super.onSaveInstanceState(outState);
	}
}

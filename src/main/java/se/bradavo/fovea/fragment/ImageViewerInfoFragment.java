/*
 * Shows one grade's image and its HTML info text. The grade is found from the fragment arguments,
 * either in the stored favorites or through catalog, then school, then grade positions. Its title
 * goes to the host activity through a callback that is set in onAttach and cleared in onDetach.
 * The single menu item returns to the previous screen by popping the back stack.
 */
package se.bradavo.fovea.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import se.bradavo.fovea.R;
import se.bradavo.fovea.connection.PixyDataStorage;
import se.bradavo.fovea.connection.UpdateActionBarTitleInterface;
import se.bradavo.fovea.imageloader.ImageDownloader;
import se.bradavo.fovea.model.Catalog;
import se.bradavo.fovea.model.Grade;
import se.bradavo.fovea.model.School;

public final class ImageViewerInfoFragment extends SherlockFragment {
	
	ImageView gradeImageView;
	TextView gradeInfoTextView;
	Bundle bundle;
	private final ImageDownloader imageDownloader = new ImageDownloader();
	Grade grade;
	ArrayList<School> schools = new ArrayList<School>();
	private static final String KEY_CONTENT = "InfoFragment:Content";
	private UpdateActionBarTitleInterface callback;
	/**
	 * Saved and restored under KEY_CONTENT; nothing in this class assigns it otherwise.
	 */
	private String mContent = "";
	
	public ImageViewerInfoFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
    	if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
    	    mContent = savedInstanceState.getString(KEY_CONTENT);
    	}
    	View v = inflater.inflate(R.layout.fragment_imageviewer_info,
    			container, false);
    	return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	setHasOptionsMenu(true);
    	// The instance survives configuration changes, but onActivityCreated still runs again for
    	// the new activity and reloads the grade and views from the arguments.
    	setRetainInstance(true);
    	bundle = this.getArguments();
    	// In favorites mode, "imageviewer_position" indexes the shared favorites list. The entry
    	// is used only when its exact class is Grade, because getClass comparison excludes
    	// subclasses.
    	if (bundle.getBoolean("favorites")) {
    		ArrayList<Object> favorites = PixyDataStorage.getInstance().getFavorites();
    		if (favorites.get(bundle.getInt("imageviewer_position")).getClass() == Grade.class) {
    			grade = (Grade) favorites.get(bundle.getInt("imageviewer_position"));
    		}
    	} else {
	    	// Otherwise two positions walk the catalog. For example, schoolPosition 1 and
	    	// imageviewer_position 3 select the fourth grade of the second school. With no
	    	// catalogId, or an unknown one, grade stays unset, and the views are left empty.
	    	if (bundle.getString("catalogId") != null) {
				Catalog catalog = PixyDataStorage.getInstance().getCatalogWithId(bundle.getString("catalogId"));
				if (catalog != null) {
					schools = catalog.getSchools();
					grade = schools.get(bundle.getInt("schoolPosition")).getGrades().get(bundle.getInt("imageviewer_position"));
				}
	    	}
    	}
    	if (grade == null) {
    		return;
    	}
    	// The callback is null after onDetach and before the next onAttach.
    	if (callback != null) {
    		callback.updateActionBarTitle(grade.getTitle());
    	}
    	// These views are looked up in the whole activity rather than this fragment's view, so the
    	// first view with each id in the activity is the one used.
    	gradeImageView = (ImageView) getActivity().findViewById(R.id.imageviewer_info_image);
    	imageDownloader.download(grade.getImageFilePath(), gradeImageView);
    	gradeInfoTextView = (TextView) getActivity().findViewById(R.id.imageviewer_info_text);
    	// Html.fromHtml turns the markup in the grade's info text into styled text.
    	gradeInfoTextView.setText(Html.fromHtml(grade.getStudentListInfoText()));
    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The container activity must implement the callback interface,
		// otherwise the cast throws.
		callback = (UpdateActionBarTitleInterface) activity;
    }
    
    @Override
	public void onDetach() {
		super.onDetach();
		callback = null;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.imageviewer_info_menu, menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_imageviewer:
        	getFragmentManager().popBackStackImmediate();
    		break;
        }
        // Every item is reported as handled, including ids this switch does not match.
        return true;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString(KEY_CONTENT, mContent);
    }
}

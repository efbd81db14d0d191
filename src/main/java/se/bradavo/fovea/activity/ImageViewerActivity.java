/*
 * Hosts the image viewer fragment on a phone. The intent's extras are passed to the fragment
 * unchanged as its arguments, and the fragment sets the action bar title through
 * updateActionBarTitle.
 */
package se.bradavo.fovea.activity;

import android.app.Activity;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import se.bradavo.fovea.R;
import se.bradavo.fovea.connection.UpdateActionBarTitleInterface;
import se.bradavo.fovea.imageviewer.ACImageViewerFragment;

/**
 * Telefonens bildvisare; svarar RESULT_OK så att favoritlistan laddas om.
 */
public class ImageViewerActivity extends SherlockFragmentActivity implements UpdateActionBarTitleInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);
		// The result is set before anything else, so every way of leaving the screen reports
		// RESULT_OK to the caller.
		setResult(Activity.RESULT_OK);
		// Only on first creation; on recreation the fragment manager has already restored the
		// viewer fragment.
		if (savedInstanceState == null) {
			ACImageViewerFragment fragment = new ACImageViewerFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.image_viewer_main_frame, fragment).commit();
		}
	}

	public void updateActionBarTitle(String newTitle) {
		getSupportActionBar().setTitle(newTitle);
	}
}

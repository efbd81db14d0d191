/*
 * Shows a school's associated images on a phone. It copies catalogId and schoolPosition from the
 * intent into a FavoritesFragment, with schoolPosition defaulting to 0, and adds that fragment as
 * the whole screen content.
 */
package se.bradavo.fovea.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import se.bradavo.fovea.R;
import se.bradavo.fovea.fragment.FavoritesFragment;

/**
 * Telefonens rutnät med en skolas tillhörande bilder.
 */
public class AssociatedImagesActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.associated_images);
		// After a recreation the fragment manager restores the fragment by itself, so adding it
		// again here would stack a second copy.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putString("catalogId", getIntent().getStringExtra("catalogId"));
			arguments.putInt("schoolPosition", getIntent().getIntExtra("schoolPosition", 0));
			FavoritesFragment fragment = new FavoritesFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}

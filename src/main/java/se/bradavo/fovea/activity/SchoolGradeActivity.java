/*
 * Opens a SchoolGradeFragment on a phone for one of three cases: search results, an explicitly
 * given catalog, or the catalog at a list position. In the last case the catalog becomes App's
 * current catalog and its title becomes the screen title. The fragment receives a copy of the
 * intent's extras together with these additions.
 */
package se.bradavo.fovea.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import se.bradavo.fovea.App;
import se.bradavo.fovea.fragment.SchoolGradeFragment;
import se.bradavo.fovea.model.Catalog;

/**
 * Telefonens lista över en katalogs skolor, en skolas klasser eller sökträffar.
 */
public class SchoolGradeActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment, so none of the setup is
		// repeated.
		if (savedInstanceState != null) {
			return;
		}
		Intent intent = getIntent();
		// Copying the extras keeps the additions below out of the intent's own bundle.
		Bundle arguments = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			arguments.putString("searchString", intent.getStringExtra(SearchManager.QUERY));
		} else if (!arguments.containsKey("catalogId")) {
			// Från kataloglistan kommer bara positionen; katalogen blir appens aktuella.
			int position = arguments.getInt("position");
			// Bundle.getInt gives 0 when "position" is missing, so the first catalog is opened.
			// The position must be a valid index into App.catalogs().
			Catalog catalog = App.catalogs().get(position);
			// Records the selection so that App.getCatalogId returns this catalog's id afterwards.
			App.getInstance().setCatalogIndex(position);
			arguments.putString("catalogId", catalog.getId());
			setTitle(catalog.getTitle());
		}
		SchoolGradeFragment fragment = new SchoolGradeFragment();
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
	}
}

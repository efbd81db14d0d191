/*
 * Acts as the start screen and routes events between its fragments. Searches, menu items and the
 * tablet selection callbacks are all forwarded to the titles fragment or the tablet content
 * fragment, which are looked up by id on each call. The static fields are shared with other
 * classes; App.onCreate fills in the two density names. The saved language has to be applied
 * before the layout is inflated.
 */
package se.bradavo.fovea.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

import se.bradavo.fovea.App;
import se.bradavo.fovea.R;
import se.bradavo.fovea.connection.PixyDataStorage;
import se.bradavo.fovea.connection.UpdateActionBarTitleInterface;
import se.bradavo.fovea.dialogfragment.SetLanguageDialogFragment;
import se.bradavo.fovea.fragment.TitlesFragment;
import se.bradavo.fovea.fragment.tablet.AssociatedImagesFragmentTablet;
import se.bradavo.fovea.fragment.tablet.FavoritesFragmentTablet;
import se.bradavo.fovea.fragment.tablet.SchoolGradeFragmentTablet;
import se.bradavo.fovea.fragment.tablet.TabletShowContentFragment;
import se.bradavo.fovea.model.School;

/**
 * Startskärmen: flikarna i titelfragmentet och, på surfplattor, bildrutan bredvid.
 */
public class MainActivity extends SherlockFragmentActivity implements UpdateActionBarTitleInterface,
		SchoolGradeFragmentTablet.OnImageSelectedListener,
		FavoritesFragmentTablet.OnFavoriteImageSelectedListener,
		AssociatedImagesFragmentTablet.OnAssociatedImageSelectedListener,
		TabletShowContentFragment.RefreshFavorites, TabletShowContentFragment.SwitchSelectedImage {

	/**
	 * Written by App.onCreate before any activity is created.
	 */
	public static String screenDensity;
	public static String screenDensityThumbnail;
	public static boolean updateContent = false;
	public static boolean searchAll = true;
	public static boolean saveCatalogId = false;
	public static boolean needsUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so the layout and its strings resolve in
		// the chosen language.
		applySavedLanguage();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	/**
	 * Sökningen levereras hit; på surfplattor visas träffarna i titelrutan, på telefoner i
	 * SchoolGradeActivity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Search results go to the titles pane on a tablet. On a phone they open
		// SchoolGradeActivity instead.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			if (App.getInstance().isOnTablet()) {
				titles().search(intent.getStringExtra(SearchManager.QUERY));
			} else {
				// Copying the intent keeps its ACTION_SEARCH action and query extra, which
				// SchoolGradeActivity checks to decide to search.
				startActivity(new Intent(intent).setClass(this, SchoolGradeActivity.class));
			}
		}
	}

	/** På surfplattor bygger bildrutan hela menyn. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items still counts as a menu. On a tablet the content pane
		// supplies the items.
		if (!App.getInstance().isOnTablet()) {
			getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button moves back a level inside the titles fragment instead of finishing the
		// activity.
		case android.R.id.home:
			goUpInHierachy();
			return true;
		case R.id.menu_search:
			onSearchRequested();
			return true;
		case R.id.menu_language:
			new SetLanguageDialogFragment().show(getSupportFragmentManager(), "set_language_dialog_fragment");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Språket som valts i språkdialogen; utan sparat val behålls enhetens.
	 */
	private void applySavedLanguage() {
		Locale language = PixyDataStorage.getLanguageFromDisk(this);
		// A null result means no language was saved, so the device's locale is left unchanged.
		if (language != null) {
			Locale.setDefault(language);
			Configuration configuration = getResources().getConfiguration();
			configuration.locale = language;
			// Updates the process default locale and the resources configuration together, so both
			// Locale-based formatting and resource lookups use the chosen language.
			getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
		}
	}

	private TitlesFragment titles() {
		// The lookup happens on every call and is cast without a check, so callers depend on
		// activity_main holding a fragment with this id.
		return (TitlesFragment) getSupportFragmentManager().findFragmentById(R.id.titles_frag);
	}

	private TabletShowContentFragment tabletContent() {
		return (TabletShowContentFragment) getSupportFragmentManager().findFragmentById(R.id.tablet_content_frag);
	}

	public void switchContent(Fragment fragment) {
		titles().switchContent(fragment);
	}

	public void goUpInHierachy() {
		titles().goUpInHierarchy();
	}

	public void updateActionBarTitle(String newTitle) {
		getSupportActionBar().setTitle(newTitle);
	}

	public void onImageSelected(School school, int position) {
		// Each of the three selection callbacks records in App whether the image came from the
		// favorites list before it updates the content pane. Only onFavoriteImageSelected sets the
		// flag to true.
		App.getInstance().setInFavorites(false);
		tabletContent().updateContent(school, position);
	}

	public void onFavoriteImageSelected(int index) {
		App.getInstance().setInFavorites(true);
		tabletContent().updateContentFavorite(index);
	}

	public void onAssociatedImageSelected(School school, int index) {
		App.getInstance().setInFavorites(false);
		tabletContent().updateContentAssociated(school, index);
	}

	/**
	 * This callback and switchSelectedImage come from the content pane and are passed on to the
	 * titles fragment, which owns the lists.
	 */
	public void refreshFavorites() {
		titles().refreshFavorites();
	}

	public void switchSelectedImage(int position) {
		titles().updateSelectedImage(position);
	}
}

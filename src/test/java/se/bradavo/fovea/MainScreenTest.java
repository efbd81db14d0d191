/*
 * Launches MainActivity under Robolectric after writing a finished catalogue to disk, then checks
 * what the phone and tablet layouts show. On both it checks the tab count and the saved
 * catalogue's title; on the tablet it also checks that the titles pane lies left of the image
 * pane. It also checks that the catalogue list keeps one fetch footer after the activity is
 * recreated during a download. Finally, fetch callbacks on a fragment that was never attached must
 * return without throwing. Texts come from Screens, which counts only views actually shown.
 */
package se.bradavo.fovea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.connection.PixyConnection;
import se.bradavo.fovea.connection.PixyDataStorage;
import se.bradavo.fovea.fragment.CatalogsFragment;
import se.bradavo.fovea.fragment.tablet.TabletShowContentFragment;
import se.bradavo.fovea.model.Catalog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** A catalogue saved by an earlier run, with all its images counted as downloaded. */
	private static void saveCatalog(String id, String title) throws Exception {
		// The title is spliced into the JSON unescaped, so it must not contain a quote or
		// backslash.
		JSONObject json = new JSONObject("{\"title\":\"" + title + "\",\"transactionId\":\"t-" + id + "\",\"schools\":"
				+ "[{\"title\":\"Norrskolan\",\"grades\":[{\"id\":\"1\",\"title\":\"7A\",\"image\":\"7a.jpg\"}]}]}");
		Catalog catalog = new Catalog(json, id, new ArrayList());
		// Emptying the pending-image list and marking the catalogue loaded lets the list show it
		// with nothing left to download.
		catalog.downloadedimageParametersArrayList.clear();
		catalog.setLoaded(true);
		ArrayList<Catalog> catalogs = new ArrayList<Catalog>();
		catalogs.add(catalog);
		assertTrue(PixyDataStorage.writeCatalogsToDisk(App.getInstance(), catalogs));
	}

	private static List<String> shownTexts(MainActivity activity) {
		return Screens.visibleTexts(activity.getWindow().getDecorView());
	}

	@Test
	public void phoneStartShowsThreeTabsAndTheSavedCatalogs() throws Exception {
		saveCatalog("c1", "Skolkatalog 2026");
		// setup() drives create, start, resume and visible, so the layout exists before texts are
		// read.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertFalse(App.getInstance().isOnTablet());
		assertEquals(3, activity.getSupportActionBar().getTabCount());
		Screens.waitFor("the saved catalogue in the list", () -> shownTexts(activity).contains("Skolkatalog 2026"));
		List<String> texts = shownTexts(activity);
		assertTrue(texts.toString(), texts.containsAll(List.of("Kataloger", "Favoriter", "Info", "Hämta katalog")));
		// Robolectric's default display density is mdpi, and the activity records it in this
		// static field.
		assertEquals("mdpi", MainActivity.screenDensity);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletStartShowsTitlesPaneBesideTheImagePane() throws Exception {
		saveCatalog("c2", "Surfplattekatalog");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(App.getInstance().isOnTablet());
		assertEquals(2, activity.getSupportActionBar().getTabCount());
		assertNotNull((TabletShowContentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tablet_content_frag));
		View titles = activity.findViewById(R.id.titles_frag);
		View gallery = activity.findViewById(R.id.gallery);
		Screens.waitFor("the saved catalogue in the titles pane", () -> shownTexts(activity).contains("Surfplattekatalog"));
		assertTrue(gallery.isShown());
		int[] titlesAt = new int[2];
		int[] galleryAt = new int[2];
		titles.getLocationInWindow(titlesAt);
		gallery.getLocationInWindow(galleryAt);
		// Side by side means the titles' right edge is at or left of the gallery's left edge, e.g.
		// titles at x 0 with width 400 need the gallery at x 400 or more.
		assertTrue(titles.getWidth() > 0 && titlesAt[0] + titles.getWidth() <= galleryAt[0]);
		List<String> texts = shownTexts(activity);
		assertTrue(texts.toString(), texts.containsAll(List.of("Kataloger", "Favoriter")));
		assertFalse(texts.contains("Info"));
	}

	@Test
	public void theFetchFooterStaysOneRowThatATapBesideItsButtonsLeavesAlone() throws Exception {
		saveCatalog("c1", "Skolkatalog 2026");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Screens.waitFor("the saved catalogue in the list", () -> shownTexts(controller.get()).contains("Skolkatalog 2026"));
		// The static flag is set only while recreate() builds the new activity, and is reset in
		// finally so later tests start with no download running.
		PixyConnection.isDownloading = true;
		try {
			controller.recreate();
		} finally {
			PixyConnection.isDownloading = false;
		}
		Screens.waitFor("the turned screen", () -> true);
		ListView list = (ListView) controller.get().findViewById(android.R.id.list);
		assertEquals("the footer, once", 1, list.getFooterViewsCount());
		// Child 0 is the one saved catalogue, so child and position 1 are the footer row; the tap
		// hits the row beside its buttons, and the list must still show the catalogue afterwards.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Screens.waitFor("the tap", () -> true);
		assertTrue(shownTexts(controller.get()).contains("Skolkatalog 2026"));
	}

	@Test
	public void aFetchThatEndsAfterTheListHasClosedIsDropped() {
		// Built with new and never attached, so these callbacks arrive with no activity; the test
		// passes if none of them throws.
		CatalogsFragment closed = new CatalogsFragment();
		closed.successfullyDownloadedCatalogButNoImages();
		closed.failedToDownloadCatalog("Koden finns inte");
		closed.downloadImageToDiskFailed();
	}
}

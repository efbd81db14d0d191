/*
 * Drives MainActivity under Robolectric at a landscape tablet size. The titles pane on the left
 * lists catalogues, schools and grades, and the image pane on the right shows a gallery. Before
 * each test a CatalogServer is started with a fresh temporary file, the activity is set up, and
 * two catalogues are fetched by code, each waited for in turn, until both rows show. Helpers tap
 * list rows, press up, drag the gallery and recreate the activity. After each action,
 * Screens.waitFor is called with a condition on what should appear.
 */
package se.bradavo.fovea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import catalogserver.CatalogServer;
import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.fragment.TitlesFragment;
import se.bradavo.fovea.fragment.tablet.AssociatedImagesFragmentTablet;
import se.bradavo.fovea.fragment.tablet.SchoolGradeFragmentTablet;
import se.bradavo.fovea.imageviewer.ACImageViewObject;
import se.bradavo.fovea.model.Grade;

/** The tablet's titles pane and image pane, with catalogues fetched from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabletScreensTest {

	/**
	 * A server is started per test and stopped in stopServer.
	 */
	private CatalogServer server;
	/**
	 * The controller is kept so rotate can recreate the activity, and main is replaced after each
	 * recreation.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void fetchCatalogues() throws Exception {
		// A new temporary file per test keeps fetched catalogues from carrying over between tests.
		server = Screens.startServer(Files.createTempFile("catalogs", ".json"));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		Screens.waitFor("the catalogue list", () -> Screens.shownTexts(main).contains("Hämta katalog"));
		// The second fetch waits until the first catalogue is loaded, so the two do not overlap.
		Screens.fetchByCode(main, "ABC123");
		Screens.waitLoaded("ABC123");
		Screens.fetchByCode(main, "XYZ789");
		Screens.waitLoaded("XYZ789");
		Screens.waitFor("both rows", () -> texts().containsAll(List.of("Ekbackens skola 2026", "Kommunens skolor 2026")));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private List<String> texts() {
		return Screens.shownTexts(main);
	}

	private String title() {
		// String.valueOf turns a missing title into "null" instead of throwing, so the title
		// checks just fail their wait.
		return String.valueOf(main.getSupportActionBar().getTitle());
	}

	private boolean menu(int id) {
		return Screens.menu(main, id);
	}

	/**
	 * Only the list in the container is searched, and only among its child views, so a row
	 * scrolled out of view is not found and ends in the AssertionError below.
	 */
	private void tapRow(String text) {
		Screens.waitFor("row " + text, () -> texts().contains(text));
		View container = main.findViewById(R.id.container);
		ListView list = (ListView) container.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (Screens.visibleTexts(row).contains(text)) {
				// Clickable rows handle their own clicks. Otherwise the list's item click is fired
				// with the adapter position, which is the first visible position plus the child
				// index.
				if (row.isClickable()) {
					row.performClick();
				} else {
					list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
				}
				// An always-true condition makes the wait only a pause, so the work queued by the
				// tap can run.
				Screens.waitFor("the tap", () -> true);
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts());
	}

	/** The action bar's up button. */
	private void up() {
		// The up button arrives as a click on the home menu item.
		shadowOf(main).clickMenuItem(android.R.id.home);
		Screens.waitFor("up", () -> true);
	}

	private AdapterView<?> gallery() {
		return (AdapterView<?>) main.findViewById(R.id.gallery);
	}

	private SchoolGradeFragmentTablet gradeList() {
		// The cast throws ClassCastException if the container holds any other fragment, such as
		// the associated images grid.
		return (SchoolGradeFragmentTablet) main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The grade rows whose selected frame shows. */
	private List<String> markedRows() {
		List<String> marked = new ArrayList<String>();
		ListView list = gradeList().getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			View frame = row.findViewById(R.id.fragments_schools_list_item_image_button_frame_selected);
			// Rows without the selected frame are skipped rather than counted as unmarked.
			if (frame != null && frame.getVisibility() == View.VISIBLE) {
				marked.add(((TextView) row.findViewById(R.id.fragments_schools_list_item_title)).getText().toString());
			}
		}
		return marked;
	}

	@Test
	public void browseCataloguesSchoolsAndGradesAndGoBackUp() {
		tapRow("Ekbackens skola 2026");
		Screens.waitFor("the one school's grades", () -> texts().containsAll(List.of("1A", "1B", "Tillhörande bilder")));
		// Opening a catalogue fills the image pane at once with its two grade images, the first
		// one selected.
		Screens.waitFor("its first image at once", () -> gallery().getCount() == 2 && gallery().getSelectedItemPosition() == 0);

		up();
		Screens.waitFor("the catalogue list", () -> texts().contains("Kommunens skolor 2026"));
		// Going back to the catalogue list empties the gallery.
		assertEquals("the image pane is cleared", 0, gallery().getCount());

		tapRow("Kommunens skolor 2026");
		Screens.waitFor("the schools", () -> texts().containsAll(List.of("Västra skolan", "Östra skolan", "Lilla skolan")));
		tapRow("Östra skolan");
		// The school's grades replace the list of schools rather than being added to it.
		Screens.waitFor("the school's grades", () -> texts().contains("6A") && !texts().contains("Västra skolan"));
	}

	@Test
	public void theImagePaneShowsTheGradeAndFollowsDragsAndZoom() {
		tapRow("Kommunens skolor 2026");
		tapRow("Västra skolan");
		tapRow("9A");
		// For a school grade the bar title reads "school - grade".
		Screens.waitFor("the grade's image", () -> gallery().getCount() == 2 && "Västra skolan - 9A".equals(title()));
		Screens.waitFor("the row marked", () -> markedRows().equals(List.of("9A")));

		View names = main.findViewById(R.id.student_list_information_layout);
		assertFalse(names.isShown());
		// The name text toggles the participant layout on each tap.
		main.findViewById(R.id.name_textView).performClick();
		assertTrue(names.isShown());
		Screens.waitFor("the participant text", () -> String.join(" ", texts()).contains("1. Molly Sand"));
		main.findViewById(R.id.name_textView).performClick();
		assertFalse(names.isShown());

		// the gallery builds the page beside the shown one, as it does while it scrolls
		gallery().getAdapter().getView(1, null, gallery());
		// Building the neighbouring page must not move the title or the shown image to that page.
		assertEquals("Västra skolan - 9A", title());
		Screens.assertShowsImage(gallery(), gradeImage(0));
		View zoomIn = main.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android"));
		View zoomOut = main.findViewById(Resources.getSystem().getIdentifier("zoomOut", "id", "android"));
		float[] values = new float[9];
		// Repeated zoom presses are expected to leave the scale clamped at maxZoom. The ten
		// zoom-out presses below bring it back to minZoom.
		for (int i = 0; i < 6; i++) {
			zoomIn.performClick();
		}
		ACImageViewObject image = Screens.shownImage(main);
		image.matrix.getValues(values);
		assertEquals(image.maxZoom, values[Matrix.MSCALE_X], 0.01f);
		for (int i = 0; i < 10; i++) {
			zoomOut.performClick();
		}
		Screens.shownImage(main).matrix.getValues(values);
		assertEquals(image.minZoom, values[Matrix.MSCALE_X], 0.01f);

		int quarter = image.screenWidth / 4;
		// The drag is a quarter of the screen width plus 40 px. With a 1280 px width that is 320 +
		// 40 = 360 px to the left, which must turn the page.
		drag(-(quarter + 40));
		Screens.waitFor("the next grade", () -> gallery().getSelectedItemPosition() == 1);
		// The marked row in the titles pane follows the page the gallery shows.
		Screens.waitFor("the marked row to follow", () -> markedRows().equals(List.of("9B")));
		Screens.assertShowsImage(gallery(), gradeImage(1));
		main.findViewById(R.id.name_textView).performClick();
		Screens.waitFor("the next grade's title and participants",
				() -> "Västra skolan - 9B".equals(title()) && String.join(" ", texts()).contains("1. Pelle Torn"));

		drag(quarter + 40);
		Screens.waitFor("the first grade again", () -> gallery().getSelectedItemPosition() == 0 && "Västra skolan - 9A".equals(title()));
		Screens.waitFor("the marked row to follow back", () -> markedRows().equals(List.of("9A")));
		Screens.assertShowsImage(gallery(), gradeImage(0));
	}

	private static String gradeImage(int grade) {
		// Gives the path of grade n in the first school of the XYZ789 catalogue.
		return Screens.catalog("XYZ789").getSchools().get(0).getGrades().get(grade).getImageFilePath();
	}

	private void drag(int dx) {
		View gallery = gallery();
		long now = SystemClock.uptimeMillis();
		float x = gallery.getWidth() / 2f;
		float y = gallery.getHeight() / 2f;
		// The touch starts at the gallery's centre, passes halfway and then the full distance, and
		// lifts 150 ms later. A negative dx drags left toward the next page.
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx / 2f, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
		Screens.waitFor("the drag", () -> true);
	}

	@Test
	public void favouritesAreListedShownAndRemovedFromPaneAndGrid() {
		tapRow("Ekbackens skola 2026");
		Screens.waitFor("the first image", () -> gallery().getCount() == 2);
		assertTrue(menu(R.id.menu_favorite));
		// Marking shows a toast, and the flag lands on the model's Grade itself.
		assertEquals("Tillagd i favoriter", ShadowToast.getTextOfLatestToast());
		Grade grade = Screens.catalog("ABC123").getSchools().get(0).getGrades().get(0);
		assertTrue(grade.isFavorite());

		// Navigation item 1 is the favourites tab.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.favorites_grid);
		Screens.waitFor("the Favorites tab", () -> !texts().contains("Inga favoriter ännu") && grid.getChildCount() == 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// A favourite opened from the grid shows alone in the pane, with only the grade title and
		// no school prefix.
		Screens.waitFor("the favourite in the pane", () -> gallery().getCount() == 1 && "1A".equals(title()));

		assertTrue(menu(R.id.menu_favorite));
		assertEquals("Borttagen från favoriter", ShadowToast.getTextOfLatestToast());
		// Unmarking from the pane removes the image from both the pane and the grid, and the
		// grid's empty text shows.
		Screens.waitFor("the favourite gone from pane and grid", () -> gallery().getCount() == 0 && grid.getCount() == 0);
		assertTrue(texts().contains("Inga favoriter ännu"));

		main.getSupportActionBar().setSelectedNavigationItem(0);
		tapRow("1B");
		Screens.waitFor("the school's grade in the pane", () -> gallery().getCount() == 2 && "Ekbackens skola - 1B".equals(title()));
		// Marking and then unmarking a grade opened from its school keeps the school's two images
		// in the pane, with the same grade selected.
		assertTrue(menu(R.id.menu_favorite));
		assertTrue(menu(R.id.menu_favorite));
		Screens.waitFor("the unmarked grade still shown", () -> "Ekbackens skola - 1B".equals(title()));
		assertEquals(2, gallery().getCount());
		assertEquals(1, gallery().getSelectedItemPosition());
	}

	private void rotate() {
		// Recreating the activity stands for turning the screen, so main must be read again from
		// the controller.
		controller.recreate();
		main = controller.get();
		Screens.waitFor("the turned screen", () -> true);
	}

	private void openFavourite() {
		main.getSupportActionBar().setSelectedNavigationItem(1);
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.favorites_grid);
		// The wait expects exactly two favourites in the grid.
		Screens.waitFor("the favourites", () -> grid.getChildCount() == 2);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Screens.waitFor("the first favourite in the pane", () -> gallery().getCount() == 2 && "1A".equals(title()));
	}

	@Test
	public void theFavouritesInThePaneHoldThroughATurnOfTheScreen() {
		List<Grade> grades = Screens.catalog("ABC123").getSchools().get(0).getGrades();
		grades.get(0).setFavorite(true);
		grades.get(1).setFavorite(true);
		// The flags are set straight on the model, so the activity is told to rebuild its
		// favourites.
		main.refreshFavorites();
		openFavourite();
		main.findViewById(R.id.name_textView).performClick();
		rotate();
		// After the turn, the pane still shows the favourites with the participant list open.
		Screens.waitFor("the favourite and its participants", () -> gallery().getCount() == 2 && "1A".equals(title())
				&& String.join(" ", texts()).contains("Astrid Björk"));

		main.getSupportActionBar().setSelectedNavigationItem(0);
		tapRow("Ekbackens skola 2026");
		tapRow("Tillhörande bilder");
		AdapterView<?> associated = (AdapterView<?>) main.findViewById(R.id.associated_grid);
		Screens.waitFor("the associated images", () -> associated != null && associated.getChildCount() == 1);
		associated.performItemClick(associated.getChildAt(0), 0, 0);
		Screens.waitFor("the associated image in the pane", () -> gallery().getCount() == 1);
		// Opening favourites after an associated image replaces the pane's content, and that
		// choice survives another turn.
		openFavourite();
		rotate();
		Screens.waitFor("the favourites again", () -> gallery().getCount() == 2 && "1A".equals(title()));

		drag(-(Screens.shownImage(main).screenWidth / 4 + 40));
		Screens.waitFor("the second favourite", () -> gallery().getSelectedItemPosition() == 1 && "1B".equals(title()));
		assertTrue(menu(R.id.menu_favorite));
		// Unmarking the second favourite leaves the first one alone in the pane.
		Screens.waitFor("the first favourite in its place", () -> gallery().getCount() == 1 && "1A".equals(title()));
		Screens.assertShowsImage(gallery(), grades.get(0).getImageFilePath());
		main.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android")).performClick();
		float[] values = new float[9];
		Screens.shownImage(main).matrix.getValues(values);
		// One zoom press multiplies minZoom by 1.5 on the image still shown, not on the one
		// removed.
		assertEquals("zoom acts on the image shown", Screens.shownImage(main).minZoom * 1.5f, values[Matrix.MSCALE_X], 0.01f);
		assertTrue(menu(R.id.menu_favorite));
		Screens.waitFor("no favourites left", () -> gallery().getCount() == 0);
		rotate();
		// Once the last favourite is gone, the empty pane stays empty through a turn.
		assertEquals(0, gallery().getCount());
	}

	@Test
	public void aSchoolWithNoGradesOpensWithNothingSelected() {
		// Clearing the grades on the model before opening means the school opens with only its
		// name as title and the empty-list text.
		Screens.catalog("ABC123").getSchools().get(0).getGrades().clear();
		tapRow("Ekbackens skola 2026");
		Screens.waitFor("the school without grades", () -> "Ekbackens skola".equals(title()) && texts().contains("Inga träffar"));
		up();
		tapRow("Kommunens skolor 2026");
		// Index 2 is the third school of the second catalogue.
		Screens.catalog("XYZ789").getSchools().get(2).getGrades().clear();
		tapRow("Lilla skolan");
		Screens.waitFor("the other school without grades", () -> "Lilla skolan".equals(title()) && texts().contains("Inga träffar"));
		assertEquals(0, gallery().getCount());
	}

	@Test
	public void associatedImagesShowInTheirGridAndThePane() {
		tapRow("Kommunens skolor 2026");
		tapRow("Västra skolan");
		tapRow("Tillhörande bilder");
		// The associated images open in the container as their own fragment type.
		Screens.waitFor("the associated images", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AssociatedImagesFragmentTablet);
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.associated_grid);
		Screens.waitFor("the grid", () -> !texts().contains("Inga tillhörande bilder") && grid.getChildCount() == 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// For associated images the title reads "school - Tillhörande bilder".
		Screens.waitFor("the image in the pane", () -> gallery().getCount() == 1 && "Västra skolan - Tillhörande bilder".equals(title()));
	}

	@Test
	public void fullscreenHidesTheBarAndTitlesAndTheTextBringsThemBack() {
		tapRow("Ekbackens skola 2026");
		Screens.waitFor("the first image", () -> gallery().getCount() == 2);
		TitlesFragment titles = (TitlesFragment) main.getSupportFragmentManager().findFragmentById(R.id.titles_frag);
		assertTrue(menu(R.id.menu_fullscreen));
		// Fullscreen hides both the action bar and the titles fragment.
		assertFalse(main.getSupportActionBar().isShowing());
		assertTrue(titles.isHidden());
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Tasks are run one at a time until none are scheduled, where a zero next time means the
		// queue is empty. More than 200 tasks fails the test, so a task that keeps rescheduling
		// itself while fullscreen is caught.
		for (int tasks = 0; !looper.getNextScheduledTaskTime().isZero(); tasks++) {
			assertTrue("the main looper goes idle while fullscreen", tasks < 200);
			looper.runOneTask();
		}

		// Tapping the fullscreen text restores the bar and the titles pane.
		main.findViewById(R.id.fullscreen_textView).performClick();
		Screens.waitFor("the action bar back", () -> main.getSupportActionBar().isShowing());
		assertFalse(titles.isHidden());
	}

	@Test
	public void searchShowsHitsInTheTitlesPaneWithinTheOpenCatalogue() {
		assertTrue(menu(R.id.menu_search));
		// The search query arrives as a new intent. From the catalogue list it searches every
		// catalogue.
		controller.newIntent(Screens.search("skola"));
		Screens.waitFor("hits from all catalogues", () -> texts().containsAll(List.of("Ekbackens skola", "Västra skolan")));

		up();
		tapRow("Ekbackens skola 2026");
		controller.newIntent(Screens.search("a"));
		// With a catalogue open, only that catalogue's hits appear, so a school from the other
		// catalogue is absent.
		Screens.waitFor("hits within the open catalogue", () -> texts().containsAll(List.of("Ekbackens skola", "Jonas Kvist")));
		assertFalse(texts().contains("Lilla skolan"));

		tapRow("Jonas Kvist");
		// Tapping a student hit opens that student's grade in the pane.
		Screens.waitFor("the hit's grade in the pane", () -> "Ekbackens skola - 1B".equals(title()));
	}

	@Test
	public void shareAndParticipantTextFromTheMenu() {
		tapRow("Ekbackens skola 2026");
		Screens.waitFor("the first image", () -> gallery().getCount() == 2);
		assertTrue(menu(R.id.menu_email));
		// The email item starts a chooser that wraps ACTION_SEND_MULTIPLE. The first stream is the
		// shown grade's image file and the text holds its participant names.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		Grade grade = Screens.catalog("ABC123").getSchools().get(0).getGrades().get(0);
		assertEquals(Uri.fromFile(new File(grade.getImageFilePath())), files.get(0));
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Astrid Björk"));

		View names = main.findViewById(R.id.student_list_information_layout);
		// The about item toggles the participant layout open and shut, just as the name text does.
		assertTrue(menu(R.id.menu_about));
		assertTrue(names.isShown());
		assertTrue(menu(R.id.menu_about));
		assertFalse(names.isShown());
	}
}

/*
 * Drives the phone's screens end to end under Robolectric. Before each test it starts the local
 * catalogue server on a temp copy of its data, launches MainActivity and fetches two catalogues by
 * code, waiting for each to finish. Each step taps a row or menu item as a person would, takes the
 * intent Robolectric recorded for the started activity, and builds that activity from it. The
 * intents' extras are therefore what carries state from screen to screen. @After stops the server
 * and puts back the JVM's default locale.
 */
package se.bradavo.fovea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import catalogserver.CatalogServer;
import se.bradavo.fovea.activity.AssociatedImagesActivity;
import se.bradavo.fovea.activity.ImageViewerActivity;
import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.activity.SchoolGradeActivity;
import se.bradavo.fovea.fragment.ImageViewerInfoFragment;
import se.bradavo.fovea.imageviewer.ACImageViewObject;
import se.bradavo.fovea.model.Grade;

/** The phone's screens, from the main screen on, with catalogues fetched from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneScreensTest {

	private CatalogServer server;
	private MainActivity main;
	private final Locale deviceLocale = Locale.getDefault();

	@Before
	public void fetchCatalogues() throws Exception {
		// A fresh temp copy for each test, so the data the server reads starts the same every
		// time.
		server = Screens.startServer(Files.createTempFile("catalogs", ".json"));
		main = Screens.startMain();
		// The second fetch starts only after the first catalogue is loaded and no download is
		// running, since waitLoaded checks both.
		Screens.fetchByCode(main, "ABC123");
		Screens.waitLoaded("ABC123");
		Screens.fetchByCode(main, "XYZ789");
		Screens.waitLoaded("XYZ789");
	}

	@After
	public void stopServer() {
		server.stop();
		Locale.setDefault(deviceLocale);
	}

	/**
	 * Fails unless the intent names the expected class; setup() runs the lifecycle to resume, and
	 * the always-true waitFor then runs one looper step so posted work lands.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertNotNull("an activity was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		Screens.waitFor("the screen", () -> true);
		return activity;
	}

	/**
	 * Takes the next recorded start intent off Robolectric's queue, or null when nothing was
	 * started, so each call sees a different intent.
	 */
	private static Intent started(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	private static boolean menu(Activity activity, int id) {
		return Screens.menu(activity, id);
	}

	private static List<String> texts(Activity activity) {
		return Screens.shownTexts(activity);
	}

	/**
	 * Only attached children are searched, so the row must be on screen; the adapter position adds
	 * getFirstVisiblePosition, e.g. child 2 with first visible 3 is position 5.
	 */
	private static void tapRow(Activity activity, String text) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Screens.visibleTexts(list.getChildAt(i)).contains(text)) {
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(activity));
	}

	/**
	 * The index in App.catalogs() is what the list's position extra must match; an unknown title
	 * fails the test.
	 */
	private static int catalogRow(String title) {
		for (int i = 0; i < App.catalogs().size(); i++) {
			if (App.catalogs().get(i).getTitle().equals(title)) {
				return i;
			}
		}
		throw new AssertionError(title);
	}

	private static SchoolGradeActivity openCatalogue(MainActivity main, String title) {
		tapRow(main, title);
		Intent intent = started(main);
		// -1 stands for a missing extra, which can never equal a found index.
		assertEquals(catalogRow(title), intent.getIntExtra("position", -1));
		return open(SchoolGradeActivity.class, intent);
	}

	private static ImageViewerActivity openGrade(Activity list, String grade) {
		tapRow(list, grade);
		return open(ImageViewerActivity.class, started(list));
	}

	/**
	 * Samples the centre pixel, e.g. (24, 24) of a 48x48 icon; the icon must be a BitmapDrawable.
	 */
	private static int centreColour(android.graphics.drawable.Drawable icon) {
		Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void browseFromCatalogueToSchoolsToGrades() {
		// A catalogue with one school opens straight onto its grades plus the associated-images
		// row.
		SchoolGradeActivity oneSchool = openCatalogue(main, "Ekbackens skola 2026");
		assertTrue(texts(oneSchool).toString(), texts(oneSchool).containsAll(List.of("1A", "1B", "Tillhörande bilder")));

		// With several schools the first screen lists the schools, and the associated-images row
		// is absent.
		SchoolGradeActivity schools = openCatalogue(main, "Kommunens skolor 2026");
		List<String> schoolRows = texts(schools);
		assertTrue(schoolRows.toString(), schoolRows.containsAll(List.of("Västra skolan", "Östra skolan", "Lilla skolan")));
		assertFalse(schoolRows.contains("Tillhörande bilder"));

		// Tapping a school opens another SchoolGradeActivity, now listing that school's grades.
		tapRow(schools, "Östra skolan");
		SchoolGradeActivity grades = open(SchoolGradeActivity.class, started(schools));
		assertTrue(texts(grades).contains("6A"));
		assertFalse("Östra skolan has no associated images", texts(grades).contains("Tillhörande bilder"));
	}

	@Test
	public void viewAGradesImageAndZoomWithinItsLimits() {
		ImageViewerActivity viewer = openGrade(openCatalogue(main, "Ekbackens skola 2026"), "1B");
		// The title is set after layout, so the test waits for it before checking it again once
		// the neighbouring page is built.
		Screens.waitFor("the grade's title", () -> "1B".equals(String.valueOf(viewer.getSupportActionBar().getTitle())));
		AdapterView<?> gallery = (AdapterView<?>) viewer.findViewById(R.id.gallery);
		// the gallery builds the page beside the shown one, as it does while it scrolls
		gallery.getAdapter().getView(0, null, gallery);
		assertEquals("1B", String.valueOf(viewer.getSupportActionBar().getTitle()));
		// Grade index 1 is 1B, the one opened; assertShowsImage compares the item's centre pixel
		// with the file's pixel (0,0).
		Screens.assertShowsImage(gallery, Screens.catalog("ABC123").getSchools().get(0).getGrades().get(1).getImageFilePath());
		float[] values = new float[9];

		// The zoom controls carry the framework's own zoomIn and zoomOut ids, looked up by name in
		// system resources.
		View zoomIn = viewer.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android"));
		View zoomOut = viewer.findViewById(Resources.getSystem().getIdentifier("zoomOut", "id", "android"));
		zoomIn.performClick();
		ACImageViewObject zoomed = Screens.shownImage(viewer);
		zoomed.matrix.getValues(values);
		// MSCALE_X of the image matrix: one step multiplies the minimum by 1.5, e.g. a minZoom of
		// 2 gives 3.
		assertEquals(zoomed.minZoom * 1.5f, values[Matrix.MSCALE_X], 0.01f);
		// The test expects six more steps to end exactly at maxZoom and ten steps out to end at
		// minZoom, so both limits act as caps.
		for (int i = 0; i < 6; i++) {
			zoomIn.performClick();
		}
		Screens.shownImage(viewer).matrix.getValues(values);
		assertEquals(zoomed.maxZoom, values[Matrix.MSCALE_X], 0.01f);
		for (int i = 0; i < 10; i++) {
			zoomOut.performClick();
		}
		Screens.shownImage(viewer).matrix.getValues(values);
		assertEquals(zoomed.minZoom, values[Matrix.MSCALE_X], 0.01f);
	}

	@Test
	public void favouriteMarksHoldAfterARestartAndOpenFromTheFavoritesTab() {
		ImageViewerActivity viewer = openGrade(openCatalogue(main, "Ekbackens skola 2026"), "1A");
		// Three toggles in all, added, removed and added again, so the grade ends as a favourite
		// for the restart below.
		assertTrue(menu(viewer, R.id.menu_favorite));
		assertEquals("Tillagd i favoriter", ShadowToast.getTextOfLatestToast());
		// The fragment's menu is read through its mMenu field; item 1's icon is compared, by
		// centre colour, between the marked and unmarked states.
		int marked = centreColour(ReflectionHelpers.<com.actionbarsherlock.view.Menu>getField(
				viewer.getSupportFragmentManager().findFragmentById(R.id.image_viewer_main_frame), "mMenu").getItem(1).getIcon());
		assertTrue(menu(viewer, R.id.menu_favorite));
		assertEquals("Borttagen från favoriter", ShadowToast.getTextOfLatestToast());
		int unmarked = centreColour(ReflectionHelpers.<com.actionbarsherlock.view.Menu>getField(
				viewer.getSupportFragmentManager().findFragmentById(R.id.image_viewer_main_frame), "mMenu").getItem(1).getIcon());
		assertFalse("the icon tells the states apart", marked == unmarked);
		assertTrue(menu(viewer, R.id.menu_favorite));

		// Emptying the in-memory list makes the new main screen read catalogues back from disk, so
		// isFavorite shows the mark was saved.
		App.catalogs().clear();
		MainActivity restarted = Screens.startMain();
		Grade grade = Screens.catalog("ABC123").getSchools().get(0).getGrades().get(0);
		assertTrue("the mark was read back from disk", grade.isFavorite());
		// Tab 1 is Favorites; the wait ends once the empty-list text is gone.
		restarted.getSupportActionBar().setSelectedNavigationItem(1);
		Screens.waitFor("the Favorites tab", () -> !texts(restarted).contains("Inga favoriter ännu"));
		AdapterView<?> grid = (AdapterView<?>) restarted.findViewById(R.id.favorites_grid);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent intent = started(restarted);
		assertTrue(intent.getBooleanExtra("favorites", false));
		ImageViewerActivity favourite = open(ImageViewerActivity.class, intent);
		assertNotNull(Screens.shownImage(favourite).image);
		Screens.waitFor("the favourite's title", () -> "1A".equals(String.valueOf(favourite.getSupportActionBar().getTitle())));
	}

	@Test
	public void shareSendsTheImageFileAndTheParticipantText() {
		ImageViewerActivity viewer = openGrade(openCatalogue(main, "Ekbackens skola 2026"), "1A");
		assertTrue(menu(viewer, R.id.menu_email));
		// The share goes out wrapped in a chooser; the SEND_MULTIPLE intent itself is its
		// EXTRA_INTENT.
		Intent chooser = started(viewer);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		Grade grade = Screens.catalog("ABC123").getSchools().get(0).getGrades().get(0);
		assertEquals(Uri.fromFile(new java.io.File(grade.getImageFilePath())), files.get(0));
		String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.contains("Astrid Björk") && text.contains("Bakre raden"));
		assertTrue("a device takes a file link only from an app that targets below 24",
				viewer.getApplicationInfo().targetSdkVersion < android.os.Build.VERSION_CODES.N);
	}

	@Test
	public void gradeInfoShowsTheParticipantListsAndReturnsToTheGallery() {
		ImageViewerActivity viewer = openGrade(openCatalogue(main, "Ekbackens skola 2026"), "1B");
		// The info fragment replaces the viewer in the main frame; its image arrives later, hence
		// the separate wait.
		assertTrue(menu(viewer, R.id.menu_about));
		Screens.waitFor("the info screen", () -> viewer.getSupportFragmentManager().findFragmentById(R.id.image_viewer_main_frame) instanceof ImageViewerInfoFragment);
		String info = ((TextView) viewer.findViewById(R.id.imageviewer_info_text)).getText().toString();
		assertTrue(info, info.contains("Främre raden:") && info.contains("1. Klara Vall") && info.contains("Saknas:"));
		Screens.waitFor("the grade's image", () -> ((android.widget.ImageView) viewer.findViewById(R.id.imageviewer_info_image)).getDrawable() != null);

		// menu_imageviewer swaps back, and the wait needs both the gallery present and the info
		// text gone.
		assertTrue(menu(viewer, R.id.menu_imageviewer));
		Screens.waitFor("the gallery", () -> viewer.findViewById(R.id.gallery) != null && viewer.findViewById(R.id.imageviewer_info_text) == null);
	}

	@Test
	public void associatedImagesOpenInAGridAndTheViewer() {
		SchoolGradeActivity grades = openCatalogue(main, "Ekbackens skola 2026");
		// The associated-images row is a frame with its own click handler, not a list item.
		grades.findViewById(R.id.fragment_associated_images_item_frame).performClick();
		AssociatedImagesActivity associated = open(AssociatedImagesActivity.class, started(grades));
		// The grid reuses the favourites grid's id; the one associated image sits at position 0.
		AdapterView<?> grid = (AdapterView<?>) associated.findViewById(R.id.favorites_grid);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent intent = started(associated);
		assertTrue(intent.getBooleanExtra("associatedImages", false));
		ImageViewerActivity viewer = open(ImageViewerActivity.class, intent);
		assertNotNull(Screens.shownImage(viewer).image);
		Screens.waitFor("the title", () -> "Tillhörande bilder".equals(String.valueOf(viewer.getSupportActionBar().getTitle())));
	}

	@Test
	public void searchFindsHitsInAllCataloguesFromTheMainScreenAndInTheOpenOneFromInside() {
		// The main screen's search item must open the platform search dialog, seen through
		// SearchManager's mSearchDialog field.
		assertTrue(menu(main, R.id.menu_search));
		assertNotNull("the search dialog was opened", ReflectionHelpers.getField(main.getSystemService(Context.SEARCH_SERVICE), "mSearchDialog"));

		// A second main screen gets the query as a new intent once its list is on screen. It
		// forwards the query to a SchoolGradeActivity and is then torn down, so only the hit list
		// remains.
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Screens.waitFor("its list read from disk", () -> {
			View button = controller.get().getWindow().getDecorView().findViewById(R.id.catalogs_fragment_fetch_catalog_button);
			return button != null && button.isShown();
		});
		controller.newIntent(Screens.search("skola"));
		Intent forwarded = started(controller.get());
		controller.pause().stop().destroy();
		SchoolGradeActivity everywhere = open(SchoolGradeActivity.class, forwarded);
		// The hits span both fetched catalogues.
		assertTrue(texts(everywhere).toString(), texts(everywhere).containsAll(List.of("Ekbackens skola", "Västra skolan", "Lilla skolan")));
		tapRow(everywhere, "Lilla skolan");
		SchoolGradeActivity lilla = open(SchoolGradeActivity.class, started(everywhere));
		assertTrue(texts(lilla).toString(), texts(lilla).contains("F-klass") && !texts(lilla).contains("9A"));

		// Searches made after opening this catalogue are expected to hit it alone: Västra skolan,
		// from the other catalogue, must be absent.
		SchoolGradeActivity inside = openCatalogue(main, "Ekbackens skola 2026");
		SchoolGradeActivity hits = open(SchoolGradeActivity.class, Screens.search("skola").setClass(inside, SchoolGradeActivity.class));
		List<String> rows = texts(hits);
		assertTrue(rows.toString(), rows.contains("Ekbackens skola") && !rows.contains("Västra skolan"));

		// A participant's name also matches; tapping the hit opens the viewer on catalogue ABC123
		// at position 1, the grade 1B whose info lists Klara Vall.
		SchoolGradeActivity byName = open(SchoolGradeActivity.class, Screens.search("Klara").setClass(inside, SchoolGradeActivity.class));
		tapRow(byName, "Klara Vall");
		Intent hit = started(byName);
		assertEquals("ABC123", hit.getStringExtra("catalogId"));
		assertEquals(1, hit.getIntExtra("position", -1));
		open(ImageViewerActivity.class, hit);

		// A query with no match gives an empty list rather than an error.
		SchoolGradeActivity none = open(SchoolGradeActivity.class, Screens.search("Zebra").setClass(inside, SchoolGradeActivity.class));
		assertEquals(0, ((ListView) none.findViewById(android.R.id.list)).getCount());
	}

	/**
	 * Puts both the JVM default and the resource configuration back to Swedish, as if the device
	 * language never changed. A Norwegian screen at the next start must then come from the app's
	 * saved choice.
	 */
	private static void resetDeviceLanguage(Activity activity, Locale locale) {
		Locale.setDefault(locale);
		Configuration configuration = activity.getResources().getConfiguration();
		configuration.locale = locale;
		activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
	}

	@Test
	public void norwegianPickedInTheLanguageDialogHoldsAtTheNextStart() {
		assertTrue(menu(main, R.id.menu_language));
		Screens.waitFor("the language dialog", () -> main.getSupportFragmentManager().findFragmentByTag("set_language_dialog_fragment") != null);
		View dialog = ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("set_language_dialog_fragment")).getView();
		dialog.findViewById(R.id.fragment_set_language_select_button).performClick();
		// started() returning null means that Select, with no radio button checked, started
		// nothing.
		assertNull("Select with nothing picked does nothing", started(main));

		dialog.findViewById(R.id.choice_norwegian).performClick();
		assertTrue(((RadioButton) dialog.findViewById(R.id.choice_norwegian)).isChecked());
		dialog.findViewById(R.id.fragment_set_language_select_button).performClick();
		// Picking Norwegian restarts MainActivity, and its tabs now read in Norwegian.
		MainActivity norwegian = open(MainActivity.class, started(main));
		assertTrue(texts(norwegian).toString(), texts(norwegian).contains("Favoritter"));

		resetDeviceLanguage(norwegian, new Locale("sv", "SE"));
		MainActivity nextStart = Screens.startMain();
		assertTrue(texts(nextStart).toString(), texts(nextStart).containsAll(List.of("Favoritter", "Hent katalog")));
	}

	@Test
	public void infoTabShowsTheHeaderAndTextWithLinks() {
		// Tab 2 is Info on the phone.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		Screens.waitFor("the Info tab", () -> texts(main).contains("Om Fovea"));
		TextView info = (TextView) main.findViewById(R.id.info_text);
		// The links exist as URLSpans in the Spanned text; LinkMovementMethod is what makes them
		// react to taps.
		URLSpan[] links = ((Spanned) info.getText()).getSpans(0, info.getText().length(), URLSpan.class);
		assertTrue(links.length > 0);
		assertTrue(info.getMovementMethod() instanceof android.text.method.LinkMovementMethod);
	}
}

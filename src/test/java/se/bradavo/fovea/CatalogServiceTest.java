/*
 * Runs the app against a local catalog server for each test, reading a temporary JSON file that
 * the tests edit to change what the server returns. The tests cover fetching by code and as a
 * demo, the server's error reasons, updating a catalog that changed on the server, resuming a
 * broken-off download, and downloading again images whose files hold error text. Dialogs are read
 * through Robolectric's shadows.
 */
package se.bradavo.fovea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import catalogserver.CatalogServer;
import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.connection.PixyConnection;
import se.bradavo.fovea.connection.PixyDataStorage;
import se.bradavo.fovea.model.AssociatedImage;
import se.bradavo.fovea.model.Catalog;
import se.bradavo.fovea.model.Grade;
import se.bradavo.fovea.model.School;

/** Fetching, updating and resuming catalogues against the catalogue service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogServiceTest {

	/**
	 * The server reads its data from this file, so rewriting it changes the next responses without
	 * restarting the server.
	 */
	private Path data;
	private CatalogServer server;
	/**
	 * Captured when the test instance is created and restored after each test, because one test
	 * changes the default locale.
	 */
	private final Locale deviceLocale = Locale.getDefault();

	@Before
	public void startServer() throws Exception {
		data = Files.createTempFile("catalogs", ".json");
		server = Screens.startServer(data);
	}

	@After
	public void stopServer() {
		server.stop();
		Locale.setDefault(deviceLocale);
	}

	private static String errorMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown yet, so waits that poll this can run before the fetch
		// finishes.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void fetchByCodeListsTheCatalogueAndDownloadsItsImages() throws Exception {
		MainActivity activity = Screens.startMain();
		Screens.fetchByCode(activity, "ABC123");
		Catalog catalog = Screens.waitLoaded("ABC123");

		// A fully loaded catalog has its progress counter equal to its size.
		assertEquals(catalog.size, catalog.progress);
		assertTrue(new File(catalog.getImageFilePath()).getParent().startsWith(PixyDataStorage.localStoragePathForImages()));
		assertTrue(Screens.isPng(catalog.getImageFilePath()));
		for (Grade grade : catalog.getSchools().get(0).getGrades()) {
			assertTrue(Screens.isPng(grade.getImageFilePath()));
			assertTrue(Screens.isPng(grade.getImageThumbnailFilePath()));
		}
		Screens.waitFor("the row counted as loaded", () -> Screens.visibleTexts(activity.getWindow().getDecorView()).contains("Ekbackens skola 2026"));
		// Once the row counts as loaded, its progress bar is hidden.
		assertFalse(activity.getWindow().getDecorView().findViewById(R.id.fragment_catalogs_list_item_progressbar).isShown());
	}

	@Test
	public void fetchErrorsShowTheServersReasonOrThatTheCatalogueIsListed() throws Exception {
		MainActivity activity = Screens.startMain();
		Screens.fetchByCode(activity, "NO-SUCH-CODE");
		// The reason text the server sends is shown as the dialog message. The dialog is dismissed
		// before the next fetch starts.
		Screens.waitFor("the server's reason", () -> "Koden finns inte. Kontrollera koden och försök igen.".equals(errorMessage()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		Screens.fetchByCode(activity, "ABC123");
		Screens.waitLoaded("ABC123");
		// Fetching a code that is already listed gives the app's own already-exists message rather
		// than a server reason.
		Screens.fetchByCode(activity, "ABC123");
		Screens.waitFor("the already-listed dialog", () -> activity.getString(R.string.purchase_catalog_already_exist).equals(errorMessage()));
	}

	@Test
	public void demoButtonFetchesTheDemoInTheDevicesLanguage() throws Exception {
		// The default locale is set before each tap, and the demo that gets fetched follows it:
		// sv-SE gives demo-sv, and later nb-NO gives demo-no. After the first tap no demo-no
		// exists.
		Locale.setDefault(new Locale("sv", "SE"));
		MainActivity activity = Screens.startMain();
		View demo = activity.getWindow().getDecorView().findViewById(R.id.catalogs_fragment_fetch_demo_catalog_button);
		demo.performClick();
		Screens.waitLoaded("demo-sv");
		assertNull(Screens.catalog("demo-no"));

		Locale.setDefault(new Locale("nb", "NO"));
		demo.performClick();
		Screens.waitLoaded("demo-no");
	}

	@Test
	public void aCatalogueChangedOnTheServerIsFetchedAgainWhenTheListLoads() throws Exception {
		MainActivity first = Screens.startMain();
		Screens.fetchByCode(first, "ABC123");
		Catalog fetched = Screens.waitLoaded("ABC123");
		// Pushes the stored timestamp back 100 and overwrites one image with non-PNG bytes. The
		// server then marks that image changed 50 after the new timestamp; for an original time T,
		// the change is at T-100+50 = T-50. The next list load should therefore pick up both the
		// new title and the image.
		fetched.setLastUpdated(fetched.getLastUpdated() - 100);
		PixyDataStorage.writeCatalogsToDisk(App.getInstance(), App.catalogs());
		String changedImage = fetched.getSchools().get(0).getGrades().get(0).getImageFilePath();
		Files.write(new File(changedImage).toPath(), "old".getBytes(StandardCharsets.UTF_8));

		long changedAt = fetched.getLastUpdated() + 50;
		String json = new String(Files.readAllBytes(data), StandardCharsets.UTF_8)
				.replace("\"Ekbackens skola 2026\"", "\"Ekbackens skola 2026 (ny)\"")
				.replace("\"image\": \"ekbacken-1a.jpg\"", "\"image\": \"ekbacken-1a.jpg\", \"changed\": " + changedAt);
		Files.write(data, json.getBytes(StandardCharsets.UTF_8));

		// A fresh start loads the list from disk, which triggers the update check.
		MainActivity second = Screens.startMain();
		Screens.waitFor("the updated title", () -> Screens.visibleTexts(second.getWindow().getDecorView()).contains("Ekbackens skola 2026 (ny)"));
		Screens.waitFor("the changed image downloaded again", () -> {
			try {
				return Screens.isPng(changedImage);
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void aBrokenOffDownloadIsFinishedWhenItsRowIsTapped() throws Exception {
		// Reset first, because the flag is static and so keeps its value between tests.
		PixyConnection.downloadIsInterrupted = false;
		MainActivity activity = Screens.startMain();
		// Stops the server as soon as the image download begins, so the catalog data arrives but
		// only some of the images do.
		Thread serverGoesAway = new Thread(() -> {
			while (!PixyConnection.isDownloadingImages) {
				Thread.onSpinWait();
			}
			server.stop();
		});
		serverGoesAway.start();
		Screens.fetchByCode(activity, "XYZ789");
		Screens.waitFor("the download to break off", () -> PixyConnection.downloadIsInterrupted);
		Catalog broken = Screens.catalog("XYZ789");
		assertFalse(broken.isLoaded());
		assertTrue(broken.progress < broken.size);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A new server on the same data lets the tap on the row resume the download. The test then
		// checks that every grade and associated image has both its full image and its thumbnail.
		server = Screens.startServer(data);
		ListView list = (ListView) activity.getWindow().getDecorView().findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Catalog finished = Screens.waitLoaded("XYZ789");
		assertEquals(finished.size, finished.progress);
		assertTrue(Screens.isPng(finished.getImageFilePath()));
		for (School school : finished.getSchools()) {
			for (Grade grade : school.getGrades()) {
				assertTrue(grade.getImageFilePath(), Screens.isPng(grade.getImageFilePath()) && Screens.isPng(grade.getImageThumbnailFilePath()));
			}
			for (AssociatedImage image : school.getAssociatedImages()) {
				assertTrue(image.getImageFilePath(), Screens.isPng(image.getImageFilePath()) && Screens.isPng(image.getImageThumbnailFilePath()));
			}
		}
	}

	@Test
	public void aSavedErrorTextUnderANonAsciiNameIsDownloadedAgain() throws Exception {
		MainActivity first = Screens.startMain();
		Screens.fetchByCode(first, "ABC123");
		Catalog catalog = Screens.waitLoaded("ABC123");
		Grade grade = catalog.getSchools().get(0).getGrades().get(1);
		// The second grade's image name contains a non-ASCII letter, which is the case this test
		// covers.
		assertEquals("ekbacken-1b-åk1.jpg", grade.getImageName());
		// Writes the server's JSON error text into both image files, as if an earlier download had
		// saved an error response under the image's name.
		Files.write(new File(grade.getImageFilePath()).toPath(),
				"{\"status\":\"error\",\"reason\":\"Bilden finns inte\"}".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(grade.getImageThumbnailFilePath()).toPath(),
				"{\"status\":\"error\",\"reason\":\"Bilden finns inte\"}".getBytes(StandardCharsets.UTF_8));

		Screens.startMain();
		Screens.waitFor("the faulty image downloaded again", () -> {
			try {
				return Screens.isPng(grade.getImageFilePath()) && Screens.isPng(grade.getImageThumbnailFilePath());
			} catch (Exception e) {
				return false;
			}
		});
		Screens.waitLoaded("ABC123");
		byte[] thumbnail = Files.readAllBytes(new File(grade.getImageThumbnailFilePath()).toPath());
		// Bytes 16 to 19 of a PNG file hold the IHDR width, big-endian, which is how ByteBuffer
		// reads them by default. The expected width of 80 tells the thumbnail apart from the full
		// image.
		assertEquals("a thumbnail, not the full image", 80, java.nio.ByteBuffer.wrap(thumbnail, 16, 4).getInt());
	}
}

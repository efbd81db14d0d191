/*
 * Checks, under Robolectric, the rules the catalogue model and PixyDataStorage keep: which images
 * a new catalogue queues, the participant text a grade builds, saving, reading back and removing
 * catalogues, the fallback to the backup file, search, favourite order, re-queueing of faulty
 * images, and the saved language. Each catalogue is built by the catalog helper from the same JSON
 * school. Storage calls go through the application context and the shared App.catalogs() list.
 * Tests that read back clear that list first, so what they see can only have come from the file.
 */
package se.bradavo.fovea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.bradavo.fovea.connection.PixyDataStorage;
import se.bradavo.fovea.model.AssociatedImage;
import se.bradavo.fovea.model.Catalog;
import se.bradavo.fovea.model.Grade;
import se.bradavo.fovea.model.School;
import se.bradavo.fovea.model.Student;

/** The rules the catalogue model and its storage keep. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

	/**
	 * Each test catalogue carries this one school. Grade 1 has two participant lists whose ids
	 * both start at "1". Grade 2 has parentheses and a dot in its title and a non-ASCII letter in
	 * its image name. The school also has one associated image.
	 */
	private static final String SCHOOL = "{\"title\":\"Norrskolan\",\"grades\":["
			+ "{\"id\":\"1\",\"title\":\"7A\",\"image\":\"7a.jpg\",\"participant_lists\":["
			+ "{\"title\":\"Bakre raden\",\"participants\":[{\"id\":\"1\",\"name\":\"Alva Berg\"},{\"id\":\"2\",\"name\":\"Elsa Lind\"}]},"
			+ "{\"title\":\"Främre raden\",\"participants\":[{\"id\":\"1\",\"name\":\"Hugo Ek\"}]}]},"
			+ "{\"id\":\"2\",\"title\":\"7B (a.b)\",\"image\":\"7b-å.jpg\",\"participant_lists\":["
			+ "{\"title\":\"Alla\",\"participants\":[{\"id\":\"1\",\"name\":\"Saga Falk\"},{\"id\":\"2\",\"name\":\"Ture Nord\"}]}]}],"
			+ "\"associated_images\":[{\"id\":\"a1\",\"image\":\"personal.jpg\"}]}";

	/**
	 * The title is spliced into the JSON without escaping, so it must not contain a quote. The id
	 * names the directory the catalogue's images go under, as the first test checks.
	 */
	private static Catalog catalog(String id, String title) throws Exception {
		return new Catalog(new JSONObject("{\"title\":\"" + title + "\",\"transactionId\":\"t\",\"schools\":[" + SCHOOL + "]}"), id, new ArrayList());
	}

	/**
	 * The application object is the context for every storage call in these tests.
	 */
	private static Context context() {
		return App.getInstance();
	}

	@Test
	public void aCatalogueQueuesEveryImageOnceAtFullSizeAndOnceAsAThumbnail() throws Exception {
		Catalog catalog = catalog("c1", "Katalog");
		// the cover, then full size and thumbnail for two grades and one associated image
		assertEquals(7, catalog.size);
		// A new catalogue starts with nothing downloaded and is not loaded.
		assertEquals(0, catalog.progress);
		assertFalse(catalog.isLoaded());
		// Taking one entry off the download queue leaves the full parameter list at 7, so the two
		// lists are separate objects.
		catalog.downloadedimageParametersArrayList.remove(0);
		assertEquals("the two lists can shrink apart", 7, catalog.imageParametersArrayList.size());

		Grade grade = catalog.getSchools().get(0).getGrades().get(1);
		// Full-size names get an "mdpi-" prefix and thumbnails "thumbnail-mdpi-"; the non-ASCII
		// letter is kept as it is.
		assertEquals("mdpi-7b-å.jpg", new File(grade.getImageFilePath()).getName());
		assertEquals("thumbnail-mdpi-7b-å.jpg", new File(grade.getImageThumbnailFilePath()).getName());
		assertEquals(new File(PixyDataStorage.localStoragePathForImages(), "c1"), new File(grade.getImageFilePath()).getParentFile());
	}

	@Test
	public void participantTextListsEachListInOrderWithBreaksOnlyBetweenNames() throws Exception {
		Grade grade = catalog("c1", "Katalog").getSchools().get(0).getGrades().get(0);
		// Each list title is bold, names are numbered from 1 within their own list, and every list
		// ends with one extra break. A grade without participant_lists gives the empty string, not
		// null.
		assertEquals("<b>Bakre raden:</b><br/>1. Alva Berg<br/>2. Elsa Lind<br/><br/><b>Främre raden:</b><br/>1. Hugo Ek<br/><br/>",
				grade.getStudentListInfoText());
		assertEquals("", new Grade("c1", new JSONObject("{\"title\":\"8A\",\"image\":\"8a.jpg\"}"), new ArrayList()).getStudentListInfoText());
	}

	@Test
	public void savingReplacesTheSameIdInPlaceWhateverItsCaseAndAppendsANewOne() throws Exception {
		PixyDataStorage.saveCatalogToDisk(context(), catalog("a", "Första"));
		PixyDataStorage.saveCatalogToDisk(context(), catalog("b", "Andra"));
		// "A" matches the saved "a" when case is ignored, so it replaces the first entry in place
		// rather than being appended after "b".
		PixyDataStorage.saveCatalogToDisk(context(), catalog("A", "Första igen"));
		assertEquals(List.of("Första igen", "Andra"), titles(App.catalogs()));

		App.catalogs().clear();
		// The list is cleared first so the titles can only have come from the file written above.
		PixyDataStorage.getCatalogsFromDiskNoThread(context());
		assertEquals("what was written reads back", List.of("Första igen", "Andra"), titles(App.catalogs()));

		// Removal matches the id ignoring case; the second call finds nothing left and returns
		// false.
		assertTrue(PixyDataStorage.removeCatalogWithId("B"));
		assertFalse(PixyDataStorage.removeCatalogWithId("b"));
		assertEquals(List.of("Första igen"), titles(App.catalogs()));

		// a write that fails leaves the next one free to run
		Catalog unwritable = App.catalogs().get(0);
		((HashMap) unwritable.imageParametersArrayList.get(0)).put("unwritable", new Object());
		// A plain Object put among the image parameters cannot be written, so the write is
		// expected to return false. The entry is then removed so the next save can succeed.
		assertFalse(PixyDataStorage.writeCatalogsToDisk(context(), App.catalogs()));
		((HashMap) unwritable.imageParametersArrayList.get(0)).remove("unwritable");
		// "b" was removed above, so this save appends it after the remaining catalogue.
		assertTrue(PixyDataStorage.saveCatalogToDisk(context(), catalog("b", "Andra igen")));
		App.catalogs().clear();
		PixyDataStorage.getCatalogsFromDiskNoThread(context());
		assertEquals(List.of("Första igen", "Andra igen"), titles(App.catalogs()));
	}

	@Test
	public void aCatalogueFileThatBreaksOffMidwayFallsBackToTheBackup() throws Exception {
		ArrayList<Catalog> backup = new ArrayList<Catalog>();
		backup.add(catalog("b1", "Från säkerhetskopian"));
		// The same list is written as both backup and main file, so a backup exists once the main
		// file is damaged.
		assertTrue(PixyDataStorage.writeBackupCatalogsToDisk(context(), backup));
		assertTrue(PixyDataStorage.writeCatalogsToDisk(context(), backup));
		// The main catalogue file is named "catalogs" in the app's private files directory.
		File file = context().getFileStreamPath("catalogs");
		byte[] whole = Files.readAllBytes(file.toPath());
		FileOutputStream out = new FileOutputStream(file);
		// Keeping only the first half of the bytes leaves a file that stops partway through its
		// content.
		out.write(whole, 0, whole.length / 2);
		out.close();

		App.catalogs().clear();
		PixyDataStorage.getCatalogsFromDiskNoThread(context());
		assertEquals(List.of("Från säkerhetskopian"), titles(App.catalogs()));

		// a file that is no catalogue file at all falls back the same way, on the start's load too
		Files.write(file.toPath(), "inte en katalogfil".getBytes(StandardCharsets.UTF_8));
		App.catalogs().clear();
		PixyDataStorage.getCatalogsFromDiskNoThread(context());
		assertEquals(List.of("Från säkerhetskopian"), titles(App.catalogs()));
		App.catalogs().clear();
		// With a null first argument this load is not awaited by the call, so the test waits until
		// the list fills.
		PixyDataStorage.getCatalogsFromDisk(null, context());
		Screens.waitFor("the backup loaded", () -> !App.catalogs().isEmpty());
		assertEquals(List.of("Från säkerhetskopian"), titles(App.catalogs()));
	}

	@Test
	public void searchMatchesLiteralTextIgnoringCaseAndKeepsStudentsOfAMatchedGrade() throws Exception {
		App.catalogs().add(catalog("c1", "Ett"));
		App.catalogs().add(catalog("c2", "Två"));

		// Both catalogues hold the same school, so an upper-case query finds it twice: once per
		// School object, since hits are keyed by object. Position 0 is that school's index.
		HashMap<Object, Bundle> hits = PixyDataStorage.searchCatalogsForString(context(), "NORRSKOLAN");
		assertEquals(2, hits.size());
		for (Bundle bundle : hits.values()) {
			assertEquals(0, bundle.getInt("position"));
		}
		// The query is matched as literal text, so the parentheses and dot match only the grade
		// title that contains them.
		assertEquals("a dot is a dot", Set.of("7B (a.b)"), names(PixyDataStorage.searchCatalogsForString(context(), "(a.b)"), "c1"));
		assertTrue(PixyDataStorage.searchCatalogsForString(context(), "a+b").isEmpty());

		// both grades match "a" themselves, and so do their students with an "a" in the name
		assertEquals(Set.of("Norrskolan", "7A", "7B (a.b)", "Alva Berg", "Elsa Lind", "Saga Falk"),
				names(PixyDataStorage.searchSingleCatalog(context(), App.catalogs().get(0), "a"), "c1"));
		// Searching all catalogues gives the same c1 hits as searching c1 alone.
		assertEquals(Set.of("Norrskolan", "7A", "7B (a.b)", "Alva Berg", "Elsa Lind", "Saga Falk"),
				names(PixyDataStorage.searchCatalogsForString(context(), "a"), "c1"));
		// A surname alone is enough for a match.
		Set<String> students = names(PixyDataStorage.searchSingleCatalog(context(), App.catalogs().get(1), "nord"), "c2");
		assertEquals(Set.of("Ture Nord"), students);
		Bundle hit = PixyDataStorage.searchSingleCatalog(context(), App.catalogs().get(1), "ture").values().iterator().next();
		assertEquals("c2", hit.getString("catalogId"));
		assertEquals(0, hit.getInt("schoolPosition"));
		// Both the grade's index and the student's index in its list are 1 here, so this check
		// does not tell the two apart.
		assertEquals(1, hit.getInt("position"));
	}

	@Test
	public void favouritesComeInCatalogueOrderWithEachSchoolsGradesBeforeItsImages() throws Exception {
		Catalog first = catalog("c1", "Ett");
		Catalog second = catalog("c2", "Två");
		App.catalogs().add(first);
		App.catalogs().add(second);
		AssociatedImage image = first.getSchools().get(0).getAssociatedImages().get(0);
		Grade grade = first.getSchools().get(0).getGrades().get(1);
		Grade later = second.getSchools().get(0).getGrades().get(0);
		later.setFavorite(true);
		image.setFavorite(true);
		grade.setFavorite(true);
		// The favourites are marked in reverse, yet they come back ordered by catalogue, and
		// within a school grades come before associated images.
		assertEquals(List.of(grade, image, later), PixyDataStorage.getInstance().getFavorites());
	}

	@Test
	public void onlyANonAsciiNamedFileHoldingTheErrorTextIsQueuedAgain() throws Exception {
		Catalog catalog = catalog("c1", "Ett");
		// An emptied queue plus setLoaded(true) makes c1 look fully downloaded.
		catalog.downloadedimageParametersArrayList.clear();
		catalog.setLoaded(true);
		App.catalogs().add(catalog);
		Catalog whole = catalog("c2", "Två");
		whole.setLoaded(true);
		App.catalogs().add(whole);
		byte[] error = "{\"status\":\"error\",\"reason\":\"Bilden finns inte\"}".getBytes(StandardCharsets.UTF_8);
		for (Grade grade : catalog.getSchools().get(0).getGrades()) {
			// Both grade images of c1 are overwritten with a JSON error body. Grade 1 has an ASCII
			// name and grade 2 a non-ASCII one.
			Files.write(new File(grade.getImageFilePath()).toPath(), error);
		}
		PixyDataStorage.checkIfCatalogsImagesIsFaulty();

		Catalog checked = App.catalogs().get(0);
		assertFalse(checked.isLoaded());
		// c2's image files were never written, yet it is expected to stay loaded.
		assertTrue("the next catalogue is checked too, and is whole", App.catalogs().get(1).isLoaded());
		List<String> queued = new ArrayList<String>();
		for (Object entry : checked.downloadedimageParametersArrayList) {
			queued.add(new File((String) ((HashMap) entry).get("filePath")).getName());
		}
		// Only the non-ASCII grade image is queued again, both full size and thumbnail, and c1
		// drops back to not loaded.
		assertEquals(List.of("mdpi-7b-å.jpg", "thumbnail-mdpi-7b-å.jpg"), queued);
	}

	@Test
	public void theSavedLanguageReadsBackAndNoneIsNull() {
		// Before any save in this test, no language is stored and the read gives null.
		assertNull(PixyDataStorage.getLanguageFromDisk(context()));
		PixyDataStorage.saveLanguageToDisk(context(), new Locale("nb"));
		assertEquals(new Locale("nb"), PixyDataStorage.getLanguageFromDisk(context()));
	}

	private static List<String> titles(List<Catalog> catalogs) {
		List<String> titles = new ArrayList<String>();
		for (Catalog catalog : catalogs) {
			titles.add(catalog.getTitle());
		}
		return titles;
	}

	/** The names of the hits that lie in the given catalogue. */
	private static Set<String> names(HashMap<Object, Bundle> hits, String catalogId) {
		// Hits from other catalogues are skipped. Any hit that is neither a School nor a Grade is
		// cast to Student, so another kind of hit would throw ClassCastException.
		Set<String> names = new HashSet<String>();
		for (Object hit : hits.keySet()) {
			if (!catalogId.equals(hits.get(hit).getString("catalogId"))) {
				continue;
			}
			names.add(hit instanceof School ? ((School) hit).getTitle() : hit instanceof Grade ? ((Grade) hit).getTitle() : ((Student) hit).getName());
		}
		return names;
	}
}

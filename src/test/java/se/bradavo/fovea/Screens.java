package se.bradavo.fovea;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import catalogserver.CatalogServer;
import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.connection.PixyConnection;
import se.bradavo.fovea.imageviewer.ACImageViewObject;
import se.bradavo.fovea.model.Catalog;

/**
 * What the tests and the launcher share: running the main looper while the app's threads work,
 * and reading the texts a person sees.
 */
public final class Screens {

	private Screens() {
	}

	/** Runs the main looper, and its clock, until the condition holds; fails after 15 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Picks a menu action as a person does: taps its button in the action bar, or picks it from
	 * the options menu when it has no button there.
	 */
	public static boolean menu(Activity activity, int id) {
		View button = actionButton(activity.getWindow().getDecorView(), id);
		if (button != null) {
			return button.performClick();
		}
		return activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	private static View actionButton(View view, int id) {
		if (view.getClass().getSimpleName().equals("ActionMenuItemView") && view.isShown()) {
			MenuItem item = ReflectionHelpers.callInstanceMethod(view, "getItemData");
			return item.getItemId() == id ? view : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = actionButton(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Draws a frame of the activity's window, as the screen does, and reads its visible texts. */
	public static List<String> shownTexts(Activity activity) {
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		return visibleTexts(root);
	}

	/** The texts of every TextView below root that is shown on the screen, in layout order. */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/**
	 * Starts the catalogue service's stand-in on a free loopback port, on a copy of its data file
	 * that the caller may edit, and points the app at it.
	 */
	public static CatalogServer startServer(Path dataCopy) throws Exception {
		Files.copy(Paths.get("stubs/catalog-server/catalogs.json"), dataCopy, StandardCopyOption.REPLACE_EXISTING);
		CatalogServer server = new CatalogServer(0, dataCopy);
		System.setProperty("fovea.baseUrl", server.baseUrl());
		return server;
	}

	/** Launches the main screen and waits until the catalogue list has loaded from disk. */
	public static MainActivity startMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View footer = activity.getWindow().getDecorView();
		waitFor("the catalogue list", () -> {
			View button = footer.findViewById(R.id.catalogs_fragment_fetch_catalog_button);
			return button != null && button.isShown();
		});
		return activity;
	}

	/** Fetches a catalogue the way a person does: footer button, code, fetch. */
	public static void fetchByCode(MainActivity activity, String code) {
		activity.getWindow().getDecorView().findViewById(R.id.catalogs_fragment_fetch_catalog_button).performClick();
		waitFor("the fetch dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("get_catalog_dialog_fragment") != null);
		Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("get_catalog_dialog_fragment")).getDialog();
		((EditText) dialog.findViewById(R.id.fragment_get_catalog_username)).setText(code);
		dialog.findViewById(R.id.fragment_get_catalog_fetch_button).performClick();
	}

	/** Waits until the catalogue is in the app's list with all its images downloaded. */
	public static Catalog waitLoaded(String catalogId) {
		waitFor("catalogue " + catalogId + " loaded",
				() -> catalog(catalogId) != null && catalog(catalogId).isLoaded() && !PixyConnection.isDownloading);
		return catalog(catalogId);
	}

	public static Catalog catalog(String catalogId) {
		for (Catalog catalog : new ArrayList<Catalog>(App.catalogs())) {
			if (catalog.getId().equals(catalogId)) {
				return catalog;
			}
		}
		return null;
	}

	/** The intent Android's search delivers for a query. */
	public static Intent search(String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		return intent;
	}

	/** The image view of the selected item in the activity's image gallery. */
	public static ACImageViewObject shownImage(Activity activity) {
		AdapterView<?> gallery = (AdapterView<?>) activity.findViewById(R.id.gallery);
		return (ACImageViewObject) gallery.getSelectedView().findViewById(R.id.image_view);
	}

	/** Checks that the gallery's selected item fills the gallery and shows the image file's pixels. */
	public static void assertShowsImage(AdapterView<?> gallery, String imageFilePath) {
		View item = gallery.getSelectedView();
		assertEquals(gallery.getWidth() + "x" + gallery.getHeight(), item.getWidth() + "x" + item.getHeight());
		Bitmap shown = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(shown));
		Bitmap file = BitmapFactory.decodeFile(imageFilePath);
		assertEquals(Integer.toHexString(file.getPixel(0, 0)), Integer.toHexString(shown.getPixel(item.getWidth() / 2, item.getHeight() / 2)));
	}

	/** True when the file holds a PNG image rather than the service's error text. */
	public static boolean isPng(String path) throws Exception {
		File file = new File(path);
		return file.length() > 8 && Files.readAllBytes(file.toPath())[1] == 'P';
	}
}

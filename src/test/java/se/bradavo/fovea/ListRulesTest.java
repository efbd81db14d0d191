/*
 * Checks three rules about rows under Robolectric with native graphics. First, the catalogue
 * adapter's progress views follow each catalogue's download state, even in a recycled row. Second,
 * ImageDownloader never puts an outdated image into a view that was given another path. Third,
 * ACImageLoader answers every request, cached or not, from a local HttpServer. The test images are
 * tiny single-colour PNGs in the app's cache dir, so a view's pixel (0,0) tells which file it
 * shows. Background work gets time by sleeping, then running the main looper through
 * Screens.waitFor.
 */
package se.bradavo.fovea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.bradavo.fovea.adapter.CatalogsListAdapter;
import se.bradavo.fovea.imageloader.ImageDownloader;
import se.bradavo.fovea.imageviewer.ACImageLoader;
import se.bradavo.fovea.imageviewer.ACImageLoaderTarget;
import se.bradavo.fovea.imageviewer.ACImageViewObject;
import se.bradavo.fovea.model.Catalog;

/** The rules the lists' rows keep. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListRulesTest {

	@Test
	public void aCatalogueStillDownloadingShowsItsProgressAndALoadedOneDoesNot() throws Exception {
		JSONObject json = new JSONObject("{\"title\":\"Katalog\",\"schools\":[{\"title\":\"Skolan\",\"grades\":[{\"title\":\"1A\",\"image\":\"1a.jpg\"}]}]}");
		Catalog downloading = new Catalog(json, "c1", new ArrayList());
		// Two images counted as done; line text below pairs this count with a total the Catalog
		// works out itself.
		downloading.progress = 2;
		Catalog loaded = new Catalog(json, "c2", new ArrayList());
		// Emptying the pending list is what makes this catalogue count as loaded, which the last
		// assertion confirms.
		loaded.downloadedimageParametersArrayList.clear();
		ArrayList<Catalog> catalogs = new ArrayList<Catalog>();
		catalogs.add(downloading);
		catalogs.add(loaded);
		CatalogsListAdapter adapter = new CatalogsListAdapter(App.getInstance(), catalogs);
		FrameLayout parent = new FrameLayout(App.getInstance());

		// A null convertView makes the adapter inflate a fresh row.
		View row = adapter.getView(0, null, parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.fragment_catalogs_list_item_progressbar).getVisibility());
		assertEquals("2 av 3", ((TextView) row.findViewById(R.id.fragments_catalogs_list_item_images_downloaded)).getText().toString());

		// Passing the first row back as convertView reuses it for the loaded catalogue, so both
		// GONE checks fail if the adapter shows the progress views but never hides them again.
		View recycled = adapter.getView(1, row, parent);
		assertEquals(View.GONE, recycled.findViewById(R.id.fragment_catalogs_list_item_progressbar).getVisibility());
		assertEquals(View.GONE, recycled.findViewById(R.id.fragments_catalogs_list_item_images_downloaded).getVisibility());
		assertTrue("a row with nothing left to fetch counts as loaded", loaded.isLoaded());
	}

	/**
	 * Writes a 4x4 PNG filled with one ARGB colour, e.g. 0xFFFF0000 for opaque red, and returns
	 * its path.
	 */
	private static String png(String name, int colour) throws Exception {
		File file = new File(App.getInstance().getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	/**
	 * Reads pixel (0,0) of the shown bitmap; a view holding no drawable, or one that is not a
	 * BitmapDrawable, makes this throw.
	 */
	private static int colour(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
	}

	/**
	 * The sleep gives ImageDownloader's background work time to finish; the always-true waitFor
	 * then runs one 50 ms step of the main looper so results posted there are applied.
	 */
	private static void settle() throws Exception {
		Thread.sleep(300);
		Screens.waitFor("the looper", () -> true);
	}

	@Test
	public void aRecycledViewNeverGetsItsOldImageAndAMissingFileLeavesItAsItIs() throws Exception {
		String red = png("red.png", 0xFFFF0000);
		String blue = png("blue.png", 0xFF0000FF);
		String missing = new File(App.getInstance().getCacheDir(), "saknas.png").getPath();
		ImageView view = new ImageView(App.getInstance());
		ImageDownloader downloader = new ImageDownloader();

		// Two requests on one view back to back: the red file decodes fine, but the view now
		// belongs to the missing path, so red must be dropped and nothing shown.
		downloader.download(red, view);
		downloader.download(missing, view);
		settle();
		assertNull("the row now shows another image's path", view.getDrawable());

		downloader.download(blue, view);
		settle();
		assertEquals(0xFF0000FF, colour(view));
		Drawable shown = view.getDrawable();
		// A missing file after a shown image must leave the very same Drawable object in place.
		downloader.download(missing, view);
		settle();
		assertSame(shown, view.getDrawable());
	}

	/** A new target for each request, as each image view is one. */
	private static ACImageLoaderTarget target(Map<String, Bitmap> delivered) {
		return new ACImageLoaderTarget() {
			@Override
			public void didLoadImage(Bitmap bitmap, String url) {
				delivered.put(url, bitmap);
			}
		};
	}

	@Test
	public void theImageLoaderHandsEveryRequestItsBitmapAndKeepsThoseHandedOut() throws Exception {
		byte[] image = Files.readAllBytes(new File(png("green.png", 0xFF00FF00)).toPath());
		Set<String> failing = ConcurrentHashMap.newKeySet();
		failing.add("/later");
		// Port 0 lets the OS choose a free loopback port, read back later through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Paths in failing get a short text body with status 200, so the loader sees a
			// successful response that does not decode; clearing the set later makes the same path
			// serve the PNG.
			byte[] body = failing.contains(exchange.getRequestURI().getPath()) ? "fel".getBytes(StandardCharsets.UTF_8) : image;
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Map<String, Bitmap> delivered = new HashMap<String, Bitmap>();
		ACImageViewObject view = new ACImageViewObject(App.getInstance());
		ACImageLoader loader = ACImageLoader.getInstance(App.getInstance());
		try {
			// One request goes through the three-argument load, which the assertion calls
			// uncached, and six through the five-argument form; all seven URLs differ, so a map
			// size of 7 means every target was called.
			loader.load(target(delivered), base + "uncached", view);
			for (int i = 0; i < 6; i++) {
				loader.load(target(delivered), null, base + i, true, view);
			}
			Screens.waitFor("every request answered", () -> delivered.size() == 7);
			assertNotNull("a bitmap that is not cached", delivered.get(base + "uncached"));
			// The first of the six bitmaps must still be usable after five more loads went through
			// the loader.
			assertFalse("a bitmap handed out is not recycled", delivered.get(base + "0").isRecycled());

			loader.setMissingBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
			loader.load(target(delivered), null, base + "later", true, view);
			Screens.waitFor("the failure", () -> delivered.containsKey(base + "later"));
			// A failed load is delivered as null, so the wait uses containsKey rather than get;
			// HashMap keeps the null value.
			assertNull(delivered.get(base + "later"));
			// The retry starts from an emptied cache, with the server now serving the image.
			loader.clearCache();
			failing.clear();
			delivered.clear();
			loader.load(target(delivered), null, base + "later", true, view);
			Screens.waitFor("the image at last", () -> delivered.get(base + "later") != null);
			delivered.clear();
			// No wait before the assertion: once cached, the image must reach the target within
			// load itself.
			loader.load(target(delivered), null, base + "later", true, view);
			assertNotNull("the cached image once it loaded", delivered.get(base + "later"));
		} finally {
			// stop(0) closes the port at once, and sits in finally so a failed assertion does not
			// leave it open.
			server.stop(0);
		}
	}
}

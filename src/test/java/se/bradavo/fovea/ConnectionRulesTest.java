/*
 * Checks the rules that the connection code follows: the general error when no server answers,
 * updating a demo through its login, refusing an updated image name that climbs out of the image
 * folder, and how ACRESTClient encodes a file, multipart fields and form fields. A final test
 * checks that a stream which breaks off gives no string at all.
 */
package se.bradavo.fovea;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import catalogserver.CatalogServer;
import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.connection.ACRESTClient;
import se.bradavo.fovea.connection.PixyDataStorage;
import se.bradavo.fovea.model.Catalog;
import se.bradavo.fovea.util.ACUtils;

/** The rules that fetching and updating rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

	private Path data;
	private CatalogServer server;

	@Before
	public void startServer() throws Exception {
		data = Files.createTempFile("catalogs", ".json");
		server = Screens.startServer(data);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void withNoServerTheFetchEndsInTheGeneralError() {
		// The server is stopped before the screen starts, so the very first request fails.
		server.stop();
		MainActivity activity = Screens.startMain();
		Screens.fetchByCode(activity, "ABC123");
		Screens.waitFor("the general error", () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// With no server the dialog's message is the general error title, and no catalog is
			// added to the list.
			return dialog != null && activity.getString(R.string.error_alert_title).equals(String.valueOf(shadowOf(dialog).getMessage()));
		});
		assertTrue(App.catalogs().isEmpty());
	}

	@Test
	public void aDemoIsUpdatedByItsLoginAndNoUpdatedImageIsWrittenOutsideItsFolder() throws Exception {
		MainActivity first = Screens.startMain();
		first.getWindow().getDecorView().findViewById(R.id.catalogs_fragment_fetch_demo_catalog_button).performClick();
		Catalog demo = Screens.waitLoaded("demo-sv");
		// Same setup as the update test in CatalogServiceTest: the stored timestamp is pushed back
		// 100, and the server's changed times are set 50 above the new value, so the images count
		// as changed.
		demo.setLastUpdated(demo.getLastUpdated() - 100);
		PixyDataStorage.writeCatalogsToDisk(App.getInstance(), App.catalogs());
		String changedImage = demo.getSchools().get(0).getGrades().get(0).getImageFilePath();
		Files.write(new File(changedImage).toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// folders that would let a name starting with "/../../" climb out, were it not refused
		new File(new File(changedImage).getParentFile(), "mdpi-").mkdir();
		new File(new File(changedImage).getParentFile(), "thumbnail-mdpi-").mkdir();

		long changedAt = demo.getLastUpdated() + 50;
		String json = new String(Files.readAllBytes(data), StandardCharsets.UTF_8)
				.replace("\"Demokatalog\"", "\"Demokatalog 2\"")
				.replace("\"image\": \"norr-7a.jpg\"", "\"image\": \"norr-7a.jpg\", \"changed\": " + changedAt)
				.replace("\"image\": \"norr-7b.jpg\"", "\"image\": \"/../../utanfor.jpg\", \"changed\": " + changedAt);
		Files.write(data, json.getBytes(StandardCharsets.UTF_8));

		Screens.startMain();
		Screens.waitFor("the demo fetched again by its login", () -> Screens.catalog("demo-sv").getTitle().equals("Demokatalog 2"));
		Screens.waitFor("the changed image downloaded again", () -> {
			try {
				return Screens.isPng(changedImage);
			} catch (Exception e) {
				return false;
			}
		});
		// The update dialog has to close before the file checks, so that they run after all writes
		// are done.
		Screens.waitFor("the update to end", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		File images = new File(PixyDataStorage.localStoragePathForImages());
		// The climbing name must leave no file either in the image folder or in its parent folder.
		assertFalse(new File(images, "utanfor.jpg").exists());
		assertFalse(new File(images.getParentFile(), "utanfor.jpg").exists());
	}

	@Test
	public void postsCarryTheFileAndTheFieldsAsTheyAreWritten() throws Exception {
		List<String> received = new ArrayList<String>();
		// Port 0 lets the system choose a free port, and the client is then pointed at that port.
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", exchange -> {
			// Records each request's Content-Type and body in the order the requests arrive.
			received.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		echo.start();
		try {
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("note", "Åsa & Olle");
			ACRESTClient client = new ACRESTClient();
			client.setBaseUrl("http://127.0.0.1:" + echo.getAddress().getPort() + "/");
			client.setMethod("POST");
			client.setEncoding("UTF-8");
			// First request: a file only, with no parameters.
			client.setFileInputStream(new ByteArrayInputStream("bilddata".getBytes(StandardCharsets.UTF_8)));
			client.setFileName("bild.jpg");
			client.setFileKey("file");
			client.httpRequest();
			// Second request: the file is cleared and the fields are sent as multipart.
			client.setFileInputStream(null);
			client.setParameters(fields);
			client.setMultipart(true);
			client.httpRequest();
			// Third request: the same fields sent as a form body instead of multipart.
			client.setMultipart(false);
			client.httpRequest();
		} finally {
			echo.stop(0);
		}
		assertTrue("a file with no fields", received.get(0).contains("name=\"file\"; filename=\"bild.jpg\"") && received.get(0).contains("bilddata"));
		assertTrue(received.get(1), received.get(1).contains("name=\"note\"") && received.get(1).contains("\r\n\r\nÅsa & Olle\r\n"));
		// In UTF-8 form encoding, Å becomes %C3%85, a space becomes + and & becomes %26, so the
		// field arrives exactly as it was written.
		assertTrue(received.get(2), received.get(2).startsWith("application/x-www-form-urlencoded\nnote=%C3%85sa+%26+Olle"));
	}

	@Test
	public void aResponseThatBreaksOffReadsAsNoResponse() {
		// Delivers one complete JSON line and part of a second one, then throws, the way a
		// connection that drops partway through would.
		InputStream breaksOff = new InputStream() {
			private final InputStream start = new ByteArrayInputStream("{\"status\":\"ok\"}\n{\"sta".getBytes(StandardCharsets.UTF_8));

			@Override
			public int read() throws IOException {
				int next = start.read();
				if (next < 0) {
					throw new IOException("the connection dropped");
				}
				return next;
			}
		};
		// The partial text must not come back; makeStringFromStream has to return null.
		assertNull(ACUtils.makeStringFromStream(breaksOff));
	}
}

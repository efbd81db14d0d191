package se.bradavo.fovea;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import se.bradavo.fovea.activity.MainActivity;

/**
 * Starts the app in its host: the catalogue service's stand-in on a loopback port, with the app
 * pointed at it, then Robolectric launches the real MainActivity on a phone screen, or on a tablet
 * screen with -Dfovea.screen=tablet, writes the running screen to target/fovea-SCREEN.png and
 * prints its visible texts. Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoveaLauncher {

	@Test
	public void launch() throws Exception {
		String screen = "tablet".equals(System.getProperty("fovea.screen")) ? "tablet" : "phone";
		RuntimeEnvironment.setQualifiers("tablet".equals(screen) ? "w1280dp-h800dp-xlarge-land" : "w360dp-h640dp-normal-port");
		Screens.startServer(Files.createTempFile("catalogs", ".json"));
		MainActivity activity = Screens.startMain();
		View root = activity.getWindow().getDecorView();

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/fovea-" + screen + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("Fovea on a " + screen + " screen: " + png.getAbsolutePath());
		for (String text : Screens.visibleTexts(root)) {
			System.out.println("  " + text);
		}
	}
}

package se.bradavo.fovea.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes image files off the UI thread and sets them on image views.
 */
public class ImageDownloader {

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * The view remembers the last path it was given, so a recycled row never gets an older image.
	 * A missing or unreadable file leaves the view as it is.
	 */
	public void download(final String filePath, final ImageView imageView) {
		imageView.setTag(filePath);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = BitmapFactory.decodeFile(filePath);
				if (bitmap == null) {
					return;
				}
				uiHandler.post(new Runnable() {
					public void run() {
						if (filePath.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}

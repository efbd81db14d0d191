/*
 * Callback given the decoded bitmap, or null on failure, with its URL.
 */
package se.bradavo.fovea.imageviewer;

import android.graphics.Bitmap;

public interface ACImageLoaderTarget {
	void didLoadImage(Bitmap bitmap, String url);
}

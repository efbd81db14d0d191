package se.bradavo.fovea.imageviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Gallery whose pan flag the image viewers turn on again after each selection.
 */
public class ACCustomGallery extends Gallery {

	public boolean panEnabled = true;

	public ACCustomGallery(Context context) {
		super(context);
	}

	public ACCustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

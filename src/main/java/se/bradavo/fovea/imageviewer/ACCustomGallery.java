package se.bradavo.fovea.imageviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Gallery;

/**
 * Gallery whose pan flag the image viewers turn on again after each selection. Its items fill it
 * both ways, so it shows one item a page, as the viewers' adapters expect.
 */
public class ACCustomGallery extends Gallery {

	public boolean panEnabled = true;

	public ACCustomGallery(Context context) {
		super(context);
	}

	public ACCustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}

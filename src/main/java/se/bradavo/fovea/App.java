/*
 * Holds process-wide state that the screens share: the static catalog list, the application
 * instance, and the selection and favorites flags. onCreate sets the instance and resets the
 * catalog list, so getInstance returns null until the application has been created. onCreate also
 * works out the screen's density name once and stores it in both of MainActivity's density fields,
 * so the two start out equal. getCatalogId reads the index that setCatalogIndex stores against
 * whatever the shared list holds at the time of the call.
 */
package se.bradavo.fovea;

import android.app.Application;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.util.ArrayList;

import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.model.Catalog;

/**
 * Håller de laddade katalogerna och appens tillstånd som delas mellan vyerna.
 */
public class App extends Application {

	/**
	 * Null until onCreate runs; every static caller of getInstance depends on the application
	 * having been created first.
	 */
	private static App instance;
	private static ArrayList<Catalog> catalogs = new ArrayList<Catalog>();

	/**
	 * -1 means no catalog has been chosen. An index past the end of the list is treated the same
	 * way by getCatalogId.
	 */
	private int catalogIndex = -1;
	private boolean topView = true;
	private boolean inFavorites = false;

	public static App getInstance() {
		return instance;
	}

	public static ArrayList<Catalog> catalogs() {
		return catalogs;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Replaces the list made by the field initializer, so a reference taken through catalogs()
		// before this line still points at the discarded list.
		catalogs = new ArrayList<Catalog>();
		// The density is worked out once per process. Both fields start with the same name and can
		// be changed apart from each other later.
		MainActivity.screenDensity = densityName(getResources().getDisplayMetrics().densityDpi);
		MainActivity.screenDensityThumbnail = MainActivity.screenDensity;
	}

	/**
	 * Namnet på skärmens densitetsgrupp, som bildernas filnamn och storleksparameter bygger på.
	 */
	private static String densityName(int densityDpi) {
		// Each bucket covers everything up to its platform constant. For example, 280 dpi is above
		// DENSITY_HIGH (240) and at most DENSITY_XHIGH (320), so it gives "xhdpi". Anything above
		// DENSITY_XXHIGH (480) gives "xxxhdpi".
		if (densityDpi <= DisplayMetrics.DENSITY_LOW) return "ldpi";
		if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
		if (densityDpi <= DisplayMetrics.DENSITY_HIGH) return "hdpi";
		if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
		if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
		return "xxxhdpi";
	}

	public boolean isOnTablet() {
		// Masks out the size bits of screenLayout, so both large and xlarge screens count as
		// tablets.
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public void setCatalogIndex(int index) {
		catalogIndex = index;
	}

	/**
	 * Id för katalogen på det index som senast valdes, null när inget index pekar på en katalog.
	 */
	public String getCatalogId() {
		// Also covers the -1 start value and a list that has shrunk since the index was set.
		if (catalogIndex >= 0 && catalogIndex < catalogs.size()) {
			return catalogs.get(catalogIndex).getId();
		}
		return null;
	}

	public void setTopView(boolean topView) {
		this.topView = topView;
	}

	public boolean isInFavorites() {
		return inFavorites;
	}

	public void setInFavorites(boolean inFavorites) {
		this.inFavorites = inFavorites;
	}
}

/*
 * Holds one catalog image and its favorite flag; the JSON constructor also appends two download
 * requests to the caller's list, full size first and thumbnail second, each a map of image name,
 * size label and local file path. Both path methods build the file name from the density values in
 * MainActivity and create the catalog's folder under the local image storage if it is absent.
 */
package se.bradavo.fovea.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.connection.PixyDataStorage;

public class AssociatedImage implements Serializable {
	private String id;
	private String catalogId;
	private String imageName;


	/**
	 * Not read from JSON, so it starts false.
	 */
	private boolean isFavorite;

	public AssociatedImage() {
	}

	/**
	 * Missing "id" or "image" keys give empty strings through optString; catalogId is assigned
	 * before the path calls below because they name the folder after it.
	 */
	public AssociatedImage(String catalogId, JSONObject associatedImage, ArrayList imageParametersArrayList) {
		this.id = associatedImage.optString("id");
		this.catalogId = catalogId;
		this.imageName = associatedImage.optString("image");


		Map<String, Object> imageParametersMap = new HashMap<String, Object>();
		imageParametersMap.put("name", imageName);
		imageParametersMap.put("size", MainActivity.screenDensity);
		imageParametersMap.put("filePath",getImageFilePath());
		imageParametersArrayList.add(imageParametersMap);

		// thumbnails
		Map<String, Object> imageParametersMap2 = new HashMap<String, Object>();
		imageParametersMap2.put("name", imageName);
		imageParametersMap2.put("size", "thumbnail-"+MainActivity.screenDensityThumbnail);
		imageParametersMap2.put("filePath",getImageThumbnailFilePath());
		imageParametersArrayList.add(imageParametersMap2);

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}


	/**
	 * For catalog "12" and image "a.jpg" this gives <images folder>/12/thumbnail-<thumbnail
	 * density>-a.jpg.
	 */
	public String getImageThumbnailFilePath() {
		// check if we've ever created the directory structure for this catalog
		File directory = new File(PixyDataStorage.localStoragePathForImages() + "/" + catalogId + "/");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		File filePath = new File(directory,  "thumbnail-"+MainActivity.screenDensityThumbnail+"-" + imageName);
		return filePath.getAbsolutePath();
	}

	public String getImageFilePath() {
		// check if we've ever created the directory structure for this catalog
		File directory = new File(PixyDataStorage.localStoragePathForImages() + "/" + catalogId + "/");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		// For catalog "12" and image "a.jpg" this gives <images folder>/12/<screen density>-a.jpg,
		// beside the thumbnail file.
		File filePath = new File(directory, MainActivity.screenDensity + "-" + imageName);
		return filePath.getAbsolutePath();
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
}

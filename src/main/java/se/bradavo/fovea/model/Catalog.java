/*
 * Builds a catalog from JSON with a fixed cover image name and a creation time in seconds,
 * appending the cover's download request to the caller's list and then creating a School for each
 * object in the "schools" array, each getting the same list. When parsing ends, size holds the
 * list's length, progress is zero, and two copies of the list are kept in imageParametersArrayList
 * and downloadedimageParametersArrayList. getImageFilePath creates the catalog's folder if it is
 * absent.
 */
package se.bradavo.fovea.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.connection.PixyDataStorage;

public class Catalog extends ExtendedObject implements Serializable {
	private String 					id;
	private String 					title;
	private	String 					imageName;
	private ArrayList<School> 		schools;
	private ArrayList<Grade> 		grades;
	private long 					lastUpdated;
	private boolean loaded;

	public Catalog() {

	}

	public Catalog(JSONObject catalogJSON, String catalogId, ArrayList imageParametersArrayList) {

		// The id has to be set before getImageFilePath runs, since the path's folder is named
		// after it.
		this.setId(catalogId);

		this.title = catalogJSON.optString("title");
		this.imageName = "cover.jpg";
		// Seconds since the epoch, not milliseconds.
		this.lastUpdated = System.currentTimeMillis() / 1000L;
		this.loaded = false;


		// load image data
		Map<String, Object> imageParametersMap = new HashMap<String, Object>();
		imageParametersMap.put("name", imageName);
		imageParametersMap.put("size", MainActivity.screenDensity);
		imageParametersMap.put("filePath",getImageFilePath());
		imageParametersArrayList.add(imageParametersMap);



		// schools for this catalog
		transactionId = catalogJSON.optString("transactionId");
		JSONArray schoolsArray = catalogJSON.optJSONArray("schools");
		if (schoolsArray != null) {
			int schoolsLength = schoolsArray.length();
			for (int i = 0; i < schoolsLength; i++) {
				JSONObject schoolJSON = schoolsArray.optJSONObject(i);
				if (schoolJSON != null) {
					// schools stays null when the array is missing or holds no objects, so
					// getSchools can return null; grades is never filled here.
					School school = new School(id, schoolJSON, imageParametersArrayList);
					if (schools == null) {
						schools = new ArrayList<School>();
					}
					getSchools().add(school);
				}
			}
		}

		// Counts every entry in the passed list, including any added before this constructor was
		// called.
		size = imageParametersArrayList.size();
		progress = 0;
		// clone is shallow: the three lists hold the same maps, but adding or removing entries in
		// one does not change the others.
		this.imageParametersArrayList = (ArrayList)imageParametersArrayList.clone();
		downloadedimageParametersArrayList = (ArrayList)imageParametersArrayList.clone();
		isUpdate = false;
	}


	public String transactionId;
	public int	size;
	public int progress;
	public ArrayList imageParametersArrayList;
	public ArrayList downloadedimageParametersArrayList;
	public boolean isUpdate;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public ArrayList<School> getSchools() {
		return schools;
	}

	public void setSchools(ArrayList<School> schools) {
		this.schools = schools;
	}

	public ArrayList<Grade> getGrades() {
		return grades;
	}

	public void setGrades(ArrayList<Grade> grades) {
		this.grades = grades;
	}

	public String getImageFilePath() {
		// check if we've ever created the directory structure for this catalog
		File directory = new File(PixyDataStorage.localStoragePathForImages() + "/" + id + "/");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		// Gives <images folder>/<id>/<screen density>-cover.jpg for catalogs built from JSON.
		File filePath = new File(directory, MainActivity.screenDensity + "-" + imageName);
		return filePath.getAbsolutePath();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
}

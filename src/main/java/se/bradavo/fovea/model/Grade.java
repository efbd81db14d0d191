/*
 * Builds a grade from JSON, appending a full-size and then a thumbnail download request for its
 * image to the caller's list, and reads "participant_lists" into an ordered map from each list's
 * title to its students. getStudentListInfoText turns that map into markup text with bold titles
 * and line breaks. Both path methods create the catalog's folder if it is absent, and name the
 * file after the density values in MainActivity and the image name.
 */
package se.bradavo.fovea.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.connection.PixyDataStorage;

public class Grade extends ExtendedObject implements Serializable {
	private String id;
	private String catalogId;
	private String title;
	private String imageName;
	/**
	 * Null when the JSON has no "participant_lists"; a repeated title replaces the earlier list
	 * but keeps the position where that title first appeared.
	 */
	private LinkedHashMap<String, ArrayList<Student>> studentLists;

	private boolean isFavorite;

	public Grade() {
	}

	public Grade(String catalogId, JSONObject gradeJSON, ArrayList imageParametersArrayList) {
		this.id = gradeJSON.optString("id");
		this.catalogId = catalogId;
		this.title = gradeJSON.optString("title");
		this.imageName = gradeJSON.optString("image");

		// load image data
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

		JSONArray studentsListJSON = gradeJSON.optJSONArray("participant_lists");
		if (studentsListJSON != null) {
			studentLists = new LinkedHashMap<>();
			// Entries that are not JSON objects are skipped.
			for (int i = 0; i < studentsListJSON.length(); i++) {
				JSONObject studentsListItemsJSON = studentsListJSON.optJSONObject(i);
				if (studentsListItemsJSON != null) {
					ArrayList<Student> studentsArrayList = new ArrayList<>();
					JSONArray students = studentsListItemsJSON.optJSONArray("participants");
					if (students != null) {
						for (int j = 0; j < students.length(); j++) {
							// A non-object entry in "participants" passes null to Student.
							JSONObject s = students.optJSONObject(j);
							Student st = new Student(s);
							studentsArrayList.add(st);
						}
					}

					// A list without a title is stored under the empty string.
					studentLists.put(studentsListItemsJSON.optString("title"), studentsArrayList);
				}
			}
		}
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

	public LinkedHashMap<String, ArrayList<Student>> getStudentLists() {
		return studentLists;
	}

	public void setStudentLists(LinkedHashMap<String, ArrayList<Student>> studentLists) {
		this.studentLists = studentLists;
	}

	/**
	 * For catalog "12" and image "g.jpg" this gives <images folder>/12/thumbnail-<thumbnail
	 * density>-g.jpg.
	 */
	public String getImageThumbnailFilePath() {
		// check if we've ever created the directory structure for this catalog
		File directory = new File(PixyDataStorage.localStoragePathForImages() + "/" + catalogId + "/");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		File filePath = new File(directory, "thumbnail-"+MainActivity.screenDensityThumbnail+"-"+imageName);
		return filePath.getAbsolutePath();
	}

	public String getImageFilePath() {
		// check if we've ever created the directory structure for this catalog
		File directory = new File(PixyDataStorage.localStoragePathForImages() + "/" + catalogId + "/");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		File filePath = new File(directory, MainActivity.screenDensity + "-" + imageName);
		return filePath.getAbsolutePath();
	}

	/**
	 * Example: a list "A" with students 1 Ann and 2 Bo gives "<b>A:</b><br/>1. Ann<br/>2.
	 * Bo<br/><br/>"; with no lists the result is the empty string.
	 */
	public String getStudentListInfoText() {
		StringBuilder stringBuilder = new StringBuilder();
		if (studentLists != null) {
			Iterator<String> iterator = studentLists.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				stringBuilder.append("<b>"+key+":</b><br/>");
				ArrayList<Student> students = studentLists.get(key);
				for (int i = 0; i < students.size(); i++) {
					Student student = students.get(i);
					stringBuilder.append(student.getId() + ". " + student.getName());
					// Line breaks go only between students, and the two breaks after the loop
					// separate one list from the next.
					if (i < students.size()-1) {
						stringBuilder.append("<br/>");
					}
				}
				stringBuilder.append("<br/><br/>");
			}
		}
		return stringBuilder.toString();
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
}

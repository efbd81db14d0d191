/*
 * Builds a school from its JSON object: its title, a grade for each object in "grades", and an
 * associated image for each object in "associated_images". The catalog id and the caller's list
 * are passed unchanged to every Grade and AssociatedImage it constructs.
 */
package se.bradavo.fovea.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * School in a catalog; its grades and associated images add their downloads to the caller's list.
 */
public class School extends ExtendedObject implements Serializable {
	private String title;
	private ArrayList<Grade> grades = new ArrayList<Grade>();
	private ArrayList<AssociatedImage> associatedImages = new ArrayList<AssociatedImage>();

	/**
	 * The list is a raw ArrayList and is not read here; it is only passed on to each Grade and
	 * AssociatedImage constructor.
	 */
	public School(String catalogId, JSONObject schoolJSON, ArrayList imageParametersArrayList) {
		// optString gives an empty string rather than null when "title" is missing.
		this.title = schoolJSON.optString("title");

		// optJSONArray returns null when the key is missing or is not an array, so such a school
		// ends up with an empty list of grades. The associated images are handled the same way.
		JSONArray gradesArray = schoolJSON.optJSONArray("grades");
		if (gradesArray != null) {
			for (int i = 0; i < gradesArray.length(); i++) {
				// Entries that are not JSON objects are skipped, so the lists can end up shorter
				// than the arrays they come from.
				JSONObject gradeJSON = gradesArray.optJSONObject(i);
				if (gradeJSON != null) {
					grades.add(new Grade(catalogId, gradeJSON, imageParametersArrayList));
				}
			}
		}

		JSONArray imagesArray = schoolJSON.optJSONArray("associated_images");
		if (imagesArray != null) {
			for (int i = 0; i < imagesArray.length(); i++) {
				JSONObject imageJSON = imagesArray.optJSONObject(i);
				if (imageJSON != null) {
					associatedImages.add(new AssociatedImage(catalogId, imageJSON, imageParametersArrayList));
				}
			}
		}
	}

	public String getTitle() {
		return title;
	}

	public ArrayList<Grade> getGrades() {
		return grades;
	}

	public ArrayList<AssociatedImage> getAssociatedImages() {
		return associatedImages;
	}
}

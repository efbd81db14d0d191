/*
 * Reads a student's id and name from a JSON object.
 */
package se.bradavo.fovea.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Participant in one of a grade's lists.
 */
public class Student extends ExtendedObject implements Serializable {
	private String id;
	private String name;

	public Student(JSONObject studentJSON) {
		// A missing key gives an empty string rather than null, so both getters never return null.
		this.id = studentJSON.optString("id");
		this.name = studentJSON.optString("name");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}

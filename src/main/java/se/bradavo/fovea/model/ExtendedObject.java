/*
 * Base class giving Catalog and Grade a public selection flag, false by default.
 */
package se.bradavo.fovea.model;

public class ExtendedObject {
	public boolean isSelected;
}

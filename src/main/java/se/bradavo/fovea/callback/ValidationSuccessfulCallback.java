/*
 * Declares a one-method callback interface whose method is passed a String id.
 */
package se.bradavo.fovea.callback;

public interface ValidationSuccessfulCallback {

	void successful(String id);

}

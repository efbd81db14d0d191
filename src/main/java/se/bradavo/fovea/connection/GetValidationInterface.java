/*
 * Declares two callbacks, one receiving a String reason and one taking nothing.
 */
package se.bradavo.fovea.connection;

public interface GetValidationInterface {
	void validationFailed(String reason);
	void validationSuccessful();
}

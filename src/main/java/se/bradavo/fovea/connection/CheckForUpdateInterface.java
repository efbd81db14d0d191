/*
 * Declares three no-argument callback methods that implementers supply to callers.
 */
package se.bradavo.fovea.connection;

public interface CheckForUpdateInterface {

	void needsToUpdate();
	void updateFailed();
	void updateSuccessful();

}

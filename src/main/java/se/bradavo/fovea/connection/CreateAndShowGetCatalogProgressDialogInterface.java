/*
 * Declares a single no-argument callback method for implementers to provide.
 */
package se.bradavo.fovea.connection;

public interface CreateAndShowGetCatalogProgressDialogInterface {
	void showGetCatalogProgress();
}

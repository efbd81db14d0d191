/*
 * Declares one callback method that receives a single String of input text.
 */
package se.bradavo.fovea.connection;

public interface GetCatalogDialogInterface {
	void onFinishGetCatalogDialog(String inputText);
}

/*
 * Declares four callbacks: one gets a catalog id, one gets progress counts, and two take nothing.
 */
package se.bradavo.fovea.connection;

public interface CatalogInfoInterface {
	void failedToDownloadCatalog(String catalogId);
	void refreshCatalogsToUser();
	void successfullyDownloadedCatalog(int currentProgress, int maxProgress);
	void successfullyDownloadedCatalogButNoImages();
}

/*
 * Declares two no-argument callback methods for implementers to provide to callers.
 */
package se.bradavo.fovea.connection;

public interface GetCatalogsFromDiskInterface {
	void didLoadCatalogsFromDisk();
	void failedToLoadCatalogsFromDisk();
}

/*
 * Declares three no-argument callback methods that an implementer provides for its caller.
 */
package se.bradavo.fovea.connection;

public interface DownloadImageToDiskInterface {
	void downloadImageToDiskFailed();
	void downloadImagesToDiskSuccessful();
	void downloadedImageToDiskSuccessful();
}

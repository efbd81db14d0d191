package se.bradavo.fovea.connection;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * REST client for the catalog service. The system property fovea.baseUrl, when set, points it at
 * another server than the one ACRESTClient names.
 */
public class ACRESTClientAuth extends ACRESTClient {

	public ACRESTClientAuth() {
		super();
		String baseUrl = System.getProperty("fovea.baseUrl");
		if (baseUrl != null && baseUrl.length() > 0) {
			setBaseUrl(baseUrl);
		}
	}

	/**
	 * The response body whatever the status, since error bodies carry status and reason; null when
	 * no response came.
	 */
	public InputStream makeSynchronousRESTCallWithError() {
		try {
			HttpResponse response = httpRequest();
			if (response != null && response.getEntity() != null) {
				return response.getEntity().getContent();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}

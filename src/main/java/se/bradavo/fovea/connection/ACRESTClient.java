/*
 * Builds and sends one HTTP request per call to httpRequest, using state set beforehand through
 * the setters: method, resource, parameter map, encoding, headers, an optional file and
 * credentials. A GET puts the parameters in the query string. A POST picks one of three bodies in
 * order: a multipart body with a file part when stream, file name and file key are all set; a
 * multipart body of parameters when the multipart flag is on; otherwise a form-encoded body. Each
 * call builds a fresh client through getNewHttpClient and adds the preemptive Basic-auth
 * interceptor once a username has been set.
 */
package se.bradavo.fovea.connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class ACRESTClient {
	/**
	 * Compared case-sensitively with "GET" and "POST" in httpRequest; any other value sends
	 * nothing and yields a null response.
	 */
	protected String method;
	private String baseUrl;
	/**
	 * Null values are always skipped. Which other value types are sent depends on the branch
	 * httpRequest takes, as noted there.
	 */
	private Map<String, Object> parameters;
	private String resource;
	/**
	 * Charset name passed to URLEncoder.encode and Charset.forName, such as UTF_8 or ISO_8859_1;
	 * it has to be set before httpRequest encodes any key or value.
	 */
	private String encoding;
	private HashMap<String, String> headers;

	/**
	 * Kept as a ByteArrayInputStream so its bytes can be copied and the stream reset, letting the
	 * same file be sent again.
	 */
	private ByteArrayInputStream fileInputStream;

	private String fileKey;

	private String fileName;

	/**
	 * Set to true only by setAuthUsername; httpRequest then stores the credentials and installs
	 * the preemptive-auth interceptor.
	 */
	private boolean auth;

	private String authUsername;

	private String authPassword;

	/**
	 * Consulted only for POST, and only when no complete file upload is configured.
	 */
	private boolean isMultipart;

	public static ACRESTClient acRESTClient;

	public static final String ISO_8859_1 = "ISO-8859-1";
	public static final String UTF_8 = "UTF-8";

	/**
	 * Resources are appended to this base with no separator added, so a resource such as
	 * "catalogs" follows the trailing slash directly.
	 */
	public ACRESTClient() {
		setBaseUrl("https://catalog.fovea.no/api/v1/");
	}

	/**
	 * Builds an HTTP 1.1 client with a UTF-8 content charset and a thread-safe connection manager
	 * that maps http to port 80 and https to port 443 through MySSLSocketFactory. If any step
	 * throws, a plain DefaultHttpClient is returned instead, so callers always get a non-null
	 * client.
	 */
	public static DefaultHttpClient getNewHttpClient() {
		DefaultHttpClient httpClient = null;

		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty keystore rather than reading one; it is
			// only handed to the superclass constructor.
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			httpClient =  new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			httpClient = new DefaultHttpClient();
		}

		return httpClient;
	}

	// Creates TLS sockets from its own SSLContext, which uses the platform's default trust managers.
	public static class MySSLSocketFactory extends SSLSocketFactory {
		/**
		 * Created while the object is constructed; a NoSuchAlgorithmException from getInstance
		 * surfaces through the constructor's throws clause.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Null key managers mean no client certificate is offered; the context has to be
			// initialized before either createSocket override runs.
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
				UnknownHostException {
			// Layers TLS over an already connected socket, then runs the superclass hostname
			// verifier, which throws if the certificate does not match host, so a mismatch fails
			// before the socket is returned.
			Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket from the same context and leaves connecting to the
			// caller.
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * Runs before each request. If no auth scheme is chosen yet and the credentials provider holds
	 * credentials for the target host and port, it installs Basic authentication, so the
	 * credentials go out on the first request instead of after a 401 challenge.
	 */
	HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
            CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
            HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

            // Leaves any already chosen scheme in place.
            if (authState.getAuthScheme() == null) {
                AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
                Credentials creds = credsProvider.getCredentials(authScope);
                if (creds != null) {
                    authState.setAuthScheme(new BasicScheme());
                    authState.setCredentials(creds);
                }
            }
        }

    };

	/**
	 * Assembles the URL, picks the request type and body from the current fields, applies headers
	 * and authentication, then executes the request synchronously. Returns null when method is
	 * neither GET nor POST, or when a ClientProtocolException is caught and printed. Other
	 * IOExceptions propagate to the caller.
	 */
	public HttpResponse httpRequest() throws IOException {
		HttpGet httpGet = null;
		HttpPost httpPost = null;
		HttpResponse httpResponse = null;

		try {
			DefaultHttpClient httpClient = getNewHttpClient();

			// A null resource leaves just the base URL; otherwise the resource is appended
			// verbatim.
			String urlWithResource = baseUrl;

			if(getResource() != null) {
				urlWithResource += getResource();
			}

			if(method.equals("GET") ) {
				if(getParameters() != null) {
					// The "?" is added whenever a map is present, even an empty one.
					urlWithResource += "?";

					Iterator<String> parametersIterator = getParameters().keySet().iterator();
					while(parametersIterator.hasNext()) {
						String key = parametersIterator.next();
						Object value = parameters.get(key);
						// A null value drops its key as well. A value of a type not listed below
						// still writes "key=" with nothing after it.
						if(value != null) {
							urlWithResource += URLEncoder.encode(key, encoding);
							urlWithResource += "=";
							// Uses exact class checks. Example with UTF-8 and the map {q="a b",
							// page=2, all=true}: this appends q=a+b&page=2&all=1, in the map's
							// iteration order.
							if(value.getClass() == String.class) {
								String val = (String) value;
								urlWithResource = urlWithResource + URLEncoder.encode(val, encoding);
							} else if(value.getClass() == Integer.class) {
								int val = ((Integer) value).intValue();
								urlWithResource = urlWithResource + val;
							} else if(value.getClass() == Boolean.class) {
								boolean val = ((Boolean) value).booleanValue();
								// Booleans travel as 1 or 0, not as true or false.
								urlWithResource = urlWithResource + ((val)?"1":"0");
							} else if(value.getClass() == Double.class) {
								double val = ((Double) value).doubleValue();
								urlWithResource = urlWithResource + val;
							} else if(value.getClass() == Float.class) {
								float val = ((Float) value).floatValue();
								urlWithResource = urlWithResource + val;
							} else if(value.getClass() == Long.class) {
								long val = ((Long) value).longValue();
								urlWithResource = urlWithResource + val;
							}
							// The separator depends only on whether more keys remain, not on
							// whether those keys will actually be written.
							if(parametersIterator.hasNext()) {
								urlWithResource += "&";
							}
						}
					}
				}

				httpGet = new HttpGet(urlWithResource);
			} else if(method.equals("POST")) {
				// A file upload needs all three of stream, name and key; otherwise the multipart
				// flag is tried next, then plain form encoding.
				if(fileInputStream != null && fileName != null && fileKey != null) {
					httpPost = new HttpPost(urlWithResource);
					MultipartEntity reqEntity = new MultipartEntity();

					if(getParameters() != null) {
						Iterator<String> paramIterator = getParameters().keySet().iterator();
						while(paramIterator.hasNext()) {
							String key = paramIterator.next();
							Object value = parameters.get(key);
							if(value != null) {
								// In this branch only String and Double parameters are sent, and
								// strings use StringBody's default charset rather than the
								// configured encoding.
								if(value.getClass() == String.class) {
									String val = (String) value;
									StringBody componentName = new StringBody(val);
									reqEntity.addPart(key, componentName);
								} else if(value.getClass() == Double.class) {
									Double val = (Double) value;
									StringBody componentName = new StringBody(String.valueOf(val));
									reqEntity.addPart(key, componentName);
								}
							}
						}
					}

					// The file part is added with or without a parameter map.
					ContentBody contentBody = new ByteArrayBody(getByteArrayFromByteArrayInputStream(fileInputStream), fileName);
					// Added after all parameter parts, so the file is the last part of the body.
					reqEntity.addPart(fileKey, contentBody);

					reqEntity.isRepeatable();

					// Headers are copied onto the request in the map's iteration order before the
					// entity is set.
					if(headers != null) {
						Iterator<String> i = headers.keySet().iterator();
						if(i != null) {
							while(i.hasNext()) {
								 String key = i.next();
								 httpPost.addHeader(key, headers.get(key));
							}
						}
					}


					httpPost.setEntity(reqEntity);
				} else if(isMultipart) {
					httpPost = new HttpPost(urlWithResource);
					MultipartEntity reqEntity = new MultipartEntity();

					if(getParameters() != null) {
						Iterator<String> parametersIterator = getParameters().keySet().iterator();
						while(parametersIterator.hasNext()) {
							String key = parametersIterator.next();
							Object value = parameters.get(key);
							if(value != null) {
								if(value.getClass() == String.class) {
									String val = (String) value;
									// Strings here use the configured encoding, while the Integer,
									// Double and Date parts use StringBody's default charset.
									StringBody componentName = new StringBody(val, Charset.forName(encoding));
									reqEntity.addPart(key, componentName);
								} else if(value.getClass() == Integer.class) {
									int val = ((Integer) value).intValue();
									StringBody componentName = new StringBody(String.valueOf(val));
									reqEntity.addPart(key, componentName);
								} else if(value.getClass() == Double.class) {
									Double val = (Double) value;
									StringBody componentName = new StringBody(String.valueOf(val));
									reqEntity.addPart(key, componentName);
								} else if(value.getClass() == Date.class) {
									Date val = (Date) value;
									// Dates are formatted as four-digit year, month and day joined
									// by hyphens, in the default time zone and with no time part.
									DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
									StringBody componentName = new StringBody(df.format(val));
									reqEntity.addPart(key, componentName);
								} else if(value.getClass() == ArrayList.class) {
									ArrayList<Object> val = (ArrayList<Object>) value;

									if(val != null) {
										int valLength = val.size();
										// Index i is the list position, so skipped null,
										// non-String or empty items leave gaps: a key tags with
										// the list ["", "x"] sends only tags[1]=x.
										for(int i = 0; i < valLength; i++) {
											Object o = val.get(i);
											if(o != null && o.getClass() == String.class) {
												String str = (String) o;
												if(str != null && !str.equals("")) {
													StringBody componentName = new StringBody(str, Charset.forName(encoding));
													// List items become key[i], so tags[0] is sent as
													// tags[0].
													reqEntity.addPart(key + "[" + i + "]", componentName);
												}
											}
										}
									}

								} else if (value.getClass() == HashMap.class) {
									// A nested map is flattened: each entry becomes a top-level
									// part under its own key. Each value is cast to String, so a
									// value of any other type throws ClassCastException.
									HashMap<String, Object> val = (HashMap<String, Object>) value;

									if(val != null) {
										Iterator<String> it = val.keySet().iterator();
										while(it.hasNext()) {
											String k = it.next();
											StringBody componentName = new StringBody((String) val.get(k), Charset.forName(encoding));
											reqEntity.addPart(k, componentName);
										}
									}

								}
							}
						}
					}

					reqEntity.isRepeatable();

					if(headers != null) {
						Iterator<String> i = headers.keySet().iterator();
						if(i != null) {
							while(i.hasNext()) {
								 String key = i.next();
								 httpPost.addHeader(key, headers.get(key));
							}
						}
					}


					httpPost.setEntity(reqEntity);
				} else {
					// Form body built by hand. Every supported type writes key=value and adds &
					// only if more keys remain; Double, Float and Long values, which GET accepts,
					// are not written in this branch.
					String params = new String();

					if(getParameters() != null) {
						Iterator<String> parametersIterator = getParameters().keySet().iterator();
						while(parametersIterator.hasNext()) {
							String key = parametersIterator.next();
							Object value = parameters.get(key);
							if(value != null) {
								if(value.getClass() == String.class) {
									String val = (String) value;
									params += URLEncoder.encode(key, encoding);
									params += "=";
									params += URLEncoder.encode(val, encoding);
									if(parametersIterator.hasNext()) {
										params += "&";
									}
								} else if(value.getClass() == Integer.class) {
									int val = ((Integer) value).intValue();
									params += URLEncoder.encode(key, encoding);
									params += "=";
									params += val;
									if(parametersIterator.hasNext()) {
										params += "&";
									}
								} else if(value.getClass() == Boolean.class) {
									boolean val = ((Boolean) value).booleanValue();
									params += URLEncoder.encode(key, encoding);
									params += "=";
									params += (val)?"1":"0";
									if(parametersIterator.hasNext()) {
										params += "&";
									}
								} else if(value.getClass() == Date.class) {
									Date val = (Date) value;
									DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
									params += URLEncoder.encode(key, encoding);
									params += "=";
									params += df.format(val);
									if(parametersIterator.hasNext()) {
										params += "&";
									}
								}  else if(value.getClass() == ArrayList.class) {
									ArrayList<Object> val = (ArrayList<Object>) value;

									if(val != null) {
										int valLength = val.size();
										for(int i = 0; i < valLength; i++) {
											Object o = val.get(i);
											if(o != null && o.getClass() == String.class) {
												String str = (String) o;
												if(str != null && !str.equals("")) {
													params += URLEncoder.encode(key, encoding);
													// The brackets are percent-encoded too, so a key
													// tags with the list ["x","y"] becomes
													// tags%5B0%5D=x&tags%5B1%5D=y when it is the last
													// key.
													params += URLEncoder.encode("[" + i + "]", encoding);
													params += "=";
													params += URLEncoder.encode(str, encoding);
													// An & follows unless this is the last list item and
													// no keys remain; for a one-item list only the
													// second test can add it.
													if((valLength-1) > 0 && i < (valLength-1) || parametersIterator.hasNext()) {
														params += "&";
													}
												}
											}
										}
									}

								} else if (value.getClass() == HashMap.class) {
									// Same flattening as in the multipart branch: entries join the
									// form at the top level, and non-String values throw
									// ClassCastException.
									HashMap<String, Object> val = (HashMap<String, Object>) value;

									if(val != null) {
										Iterator<String> it = val.keySet().iterator();
										while(it.hasNext()) {
											String k = it.next();
											params += URLEncoder.encode(k, encoding);
											params += "=";
											params += URLEncoder.encode((String)val.get(k), encoding);
											if(it.hasNext() || parametersIterator.hasNext()) {
												params += "&";
											}
										}
									}

								}
							}
						}
					}

					httpPost = new HttpPost(urlWithResource);

					if(headers != null) {
						Iterator<String> i = headers.keySet().iterator();
						if(i != null) {
							while(i.hasNext()) {
								 String key = i.next();
								 httpPost.addHeader(key, headers.get(key));
							}
						}
					}

					// The body is form-encoded; a Content-Type header given in headers takes precedence.
					StringEntity paramentity = new StringEntity(params);
					// Replaces StringEntity's text/plain default; the body is ASCII because every
					// part is either percent-encoded or numeric.
					paramentity.setContentType("application/x-www-form-urlencoded");
					httpPost.setEntity(paramentity);
				}
			}

			// Credentials are stored for any host and port; if either the username or the password
			// is null, none are stored and the interceptor adds nothing.
			if(auth) {
				if(authUsername != null && authPassword != null) {
					httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(authUsername, authPassword));
				}

				// Inserted at position 0 so it runs before the client's other request
				// interceptors.
				httpClient.addRequestInterceptor(preemptiveAuth, 0);
			}

			if(httpGet != null) {
				httpResponse = httpClient.execute(httpGet);
				// The request line is printed only after execute returns, so a request that throws
				// is not printed.
				System.out.println("HTTP : " + httpGet.getRequestLine());
			} else if(httpPost != null) {
				httpResponse = httpClient.execute(httpPost);
				System.out.println("HTTP : " + httpPost.getRequestLine());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		}

		return httpResponse;
	}

	/**
	 * Copies the stream's remaining bytes, since available() gives the exact remaining count for a
	 * ByteArrayInputStream. It then resets the stream to its mark, which is the start unless mark
	 * was called, so the next send reads the same bytes.
	 */
	public byte[] getByteArrayFromByteArrayInputStream(ByteArrayInputStream byteInputStream) {
		byte[] imageData = new byte[byteInputStream.available()];
		try {
			byteInputStream.read(imageData);
		} catch (IOException e) {
			e.printStackTrace();
		}

		byteInputStream.reset();

		return imageData;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getResource() {
		return resource;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public void setFileInputStream(ByteArrayInputStream byteArrayInputStream) {
		this.fileInputStream = byteArrayInputStream;
	}

	public ByteArrayInputStream getFileInputStream() {
		return fileInputStream;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}

	public String getFileKey() {
		return fileKey;
	}

	public void setMultipart(boolean isMultipart) {
		this.isMultipart = isMultipart;
	}

	public boolean isMultipart() {
		return isMultipart;
	}

	/**
	 * Setting a username is what turns authentication on, and it stays on for later requests from
	 * this object; setting only a password does not enable it.
	 */
	public void setAuthUsername(String username) {
		this.authUsername = username;
		this.auth = true;
	}

	public String getAuthUsername() {
		return authUsername;
	}

	public void setAuthPassword(String password) {
		this.authPassword = password;
	}

	public String getAuthPassword() {
		return authPassword;
	}

}

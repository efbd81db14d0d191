/*
 * Talks to a remote service on background threads to fetch catalog lists, save them, download
 * their images to files, validate parameters and check for or apply updates, reporting each
 * outcome through callbacks posted to the UI thread. Catalog JSON flows from fetchCatalogInfo into
 * handleCatalogInfo, which saves each catalog through PixyDataStorage and then passes its image
 * list to downloadImagesToDisk. checkIfAllCatalogsImagesIsDownloaded resumes catalogs not yet
 * marked loaded. All state is static: the isDownloading flag is checked before any image-download
 * thread starts, the thread fields let stopThreads interrupt the work, and App.catalogs() is the
 * shared list that downloads update in place.
 */
package se.bradavo.fovea.connection;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.actionbarsherlock.app.SherlockListFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.bradavo.fovea.App;
import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.model.Catalog;
import se.bradavo.fovea.util.ACUtils;

public class PixyConnection {

	/**
	 * Holds the thread from the latest fetchCatalogInfo call so stopThreads can interrupt it; each
	 * call replaces the reference.
	 */
	public static Thread catalogInfoThread;
	/**
	 * Thread started by handleCatalogInfo for image downloads, kept only so stopThreads can
	 * interrupt it.
	 */
	private static Thread downloadImageThread;
	/**
	 * Thread started by checkIfAllCatalogsImagesIsDownloaded to resume unfinished catalogs, also
	 * interrupted by stopThreads.
	 */
	private static Thread downloadImageLeftThread;
	
	/**
	 * The first two flags keep checkForUpdates and startUpdate from running a second thread while
	 * one is active; interrupted is cleared when work threads start and set by stopThreads.
	 */
	private static boolean isCheckingForUpdates = false, isDownloadingUpdates = false, interrupted = false;
	/**
	 * True while one catalog's images are being downloaded; handleCatalogInfo and
	 * checkIfAllCatalogsImagesIsDownloaded start no new thread while it is set, and stopThreads
	 * clears it.
	 */
	public static boolean isDownloading = false;
	/**
	 * Set on entry to downloadImagesToDisk and cleared when it reaches its end.
	 */
	public static boolean isDownloadingImages = false;
	/**
	 * Set to true when an image fails to download or save.
	 */
	public static boolean downloadIsInterrupted = false;
		
	/**
     * Handles getting all catalogs.
     */
	public static void fetchCatalogInfo(final Context context, final CatalogInfoInterface catalogDownloadCallback, final DownloadImageToDiskInterface imageDownloadCallback,final CreateAndShowGetCatalogProgressDialogInterface showGetCatalogProgressCallback, final Map<String, Object> parameterValues, final boolean isRestoring)
	{
	
	    // All network work runs on this new thread, so the method returns at once and every result
	    // arrives through the callbacks.
	    catalogInfoThread = new Thread(new Runnable()
	    {
	        public void run()
	        {
	        	interrupted = false;
	            ACRESTClientAuth RESTClient = new ACRESTClientAuth();
	            
	            RESTClient.setMethod("GET");
	            RESTClient.setResource("getCatalogs");
	            RESTClient.setEncoding(ACRESTClient.UTF_8);
	            
	            // In restore mode this same map object is edited between requests: the receipt is
	            // removed and a transaction value is put for each order.
	            RESTClient.setParameters(parameterValues);
	            
	            
	            JSONObject jsonResponse = null;
	            
	            // Restore mode sends one getCatalogs request per qualifying order in the receipt;
	            // normal mode sends a single request with the caller's parameters.
	            if(isRestoring) {
	            	JSONObject signedDataJSONObject;
	            	// A missing or empty receipt means no request is made and no callback fires.
	            	if(parameterValues.containsKey("receipt") && !parameterValues.get("receipt").equals("")) {
		            	try {
		            		signedDataJSONObject = new JSONObject((String)parameterValues.get("receipt"));
		            		// The receipt is taken out so it is not sent as a request parameter.
		            		parameterValues.remove("receipt");
		            		if(signedDataJSONObject != null && signedDataJSONObject.has("orders")) {
		            			final JSONArray orders = signedDataJSONObject.getJSONArray("orders");
		            			
		            			if(orders != null) {
		            				for(int i = 0 ; i < orders.length(); i++) {
		            					JSONObject order = orders.getJSONObject(i);
		            					// Only orders with a non-empty orderId and purchaseState 0
		            					// are requested; for example, orders a (state 0) and b
		            					// (state 1) lead to a single request for a.
		            					if(order != null && order.has("orderId") && !order.getString("orderId").equals("") && order.has("purchaseState") && order.getInt("purchaseState") == 0) {
		            						
		            						// The progress dialog callback is posted once for each
		            						// qualifying order, before its request.
		            						postRunnableToUiThread(showGetCatalogProgressCallback, new Runnable()
			            					{
			            						public void run()
			            						{	
			            							if(context != null)
			            							showGetCatalogProgressCallback.showGetCatalogProgress();
			            						}
			            					});
		            						  
		                					// put replaces the previous order's value, so each
		                					// request carries only the current orderId as
		                					// transaction.
		                					parameterValues.put("transaction", order.getString("orderId"));
		                					// handleJSONInputStream returns an empty object rather
		                					// than null when the body can't be parsed, so status
		                					// reads as "" and the failure branch reports an empty
		                					// reason.
		                					jsonResponse = handleJSONInputStream(RESTClient.makeSynchronousRESTCallWithError());
		                		        	String errorReason = null;
		                		        	boolean success = false;
		                		        	String catalogId = "";
		                		        	if (jsonResponse != null)
		                		            {
		                		                String status = jsonResponse.optString("status");
		                		                if (status.equals("ok"))
		                		                {
		                		                    JSONObject firstResponse = jsonResponse.optJSONObject("catalogData");
		                		                    if (firstResponse != null)
		                		                    	catalogId = firstResponse.optString("catalogId");
		                		                    success = true;
		                		                    // handleCatalogInfo starts its own thread and
		                		                    // returns, so the next order is requested while
		                		                    // images may still be downloading; if a download is
		                		                    // already running it does nothing for this order.
		                		                    handleCatalogInfo(context, jsonResponse, catalogId, catalogDownloadCallback, imageDownloadCallback);
		                		                }
		                		                else
		                		                {
		                		                	errorReason = jsonResponse.optString("reason");
		                		                }   
		                		            }
	
		                		            // Copied into a final local so the anonymous Runnable
		                		            // can capture it.
		                		            final String errorMessage = errorReason;
		                		        	if (!success) {
				                        		postRunnableToUiThread(catalogDownloadCallback, new Runnable()
				                        		{
				                        			public void run() {
				                        				if(context != null)
				                        				catalogDownloadCallback.failedToDownloadCatalog(errorMessage);
				                        			}
				                        		});
				                        	}
		            					}
		            					
		            				}
		            			}
		                	}
		            	} catch (JSONException e) {
		            		// A malformed receipt or order ends the whole loop, so the remaining
		            		// orders are not requested and no callback fires.
		            		e.printStackTrace();
		            	}
	            	}
	            } else {
		            	boolean success = false;
		        		String errorReason = null;
		            	jsonResponse = handleJSONInputStream(RESTClient.makeSynchronousRESTCallWithError());
	            	
		        		if (jsonResponse != null)
		                    {
		                        String status = jsonResponse.optString("status");
		                        if (status.equals("ok"))
		                        {
		                        	// The catalogs themselves come from the catalogData array of
		                        	// the response, which handleCatalogInfo reads.
		                        	handleCatalogInfo(context, jsonResponse, "", catalogDownloadCallback, imageDownloadCallback);
		                        	success = true;
		                        }
		                        else
		                        {
		                        	errorReason = jsonResponse.optString("reason");
		                        }
		                    	
		                    }
		                final String errorMessage = errorReason;
		        		// Any status other than "ok", including an unparseable body, reaches the
		        		// caller as failedToDownloadCatalog with the server's reason or an empty
		        		// string.
		        		if (!success) {
		                	postRunnableToUiThread(catalogDownloadCallback, new Runnable()
		                	{
		                		public void run() {
		                			if(context != null)
		                			catalogDownloadCallback.failedToDownloadCatalog(errorMessage);
		                		}
		                	});
		                }
	            }
	        }
	    });
	    catalogInfoThread.start();
	    
	}
	
	/**
	 * Saves each catalog in the response to disk, tells the UI to refresh, then downloads images
	 * catalog by catalog on a new thread stored in downloadImageThread; nothing happens if an
	 * image download is already under way.
	 */
	private static void handleCatalogInfo(final Context context,
			final JSONObject response, final String tempCatalogId, final CatalogInfoInterface catalogDownloadCallback, final DownloadImageToDiskInterface imageDownloadCallback)
	{
		if (!isDownloading) {
			downloadImageThread = new Thread(new Runnable() {
		        public void run()
		        {
		        	// Checked again inside the thread because another download may have set the
		        	// flag between the start call and run.
		        	if (!isDownloading) {
		        		interrupted = false;
		        		ArrayList<HashMap<String, Object>> imageParametersArrayList = new ArrayList<HashMap<String,Object>>();

		        		boolean success = false;
		        		ArrayList<Catalog> catalogs = new ArrayList<Catalog>();
		        		if (response != null) {        
		        			JSONArray catalogArray = response.optJSONArray("catalogData");
		        			final int size = catalogArray.length();
		        			for (int i = 0; i < size; i++) {
		        				// Reset for each catalog, so after the loop success holds only the
		        				// result of saving the last catalog, and that one value picks the
		        				// success or failure callback for every catalog below; with saves
		        				// true then false, the first catalog gets a failure callback.
		        				success = false;
		        				imageParametersArrayList = new ArrayList<HashMap<String, Object>>();
		        				JSONObject catalogJSON = catalogArray.optJSONObject(i);

		        				final String catalogId = catalogJSON.optString("catalogId");
		        				final Catalog catalog = new Catalog(catalogJSON, catalogId, imageParametersArrayList);
		        				if (catalog != null) {
		        					// removeCatalogWithId's result is kept as isUpdate; such
		        					// catalogs are marked loaded and their images are not
		        					// downloaded below.
		        					catalog.isUpdate = PixyDataStorage.removeCatalogWithId(catalogId);
		        					if(catalog.isUpdate)
		        						catalog.setLoaded(true);
		        					
		        					// Only catalogs that were saved are queued for image download.
		        					success = PixyDataStorage.saveCatalogToDisk(context, catalog);
		        					if (success) {
		        						catalogs.add(catalog);
		        					}
		        				}
		        			}
		        			
		        			// The refresh is posted once, after all catalogs are saved and before
		        			// any image is fetched.
		        			postRunnableToUiThread(catalogDownloadCallback, new Runnable()
	                		{
	                			public void run() {
	                				catalogDownloadCallback.refreshCatalogsToUser();
	                			}
	                		});
		        			for (int j = 0; j < catalogs.size(); j++) {
		        					// stopThreads interrupts this thread, which ends the loop and
		        					// the thread before the next catalog.
		        					if(!Thread.currentThread().isInterrupted()) {
		        						Catalog catalog = catalogs.get(j);
		        						if (catalog != null)
					        			{
					        				final int imageParametersSize = catalog.imageParametersArrayList.size();
					        	            if(catalogDownloadCallback != null)
					        	            {
						    	            	if (success)
						        			{
						    	            		postRunnableToUiThread(catalogDownloadCallback, new Runnable()
						                    		{
						                    			public void run() {
						                    				// size is the number of catalogs in the response,
						                    				// not the number that were saved.
						                    				catalogDownloadCallback.successfullyDownloadedCatalog(size, imageParametersSize);
						                    			}
						                    		});
						        			}
						        			else
						        			{
						        				final String errorMessage = response.optString("reason");
						        				postRunnableToUiThread(catalogDownloadCallback, new Runnable()
						                    	    {
						                    	     public void run() {
						                    	    	  catalogDownloadCallback.failedToDownloadCatalog(errorMessage); 
						                    	     }
						                    	    });
						        			}
					        	            
					        	            		// downloadImagesToDisk runs synchronously on this
					        	            		// thread, so catalogs download one after another
					        	            		// with the flag set around each; if another thread
					        	            		// holds the flag, this catalog's images are skipped.
					        	            		if(!isDownloading && !Thread.currentThread().isInterrupted()) {
					        	            			isDownloading = true;
					        	            			// The current thread is passed so the image loop can
					        	            			// stop between images when it is interrupted;
					        	            			// progress starts at 0 for a fresh catalog.
					        	            			if(!catalog.isUpdate && imageParametersSize > 0)
					        	            				downloadImagesToDisk(context, imageDownloadCallback, catalog.imageParametersArrayList, catalog.getId(), j, 0, Thread.currentThread(), catalog);
					        	            			else
					        	            			{
					        	            				postRunnableToUiThread(catalogDownloadCallback, new Runnable()
							                    	    {
							                    	     public void run() {
							                    	    	  catalogDownloadCallback.successfullyDownloadedCatalogButNoImages(); 
							                    	     }
							                    	    });
					        	            			}
						        	            		isDownloading = false;
						        	            		
						        	            	}
					        	            	}
					        			}
		        					}
		        					else
		        						return;
		        			}
		        		}
		        	}
		        }
			});
		    downloadImageThread.start();
		}
	}
	
	/**
	 * Resumes image downloads for catalogs in App.catalogs() not marked loaded, on a new thread
	 * stored in downloadImageLeftThread; it starts no thread when a download is running or every
	 * catalog is loaded.
	 */
	public static void checkIfAllCatalogsImagesIsDownloaded(final Context context, final DownloadImageToDiskInterface imageDownloadCallback) {
		// Called on the caller's thread before the loaded flags are scanned.
		PixyDataStorage.checkIfCatalogsImagesIsFaulty();
		boolean shouldDownload = false;
		if(!isDownloading){
			ArrayList<Catalog> catalogs = App.catalogs();
			for (int i = 0; i < catalogs.size(); i++) {
				if(!catalogs.get(i).isLoaded()) {
					shouldDownload = true;
					break;
				}
			}
		}
		if(shouldDownload) {
			if(!isDownloading) {
				downloadImageLeftThread = new Thread(new Runnable() {
		        public void run()
			        {
			        	// Checked again inside the thread, then set, so two resume threads can't
			        	// both pass into the download loop.
			        	if (!isDownloading) {
			        		isDownloading = true;
			        		PixyDataStorage.getCatalogsFromDiskNoThread(App.getInstance().getApplicationContext());
			        		ArrayList<HashMap<String, Object>> downloadedimageParametersArrayList;
			        		int progress = 0;
			        		// A shallow copy, so the loop is unaffected when downloadImagesToDisk
			        		// replaces entries of App.catalogs(); the Catalog objects themselves
			        		// are shared.
			        		ArrayList<Catalog> catalogs = (ArrayList<Catalog>) App.catalogs().clone();
			            	for (int i = 0; i < catalogs.size(); i++) {
			            		if(!catalogs.get(i).isLoaded()) {
			            			// downloadedimageParametersArrayList holds the entries not yet
			            			// saved; a copy is passed because downloadImagesToDisk removes
			            			// saved entries from the catalog's list while it walks the
			            			// passed one.
			            			downloadedimageParametersArrayList = (ArrayList<HashMap<String, Object>>) catalogs.get(i).downloadedimageParametersArrayList.clone();
			            			// Progress starts at total minus pending; with 10 images and 4
			            			// pending it starts at 6, and 4 successes bring it to 10,
			            			// which marks the catalog loaded.
			            			progress = catalogs.get(i).imageParametersArrayList.size() - catalogs.get(i).downloadedimageParametersArrayList.size();
			            			downloadImagesToDisk(context, imageDownloadCallback, downloadedimageParametersArrayList, catalogs.get(i).getId(), i, progress, Thread.currentThread(), catalogs.get(i));
			            		}
			            	}
			            	// Cleared only after every unfinished catalog has been tried.
			            	isDownloading = false;
			        	}
			
			        
			        }
				});
			    downloadImageLeftThread.start();
			}
		}
	}
	
	/**
	 * Fetches each entry of the list from getImage into the file named by its filePath on the
	 * calling thread, saving the catalog after every image so progress survives a stop; it ends at
	 * the first failed image or when the given thread is interrupted.
	 */
	public static void downloadImagesToDisk(Context context,  final DownloadImageToDiskInterface imageDownloadCallback, ArrayList<HashMap<String, Object>> imageParametersArrayList, String catalogId, int index, int progressOfImages, Thread thread, Catalog catalog)
    {
		isDownloadingImages = true;
       	ACRESTClientAuth RESTClient = new ACRESTClientAuth();
		RESTClient.setMethod("GET");
		RESTClient.setResource("getImage");
		RESTClient.setEncoding(ACRESTClient.UTF_8);
		
		boolean success = false;
		for (int i = 0; i < imageParametersArrayList.size(); i++)
		{
			// An interrupt returns before the catalog is put back into App.catalogs() or marked
			// loaded.
			if(thread.isInterrupted())
			{
				return ;
			}
			// Counts every entry reached, starting from the caller's offset, whether or not it has
			// a filePath.
			progressOfImages ++;
			// An entry keeps its filePath until its image is on disk, so a resume asks for it again;
			// entries without one are still counted in progress but are never requested.
			imageParametersArrayList.get(i).put("catalogId", catalogId);
			String imageFilePath = (String) imageParametersArrayList.get(i).get("filePath");
			
			if (imageFilePath != null)
			{
				//remove filePath key, no longer needed in RESTClient
				imageParametersArrayList.get(i).remove("filePath");
				
				RESTClient.setParameters(imageParametersArrayList.get(i));
				
				// handleFileInputStream returns false when the request gave no stream or writing
				// the file failed.
				if (!handleFileInputStream(RESTClient.makeSynchronousRESTCallWithError(), imageFilePath))
				{
					// Progress is set back to exclude this image and its filePath is restored, so
					// the saved catalog still lists it as pending and a later resume requests it
					// again.
					catalog.progress = progressOfImages - 1;
					imageParametersArrayList.get(i).put("filePath", imageFilePath);
					PixyDataStorage.saveCatalogToDisk(App.getInstance().getApplicationContext(), catalog);
					downloadIsInterrupted = true;

                    postRunnableToUiThread(imageDownloadCallback, new Runnable()
                    {
                            public void run() {
                                    imageDownloadCallback.downloadImageToDiskFailed();
                            }
                    });
					success = false;
					break;
				}
				else
				{
					catalog.progress = progressOfImages;
					// Removal uses map equality; when the list is a copy of the pending list, as
					// in checkIfAllCatalogsImagesIsDownloaded, each entry is the same map object
					// as in the pending list.
					catalog.downloadedimageParametersArrayList.remove(imageParametersArrayList.get(i));
					PixyDataStorage.saveCatalogToDisk(App.getInstance().getApplicationContext(), catalog);
                    postRunnableToUiThread(imageDownloadCallback, new Runnable()
                    {
                            public void run() {
                                    imageDownloadCallback.downloadedImageToDiskSuccessful();
                            }
                    });
					success = true;
				}
			}
		}
		
		// The entry with the same id, compared ignoring case, is replaced by this Catalog object
		// so later readers of App.catalogs() see its progress.
		ArrayList<Catalog> catalogs = App.catalogs();
       	for (int i = 0; i < catalogs.size(); i++) {
       	 	if(catalogs.get(i).getId().equalsIgnoreCase(catalog.getId())) {
       	 		App.catalogs().remove(i);
				App.catalogs().add(i, catalog);
				break;
       	 	}
       	}
		// success reflects the last requested image, so after a failure, or when no entry had a
		// filePath, the loaded flag is left alone and no completion callback is posted.
		if(success) {
			// Loaded only when the count reaches the catalog's full image list; with 10 images, an
			// offset of 6 and 4 entries handled it reaches 10.
			if(progressOfImages == catalog.imageParametersArrayList.size())
			catalog.setLoaded(true);
			else
			catalog.setLoaded(false);
			PixyDataStorage.saveCatalogToDisk(App.getInstance().getApplicationContext(), catalog);
            postRunnableToUiThread(imageDownloadCallback, new Runnable()
            {
                    public void run() {
                	    imageDownloadCallback.downloadImagesToDiskSuccessful();
                    }
            });
		}
		
		isDownloadingImages = false;
    }
	
	/**
	 * Sends the parameters to the validate resource on a new thread and posts validationSuccessful
	 * for status "ok", otherwise validationFailed with the reason, which is empty when the body
	 * can't be parsed.
	 */
	public static void validationCheck(final GetValidationInterface callback, final Map<String, Object> parameterValues) {
    	
    	Thread validationCheckThread = new Thread(new Runnable()
    	{
    		public void run()
    		{
    			ACRESTClientAuth RESTClient = new ACRESTClientAuth();
    			
    			RESTClient.setMethod("GET");
    			RESTClient.setResource("validate");
    			RESTClient.setEncoding(ACRESTClient.UTF_8);
    			
    			RESTClient.setParameters(parameterValues);
	
    			JSONObject jsonResponse = handleJSONInputStream(RESTClient.makeSynchronousRESTCallWithError());
    			
    			boolean success = false;
    			String tmpErrorReason = null;
    			
    			if (jsonResponse != null)
    			{
    				String status = jsonResponse.optString("status");
    				if (status.equals("ok"))
    				{
    					success = true;
    				}
    				else
    				{
    					tmpErrorReason = jsonResponse.optString("reason");
    				}
    				jsonResponse = null;
    			}

    			final String errorReason = tmpErrorReason;
    			
    			if (success)
    			{
    				postRunnableToUiThread(callback, new Runnable()
    	    	    {
    	    	     public void run() {
    	    	    	  callback.validationSuccessful(); 
    	    	     }
    	    	    });
    			}
    			else
    			{
    				postRunnableToUiThread(callback, new Runnable()
    	    	    {
    	    	     public void run() {
    	    	    	  callback.validationFailed(errorReason); 
    	    	     }
    	    	    });
    			}
    		}
    	});
    	validationCheckThread.start();
    }
	
	/**
	 * One thread sends an update query for each catalog in turn and posts needsToUpdate once, at
	 * the first catalog reporting a change; a call while a check is running does nothing.
	 */
	public static void checkForUpdates(final CheckForUpdateInterface callback, final ArrayList<Catalog> catalogs)
	{
		if(!isCheckingForUpdates) {
			isCheckingForUpdates = true;
	    	Thread checkForUpdatesThread = new Thread(new Runnable()
	    	{
	    		public void run()
	    		{
	    			Map<String, Object> parameterValues= new HashMap<String, Object>();
	    			String catalogId;
	    			for (Catalog catalog : catalogs) {
	    	
	    				// One map is reused for every catalog, so it is cleared before each
	    				// catalog's id and lastUpdated are added.
	    				parameterValues.clear();
	    				parameterValues.put("catalogId", catalog.getId());
	        			parameterValues.put("lastUpdated", catalog.getLastUpdated());
	        			
	        			ACRESTClientAuth RESTClient = new ACRESTClientAuth();
	        			
	        			RESTClient.setMethod("GET");
	        			RESTClient.setResource("update");
	        			RESTClient.setEncoding(ACRESTClient.UTF_8);
	        			
	        			RESTClient.setParameters(parameterValues);
	        			
	        			JSONObject jsonResponse = null;
	        			
	        			catalogId = parameterValues.get("catalogId").toString();
	        			
	        			jsonResponse = handleJSONInputStream(RESTClient.makeSynchronousRESTCallWithError());
		
	        			if (jsonResponse != null)
	        			{
	        				String status = jsonResponse.optString("status");
	        				if (status.equals("ok"))
	        				{
	        					// A catalog needs an update when catalogUpdated is true or
	        					// updatedImages has at least one name.
	        					Boolean catalogUpdated = jsonResponse.optJSONObject("updated").optBoolean("catalogUpdated");
								Boolean imagesUpdated = jsonResponse.optJSONObject("updated").optJSONArray("updatedImages").length() > 0;
								
								if(catalogUpdated || imagesUpdated) {
									if(callback != null) {
			        					postRunnableToUiThread(callback, new Runnable()
				        	    	    {
				        	    	     public void run() {
				        	    	    	  callback.needsToUpdate(); 
				        	    	     }
				        	    	    });
		        					}
									// Remaining catalogs are not queried once one needs an update.
									break;
								}
	        				}
	        				jsonResponse = null;
	        			}
	        			
	    			}
	    			// Cleared when the loop ends so a later call can start a new check.
	    			isCheckingForUpdates = false;
	    			
	    		}
	    	});
	    	checkForUpdatesThread.start();	
		}
	}
	
	/**
	 * Fetches catalogs synchronously with the given parameters and replaces each on disk; it
	 * returns whether the last catalog was saved, and false for a non-ok status or an empty
	 * catalogData array.
	 */
	private static boolean downloadUpdatedCatalog(Context context, final Map<String, Object> parameterValues) {
		boolean success = false;
		
		ACRESTClientAuth RESTClient = new ACRESTClientAuth();
        RESTClient.setMethod("GET");
        RESTClient.setResource("getCatalogs");
        RESTClient.setEncoding(ACRESTClient.UTF_8);
        
        RESTClient.setParameters(parameterValues);
        
        JSONObject jsonResponse = null;
        
    	jsonResponse = handleJSONInputStream(RESTClient.makeSynchronousRESTCallWithError());
    
        	if (jsonResponse != null)
            {
                String status = jsonResponse.optString("status");
                if (status.equals("ok"))
                {

		            ArrayList<HashMap<String, Object>> imageParametersArrayList = new ArrayList<HashMap<String,Object>>();
		            ArrayList<Catalog> catalogs = new ArrayList<Catalog>();
            
            		JSONArray catalogArray = jsonResponse.optJSONArray("catalogData");
        			int size = catalogArray.length();
            
            		for (int i = 0; i < size; i++) {
        				success = false;
        				imageParametersArrayList = new ArrayList<HashMap<String, Object>>();
        				JSONObject catalogJSON = catalogArray.optJSONObject(i);
        				
        				String catalogId = catalogJSON.optString("catalogId");
        				final Catalog catalog = new Catalog(catalogJSON, catalogId, imageParametersArrayList);
        				if (catalog != null) {
        					// As in handleCatalogInfo, a catalog that removeCatalogWithId reports
        					// as existing is marked loaded before it is saved.
        					catalog.isUpdate = PixyDataStorage.removeCatalogWithId(catalogId);
        					if(catalog.isUpdate)
        						catalog.setLoaded(true);
        					success = PixyDataStorage.saveCatalogToDisk(context, catalog);
        				}
        			}
                }
                else
                {
                    String errorReason = jsonResponse.optString("reason");
           
                }   
                jsonResponse = null;
            }
        return success;
	}
	
	/**
	 * Downloads each entry that has a filePath into that file; a missing stream or failed write is
	 * ignored, with no callback and no retry.
	 */
	private static void downloadUpdatedImages(ArrayList<HashMap<String, Object>> imageParametersArrayList, String catalogId) {
		InputStream responseStream;
		ACRESTClientAuth RESTClient = new ACRESTClientAuth();
		RESTClient.setMethod("GET");
		RESTClient.setResource("getImage");
		RESTClient.setEncoding(ACRESTClient.UTF_8);
		
		for (int i = 0; i < imageParametersArrayList.size(); i++)
		{
				
			imageParametersArrayList.get(i).put("catalogId", catalogId);
			String imageFilePath = (String) imageParametersArrayList.get(i).get("filePath");
			
			if (imageFilePath != null)
			{
				//remove filePath key, no longer needed in RESTClient
				imageParametersArrayList.get(i).remove("filePath");
				
				RESTClient.setParameters(imageParametersArrayList.get(i));
				responseStream = RESTClient.makeSynchronousRESTCallWithError();
				if(responseStream != null)
				handleFileInputStream(responseStream, imageFilePath);
					
			}
		}
	}
	
	/**
	 * On one thread runs checkForUpdate for each catalog in order with its id, lastUpdated and
	 * transactionId, then posts updateSuccessful once whatever each check returned.
	 */
	public static void startUpdate(final CheckForUpdateInterface callback, final ArrayList<Catalog> catalogs)
	{
		if(!isDownloadingUpdates) {
			isDownloadingUpdates = true;
	    	Thread checkForUpdateThread = new Thread(new Runnable()
	    	{
	    		public void run()
	    		{
	    			for (Catalog catalog : catalogs) {
	    				
	    				Map<String, Object> parameterValues = new HashMap<String, Object>();
	    				parameterValues.put("catalogId", catalog.getId());
	        			parameterValues.put("lastUpdated", catalog.getLastUpdated());
	        			parameterValues.put("transaction", catalog.transactionId);
	        			
	        			checkForUpdate(callback, parameterValues);
	    			}
                	
	    			postRunnableToUiThread(callback, new Runnable()
	        	    {
	        	     public void run() {
	        	    	  callback.updateSuccessful(); 
	        	     }
	        	    });
	    			isDownloadingUpdates = false;

	    		}
	    	});
	    	checkForUpdateThread.start();
		}
	}
	/**
	 * Runs synchronously on the caller's thread: asks the update resource about one catalog,
	 * fetches the catalog again when it or its images changed, then downloads the listed images
	 * when that fetch saved.
	 */
	public static void checkForUpdate(final CheckForUpdateInterface callback, final Map<String, Object> parameterValues) {
		
		// The transaction is taken out so the update query carries only catalogId and lastUpdated;
		// it is kept for the catalog fetch below.
		final String transactionId = parameterValues.get("transaction").toString();
		parameterValues.remove("transaction");
		ACRESTClientAuth RESTClient = new ACRESTClientAuth();
		
		RESTClient.setMethod("GET");
		RESTClient.setResource("update");
		RESTClient.setEncoding(ACRESTClient.UTF_8);
		
		RESTClient.setParameters(parameterValues);
		
		JSONObject jsonResponse = null;
		
		String catalogId = "";
		
		catalogId = parameterValues.get("catalogId").toString();
		jsonResponse = handleJSONInputStream(RESTClient.makeSynchronousRESTCallWithError());
		boolean success = false;

		if (jsonResponse != null)
		{
			String status = jsonResponse.optString("status");
			
			if (status.equals("ok"))
			{
		    	Boolean catalogUpdated = jsonResponse.optJSONObject("updated").optBoolean("catalogUpdated");
		    	Boolean imagesUpdated = jsonResponse.optJSONObject("updated").optJSONArray("updatedImages").length() > 0;
		    	
		    	if(catalogUpdated || imagesUpdated)
		    	{
		    		
		    			Map<String, Object> tempParameterValues = new HashMap<String, Object>();
		    	
		    			// For the two ids listed here, compared ignoring case, the id itself is
		    			// sent as both user and pass; every other catalog is fetched with its
		    			// transaction.
		    			if(catalogId.equalsIgnoreCase("demo-no") || catalogId.equalsIgnoreCase("demo-sv")) {
		    				tempParameterValues.put("user", catalogId);
		    				tempParameterValues.put("pass", catalogId);
		    			} else {
		    				tempParameterValues.put("transaction", transactionId);
		    			}
		    			
		    			success = downloadUpdatedCatalog(App.getInstance().getApplicationContext(), tempParameterValues);
		    	}
				// A change only in images still triggers the catalog fetch above, and images are
				// downloaded only when that fetch reports success.
				if(success) {
					JSONArray jsonImages = jsonResponse.optJSONObject("updated").optJSONArray("updatedImages");
	        		ArrayList<HashMap<String, Object>> imageParametersArrayList = new ArrayList<HashMap<String,Object>>();
	        		for(int i= 0; i < jsonImages.length(); i++) {
	        			// Each changed image name yields two requests: the full image sized by
	        			// screenDensity and a thumbnail, saved in the catalog's folder as
	        			// density-name and thumbnail-thumbDensity-name.
	        			HashMap<String, Object> imageParametersMap = new HashMap<String, Object>();
		        	    	
	        			imageParametersMap.put("catalogId", parameterValues.get("catalogId").toString());
	        			imageParametersMap.put("name", jsonImages.optString(i));
	        			imageParametersMap.put("size", MainActivity.screenDensity);
	        			File directory = new File(PixyDataStorage.localStoragePathForImages()+"/"+catalogId+"/");

		    			if (!directory.exists()) {
		    				directory.mkdirs();
		    			}
	        			File imageFile = new File(directory.getAbsolutePath(), MainActivity.screenDensity+"-"+jsonImages.optString(i));
	        			// A name that resolves outside the catalog folder, such as one containing
	        			// "../", is skipped; a failure here skips both versions, a failure below
	        			// only the thumbnail.
	        			if (!isInsideDirectory(directory, imageFile)) {
	        				continue;
	        			}
	        			imageParametersMap.put("filePath", imageFile.getAbsolutePath());
	        			// A copy is added because the same map is cleared and refilled for the
	        			// thumbnail.
	        			imageParametersArrayList.add((HashMap<String, Object>) imageParametersMap.clone());

        	    		imageParametersMap.clear();
	        			imageParametersMap.put("catalogId", parameterValues.get("catalogId").toString());
	        			imageParametersMap.put("name", jsonImages.optString(i));
	        			imageParametersMap.put("size", "thumbnail-"+MainActivity.screenDensityThumbnail);
	        			File directory2 = new File(PixyDataStorage.localStoragePathForImages()+"/"+catalogId+"/");

		    			if (!directory2.exists()) {
		    				directory2.mkdirs();
		    			}
	        			File thumbnailFile = new File(directory2.getAbsolutePath(), "thumbnail-"+MainActivity.screenDensityThumbnail+"-"+jsonImages.optString(i));
	        			if (!isInsideDirectory(directory2, thumbnailFile)) {
	        				continue;
	        			}
	        			imageParametersMap.put("filePath", thumbnailFile.getAbsolutePath());
	        			imageParametersArrayList.add((HashMap<String, Object>) imageParametersMap.clone());
	        		}
	        		if(imageParametersArrayList.size() > 0)
	        			downloadUpdatedImages(imageParametersArrayList, parameterValues.get("catalogId").toString());
				}
			}
			jsonResponse = null;
		}
	}
	
	/**
	 * Compares canonical paths and appends the separator so a sibling such as /a/cat-x/f is not
	 * counted as inside /a/cat; the directory itself and any IO error give false.
	 */
	private static boolean isInsideDirectory(File directory, File file)
	{
		try {
			String base = directory.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns an empty JSONObject, never null, when the stream yields no string or the text isn't
	 * valid JSON, so callers see status "" rather than null; the raw response is printed to
	 * standard output.
	 */
	private static JSONObject handleJSONInputStream(InputStream inputStream) 
	{
		JSONObject responseJSON = new JSONObject();
	    try {   
	    	String s = ACUtils.makeStringFromStream(inputStream);
		    System.out.println("Response: "+s);
	        if(s != null)
	        	responseJSON = new JSONObject(s);
	    }
	    catch (JSONException e)
		{
	        e.printStackTrace();
		}
	    
	    return responseJSON;
	}
	
	/**
	 * Copies the stream into filePath in 1 KB chunks and returns true only when the whole stream
	 * was written and both streams closed; a null stream gives false without creating the file.
	 */
	private static boolean handleFileInputStream(InputStream inputStream, String filePath) 
	{
		
		boolean saveSuccessful = false;
	    try {
	    	if(inputStream != null)
	    	{
	    		OutputStream fileOutput = new FileOutputStream(filePath);
	 
				byte[] buffer = new byte[1024];
				int length;
				while ((length = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, length);
					fileOutput.flush();
				}
		 
				inputStream.close();
    			fileOutput.flush();
    			fileOutput.close();
	
    			saveSuccessful = true;
			}
    	}
		catch (FileNotFoundException e)
    	{
    		e.printStackTrace();
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    	}
	    
	    return saveSuccessful;
	}
	
	/**
	 * Interrupts the three work threads, which their loops check only between items, clears
	 * isDownloading and marks catalogs with no pending images as loaded.
	 */
	public static void stopThreads()
	{
		if (catalogInfoThread != null)
			catalogInfoThread.interrupt();
		if (downloadImageThread != null)
			downloadImageThread.interrupt();
		if (downloadImageLeftThread != null)
			downloadImageLeftThread.interrupt();
		interrupted = true;
		isDownloading = false;
		ArrayList<Catalog> catalogs = App.catalogs();
    	if (catalogs != null) {
    		for (int i = 0; i < catalogs.size(); i++) {
   	 			// An empty pending list means every image of that catalog was saved.
   	 			if(catalogs.get(i).downloadedimageParametersArrayList.size() == 0) {
   	 				catalogs.get(i).setLoaded(true);
   	 			}
   	 		}
    	}
	}
	
    /**
     * Runs the Runnable on the UI thread of the callback's activity; callbacks of other types,
     * null callbacks and fragments with no activity drop it without notice.
     */
    private static void postRunnableToUiThread(final Object callback, final Runnable runnable) {
    	if(callback != null) {
	    	 if (callback instanceof Activity) {
	    	     ((Activity) callback).runOnUiThread(runnable);
	    	 } else if (callback instanceof SherlockListFragment) {
	    	     if (((SherlockListFragment) callback).getActivity() != null) {
	    	          ((SherlockListFragment) callback).getActivity().runOnUiThread(runnable);
	    	     }
	    	 } else if (callback instanceof DialogFragment) {
	    		 if (((DialogFragment) callback).getActivity() != null) {
	    	          ((DialogFragment) callback).getActivity().runOnUiThread(runnable);
	    	     } 
	    	 }
    	 }
     }


}

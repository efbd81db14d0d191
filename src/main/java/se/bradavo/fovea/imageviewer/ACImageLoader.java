/*
 * Downloads bitmaps from URLs one request at a time and hands each result to a target callback,
 * keeping a small in-memory map of finished bitmaps and a map of URLs that failed. load answers at
 * once from the map on a hit; otherwise it queues a Group, and loadNext starts a DownloadThread
 * only while _busy is false. The thread decodes the stream, then posts onLoad through a Handler
 * bound to the thread that created it, where the result is stored, the target is called, _busy is
 * cleared and loadNext takes the next Group. The queue and maps have no locking, and onLoad
 * changes them on that Handler's thread.
 */
package se.bradavo.fovea.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import se.bradavo.fovea.R;

public class ACImageLoader{
	private Context mContext;
	private static ACImageLoader 		_instance 			= null;
	/**
	 * True from the moment loadNext takes a Group until onLoad finishes with it, so at most one
	 * DownloadThread is started at a time.
	 */
	private boolean 					_busy;
	/**
	 * Holds URLs whose download failed while a missing bitmap was set; their _urlToBitmap entry
	 * holds that bitmap, yet targets are given null for them.
	 */
	private HashMap<String, Boolean> 	_failedImages;
	private HashMap<String, Bitmap> 	_urlToBitmap;
	private Queue<Group> 				_queue;
	private DownloadThread				_thread;
	/**
	 * Stored under failed URLs so later requests do not retry them; while it is null, failures are
	 * not recorded and the URL is downloaded again on the next request.
	 */
	private Bitmap						_missing;
	private View lastView;
	
	/**
	 * The first Context passed in is kept by the single instance for the rest of the process;
	 * contexts passed later are ignored.
	 */
	public static ACImageLoader getInstance(Context context) {
		if (_instance == null) {
			_instance = new ACImageLoader(context);
		}
		return _instance;
	}

	private ACImageLoader(Context context) {
		mContext			= context;
		_failedImages 		= new HashMap<String, Boolean>();
		_urlToBitmap 		= new HashMap<String, Bitmap>();
		_queue 				= new LinkedList<Group>();
		_busy 				= false;
	}

	public Bitmap get(String url) {
		return _urlToBitmap.get(url);
	}

	public void load(ACImageLoaderTarget target, String url, ACImageViewObject imageViewObject) {
		load(target, null, url, false, imageViewObject);
	}

	/**
	 * On a hit the target is called before this method returns; on a miss the given view's
	 * progress bar is shown and the request is queued, so the callback arrives later from onLoad.
	 */
	public void load(ACImageLoaderTarget target, View view, String url, boolean cache, ACImageViewObject imageViewObject) {
		lastView=view;
		if (_urlToBitmap.get(url) != null) {
			if (target != null) {
				// For a failed URL the stored entry is the missing bitmap, so the target gets null
				// instead of it.
				if (_failedImages.containsKey(url)) {
					target.didLoadImage(null, url);
				} else {
					target.didLoadImage(_urlToBitmap.get(url), url);
				}
			}
		} else {
			if(view != null ) {
				((ProgressBar) view.findViewById(R.id.progressbar)).setVisibility(View.VISIBLE);
			}
			queue(target, url, cache, imageViewObject);
		}
	}

	/**
	 * Drops one earlier pending request for the same target, or, when there is no target, for the
	 * same URL, so a reused target only gets its latest URL: queuing a then b for target T leaves
	 * only b waiting.
	 */
	public void queue(ACImageLoaderTarget target, String url, boolean cache, ACImageViewObject imageViewObject) {
		Iterator<Group> iterator = _queue.iterator();
		if (target != null) {
			while (iterator.hasNext()) {
				if (iterator.next().target == target) {
					iterator.remove();
					break;
				}
			}
		} else if (url != null) {
			while (iterator.hasNext()) {
				if (url.equals(iterator.next().url)) {
					iterator.remove();
					break;
				}
			}
		}
		_queue.add(new Group(target, url, null, cache,imageViewObject));
		loadNext();
	}

	/**
	 * Deletes only the files directly under the app cache directory; the in-memory bitmap map and
	 * the queue are left as they are.
	 */
	public void clearAllCache(Context context) {
		File[] cacheFiles = context.getCacheDir().listFiles();
		if (cacheFiles != null) {
			for (File file : cacheFiles) {
				file.delete();
			}
		}
	}

	public void clearQueue() {
		// Pending requests are dropped, but a download already running still finishes and calls
		// onLoad.
		_queue = null;
		_queue = new LinkedList<Group>();
	}

	public void clearCache() {
		_urlToBitmap = null;
		_urlToBitmap = new HashMap<String, Bitmap>();
	}

	/**
	 * After this, _busy stays true until the disconnected thread posts onLoad, which skips its
	 * Group because _thread is null and then starts the next queued request.
	 */
	public void cancel() {
		clearQueue();
		if (_thread != null) {
			_thread.disconnect();
			_thread = null;
		}
	}

	public void setMissingBitmap(Bitmap bitmap) {
		_missing = bitmap;
	}

	/**
	 * A queued URL may have been stored since it was queued, so the head is checked against the
	 * map first; such hits are answered at once and the method recurses to the next Group.
	 */
	private void loadNext() {
		Iterator<Group> iterator = _queue.iterator();
		if (_busy == false && iterator.hasNext()) {
			_busy = true;
			Group group = iterator.next();
			iterator.remove();
			if (_urlToBitmap.get(group.url) != null) {
				if (group.target != null) {
					if (_failedImages.containsKey(group.url)) {
						group.target.didLoadImage(null, group.url);
					} else {
						group.target.didLoadImage(_urlToBitmap.get(group.url), group.url);
					}
				}
				_busy = false;
				loadNext();
			} else {
				_thread = new DownloadThread(group);
				_thread.start();
			}
		}
	}

	/**
	 * Runs on the Handler's thread once the DownloadThread has finished, whether or not a bitmap
	 * was decoded.
	 */
	private void onLoad() {
		if (_thread != null) {
			Group group = _thread.group;
			if (group.bitmap != null) {
				// A URL that loads is no longer a failed one.
				_failedImages.remove(group.url);
				if (group.cache) {
					// Keep the in-memory cache small: drop everything once it grows past a few
					// bitmaps. The bitmaps may still be shown, so they are left to the garbage
					// collector, and the requests still queued stay queued.
					if (_urlToBitmap.size() > 3) {
						clearCache();
					}
					_urlToBitmap.put(group.url, group.bitmap);
				}
				
				// The target gets the downloaded bitmap whether or not it was cached.
				if (group.target != null) {
					group.target.didLoadImage(group.bitmap, group.url);
					// Assumes imageViewObject is non-null whenever the Group has a target.
					group.imageViewObject.hasLoadedImage=true;
				}
			} else if (_missing != null && group.target != null) {
				_failedImages.put(group.url, true);
				_urlToBitmap.put(group.url, _missing);
				group.target.didLoadImage(null, group.url);
				group.imageViewObject.hasLoadedImage=false;
			}
			
		}
		_thread = null;
		_busy = false;
		loadNext();
	}

	private class DownloadThread extends Thread {
		/**
		 * Created together with the thread object, so it is bound to the Looper of the thread
		 * calling loadNext, and onLoad runs there.
		 */
		final Handler threadHandler = new Handler();
		public Group group;
		private HttpURLConnection _conn;

		public DownloadThread(Group group) {
			this.group = group;
		}

		public void run() {
			InputStream ins = null;
			_conn = null;
			 try {
			 			_conn = (HttpURLConnection) new URL(group.url).openConnection();
			 			_conn.setDoInput(true);
			 			_conn.connect();
			 			ins = _conn.getInputStream();
			 			
			 			
			 			  int IMAGE_MAX_SIZE = 480;
			 	            int scale = 1;
			 	           
						
			 	           
			 	            	// Both sides are fixed numbers, so this branch is always taken and
			 	            	// scale is always 2: log(480/1280)/log(0.5) is about 1.415, which
			 	            	// rounds to 1, and 2^1 is 2, so every image is decoded at half its
			 	            	// width and height.
			 	            	if (600 > IMAGE_MAX_SIZE ||  800 > IMAGE_MAX_SIZE) {
			 	            		 scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE
			 	            	                / (double) Math.max(1024, 1280)) / Math.log(0.5)));
			 	            	}
			 	           
			 				BitmapFactory.Options options = new BitmapFactory.Options();
						    options.inSampleSize = scale;
						    
			 			// decodeStream returns null for data it cannot decode, and onLoad treats a
			 			// null bitmap as a failed download.
			 			group.bitmap = BitmapFactory.decodeStream(ins,null,options);
			 			
			 			ins.close();
			 			_conn.disconnect();
			 			ins = null;
			 			_conn = null;
			 } catch (Exception e) {
				 group.bitmap = null;
			 } catch (OutOfMemoryError e) {
			 } 
			 
			 // Only reached with an open stream when the try block failed before closing it.
			 if (ins != null) {
			 try {
			 ins.close();
			 } catch (Exception e) {
			 }
			 }
			 disconnect();
			 _conn = null;
			// Hands the Group back to the Handler's thread instead of calling onLoad from this
			// background thread.
			threadHandler.post(threadCallback);
		}
		public void disconnect() {
			if (_conn != null) {
				_conn.disconnect();
			}
		}

		final Runnable threadCallback = new Runnable() {
			public void run() {
				onLoad();
			}
		};
		
	}

	/**
	 * One pending request; bitmap is null when queued and is filled in by the DownloadThread.
	 */
	private class Group {
		public ACImageLoaderTarget target;
		public String url;
		public Bitmap bitmap;
		public boolean cache;
		public ACImageViewObject	imageViewObject;

		public Group(ACImageLoaderTarget target, String url, Bitmap bitmap,boolean cache,ACImageViewObject imageViewObject) {
			this.target = target;
			this.url = url;
			this.bitmap = bitmap;
			this.cache = cache;
			this.imageViewObject=imageViewObject;
		}
	}
}

/*
 * Shows a swipeable full-screen gallery of catalog images (grades, associated images or favorites)
 * with drag, pinch and button zoom, plus an options menu to mark favorites, email the image or
 * open an info screen. onActivityCreated picks the item list from the arguments bundle and
 * PixyDataStorage, attaches the ImageAdapter to the ACCustomGallery, and wires up the zoom
 * controls. The adapter inflates one ACImageViewObject per row, decodes its local image file, and
 * records views in imageViewObjects under the row's position. The touch handler and zoom buttons
 * change the matrix of the view stored under lastPosition, and releasing a drag more than a quarter
 * screen past an edge moves lastPosition and the gallery selection. onItemSelected keeps
 * currentPosition, which drives the menu, and the host activity must implement
 * UpdateActionBarTitleInterface.
 */
package se.bradavo.fovea.imageviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import se.bradavo.fovea.App;
import se.bradavo.fovea.R;
import se.bradavo.fovea.connection.PixyDataStorage;
import se.bradavo.fovea.connection.UpdateActionBarTitleInterface;
import se.bradavo.fovea.fragment.ImageViewerInfoFragment;
import se.bradavo.fovea.imageloader.ImageDownloader;
import se.bradavo.fovea.model.AssociatedImage;
import se.bradavo.fovea.model.Catalog;
import se.bradavo.fovea.model.Grade;

public class ACImageViewerFragment extends SherlockFragment implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
    /**
     * Bundle key under which onSaveInstanceState stores mContent and onCreateView reads it back.
     */
    private static final String KEY_CONTENT = "ACImageViewerFragment:Content";

    // Saved content, restored from the instance state
    private String mContent = "";

    // ACCustomGallery
    ACCustomGallery gallery;

    // ImageAdapter for gallery
    ImageAdapter imageAdapter;

    // Gallery objects list
    ArrayList<Object> imageObjects = new ArrayList<Object>();

    // Gallery objects image with url
    ArrayList<Object> imagesUrl = new ArrayList<Object>();

    // Zoom scale, reset whenever the selection changes
    float zoomScale = 1;

    // Timer used to re-enable panning after a selection change
    private Timer timer = new Timer();
    /**
     * Replaced on every selection change; it runs on the Timer's background thread, not the UI
     * thread, and only sets gallery.panEnabled.
     */
    private TimerTask timerTask;

    // Image download progress dialog
    ProgressDialog imageDownloadProgressDialog;

    // Image download thread
    Thread imageDownloadThread;

    /**
     * Set by casting the activity in onAttach and cleared in onDetach; the adapter checks it for
     * null before changing the action bar title.
     */
    private UpdateActionBarTitleInterface callback;

    // Init Handlers
    Handler imageDownloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message dismisses imageDownloadProgressDialog, so the dialog must have been
            // created before a message is sent to this handler.
            imageDownloadProgressDialog.dismiss();
        }
    };
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    // ACCustomGallery image view objects
    Hashtable<Integer, ACImageViewObject> imageViewObjects;
    /**
     * Download URLs whose bitmap arrived as null in didLoadImage are put here with the value true.
     */
    Hashtable<String, Boolean> failedImages;

    /**
     * Captured in onCreateOptionsMenu and stays null until the menu exists; getView sets the icon
     * of item index 1 through it, so both menu resources must keep the favorite action at index 1.
     */
    Menu mMenu;

    /**
     * These are the fragment's own arguments; the menu_about branch writes positions into this
     * same Bundle instance and hands it to the info fragment.
     */
    Bundle bundle;

    // Animation settings for zoom controls
    private static Animation mFadeIn;
    /**
     * Animations, zoomControls and mHandler are static, so every instance shares them, and each
     * onActivityCreated replaces them with the latest fragment's views.
     */
    private static Animation mFadeOut;
    private static final int ANIMATION_TIME = 400;
    // Zoom control variables
    static ZoomControls zoomControls;
    private static Handler mHandler = new Handler();
    /**
     * Milliseconds the zoom controls stay visible after the last touch or zoom-button tap.
     */
    private static final int DURATION = 3000;
    /**
     * currentPosition follows the gallery selection through onItemSelected and chooses the item
     * the menu acts on; lastPosition is the key of the zoomable view in imageViewObjects and is
     * moved by swipe paging in onTouch.
     */
    int currentPosition = 0;
    int lastPosition = 0;

    MotionEvent lastMotionEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container the fragment has no UI, so nothing is inflated and
        // onActivityCreated's findViewById calls rely on the layout being present in the activity.
        if (container == null) {
            // No container, so no view hierarchy is needed
            return null;
        }

        // Restore the saved content
        if (savedInstanceState != null) {
            // Only overwrites the empty default when the key was saved, so a missing key leaves
            // mContent as it was.
            if (savedInstanceState.containsKey(KEY_CONTENT)) {
                mContent = savedInstanceState.getString(KEY_CONTENT);
            }
        }

        // Inflate the layout
        View view = inflater.inflate(R.layout.fragment_imageviewer, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The instance is not kept across activity recreation, so all gallery state is rebuilt
        // here from the arguments each time.
        setRetainInstance(false);

        // Retrieve the intent bundle
        bundle = getArguments();

        // Fetch the image appearance objects from Pixy data storage
        imageObjects = new ArrayList<Object>();
        // The flags are checked in order: associatedImages wins over favorites, and grades are the
        // fallback. For example associatedImages=true, catalogId="c1", schoolPosition=2 loads the
        // associated images of the third school in catalog c1; an out-of-range schoolPosition
        // makes get throw.
        if (bundle.getBoolean("associatedImages")) {
            Catalog selectedCatalog = PixyDataStorage.getInstance().getCatalogWithId(bundle.getString("catalogId"));
            if (selectedCatalog != null) {
                // A null list or an unknown catalog id leaves imageObjects empty, so the gallery
                // shows no items.
                ArrayList<AssociatedImage> fetchedImages = selectedCatalog.getSchools().get(bundle.getInt("schoolPosition")).getAssociatedImages();
                if (fetchedImages != null) {
                    imageObjects.addAll(fetchedImages);
                }
            }

        } else if (bundle.getBoolean("favorites")) {
            // The returned list reference itself replaces the fresh list, so the adapter and menu
            // code work on that same list object.
            imageObjects = PixyDataStorage.getInstance().getFavorites();

        } else {
            // With no catalogId the list stays empty and getCount reports zero.
            if (bundle.getString("catalogId") != null) {
                Catalog selectedCatalog = PixyDataStorage.getInstance().getCatalogWithId(bundle.getString("catalogId"));
                if (selectedCatalog != null) {
                    ArrayList<Grade> fetchedImages = selectedCatalog.getSchools().get(bundle.getInt("schoolPosition")).getGrades();
                    if (fetchedImages != null)
                        imageObjects.addAll(fetchedImages);
                }
            }
        }

        // Initialize adapters etc
        gallery = (ACCustomGallery) getActivity().findViewById(R.id.gallery);
        // The adapter holds the same list reference as this fragment, so the menu code and the
        // adapter index the same items by position.
        imageAdapter = new ImageAdapter(getActivity(), imageObjects);
        gallery.setAdapter(imageAdapter);
        gallery.setOnItemSelectedListener(this);
        gallery.setOnTouchListener(this);
        // lastPosition is set to the same starting index, so the first row built is stored under
        // the item the gallery opened on.
        gallery.setSelection(bundle.getInt("position"));
        lastPosition = bundle.getInt("position");

        imageViewObjects = new Hashtable<Integer, ACImageViewObject>();
        failedImages = new Hashtable<String, Boolean>();

        // Both fades last ANIMATION_TIME (400 ms) and are played by showZoomControls and
        // hideZoomControls.
        mFadeIn = new AlphaAnimation(0.0f, 1.0f);
        mFadeIn.setDuration(ANIMATION_TIME);

        mFadeOut = new AlphaAnimation(1.0f, 0.0f);
        mFadeOut.setDuration(ANIMATION_TIME);

        // The controls start hidden and only appear after the first touch on the gallery, through
        // onTouch calling showZoomControls.
        zoomControls = (ZoomControls) getActivity().findViewById(R.id.zoomControls);
        zoomControls.setOnZoomInClickListener(onZoomInClickListener);
        zoomControls.setOnZoomOutClickListener(onZoomOutClickListener);
        zoomControls.setZoomSpeed(500);
        zoomControls.setVisibility(View.GONE);

        // Add options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException when the activity does not implement
        // UpdateActionBarTitleInterface, so the host activity must implement it.
        callback = (UpdateActionBarTitleInterface) activity;
    }

    public void onDetach() {
        super.onDetach();

        callback = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a rotation the view registered under lastPosition is re-centred for the new screen
        // size, and the menu is rebuilt for the current item.
        if (imageViewObjects.containsKey(lastPosition))
            if (imageViewObjects.get(lastPosition) != null)
                imageViewObjects.get(lastPosition).centerImage();

        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Posted by showZoomControls; it fades the shared controls out, hides them and drops any
     * further pending copy of itself.
     */
    private static Runnable hideZoomControls = new Runnable() {
        public void run() {
            zoomControls.startAnimation(mFadeOut);
            zoomControls.setVisibility(View.GONE);
            mHandler.removeCallbacks(hideZoomControls);
        }
    };

    /**
     * Each call restarts the 3000 ms countdown, so touches at 0 ms and 2000 ms keep the controls
     * up until 5000 ms; the fade-in only plays when the controls were not already visible, so
     * repeated touches do not restart it.
     */
    public void showZoomControls() {
        if (zoomControls.getVisibility() != View.VISIBLE) {
            zoomControls.startAnimation(mFadeIn);
        }
        zoomControls.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(hideZoomControls);
        mHandler.postDelayed(hideZoomControls, DURATION);
    }

    /**
     * Zooms the current view by 1.5 around the screen centre, clamped to its zoom range: with
     * imageScale 2 and maxZoom 2.5, 2*1.5=3 exceeds the limit, so scale becomes 1.25 and the
     * result is exactly 2.5. The click is ignored until the view has loaded its image.
     */
    protected OnClickListener onZoomInClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (imageViewObjects != null) {
                ACImageViewObject acImageViewObject = imageViewObjects.get(lastPosition);
                if (acImageViewObject != null) {
                    if (acImageViewObject.image != null) {
                        if (acImageViewObject.hasLoadedImage) {
                            acImageViewObject.matrix.getValues(acImageViewObject.matrixValues);
                            float imageScale = acImageViewObject.matrixValues[Matrix.MSCALE_X];
                            float scale = 1.5f;
                            if ((imageScale * scale) > acImageViewObject.maxZoom) {
                                scale = acImageViewObject.maxZoom / imageScale;
                            } else if ((imageScale * scale) < acImageViewObject.minZoom) {
                                scale = acImageViewObject.minZoom / imageScale;
                            }
                            acImageViewObject.matrix.postScale(scale, scale, acImageViewObject.screenWidth / 2, acImageViewObject.screenHeight / 2);
                            acImageViewObject.setImageMatrix(acImageViewObject.matrix);

                            // Dispatch a touch-up event to the gallery
                            MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
                            // Dispatching a View's touch event calls its OnTouchListener, so
                            // onTouch runs its ACTION_UP branch with a zero drag: the mode resets,
                            // the zoomed image is pulled back inside the view edges, and the zoom
                            // controls' hide timer restarts.
                            gallery.dispatchTouchEvent(event);
                        }
                    }
                }
            }
        }
    };

    /**
     * Zooms out by 0.668, which roughly undoes one zoom-in (1.5*0.668≈1.002); with imageScale 1.2
     * and minZoom 1, 1.2*0.668≈0.80 is below the minimum, so scale becomes 1/1.2≈0.833 and the
     * result is 1.
     */
    protected OnClickListener onZoomOutClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (imageViewObjects != null) {
                ACImageViewObject acImageViewObject = imageViewObjects.get(lastPosition);
                if (acImageViewObject != null) {
                    if (acImageViewObject.image != null) {
                        if (acImageViewObject.hasLoadedImage) {
                            acImageViewObject.matrix.getValues(acImageViewObject.matrixValues);
                            float imageScale = acImageViewObject.matrixValues[Matrix.MSCALE_X];
                            float scale = 0.668f;
                            if ((imageScale * scale) > acImageViewObject.maxZoom) {
                                scale = acImageViewObject.maxZoom / imageScale;
                            } else if ((imageScale * scale) < acImageViewObject.minZoom) {
                                scale = acImageViewObject.minZoom / imageScale;
                            }
                            acImageViewObject.matrix.postScale(scale, scale, acImageViewObject.screenWidth / 2, acImageViewObject.screenHeight / 2);
                            acImageViewObject.setImageMatrix(acImageViewObject.matrix);

                            // Dispatch a touch-up event to the gallery
                            MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
                            gallery.dispatchTouchEvent(event);
                        }
                    }
                }
            }
        }
    };

    /**
     * Builds one gallery row per item in imageObjects and registers its ACImageViewObject in the
     * fragment's imageViewObjects, keeping that cache to at most three entries.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;
        LayoutInflater layoutInflater;
        ArrayList<Object> imageObjects;
        private final ImageDownloader imageDownloader = new ImageDownloader();

        /**
         * Set by onItemSelected (DIRECTION_RIGHT when the new position is higher) and used only to
         * choose which cached view to evict.
         */
        private int direction = DIRECTION_LEFT;
        public static final int DIRECTION_LEFT = 0;
        public static final int DIRECTION_RIGHT = 1;

        public ImageAdapter(Context c, ArrayList<Object> _imageObjects) {
            context = c;
            imageObjects = _imageObjects;
        }

        public void setDirection(int _direction) {
            direction = _direction;
        }

        /**
         * A null list counts as zero items.
         */
        public int getCount() {
            return imageObjects != null ? imageObjects.size() : 0;
        }

        /**
         * Returns the cached image view stored under that key in imageViewObjects, not the data
         * object, and null when that key is not cached.
         */
        public ACImageViewObject getItem(int position) {
            return imageViewObjects.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Every call inflates a new row and ignores convertView, so each call yields a fresh
         * ACImageViewObject that is registered under the row's own position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View row = layoutInflater.inflate(R.layout.fragment_imageviewer_item, null);

            // Set up the image viewer image view
            ACImageViewObject imageViewObject = (ACImageViewObject) row
                    .findViewById(R.id.image_view);

            // Keep the image view object for its position
            imageViewObjects.put(position, imageViewObject);

            // Keep at most three image view objects by dropping the most distant one
            if (imageViewObjects.size() > 3) {
                // With more than three keys, the extreme key in the direction away from travel is
                // found: moving right starts from MAX_VALUE and keeps the smallest key, moving
                // left starts from MIN_VALUE and keeps the largest. For example keys {2,3,4,5}
                // moving right evict 2.
                Integer distantObjectKey = direction == DIRECTION_RIGHT ? Integer.MAX_VALUE : Integer.MIN_VALUE;
                for (Integer key : imageViewObjects.keySet()) {
                    switch (direction) {
                        case DIRECTION_LEFT:
                            if (key > distantObjectKey) {
                                distantObjectKey = key;
                            }
                            break;

                        case DIRECTION_RIGHT:
                            if (key < distantObjectKey) {
                                distantObjectKey = key;
                            }
                            break;

                        default:
                            break;
                    }
                }

                // Exactly one entry is dropped per call, which is enough because each call adds at
                // most one new key.
                imageViewObjects.remove(distantObjectKey);
            }

            // The tag lets the refresh loop below and didLoadImage get the ACImageViewObject back
            // from a gallery child view.
            row.setTag(imageViewObject);

            // Image loading and the title and icon updates are skipped when the view already holds
            // a bitmap or there is no list.
            if (imageViewObject.image == null && imageObjects != null) {
                // Fetch the image object
                Object object = imageObjects.get(position);
                // The exact-class comparison means subclasses of Grade or AssociatedImage match
                // neither branch and get no image.
                if (object.getClass() == Grade.class) {
                    Grade grade = (Grade) object;

                    // Update the actionbar menu item state
                    if (mMenu != null && callback != null && position == gallery.getSelectedItemPosition()) {
                        // The title and favorite icon follow the selected row, not a neighbour
                        // built beside it, once both the menu and the callback exist.
                        callback.updateActionBarTitle(grade.getTitle());
                        if (grade.isFavorite()) {
                            mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_selected_new));
                        } else {
                            mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_new));
                        }
                    }

                    // A null or empty path leaves the view without a bitmap; otherwise the file is
                    // decoded synchronously on the UI thread.
                    if (grade.getImageFilePath() != null) {
                        if (!grade.getImageFilePath().equals(""))
                            imageViewObject.setBitmapImage(BitmapFactory.decodeFile(grade.getImageFilePath()));
                    }

                } else if (object.getClass() == AssociatedImage.class) {
                    AssociatedImage image = (AssociatedImage) object;

                    // Update the actionbar menu item state
                    if (mMenu != null && callback != null && position == gallery.getSelectedItemPosition()) {
                        // Associated images all share one fixed title string instead of a per-item
                        // title.
                        callback.updateActionBarTitle(getActivity().getText(R.string.associated_images).toString());
                        if (image.isFavorite()) {
                            mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_selected_new));
                        } else {
                            mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_new));
                        }
                    }

                    if (image.getImageFilePath() != null) {
                        if (!image.getImageFilePath().equals(""))
                            imageViewObject.setBitmapImage(BitmapFactory.decodeFile(image.getImageFilePath()));
                    }
                }

                // Update the gallery's view of this row's position, when it already shows one
                int count = gallery.getChildCount();
                // Only the child at this row's position takes its bitmap; it is marked as loaded
                // so zooming is allowed, its progress bar is hidden, it is registered under that
                // position, as the view on screen, and re-centred. Neighbouring children keep
                // their own images.
                for (int i = 0; i < count; i++) {
                    try {
                        View view = gallery.getChildAt(i);

                        // Find the progress indicator
                        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

                        if (view.getTag() != null) {
                            ACImageViewObject imageObjectView = (ACImageViewObject) view.getTag();

                            if (imageObjectView != null && gallery.getPositionForView(view) == position) {
                                imageObjectView.setBitmapImage(imageViewObject.image);
                                // hasLoadedImage gates the zoom buttons and pinch zoom, so it must
                                // be set whenever a bitmap is placed.
                                imageObjectView.hasLoadedImage = true;
                                // Hide the progress indicator
                                if (progressBar != null) progressBar.setVisibility(View.GONE);

                                // Keep the image view object for its position
                                imageViewObjects.put(position, imageObjectView);
                                // Make sure that we re-center our image
                                imageObjectView.centerImage();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception, such as a child whose tag is not an ACImageViewObject,
                        // stops the loop, leaving the remaining children untouched.
                        break;
                    }
                }
            }

            return row;
        }
    }

    /**
     * Finds the first tagged gallery child whose imageUrl equals the given URL, shows the bitmap,
     * or records the URL in failedImages when the bitmap is null, hides the progress bar either
     * way, re-registers the view under lastPosition and re-centres it. A null URL or no matching
     * child changes nothing.
     */
    public void didLoadImage(Bitmap image, String imageUrl) {
        // Update the visible image view showing the given url
        int count = gallery.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                View view = gallery.getChildAt(i);

                // Find the progress indicator
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

                if (view.getTag() != null) {
                    ACImageViewObject imageObjectView = (ACImageViewObject) view.getTag();

                    if (imageUrl != null)
                        if (imageUrl.equals(imageObjectView.imageUrl)) {
                            if (image != null) {
                                // Set photo loaded
                                imageObjectView.setBitmapImage(image);
                                imageObjectView.hasLoadedImage = true;

                            } else {
                                failedImages.put(imageUrl, true);
                            }

                            // Hide the progress indicator
                            if (progressBar != null) progressBar.setVisibility(View.GONE);

                            // Make sure the downloaded image is saved
                            imageViewObjects.put(lastPosition, imageObjectView);
                            // Make sure that we re-center our image
                            imageObjectView.centerImage();
                            // Only the first matching child is updated; later children with the
                            // same URL are left as they are.
                            return;
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Direction comes from comparing against the previous selection: 3→4 is right, 4→3 is left,
     * and a repeat of the same position also counts as left.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Update the current position
        if (position > currentPosition)
            imageAdapter.setDirection(ImageAdapter.DIRECTION_RIGHT);
        else
            imageAdapter.setDirection(ImageAdapter.DIRECTION_LEFT);
        // currentPosition is what onCreateOptionsMenu and onOptionsItemSelected use to choose the
        // item, so it must be updated before the menu is invalidated below.
        currentPosition = position;

        // Set and reset the zoom scale whenever the image selection in the gallery is changed.
        zoomScale = 1;

        // Re-enable panning of the gallery after 200 milliseconds
        timerTask = new TimerTask() {

            @Override
            public void run() {
                gallery.panEnabled = true;
            }
        };
        // Each selection schedules a new 200 ms task without cancelling earlier ones; they all
        // only set panEnabled to true.
        timer.schedule(timerTask, 200);

        // Makes the menu rebuild through onCreateOptionsMenu for the newly selected item.
        getActivity().supportInvalidateOptionsMenu();
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Returning true consumes every event, so the gallery's own scrolling does not run; paging
     * happens only through the setSelection calls in the ACTION_UP branch. Gestures act only on
     * the view registered under lastPosition that already holds a bitmap.
     */
    public boolean onTouch(View v, MotionEvent rawEvent) {
        showZoomControls();

        if (imageViewObjects.containsKey(lastPosition)) {
            if (imageViewObjects.get(lastPosition) != null) {
                ACImageViewObject acImageViewObject = imageViewObjects.get(lastPosition);
                if (acImageViewObject != null && acImageViewObject.image != null) {
                    // ACWrapMotionEvent.wrap provides the pointer count and the event coordinates
                    // used by the gesture code below.
                    ACWrapMotionEvent event = ACWrapMotionEvent.wrap(rawEvent);
                    // Handle the touch events
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        // Snapshots the matrix and the touch point, so later moves are measured
                        // from this state and not added step by step.
                        case MotionEvent.ACTION_DOWN:

                            acImageViewObject.savedMatrix.set(acImageViewObject.matrix);
                            acImageViewObject.start.set(event.getX(), event.getY());
                            // Drag mode
                            acImageViewObject.mode = ACImageViewObject.DRAG;

                            break;

                        case MotionEvent.ACTION_POINTER_DOWN:

                            // A second finger starts zoom mode only when spacing(event) exceeds
                            // 10, so fingers placed almost together are ignored; mid becomes the
                            // pivot for scaling.
                            if (event.getPointerCount() > 1) {

                                acImageViewObject.oldDist = acImageViewObject.spacing(event);
                                if (acImageViewObject.oldDist > 10f) {
                                    acImageViewObject.savedMatrix.set(acImageViewObject.matrix);
                                    acImageViewObject.midPoint(acImageViewObject.mid, event);
                                    // Zoom mode
                                    acImageViewObject.mode = ACImageViewObject.ZOOM;
                                }
                            }

                            break;

                        case MotionEvent.ACTION_MOVE:

                            // Drag mode rebuilds the matrix from savedMatrix on every move, so dx
                            // and dy are the total offset since ACTION_DOWN, and the scaled size
                            // is width and height times the matrix's x scale.
                            if (acImageViewObject.mode == ACImageViewObject.DRAG) {
                                acImageViewObject.matrix.set(acImageViewObject.savedMatrix);
                                acImageViewObject.matrix.getValues(acImageViewObject.matrixValues);
                                float currentY = acImageViewObject.matrixValues[Matrix.MTRANS_Y];
                                float currentX = acImageViewObject.matrixValues[Matrix.MTRANS_X];
                                float scale = acImageViewObject.matrixValues[Matrix.MSCALE_X];
                                acImageViewObject.currentHeight = acImageViewObject.height * scale;
                                acImageViewObject.currentWidth = acImageViewObject.width * scale;
                                float dx = event.getX() - acImageViewObject.start.x; // +- pan left/right
                                float dy = event.getY() - acImageViewObject.start.y; // +- pan down/up
                                float dxN = dx + currentX; // new x position dx + current x position
                                float dyN = dy + currentY; // new y position

                                RectF drawingRect = new RectF(dxN, dyN, dxN + acImageViewObject.currentWidth, dyN + acImageViewObject.currentHeight);

                                // These differences give how far the dragged image would leave the
                                // view: with the view spanning y 0–800 and the image y 100–1100,
                                // the bottom gives -300 and the top -100, so diffBottom=-100 and
                                // dy is reduced by 100 to put the image top at the view top.
                                float diffTop = Math.min((acImageViewObject.viewRect.bottom - drawingRect.bottom), (acImageViewObject.viewRect.top - drawingRect.top));
                                float diffBottom = Math.max((acImageViewObject.viewRect.bottom - drawingRect.bottom), (acImageViewObject.viewRect.top - drawingRect.top));
                                float diffLeft = Math.min((acImageViewObject.viewRect.left - drawingRect.left), (acImageViewObject.viewRect.right - drawingRect.right));
                                float diffRight = Math.max((acImageViewObject.viewRect.left - drawingRect.left), (acImageViewObject.viewRect.right - drawingRect.right));

                                // Handle edge cases
                                if (diffTop > 0) dy = dy + diffTop;
                                if (diffBottom < 0) dy = dy + diffBottom;
                                // Horizontal correction while dragging only applies past a full
                                // screen width of overshoot, so the image can be pulled well past
                                // its side edges; the release branch then clamps it at 0 and
                                // decides whether to page.
                                if (diffLeft > acImageViewObject.screenWidth) dx = dx + diffLeft;
                                if (diffRight < -acImageViewObject.screenWidth) dx = dx + diffRight;

                                acImageViewObject.matrix.postTranslate(dx, dy);

                            } else if (acImageViewObject.mode == ACImageViewObject.ZOOM && acImageViewObject.hasLoadedImage) {
                                float newDist = acImageViewObject.spacing(event);
                                if (newDist > 10f) {
                                    acImageViewObject.matrix.set(acImageViewObject.savedMatrix);
                                    float scale = newDist / acImageViewObject.oldDist;
                                    acImageViewObject.matrix.getValues(acImageViewObject.matrixValues);
                                    float currentScale = acImageViewObject.matrixValues[Matrix.MSCALE_X];

                                    if ((currentScale * scale) > acImageViewObject.maxZoom) {
                                        scale = acImageViewObject.maxZoom / currentScale;
                                    } else if ((currentScale * scale) < acImageViewObject.minZoom) {
                                        scale = acImageViewObject.minZoom / currentScale;
                                    }
                                    acImageViewObject.matrix.postScale(scale, scale, acImageViewObject.mid.x, acImageViewObject.mid.y);
                                }
                            }

                            break;

                        case MotionEvent.ACTION_UP:
                        // Lifting any finger ends both drag and zoom; savedMatrix and start are
                        // reset to the current state first, so dx and dy below are zero and the
                        // block only measures where the image now sits.
                        case MotionEvent.ACTION_POINTER_UP:

                            // No mode
                            acImageViewObject.mode = ACImageViewObject.NONE;
                            acImageViewObject.savedMatrix.set(acImageViewObject.matrix);
                            acImageViewObject.start.set(event.getX(), event.getY());

                            // Clamp the image to the view and page the gallery when pulled past a quarter of the screen
                            {
                                // The same edge differences as in dragging, but both horizontal
                                // and vertical overshoot are now clamped at zero.
                                acImageViewObject.matrix.set(acImageViewObject.savedMatrix);
                                acImageViewObject.matrix.getValues(acImageViewObject.matrixValues);
                                float currentY = acImageViewObject.matrixValues[Matrix.MTRANS_Y];
                                float currentX = acImageViewObject.matrixValues[Matrix.MTRANS_X];
                                float scale = acImageViewObject.matrixValues[Matrix.MSCALE_X];
                                acImageViewObject.currentHeight = acImageViewObject.height * scale;
                                acImageViewObject.currentWidth = acImageViewObject.width * scale;
                                float dx = event.getX() - acImageViewObject.start.x; // +- pan left/right
                                float dy = event.getY() - acImageViewObject.start.y; // +- pan down/up
                                float dxN = dx + currentX; // new x position dx + current x position
                                float dyN = dy + currentY; // new y position

                                RectF drawingRect = new RectF(dxN, dyN, dxN + acImageViewObject.currentWidth, dyN + acImageViewObject.currentHeight);

                                float diffTop = Math.min((acImageViewObject.viewRect.bottom - drawingRect.bottom), (acImageViewObject.viewRect.top - drawingRect.top));
                                float diffBottom = Math.max((acImageViewObject.viewRect.bottom - drawingRect.bottom), (acImageViewObject.viewRect.top - drawingRect.top));
                                float diffLeft = Math.min((acImageViewObject.viewRect.left - drawingRect.left), (acImageViewObject.viewRect.right - drawingRect.right));
                                float diffRight = Math.max((acImageViewObject.viewRect.left - drawingRect.left), (acImageViewObject.viewRect.right - drawingRect.right));

                                // Handle edge cases
                                if (diffTop > 0) dy = dy + diffTop;
                                if (diffBottom < 0) dy = dy + diffBottom;
                                if (diffLeft > 0) dx = dx + diffLeft;
                                if (diffRight < 0) dx = dx + diffRight;

                                // Paging happens when the image is pulled more than a quarter
                                // screen past a side: with screenWidth 480 the limit is 120, so a
                                // 1000-wide image spanning x -700 to 300 gives diffLeft=180 and
                                // selects the next item. It only runs while gallery.panEnabled is
                                // true, and never past the first or last item.
                                if (gallery.panEnabled) {
                                    if (diffLeft > (acImageViewObject.screenWidth / 4)) {
                                        if ((lastPosition + 1) < imageAdapter.getCount()) {
                                            gallery.panEnabled = true;
                                            // lastPosition moves before setSelection, so rows
                                            // built for the new selection are stored under the new
                                            // index that the gesture code reads.
                                            lastPosition++;
                                            gallery.setSelection(lastPosition, true);
                                        }
                                    } else if (diffRight < -(acImageViewObject.screenWidth / 4)) {
                                        if ((lastPosition - 1) >= 0) {
                                            gallery.panEnabled = true;
                                            lastPosition--;
                                            gallery.setSelection(lastPosition, true);
                                        }
                                    }
                                }
                                // The clamp translation is applied to the image that was dragged,
                                // even when the gallery has just moved on.
                                acImageViewObject.matrix.postTranslate(dx, dy);
                            }

                            break;
                    }

                    // Send the matrix to the ACImageViewObject specific to this object
                    acImageViewObject.setImageMatrix(acImageViewObject.matrix);
                }
            }
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Save this instance of the menu so that we can access it after creation
        mMenu = menu;
        // Clearing first stops items from piling up, because supportInvalidateOptionsMenu calls
        // this method again on every selection change and rotation.
        mMenu.clear();

        // Add the appropriate menu based on the current menu item
        if (imageObjects != null) {
            if (imageObjects.size() > currentPosition) {
                Object object = imageObjects.get(currentPosition);
                if (object != null) {
                    if (object.getClass() == Grade.class) {
                        // Create the menu from the xml resource
                        inflater.inflate(R.menu.imageviewer_menu, menu);

                        Grade grade = (Grade) imageObjects.get(currentPosition);
                        // The menu follows the selected item, and so does the title.
                        if (callback != null) {
                            callback.updateActionBarTitle(grade.getTitle());
                        }
                        if (grade.isFavorite()) {
                            mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_selected_new));
                        } else {
                            mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_new));
                        }
                        // Hide the item if text string is empty
                        if (grade.getStudentListInfoText().equals("")) {
                            mMenu.getItem(2).setVisible(false);
                        } else {
                            mMenu.getItem(2).setVisible(true);
                        }

                    } else if (object.getClass() == AssociatedImage.class) {
                        // Create the menu from the xml resource
                        inflater.inflate(R.menu.imageviewer_associated_image_menu, menu);

                        AssociatedImage image = (AssociatedImage) imageObjects.get(currentPosition);
                        if (callback != null) {
                            callback.updateActionBarTitle(getActivity().getText(R.string.associated_images).toString());
                        }
                        if (image.isFavorite()) {
                            mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_selected_new));
                        } else {
                            mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_new));
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts on the item at currentPosition; any item id, including unknown ones, returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_favorite:
                if (imageObjects != null) {
                    Object object = imageObjects.get(currentPosition);
                    // Favorite toggling flips the item's flag, swaps the icon and shows a toast,
                    // then writes all catalogs to disk so the flag persists.
                    if (object.getClass() == Grade.class) {
                        Grade grade = (Grade) object;
                        if (!grade.isFavorite()) {
                            item.setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_selected_new));
                            grade.setFavorite(true);
                            Toast.makeText(getActivity(), R.string.favorite_toast_true, Toast.LENGTH_SHORT).show();
                        } else {
                            item.setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_new));
                            grade.setFavorite(false);
                            Toast.makeText(getActivity(), R.string.favorite_toast_false, Toast.LENGTH_SHORT).show();
                        }
                        // All of App.catalogs() is written, not just the changed item, so the
                        // change is saved together with the catalog it belongs to.
                        PixyDataStorage.writeCatalogsToDisk(getActivity(), App.catalogs());
                    } else if (object.getClass() == AssociatedImage.class) {
                        AssociatedImage image = (AssociatedImage) object;
                        if (!image.isFavorite()) {
                            item.setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_selected_new));
                            image.setFavorite(true);
                            Toast.makeText(getActivity(), R.string.favorite_toast_true, Toast.LENGTH_SHORT).show();
                        } else {
                            item.setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_new));
                            image.setFavorite(false);
                            Toast.makeText(getActivity(), R.string.favorite_toast_false, Toast.LENGTH_SHORT).show();
                        }
                        PixyDataStorage.writeCatalogsToDisk(getActivity(), App.catalogs());
                    }
                }
                break;

            case R.id.menu_email:
                if (imageObjects != null) {
                    Object object = imageObjects.get(currentPosition);
                    if (object.getClass() == Grade.class) {

                        Grade grade = (Grade) object;

                        //Open email client
                        Intent emailIntent = new Intent(
                                android.content.Intent.ACTION_SEND_MULTIPLE);
                        // The later setType call replaces the earlier one, so the intent carries
                        // application/octet-stream.
                        emailIntent.setType("text/plain");
                        emailIntent.setType("application/octet-stream");
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                getActivity().getText(R.string.email_intent_subject));

                        //convert from paths to Android friendly Parcelable Uri's
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        // A single file path becomes one file Uri in the EXTRA_STREAM list that
                        // ACTION_SEND_MULTIPLE expects.
                        String[] toBeMailedFilePaths = {grade.getImageFilePath()};
                        for (String file : toBeMailedFilePaths) {
                            File fileIn = new File(file);
                            Uri u = Uri.fromFile(fileIn);
                            uris.add(u);
                        }
                        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        emailIntent.putExtra(Intent.ACTION_VIEW, "test/");
                        // For grades the body is the student list text converted from HTML; for
                        // associated images the body is left empty.
                        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(grade.getStudentListInfoText()));
                        // The chooser lets the user pick any app that handles the share intent,
                        // not only email clients.
                        getActivity().startActivity(Intent.createChooser(emailIntent, "Dela katalogbild"));
                    } else if (object.getClass() == AssociatedImage.class) {

                        AssociatedImage image = (AssociatedImage) object;

                        //Open email client
                        Intent emailIntent = new Intent(
                                android.content.Intent.ACTION_SEND_MULTIPLE);
                        emailIntent.setType("text/plain");
                        emailIntent.setType("application/octet-stream");
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                getActivity().getText(R.string.email_intent_subject));

                        //convert from paths to Android friendly Parcelable Uri's
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        String[] toBeMailedFilePaths = {image.getImageFilePath()};
                        for (String file : toBeMailedFilePaths) {
                            File fileIn = new File(file);
                            Uri u = Uri.fromFile(fileIn);
                            uris.add(u);
                        }
                        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        emailIntent.putExtra(Intent.ACTION_VIEW, "test/");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        getActivity().startActivity(Intent.createChooser(emailIntent, "Dela katalogbild"));
                    }
                }
                break;

            // Writes currentPosition under both keys into this fragment's own arguments Bundle,
            // which the info fragment also receives, so when this fragment's view is rebuilt after
            // back navigation the gallery reopens on the same item.
            case R.id.menu_about:
                // Change the current fragment
                bundle.putInt("position", currentPosition);
                bundle.putInt("imageviewer_position", currentPosition);
                Fragment newFragment = new ImageViewerInfoFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                newFragment.setArguments(bundle);

                // Replace whatever is in the fragment_container view with this fragment,
                // and add the transaction to the back stack
                transaction.replace(R.id.image_viewer_main_frame, newFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Adding to the back stack lets the back button return to this gallery instead of
                // leaving the activity.
                transaction.addToBackStack(null);

                // Commit the transaction
                transaction.commit();

                break;
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only mContent is saved; the gallery position and zoom state are not part of the saved
        // state.
        outState.putString(KEY_CONTENT, mContent);

    }

}

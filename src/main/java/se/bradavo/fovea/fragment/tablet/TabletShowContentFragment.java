/*
 * Shows the tablet slideshow of school images, where each image is either a Grade or an
 * AssociatedImage, and the favorites list can mix both. It supports swiping, pinch and button
 * zoom, a student text overlay, favorite toggling, sharing by email and fullscreen. One of the
 * three updateContent methods fills imageObjects, hands the list to ImageAdapter and selects a
 * gallery position. getView then inflates item views, decodes bitmaps from file and caches each
 * ACImageViewObject in imageViewObjects under lastPosition, which is the key onTouch and the zoom
 * buttons use. currentPosition, set by the selection callback, instead decides the menu and the
 * item that menu actions change. onAttach must run first, then prepareContentTablet, because the
 * update methods use the gallery, adapter and maps it creates.
 */
package se.bradavo.fovea.fragment.tablet;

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
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import se.bradavo.fovea.App;
import se.bradavo.fovea.R;
import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.connection.PixyDataStorage;
import se.bradavo.fovea.connection.UpdateActionBarTitleInterface;
import se.bradavo.fovea.fragment.InfoFragment;
import se.bradavo.fovea.fragment.TitlesFragment;
import se.bradavo.fovea.imageviewer.ACCustomGallery;
import se.bradavo.fovea.imageviewer.ACImageViewObject;
import se.bradavo.fovea.imageviewer.ACWrapMotionEvent;
import se.bradavo.fovea.model.AssociatedImage;
import se.bradavo.fovea.model.Grade;
import se.bradavo.fovea.model.School;

/**
 * Fragment som håller i visning av bild, bildspelet.
 * 
 */
public class TabletShowContentFragment extends SherlockFragment implements AdapterView.OnItemSelectedListener, View.OnTouchListener{
	/**
	 * Length in milliseconds of the fade in and fade out of the zoom controls.
	 */
	private static final int ANIMATION_TIME = 400;
	/**
	 * Bundle key used to save and restore mContent.
	 */
	private static final String KEY_CONTENT = "ACImageViewerFragment:Content";
	/**
	 * Milliseconds the zoom controls stay visible after the last touch before hideZoomControls
	 * runs.
	 */
	private static final int DURATION = 3000;

	/**
	 * Static so that the static hideZoomControls runnable can cancel itself on it; every fragment
	 * instance shares this one handler.
	 */
	private static Handler mHandler = new Handler();

	View contentImages;
	FrameLayout layout;
	View studentInfoLayout;
	View information;
	RelativeLayout nameButton;
	private School school;
	/**
	 * Position of the item the gallery was opened at. It is saved in the bundle and passed back to
	 * an update method on restore.
	 */
	private int index;

	/**
	 * Looked up in the activity's view tree, not the fragment's, so the activity layout must
	 * contain R.id.gallery.
	 */
	ACCustomGallery gallery;
	ImageAdapter imageAdapter;
	/**
	 * Only round-tripped through the bundle under KEY_CONTENT; nothing else reads it.
	 */
	private String mContent = "";
	ProgressDialog imageDownloadProgressDialog;
	/**
	 * True while the action bar and window decor are shown. getView copies it into isOnFullscreen
	 * and toggleVisibleTitles uses it to show or hide the title list.
	 */
	private boolean mSystemUiVisible = true;
	public boolean showStudentInformation;
	/**
	 * True while the info fragment replaces the image area; showInformation flips it and the
	 * update methods clear it.
	 */
	public boolean informationIsVisible;
	/**
	 * Holds Grade and AssociatedImage instances. Code tests them with exact getClass()
	 * comparisons, so a subclass of either matches neither branch.
	 */
	ArrayList<Object> imageObjects = new ArrayList<Object>();
	ArrayList<Object> imagesUrl = new ArrayList<Object>();
	boolean fromAssociated = false;
	boolean fromFavorite = false;
	/**
	 * Reset to 1 whenever a new gallery item is selected.
	 */
	float zoomScale = 1f;
	/**
	 * Static so hideZoomControls can use them; prepareContentTablet replaces them each time it
	 * runs.
	 */
	private static Animation mFadeIn;
	private static Animation mFadeOut;
	/**
	 * Static for the same reason as the animations; it always refers to the controls found by the
	 * latest prepareContentTablet.
	 */
	static ZoomControls zoomControls;
	public TextView studentListInfoTextBack;
	public TextView studentListInfoTextFront;
	public TextView studentListInfoTextMiddle;
	public TextView studentListInfoTextMissing;
	public LinearLayout studentListInfoTextBackLayout;
	public LinearLayout studentListInfoTextFrontLayout;
	public LinearLayout studentListInfoTextMiddleLayout;
	public LinearLayout studentListInfoTextMissingLayout;
	private TimerTask timerTask;
	/**
	 * Runs the task that turns gallery panning back on 200 ms after each selection.
	 */
	private Timer timer = new Timer();
	/**
	 * Cache of image views keyed by gallery position. getView keeps at most three entries, and
	 * onTouch, the zoom buttons and onConfigurationChanged act on the entry under lastPosition.
	 */
	Hashtable<Integer, ACImageViewObject> imageViewObjects;
	/**
	 * URLs for which didLoadImage received a null bitmap, each mapped to true.
	 */
	Hashtable<String, Boolean> failedImages;

	/**
	 * Cast from the host activity in onAttach and cleared in onDetach, so title updates are
	 * guarded by null checks in several places.
	 */
	private UpdateActionBarTitleInterface callback;
	public RefreshFavorites mRefreshFavoriteListener;
	/**
	 * Last menu built by createOptionsMenuTablet. getView updates the favorite icon of its item 1
	 * when a new item is shown.
	 */
	Menu mMenu;
	public SwitchSelectedImage mListener;
	Thread imageDownloadThread;

	/**
	 * Any message closes the download progress dialog, so the dialog must already exist when a
	 * message arrives.
	 */
	Handler imageDownloadHandler = new Handler(){
		public void handleMessage(Message msg) {
			imageDownloadProgressDialog.dismiss();
		}
	};

	/**
	 * Messages sent to this handler are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	/**
	 * Position reported by onItemSelected. The menu layout, favorite toggling and sharing all act
	 * on the item at this index.
	 */
	int currentPosition = 0;
	/**
	 * Position the touch code treats as current. The update methods, swipe handling in onTouch and
	 * onItemSelected set it, and it is the key for imageViewObjects.
	 */
	int lastPosition = 0;

	/**
	 * Set for a short time during restore so the info panel can be reopened after the update
	 * method has hidden it.
	 */
	boolean shouldShowInfo = false;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restores mContent before the view is built; a null bundle means a fresh start.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
		// attachToRoot is false, so the frame layout is returned to the framework and also kept
		// for the lookups in prepareContentTablet.
		layout = (FrameLayout) inflater.inflate(R.layout.fragment_imageviewer, container, false);
		return layout;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment is not retained across configuration changes; its state returns only
		// through the bundle handled in savedInstance.
		setRetainInstance(false);
		// On other devices prepareContentTablet never runs, so the view fields, adapter and maps
		// stay null.
		if(App.getInstance().isOnTablet())
			prepareContentTablet(savedInstanceState);
	}

	/**
	 * Förbereder View:n
	 */
	public void prepareContentTablet(Bundle savedInstanceState){
		// Image area that showInformation swaps with the info fragment.
		contentImages = layout.findViewById(R.id.content_images);

		InfoFragment infofrag = new InfoFragment();
		FragmentManager fragmanager = getSherlockActivity().getSupportFragmentManager();
		// Puts a new InfoFragment into the info_frag container in place of any earlier one, such as
		// the one restored after the activity is recreated.
		fragmanager.beginTransaction().replace(R.id.info_frag, infofrag).commit();
		information = layout.findViewById(R.id.info_frag);

		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// inflate with a root and no attach flag attaches to that root and returns the root
		// itself, so the lookups below search the whole frame layout.
		View studentInfoView = inflater.inflate(R.layout.student_list_info_text, layout);
		studentInfoLayout = studentInfoView.findViewById(R.id.student_list_information_layout);
		studentListInfoTextBack = (TextView) studentInfoView.findViewById(R.id.student_list_information_back);
		studentListInfoTextMiddle  = (TextView) studentInfoView.findViewById(R.id.student_list_information_middle);
		studentListInfoTextFront  = (TextView) studentInfoView.findViewById(R.id.student_list_information_front);
		studentListInfoTextMissing  = (TextView) studentInfoView.findViewById(R.id.student_list_information_missing);
		studentListInfoTextBackLayout  = (LinearLayout) studentInfoView.findViewById(R.id.student_list_information_back_layout);
		studentListInfoTextMiddleLayout  = (LinearLayout) studentInfoView.findViewById(R.id.student_list_information_middle_layout);
		studentListInfoTextFrontLayout  = (LinearLayout) studentInfoView.findViewById(R.id.student_list_information_front_layout);
		studentListInfoTextMissingLayout  = (LinearLayout) studentInfoView.findViewById(R.id.student_list_information_missing_layout);

		// The student text overlay starts hidden; the name button and the about menu item toggle
		// it.
		studentInfoLayout.setVisibility(View.GONE);
		showStudentInformation = false;

		TextView fullScreen = (TextView)layout.findViewById(R.id.fullscreen_textView);
		// Makes the system UI visible if it was hidden, then syncs the title list. A click
		// therefore always leaves the window decor and the titles shown.
		fullScreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!mSystemUiVisible){
					setSystemUiVisible(true);
				} 
				toggleVisibleTitles();
			}
		});
		nameButton = (RelativeLayout)layout.findViewById(R.id.name_textView);
		// Toggles the student text overlay; the about menu item does the same.
		nameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Toggle the student information
				if(!showStudentInformation){
					studentInfoLayout.setVisibility(View.VISIBLE);
					showStudentInformation = true;
				} else {
					studentInfoLayout.setVisibility(View.GONE);
					showStudentInformation = false;
				}
			}
		});

		imageObjects = new ArrayList<Object>();
		gallery = (ACCustomGallery)getActivity() .findViewById(R.id.gallery);
		gallery.setDrawingCacheEnabled(false);

		// The adapter starts with a reference to the same list object as the fragment.
		imageAdapter = new ImageAdapter(getActivity(), imageObjects);
		gallery.setAdapter(imageAdapter);
		// The fragment gets the selection callbacks, which set currentPosition and swipe
		// direction, and all gallery touches for drag and zoom.
		gallery.setOnItemSelectedListener(this);
		gallery.setOnTouchListener(this);

		// Fångar klick på layouten utan att göra något
		layout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
			}
		});

		// Created here, so any update method called before this point fails on clear().
		imageViewObjects = new Hashtable<Integer, ACImageViewObject>();
		failedImages = new Hashtable<String, Boolean>();

		// Fade-in from fully transparent to opaque and fade-out back, each over ANIMATION_TIME ms.
		mFadeIn = new AlphaAnimation(0.0f, 1.0f);
		mFadeIn.setDuration(ANIMATION_TIME);
		mFadeOut = new AlphaAnimation(1.0f, 0.0f);
		mFadeOut.setDuration(ANIMATION_TIME);


		zoomControls = (ZoomControls)getActivity().findViewById(R.id.zoomControls);

		zoomControls.setOnZoomInClickListener(onZoomInClickListener);
		zoomControls.setOnZoomOutClickListener(onZoomOutClickListener);
		// Interval in milliseconds at which a held zoom button repeats its click.
		zoomControls.setZoomSpeed(500);
		// Hidden until the first touch calls showZoomControls.
		zoomControls.setVisibility(View.GONE);		

		setHasOptionsMenu(true); // For ActionBar
		// Runs last because restoring calls the update methods, which need the gallery, adapter,
		// maps and overlay views created above.
		savedInstance(savedInstanceState);
	}

	/**
	 * Sparad instans
	 * 
	 * @param savedInstanceState
	 */
	public void savedInstance(Bundle savedInstanceState){
		// With no bundle nothing is shown until the activity calls one of the update methods.
		if (savedInstanceState != null) {
			informationIsVisible = savedInstanceState.getBoolean("informationIsVisible");
			school = (School) savedInstanceState.getSerializable("school");
			index =  savedInstanceState.getInt("index");
			showStudentInformation = savedInstanceState.getBoolean("showStudentInformation");
			fromAssociated = savedInstanceState.getBoolean("fromAssociated");
			fromFavorite = savedInstanceState.getBoolean("fromFavorite");

			// The update methods below always clear informationIsVisible, so its saved value is
			// kept in shouldShowInfo first. showInformation then toggles the panel from hidden
			// back to shown.
			if(informationIsVisible){
				shouldShowInfo = true;
			}
			// Rebuilds the gallery with the same source it had before: associated images,
			// favorites by index only, or the school's grades.
			if(fromAssociated){
				updateContentAssociated(school, index);
			} else if(fromFavorite){
				updateContentFavorite(index);
			} else {
				updateContent(school, index);
			}

			if(shouldShowInfo){
				shouldShowInfo = false;
				showInformation();
			}
			// Reopens the overlay. The text comes from the school's grade at the restored index;
			// in favorites or associated mode the update method above has already set it.
			if(showStudentInformation){
				studentInfoLayout.setVisibility(View.VISIBLE);
				if(!fromAssociated && !fromFavorite)
					updateStudentListItemText(school.getGrades().get(index));
			}		
		}
	}

	/**
	 * Visa information till skolan
	 */
	public void showInformation(){
		// Swaps the info panel and the image area. The gallery touch listener is removed while the
		// panel is up, so gestures cannot move the hidden image.
		if(!informationIsVisible){
			information.setVisibility(View.VISIBLE);
			gallery.setOnTouchListener(null);
			informationIsVisible = true;
			contentImages.setVisibility(View.GONE);				
		} else {
			contentImages.setVisibility(View.VISIBLE);
			information.setVisibility(View.GONE);
			informationIsVisible = false;
			gallery.setOnTouchListener(this);
		}
	}

	/**
	 * Återställer View:n
	 */
	public void reset(){
		// Resets the title to the school's title before school is cleared further down.
		if(callback!=null && school!=null){
			callback.updateActionBarTitle(school.getTitle());
		}
		// Clears the static flag in MainActivity.
		MainActivity.updateContent = false;
		if(imageViewObjects!=null)
			imageViewObjects.clear();
		// A new list and a new adapter replace the old ones; the new adapter holds a reference to
		// the new list.
		imageObjects = new ArrayList<Object>();
		imageAdapter = new ImageAdapter(getActivity(), imageObjects);
		if(gallery!=null){
			gallery.setAdapter(imageAdapter);
			gallery.setOnTouchListener(this);
		}
		imageAdapter.notifyDataSetChanged();
		// With an empty list, createOptionsMenuTablet falls back to the main menu.
		getActivity().supportInvalidateOptionsMenu();	
		if(information!=null){
			information.setVisibility(View.GONE);
			informationIsVisible = false;
		}
		if(studentInfoLayout!=null)
			studentInfoLayout.setVisibility(View.GONE);
		showStudentInformation = false;
		school = null;
		index = 0;
		fromFavorite = false;
		fromAssociated = false;
		informationIsVisible = false;
		showStudentInformation = false;
		// contentImages is used without a null check, so this needs prepareContentTablet to have
		// run.
		contentImages.setVisibility(View.VISIBLE);
		// Writes the cleared fields into a new Bundle that is not kept after this call.
		onSaveInstanceState(new Bundle());
	}

	/**
	 * Uppdaterar skola och person.
	 * 
	 * @param position, startposition i galleriet
	 */
	public void updateContent(School school, int position) {
		// The title changes only when a school is given; callback must be non-null here, which
		// holds only while attached.
		if(school != null)
			callback.updateActionBarTitle(school.getTitle());
		information.setVisibility(View.GONE);
		informationIsVisible = false;
		fromAssociated = false;
		fromFavorite = false;
		// Empties the list in place; the adapter may hold this same object, and it gets the list
		// again below.
		imageObjects.clear();
		this.school = school;
		index = position;
		if(school!=null){
			ArrayList<Grade> gradeImages = school.getGrades();
			if(gradeImages!=null)
				imageObjects.addAll(gradeImages);
		}
		/*
		 * Update menu
		 */
		getActivity().supportInvalidateOptionsMenu();

		/*
		 * Update gallery
		 */
		imageViewObjects.clear();
		imageAdapter.updateContent(imageObjects);
		// setSelection triggers onItemSelected, which updates currentPosition and the menu.
		gallery.setSelection(position);
		// Keeps the touch handler's key in step with the new selection.
		lastPosition = position;
		// position must be a valid index into the school's grades. For example, with 5 grades and
		// position 2 the gallery shows the third grade and the overlay gets the text of
		// grades.get(2).
		if(school!=null){
			Grade listItem = school.getGrades().get(position);
			updateStudentListItemText(listItem);
		}
	}

	/**
	 * Visar associerade bilder
	 * 
	 * @param position
	 */
	public void updateContentAssociated(School school, int position){
		// Title becomes the school title, " - ", and the associated images label.
		if(school != null)
			callback.updateActionBarTitle(school.getTitle() + " - " + getString(R.string.associated_images));
		information.setVisibility(View.GONE);
		informationIsVisible = false;
		fromAssociated = true;
		fromFavorite = false;
		imageObjects.clear();
		this.school = school;
		index = position;
		/*
		 * Set associated images
		 */
		if(school!=null){
			// The gallery is left empty when the school has no associated images or the list is
			// null.
			if(school.getAssociatedImages()!=null && school.getAssociatedImages().size()>0)
				imageObjects.addAll(school.getAssociatedImages());
		} 
		/*
		 * Update menu
		 */
		getActivity().supportInvalidateOptionsMenu();
		/*
		 * Update gallery
		 */
		imageViewObjects.clear();
		imageAdapter.updateContent(imageObjects);
		gallery.setSelection(position);
		// No overlay text is set because associated images carry no student text.
		lastPosition = position;
	}

	/**
	 * Uppdaterar favoriterna
	 */
	public void updateContentFavorite(int position){
		// Leaves the title and the school field unchanged; only the list source and position
		// change.
		information.setVisibility(View.GONE);
		informationIsVisible = false;
		fromFavorite = true;
		fromAssociated = false;
		imageObjects.clear();
		// Favorites come from the shared storage singleton and may mix Grade and AssociatedImage
		// objects.
		index = position;
		/*
		 * Set favorites in gallery
		 */
		imageObjects.addAll(PixyDataStorage.getInstance().getFavorites());
		/*
		 * Update menu
		 */
		getActivity().supportInvalidateOptionsMenu();

		/*
		 * Update gallery
		 */
		imageViewObjects.clear();
		imageAdapter.updateContent(imageObjects);
		gallery.setSelection(position);
		lastPosition = position;

		// Reads the favorites again into a local that hides the field. A position past its end,
		// as after the last favorites were removed, leaves the overlay as it was.
		ArrayList<Object> imageObjects = PixyDataStorage.getInstance().getFavorites();
		// Only a grade has student text to show; an associated image leaves the overlay as it was.
		if(position < imageObjects.size() && imageObjects.get(position).getClass() == Grade.class){
			Grade grade = (Grade)imageObjects.get(position);
			updateStudentListItemText(grade);
		}
		else if(position < imageObjects.size() && imageObjects.get(position).getClass() == AssociatedImage.class){
		}
	}

	/**
	 * Uppdatera elev-texter
	 * 
	 * @param grade
	 */
	public void updateStudentListItemText(Grade grade){
		// The parentheses form a regex group but do not change the match, so the text is split on
		// each literal "<br/><br/>". For example, "A<br/><br/>B<br/><br/>C" gives 3 parts: back,
		// middle and front are shown and missing is hidden.
		String[] array = grade.getStudentListInfoText().split("(<br/><br/>)");
		// Each part is rendered as HTML into its own row, and rows beyond the part count are
		// hidden. With more than four parts no branch runs, and the rows keep their previous text
		// and visibility.
		if(array.length==4){
			studentListInfoTextBackLayout.setVisibility(View.VISIBLE);
			studentListInfoTextMiddleLayout.setVisibility(View.VISIBLE);
			studentListInfoTextFrontLayout.setVisibility(View.VISIBLE);
			studentListInfoTextMissingLayout.setVisibility(View.VISIBLE);
			studentListInfoTextBack.setText(Html.fromHtml(array[0]));
			studentListInfoTextMiddle.setText(Html.fromHtml(array[1]));
			studentListInfoTextFront.setText(Html.fromHtml(array[2]));
			studentListInfoTextMissing.setText(Html.fromHtml(array[3]));
		}
		else if(array.length==3){
			studentListInfoTextBackLayout.setVisibility(View.VISIBLE);
			studentListInfoTextMiddleLayout.setVisibility(View.VISIBLE);
			studentListInfoTextFrontLayout.setVisibility(View.VISIBLE);
			studentListInfoTextMissingLayout.setVisibility(View.GONE);
			studentListInfoTextBack.setText(Html.fromHtml(array[0]));
			studentListInfoTextMiddle.setText(Html.fromHtml(array[1]));
			studentListInfoTextFront.setText(Html.fromHtml(array[2]));
		}
		else if(array.length==2){
			studentListInfoTextBackLayout.setVisibility(View.VISIBLE);
			studentListInfoTextMiddleLayout.setVisibility(View.VISIBLE);
			studentListInfoTextFrontLayout.setVisibility(View.GONE);
			studentListInfoTextMissingLayout.setVisibility(View.GONE);
			studentListInfoTextBack.setText(Html.fromHtml(array[0]));
			studentListInfoTextMiddle.setText(Html.fromHtml(array[1]));
		}
		else if(array.length==1){
			studentListInfoTextBackLayout.setVisibility(View.VISIBLE);
			studentListInfoTextMiddleLayout.setVisibility(View.GONE);
			studentListInfoTextFrontLayout.setVisibility(View.GONE);
			studentListInfoTextMissingLayout.setVisibility(View.GONE);
			studentListInfoTextBack.setText(Html.fromHtml(array[0]));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement RefreshFavorites, SwitchSelectedImage and
		// UpdateActionBarTitleInterface, or these casts throw ClassCastException.
		super.onAttach(activity);
		mRefreshFavoriteListener = (RefreshFavorites)activity;
		mListener = (SwitchSelectedImage)activity;
		callback = (UpdateActionBarTitleInterface) activity;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// Only the title callback is cleared; the other two listeners keep their activity
		// reference.
		callback = null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-centres the current image for the new screen size and rebuilds the menu.
		// imageViewObjects must already exist.
		if(imageViewObjects.containsKey(lastPosition)){
			if(imageViewObjects.get(lastPosition)!=null)
				imageViewObjects.get(lastPosition).centerImage();
		}
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Visar zoom controlls
	 */
	public void showZoomControls() {
		// Starts the fade only when the controls are hidden, so repeated touches do not restart
		// the animation.
		if(zoomControls.getVisibility()!=View.VISIBLE)
			zoomControls.startAnimation(mFadeIn);
		zoomControls.setVisibility(View.VISIBLE);
		// Cancels any pending hide and schedules a new one, so the controls disappear DURATION ms
		// after the last call.
		mHandler.removeCallbacks(hideZoomControls);
		mHandler.postDelayed(hideZoomControls, DURATION);	
	}


	/**
	 * Matches each gallery child whose tag is an ACImageViewObject by its imageUrl. The first
	 * match gets the bitmap, or its URL is recorded in failedImages when the bitmap is null. Its
	 * progress bar is hidden either way, it is cached under lastPosition and centred, and the loop
	 * ends. Children without a tag are skipped, and any exception is printed and ignored.
	 */
	public void didLoadImage(Bitmap bitmap, String url){
		int count = gallery.getChildCount();
		try{
			for(int i = 0; i < count; i++){
				ACImageViewObject imageViewObject=null;
				View view   = 	gallery.getChildAt(i);
				ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

				if(view.getTag() != null )
					imageViewObject = (ACImageViewObject)view.getTag();
				else continue;
				if (url!=null && url.equals(imageViewObject.imageUrl)){
					if(bitmap!=null){
						imageViewObject.setBitmapImage(bitmap);
						imageViewObject.hasLoadedImage = true;
					} else {
						failedImages.put(url, true);
					}

					if(progressBar!=null){
						progressBar.setVisibility(View.GONE);
					}
					this.imageViewObjects.put(lastPosition, imageViewObject);
					imageViewObject.centerImage();
					return;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Hanterar då vi väljer en ny bild att visa
	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
		/*
		 * Set direction for fetching imageViewObject
		 */
		if(position>currentPosition){
			imageAdapter.setDirection(ImageAdapter.DIRECTION_RIGHT);
		} else {
			imageAdapter.setDirection(ImageAdapter.DIRECTION_LEFT);
		}
		currentPosition = position;
		// The touch code acts on the selected item, however it was selected.
		lastPosition = position;

		/*
		 * Reset zoom
		 */
		zoomScale = 1f;

		/*
		 * Set pan timer
		 */
		timerTask = new TimerTask() {
			@Override
			public void run() {
				gallery.panEnabled = true;
			}
		};
		timer.schedule(timerTask, 200);

		/*
		 * Update items in menu
		 */
		getActivity().supportInvalidateOptionsMenu();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	public void onNothingSelected(AdapterView<?> parent) {

	}

	// Tar hand om hur en beröring fungerar
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	public boolean onTouch(View v, MotionEvent rawEvent) {
		// Every touch shows the zoom controls, even when there is no image to act on.
		showZoomControls();
		/*
		 *  Gesture start
		 */
		if(imageViewObjects.containsKey(lastPosition)) {
			if(imageViewObjects.get(lastPosition)!=null) {
				ACImageViewObject imageViewObject = imageViewObjects.get(lastPosition);
				if(imageViewObject!=null){
					if(imageViewObject.image!=null){
						ACWrapMotionEvent event = ACWrapMotionEvent.wrap(rawEvent);
						// The mask strips the pointer index bits, so secondary pointer events
						// match POINTER_DOWN and POINTER_UP.
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							// Saves the matrix and touch point as the base for the drag.
							imageViewObject.savedMatrix.set(imageViewObject.matrix);
							imageViewObject.start.set(event.getX(), event.getY());
							imageViewObject.mode = ACImageViewObject.DRAG;
							break; 
						case MotionEvent.ACTION_POINTER_DOWN:
							if(event.getPointerCount()>1) {
								imageViewObject.oldDist = imageViewObject.spacing(event);
								// Zoom starts only when the two fingers are more than 10 px apart;
								// the midpoint becomes the pivot.
								if (imageViewObject.oldDist > 10f) {
									imageViewObject.savedMatrix.set(imageViewObject.matrix);
									imageViewObject.midPoint(imageViewObject.mid, event);
									imageViewObject.mode = ACImageViewObject.ZOOM;
								}
							}
							break;
						// ACTION_UP falls through into the POINTER_UP handling.
						case MotionEvent.ACTION_UP:  
							/*
							 *  Gesture end
							 */
						case MotionEvent.ACTION_POINTER_UP: {
							// start is set to this event's point here, so dx and dy below start at
							// 0. Any translation then comes only from the edge corrections.
							imageViewObject.mode = ACImageViewObject.NONE;
							imageViewObject.savedMatrix.set(imageViewObject.matrix);
							imageViewObject.start.set(event.getX(), event.getY());


							imageViewObject.matrix.set(imageViewObject.savedMatrix);
							imageViewObject.matrix.getValues(imageViewObject.matrixValues);

							float currentY = imageViewObject.matrixValues[Matrix.MTRANS_Y];
							float currentX = imageViewObject.matrixValues[Matrix.MTRANS_X];
							float scale = imageViewObject.matrixValues[Matrix.MSCALE_X];
							// The on-screen size is the base size times the current scale; for
							// example, width 800 at scale 1.5 gives 1200.
							imageViewObject.currentHeight = imageViewObject.height * scale;
							imageViewObject.currentWidth = imageViewObject.width * scale;

							float dx = event.getX() - imageViewObject.start.x;
							float dy = event.getY() - imageViewObject.start.y;

							float newX = currentX + dx;
							float newY = currentY + dy;

							RectF drawingRect = new RectF(newX, newY, newX
									+ imageViewObject.currentWidth, newY + imageViewObject.currentHeight);

							// Each value is the gap from a view edge to the matching image edge.
							// For example, with a view from 0 to 1000 and a 1000 wide image moved
							// to -300..700, diffLeft = min(300, 300) = 300, so dx grows by 300 and
							// the image snaps back. A 1200 wide image at -100..1100 gives diffLeft
							// -100 and diffRight 100, so it is not corrected.
							float diffUp = Math.min(imageViewObject.viewRect.bottom - drawingRect.bottom, 
									imageViewObject.viewRect.top - drawingRect.top);
							float diffDown = Math.max(imageViewObject.viewRect.bottom - drawingRect.bottom, 
									imageViewObject.viewRect.top - drawingRect.top);
							float diffLeft = Math.min(imageViewObject.viewRect.left- drawingRect.left, 
									imageViewObject.viewRect.right - drawingRect.right);
							float diffRight = Math.max(imageViewObject.viewRect.left- drawingRect.left, 
									imageViewObject.viewRect.right- drawingRect.right);

							if (diffUp > 0)
								dy = dy + diffUp;
							if (diffDown < 0)
								dy = dy + diffDown;
							if (diffLeft > 0)
								dx = dx + diffLeft;
							if (diffRight < 0)
								dx = dx + diffRight;

							// Pushing the image past a quarter of the screen width changes the
							// page. For example, with screenWidth 1280 an overshoot above 320 to
							// the left goes to the next item if one exists, and one to the right
							// goes to the previous one. The gallery then animates there and the
							// activity is told.
							if(gallery.panEnabled){
								if(diffLeft > imageViewObject.screenWidth/4){
									int newPosition = lastPosition+1;
									if(newPosition < imageAdapter.getCount()){
										gallery.panEnabled = true;
										lastPosition = lastPosition+1;
										gallery.setSelection(lastPosition, true);
										if(lastPosition<imageAdapter.getCount())
											mListener.switchSelectedImage(lastPosition);
									}
								} else if(diffRight < -imageViewObject.screenWidth/4){
									int newPosition = lastPosition-1;
									if(newPosition >= 0){
										gallery.panEnabled = true;
										lastPosition = lastPosition - 1;
										gallery.setSelection(lastPosition, true);
										mListener.switchSelectedImage(lastPosition);
									}
								}
							}
							// Applies the edge correction; the page change above does not prevent
							// it.
							imageViewObject.matrix.postTranslate(dx, dy);
							break;
						}
						case MotionEvent.ACTION_MOVE:
							// The matrix restarts from savedMatrix on every move, so the
							// translation is measured from the gesture start and does not add up
							// across moves.
							if (imageViewObject.mode == ACImageViewObject.DRAG) {
								imageViewObject.matrix.set(imageViewObject.savedMatrix);

								imageViewObject.matrix.getValues(imageViewObject.matrixValues);

								float y = imageViewObject.matrixValues[Matrix.MTRANS_Y];
								float x = imageViewObject.matrixValues[Matrix.MTRANS_X];
								float currentScale = imageViewObject.matrixValues[Matrix.MSCALE_X];
								imageViewObject.currentHeight = imageViewObject.height * currentScale;
								imageViewObject.currentWidth = imageViewObject.width * currentScale;

								float dx1 = event.getX() - imageViewObject.start.x;
								float dy1 = event.getY() - imageViewObject.start.y;

								float newDx = x + dx1;
								float newDy = y + dy1;

								RectF drawingRect = new RectF(newDx, newDy, newDx + imageViewObject.currentWidth, newDy 
										+ imageViewObject.currentHeight);

								float diffU = Math.min(imageViewObject.viewRect.bottom - drawingRect.bottom, imageViewObject.viewRect.top 
										- drawingRect.top);
								float diffD = Math.max(imageViewObject.viewRect.bottom - drawingRect.bottom, imageViewObject.viewRect.top 
										- drawingRect.top);
								float diffL = Math.min(imageViewObject.viewRect.left - drawingRect.left, imageViewObject.viewRect.right 
										- drawingRect.right);
								float diffR = Math.max(imageViewObject.viewRect.left - drawingRect.left, imageViewObject.viewRect.right 
										- drawingRect.right);

								if (diffU > 0)
									dy1 = dy1 + diffU;
								if (diffD < 0)
									dy1 = dy1 + diffD;
								// Vertical overshoot is corrected at once, but horizontal
								// overshoot only when it exceeds a whole screen width. For
								// example, with screenWidth 1280 a 500 px sideways overshoot is
								// allowed, and ACTION_UP then uses it to decide the page change.
								if (diffL > imageViewObject.screenWidth)
									dx1 = dx1 + diffL;
								if (diffR < -imageViewObject.screenWidth)
									dx1 = dx1 + diffR;

								imageViewObject.matrix.postTranslate(dx1, dy1);
							} else if (imageViewObject.mode == ACImageViewObject.ZOOM) {
								// Pinch zoom needs a loaded bitmap and fingers more than 10 px
								// apart.
								if(imageViewObject.hasLoadedImage) {
									float newDist = imageViewObject.spacing(event);
									if (newDist > 10f) {
										imageViewObject.matrix.set(imageViewObject.savedMatrix);
										// The scale is relative to the distance at pinch start,
										// and currentScale is read from savedMatrix. For example,
										// with currentScale 2, maxZoom 3 and a pinch ratio of 2,
										// the product 4 exceeds 3, so the scale becomes 1.5 and
										// the result is exactly 3.
										float scale = (newDist / imageViewObject.oldDist); 

										imageViewObject.matrix.getValues(imageViewObject.matrixValues);
										float currentScale = imageViewObject.matrixValues[Matrix.MSCALE_X];

										// Kolla så att vi inte kan zooma mer än vad vi ska kunna göra	
										if(scale*currentScale > imageViewObject.maxZoom)
										{
											scale = imageViewObject.maxZoom / currentScale;
										}
										else if(scale*currentScale < imageViewObject.minZoom)
										{
											scale = imageViewObject.minZoom / currentScale;
										}

										// Scales about the midpoint recorded when the second
										// finger went down.
										imageViewObject.matrix.postScale(scale, scale, imageViewObject.mid.x, imageViewObject.mid.y);
									}
								}
							}
							break;
						}

						// The matrix is applied after every event, including when the mode is
						// none.
						imageViewObject.setImageMatrix(imageViewObject.matrix);

					}
				}
			}
		}
		// Returning true means the gallery never handles these touches itself; pages change only
		// through setSelection in the ACTION_UP branch.
		return true;
	}

	/**
	 * ZoomIn knappen
	 */
	protected View.OnClickListener onZoomInClickListener = new View.OnClickListener(){

		public void onClick(View v) {
			if(imageViewObjects!=null){
				// Acts on the view cached under lastPosition, which is not always the selected
				// item tracked by currentPosition.
				ACImageViewObject imageViewObject = imageViewObjects.get(lastPosition);
				if(imageViewObject!=null){
					if(imageViewObject.image!=null){
						if(imageViewObject.hasLoadedImage){
							imageViewObject.matrix.getValues(imageViewObject.matrixValues);
							float currentScale = imageViewObject.matrixValues[Matrix.MSCALE_X];
							// Zooms in by 1.5 about the screen centre, clamped to the view's
							// limits. For example, at scale 2.5 with maxZoom 3, 1.5 × 2.5 = 3.75
							// exceeds the limit, so the factor becomes 1.2 and the result is 3.
							float newScale = 1.5f;
							if((newScale*currentScale)>imageViewObject.maxZoom){
								newScale = imageViewObject.maxZoom/currentScale;
							} else if((newScale*currentScale)<imageViewObject.minZoom){
								newScale = imageViewObject.minZoom/currentScale;
							}
							imageViewObject.matrix.postScale(newScale, newScale, imageViewObject.screenWidth/2, imageViewObject.screenHeight/2);
							imageViewObject.setImageMatrix(imageViewObject.matrix);
							// Sends a synthetic ACTION_UP to the gallery, which runs onTouch's
							// release branch and so snaps the image edges back inside the view and
							// resets the hide timer.
							MotionEvent event = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
							gallery.dispatchTouchEvent(event);
							event.recycle();
						}
					}
				}
			}

		}

	};

	/**
	 * ZoomOut knappen
	 */
	protected View.OnClickListener onZoomOutClickListener = new View.OnClickListener(){

		public void onClick(View v) {
			if(imageViewObjects!=null){
				ACImageViewObject imageViewObject = imageViewObjects.get(lastPosition);
				if(imageViewObject!=null){
					if(imageViewObject.image!=null){
						if(imageViewObject.hasLoadedImage){
							imageViewObject.matrix.getValues(imageViewObject.matrixValues);
							float currentScale = imageViewObject.matrixValues[Matrix.MSCALE_X];
							// 1.5 × 0.668 ≈ 1.002, so one zoom-in followed by one zoom-out returns
							// almost to the previous scale. The same clamping and snap-back as
							// zoom-in follow.
							float newScale = 0.668f;
							if((newScale*currentScale)>imageViewObject.maxZoom){
								newScale = imageViewObject.maxZoom/currentScale;
							} else if((newScale*currentScale)<imageViewObject.minZoom){
								newScale = imageViewObject.minZoom/currentScale;
							}
							imageViewObject.matrix.postScale(newScale, newScale, imageViewObject.screenWidth/2, imageViewObject.screenHeight/2);
							imageViewObject.setImageMatrix(imageViewObject.matrix);
							MotionEvent event = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
							gallery.dispatchTouchEvent(event);
							event.recycle();
						}
					}
				}
			}

		}

	};

	/**
	 * Runnable som används för att gömma zoom controllsen
	 */
	private static Runnable hideZoomControls=new Runnable() {
		// Fades out, then hides the zoom controls last found by prepareContentTablet, and removes
		// any other pending copy of itself.
		public void run() {
			zoomControls.startAnimation(mFadeOut);
			zoomControls.setVisibility(View.GONE);
			mHandler.removeCallbacks(hideZoomControls);
		}
	};

	/**
	 * Builds one new item view for every getView call and never reuses convertView. Item views are
	 * cached in the fragment's imageViewObjects, and positions are resolved against the adapter's
	 * own list reference.
	 */
	public class ImageAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;	
		ArrayList<Object> imageObjects;
		/**
		 * Set by onItemSelected; decides which end of the cache is evicted.
		 */
		private int direction = DIRECTION_LEFT;
		private Context context;
		public final static int DIRECTION_LEFT = 0;
		public final static int DIRECTION_RIGHT = 1;


		public ImageAdapter(Context c, ArrayList<Object> imageObjects) {
			context = c;
			this.imageObjects = imageObjects;

		}

		/**
		 * Replaces the list reference and tells the gallery to rebuild its views.
		 */
		public void updateContent(ArrayList<Object> imageObjects){
			this.imageObjects = imageObjects;
			notifyDataSetChanged();
		}
		public void setDirection(int _direction){
			direction = _direction;
		}

		/**
		 * A null list counts as empty.
		 */
		public int getCount() {
			return imageObjects!=null ? imageObjects.size() : 0;
		}

		/**
		 * Returns the cached view for that key, or null when it is not cached.
		 */
		public ACImageViewObject getItem(int position) {
			return imageViewObjects.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			View view = layoutInflater.inflate(R.layout.fragment_imageviewer_item, null);

			ACImageViewObject imageViewObject = (ACImageViewObject)view.findViewById(R.id.image_view);
			// The view is cached under the position being built; the touch code reads the entry
			// of the page it treats as current.
			imageViewObjects.put(position, imageViewObject );

			/*
			 * Keep at most 3 objects, dropping the one farthest from the direction of travel
			 */
			if(imageViewObjects.size()>3){
				Integer distantObjectKey = direction==DIRECTION_RIGHT ? Integer.MAX_VALUE : Integer.MIN_VALUE; 
				Set<Integer> currentSet = imageViewObjects.keySet();
				for(Integer key : currentSet){
					switch(direction){
					case DIRECTION_LEFT:
						if(key>distantObjectKey){
							distantObjectKey = key;
						} 
						break;
					case DIRECTION_RIGHT:
						if(key<distantObjectKey){
							distantObjectKey = key;
						}
						break;
					}
				}
				imageViewObjects.remove(distantObjectKey);
			}

			/*
			 * Saving object in tag of view, finding image_view container by using tag.
			 */
			view.setTag(imageViewObject);

			/*
			 * Set fullscreen
			 */
			if(mSystemUiVisible){
				imageViewObject.isOnFullscreen = true;
			} else {
				imageViewObject.isOnFullscreen = false;
			}

			/*
			 * Continuing if we don't already have a bitmap image
			 */
			if(imageViewObject.image==null&&imageObjects!=null){
				/*
				 * Detecting what kind of object we have put in our gallery
				 */
				Object imageObject = imageObjects.get(position);

				/*
				 * Handling for grade image
				 */
				if(imageObject.getClass()==Grade.class){
					nameButton.setVisibility(View.VISIBLE);
					Grade grade = (Grade)imageObject;
					/*
					 * Update texts for grade objects and its student list text, for the selected
					 * item only, not a neighbour built beside it.
					 */
					if(callback != null && position == gallery.getSelectedItemPosition()){
						callback.updateActionBarTitle(grade.getTitle());
						updateStudentListItemText(grade);
						if(school!=null&&!App.getInstance().isInFavorites()){
							callback.updateActionBarTitle(school.getTitle()+" - "+grade.getTitle());
						}
						// Item 1 is taken to be the favorite action. Any exception from getting it
						// or setting its icon is caught and ignored.
						if(mMenu!=null && mMenu.size()>0){
							/*
							 * Notify favorite flag
							 */
							if(grade.isFavorite()){
								try{
									mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_selected_new));
								} catch (Exception e) {
									// TODO: handle exception
								}
							} else {
								try{
									mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_new));
								} catch (Exception e) {
									// TODO: handle exception
								}
							}
						}
					}
					/*
					 * Set imagefile as bitmap
					 */
					if(grade.getImageFilePath() != null && !grade.getImageFilePath().equals("")) {
						imageViewObject.setBitmapImage(BitmapFactory.decodeFile(grade.getImageFilePath()));
					}
				}

				/*
				 * Handling for associated image
				 */
				else if(imageObject.getClass()==AssociatedImage.class){
					AssociatedImage associatedImage = (AssociatedImage)imageObject;
					/*
					 * Set grade/student information dynamic text to invisible on associated image
					 */
					nameButton.setVisibility(View.GONE);
					/*
					 * Set associated text in header
					 */
					if(callback != null && position == gallery.getSelectedItemPosition()){
						callback.updateActionBarTitle(getActivity().getText(R.string.associated_images).toString());
						if(school!=null&&!App.getInstance().isInFavorites()){
							callback.updateActionBarTitle(school.getTitle()+" - "+getActivity().getText(R.string.associated_images).toString());
						}
						/*
						 * Set grade/student information dynamic text to invisible on associated image
						 */
						if(studentInfoLayout != null){
							studentInfoLayout.setVisibility(View.GONE);
						}
						showStudentInformation = false;
						if(mMenu!=null && mMenu.size()>0){
							/*
							 * Notify favorite flag
							 */
							if(associatedImage.isFavorite()){
								try{
									mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_selected_new));
								} catch (Exception e) {
									// TODO: handle exception
								}
							} else {
								try{
									mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_new));
								} catch (Exception e) {
									// TODO: handle exception
								}
							}
						}
					}
					/*
					 * Set imagefile as bitmap
					 */
					if(associatedImage.getImageFilePath() != null && !associatedImage.getImageFilePath().equals("")) {
						imageViewObject.setBitmapImage(BitmapFactory.decodeFile(associatedImage.getImageFilePath()));
					}
				}

				/*
				 * Set the image on the gallery's view of this item's position, when it already
				 * shows one, and keep that view on screen as the cached one; the neighbouring
				 * views keep their own images
				 */
				int count = gallery.getChildCount();
				try{
					for(int i = 0; i < count; i++){
						ACImageViewObject imageViewObjectInGalleryView=null;
						View viewInGallery   = 	gallery.getChildAt(i);
						ProgressBar progressBar = (ProgressBar) viewInGallery.findViewById(R.id.progressbar);

						if(viewInGallery.getTag() != null )
							imageViewObjectInGalleryView = (ACImageViewObject)viewInGallery.getTag();
						else continue;

						if(imageViewObjectInGalleryView!=null && gallery.getPositionForView(viewInGallery)==position){
							imageViewObjectInGalleryView.setBitmapImage(imageViewObject.image);
							imageViewObjectInGalleryView.hasLoadedImage = true;

							if(progressBar!=null){
								progressBar.setVisibility(View.GONE);
							}
							imageViewObjects.put(position, imageViewObjectInGalleryView);
							imageViewObjectInGalleryView.centerImage();
						}
					}
				} catch(Exception e){
					e.printStackTrace();
				}

			}
			return view;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The whole menu is built by the tablet helper.
		createOptionsMenuTablet(menu, inflater);


	}

	/**
	 * Skapar meny för tablets
	 * 
	 * @param menu
	 * @param inflater
	 */
	private void createOptionsMenuTablet(Menu menu, MenuInflater inflater){
		// Kept so getView can update the favorite icon later; cleared before inflating so menus
		// from earlier items do not pile up.
		mMenu = menu;
		mMenu.clear();
		// The item at currentPosition chooses the menu. An empty or short list, or an item of
		// another class, gives the main menu.
		if(imageObjects!=null&&imageObjects.size()>currentPosition&&imageObjects.get(currentPosition)!=null){
			Object imageObject = imageObjects.get(currentPosition);
			if(imageObject.getClass() == Grade.class){
				inflater.inflate(R.menu.imageviewer_menu_tablet, menu);
				Grade grade = ((Grade)imageObjects.get(currentPosition));
				if(grade.isFavorite()){
					// In both image menus item 1 carries the favorite icon; in the grade menu item
					// 2 is hidden when the grade has no student text.
					mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_selected_new));
				} else {
					mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_new));
				}
				if(grade.getStudentListInfoText().equals("")){
					mMenu.getItem(2).setVisible(false);
				} else {
					mMenu.getItem(2).setVisible(true);
				}
			} else if(imageObject.getClass() == AssociatedImage.class){
				inflater.inflate(R.menu.imageviewer_associated_image_menu_tablet, menu);
				AssociatedImage associatedImage = ((AssociatedImage)imageObjects.get(currentPosition));
				if(associatedImage.isFavorite()){
					mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_selected_new));
				} else {
					mMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_new));
				}
			} else {
				inflater.inflate(R.menu.main_menu_tablet, menu);
			}
		} else {
			inflater.inflate(R.menu.main_menu_tablet, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_favorite:
			if(imageObjects!=null){
				// currentPosition must index into imageObjects; an empty list makes get() throw.
				Object imageObject = imageObjects.get(currentPosition);
				if(imageObject.getClass() == Grade.class){
					Grade grade = ((Grade)imageObject);
					if(!grade.isFavorite()){
						item.setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_selected_new));
						grade.setFavorite(true);
						Toast.makeText(getActivity(), R.string.favorite_toast_true, Toast.LENGTH_SHORT).show();
					} else {
						item.setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_new));
						grade.setFavorite(false);
						Toast.makeText(getActivity(), R.string.favorite_toast_false, Toast.LENGTH_SHORT).show();
						// In favorites mode, unfavoriting also removes the item from the shown
						// list and selects a neighbour. For example, removing index 2 of 3 selects
						// index 1. Removing index 0 of 3 selects the new item 0. Removing the only
						// item clears the cache, empties the gallery and sets the title to the app
						// name.
						if(fromFavorite){
							imageObjects.remove(currentPosition);
							// The gallery is told at once, so it drops the removed item's view.
							imageAdapter.notifyDataSetChanged();
							/*
							 * Handling selection of image on delete
							 */
							if(currentPosition-1>=0){
								gallery.setSelection(currentPosition-1);
							} else if(imageObjects.size()>0){
								gallery.setSelection(currentPosition);
								Object imageObjectTemp = imageObjects.get(currentPosition);
								// When the new item at the same index is an associated image, the
								// menu is rebuilt here because the selected position does not
								// change.
								if(imageObjectTemp.getClass() == AssociatedImage.class){
									getActivity().supportInvalidateOptionsMenu();
								}
							} else {
								imageViewObjects.clear();
								imageAdapter.updateContent(imageObjects);
								callback.updateActionBarTitle(getString(R.string.app_name));
								getActivity().supportInvalidateOptionsMenu();
							}
						}
					}
					// Every toggle writes all catalogs to disk so the favorite flag persists, and the
					// favorites list is refreshed to match.
					PixyDataStorage.writeCatalogsToDisk(getActivity(), App.catalogs());
					mRefreshFavoriteListener.refreshFavorites();
				} else if(imageObject.getClass() == AssociatedImage.class){
					AssociatedImage associatedImage = ((AssociatedImage)imageObject);
					if(!associatedImage.isFavorite()){
						item.setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_selected_new));
						associatedImage.setFavorite(true);
						Toast.makeText(getActivity(), R.string.favorite_toast_true, Toast.LENGTH_SHORT).show();
					} else {
						item.setIcon(getResources().getDrawable(R.drawable.ic_action_favorite_new));
						associatedImage.setFavorite(false);
						Toast.makeText(getActivity(), R.string.favorite_toast_false, Toast.LENGTH_SHORT).show();
						if(fromFavorite){
							imageObjects.remove(currentPosition);
							// The gallery is told at once, so it drops the removed item's view.
							imageAdapter.notifyDataSetChanged();
							/*
							 * Handling selection of image on delete
							 */
							if(currentPosition-1>=0){
								gallery.setSelection(currentPosition-1);
							} else if(imageObjects.size()>0){
								gallery.setSelection(currentPosition);
								Object imageObjectTemp = imageObjects.get(currentPosition);
								if(imageObjectTemp.getClass() == Grade.class){
									getActivity().supportInvalidateOptionsMenu();
								}
							} else {
								imageViewObjects.clear();
								imageAdapter.updateContent(imageObjects);
								callback.updateActionBarTitle(getString(R.string.app_name));
								getActivity().supportInvalidateOptionsMenu();
							}
						}
					}
					PixyDataStorage.writeCatalogsToDisk(getActivity(), App.catalogs());
					mRefreshFavoriteListener.refreshFavorites();
				}
			}
			break;
		case R.id.menu_email:
			if(imageObjects!=null){
				Object imageObject = imageObjects.get(currentPosition);
				if(imageObject.getClass() == Grade.class){
					Grade grade = ((Grade)imageObject);
					// Shares the single image file as a stream. The second setType replaces the
					// first, so the intent type is application/octet-stream.
					Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					emailIntent.setType("text/plain");
					emailIntent.setType("application/octet-stream");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getText(R.string.email_intent_subject));

					ArrayList<Uri> uris = new ArrayList<Uri>();
					String[] filePaths = new String[1];

					filePaths[0]=grade.getImageFilePath();
					for (String file : filePaths)   
					{
						File fileIn = new File(file);   
						Uri u = Uri.fromFile(fileIn);   
						uris.add(u);
					}
					emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					emailIntent.putExtra(Intent.ACTION_VIEW, "test/");
					// For a grade the message body is the student text rendered as HTML; for an
					// associated image it is empty.
					emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(grade.getStudentListInfoText()));
					getActivity().startActivity(Intent.createChooser(emailIntent, "Dela katalogbild"));	
				} else if(imageObject.getClass() == AssociatedImage.class){
					AssociatedImage associatedImage = ((AssociatedImage)imageObject);
					Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					emailIntent.setType("text/plain");
					emailIntent.setType("application/octet-stream");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getText(R.string.email_intent_subject));

					ArrayList<Uri> uris = new ArrayList<Uri>();
					String[] filePaths = new String[1];

					filePaths[0]=associatedImage.getImageFilePath();
					for (String file : filePaths)   
					{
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
		case R.id.menu_fullscreen:
			// Flips the window decor and action bar, then shows or hides the title list to match.
			if(mSystemUiVisible){
				setSystemUiVisible(false);
			} else {
				setSystemUiVisible(true);
			}
			toggleVisibleTitles();
			break;
		case R.id.menu_about:
			// Toggles the student text overlay in the same way as the name button.
			if(!showStudentInformation){
				studentInfoLayout.setVisibility(View.VISIBLE);
				showStudentInformation = true;
			} else {
				studentInfoLayout.setVisibility(View.GONE);
				showStudentInformation = false;
			}
		}
		// Every menu item, known or not, is reported as handled.
		return true;
	}

	/**
	 * Implemented by the host activity so it can follow swipes in onTouch that change the shown
	 * image.
	 */
	public interface SwitchSelectedImage{
		public void switchSelectedImage(int position);
	}

	/**
	 * Spara instans
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones savedInstance reads. School must be Serializable for
		// putSerializable.
		outState.putSerializable("school", school);
		outState.putInt("index", index);
		outState.putBoolean("fromFavorite", fromFavorite);
		outState.putBoolean("fromAssociated", fromAssociated);
		outState.putBoolean("informationIsVisible", informationIsVisible);
		outState.putBoolean("showStudentInformation", showStudentInformation);
		outState.putString(KEY_CONTENT, mContent);
		super.onSaveInstanceState(outState);
	}


	/**
	 * Bestämmer om systemet UI ska vara synligt
	 * 
	 * @param show
	 */
	void setSystemUiVisible(boolean show) {
		// The flag is set first because toggleVisibleTitles and getView read it after this call.
		mSystemUiVisible = show;

		Window window = getActivity().getWindow();
		WindowManager.LayoutParams winParams = window.getAttributes();

		ActionBar actionBar = getSherlockActivity().getSupportActionBar();

			if (show) {
				// Clearing and setting FLAG_FULLSCREEN with the same mask switches fullscreen off
				// and on, and the action bar is shown or hidden to match.
				window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);

				actionBar.show();
			} else {
				window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

				actionBar.hide();
			}
			window.setAttributes(winParams);
	}
	/**
	 * Implemented by the host activity; called after a favorite is removed while the favorites
	 * list is shown.
	 */
	public interface RefreshFavorites {
		public void refreshFavorites();
	}

	/**
	 * Visar eller döljer titellistan.
	 */
	public void toggleVisibleTitles() {
		FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
		// The titles fragment must exist in the activity under R.id.titles_frag; it is shown while
		// the system UI is visible and hidden otherwise.
		TitlesFragment f = (TitlesFragment)fm.findFragmentById(R.id.titles_frag); 
				if (mSystemUiVisible) {
					fm.beginTransaction().show(f).commit();
				} else {
					fm.beginTransaction().hide(f).commit();
				}
				// Applies the transaction at once so the layout has changed before the gallery
				// rebuilds.
				fm.executePendingTransactions();
		// Forces getView for the visible items, which copies the new mSystemUiVisible into each
		// view's isOnFullscreen.
		imageAdapter.notifyDataSetChanged(); // TODO: Must find a way to make sure this doesn't reset the gallery at the same time
	}

}

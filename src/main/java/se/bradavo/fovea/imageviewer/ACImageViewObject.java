/*
 * Shows a bitmap in an ImageView through an image matrix, fitting and centering it within an area
 * worked out from the screen size, and holds the public state for dragging and pinch zoom: the
 * mode, start and mid points, the last finger spacing, the zoom limits and the image's on-screen
 * size and rectangle. setBitmapImage stores the bitmap and, when it is non-null, calls
 * centerImage, which rebuilds the matrices and resets that state. spacing and midPoint measure the
 * first two pointers of a wrapped motion event.
 */
package se.bradavo.fovea.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

import se.bradavo.fovea.App;
import se.bradavo.fovea.R;
import se.bradavo.fovea.util.ACUtils;

public class ACImageViewObject extends ImageView {

	 public Matrix matrix;
	 public Matrix savedMatrix;
	 public String imageUrl;
	 public File imageFile;
	 public Bitmap image;
	 public boolean isOnFullscreen;

	 // We can be in one of 3 states
	 public static final int NONE = 0;
	 public static final int DRAG = 1;
	 public static final int ZOOM = 2;
	 public int mode;

	 // Remember some things for zooming
	 public PointF start;
	 public PointF mid;
	 public float oldDist;
	 
	 public float maxZoom;
	 public float minZoom;
	 public float currentWidth;
	 public float currentHeight;
	 public float width;
	 public float height;
	 public float[] matrixValues ;
	 public boolean pannableLeft;
	 public boolean pannableRight;
	 public boolean zoomed;
	 public RectF viewRect;
	 /**
	  * Set by ACImageLoader.onLoad: true after a bitmap arrives, false after a failure recorded
	  * with the missing bitmap.
	  */
	 public boolean hasLoadedImage=true;
	 Context context;
	 public int screenWidth;
		public int screenHeight;
		WindowManager windowManager;
	 
		public ACImageViewObject(Context context) {
			super(context);

			this.context = context;
		 	this.mode = NONE;
		 	this.isOnFullscreen = false;
		}
		 
		public ACImageViewObject(Context context, AttributeSet attrs) {
			super(context, attrs);

			this.context = context;
			this.mode = NONE;
			this.isOnFullscreen = false;
		}

	/**
	 * A null bitmap clears the view but leaves the matrices and zoom state from the previous
	 * image.
	 */
	public void setBitmapImage(Bitmap bitmap)
	{	this.image=bitmap;	
		super.setImageBitmap(this.image);
		if(this.image!=null){
			this.centerImage();
		}
	}

	public File getFile()
	{
		 return this.imageFile;
	
	}
	
	/**
	 * Reads isOnFullscreen on tablets, so that flag must be set before the call for the width to
	 * come out right.
	 */
	public void centerImage(){
		 	if(this.image!=null)
		 	{
				this.matrix = new Matrix();
				this.savedMatrix = new Matrix();
				zoomed=false;
				this.pannableRight=false;
				 pannableLeft=false;
				 this.start = new PointF();
				 this.mid = new PointF();
				 this.oldDist=1f;
			
					 matrixValues = new float[9];
					 // This translation is discarded when the matrix is reset further down.
					 matrix.setTranslate(1f, 1f);
					 setImageMatrix(matrix);
					 setScaleType(ScaleType.MATRIX);
					   windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
				        // Tablets subtract 40dp from the display width, and in fullscreen also the
				        // titles panel width; phones keep the full width and take 65dp off the
				        // height instead.
				        if(App.getInstance().isOnTablet()) {

							if(this.isOnFullscreen) {
				        	this.screenWidth = (int)(windowManager.getDefaultDisplay().getWidth()-this.context.getResources().getDimension(R.dimen.titles_fragment_width)-ACUtils.convertToDensityPixels(40));
							} else {
								this.screenWidth = windowManager.getDefaultDisplay().getWidth() - ACUtils.convertToDensityPixels(40);
							}
				        	this.screenHeight = windowManager.getDefaultDisplay().getHeight();
				        } else {
				        	this.screenWidth = windowManager.getDefaultDisplay().getWidth();
							this.screenHeight = windowManager.getDefaultDisplay().getHeight() - ACUtils.convertToDensityPixels(65);
				        }
					 
					    
						// The smaller ratio is used so the image fits both ways.
						float heightScale = ((float) screenHeight / (float) image.getHeight());
						float widthScale = ((float) screenWidth / (float) image.getWidth());
						float scale ;
						
						// Fit the whole image on screen
						if(heightScale >= widthScale ) {
							scale = widthScale;
						} else {
							scale = heightScale;
						}
					       this.matrix.reset();
					       this.savedMatrix.reset();
					       setImageMatrix(this.matrix);
						   // mid is still the new (0,0) point here, so the scale pivots on the
						   // top-left corner.
						   this.matrix.postScale(scale, scale, mid.x, mid.y);
						   // Center the scaled image in the free space
						   float offsetY = screenHeight - (image.getHeight() * scale) ;
						   float offsetX = screenWidth - (image.getWidth() * scale) ;
						   offsetY /= 2;
						   offsetX /= 2;
						   // savedMatrix keeps the fit scale without the centering translation.
						   this.savedMatrix.set(this.matrix);
						   matrix.postTranslate(offsetX, offsetY);
						   
					       setImageMatrix(this.matrix);
					       // oldDist starts at the fit scale, not at a finger spacing; zoom is
					       // then limited to between one and five times that scale.
					       this.oldDist = scale;
					       minZoom = scale;
					       maxZoom = 5 * scale ;
					       
					       currentHeight = (this.image.getHeight() * scale);
					       currentWidth = (this.image.getWidth() * scale);
					    
					    // The drawable's own size, before the matrix scales it.
					    height=this.getDrawable().getIntrinsicHeight();
					    width=this.getDrawable().getIntrinsicWidth();
					   // The same rectangle the centering translation puts the image in, since
					   // each offset is half of the space left over.
					   viewRect=new RectF(screenWidth/2f - currentWidth/2, screenHeight/2f - currentHeight/2,
							   screenWidth/2f + currentWidth/2, screenHeight/2f + currentHeight/2);
			}
	}
	 
	 
	

	    // Determine the space between the first two fingers
	    public float spacing(ACWrapMotionEvent event) {
	       // Needs an event with at least two pointers.
	       float x = event.getX(0) - event.getX(1);
	       float y = event.getY(0) - event.getY(1);
	       return FloatMath.sqrt(x * x + y * y);
	    }
	 
	 
	   

	    // Calculate the mid point of the first two fingers
	   public void midPoint(PointF point, ACWrapMotionEvent event) {
	       float x = event.getX(0) + event.getX(1);
	       float y = event.getY(0) + event.getY(1);
	       point.set(x / 2, y / 2);
	   }


}

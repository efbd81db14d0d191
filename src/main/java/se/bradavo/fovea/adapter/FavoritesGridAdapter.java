/*
 * Fills a grid of thumbnails from a mixed list whose elements are Grade or AssociatedImage
 * objects, and shows each one by downloading its thumbnail file into the cell's image view. Each
 * cell is sized when it is created to one third of the grid width passed to the constructor, with
 * a fixed 81 dp height, so the grid shows three equal columns. Cells are inflated once, their
 * views are kept in a ViewHolder on the tag, and they are rebound on reuse. addFavorites appends
 * to the shared list and removeFavorites empties it, and both redraw through notifyDataSetChanged.
 */
package se.bradavo.fovea.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import se.bradavo.fovea.R;
import se.bradavo.fovea.imageloader.ImageDownloader;
import se.bradavo.fovea.model.AssociatedImage;
import se.bradavo.fovea.model.Grade;
import se.bradavo.fovea.util.ACUtils;
import se.bradavo.fovea.viewholder.ViewHolder;

/**
 * Adapter class which contains favorites, ArrayList can contain either Grades or associated images.
 */
public class FavoritesGridAdapter extends BaseAdapter {

    LayoutInflater layoutInflater;

	private ArrayList<Object> favorites;

	private Context context;

	private final ImageDownloader imageDownloader = new ImageDownloader();

    // Used to modify the size of the grid items
    int gridViewWidth;

    public FavoritesGridAdapter(final Context context, ArrayList<Object> favorites, int gridViewWidth) {
		this.favorites = favorites;
		this.context = context;
        this.gridViewWidth = gridViewWidth;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.fragment_favorites_list_item, null);

            // Create a view holder and attach image and title views
            holder = new ViewHolder();

            holder.frame = (RelativeLayout) convertView.findViewById(R.id.fragment_favorites_list_item_frame);
            // The width uses integer division of the grid width; for example, 1080 px gives 360 px
            // per cell. The height is 81 converted to density pixels. These params are set only
            // when the cell is inflated, not when it is rebound.
            AbsListView.LayoutParams relativeLayoutParams = new AbsListView.LayoutParams(gridViewWidth/3, ACUtils.convertToDensityPixels(81));
            holder.frame.setLayoutParams(relativeLayoutParams);

            holder.image = (ImageView) convertView.findViewById(R.id.fragments_favorites_list_item_image);
            holder.imageButton = (ImageView) convertView.findViewById(R.id.fragments_favorites_list_item_image_frame);

            // Store the view holder in the tag
            convertView.setTag(holder);
        }
        else {
            // Get the view holder from the tag
            holder = (ViewHolder) convertView.getTag();
        }

        if (favorites != null) {
            Object favourite = favorites.get(position);
            if (favourite != null) {
                // Uses an exact class comparison, so a subclass of Grade or AssociatedImage
                // matches neither branch and the image view keeps whatever it showed before.
                if (favourite.getClass() == Grade.class) {
                    Grade grade = (Grade) favourite;
                    imageDownloader.download(grade.getImageThumbnailFilePath(), holder.image);
                    System.out.println(grade.getImageThumbnailFilePath());
                } else if (favourite.getClass() == AssociatedImage.class) {
                    AssociatedImage associatedImage = (AssociatedImage) favourite;
                    imageDownloader.download(associatedImage.getImageThumbnailFilePath(), holder.image);
                    System.out.println(associatedImage.getImageThumbnailFilePath());
                }
            }
        }
        return convertView;
    }

	@Override
	public int getCount() {
		return favorites.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends to the existing favorites instead of replacing them; call removeFavorites first to
	 * swap in a whole new set.
	 */
	public void addFavorites(ArrayList<Object> favorites) {
		this.favorites.addAll(favorites);
		notifyDataSetChanged();
	}

	public ArrayList<Object> getFavorites() {
		return favorites;
	}

	public void removeFavorites() {
		// Does nothing when the list is null, so no redraw is requested in that case.
		if(favorites != null){
			favorites.clear();
			notifyDataSetChanged();
		}
	}

}

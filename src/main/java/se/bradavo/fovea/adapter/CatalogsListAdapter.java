/*
 * Supplies the rows of a list of Catalog objects, each showing a placeholder and then a downloaded
 * image, a title and, while the catalog is not yet loaded, a progress bar with a "progress … size"
 * count. getView inflates a row only once and keeps its child views in a ViewHolder on the row's
 * tag, then rebinds those views for each position when the row is reused. The adapter keeps the
 * caller's list by reference. addCatalogs, removeCatalogs and refresh change or redraw that list
 * through notifyDataSetChanged.
 */
package se.bradavo.fovea.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import se.bradavo.fovea.R;
import se.bradavo.fovea.imageloader.ImageDownloader;
import se.bradavo.fovea.model.Catalog;
import se.bradavo.fovea.viewholder.ViewHolder;

/**
 * Adapter class which contains Catalogs
 */
public class CatalogsListAdapter extends BaseAdapter implements Serializable {

    private static final long serialVersionUID = 1;

    LayoutInflater layoutInflater;

    private ArrayList<Catalog> catalogs;
    private Context context;

    private final ImageDownloader imageDownloader = new ImageDownloader();

	/**
	 * Stores the given list itself, not a copy, so changes made by the caller or by addCatalogs
	 * and removeCatalogs are seen on both sides.
	 */
	public CatalogsListAdapter(final Context context, ArrayList<Catalog> catalogs) {
		this.catalogs = catalogs;
        this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A null convertView means no row is free for reuse; only then is the layout inflated and
        // its views looked up, so findViewById runs once per row view rather than on every bind.
        if (convertView == null) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.fragment_catalogs_list_item, null);

            // Create a view holder and attach image and title views
            holder = new ViewHolder();

            holder.image = (ImageView) convertView.findViewById(R.id.fragments_catalogs_list_item_image);
            holder.imageButton = (ImageView) convertView.findViewById(R.id.fragments_catalogs_list_item_image_button);
            holder.title = (TextView) convertView.findViewById(R.id.fragments_catalogs_list_item_title);

            holder.progress = (RelativeLayout) convertView.findViewById(R.id.fragment_catalogs_list_item_progressbar);

            holder.imagesDownloaded = (TextView) convertView.findViewById(R.id.fragments_catalogs_list_item_images_downloaded);
            

            // Store the view holder in the tag
            convertView.setTag(holder);
        }
        else {
            // Get the view holder from the tag
            holder = (ViewHolder) convertView.getTag();
        }

        if (catalogs != null) {
            Catalog catalog = catalogs.get(position);
            if (catalog != null) {
                // An empty image list means the catalog counts as loaded
                if (catalog.downloadedimageParametersArrayList.size() == 0) {
                    // The flag is written back to the model, so the catalog stays loaded even
                    // after its row scrolls away and is rebound.
                    catalog.setLoaded(true);
                }

                if (catalog.isLoaded()) {
                    holder.progress.setVisibility(View.GONE);
                    holder.imagesDownloaded.setVisibility(View.GONE);
                }
                else {
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.imagesDownloaded.setVisibility(View.VISIBLE);
                    // For example, progress 3 and size 10 give "3 <text> 10", with the middle word
                    // taken from the string resource.
                    holder.imagesDownloaded.setText(String.valueOf(catalog.progress) + " " + context.getText(R.string.get_catalog_image_progress_title_two) + " " + String.valueOf(catalog.size));
                }
                // The placeholder is set before the download so a recycled row never shows the
                // previous catalog's image while this one loads, nor when it has no image.
                holder.image.setImageResource(R.drawable.catalog_placeholder);
                if (catalog.getImageName() != null) {
                    // Only catalogs with an image name start a download; the others keep the
                    // placeholder set just above.
                    imageDownloader.download(catalog.getImageFilePath(), holder.image);
                }
                holder.title.setText(catalog.getTitle());
            }
        }

        return convertView;
    }

    /**
     * Redraws the rows after catalog fields such as progress or the loaded flag have changed in
     * place.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return catalogs.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the Catalog; the catalog itself is reached through
		// getCatalogs().
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the contents rather than appending: the adapter's list is cleared and then filled.
	 * The argument must therefore not be the adapter's own list, because the clear would empty it
	 * first.
	 */
	public void addCatalogs(ArrayList<Catalog> catalogs) {
		this.catalogs.clear();
		this.catalogs.addAll(catalogs);
		notifyDataSetChanged();
	}

	public ArrayList<Catalog> getCatalogs() {
		return catalogs;
	}

	public void removeCatalogs() {
		catalogs.clear();
		notifyDataSetChanged();
	}

}

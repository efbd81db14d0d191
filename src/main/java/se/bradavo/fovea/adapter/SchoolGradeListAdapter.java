/*
 * Binds one list of ExtendedObject items, which may be Catalog, School, Grade or Student objects,
 * to a single row layout with an image, an image frame, a selection frame and a title. getView
 * uses each item's exact class to choose which of these views are visible and what text and image
 * fill them. Every branch sets all three visibilities so that it undoes what a recycled row showed
 * before. Selection is kept on the items themselves through their isSelected flag: setSelected
 * keeps at most one item marked, and only Grade rows draw the selection frame. addListItems
 * appends items and removeListItems clears them, and each is followed by a redraw.
 */
package se.bradavo.fovea.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.bradavo.fovea.R;
import se.bradavo.fovea.imageloader.ImageDownloader;
import se.bradavo.fovea.model.Catalog;
import se.bradavo.fovea.model.ExtendedObject;
import se.bradavo.fovea.model.Grade;
import se.bradavo.fovea.model.School;
import se.bradavo.fovea.model.Student;
import se.bradavo.fovea.viewholder.ViewHolder;

/**
 * List adapter which contains either catalogs, schools, grades or students.
 */
public class SchoolGradeListAdapter extends BaseAdapter {


	LayoutInflater layoutInflater;
	
	private ArrayList<ExtendedObject> listItems;
	private Context context;
	
	private final ImageDownloader imageDownloader = new ImageDownloader();
	 
	/**
	 * Keeps the caller's list by reference, so the items and their selection flags are shared with
	 * the caller.
	 */
	public SchoolGradeListAdapter (final Context context, ArrayList<ExtendedObject> listItems) {
		this.listItems = listItems;
		this.context = context;
	}

    /**
     * Clears the first selected item it finds and stops, which is enough while at most one item is
     * selected. It then marks the item at the given position and redraws. A position outside the
     * list throws from get, after any earlier selection has already been cleared.
     */
    public void setSelected(int position) {
        for (int i=0;i<listItems.size();i++){
            if(listItems.get(i).isSelected){
                listItems.get(i).isSelected = false;
                break;
            }
        }
        listItems.get(position).isSelected = true;
        notifyDataSetChanged();
    }

    /**
     * Clears the selection flag without calling notifyDataSetChanged, so a visible selection frame
     * stays on screen until the next redraw.
     */
    public void deselect(){
        for (int i=0;i<listItems.size();i++){
            if(listItems.get(i).isSelected){
                listItems.get(i).isSelected = false;
                break;
            }
        }
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.fragment_schools_list_item, null);
			
			// Create a view holder and attach image and title views
			holder = new ViewHolder();
			
			holder.image = (ImageView) convertView.findViewById(R.id.fragments_schools_list_item_image_button);
			holder.imageButton = (ImageView) convertView.findViewById(R.id.fragments_schools_list_item_image_button_frame);
			holder.imageButtonFrame = (ImageView) convertView.findViewById(R.id.fragments_schools_list_item_image_button_frame_selected);
            // New rows start without the selection frame; each branch below sets its visibility
            // again when the row is bound.
            holder.imageButtonFrame.setVisibility(View.GONE);
			holder.title = (TextView) convertView.findViewById(R.id.fragments_schools_list_item_title);
			
			// Store the view holder in the tag
			convertView.setTag(holder);
		}
		else {
			// Get the view holder from the tag 
			holder = (ViewHolder) convertView.getTag();
			
		}
		
		if (listItems != null) {
			ExtendedObject extendedObj = listItems.get(position);
			// Uses exact class checks, so an item of any other class leaves the row's views as the
			// recycled row had them.
			if (extendedObj.getClass() == Catalog.class) {
                // A catalog row is never shown selected, even on a row recycled from a selected
                // Grade.
                holder.image.setVisibility(View.VISIBLE);
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButtonFrame.setVisibility(View.GONE);
				holder.image.setImageResource(R.drawable.catalog_placeholder);
				Catalog catalog = (Catalog) extendedObj;
				if (catalog != null) {
					imageDownloader.download(catalog.getImageFilePath(), holder.image);
					holder.title.setText(catalog.getTitle());
				}
			}
			else if (extendedObj.getClass() == School.class) {
                holder.image.setVisibility(View.GONE);
                holder.imageButton.setVisibility(View.GONE);
                holder.imageButtonFrame.setVisibility(View.GONE);
				School school = (School) extendedObj;
				if (school != null) {
					holder.title.setText(school.getTitle());
				}
			}
            else if (extendedObj.getClass() == Grade.class) {
                holder.image.setVisibility(View.VISIBLE);
                holder.imageButton.setVisibility(View.VISIBLE);
                // The frame follows the model flag set by setSelected; for example, after
                // setSelected(2) only the Grade at position 2 shows it.
                if (extendedObj.isSelected) {
                    holder.imageButtonFrame.setVisibility(View.VISIBLE);
                } else {
                    holder.imageButtonFrame.setVisibility(View.GONE);
                }
                Grade grade = (Grade) extendedObj;
                if (grade != null) {
                    holder.title.setText(grade.getTitle());
                    imageDownloader.download(grade.getImageThumbnailFilePath(), holder.image);
                }
            }
            else if (extendedObj.getClass() == Student.class) {
                holder.image.setVisibility(View.GONE);
                holder.imageButton.setVisibility(View.GONE);
                holder.imageButtonFrame.setVisibility(View.GONE);
                Student student = (Student) extendedObj;
                if (student != null) {
                    holder.title.setText(student.getName());
                }
            }

		}
		
		return convertView; 
	}

	@Override
	public int getCount() {
		// Reports zero rows for a null list, so getView is never asked for a position in it.
		return listItems != null ? listItems.size() : 0;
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
	 * Appends to the current items rather than replacing them; call removeListItems first to start
	 * over.
	 */
	public void addListItems(ArrayList<ExtendedObject> listItems) {
		this.listItems.addAll(listItems);
		notifyDataSetChanged();
	}
	
	public void removeListItems() {
		listItems.clear();
		notifyDataSetChanged();	
	}
}

/*
 * Groups public, mutable references to one row's layouts, image views and text views; each field
 * stays null until a caller assigns it.
 */
package se.bradavo.fovea.viewholder;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolder {
    public RelativeLayout progress;
    public RelativeLayout frame;
    public ImageView image;
    public ImageView imageButton;
    public ImageView imageThumb;
    public TextView imagesDownloaded;
    public ImageView imageButtonFrame;
    public TextView title;
}

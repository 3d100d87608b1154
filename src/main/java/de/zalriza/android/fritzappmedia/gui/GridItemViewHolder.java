/*
 * A grid cell holding an image, built either from a caller's view or from the default grid layout.
 * The description becomes the image's accessibility text, and the image area gives the cell's
 * bounds.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import de.zalriza.android.fritzappmedia.R;

/**
 * An element in the media grid view - collections, albums, etc. when displayed as icons.
 */
public class GridItemViewHolder extends ViewBoundsHolder {
    
    private ImageView imageView;
    
    /**
     * The given view must contain a view with the image id, since every setter uses it.
     */
    public GridItemViewHolder(final View mainView) {
        super(mainView);
        imageView = (ImageView) view.findViewById(R.id.image);
    }
    
    public GridItemViewHolder(final Context context) {
        super(View.inflate(context, R.layout.browse_griditem, null));
        imageView = (ImageView) view.findViewById(R.id.image);
    }
    
    public void setDescription(final String description) {
        imageView.setContentDescription(description);
    }
    
    public void setImage(Drawable image) {
        imageView.setImageDrawable(image);
    }
    
    public void setImageResource(int imageRes) {
        // Resource id 0 clears the image instead of being passed on as a resource.
        if (imageRes == 0) {
            imageView.setImageDrawable(null);
        } else {
            imageView.setImageResource(imageRes);
        }
    }
    
    @Override
    public Rect getBounds() {
        // Bounds cover only the image, not the whole cell.
        return computeBounds(imageView);
    }
    
}

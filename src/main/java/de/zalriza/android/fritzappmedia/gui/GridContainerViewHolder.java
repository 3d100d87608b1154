/*
 * A grid cell for a container. It inflates its own layout, shows the description as a visible
 * title besides the image's content description, and refuses to take any image.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;

/**
 * An element in the collection media grid view, with an icon and a description text.
 */
public class GridContainerViewHolder extends GridItemViewHolder {
    
    private TextView titleView;
    
    public GridContainerViewHolder(final Context context) {
        super(View.inflate(context, R.layout.browse_gridcontainer, null));
        titleView = (TextView) view.findViewById(R.id.title);
    }
    
    @Override
    public void setDescription(final String description) {
        super.setDescription(description);
        // The parent sets the image's content description; this line adds the visible text.
        titleView.setText(description);
    }
    
    @Override
    public void setImage(final Drawable image) {
        // This cell shows only text, so any call to set an image throws instead of changing the
        // cell.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void setImageResource(int imageRes) {
        throw new UnsupportedOperationException();
    }
}

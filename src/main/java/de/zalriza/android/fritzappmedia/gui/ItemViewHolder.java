/*
 * A list row for a media item with a thumbnail and either one collapsed title line or expanded
 * title, artist and album lines. setTexts chooses between the two layouts, and the thumbnail
 * setters swap the thumbnail with a spacer. Selection changes the row background. getBounds
 * reports the thumbnail area when the thumbnail is shown.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;

/**
 * Holds references to the row's subviews, looked up once in the constructor.
 */
public class ItemViewHolder extends ContextButtonHolder {
    private ImageView thumbnail;
    private View spacer;
    private TextView collapsedTitle;
    private View expandedContent;
    private TextView title;
    private TextView artist;
    private TextView album;
    
    public ItemViewHolder(final Context context) {
        super(View.inflate(context, R.layout.browse_listitem, null));
        thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        spacer = view.findViewById(R.id.spacer);
        collapsedTitle = (TextView) view.findViewById(R.id.collapsed_title);
        expandedContent = view.findViewById(R.id.expanded_content);
        title = (TextView) view.findViewById(R.id.title);
        artist = (TextView) view.findViewById(R.id.artist);
        album = (TextView) view.findViewById(R.id.album);
    }
    
    public void showCollapsedTitle(final String s) {
        expandedContent.setVisibility(View.GONE);
        collapsedTitle.setText(s);
        collapsedTitle.setVisibility(View.VISIBLE);
    }
    
    public void setTexts(final String titleText, final String artistText, final String albumText) {
        // With neither artist nor album, only the title is shown, on the single collapsed line.
        if (TextUtils.isEmpty(artistText) && TextUtils.isEmpty(albumText)) {
            showCollapsedTitle(titleText);
        } else {
            expandedContent.setVisibility(View.VISIBLE);
            collapsedTitle.setVisibility(View.GONE);
            title.setText(titleText);
            // Each empty extra line is hidden so it takes no space.
            if (!TextUtils.isEmpty(artistText)) {
                artist.setText(artistText);
                artist.setVisibility(View.VISIBLE);
            } else {
                artist.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(albumText)) {
                album.setText(albumText);
                album.setVisibility(View.VISIBLE);
            } else {
                album.setVisibility(View.GONE);
            }
        }
    }
    
    public void setThumbnail(final Drawable image) {
        thumbnail.setImageDrawable(image);
        // A null image hides the thumbnail and shows the spacer in its place.
        if (image == null) {
            thumbnail.setVisibility(View.GONE);
            spacer.setVisibility(View.VISIBLE);
        } else {
            thumbnail.setVisibility(View.VISIBLE);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            spacer.setVisibility(View.GONE);
        }
    }
    
    public void setThumbnailResource(final int imageRes, final boolean mayCrop) {
        thumbnail.setImageResource(imageRes);
        thumbnail.setVisibility(View.VISIBLE);
        // mayCrop true fills the box and crops the edges; false fits the whole image inside.
        thumbnail.setScaleType(mayCrop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
        spacer.setVisibility(View.GONE);
    }
    
    public void setExpanded(final boolean expanded) {
        applyBold(expanded, collapsedTitle, title);
    }
    
    public void setSelected(final boolean selected) {
        // Selection changes only the row background.
        view.setBackgroundResource(selected ? R.color.list_selector_checked : android.R.color.transparent);
    }
    
    @Override
    public Rect getBounds() {
        // Without a visible thumbnail, the bounds come from the parent class.
        return thumbnail.getVisibility() == View.VISIBLE ? computeBounds(thumbnail) : super.getBounds();
    }
}

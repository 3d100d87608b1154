/*
 * Row view for a list of playlists: it inflates the row layout into ContextButtonHolder, then bind
 * fills in the title, bolds it when selected, and shows or hides a pluralised item count.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.playlist.PlaylistInfo;

public class PlaylistItemView extends ContextButtonHolder {

	private TextView titleView;
	private TextView infoView;
	
	public PlaylistItemView(Context context) {
		super(View.inflate(context, R.layout.playlists_listitem, null));
		
        this.titleView = (TextView) this.view.findViewById(R.id.title);
        this.infoView = (TextView) this.view.findViewById(R.id.info);
    }
    
	/**
	 * Each call sets the info line both visible and hidden as needed, so a reused view keeps no
	 * stale state from an earlier bind.
	 */
	public void bind(PlaylistInfo playlist, boolean selected) {
    	// title
    	this.titleView.setText(playlist.getDisplayName());
        this.updateTextStyle(selected);
        
        // playlist size
    	int playlistSize = playlist.getItemCount();
    	// getItemCount() returning -1 means no size to show and hides the info line; any other value,
    	// including 0, is shown as a pluralised item count.
    	if (playlistSize == -1) {
    		this.infoView.setVisibility(View.GONE);
    	}
    	else {
    		this.infoView.setVisibility(View.VISIBLE);
			// The count both selects the plural form and fills the format argument, for example 3
			// gives the "3 items" form.
			final String info = this.view.getContext().getResources().getQuantityString(R.plurals.items_in_playlist, playlistSize, playlistSize);
			this.infoView.setText(info);
    	}
    	
    }

    private void updateTextStyle(boolean selected) {
		this.applyBold(selected, this.titleView);
    }
	
}

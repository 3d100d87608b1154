/*
 * Drives a playback row from an observable AnsweringMachineItem: a play/pause icon, a buffering
 * spinner, a seek bar and two time texts. setVariable registers the item as local field 0, so the
 * item's property-change notices arrive in onFieldChange, and each property sets its own dirty
 * bit. executeBindings then calls only the getters whose property bit, the item bit or the
 * invalidate-all bit is set, and it writes only the matching views. The play state decides three
 * things in one pass: the icon's glyph and visibility, the spinner's visibility and which click
 * listener the icon gets.
 */
package de.zalriza.fundamentals.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.views.IconView;

public class PlaybackControlBinding extends ViewDataBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Only the two containers are found by id, at slots 6 and 7. The bound views sit in slots
        // 1 to 5 and the root layout in slot 0 of the eight-slot array.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.container_playback, 6);
        sViewsWithIds.put(R.id.container_play_pause, 7);
    }
    // views
    @NonNull
    public final IconView playPauseIcon;
    @NonNull
    public final RelativeLayout playPauseContainer;
    @NonNull
    public final RelativeLayout playbackContainer;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final AppCompatSeekBar seekBar;
    @NonNull
    public final TextView subtitleText;
    @NonNull
    public final TextView titleText;
    // variables
    @Nullable
    private de.zalriza.fundamentals.timeline.viewmodel.AnsweringMachineItem item;

    @NonNull
    private final LinearLayout rootLayout;
    // bit 0x1: item, 0x2..0x20: item properties, 0x40: invalidate all
    private long dirtyFlags = -1L;
    public PlaybackControlBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 1 reserves one observed local field, which updateRegistration(0, item) in
        // setVariable uses.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.playPauseIcon = (IconView) bindings[1];
        this.playPauseIcon.setTag(null);
        this.playPauseContainer = (RelativeLayout) bindings[7];
        this.playbackContainer = (RelativeLayout) bindings[6];
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.seekBar = (AppCompatSeekBar) bindings[4];
        this.seekBar.setTag(null);
        this.progressBar = (ProgressBar) bindings[2];
        this.progressBar.setTag(null);
        this.subtitleText = (TextView) bindings[3];
        this.subtitleText.setTag(null);
        this.titleText = (TextView) bindings[5];
        this.titleText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    public void invalidateAll() {
        synchronized(this) {
                // Every mask in executeBindings includes 0x40, so this bit alone makes the next
                // pass rewrite all views.
                dirtyFlags = 0x40L;
        }
        requestRebind();
    }
    /**
     * The binding's one variable goes under the id BindingIds.viewModel.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (variableId != de.zalriza.fundamentals.BindingIds.viewModel) {
            return false;
        }
        this.item = (de.zalriza.fundamentals.timeline.viewmodel.AnsweringMachineItem) variable;
        // Moves change observation from the previous item to the new one. With a null item the
        // observation simply ends.
        updateRegistration(0, this.item);
        invalidateAll();
        return true;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onItemChanged((de.zalriza.fundamentals.timeline.viewmodel.AnsweringMachineItem) object, fieldId);
        }
        return false;
    }
    /**
     * Maps a property id from the item's change notice to one dirty bit. Returning true tells the
     * base class to schedule a rebind, and an unlisted id returns false and changes nothing.
     */
    private boolean onItemChanged(de.zalriza.fundamentals.timeline.viewmodel.AnsweringMachineItem ObservableItem, int fieldId) {
        // all properties
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        // playState
        if (fieldId == 10) {
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        // currentPlaybackTimeText
        if (fieldId == 2) {
            synchronized(this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        // maxProgress
        if (fieldId == 8) {
            synchronized(this) {
                dirtyFlags |= 0x8L;
            }
            return true;
        }
        // progress
        if (fieldId == 9) {
            synchronized(this) {
                dirtyFlags |= 0x10L;
            }
            return true;
        }
        // totalPlaybackTimeText
        if (fieldId == 18) {
            synchronized(this) {
                dirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes and clears the pending bits under the lock, so a notice that lands during this
            // pass raises new bits and leads to another pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        java.lang.String playPauseIconText = null;
        java.lang.String itemTotalPlaybackTimeText = null;
        int playPauseIconVisibility = 0;
        int progressGet = 0;
        boolean isPlayerPlay = false;
        java.lang.String itemCurrentPlaybackTimeText = null;
        de.zalriza.fundamentals.timeline.PlaybackController.PlaybackState itemPlayState = null;
        de.zalriza.fundamentals.timeline.viewmodel.AnsweringMachineItem item = this.item;
        // Every branch below assigns it, using 0 when the item or its bits are absent, which keeps
        // Java's definite-assignment rule satisfied.
        int itemMaxProgress;
        int progressBarVisibility;

        // 0x7f covers the six item bits plus invalidate-all. With none of them set, nothing is
        // read from the item.
        if ((dirtyFlags & 0x7fL) != 0) {
            // Mask 0x61 is item, totalPlaybackTimeText or invalidate-all. The same pattern gives 0x51
            // for progress, 0x45 for currentPlaybackTimeText and 0x49 for maxProgress.
            if ((dirtyFlags & 0x61L) != 0 && item != null) {
                // read item.totalPlaybackTimeText
                itemTotalPlaybackTimeText = item.getTotalPlaybackTimeText();
            }
            if ((dirtyFlags & 0x51L) != 0 && item != null) {
                // read item.progress
                progressGet = item.getProgress();
            }
            if ((dirtyFlags & 0x45L) != 0 && item != null) {
                // read item.currentPlaybackTimeText
                itemCurrentPlaybackTimeText = item.getCurrentPlaybackTimeText();
            }
            // read item.maxProgress
            itemMaxProgress = ((dirtyFlags & 0x49L) != 0 && item != null) ? item.getMaxProgress() : 0;
            // 0x43 is item, playState or invalidate-all. A null item leaves the state null, which
            // counts as neither playing nor buffering, so the icon shows the play glyph and stays
            // visible while the spinner is gone.
            if ((dirtyFlags & 0x43L) != 0) {
                if (item != null) {
                    // read item.playState
                    itemPlayState = item.getPlaybackState();
                }
                // Example: PLAYING gives spinner GONE, icon VISIBLE with icon_pause, and raises
                // 0x1000. BUFFERING gives spinner VISIBLE, icon GONE with icon_play, and raises
                // 0x800.
                boolean isPlayerBuffering = (itemPlayState) == (de.zalriza.fundamentals.timeline.PlaybackController.PlaybackState.BUFFERING);
                isPlayerPlay = (itemPlayState) == (de.zalriza.fundamentals.timeline.PlaybackController.PlaybackState.PLAYING);
                boolean isNotBuffering = (itemPlayState) != (de.zalriza.fundamentals.timeline.PlaybackController.PlaybackState.BUFFERING);
                // These bits are raised only on the local copy, so they steer the listener choice
                // later in this same pass and never reach the field.
                if((dirtyFlags & 0x43L) != 0) {
                    if(isPlayerBuffering) {
                            dirtyFlags |= 0x4000L;
                    }
                    else {
                            dirtyFlags |= 0x2000L;
                    }
                }
                if((dirtyFlags & 0x43L) != 0) {
                    if(isPlayerPlay) {
                            dirtyFlags |= 0x100L;
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                            dirtyFlags |= 0x800L;
                    }
                }
                if((dirtyFlags & 0x43L) != 0) {
                    if(isNotBuffering) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }
                progressBarVisibility = isPlayerBuffering ? android.view.View.VISIBLE : android.view.View.GONE;
                playPauseIconText = isPlayerPlay ? playPauseIcon.getResources().getString(R.string.icon_pause)
                        : playPauseIcon.getResources().getString(R.string.icon_play);
                playPauseIconVisibility = isNotBuffering ? android.view.View.VISIBLE : android.view.View.GONE;
            }
            else {
                // The spinner value is applied only under 0x43, so this 0 exists only to satisfy
                // definite assignment.
                progressBarVisibility = 0;
            }
        }
        else {
            progressBarVisibility = 0;
            itemMaxProgress = 0;
        }
        // A pass that touched the play state raises exactly one of 0x800 and 0x1000, so at most
        // one of the two factory methods on the item runs. When the state was not touched, both
        // listeners stay null.
        android.view.View.OnClickListener itemPlayClickListener = ((dirtyFlags & 0x800L) != 0 && item != null) ? item.createCallClickListener() : null;
        android.view.View.OnClickListener itemPauseClickListener = ((dirtyFlags & 0x1000L) != 0 && item != null) ? item.createStopClickListener() : null;
        if ((dirtyFlags & 0x43L) != 0) {
            // pause while playing, play otherwise
            if (!isPlayerPlay) {
                // When not playing, the icon gets the listener from createCallClickListener. When
                // playing, it keeps the one from createStopClickListener.
                itemPauseClickListener = itemPlayClickListener;
            }
        }
        else {
            // Outside a play-state change the icon is not touched below, so this null is never
            // applied.
            itemPauseClickListener = null;
        }
        if ((dirtyFlags & 0x43L) != 0) {
            this.playPauseIcon.setOnClickListener(itemPauseClickListener);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.playPauseIcon, playPauseIconText);
            this.playPauseIcon.setVisibility(playPauseIconVisibility);
            this.progressBar.setVisibility(progressBarVisibility);
        }
        // Max is set before progress because ProgressBar clamps progress to its current max, so a
        // new value above the old max would otherwise be cut.
        if ((dirtyFlags & 0x49L) != 0) {
            this.seekBar.setMax(itemMaxProgress);
        }
        if ((dirtyFlags & 0x51L) != 0) {
            android.databinding.adapters.SeekBarBindingAdapter.setProgress(this.seekBar, progressGet);
        }
        if ((dirtyFlags & 0x45L) != 0) {
            // The current time goes to subtitleText and the total time to titleText, each written
            // only when its own bit, the item bit or invalidate-all is set.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, itemCurrentPlaybackTimeText);
        }
        if ((dirtyFlags & 0x61L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, itemTotalPlaybackTimeText);
        }
    }
}

/*
 * Opens one image full-screen from the fields packed into its intent, which onCreate rebuilds into
 * a MediaItem2. On a fresh start it adds a ZoomableImageFragment that shows the thumbnail URI as a
 * preview while loading the full URL. When the screen still has the orientation the thumbnail was
 * measured in, it animates the content view growing from the thumbnail's rectangle. Each resume
 * binds to the media service and asks it to play the image; each pause unbinds.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import de.zalriza.android.fritzappmedia.prefs.DownloadImagesTask;
import de.zalriza.android.fritzappmedia.service.MediaItem;
import de.zalriza.android.fritzappmedia.service.MediaItem2;
import de.zalriza.android.fritzappmedia.service.MediaService;
import de.zalriza.android.fritzappmedia.service.MediaServiceConnection;

/**
 * Full-screen view of one image: it grows from the thumbnail's rectangle, can be zoomed and
 * panned (ZoomableImageFragment, starting with the cached thumbnail as preview) and is shown on
 * the selected renderer as well. A tap on the image toggles the system bars.
 */
public class ImageViewerActivity extends ImmersiveActivity {

    /**
     * Keys of the intent extras; createAnimatedPreviewIntent and onCreate must use them pairwise
     * for the same item field.
     */
    private static final String EXTRA_POSITION = "de.zalriza.android.fritzappmedia.gui.ImageViewerActivity.EXTRA_POSITION";
    private static final String EXTRA_TITLE = "de.zalriza.android.fritzappmedia.gui.ImageViewerActivity.EXTRA_TITLE";
    private static final String EXTRA_ALBUM = "de.zalriza.android.fritzappmedia.gui.ImageViewerActivity.EXTRA_ALBUM";
    private static final String EXTRA_URL = "de.zalriza.android.fritzappmedia.gui.ImageViewerActivity.EXTRA_URL";
    private static final String EXTRA_THUMBNAIL = "de.zalriza.android.fritzappmedia.gui.ImageViewerActivity.EXTRA_THUMBNAIL";
    private static final String EXTRA_SUBTITLE = "de.zalriza.android.fritzappmedia.gui.ImageViewerActivity.EXTRA_SUBTITLE";
    private static final String EXTRA_BOUNDS = "de.zalriza.android.fritzappmedia.gui.ImageViewerActivity.EXTRA_BOUNDS";
    private static final String EXTRA_ORIENTATION = "de.zalriza.android.fritzappmedia.gui.ImageViewerActivity.EXTRA_ORIENTATION";

    private MediaItem2 image;
    private MediaServiceConnection connection = null;

    /**
     * The bounds are the thumbnail's on-screen rectangle; they are used only while the screen
     * still has the given orientation.
     */
    public static Intent createAnimatedPreviewIntent(Context context, MediaItem2 image, Rect thumbnailBounds, int orientation) {
        // The getter written under each key here must match the constructor argument read back
        // under that key in onCreate, or the rebuilt item gets its fields swapped.
        return new Intent(context, ImageViewerActivity.class)
                .putExtra(EXTRA_POSITION, image.getObjectId())
                .putExtra(EXTRA_TITLE, image.getId())
                .putExtra(EXTRA_ALBUM, image.getTitle())
                .putExtra(EXTRA_URL, image.getUrl())
                .putExtra(EXTRA_THUMBNAIL, image.getAlbumArtUri())
                .putExtra(EXTRA_SUBTITLE, image.getParentId())
                .putExtra(EXTRA_BOUNDS, thumbnailBounds)
                .putExtra(EXTRA_ORIENTATION, orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Missing extras become 0 for the int and null for the strings.
        image = new MediaItem2(MediaItem.MediaType.IMAGE, intent.getIntExtra(EXTRA_POSITION, 0), intent.getStringExtra(EXTRA_TITLE),
                intent.getStringExtra(EXTRA_ALBUM), intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_THUMBNAIL),
                intent.getStringExtra(EXTRA_SUBTITLE));
        // After recreation the fragment manager restores the fragment, and the grow animation
        // would start from a stale rectangle, so both happen only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    ZoomableImageFragment.newInstanceWithPreview(image.getAlbumArtUri(), image.getUrl(), DownloadImagesTask.Priority.HIGH)).commit();
            Rect bounds = intent.getParcelableExtra(EXTRA_BOUNDS);
            // The bounds are screen coordinates measured before a possible rotation; in another
            // orientation they would point at the wrong place, so the animation is skipped.
            if (bounds != null && intent.getIntExtra(EXTRA_ORIENTATION, 0) == getResources().getConfiguration().orientation) {
                growFrom(findViewById(android.R.id.content), bounds);
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        ((ImageFragment) fragment).setImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSystemUi();
            }
        });
    }

    /**
     * Once laid out, the view starts scaled down onto the thumbnail's rectangle and grows to its
     * own size.
     */
    private void growFrom(final View view, final Rect bounds) {
        // Posted so width, height and screen location are read after layout.
        view.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                // With the pivot at the top-left corner, scaling keeps that corner in place, so
                // the translation alone moves it onto the thumbnail's corner.
                view.setPivotX(0);
                view.setPivotY(0);
                // For example, with a thumbnail of 200×150 at (100,200) and a view of 1000×1500 at
                // (0,80), the view starts at scale 0.2×0.1, shifted by 100 and 120, and animates
                // back to scale 1 and shift 0. Math.max keeps a zero size from dividing by zero.
                view.setScaleX((float) bounds.width() / Math.max(1, view.getWidth()));
                view.setScaleY((float) bounds.height() / Math.max(1, view.getHeight()));
                view.setTranslationX(bounds.left - location[0]);
                view.setTranslationY(bounds.top - location[1]);
                view.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new connection per resume, because onPause unbinds the previous one.
        connection = new MediaServiceConnection() {
            @Override
            public void onBound() {
                // shows the image on the selected renderer; the service ignores it without one
                MediaService.MediaBinder service = getService();
                // The image is played in the context of the service's current container.
                service.playItem(image, service.getCurrentContainer());
            }
        };
        connection.bind(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops using the service while paused; onResume binds again and sends the image again.
        connection.unbind();
    }
}

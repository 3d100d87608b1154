/*
 * Writes a 400×200 PNG into a temporary Pictures folder, sets the media and renderers properties,
 * and starts the service through Services. Once the container lists the one image and a second
 * renderer exists, Kitchen is selected and the viewer opens on the image. The test then waits
 * until the fragment is in VIEW state and the renderer's url extra equals the image's url. Touch
 * events check centring, double-tap zoom and panning.
 */
package de.zalriza.android.fritzappmedia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import de.zalriza.android.fritzappmedia.service.MediaItem2;
import de.zalriza.android.fritzappmedia.service.MediaService;
import de.zalriza.android.fritzappmedia.service.Renderer;

/** An image opens full screen, zooms with a double tap, pans, and shows on the renderer. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		// Cleared so later tests do not start the service with these media and renderers.
		System.clearProperty("media");
		System.clearProperty("renderers");
	}

	private static void touch(View view, int action, long time, float x, float y) {
		// A single-pointer event at (x, y) with downTime 0; it is recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void imageZoomsPansAndShowsOnTheRenderer() throws Exception {
		File pictures = tmp.newFolder("Pictures");
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "a.png"));
		System.setProperty("media", pictures.getPath());
		System.setProperty("renderers", "Kitchen");
		MediaService.MediaBinder binder = Services.start();
		binder.resetServices();
		Services.settle(() -> binder.getCurrentContainer() != null && binder.getCurrentContainer().getChildCount() == 1
				&& binder.getRenderers().size() > 1);
		// The wait needs more than one renderer, and index 1 is taken as Kitchen.
		Renderer kitchen = binder.getRenderers().get(1);
		binder.selectRenderer(kitchen.getId());
		MediaItem2 image = (MediaItem2) binder.getCurrentContainer().getChildren().get(0);

		Context app = RuntimeEnvironment.getApplication();
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, ImageViewerActivity.createAnimatedPreviewIntent(app,
				image, new Rect(0, 0, 40, 20), app.getResources().getConfiguration().orientation)).setup().get();
		ImageFragment fragment = (ImageFragment) viewer.getSupportFragmentManager().findFragmentById(android.R.id.content);
		Services.settle(() -> fragment.getState() == ImageFragment.ImageState.VIEW
				&& image.getUrl().equals(binder.getRenderer().getExtra("url")));

		View view = fragment.getImageView();
		// the wide picture is drawn in the middle of the screen
		shadowOf(Looper.getMainLooper()).idle();
		View layout = (View) view.getParent();
		// A 400×200 image is twice as wide as tall, so fitted on screen its view is shorter than
		// the layout and centred vertically within 1 pixel.
		assertTrue(view.getHeight() < layout.getHeight());
		assertEquals(layout.getHeight() / 2f, (view.getTop() + view.getBottom()) / 2f, 1f);
		float fitted = scaleOf(fragment.getImageView().getImageMatrix());
		long t = SystemClock.uptimeMillis();
		// Two taps 150 ms apart at one point form a double tap. The scale must become 1.75 times
		// the fitted one, e.g. a fitted 0.8 becomes 1.4.
		touch(view, MotionEvent.ACTION_DOWN, t, 100, 100);
		touch(view, MotionEvent.ACTION_UP, t + 50, 100, 100);
		touch(view, MotionEvent.ACTION_DOWN, t + 150, 100, 100);
		touch(view, MotionEvent.ACTION_UP, t + 200, 100, 100);
		// A copy, so the later comparison is against the matrix as it was right after zooming.
		Matrix zoomed = new Matrix(fragment.getImageView().getImageMatrix());
		float[] values = new float[9];
		zoomed.getValues(values);
		assertEquals(1.75f, values[Matrix.MSCALE_X] / fitted, 0.01f);

		// A 20-pixel drag to the left on the zoomed image must change its matrix.
		touch(view, MotionEvent.ACTION_DOWN, t + 1000, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, t + 1050, 80, 100);
		assertNotEquals(zoomed, fragment.getImageView().getImageMatrix());
	}

	private static float scaleOf(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		// MSCALE_X is the horizontal scale; with no rotation it is the zoom factor.
		return values[Matrix.MSCALE_X];
	}
}

package de.zalriza.android.fritzappmedia.gui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.prefs.BitmapResources;
import de.zalriza.android.fritzappmedia.prefs.DownloadImagesTask;
import de.zalriza.android.fritzappmedia.prefs.DownloadImagesTask.Priority;
import de.zalriza.fundamentals.logger.Logger;

/**
 * Diese Klasse ist ein Fragment mit einem Imageview.
 */
public class ImageFragment extends Fragment
{
	/**
	 * Statuswerte der Bildansicht.
	 */
	public static enum ImageState
	{
		INIT, /* nur Hintergrund ohne Bild */
		PREVIEW, /* Albumbild, aber nicht vollständig geladen */
		VIEW; /* geladenes Bild */
	}

	/**
	 * Listener, der über Änderungen des Bildstatus in Kenntnis gesetzt wird.
	 */
	public interface ImageStateListener
	{
		public void onImageStateChanged(ImageFragment imageFragment);
	}

	/**
	 * Argument keys are qualified with the class name so they cannot clash with other entries in
	 * the same arguments Bundle.
	 */
	private static final String ARG_PREVIEW_IMAGE_URI = "de.zalriza.android.fritzappmedia.gui.ImageFragment.ARG_PREVIEW_IMAGE_URI";
	private static final String ARG_DEFAULT_IMAGE_ID = "de.zalriza.android.fritzappmedia.gui.ImageFragment.ARG_DEFAULT_IMAGE_ID";
	private static final String ARG_SHOW_CROP = "de.zalriza.android.fritzappmedia.gui.ImageFragment.ARG_SHOW_CROP";
	private static final String ARG_IMAGE_URI = "de.zalriza.android.fritzappmedia.gui.ImageFragment.ARG_IMAGE_URI";
	private static final String ARG_IMAGE_PRIO = "de.zalriza.android.fritzappmedia.gui.ImageFragment.ARG_IMAGE_PRIO";

	/**
	 * Familienmethode fuer die initiale Erstellung eines {@link ImageFragment}. Im Gegensatz zu einer sekundaeren
	 * Erstellung mit {@link #newInstanceWithUri(boolean, int, String, de.zalriza.android.fritzappmedia.prefs.DownloadImagesTask.Priority)}
	 * wird hier keine Url uebergegeben.
	 * 
	 * @param showCropped
	 *            Ein- bzw. Ausschalten der Voransicht des Bilds gecroppt
	 * @param defaultImage
	 *            Standard-Bild, welches bei Nichtvorhandensein der Albumuri verwendet werden soll
	 * 
	 * @return Instanz eines {@link ImageFragment}
	 */
	public static ImageFragment newInstance(final boolean showCropped, final int defaultImage)
	{
		ImageFragment fragment = new ImageFragment();

		// Argumente in ein Bundle schnueren
		Bundle args = new Bundle();
		args.putInt(ARG_DEFAULT_IMAGE_ID, defaultImage);
		args.putBoolean(ARG_SHOW_CROP, showCropped);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Adds the image URI and download priority to the arguments of newInstance. The priority is
	 * stored by name and parsed back in onCreate, so priority must not be null here.
	 */
	public static ImageFragment newInstanceWithUri(final boolean showCropped, final int defaultImage, final String imageUri, final DownloadImagesTask.Priority priority)
	{
		ImageFragment fragment = ImageFragment.newInstance(showCropped, defaultImage);

		// Argumente mit Uri und Prioritaet zusaetzlich in ein Bundle schnueren
		fragment.getArguments().putString(ARG_IMAGE_URI, imageUri);
		fragment.getArguments().putString(ARG_IMAGE_PRIO, priority.toString());

		return fragment;
	}

	protected AlbumArtCache imageLoader = null;
	protected ImageFragmentLayout imageLayout;
	protected ImageView imageView;
	protected ProgressBar progressBar;
	/**
	 * Null means the layout keeps its own background. Only a non-null value is applied in
	 * onCreateView.
	 */
	private Integer backgroundColor = null;
	private int defaultImageId = 0;
	private String previewUri = null;
	private DownloadImagesTask.Priority priority = Priority.NORMAL;
	private String imageUri = null;
	private boolean showCrop = false;
	private ImageLoadTask loadTask = null;
	/**
	 * Guarded by the fragment's monitor in the callbacks that change it from the loader and the
	 * download task.
	 */
	private ImageState state = ImageState.INIT;
	/**
	 * True only after computeFitMatrix produced a positive scale. Until then getState reports INIT
	 * whatever state holds.
	 */
	protected boolean scaled = false;
	protected Handler handler = new Handler();
	private View.OnClickListener clickListener = null;
	private ImageStateListener stateListener = null;

	/**
	 * Callback from the album art cache. It only shows the art while no preview or full image is
	 * on screen (state INIT), so a late preview never replaces the full image. The bitmap is
	 * copied with createBitmap before display.
	 */
	protected AlbumArtCache.ArtCallback loadCallback = new AlbumArtCache.ArtCallback()
		{
			@Override
			public void onArtLoaded(long id, String uri, Bitmap image)
			{
				if (image != null)
				{
					synchronized (ImageFragment.this)
					{
						// Bitmap ist fertig geladen, jetzt anzeigen, falls noch kein Vollbild vorliegt
						if (state == ImageState.INIT && getActivity() != null)
						{
							try
							{
								showDrawable(new BitmapDrawable(getResources(), Bitmap.createBitmap(image)));
							}
							catch (OutOfMemoryError ex)
							{
								Logger.error("ImageFragment", "", ex);
							}
							// The state becomes PREVIEW even if out of memory prevented the
							// drawable from being shown.
							setState(ImageState.PREVIEW);
							progressBar.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		};

	public String getImageUri()
	{
		return imageUri;
	}

	public ImageView getImageView()
	{
		return imageView;
	}

	public ImageState getState()
	{
		// Callers see INIT while no fitted matrix exists yet, for example in crop mode or before
		// layout, or after onPause cleared scaled.
		return (scaled ? state : ImageState.INIT);
	}

	/**
	 * Statuswert setzen und auf Aenderung pruefen.
	 * 
	 * @param state
	 *            neuer Status
	 * @return true, wenn der Status geaendert wurde.
	 */
	private boolean setState(ImageState state)
	{
		boolean changed = false;
		if (this.state != state)
		{
			this.state = state;
			if (this.stateListener != null)
			{
				this.stateListener.onImageStateChanged(this);
			}
			changed = true;
		}
		return changed;
	}

	public void setStateListener(ImageStateListener stateListener)
	{
		this.stateListener = stateListener;
	}

	public void setImageClickListener(View.OnClickListener onClickListener)
	{
		this.clickListener = onClickListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		previewUri = getArguments().getString(ARG_PREVIEW_IMAGE_URI);
		defaultImageId = getArguments().getInt(ARG_DEFAULT_IMAGE_ID, 0);
		showCrop = getArguments().getBoolean(ARG_SHOW_CROP);
		imageUri = getArguments().getString(ARG_IMAGE_URI);
		try
		{
			// A missing or unknown priority name makes valueOf throw. Both cases fall back to
			// NORMAL.
			priority = Priority.valueOf(getArguments().getString(ARG_IMAGE_PRIO));
		}
		catch (Exception ex)
		{
			priority = Priority.NORMAL;
		}
		this.imageLoader = AlbumArtCache.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		imageLayout = (ImageFragmentLayout) inflater.inflate(R.layout.fragment_image, container, false);
		imageLayout.setOnSizeChangedListener(new ImageFragmentLayout.OnSizeChangedListener()
			{
				@Override
				public void onLayoutChanged()
				{
					onLayoutSizeChanged();
				}
			});
		if (backgroundColor != null)
		{
			imageLayout.setBackgroundColor(backgroundColor);
		}
		imageView = (ImageView) imageLayout.findViewById(R.id.image);
		// Einfacher Tap auf das Bild wird an den Click-Listener weitergereicht
		final GestureDetector gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e)
				{
					onImageClick(imageView);
					return true;
				}
			});
		// Always consumes the touch so the detector sees the whole gesture. As a result the view's
		// own click handling never runs, and only a confirmed single tap reaches the click
		// listener.
		imageView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					gestureDetector.onTouchEvent(event);
					return true;
				}
			});

		progressBar = (ProgressBar) imageLayout.findViewById(R.id.progress);

		return imageLayout;
	}

	@Override
	public void onDestroyView()
	{
		// The task is cancelled and detached under the same lock deliverImage checks. A delivery
		// arriving after this finds loadTask != this and touches no destroyed views.
		synchronized (this)
		{
			if (loadTask != null)
			{
				loadTask.cancelTask();
				loadTask = null;
			}
		}
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Posted rather than called directly so loading runs after the resume has finished.
		// loadImage checks isResumed again in case a pause came first.
		handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					loadImage();
				}
			});
	}

	@Override
	public void onPause()
	{
		// Bei Pause wird der Status zurueckgesetzt und das Bild entfernt
		setState(ImageState.INIT);
		this.scaled = false;
		imageView.setImageDrawable(null);
		super.onPause();
	}

	protected void onImageClick(View v)
	{
		if (clickListener != null)
		{
			clickListener.onClick(v);
		}
	}

	protected void onLayoutSizeChanged()
	{
		// Bild neu setzen
		if (imageView.getScaleType() == ImageView.ScaleType.MATRIX)
		{
			updateMatrix();
		}
	}

	/**
	 * Shows, in order, the cached preview or else the default resource, then arranges the full
	 * download when imageUri is set. An empty previewUri with defaultImageId 0 shows nothing.
	 */
	private void loadImage()
	{
		if (isResumed())
		{
			if (!TextUtils.isEmpty(previewUri))
			{
				// Vorschaubild nutzen und evtl. auf Album-Bild nachladen
				Bitmap image = imageLoader.getAlbumArt(System.nanoTime(), previewUri, priority, loadCallback);

				// Bitmap muss bereits im Cache liegen ...
				if (image != null)
				{
					try
					{
						showDrawable(new BitmapDrawable(getResources(), image));
					}
					catch (OutOfMemoryError ex)
					{
						Logger.error("ImageFragment", "", ex);
					}
					setState(ImageState.PREVIEW);
				}
			}
			else if (defaultImageId != 0)
			{
				// Standardbild anzeigen
				try
				{
					showDrawable(BitmapResources.loadBitmapDrawable(getResources(), defaultImageId));
				}
				catch (OutOfMemoryError ex)
				{
					Logger.error("ImageFragment", "", ex);
				}
				// The default image counts as final (VIEW) only when no full image will follow.
				setState(TextUtils.isEmpty(imageUri) ? ImageState.VIEW : ImageState.PREVIEW);
			}

			// Task starten
			if (!TextUtils.isEmpty(imageUri))
			{
				synchronized (this)
				{
					// An existing task for the same URI is kept. One for a different URI is
					// cancelled and the field is left null.
					if (loadTask == null)
					{
						loadTask = new ImageLoadTask(imageUri);
					}
					else if (!loadTask.getUrl().equals(imageUri))
					{
						// Neue Uri angegeben
						loadTask.cancelTask();
						loadTask = null;
					}
				}
			}

			// ProgressBar anzeigen, falls nicht ausgeblendet
			progressBar.setVisibility(state != ImageState.VIEW ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Drawable anzeigen.
	 * 
	 * @param drawable
	 *            Darzustellende Grafik
	 */
	protected void showDrawable(Drawable drawable)
	{
		// In crop mode the view fills the parent and the platform crops. Otherwise a fit matrix
		// sizes the view to the image's aspect ratio.
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		if (showCrop)
		{
			// Skalieren im Format Centercrop
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			layoutParams.width = ListView.LayoutParams.MATCH_PARENT;
			layoutParams.height = ListView.LayoutParams.MATCH_PARENT;
			imageView.setLayoutParams(layoutParams);
		}
		else if (drawable != null)
		{
			// Bild wird ueber eine Matrix skaliert
			imageView.setScaleType(ImageView.ScaleType.MATRIX);

			// Neue Bildmatrix erstellen
			imageView.setImageMatrix(computeFitMatrix(drawable, layoutParams));

			// Layoutparameter fuer die bloecke setzen
			imageView.setLayoutParams(layoutParams);
		}
		// Sicherstellen, daß dither eingeschaltet ist
		if (drawable != null)
		{
			drawable.setDither(true);
		}
		imageView.setImageDrawable(drawable);
	}

	protected void updateMatrix()
	{
		// Nur aktualisieren, wenn ein Drawable vorhanden ist
		Drawable d = imageView.getDrawable();
		if (d != null)
		{
			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
			imageView.setImageMatrix(computeFitMatrix(d, layoutParams));
			imageView.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Scales uniformly by the smaller of the two ratios, so the whole image fits. Example: layout
	 * 1000x500, image 200x200 gives widthScale 5 and heightScale 2.5. The scale is 2.5, so the
	 * width becomes (int)(0.5+2.5*200) = 500 and the height MATCH_PARENT. The result is null if
	 * there is no view or drawable.
	 */
	protected Matrix computeFitMatrix(final Drawable drawable, ViewGroup.LayoutParams layoutParams)
	{
		// Anpassungen nur machen, wenn Image da ist
		Matrix matrix = null;
		if (imageView != null && drawable != null)
		{
			// Dimensionen des Bildes auslesen
			int intrinsicWidth = drawable.getIntrinsicWidth();
			int intrinsicHeight = drawable.getIntrinsicHeight();

			// Faktoren fuer das automatische skalieren
			float widthScale = (float) imageLayout.getWidth() / (float) intrinsicWidth;
			float heightScale = (float) imageLayout.getHeight() / (float) intrinsicHeight;

			// Anpassungsmatrix erzeugen
			matrix = new Matrix();
			if (widthScale < heightScale)
			{
				// Das Bild wird im Vergleich zum View nicht so breit wie er ist -> Breite anpassen
				matrix.setScale(widthScale, widthScale);
				scaled = (widthScale > 0f);
				if (layoutParams != null)
				{
					layoutParams.width = ListView.LayoutParams.MATCH_PARENT;
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					layoutParams.height = (int)(0.5f + widthScale * (float) intrinsicHeight);
				}
			}
			else
			{
				// Das Bild wird im Vergleich zum View nicht so hoch wie er ist -> Höhe anpassen
				matrix.setScale(heightScale, heightScale);
				scaled = (heightScale > 0f);

				if (layoutParams != null)
				{
					layoutParams.width = (int)(0.5f + heightScale * (float) intrinsicWidth);
					layoutParams.height = ListView.LayoutParams.MATCH_PARENT;
				}
			}
		}
		return matrix;
	}

	private class ImageLoadTask extends DownloadImagesTask
	{
		public ImageLoadTask(String url)
		{
			super(url, priority);
		}

		@Override
		protected void deliverImage(String url, Bitmap image)
		{
			synchronized (ImageFragment.this)
			{
				// Only the current task may deliver. Cancelled or replaced tasks are ignored. The
				// state becomes VIEW even when the image is null, which ends the progress display.
				if (loadTask == this)
				{
					// Task beendet
					loadTask = null;

					// View aktualisieren, wenn Bild vorliegt
					if (image != null)
					{
						try
						{
							showDrawable(new BitmapDrawable(getResources(), image));
						}
						catch (OutOfMemoryError ex)
						{
							Logger.error("ImageFragment", "", ex);
						}
					}

					// Status merken und ProgressBar ausblenden
					setState(ImageState.VIEW);
					progressBar.setVisibility(View.GONE);
				}
			}
		}
	}
}

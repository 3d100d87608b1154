package de.zalriza.android.fritzappmedia.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import de.zalriza.android.fritzappmedia.prefs.DownloadImagesTask;
import de.zalriza.android.fritzappmedia.prefs.DownloadImagesTask.Priority;
import de.zalriza.android.fritzappmedia.prefs.SoftValueMap;
import de.zalriza.android.fritzappmedia.prefs.StreamUtils;
import de.zalriza.fundamentals.logger.Logger;

/**
 * Handles album art loading with a memory cache backed by a file cache.
 * Should be obtained by getInstance() and then be requested with getAlbumArt().
 */
public class AlbumArtCache
{


	private static final String LOG_TAG = "AlbumArtCache";


	/**
	 * Returns a shared instance.
	 * 
	 * @param context any context, only its application context is kept
	 */
	public static AlbumArtCache getInstance(Context context)
	{
		// The instance is held softly, so under memory pressure it can be collected and a new one
		// is created here, reloading the inventory. The method is not synchronized.
		if(instance != null)
		{
			AlbumArtCache obj = instance.get();
			if(obj != null)
				return obj;
		}

		instance = new SoftReference<AlbumArtCache>(new AlbumArtCache(context.getApplicationContext()));
		return instance.get();
	}
	private static SoftReference<AlbumArtCache> instance = null;


	/** Callback to notify about download/load completion */
	public interface ArtCallback
	{
		public void onArtLoaded(final long requestId, final String url, final Bitmap bitmap);
	}


	/**
	 * Returns the album art associated with the given URL or null if it's unavailable right now
	 * and adds a new download/load request for given priority, starting the process immediately.
	 * 
	 * @param requestId the caller's id of the request, passed back in the callback
	 * @param url download url of the album art to load or to read from cache
	 * @param priority download priority to use
	 * @param onArtLoaded callback notified when the album art has been loaded
	 * 
	 * @return album art or null while it's still unavailable
	 */
	public synchronized Bitmap getAlbumArt(final long requestId, final String url, final Priority priority, final ArtCallback onArtLoaded)
	{
		log(LOG_TAG, "get(" + requestId + ", " + url + ")");
		Bitmap result = null;
		if(!TextUtils.isEmpty(url))
		{
			// The memory cache is checked first. A hit returns at once and no callback is invoked.
			result = this.memoryCache.get(url);
			if(result == null)
			{	// not in memory cache, find album art in file cache
				// A miss in both caches only queues work; the caller gets null now, and the
				// callback receives the bitmap later.
				if(!this.getFromFileCache(requestId, url, priority, onArtLoaded))
				{	// not in file cache, download album art
					beginDownload(new ArtRequest(requestId, url, priority, onArtLoaded));
				}
			}

			// drop bitmaps that have been held long enough
			this.recentBitmaps.removeStale();
		}
		return result;
	}


	/**
	 * Removes all pending download and file read requests made with the given id.
	 * 
	 * @param requestId id of the requests to drop
	 */
	public synchronized void cancelRequests(final long requestId)
	{
		if(!this.downloadQueue.isEmpty())
		{
			// A snapshot array is iterated so that removing from the queue does not disturb the
			// iteration. Requests already taken by a running task are not affected.
			final ArtRequest[] requests = this.downloadQueue.toArray(new ArtRequest[this.downloadQueue.size()]);
			for(ArtRequest request : requests)
			{
				if(request.requestId == requestId)
				{
					this.downloadQueue.remove(request);
				}
			}
		}
		
		if(!this.fileReadQueue.isEmpty())
		{
			final ArtRequest[] requests = this.fileReadQueue.toArray(new ArtRequest[this.fileReadQueue.size()]);
			for(ArtRequest request : requests)
			{
				if(request.requestId == requestId)
				{
					this.fileReadQueue.remove(request);
				}
			}
		}

		this.recentBitmaps.removeStale();
	}


	private AlbumArtCache(final Context context)
	{
		this.context = context;
		// starts loading the inventory from the cache folder
		this.fileCacheTask = new FileCacheMaintainTask();
	}


	/**
	 * Queues a file cache read request if the URL might be in the file cache.
	 * 
	 * @return true, if the request was queued for reading from the file cache
	 */
	private synchronized boolean getFromFileCache(final long requestId, final String url, final Priority priority, final ArtCallback callback)
	{
		// A fileCacheSize of -1 means the inventory or cache folder could not be set up, so every
		// request goes straight to download.
		if(this.fileCacheSize != -1)
		{	// cache functionality was not disabled
			log(LOG_TAG, "getFromFileCache(" + url + ")");

			for(ArtRequest contained : this.fileReadQueue)
			{
				// A duplicate counts only when request id, URL and the identical callback object all
				// match. Another callback for the same URL adds its own request.
				if(contained.requestId == requestId &&
						contained.url.equals(url) &&
						contained.callback == callback)
				{
					log(LOG_TAG, "getFromFileCache: request already in list");
					return true;
				}
			}

			// Before the inventory is loaded, the URL cannot be checked, so the request is queued
			// on trust; a miss later falls back to download.
			if(this.inventory == null)
			{	// inventory not loaded yet, reading starts after loading
				this.fileReadQueue.add(new ArtRequest(requestId, url, priority, callback));
				return true;
			}

			for(InventoryEntry entry : this.inventory)
			{
				if(url.equals(entry.mUrl))
				{
					this.fileReadQueue.add(new ArtRequest(requestId, url, priority, callback));
					this.fillFileReadTask();
					return true;
				}
			}
			return false;
		}
		return false;
	}// method getFromFileCache


	/**
	 * Maps a failed download URL to the time until which it is skipped.
	 */
	private static class DeadLinks extends ArrayMap<String, Long>
	{

		private long lastMaintained = 0;


		public DeadLinks()
		{
			super();
		}


		public synchronized boolean isDeadLink(final String key)
		{
			final Long val = super.get(key);
			// An entry counts as dead only until its expiry time. Expired entries act as live
			// again before maintain() removes them.
			return (val != null ? (System.currentTimeMillis() < val) : false);
		}


		public synchronized void markDead(final String key)
		{
			this.put(key, System.currentTimeMillis() + TIME_TO_DEAD_ELIMINATION);
		}


		public synchronized void maintain()
		{
			final long currentTime = System.currentTimeMillis();
			if(this.lastMaintained + TIME_TO_DEAD_ELIMINATION <= currentTime)
			{	// maintenance should not be more than every five minutes
				this.lastMaintained = currentTime;
				log(LOG_TAG, "DeadDownloadLinks.maintain()");

				final List<String> remove = new ArrayList<>();
				for(int i = 0, n = this.size(); i < n; ++i)
				{
					final long val = this.valueAt(i);
					if(val < currentTime)
					{
						remove.add(this.keyAt(i));
					}
				}
				if(!remove.isEmpty())
				{
					log(LOG_TAG, "DeadDownloadLinks.maintain: remove outdated dead links: " + remove.size());
					this.removeAll(remove);
				}
			}
		}


	}// class DeadLinks


	/**
	 * Pairs a value with the time it was created, in milliseconds.
	 */
	private static class TimedEntry<T>
	{
		private T value;

		private long timestamp = System.currentTimeMillis();


		public TimedEntry(final T value)
		{
			super();
			this.value = value;
		}
	}// class TimedEntry<T>


	/**
	 * Holds strong references so bitmaps in the soft-valued memory cache are not collected right
	 * after loading.
	 */
	private class TimedList<T> extends ArrayList<TimedEntry<T>>
	{


		private static final long serialVersionUID = 1L;


		private long mLastMaintained = 0;


		public void addTimed(final T element)
		{
			this.removeStale();
			this.add(new TimedEntry<T>(element));
		}


		public void removeStale()
		{
			if(!this.isEmpty())
			{
				final long currentTime = System.currentTimeMillis();
				// The list is scanned at most once per second. Entries older than one second are
				// then dropped, releasing the strong reference to their bitmap.
				if(TIME_TO_REMOVE_STALE < (currentTime - this.mLastMaintained))
				{	// maintenance should not be more than every second
					this.mLastMaintained = currentTime;

					final Iterator<TimedEntry<T>> iter = this.iterator();
					while(iter.hasNext())
					{
						if(TIME_TO_REMOVE_STALE < (currentTime - iter.next().timestamp))
						{
							iter.remove();
						}
					}
				}
			}
		}
	}// class TimedList<T>


	private static class InventoryEntry implements Serializable
	{
		private static final long serialVersionUID = 5679115869386876716L;


		private String mUrl;

		private String mFilename;

		private long mTimeStamp;


		private InventoryEntry(final String url, final String filename)
		{
			super();
			this.mUrl = url;
			this.mTimeStamp = System.currentTimeMillis();
			this.mFilename = filename;
		}
	}// InventoryEntry


	private static class PendingWrite
	{
		private byte[] data = null;

		private String url = null;


		private PendingWrite(final String url, final byte[] data)
		{
			this.url = url;
			this.data = data;
		}// ctor
	}// class PendingWrite


	private static class ArtRequest
	{
		private long readStartTime = 0;
		
		private long requestTime;

		private long requestId;

		private String url;

		private Priority priority;

		private ArtCallback callback;


		private ArtRequest(final long requestId, final String url, final Priority priority, final ArtCallback callback)
		{
			super();
			this.requestId = requestId;
			this.url = url;
			this.priority = priority;
			this.callback = callback;
			this.requestTime = System.currentTimeMillis();
		}// ctor
	}// class ArtRequest


	private static class PriorityRequestQueue extends LinkedList<ArtRequest>
	{
		private static final long serialVersionUID = 1L;
		
		
		/**
		 * Overridden so that any caller of getFirst sees the highest-priority request, not the
		 * head of the list. Returns null instead of throwing when empty.
		 */
		@Override
		public ArtRequest getFirst()
		{
			return this.peekHighestPriority();
		}


		/**
		 * @return the first request with the highest priority or null if empty
		 */
		public ArtRequest peekHighestPriority()
		{
			ArtRequest highest = null;
			if(!isEmpty())
			{
				for(ArtRequest request : this)
				{
					// A strict comparison keeps the earliest request among equal priorities, so
					// requests of the same priority are served in FIFO order. A higher ordinal
					// means a higher priority.
					if(highest==null ||
							highest.priority.ordinal()<request.priority.ordinal())
						highest = request;
				}
			}
			return highest;
		}// method peekHighestPriority
		
		
	}// class PriorityRequestQueue


	/** In memory cache of decoded album art by URL */
	private SoftValueMap<String, Bitmap> memoryCache = new SoftValueMap<>();


	/** Keeps recently loaded bitmaps referenced for a short time */
	private TimedList<Bitmap> recentBitmaps = new TimedList<>();


	/** Download links that failed recently, with the time until they are skipped */
	private DeadLinks deadLinks = new DeadLinks();


	private Context context = null;


	/** Current size of the file cache, -1 if the file cache is disabled */
	private long fileCacheSize = 0;


	/** Cached after first load of the inventory file that holds a list of all entries */
	private LinkedList<InventoryEntry> inventory = null;


	/** Un-satisfied requests to be read from cache */
	private PriorityRequestQueue fileReadQueue = new PriorityRequestQueue();


	/** Cache files waiting to be written, in FIFO order */
	private LinkedList<PendingWrite> pendingWrites = new LinkedList<>();


	/** Reference to the task that maintains the file cache, loads the inventory, and writes cache files */
	private FileCacheMaintainTask fileCacheTask = null;


	/** The currently running file cache read task */
	private FileCacheReadTask fileReadTask = null;


	/** Un-satisfied download requests */
	private PriorityRequestQueue downloadQueue = new PriorityRequestQueue();


	/** Currently running download tasks */
	private LinkedList<DownloadImagesTask> activeDownloads = new LinkedList<>();




	/** Loads the inventory, cleans up the cache folder and writes pending cache files. */
	private class FileCacheMaintainTask extends AsyncTask<Integer/* passed for execute */, Integer/* passed for progress */, Integer/* returned at runtime */>
	{


		public FileCacheMaintainTask()
		{
			this.execute((Integer[]) null);
		}


		@Override
		protected Integer doInBackground(final Integer... nothings)
		{
			while(this.processNextWrite()); // process all the pending writes
			
			deadLinks.maintain();
						
			return 0;
		}


		@Override
		protected void onProgressUpdate(final Integer... nothings)
		{
			fillFileReadTask();
		}


		/**
		 * @return true, if a pending write was processed and there might be more to do
		 */
		private boolean processNextWrite()
		{
			boolean isMaintaining = true;
			if(!this.loadInventory())
			{
				synchronized(AlbumArtCache.this)
				{
					isMaintaining = false; // disables the file cache
					fileCacheSize = -1;

					pendingWrites.clear();

					// Clearing the reference only when it still points here lets putToFileCache
					// start a fresh task next time. It also keeps a newer task from being
					// forgotten.
					if(fileCacheTask==this)
						fileCacheTask = null;
				}
				// Reads queued before the inventory find no inventory and go on to download.
				this.publishProgress((Integer)null);
			}
			else
			{
				PendingWrite pendingWrite = null;
				synchronized(AlbumArtCache.this)
				{
					if(!pendingWrites.isEmpty())
						pendingWrite = pendingWrites.removeFirst();
	
					if(pendingWrite==null)
					{	// nothing more to do here for now
						isMaintaining = false;
						// This must happen in the same lock as the empty check; otherwise a write
						// queued in between would find a task set and never be processed.
						if(fileCacheTask==this)
							fileCacheTask = null;
					}
				}
				if(pendingWrite!=null)
					this.writeFile(pendingWrite);
			}

			return isMaintaining;
		}


		private boolean loadInventory()
		{
			log(LOG_TAG, "FileCacheMaintainTask.load()");
			boolean result = (fileCacheSize != -1); // file cache not disabled
			if(result &&
					inventory==null)
			{	// inventory might be saved
				LinkedList<InventoryEntry> loadedInventory = null;

				ObjectInputStream ois = null;
				try
				{
					ois = new ObjectInputStream(context.openFileInput(INVENTORY_FILE));
					loadedInventory = (LinkedList<InventoryEntry>)ois.readObject();
				}
				catch(final FileNotFoundException ex)
				{
					Logger.debug(LOG_TAG, "No cache inventory, creating a new one.");
				}
				catch(final Exception ex)
				{
					Logger.warn(LOG_TAG, "Could not load album art cache inventory, creating a new one.", ex);
				}
				finally
				{
					StreamUtils.closeQuietly(ois);
				}

				// Stays false if the cache folder cannot be used, which makes processNextWrite
				// disable the file cache for good (fileCacheSize = -1).
				result = false;	// if inventory is not saved or broken create a new inventory list
				if(loadedInventory==null)
				{
					try
					{
						loadedInventory = new LinkedList<InventoryEntry>();
					}
					catch(final Exception ex)
					{
						Logger.error(LOG_TAG, "Could not create album art cache inventory.", ex);
					}
				}

				if(loadedInventory!=null)
				{	// get the cache folder and list it, update the inventory list, and calculate the cache size
					File cacheDir = new File(context.getCacheDir(), CACHE_FOLDER);
					if((cacheDir.exists() && cacheDir.isDirectory()) ||
							cacheDir.mkdir())
					{
						long size = 0;
						try
						{
							final File[] fileList = cacheDir.listFiles();

							final List<InventoryEntry> remove = new LinkedList<InventoryEntry>();
							final long currentTime = System.currentTimeMillis();
							for(InventoryEntry entry : loadedInventory)
							{
								if(entry!=null &&
										!TextUtils.isEmpty(entry.mFilename))
								{
									boolean isFound = false;
									for(int i = 0, n = fileList.length; i < n; ++i)
									{
										if(fileList[i]!=null &&
												entry.mFilename.equals(fileList[i].getName()))
										{
											isFound = true;
											// Entries older than a day keep their file in
											// fileList, so that file is deleted below together
											// with unknown files.
											if((currentTime - entry.mTimeStamp) > TIME_TO_FILE_ELIMINATION)
											{
												remove.add(entry);		// remove outdated caches from list
											}
											else
											{
												size += fileList[i].length();
												// Nulling the slot marks the file as kept; every
												// slot still set afterwards gets deleted.
												fileList[i] = null;	// fileList now contains only the outdated or inventory-less files
											}
											break;
										}
									}
									if(!isFound)
									{	// no file for this inventory entry
										remove.add(entry);
									}
								}
							}

							for(InventoryEntry entry : remove)
							{
								loadedInventory.remove(entry);
							}

							for(File file : fileList)
							{
								if(file!=null &&
										!file.delete())
									Logger.warn(LOG_TAG, "Could not delete old cache file " + file.getName());			// remove the outdated or unknown files
							}
						}
						catch(final Exception ex)
						{
							Logger.warn(LOG_TAG, "Failed to clean up cache folder.", ex);
						}

						Logger.info(LOG_TAG, "Loaded " + loadedInventory.size() + " file(s) with " + size + " bytes");

						boolean fillTask = false;
						synchronized(AlbumArtCache.this)
						{
							inventory = loadedInventory;
							fileCacheSize = size;

							fillTask = !fileReadQueue.isEmpty();
						}

						if(fillTask)
						{
							// The read queue can only be served on the UI thread through
							// onProgressUpdate, because requests queued before the inventory
							// existed were parked without starting a read task.
							this.publishProgress((Integer)null);
						}

						result = true;

					}// if: cache folder is ok
					else
					{
						Logger.error(LOG_TAG, "Could not create album art cache folder.");
					}
				}// if: inventory is ok
			}// if: loading is ok and inventory must be loaded
			return result;
		}// method loadInventory


		private void writeFile(final PendingWrite pendingWrite)
		{
			log(LOG_TAG, "FileCacheMaintainTask.write()");
			// 1. prepare for caching the new item by removing old items
			if(pendingWrite.data!=null)
			{
				boolean isValid = true;
				final File cacheDir = new File(context.getCacheDir(), CACHE_FOLDER);
				isValid = freeSpaceBeforeAdd(cacheDir, pendingWrite.data.length);
				if(isValid)
				{	// 2. create the new file
					long currentTime = System.currentTimeMillis();
	
					File newFile = null;
					// The file is named after the current millisecond, counting up until the name
					// is free, so two writes in the same millisecond never share a file.
					while(newFile==null)
					{
						File file = new File(cacheDir, Long.toString(currentTime));
						if(!file.exists())
							newFile = file;
	
						currentTime++;
					}
	
					// 3. write the new cache file
					FileOutputStream fos = null;
					try
					{
						fos = new FileOutputStream(newFile);
						fos.write(pendingWrite.data);
					}// try: cache the new file
					catch(final Exception ex)
					{	// delete the file that was not written entirely
						Logger.warn(LOG_TAG, "Could not write album art cache file for " + pendingWrite.url, ex);
						// Only a partly written file is removed. The inventory and fileCacheSize
						// are updated only after a complete write.
						if(newFile.exists())
							newFile.delete();
						return;
					}
					finally
					{
						StreamUtils.closeQuietly(fos);
					}

					log(LOG_TAG, "FileCacheMaintainTask.write: written " + newFile.getName() + " with " + newFile.length() + " bytes");

					// 4. update and save the inventory
					long currentSize;
					LinkedList<InventoryEntry> clonedInventory;
					synchronized(AlbumArtCache.this)
					{
						inventory.add(new InventoryEntry(pendingWrite.url, newFile.getName()));

						fileCacheSize += newFile.length();
						currentSize = fileCacheSize;
						// A clone is serialized outside the lock so the slow write does not block
						// callers, and later changes to the inventory do not corrupt the stream.
						clonedInventory = (LinkedList<InventoryEntry>)inventory.clone();
					}
					ObjectOutputStream oos = null;
					try
					{
						oos = new ObjectOutputStream(context.openFileOutput(INVENTORY_FILE, Context.MODE_PRIVATE));
						oos.writeObject(clonedInventory);
					}
					catch(final Exception ex)
					{
						Logger.error(LOG_TAG, "Could not write album art cache inventory.", ex);
					}
					finally
					{
						StreamUtils.closeQuietly(oos);
					}
					log(LOG_TAG, "FileCacheMaintainTask.write: mFileCacheSize == " + currentSize + " bytes");
				}// if: there is enough free space
			}// if: something is downloaded
		}// method writeFile


		/**
		 * @return true, if there is room for the new cache file that is going to be added
		 */
		private boolean freeSpaceBeforeAdd(final File cacheDir, final long sizeToBeAdded)
		{
			log(LOG_TAG, "FileCacheMaintainTask.freeBeforeAdd()");

			// preparing to cache the new item by removing old items
			boolean result = true;
			if(sizeToBeAdded > 0)
			{
				final long currentFree = cacheDir.getUsableSpace();
				log(LOG_TAG, "FileCacheMaintainTask.freeBeforeAdd: file cache: size == " + fileCacheSize + ", sizeToAdd == " + sizeToBeAdded + ", free == " + currentFree);
				long toFree = sizeToBeAdded;
				final long newSize = fileCacheSize + sizeToBeAdded;
				// The file is cached without evicting when the new total is at most a third of
				// cache plus free space and at most 20 MiB, or when the total is at most 2 MiB and
				// the file fits. Example: cache 5 MiB, file 1 MiB, free 30 MiB gives 18 < 35, so
				// nothing is evicted.
				if((3 * newSize < fileCacheSize + currentFree && // enough free space
						newSize <= 20 * 1024 * 1024) ||			// and the cache does not get too big
						(newSize <= 2 * 1024 * 1024 &&			// or the cache is small
						sizeToBeAdded < currentFree)) 			// and there is enough space to add the file
				{
					toFree = 0;
				}
				log(LOG_TAG, "FileCacheMaintainTask.freeBeforeAdd: free before adding new cache file: " + toFree + " bytes");

				if(toFree > 0)
				{
					synchronized(AlbumArtCache.this)
					{
						long freed = 0;
						// Evicts from the head of the inventory, which holds the oldest writes
						// because new entries are appended. Entries whose files are already gone
						// free nothing but are still dropped.
						while(!inventory.isEmpty() &&
								freed < toFree)
						{
							final InventoryEntry entry = inventory.removeFirst();
							File entryFile = null;
							try
							{
								entryFile = new File(cacheDir, entry.mFilename);
							}
							catch(NullPointerException ex)
							{
								Logger.warn(LOG_TAG, "Removed invalid entry from inventory");
							}
							if(entryFile != null && entryFile.exists())
							{
								final long length = entryFile.length();
								freed += length;
								fileCacheSize -= length;
								if(fileCacheSize<0)
									fileCacheSize = 0;

								if(!entryFile.delete())
									Logger.warn(LOG_TAG, "Could not delete cache file " + entry.mFilename + " but removed it from inventory.");
							}
						}/// while: entries were removed, file cache has enough space for new file
					}// synchronized(AlbumArtCache.this)
				}

				final long enhancedFree = cacheDir.getUsableSpace();
				log(LOG_TAG, "FileCacheMaintainTask.freeBeforeAdd: file cache: free == " + enhancedFree);
				// After eviction the request is refused when the disk still has less usable space
				// than the amount that had to be freed, not than the file size.
				result = (enhancedFree >= toFree);
			}// if: there is something to be checked
			return result;
		}// method freeSpaceBeforeAdd


	}// class FileCacheMaintainTask


	abstract class FileCacheReadTask extends DownloadImagesTask
	{

		public FileCacheReadTask()
		{
			super(null); // url and file are set when reading starts
		}


		@Override
		protected Bitmap doInBackground(final Integer... nothings)
		{
			Bitmap result = null;

			InventoryEntry entry = null;
			ArtRequest request = null;
			synchronized(AlbumArtCache.this)
			{	// read the request that is next in the queue
				// The request is only peeked, not removed, so onFileRead can collect every queued
				// request for the same URL at once.
				request = fileReadQueue.peekHighestPriority();
				if(request != null)
				{
					url = request.url;
					if(inventory!=null)
					{	// there is something to read from cache
						for(InventoryEntry i : inventory)
						{
							if(url.equals(i.mUrl))
							{
								entry = i;
								break;
							}
						}
					}
				}
			}// synchronized(AlbumArtCache.this)

			if(entry != null)
			{
				log(LOG_TAG, "FileCacheReadTask: inventory hit for " + url);
				final File cacheDir = new File(context.getCacheDir(), CACHE_FOLDER);
				file = new File(cacheDir, entry.mFilename);
				request.readStartTime = System.currentTimeMillis();
				result = super.doInBackground(nothings);
			}
			else
			{
				log(LOG_TAG, "FileCacheReadTask: nothing read from cache");
				// An empty queue or an inventory miss leaves url unset, which onFileRead treats
				// as "nothing was read" and simply starts the next read.
				result = null;
			}

			return result;
		}// method doInBackground


	}// class FileCacheReadTask


	private synchronized void fillFileReadTask()
	{
		log(LOG_TAG, "onNextFileRead()");
		// At most one file read task runs at a time; each completion calls this again for the next
		// request.
		if(this.fileReadTask == null &&
				!fileReadQueue.isEmpty())
		{
			log(LOG_TAG, "onNextFileRead: starting new read task for " + fileReadQueue.peekHighestPriority().url);
			this.fileReadTask = new FileCacheReadTask()
			{
				@Override
				protected void deliverImage(final String url, final Bitmap bitmap)
				{
					onFileRead(this, url, bitmap);
				}
			};
		}
	}


	final void onFileRead(final FileCacheReadTask finished, final String url, final Bitmap bitmap)
	{
		log(LOG_TAG, "onFileRead(" + url + ", " + bitmap + ")");
		
		LinkedList<ArtRequest> requests = null;
		
		if(TextUtils.isEmpty(url))
		{	// nothing was read
			synchronized(this)
			{
				if(finished == this.fileReadTask)
					this.fileReadTask = null;
				this.fillFileReadTask();
			}
		}
		else
		{	// the result can be the bitmap or a failure because it was not found in cache
			log(LOG_TAG, "onFileRead(" + url + (bitmap==null ? "), NO BITMAP" : ")"));
			
			final long now = System.currentTimeMillis();
			requests = new LinkedList<>(); // requests to be notified outside the lock
			synchronized(this)
			{
				if(bitmap != null)
				{
					this.memoryCache.put(url, bitmap);
					// keep the bitmap for some time to avoid short breaks in between album displays
					this.recentBitmaps.addTimed(bitmap);
				}// if: bitmap was filled
				
				// remove all requests for this url
				for(ArtRequest req : this.fileReadQueue)
					if(url.equals(req.url))
						requests.add(req);
				
				for(ArtRequest req : requests)
				{
					if(req.readStartTime > 0)
						log(LOG_TAG, "  request waited " + (req.readStartTime - req.requestTime) + "ms, read " + (now - req.readStartTime) + "ms");
					else
						log(LOG_TAG, "  request waited " + (now - req.requestTime) + "ms");
					this.fileReadQueue.remove(req);
					// A read failure, such as a missing or undecodable file, hands each request on
					// to the download queue instead of reporting null.
					if(bitmap == null)
					{	// not in cache, download bitmap
						beginDownload(req);
					}
				}
				
				// The finished task is cleared before the next one is started, so a new read task
				// can be created.
				if(finished == this.fileReadTask)
					this.fileReadTask = null;
				this.fillFileReadTask();
			}// synchronized(this)
			
			
			log(LOG_TAG, "onFileRead: " + requests.size() + " requests " + (bitmap==null ? "failed, queued to download" : "done"));
			// Callbacks run outside the lock so that a callback calling back into the cache cannot
			// deadlock or change the queue during iteration. On failure no callback is made here;
			// the download reports later.
			if(bitmap != null)
			{
				for(ArtRequest req : requests)
				{
					if(req.callback != null)
					{
						try
						{
							req.callback.onArtLoaded(req.requestId, url, bitmap);
						}
						catch(final Exception ex)
						{
							Logger.error(LOG_TAG, "", ex);
						}
					}
				}
			}
			
			log(LOG_TAG, "onFileRead: " + (System.currentTimeMillis() - now) + "ms to proceed");
		}// if: url not empty
	}


	/**
	 * Queues the downloaded album art to be written to the file cache folder asynchronously.
	 */
	private synchronized void putToFileCache(final String url, final byte[] data)
	{
		if(this.fileCacheSize != -1)
		{	// cache functionality was not disabled
			log(LOG_TAG, "putToFileCache(" + url + ")");

			boolean isContained = false;
			for(PendingWrite pw : this.pendingWrites)
			{
				// At most one pending write per URL; a second download of the same URL while the
				// first is still queued is dropped.
				if(pw.url.equals(url))
				{
					isContained = true;
					log(LOG_TAG, "putToFileCache: request already in list");
					break;
				}
			}
			if(!isContained)
				this.pendingWrites.add(new PendingWrite(url, data));

			// The maintain task ends when the queue runs dry and clears its reference, so a new
			// one is started here.
			if(this.fileCacheTask == null)
			{	// previous task has completed and must be started again
				this.fileCacheTask = new FileCacheMaintainTask();
			}// if: first enqueue
		}// if: file cache is up and running
	}// method putToFileCache


	/**
	 * Enqueues a new download request or raises the priority of a queued one.
	 */
	private synchronized void beginDownload(final ArtRequest req)
	{
		log(LOG_TAG, "beginDownload(" + req.url + ")");
		
		boolean isContained = false;
		for(ArtRequest contained : downloadQueue)
		{
			if(contained.requestId == req.requestId &&
					contained.url.equals(req.url) &&
					contained.callback == req.callback)
			{
				isContained = true;
				log(LOG_TAG, "beginDownload: request already in list");
				// Raises, never lowers, the priority of a duplicate request already in the queue.
				if(contained.priority.ordinal() < req.priority.ordinal()) // is higher priority
				{
					contained.priority = req.priority;
				}
				break;
			}
		}
		if(!isContained)
		{
			this.downloadQueue.add(req);
		}
		// else do nothing and wait for data coming back

		this.startNextDownload();
	}// method beginDownload


	private synchronized void startNextDownload()
	{
		log(LOG_TAG, "onNextDownload()");
		// Only one download is started per call, because of the break below; dead links are
		// drained in the same loop without counting against NUM_CONCURRENT_DOWNLOADS. Each later
		// completion calls this again, so up to four tasks run side by side.
		while(this.activeDownloads.size()<NUM_CONCURRENT_DOWNLOADS &&
					!this.downloadQueue.isEmpty())
		{
			ArtRequest nextReq = this.downloadQueue.peekHighestPriority();
			this.downloadQueue.remove(nextReq);
			if(!this.deadLinks.isDeadLink(nextReq.url))
			{
				log(LOG_TAG, "onNextDownload: starting new download task for " + nextReq.url);
				startDownload(nextReq);
				break;
			}
			log(LOG_TAG, "onNextDownload: skipping dead download link " + nextReq.url);
			// internallyCalled=true keeps the dead-link expiry from being pushed out again and
			// stops recursion back into startNextDownload, which is already looping under this
			// lock.
			onDownloaded(nextReq, nextReq.url, null, null, true);
		}
	}


	private synchronized void startDownload(@NonNull final ArtRequest req)
	{
		this.activeDownloads.add(new DownloadImagesTask(req.url, req.priority)
		{
			@Override
			public void deliverImage(final String url, final Bitmap bitmap)
			{
				synchronized(AlbumArtCache.this)
				{
					// Removed under the lock before onDownloaded so that startNextDownload sees a
					// free slot.
					AlbumArtCache.this.activeDownloads.remove(this);
				}
				onDownloaded(req, url, bitmap, imageData, false);
			}
		});
	}


	/**
	 * Called when a download finished to save the downloaded data in memory cache and file cache as well as to deliver the result to the callbacks.
	 */
	private void onDownloaded(final ArtRequest finished, final String url, final Bitmap bitmap, final byte data[], final boolean internallyCalled)
	{
		log(LOG_TAG, "onDownloaded(" + url + (bitmap==null ? "), NO BITMAP" : ")"));
			
		LinkedList<ArtRequest> requests = new LinkedList<>(); // requests to be notified outside the lock
		synchronized(this)
		{
			if(bitmap == null)
			{	// do not try this failing url again for five minutes
				// Links skipped as already dead are not marked again, so the five-minute window
				// counts from the real failure.
				if(!internallyCalled)
					this.deadLinks.markDead(url);
			}
			else
			{
				// Only real downloads carry raw bytes to persist; a null buffer still updates the
				// memory cache.
				if(data != null)
					this.putToFileCache(url, data);
					
				this.memoryCache.put(url, bitmap);
				// keep the bitmap for some time to avoid short breaks in between album displays
				this.recentBitmaps.addTimed(bitmap);
			}// if: bitmap was filled
			
			// The finished request is no longer in the queue; the others for the same URL are
			// removed and answered with the same result.
			requests.add(finished);
			for(Iterator<ArtRequest> i = this.downloadQueue.iterator(); i.hasNext(); )
			{
				final ArtRequest req = i.next();
				if(url.equals(req.url))
				{
					requests.add(req);
					i.remove();
				}
			}
				
			if(!internallyCalled)
				this.startNextDownload();
		}// synchronized
		
		log(LOG_TAG, "onDownloaded: " + requests.size() + " requests done");
		for(ArtRequest req : requests)
		{
			if(req.callback != null)
			{
				try
				{
					// On failure, callbacks get a null bitmap, unlike file reads, where failures
					// go on to download.
					req.callback.onArtLoaded(req.requestId, url, bitmap);
				}
				catch(final Exception ex)
				{
					Logger.error(LOG_TAG, "", ex);
				}
			}
		}
	}// method onDownloaded


	private static void log(String tag, String msg)
	{
	}


	private static final String CACHE_FOLDER = "albumart";

	private static final String INVENTORY_FILE = "albumart.ser";

	/**
	 * In milliseconds: how long recent bitmaps stay held, and the minimum gap between stale
	 * sweeps.
	 */
	private static final long TIME_TO_REMOVE_STALE = 1000;

	private static final int NUM_CONCURRENT_DOWNLOADS = 4;

	/**
	 * One day in milliseconds; older cache files are dropped when the inventory loads.
	 */
	private static final long TIME_TO_FILE_ELIMINATION = 24 * 60 * 60 * 1000L;
	
	/**
	 * Five minutes in milliseconds: how long a failed URL is skipped, and the minimum interval
	 * between DeadLinks sweeps.
	 */
	private static final long TIME_TO_DEAD_ELIMINATION = 5 * 60 * 1000L;


}// class AlbumArtCache

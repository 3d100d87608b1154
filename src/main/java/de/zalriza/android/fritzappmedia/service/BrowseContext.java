package de.zalriza.android.fritzappmedia.service;

import android.text.TextUtils;
import android.util.SparseArray;

import de.zalriza.android.upnpav.ItemType;
import de.zalriza.android.upnpav.ViewItem;
import de.zalriza.fundamentals.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.EmptyStackException;
import java.util.Stack;

// Verwaltet den Navigationszustand im Verzeichnisbaum eines Medienservers:
// den Pfad von der Wurzel zum aktuellen Container und dessen Ladezustand.
public class BrowseContext
{
   // Gemeinsam genutzte Instanz ohne Wurzelknoten.
   public static final BrowseContext instance = new BrowseContext();

   // State charakterisiert den Ladezustand des aktuellen Containers.
   // Der Zustand wird verändert durch resumeLoading(), cancelLoading(),
   // onContainerLoading2(), reloadCurrent() oder durch open/back/root-Funktionen.
   private enum State { IDLE, CD, LS, DONE };

   private State state;

   // Pfad vom Wurzelknoten des Baums zum aktuellen Container
   private Stack<ContainerItem> path;
   
   // Pfad, der vor dem letzten Open-/Back-/Root-Kommando gültig war
   private Stack<ContainerItem> savedPath;

   private StringPool strings;

   // Erzeugt einen Kontext mit dem gegebenen Wurzelknoten als aktuellem Container.
   public BrowseContext( ContainerItem root )
   {
      state = State.IDLE;
      path = new Stack<ContainerItem>();
      savedPath = null;
      strings = new StringPool();

      if( root == null )
      {
         throw new IllegalArgumentException( "Argument root must not be null." );
      }

      path.push( root );
      state = State.CD;
   }

   // Erzeugt die leere Instanz BrowseContext.instance.
   private BrowseContext()
   {
      state = State.IDLE;
      path = new Stack<ContainerItem>();
      savedPath = null;
      strings = new StringPool();
   }

   // Zustand CD: ein Verzeichniswechsel wurde angefordert, der Inhalt
   // des neuen Containers ist noch nicht bestätigt.
   public boolean isContainerShown()
   {
      return state == State.CD;
   }

   public boolean isLoading()
   {
      return state == State.LS;
   }

   public boolean isDone()
   {
      return state == State.DONE;
   }

   // Gibt die Tiefe im Baum an. getDepth() == 0 bedeutet, der Root-Knoten
   // ist aktuell.
   public int getDepth()
   {
      // The root counts as depth 0, so a path of three containers gives depth 2; an empty path
      // also gives 0, the same as a root-only path.
      int size = path.size();
      if( size > 0 )
      {
         --size;
      }
      else
      {
         size = 0;
      }
      return size;
   }

   public ContainerItem getRoot()
   {
      ContainerItem root = null;

      try
      {
         root = path.get( 0 );
      }
      catch( IndexOutOfBoundsException e )
      {
         ; // ignore
      }

      return root;
   }

   public boolean isRootType( int type )
   {
      boolean result = false;

      try
      {
         // Compares the root's object id with the given type; false whenever the path is empty.
         result = path.get( 0 ).getObjectId() == type;
      }
      catch( IndexOutOfBoundsException e )
      {
         ; // ignore
      }

      return result;
   }

   // Gibt den Knoten zurück, dessen Inhalt aktuell geladen ist bzw. wird
   public ContainerItem getCurrent()
   {
      ContainerItem current = null;

      try
      {
         current = path.peek();
      }
      catch( EmptyStackException e )
      {
         ; // ignore
      }

      return current;
   }
   
   // Setzt den aktuellen Knoten zurück in den Ladezustand, damit sein
   // Inhalt neu geladen wird.
   public ContainerItem reloadCurrent()
   {
      ContainerItem node = null;

      // While a container change is still unconfirmed (CD), the current node must not be reset, so
      // null is returned.
      if( !isContainerShown() )
      {
         node = getCurrent();
         if( node != null )
         {
            // The expected count is kept across cancelLoading(), which sets it to 0, so the reload
            // still knows how many entries to wait for.
            int count = node.getExpectedChildCount();
            cancelLoading();
            node.getChildren().clear();
            node.setExpectedChildCount( count );
            state = State.LS;
         }
      }

      return node;
   }

   public boolean openChild( int objectId )
   {
      boolean result = false;

      if( !isContainerShown() )
      {
         ContainerItem current = getCurrent();
         if( current != null )
         {
            ContainerItem child = current.findChildContainer( objectId );
            if( child != null )
            {
               // The copy is what cancelLoading() restores if the server never confirms the new
               // container.
               savedPath = (Stack<ContainerItem>) path.clone();
               path.push( child );
               state = State.CD;
               result = true;
            }
         }
      }

      return result;
   }

   public boolean goBack()
   {
      boolean result = false;

      // The root is never popped, so the path always keeps at least one entry.
      if( !isContainerShown() &&
          path.size() > 1 )
      {
         savedPath = (Stack<ContainerItem>) path.clone();
         path.pop();
         state = State.CD;
         result = true;
      }

      return result;
   }

   public boolean goToRoot()
   {
      boolean result = false;

      if( !isContainerShown() &&
          path.size() > 1 )
      {
         savedPath = (Stack<ContainerItem>) path.clone();

         // Removes everything above the root; the root object itself stays the same instance.
         while( path.size() > 1 )
         {
            path.remove( path.size() - 1 );
         }

         state = State.CD;
         result = true;
      }

      return result;
   }

   // Setzt einen abgeschlossenen Ladevorgang fort. Die Rückgabe informiert
   // darüber, ob geladen werden soll.
   public boolean resumeLoading()
   {
      // Only DONE is turned back into LS; CD and IDLE are left alone, so the result is false for
      // them.
      if( state == State.DONE )
      {
         state = State.LS;
      }
      return state == State.LS;
   }

   // Übernimmt eine Seite von Einträgen des aktuellen Containers.
   // Liefert true, wenn die Einträge zum aktuellen Container gehören.
   public boolean onContainerLoading2( int handle, String title, String containerId, int totalMatches, int indexOfFirstMatch, ViewItem[] items )
   {
      boolean result = false;
      Logger.debug( "BrowseContext", "onContainerLoading() - state == " + state );

         // A page is accepted only if the titles match and the ids match; an empty id on
         // either side counts as a match.
         ContainerItem current = getCurrent();
         if( current == null ||
             !( TextUtils.isEmpty( containerId ) ||
                TextUtils.isEmpty( current.getId() ) ||
                current.getId().equals( containerId ) ) ||
             !current.getTitle().equals( title ) )
         {
            Logger.debug( "BrowseContext",
                           "onContainerLoading: \"" + title +
                           "\" is not the current container \"" +
                           current + "\"" );
         }
         else
         {
            // Die Seite darf nicht hinter den bereits geladenen Einträgen beginnen.
            if( indexOfFirstMatch > current.getChildCount() )
            {
               Logger.debug( "BrowseContext", "onContainerLoading: unexpected first index!" );
            }
            else
            {
               // The first matching page confirms a pending open/back/root, so the saved path is
               // dropped and cancelLoading() can no longer restore it.
               if( state == State.CD )
               {
                  // Verzeichniswechsel bestätigt, der vorige Pfad wird nicht mehr gebraucht
                  savedPath = null;

                  // Wenn der Container bereits vollständig geladen ist, kann er so bleiben
                  if( current.getExpectedChildCount() == totalMatches &&
                      totalMatches <= current.getChildCount() )
                  {
                     state = State.DONE;
                     Logger.debug( "BrowseContext", "onContainerLoading: current container still complete." );
                     return true;
                  }

                  state = State.LS;
               }
               else
               if( state != State.LS )
               {
                  Logger.debug( "BrowseContext", "onContainerLoading: current container is not loading!" );
                  // Pages arriving in IDLE or DONE are ignored and the method returns false.
                  return result;
               }

               Logger.debug( "BrowseContext", "onContainerLoading: add to current container \"" + current.getTitle() );

               if( items != null && items.length > 0 )
               {
                  ItemList children = current.getChildren();
                  // Any entries at or after indexOfFirstMatch are dropped first, so a page that is
                  // delivered again replaces rather than duplicates them.
                  children.truncate( indexOfFirstMatch );  // ab indexOfFirstMatch neu befüllen
                  for( int i = 0; i < items.length; ++i )
                  {
                     if( items[i] == null )
                     {
                        // A null item is only logged here; createItem() then returns null and the
                        // loop below cuts the list at this position.
                        Logger.error( "BrowseContext", "onContainerLoading: item at " + Integer.toString( indexOfFirstMatch + i ) + " is null!" );
                     }
                     MediaItem child = createItem( items[i], containerId );
                     if( child == null )
                     {
                        // Lücke in der Seite: Liste hier abschneiden
                        Logger.debug( "BrowseContext", "onContainerLoading: abort" );
                        // E.g. a page starting at 40 with a null at i = 3 sets the total to 43, so
                        // the container ends up DONE with 43 entries.
                        totalMatches = indexOfFirstMatch + i;
                        break;
                     }
                     else
                     {
                        children.add( child );
                     }                     
                  }
               }

               current.setExpectedChildCount( totalMatches );
               // Loading is complete once the children reach the reported total; only then are
               // collected pool entries purged.
               if( totalMatches <= current.getChildCount() )
               {
                  state = State.DONE;
                  strings.purgeCollected();
               }
               result = true;
            }
         }

      return result;
   }

   // Bricht das Laden ab. Liefert true, wenn der Zustand CD war; ein
   // gespeicherter vorheriger Pfad wird dann wiederhergestellt.
   public boolean cancelLoading()
   {
      boolean result = false;
      // IDLE and DONE fall through without change and return false.
      switch( state )
      {
         case CD:
            if( savedPath != null )
            {
               // Restores the path from before the last open/back/root; without a saved path the
               // current path is kept and only the state becomes DONE.
               path = savedPath;
               savedPath = null;
            }
            state = State.DONE;
            result = true;
            break;
         case LS:
            state = State.DONE;

            ContainerItem current = getCurrent();
            if( current != null )
            {
               // Partially loaded entries are discarded, so an aborted container does not look
               // complete later.
               current.getChildren().clear();  // entfernt evtl. schon geladene Einträge
               current.setExpectedChildCount( 0 );
            }

            break;
      }
      return result;
   }


   // Übersetzt ein view item vom Server in eine interne MediaItem-Struktur
   private MediaItem createItem( ViewItem viewItem, String parentId )
   {
      MediaItem item;

      if( viewItem == null )
      {
         item = null;
      }
      else
      switch( viewItem.getType() )
      {
         case CONTAINER:
         case CONTAINER_NOT_BROWSABLE:
         case MEDIASERVER:
            item = new ContainerItem( viewItem.getKey(), viewItem.getId(),
                                      strings.intern( viewItem.getTitle() ),
                                      viewItem.getFlags(),
                                      strings.intern( viewItem.getAlbumartUrl() ),
                                      strings.intern( parentId ),
                                      viewItem.getType() != ItemType.CONTAINER_NOT_BROWSABLE );
            break;
         case TITLE:
         case TITLE_NOT_PLAYABLE:
            MediaItem2 song = new MediaItem2( MediaItem.MediaType.AUDIO, viewItem.getKey(), viewItem.getId(),
                                              strings.intern( viewItem.getTitle() ),
                                              strings.intern( viewItem.getUrl() ),
                                              strings.intern( viewItem.getAlbumartUrl() ),
                                              strings.intern( parentId ) );
            song.setArtist( strings.intern( viewItem.getArtist() ) );
            song.setAlbum( strings.intern( viewItem.getAlbum() ) );
            item = song;
            break;
         case PICTURE:
         case PICTURE_NOT_VIEWABLE:
            item = new MediaItem2( MediaItem.MediaType.IMAGE, viewItem.getKey(), viewItem.getId(),
                                   strings.intern( viewItem.getTitle() ),
                                   strings.intern( viewItem.getUrl() ),
                                   strings.intern( viewItem.getAlbumartUrl() ),
                                   strings.intern( parentId ) );
            break;
         case VIDEO:
         case VIDEO_NOT_PLAYABLE:
            item = new MediaItem2( MediaItem.MediaType.VIDEO, viewItem.getKey(), viewItem.getId(),
                                   strings.intern( viewItem.getTitle() ),
                                   strings.intern( viewItem.getUrl() ),
                                   strings.intern( viewItem.getAlbumartUrl() ),
                                   strings.intern( parentId ) );
            break;
         default:
            item = new UnknownItem( viewItem.getKey(), viewItem.getId(),
                                    strings.intern( viewItem.getTitle() ),
                                    strings.intern( parentId ) );
            break;
      }

      return item;
   }


   // Teilt gleiche Strings über schwache Referenzen, Schlüssel ist der Hashcode.
   private class StringPool
   {
      private SparseArray<WeakReference<String>> cache;

      public StringPool()
      {
         cache = new SparseArray<WeakReference<String>>();
      }

      public synchronized String intern( String value )
      {
         // Empty and null strings are returned unchanged and never stored.
         if( !TextUtils.isEmpty( value ) )
         {
            int key = value.hashCode();
            WeakReference<String> t = cache.get( key );
            if( t != null )
            {
               String s = t.get();
               // Different strings can share a hash code, so equality is checked; on a collision
               // the newer string replaces the cached one.
               if( s != null && s.equals( value ) )
               {
                  return s;
               }
            }
            cache.put( key, new WeakReference<String>( value ) );
         }

         return value;
      }

      // Entfernt alle WeakReferences, deren String bereits freigegeben wurde.
      public synchronized boolean purgeCollected()
      {
         int n = 0;

         for( int i = cache.size() - 1; i >= 0; --i )
         {
            // Purging from the end keeps the remaining indexes valid while removeAt() shifts
            // entries.
            if( cache.valueAt( i ).get() == null )
            {
               cache.removeAt( i );
               ++n;
            }
         }

         return n > 0;
      }
   }
}

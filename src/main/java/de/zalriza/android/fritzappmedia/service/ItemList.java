package de.zalriza.android.fritzappmedia.service;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Liste der Kindelemente eines Containers.
 */
public class ItemList extends ArrayList<MediaItem>
{
   private static final long serialVersionUID = 1L;

   /**
    * Kürzt die Liste auf die angegebene Länge.
    */
   public synchronized void truncate( int length )
   {
      if( length < size() )
      {
         // A length at or beyond the current size leaves the list unchanged.
         removeRange( length, size() );
      }
   }

   /**
    * Sucht das Element mit der angegebenen Id.
    */
   public synchronized MediaItem findByKey( String id )
   {
      // An empty or null id never matches, even if an item has an empty id.
      if( !TextUtils.isEmpty( id ) )
      {
         for( MediaItem item : this )
         {
            if( id.equals( item.getId() ) )
            {
               return item;
            }
         }
      }

      return null;
   }
}

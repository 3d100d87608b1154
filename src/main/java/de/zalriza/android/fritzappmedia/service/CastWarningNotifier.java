/*
 * Posts at most one warning notification at a time and remembers its id while it is shown. Tapping
 * or swiping away the notification sends an intent to MediaService, which is expected to pass it
 * on to handleIntent. A tap clears the notification and opens a message dialog offering a
 * do-not-show-again option. A swipe only clears it. The id field is shared by the synchronized
 * show and cancel methods, so a new warning can be posted only after cancelNotification has reset
 * it.
 */
package de.zalriza.android.fritzappmedia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.gui.MessageDialogActivity;
import de.zalriza.android.fritzappmedia.prefs.PrefsHelper;

/**
 * Generiert bei Bedarf eine Warnmeldung, die vor möglichen Problemen warnt.
 * Ein Klick auf die Meldung öffnet einen Informationsdialog, dessen Anzeige
 * in den Einstellungen abgeschaltet werden kann.
 */
public class CastWarningNotifier
{
   private Context context;

   // Id der angezeigten Meldung, null wenn keine angezeigt wird
   private Integer notificationId;

   public CastWarningNotifier( Context context )
   {
      // Holds the application context rather than the caller's, so the later getString, notify and
      // startActivity calls do not depend on the lifetime of the passed context.
      this.context = context.getApplicationContext();
      this.notificationId = null;
   }

   /**
    * Zeigt die Warnung, wenn noch keine angezeigt wird und sie nicht abgeschaltet ist.
    */
   public synchronized void showWarning( int notificationId )
   {
      // Repeated calls do nothing while a warning is shown or when the preference disables the
      // warning.
      if( this.notificationId == null &&
          !PrefsHelper.getBooleanPref( R.string.pref_no_cast_warning, R.bool.pref_no_cast_warning_default ) )
      {
         String title = context.getString( R.string.app_name );
         String text = context.getString( R.string.cast_format_warning );

         // Klick auf die Meldungsleiste führt in den Dialog
         Intent intentInvoke = new Intent( context, MediaService.class )
              .setAction( "de.zalriza.android.fritzappmedia.service.CastFormatWarning.ACTION_INVOKED" );

         // Wegwischen der Meldung entfernt sie nur
         Intent intentDelete = new Intent( context, MediaService.class )
              .setAction( "de.zalriza.android.fritzappmedia.service.CastFormatWarning.ACTION_DELETED" );

         // The notification id also serves as the request code of both PendingIntents; their
         // different actions keep them distinct. Auto-cancel removes the notification on a tap,
         // but only cancelNotification clears the stored id.
         NotificationCompat.Builder builder = new NotificationCompat.Builder( context, "cast_warning" )
              .setContentTitle( title )
              .setContentText( text )
              .setContentIntent( PendingIntent.getService( context, notificationId, intentInvoke, 0 ) )
              .setDeleteIntent( PendingIntent.getService( context, notificationId, intentDelete, 0 ) )
              .setOnlyAlertOnce( true )
              .setAutoCancel( true )
              .setSmallIcon( android.R.drawable.stat_sys_warning )
              .setPriority( NotificationCompat.PRIORITY_HIGH )
              .setCategory( Notification.CATEGORY_ERROR );

         NotificationManager service = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
         service.notify( notificationId, builder.build() );

         // Set only after notify succeeds; it blocks further warnings until cancelNotification
         // runs.
         this.notificationId = notificationId;
      }
   }

   /**
    * Behandelt die Actions der Meldung; liefert false für andere Intents.
    */
   public boolean handleIntent( Intent intent )
   {
      // Starts as true and becomes false only for foreign actions, so the caller can handle those
      // intents itself.
      boolean done = true;
      String action = intent.getAction();

      if( "de.zalriza.android.fritzappmedia.service.CastFormatWarning.ACTION_INVOKED".equals( action ) )
      {
         // Cancelling first resets the stored id, so a later showWarning can post again.
         cancelNotification();
         showDialog();
      }
      else
      if( "de.zalriza.android.fritzappmedia.service.CastFormatWarning.ACTION_DELETED".equals( action ) )
      {
         cancelNotification();
      }
      else
      {
         done = false;
      }

      return done;
   }

   public void showDialog()
   {
      String title = context.getString( R.string.app_name );
      String text = context.getString( R.string.cast_format_warning );
      // The preference key string is passed so the dialog can switch off later warnings.
      String doNotShowAgain = context.getString( R.string.pref_no_cast_warning );

      context.startActivity( MessageDialogActivity.createIntent( context, title, text, doNotShowAgain ) );
   }

   public synchronized void cancelNotification()
   {
      // Has no effect when no warning is shown, so a second invoke or delete intent changes
      // nothing.
      if( notificationId != null )
      {
         NotificationManager service = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
         service.cancel( notificationId );
         notificationId = null;
      }
   }
}

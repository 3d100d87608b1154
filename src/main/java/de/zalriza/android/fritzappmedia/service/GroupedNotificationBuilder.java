/*
 * Builds media notifications as a group on API levels from Lollipop up to, but not including,
 * Nougat, where a phone-side summary and a wearable-facing child are posted separately. build()
 * returns the summary, which is a local-only group summary, and keeps the child builder in a
 * field. showNotification(id) must be called after build(); it posts that child under id + 100 and
 * consumes it, and cancelNotification removes the child again. Icons and compact actions come from
 * the base class. The child carries a WearableExtender with the scaled album art as background and
 * one wearable action per supplied intent.
 */
package de.zalriza.android.fritzappmedia.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressWarnings("deprecation")
class GroupedNotificationBuilder extends NotificationBuilder {

    private android.support.v4.app.NotificationCompat.Builder groupBuilder = null;

    /**
     * Refuses Nougat and later; NotificationBuilder.create only picks this class for SDK 21 to 23.
     */
    protected GroupedNotificationBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    Notification build() {
        // This is the summary; setLocalOnly keeps it off bridged devices, so a wearable sees only
        // the child built next.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "media_playback");
        builder
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setWhen(0)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setGroup("player")
                .setGroupSummary(true)
                .setLocalOnly(true);
        // Held in a field until showNotification posts it; each build() replaces any child that
        // was not yet posted.
        groupBuilder = new NotificationCompat.Builder(context, "media_playback");
        groupBuilder
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setWhen(0)
                .setOnlyAlertOnce(true)
                .setGroup("player")
                .setGroupSummary(false);
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
        android.support.v4.media.app.NotificationCompat.MediaStyle style = new android.support.v4.media.app.NotificationCompat.MediaStyle();

        applyIcons(builder);
        // A zero resource id means no icon was set, so the child and the wearable keep their
        // defaults.
        if (smallIcon != 0) {
            groupBuilder.setSmallIcon(smallIcon);
            extender.setContentIcon(smallIcon);
        }
        // largeIcon was filled by applyIcons with the album art or the default image; if scaling
        // throws, for example on a null bitmap, the wearable just gets no background, and finally
        // drops the reference either way.
        try {
            extender.setBackground(Bitmap.createScaledBitmap(largeIcon, 400, 400, false));
        } catch (Exception ignore) {
        } finally {
            largeIcon = null;
        }

        applyActions(builder, style);

        // the first available action becomes the wearable's content action
        boolean needsFix = true;
        // isEnabled() is not checked here, so any action with an intent reaches the wearable. The
        // first one found uses the content-icon variant from getIcon(true), and index 0 makes it
        // the content action.
        for (int i = 0; i < actionIntents.length; i++) {
            if (actionIntents[i] != null) {
                ActionSpec action = actions[i];
                extender.addAction(new NotificationCompat.Action(action.getIcon(needsFix), context.getString(action.getTitle()), actionIntents[i]));
                if (needsFix) {
                    extender.setContentAction(0);
                    extender.setHintHideIcon(true);
                    needsFix = false;
                }
            }
        }

        builder.setStyle(style);
        // A fresh style with no compact-view indices; the wearable's actions come from the
        // extender.
        groupBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle());
        groupBuilder.extend(extender);

        return builder.build();
    }

    @Override
    void showNotification(int id) {
        // Posts only after build() has prepared a child; clearing the field makes a repeat call
        // without a new build() do nothing.
        if (groupBuilder != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(id + 100, groupBuilder.build());
            }
            this.groupBuilder = null;
        }
    }

    @Override
    void cancelNotification(int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancels only the child at id + 100; the summary under id is not touched here.
            notificationManager.cancel(id + 100);
        }
    }
}

/*
 * Assembles the media playback notification through fluent setters. Callers get an instance from
 * create(context), set title, text, icons, content intent and per-button pending intents, then
 * call build(). create picks GroupedNotificationBuilder on API 21 to 23 and this base class
 * otherwise, and assigns the shared context afterwards because neither constructor takes one.
 * build() runs applyIcons, which puts the chosen source bitmap in largeIcon, then applyActions,
 * which adds buttons and the compact-view selection; the subclass reuses both. Button data comes
 * from the static actions table, indexed by ButtonAction ordinal in step with actionIntents.
 */
package de.zalriza.android.fritzappmedia.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.media.app.NotificationCompat.MediaStyle;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.logger.Logger;

@SuppressWarnings("deprecation")
class NotificationBuilder {

    /**
     * Resource ids for one button; a contentIconRes of 0 means there is no separate content-action
     * icon.
     */
    static class ActionSpec {
        private int iconRes;
        private int titleRes;
        private int contentIconRes;
        private boolean enabled;

        ActionSpec(int iconRes, int titleRes, int contentIconRes, boolean enabled) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.contentIconRes = contentIconRes;
            this.enabled = enabled;
        }

        int getIcon(boolean forContentAction) {
            // The content icon is used only when asked for and nonzero; e.g. STOP with
            // forContentAction true still returns its normal icon.
            return forContentAction && contentIconRes != 0 ? contentIconRes : iconRes;
        }

        int getTitle() {
            return titleRes;
        }

        boolean isEnabled() {
            return enabled;
        }
    }

    enum ButtonAction {
        PLAY, PAUSE, STOP, PREV, NEXT
    }

    /**
     * Entry order must match the ButtonAction constants, because applyActions and the subclass
     * read actions[i] for the intent at ordinal i. PREV is the only entry created disabled, so the
     * phone notification never shows it.
     */
    protected static final ActionSpec[] actions = {
            new ActionSpec(R.drawable.ic_action_play, R.string.play_action, R.drawable.ic_contentaction_play, true),
            new ActionSpec(R.drawable.ic_action_pause, R.string.pause_action, R.drawable.ic_contentaction_pause, true),
            new ActionSpec(R.drawable.ic_action_stop, R.string.stop_action, 0, true),
            new ActionSpec(R.drawable.ic_action_previous, R.string.prev_action, 0, false),
            new ActionSpec(R.drawable.ic_action_next, R.string.next_action, 0, true)
    };

    protected Context context;
    protected CharSequence title = null;
    protected PendingIntent contentIntent = null;
    protected int smallIcon = 0;
    protected Bitmap albumArt = null;
    /**
     * Unscaled source chosen by applyIcons and left for subclasses to use; build() clears it
     * afterwards.
     */
    protected Bitmap largeIcon = null;
    protected CharSequence text = null;
    /**
     * One slot per ButtonAction; a null slot means that button is not offered.
     */
    protected PendingIntent[] actionIntents = new PendingIntent[ButtonAction.values().length];

    protected NotificationBuilder() {
        for (int i = 0; i < actionIntents.length; i++) {
            actionIntents[i] = null;
        }
    }

    /**
     * The context is assigned after construction, so it is still null inside the constructors;
     * every build step needs it.
     */
    static NotificationBuilder create(Context context) {
        NotificationBuilder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder = new GroupedNotificationBuilder();
        } else {
            builder = new NotificationBuilder();
        }
        builder.context = context;
        return builder;
    }

    public NotificationBuilder setSmallIcon(int iconRes) {
        this.smallIcon = iconRes;
        return this;
    }

    NotificationBuilder setAlbumArt(Bitmap largeIcon) {
        this.albumArt = largeIcon;
        return this;
    }

    NotificationBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    NotificationBuilder setText(CharSequence text) {
        this.text = text;
        return this;
    }

    NotificationBuilder setContentIntent(PendingIntent pendingIntent) {
        this.contentIntent = pendingIntent;
        return this;
    }

    /**
     * Replaces any intent set earlier for the same button; passing null withdraws it.
     */
    NotificationBuilder addAction(ButtonAction action, PendingIntent pendingIntent) {
        actionIntents[action.ordinal()] = pendingIntent;
        return this;
    }

    /**
     * The base class has nothing extra to post; GroupedNotificationBuilder overrides this and
     * cancelNotification for its child notification.
     */
    void showNotification(int id) {

    }

    void cancelNotification(int id) {

    }

    Notification build() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "media_playback");
        // Ongoing, with timestamp 0 and no time shown, keeps it pinned and undated; onlyAlertOnce
        // stops repeated sound or vibration on rebuilds.
        builder
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setWhen(0)
                .setShowWhen(false)
                .setOnlyAlertOnce(true);
        // Visibility exists only from Lollipop on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        MediaStyle style = new MediaStyle();
        applyIcons(builder);
        // This class needs the source bitmap no longer after applyIcons, so the reference is
        // dropped.
        largeIcon = null;
        applyActions(builder, style);
        return builder.setStyle(style).build();
    }

    protected void applyIcons(@NonNull Builder builder) {
        if (smallIcon != 0) {
            builder.setSmallIcon(smallIcon);
        }

        Bitmap transformed = null;
        Resources res = context.getResources();

        try {
            // Uses the album art, or the bundled default image when none was set, and scales it to
            // the platform's large icon size without filtering.
            largeIcon = albumArt != null ? albumArt : BitmapFactory.decodeResource(res, R.drawable.default_albumart);
            transformed = Bitmap.createScaledBitmap(largeIcon,
                    res.getDimensionPixelOffset(android.R.dimen.notification_large_icon_width),
                    res.getDimensionPixelOffset(android.R.dimen.notification_large_icon_height),
                    false);
            builder.setLargeIcon(transformed);
        } catch (Exception e) {
            // transformed is still null when decoding or scaling failed, so the unscaled default
            // image is tried; if that also throws, there is no large icon.
            if (transformed == null) {
                Logger.warn("NotificationBuilder", "Failed to scale album art for notification", e);
                try {
                    builder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.default_albumart));
                } catch (Exception ignore) {
                }
            }
        }
    }

    protected void applyActions(@NonNull Builder builder, @NonNull MediaStyle style) {
        int count = 0;

        // Buttons are added in ordinal order, only when an intent is set and the spec is enabled,
        // and with empty titles.
        for (int i = 0; i < actionIntents.length; i++) {
            ActionSpec action = actions[i];
            if (actionIntents[i] != null && action.isEnabled()) {
                builder.addAction(action.getIcon(false), "", actionIntents[i]);
                count++;
            }
        }

        // Indices refer to positions among added actions, not ordinals: intents for PLAY, PAUSE,
        // STOP and NEXT add four actions, and indices 0, 1, 2 show PLAY, PAUSE and STOP in compact
        // view.
        if (count > 0) {
            int[] indices = new int[Math.min(count, 3)];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = i;
            }
            style.setShowActionsInCompactView(indices);
        }

    }
}

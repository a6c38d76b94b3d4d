/*
 * Stand-in for the Android support library's NotificationCompat (not served by any registry these
 * machines reach): the framework Notification.Builder, chaining under the support library's types.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Builder extends Notification.Builder {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder setSmallIcon(int icon) {
            return (Builder) super.setSmallIcon(icon);
        }

        @Override
        public Builder setContentTitle(CharSequence title) {
            return (Builder) super.setContentTitle(title);
        }

        @Override
        public Builder setContentText(CharSequence text) {
            return (Builder) super.setContentText(text);
        }

        @Override
        public Builder setContentIntent(PendingIntent intent) {
            return (Builder) super.setContentIntent(intent);
        }

        @Override
        public Builder setStyle(Notification.Style style) {
            return (Builder) super.setStyle(style);
        }

        @Override
        public Builder setAutoCancel(boolean autoCancel) {
            return (Builder) super.setAutoCancel(autoCancel);
        }
    }

    public static class BigTextStyle extends Notification.BigTextStyle {
    }
}

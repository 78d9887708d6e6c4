// Stand-in: support-library NotificationCompat under its obfuscated name android.support.v4.a.ai.
// Hands on to the real android.support.v4.app.NotificationCompat (support-v4 28.0.0): d is the
// builder, c the big-text style.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class ai {
    /** NotificationCompat.Builder. */
    public static class d {
        private final NotificationCompat.Builder builder;

        public d(Context context) {
            builder = new NotificationCompat.Builder(context);
        }

        /** setSmallIcon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setContentTitle. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setStyle. */
        public d a(c style) {
            builder.setStyle(style);
            return this;
        }

        /** setPriority. */
        public d b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** setDefaults. */
        public d d(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** setAutoCancel. */
        public d a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setVibrate. */
        public d a(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        /** setSound. */
        public d a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** setContentIntent. */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** build. */
        public Notification a() {
            return builder.build();
        }
    }

    /** NotificationCompat.BigTextStyle. */
    public static class c extends NotificationCompat.BigTextStyle {
        /** setBigContentTitle. */
        public c a(CharSequence title) {
            setBigContentTitle(title);
            return this;
        }

        /** bigText. */
        public c b(CharSequence text) {
            bigText(text);
            return this;
        }
    }
}

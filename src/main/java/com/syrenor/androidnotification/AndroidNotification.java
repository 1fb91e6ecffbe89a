/*
 * Schedules local notifications through AlarmManager and shows them when the alarm broadcast comes
 * back to this receiver. CreateAndScheduleNotification maps each notification type to an index
 * kept in shared preferences. That index is both the PendingIntent request code and the
 * notification id. CreateIntent builds the broadcast used for scheduling and, with the same ids,
 * for cancelling. onReceive reads the broadcast's extras and posts the notification.
 */
package com.syrenor.androidnotification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class AndroidNotification extends BroadcastReceiver
{
    /**
     * This package is used for the icon lookup, the app-name lookup and the launch intent,
     * whatever package the running context has.
     */
    public static String PACKAGE = "com.pelnonor.furyhero";
    /**
     * onReceive ignores any broadcast whose action differs from this one.
     */
    public static String NOTIFICATION_ACTION = "com.syrenor.androidnotification.LOCAL_NOTIFICATION_ZRPG";
    public static String NOTIFICATION_CHANNEL_ID = "notification_channel_zrpg";
    public static String NOTIFICATION_CHANNEL_NAME = "zombierpg";

    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION_TEXT = "notification_text";
    public static String NOTIFICATION_IMAGE = "notification_image";

    public static String SHARED_PREFS_ID = "AndroidNotification";
    /**
     * Holds a "|"-joined list of types; each type's position is its id. The list is only appended
     * to or cleared, so positions never shift.
     */
    public static String SCHEDULED_TYPES = "ScheduledTypes";

    //create a notification and set up the time it gets scheduled on.
    public static void CreateAndScheduleNotification(final Context context,String type, String text, long delayMillis, String imageUrl)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE);
        String scheduledTypes = sharedPrefs.getString(SCHEDULED_TYPES, "");
        String[] types = scheduledTypes.split("\\|");
        int id;
        // Splitting an empty string still yields one empty element, so the first type's id is
        // forced to 0 instead of taken from the array length.
        if (scheduledTypes.equals(""))
        {
            id = 0;
        }
        else
        {
            id = types.length;
        }

        boolean foundType = false;
        // A known type reuses its index. Example: with "daily|weekly" stored, "weekly" gets id 1,
        // while "bonus" gets id 2 and the list becomes "daily|weekly|bonus".
        for (int i = 0; i < types.length; ++i)
        {
            if (types[i].equals(type))
            {
                id = i;
                foundType = true;
                break;
            }
        }

        if (!foundType)
        {
            if (!scheduledTypes.equals(""))
            {
                scheduledTypes += "|" + type;
            }
            else
            {
                scheduledTypes = type;
            }
        }
        sharedPrefs.edit().putString(SCHEDULED_TYPES, scheduledTypes).apply();

        PendingIntent pendingIntent = CreateIntent(context,id,text,imageUrl);

        // Schedule the alarm
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock now plus delayMillis. Because each type reuses its
        // PendingIntent, scheduling a type again replaces its earlier alarm.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pendingIntent);
    }

    //disables all notifications that are on schedule on local android
    public static void CancelAllNotifications(final Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE);

        String scheduledTypes = sharedPrefs.getString(SCHEDULED_TYPES, "");
        String[] types = scheduledTypes.split("\\|");

        if (scheduledTypes.equals(""))
        {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < types.length; ++i)
        {
            // Intent matching ignores extras, so this text-less intent with the same action,
            // component and request code matches the scheduled one.
            PendingIntent pi = CreateIntent(context, i, null, null);
            am.cancel(pi);
        }

        // Clearing the list resets the ids, so the next scheduled type starts again at 0.
        sharedPrefs.edit().remove(SCHEDULED_TYPES).apply();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This also removes notifications already on screen, not only pending alarms.
        notificationManager.cancelAll();
    }

    //builds the pending intent that delivers the notification to this receiver
    private static PendingIntent CreateIntent(final Context context, int idNumber, String text, String imageUrl)
    {
        Intent notificationIntent = new Intent(context, AndroidNotification.class);
        notificationIntent.setAction(NOTIFICATION_ACTION);

        // The cancel path passes null text, so no extras are attached; only the intent's identity
        // matters there.
        if (text != null)
        {
            notificationIntent.putExtra(NOTIFICATION_TEXT, text);
            notificationIntent.putExtra(NOTIFICATION_ID, idNumber);
            if (imageUrl != null)
            {
                notificationIntent.putExtra(NOTIFICATION_IMAGE, imageUrl);
            }
            else
            {
                // An empty string marks "no image", so onReceive picks the big-text style.
                notificationIntent.putExtra(NOTIFICATION_IMAGE, "");
            }
        }
        // FLAG_UPDATE_CURRENT overwrites an existing PendingIntent's extras with the latest text
        // and image.
        return PendingIntent.getBroadcast(context, idNumber, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    //shows the local android notification when the scheduled alarm fires.
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(NOTIFICATION_ACTION))
        {
            String text = intent.getStringExtra(NOTIFICATION_TEXT);
            String imageUrl = intent.getStringExtra(NOTIFICATION_IMAGE);
            int id = intent.getIntExtra(NOTIFICATION_ID, -1);

            // getIdentifier returns 0 when the named resource is absent from PACKAGE.
            int iconId = context.getResources().getIdentifier("ic_notification", "drawable", PACKAGE);
            int stringId = context.getResources().getIdentifier("app_name", "string", PACKAGE);

            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE);
            // If PACKAGE has no launchable activity, nothing is posted.
            if(launchIntent == null)
            {
                return;
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // From Android O a notification must belong to a channel; creating it on every receive
            // is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

                channel.setDescription(NOTIFICATION_CHANNEL_NAME);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                notificationManager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            builder.setContentTitle(context.getString(stringId))  // required
                    .setSmallIcon(iconId)   // required
                    .setContentIntent(pendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentText(text);

            // A non-empty image name is looked up as a drawable in the context's own package and
            // shown as a big picture with the text as its summary. A null or empty name falls back
            // to big text.
            if (imageUrl != null)
            {
                if (!imageUrl.equals(""))
                {
                    String pName = context.getPackageName();
                    int imageId = context.getResources().getIdentifier(imageUrl, "drawable", pName);
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageId);
                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
                    style.setSummaryText(text);
                    builder.setStyle(style);
                }
                else
                {
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                }
            }
            else
            {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            }
            // Posting with the type's id replaces any notification of that type still showing.
            notificationManager.notify(id, builder.build());
        }
    }
}

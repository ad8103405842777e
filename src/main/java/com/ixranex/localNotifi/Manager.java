/*
 * Keeps one open database connection for the life of the object and carries out each scheduling
 * request on it. set and unset each build a short-lived Alarm, hand it the shared DB through
 * setDB, then schedule or cancel. unsetAll runs every stored task through unset. dismiss and
 * dismissAll remove notifications already shown and leave scheduled alarms in place.
 * createNotificationChannel turns a JSON description into an Android notification channel on API
 * 26 and later.
 */
package com.ixranex.localNotifi;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.ixranex.localNotifi.db.DB;
import com.ixranex.localNotifi.db.Task;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manager {

    private Activity _activity;
    private DB _db;
    /**
     * The database is opened here, and every later method relies on that open connection. The loop
     * only logs each stored task.
     */
    public Manager(Activity activity){

        _activity = activity;
        _db = new DB(_activity);
        _db.open();

        List<Task> lstTasks = _db.getAllTasks();
        int total = lstTasks.size();

        for(int i=0; i < total; i++){
            toTrace(" id = " + lstTasks.get(i).getId() + " task = " + lstTasks.get(i).getTask() + " time = " + lstTasks.get(i).getTime());
        }
    }

    public void dispose() {
        if(_db != null) _db.close();
    }

    /**
     * -1 tells Alarm to create a new task row, and the returned value is that row's id.
     */
    public int set(String payload) {
        Alarm alarm = new Alarm();
        alarm.setDB(_db);
        return alarm.setAlarm(_activity, -1L, payload);
    }

    /**
     * Expects the task id returned by set, not a notification id. The row is deleted together with
     * the alarm.
     */
    public void unset(int taskId) {
        Alarm alarm = new Alarm();
        alarm.setDB(_db);
        alarm.cancelAlarm(_activity, taskId);
    }

    public void unsetAll() {
        List<Task> lstTasks;
        // The list is read once before the loop, so rows deleted inside unset do not change which
        // tasks are visited.
        lstTasks = _db.getAllTasks();
        int total = lstTasks.size();

        for(int i=0; i < total; i++){
            unset((int)lstTasks.get(i).getId());
        }
    }

    /**
     * Removes a shown notification by its notification id; a pending alarm for that id still
     * fires.
     */
    public void dismiss(int notificationId) {
        NotificationManager manager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    public void dismissAll() {
        NotificationManager manager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * Every key read with getString, getInt, getBoolean or getJSONArray is required, and a missing
     * one throws JSONException out of this method for AirCommand to trace. For example, importance
     * 4 maps to IMPORTANCE_HIGH, while 0 or 9 leaves IMPORTANCE_NONE.
     */
    public void createNotificationChannel(String payload) throws JSONException {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            JSONObject obj = new JSONObject(payload);
            int requestedImportance = obj.getInt("importance");
            // Importance stays IMPORTANCE_NONE for any value outside 1 to 5.
            int importance = NotificationManager.IMPORTANCE_NONE;

            // parse these values
            /**
             * ANDROID API 26
             *
             * public static final int IMPORTANCE_UNSPECIFIED = -1000;
             * public static final int IMPORTANCE_NONE = 0;
             * public static final int IMPORTANCE_MIN = 1;
             * public static final int IMPORTANCE_LOW = 2;
             * public static final int IMPORTANCE_DEFAULT = 3;
             * public static final int IMPORTANCE_HIGH = 4;
             * public static final int IMPORTANCE_MAX = 5;
            */
            switch (requestedImportance){
                case 1:
                    importance = NotificationManager.IMPORTANCE_MIN;
                    break;
                case 2:
                    importance = NotificationManager.IMPORTANCE_LOW;
                    break;
                case 3:
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case 4:
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    break;
                case 5:
                    importance = NotificationManager.IMPORTANCE_MAX;
                    break;
            }

            NotificationChannel mChannel = new NotificationChannel(obj.getString("id"), obj.getString("name"), importance);

            String rSound = obj.getString("rawSound");
            if(rSound.length() > 0) {

                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // A rawSound of "ping" is resolved by resource name under /raw/ping, not by
                // numeric id as Alarm does.
                mChannel.setSound(Uri.parse("android.resource://"+
                        _activity.getApplicationContext().getPackageName() + "/raw/" + rSound), att);
            }

            if(obj.getString("lightColor").length() > 0)
                mChannel.setLightColor(Color.parseColor(obj.getString("lightColor")));

            String groupId = obj.getString("groupId");
            if(groupId.length() > 0)
                mChannel.setGroup(groupId);

            int lVis = obj.getInt("lockscreenVisibility");

            // VISIBILITY_NO_OVERRIDE or lower leaves the channel's default lockscreen visibility.
            if(lVis > NotificationManager.VISIBILITY_NO_OVERRIDE)
                mChannel.setLockscreenVisibility(lVis);

            String _desc = obj.getString("desc");
            if(_desc.length() > 0){
                mChannel.setDescription(_desc);
            }

            mChannel.enableLights(obj.getBoolean("isLightsEnabled"));
            mChannel.enableVibration(obj.getBoolean("isVibrationEnabled"));
            mChannel.setBypassDnd(obj.getBoolean("bypassDnd"));
            mChannel.setShowBadge(obj.getBoolean("showBadge"));

            JSONArray jArray = obj.getJSONArray("vibrationPattern");
            long[] vibrationPattern = new long[jArray.length()];
            // Each entry is read as an int and widened to long; an empty array gives an empty
            // pattern.
            for (int i = 0; i < jArray.length(); i++) { vibrationPattern[i] = jArray.getInt(i); }
            mChannel.setVibrationPattern(vibrationPattern);

            NotificationManager mNotificationManager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is registered under the payload's id, and an alarm's channelId must
            // equal that id to post into it.
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            toTrace("Android API is lower than 26. You don't need to call createNotificationChannel at all. This will be ignored.");
        }
    }

    private void toTrace(String msg) {
        com.myflashlab.dependency.overrideAir.MyExtension.toTrace(MyExtension.ANE_NAME, this.getClass().getSimpleName(), msg);
    }
}

/*
 * Schedules one exact wake-up alarm per stored task and, when the alarm fires, either posts a
 * system notification or hands the event to the running AIR app. setAlarm parses the JSON payload
 * into fields, stores a task row through the shared DB and packs the fields into intent extras.
 * When the broadcast arrives, a receiving instance reads the extras back with getExtras and runs
 * doYourTask. The task id doubles as the PendingIntent request code, which is how cancelAlarm
 * finds the same alarm again. Because fields are filled either from JSON or from extras, setExtras
 * and getExtras must use identical keys.
 */
package com.ixranex.localNotifi;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixranex.localNotifi.db.DB;
import com.ixranex.localNotifi.db.Task;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Alarm extends BroadcastReceiver {

    /**
     * Notification fields, filled by setAlarmProperties before scheduling or by getExtras in the
     * instance that receives the broadcast.
     */
    private int _notificationId;
    private String _contentPayload, _contentTitle, _contentText;
    private long _taskTime;
    private String _sound;
    private Boolean _vibrate;
    private String _channelId;

    /**
     * Database row id of the task, also used as the alarm's PendingIntent request code.
     */
    protected long _taskId;
    /**
     * Connection shared through setDB when scheduling; when none has been set, doYourTask opens
     * its own.
     */
    protected DB _db;

    public Alarm() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        getExtras(intent);
        doYourTask(context);
    }

    /**
     * A taskId below zero creates a new task row and uses its id. Any other value reuses the given
     * id and schedules that task again without adding a row. Manager passes -1. The return value
     * is the task id, cast to int.
     */
    public int setAlarm(Context context, Long taskId, String payload){
        toTrace("setAlarm started...");

        JSONObject obj = null;
        int notId = -1;

        try {

            obj = new JSONObject(payload);
            notId = obj.getInt("notificationId");

            toTrace("currNotificationId: " + notId);

            // if the notificationId is already defined, we wanna unset that
            // alarm before anything else...
            Task currTask = _db.getTaskByNotificationId(notId);
            if(currTask != null) {
                // Cancelling by the old task id also deletes its row, so a repeated notification
                // id replaces the earlier alarm instead of adding a second one.
                cancelAlarm(context, (int) currTask.getId());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            toTrace("setAlarm: " + e.getMessage());
        }

        setAlarmProperties(obj);
        toTrace("1.0");
        if(taskId < 0){
            // The trigger time is stored as a decimal string of milliseconds, next to the raw
            // payload and the notification id.
            Task mTask = _db.createTask(payload, "" + _taskTime, notId);
            _taskId = mTask.getId();
        } else {
            _taskId = taskId;
        }

        Intent intent = new Intent(context, this.getClass());
        setExtras(intent);

        // FLAG_UPDATE_CURRENT replaces the extras of any pending intent with the same request
        // code, so scheduling again for one task id overwrites its earlier data.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) _taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, the system may defer plain set, so setExact keeps the trigger at
        // _taskTime. RTC_WAKEUP reads that time as wall-clock milliseconds and wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, _taskTime, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, _taskTime, pendingIntent);
        }

        return (int) _taskId;
    }

    /**
     * Rebuilds an intent that matches the scheduled one by component and request code. Extras play
     * no part in that match, so the id alone identifies the alarm. The task row with the same id
     * is deleted as well.
     */
    public void cancelAlarm(Context context, int id){
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, new Intent(context, this.getClass()), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling both the PendingIntent and the AlarmManager entry removes the alarm from the
        // system.
        pendingIntent.cancel();
        am.cancel(pendingIntent);
        _db.deleteTaskByID(id);
    }

    /**
     * Keys must match those written by setExtras; a missing key reads as 0, false or null.
     */
    protected void getExtras(Intent intent){
        _notificationId = intent.getExtras().getInt("_notificationId");
        _contentPayload = intent.getExtras().getString("_contentPayload");
        _contentTitle = intent.getExtras().getString("_contentTitle");
        _contentText = intent.getExtras().getString("_contentText");
        _taskTime = intent.getExtras().getLong("_taskTime");
        _sound = intent.getExtras().getString("_sound");
        _vibrate = intent.getExtras().getBoolean("_vibrate");
        _channelId = intent.getExtras().getString("_channelId");
        _taskId = intent.getExtras().getLong("_taskId");
    }

    protected void setExtras(Intent intent){
        intent.putExtra("_notificationId", _notificationId);
        intent.putExtra("_contentPayload", _contentPayload);
        intent.putExtra("_contentTitle", _contentTitle);
        intent.putExtra("_contentText", _contentText);
        intent.putExtra("_taskTime", _taskTime);
        intent.putExtra("_sound", _sound);
        intent.putExtra("_vibrate", _vibrate);
        intent.putExtra("_channelId", _channelId);
        intent.putExtra("_taskId", _taskId);
    }

    /**
     * this method makes it possible to share a DB object with the Alarm class
     * @param mDB
     */
    public void setDB(DB mDB){
        _db = mDB;
    }

    /**
     * The fired task's row is removed and the connection closed before the event is delivered,
     * since an alarm set with set or setExact fires only once.
     */
    protected void doYourTask(Context context) {

        if(_db == null) {
            _db = new DB(context);
            _db.open();
        }

        _db.deleteTaskByID(_taskId);
        _db.close();

        // With no AIR context, or with the app inactive or its state not yet sent, a system
        // notification is posted; otherwise the event goes straight to the running app with the
        // foreground flag set to "true".
        if(MyExtension.AS3_CONTEXT == null) {
            sendNotification(context);
            return;
        }

        if(!Boolean.TRUE.equals(AirCommand.APP_ACTIVE)) {
            sendNotification(context);
            return;
        }

        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(MyExtension.ON_INVOKE, buildDispatch("true"));
    }

    /**
     * Builds the string sent to AIR. For notification 7 with payload "x" delivered in the
     * foreground it gives {"notificationId":7,"payload":"x"}|||true.
     */
    private String buildDispatch(String inForeground) {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("notificationId", _notificationId);
            jsObj.put("payload", _contentPayload);
        } catch (JSONException e) {
            toTrace(e.getMessage());
        }

        // pipe characters separate the JSON data from the foreground flag
        return jsObj.toString() + "|||" + inForeground;
    }

    private void sendNotification(Context context){

        NotificationCompat.Builder builder;

        // From Android O on, a notification needs a channel, so an empty channel id falls back to
        // "default".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if(_channelId.length() < 1) {
                _channelId = "default";
                toTrace("You are compiling with Android SDK 26 or higher and you need to send channel ID fo your notification. Create one using the createNotificationChannel method.");
            }
            builder = new NotificationCompat.Builder(context, _channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // Tapping the notification opens a VIEW intent. Its scheme is the package name and its
        // authority holds the dispatch string, with the foreground flag set to "false".
        PendingIntent contentIntent = buildPendingIntent(context, context.getPackageName(), buildDispatch("false"));
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(_contentTitle);
        builder.setContentText(_contentText);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        try {
            // The app's own launcher icon is reused as the small icon.
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int appIconResId = packageInfo.applicationInfo.icon;
            builder.setSmallIcon(appIconResId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // _sound picks the source. "default" uses the system notification tone and an empty string
        // plays nothing. A value containing a dot is read as a file path. Any other value names a
        // raw resource, so "chime" becomes an android.resource URI built from the package name and
        // the numeric id of that resource.
        Uri soundUri = null;
        if(_sound.equals("default")){
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            if(_sound.equals("")){
                // No sound to play
            }else if(_sound.contains(".")){
                soundUri = Uri.fromFile(new File(_sound));
            } else {
                int resId = context.getResources().getIdentifier(_sound, "raw", context.getPackageName());
                soundUri = convertResIdToUri(context, resId);
            }
        }
        // attach the sound to the notification
        if(soundUri != null)
            builder.setSound(soundUri);

        // The pattern is a 0 ms delay, 400 ms of vibration, then a 400 ms pause.
        if(_vibrate) builder.setVibrate(new long[] { 0, 400, 400 });

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the same notification id replaces an earlier notification that has that id.
        notificationManager.notify(_notificationId, builder.build());
    }

    private Uri convertResIdToUri(Context context, int resId) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    private void setAlarmProperties(JSONObject JSONproperties){
        toTrace(JSONproperties.toString());
        try {
            // read properties
            _notificationId = JSONproperties.getInt("notificationId");
            // A missing key reads as empty or false, so the keys after it are still read.
            _contentPayload = JSONproperties.optString("payload");
            _contentTitle = JSONproperties.optString("title");
            _contentText = JSONproperties.optString("msg");
            // The time is read as a double and truncated to whole milliseconds, so 1.7E12 becomes
            // 1700000000000. A missing time gives 0.
            _taskTime = (long) JSONproperties.optDouble("time", 0);
            _sound = JSONproperties.optString("sound");
            _vibrate = JSONproperties.optBoolean("vibrate");
            _channelId = JSONproperties.optString("channelId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The scheme and authority form a URI, so the dispatch JSON travels inside the intent's data.
     */
    private PendingIntent buildPendingIntent(Context context, String scheme, String data) {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(data);

        Uri uri = builder.build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The notification id is the request code. FLAG_CANCEL_CURRENT drops any earlier intent
        // with that id so the new data is used.
        return PendingIntent.getActivity(context, _notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void toTrace(String msg) {
        com.myflashlab.dependency.overrideAir.MyExtension.toTrace(MyExtension.ANE_NAME, this.getClass().getSimpleName(), msg);
    }
}

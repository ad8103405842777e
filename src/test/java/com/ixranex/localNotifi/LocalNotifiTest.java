/*
 * Exercises the extension through its "command" function under Robolectric. Before each test, load
 * builds a fresh activity, creates and attaches the context with a listener that records status
 * events, and fetches the alarm and notification services. After each test, unload disposes the
 * extension and clears AirCommand.APP_ACTIVE. Helpers build setNotification JSON, fire every
 * pending alarm, read stored row ids straight from DB, and capture System.out so traced errors can
 * be checked.
 */
package com.ixranex.localNotifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ixranex.localNotifi.db.DB;
import com.ixranex.localNotifi.db.Task;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalNotifiTest {

    /**
     * Fixed base trigger time. set adds the notificationId to it, so set(3, …) fires at TIME + 3
     * and alarms fire in notificationId order.
     */
    private static final long TIME = 4102444800000L;

    private Activity activity;
    private MyExtension extension;
    private FREContext context;
    /**
     * Filled by the listener attached in load, one "code level" entry per dispatched event.
     */
    private final List<String> events = new ArrayList<>();
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void load() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        extension = new MyExtension();
        extension.initialize();
        context = extension.createContext("");
        context.attach(activity, (code, level) -> events.add(code + " " + level));
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void unload() {
        // dispose clears the static MyExtension.AS3_CONTEXT, so the next test's load starts from a
        // new context.
        extension.dispose();
        // APP_ACTIVE is static, so without this reset the value one test sets would carry into the
        // next, and appActiveRoutesFiredAlarm depends on starting unset.
        AirCommand.APP_ACTIVE = null;
    }

    private FREObject call(String command, FREObject... arg) {
        FREFunction function = context.getFunctions().get("command");
        // The command name takes slot 0 and the arguments shift up by one: call("x", a) sends [x,
        // a].
        FREObject[] args = new FREObject[1 + arg.length];
        args[0] = FREObject.newObject(command);
        System.arraycopy(arg, 0, args, 1, arg.length);
        return function.call(context, args);
    }

    private int set(int notificationId, String sound, String channelId) {
        String json = "{\"notificationId\":" + notificationId + ",\"payload\":\"p" + notificationId + "\",\"title\":\"T\","
                + "\"msg\":\"M\",\"time\":" + (TIME + notificationId) + ",\"sound\":\"" + sound + "\",\"vibrate\":true,"
                + "\"channelId\":\"" + channelId + "\"}";
        // The returned int is the task's stored row id, which storedIds confirms and
        // unsetNotification takes back.
        return call("setNotification", FREObject.newObject(json)).getAsInt();
    }

    private void fireAll() {
        ShadowAlarmManager shadow = shadowOf(alarms);
        while (shadow.peekNextScheduledAlarm() != null) {
            shadow.fireAlarm(shadow.peekNextScheduledAlarm());
            // Idling the main looper after each alarm lets work posted by that alarm, such as
            // showing a notification, finish before the next alarm fires.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Long> storedIds() {
        // A separate DB on the same activity opens the same database file name the extension
        // writes to.
        DB db = new DB(activity);
        db.open();
        List<Long> ids = new ArrayList<>();
        for (Task task : db.getAllTasks()) ids.add(task.getId());
        db.close();
        return ids;
    }

    private Notification posted(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private String traced(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes printed text land in the buffer at once, and the finally block restores
        // System.out even if the action throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /**
     * Only importance and lockscreenVisibility vary, so the mapping tests can feed edge values
     * while every other field stays fixed.
     */
    private String channelJson(int importance, int lockscreenVisibility) {
        return "{\"id\":\"news\",\"name\":\"News\",\"importance\":" + importance + ",\"rawSound\":\"bell\","
                + "\"lightColor\":\"#FF0000\",\"groupId\":\"g\",\"lockscreenVisibility\":" + lockscreenVisibility + ","
                + "\"desc\":\"D\",\"isLightsEnabled\":true,\"isVibrationEnabled\":true,\"bypassDnd\":true,"
                + "\"showBadge\":false,\"vibrationPattern\":[0,200,100]}";
    }

    @Test
    public void loadMapsCommandToAirCommand() {
        // createContext stores its context in the static AS3_CONTEXT, and dispose sets it back to
        // null.
        assertSame(context, MyExtension.AS3_CONTEXT);
        assertTrue(context.getFunctions().get("command") instanceof AirCommand);
        extension.dispose();
        assertNull(MyExtension.AS3_CONTEXT);
    }

    @Test
    public void isTestVersionShowsDemoDialogUntilOk() {
        call("isTestVersion");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("DEMO ANE!", shadowOf(dialog).getTitle().toString());
        // The demo dialog stays up until its positive button is clicked, and idling the looper
        // lets the dismissal take effect.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void appActiveRoutesFiredAlarm() {
        set(4, "", "news");
        // This alarm fires before any appActive call, with APP_ACTIVE still unset. Like the false
        // case, it posts a notification and dispatches no event.
        fireAll();
        call("appActive", FREObject.newObject(false));
        set(1, "", "news");
        fireAll();
        assertEquals("T", posted(4).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("T", posted(1).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(events.isEmpty());

        call("appActive", FREObject.newObject(true));
        set(2, "", "news");
        fireAll();
        // With appActive true and a live context, no notification is posted. Instead one ON_INVOKE
        // event carries the notificationId and payload followed by "|||true", and the fired task's
        // row is deleted.
        assertNull(posted(2));
        assertEquals(Arrays.asList(MyExtension.ON_INVOKE + " {\"notificationId\":2,\"payload\":\"p2\"}|||true"), events);
        assertTrue(storedIds().isEmpty());
    }

    @Test
    public void firedAlarmWithoutContextPostsNotificationThatOpensApp() {
        call("appActive", FREObject.newObject(true));
        set(3, "", "news");
        // After dispose, AS3_CONTEXT is null, so even with appActive true the fired alarm posts a
        // notification. Its payload ends in "|||false" and rides as the authority of the content
        // intent's data URI.
        extension.dispose();
        fireAll();
        Notification notification = posted(3);
        assertEquals("news", notification.getChannelId());
        assertEquals("M", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("{\"notificationId\":3,\"payload\":\"p3\"}|||false",
                shadowOf(notification.contentIntent).getSavedIntent().getData().getAuthority());
        assertTrue(events.isEmpty());
    }

    @Test
    public void setNotificationStoresTaskAndSchedulesAlarm() {
        int first = set(1, "default", "news");
        assertEquals(Arrays.asList((long) first), storedIds());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(TIME + 1, alarm.getTriggerAtMs());

        // Setting the same notificationId again replaces the old task: the new row id differs, and
        // only one row and one alarm remain.
        int second = set(1, "default", "news");
        assertTrue(second != first);
        assertEquals(Arrays.asList((long) second), storedIds());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void unsetNotificationCancelsOneTask() {
        int first = set(1, "", "news");
        int second = set(2, "", "news");
        // unsetNotification takes the row id returned by set, not the notificationId.
        call("unsetNotification", FREObject.newObject(first));
        assertEquals(Arrays.asList((long) second), storedIds());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void unsetAllCancelsEveryTask() {
        set(1, "", "news");
        set(2, "", "news");
        call("unsetAll");
        assertTrue(storedIds().isEmpty());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void dismissRemovesPostedNotifications() {
        call("appActive", FREObject.newObject(false));
        set(1, "", "news");
        set(2, "", "news");
        set(3, "", "news");
        fireAll();
        // dismissNotification takes the notificationId that was used as the posted id, so only 2
        // goes and 1 and 3 stay.
        call("dismissNotification", FREObject.newObject(2));
        assertNull(posted(2));
        assertEquals(2, shadowOf(notifications).size());
        call("dismissAll");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void createNotificationChannelSetsEveryField() {
        call("createNotificationChannel", FREObject.newObject(channelJson(4, 1)));
        NotificationChannel channel = notifications.getNotificationChannel("news");
        assertEquals("News", channel.getName().toString());
        // Importance 4 maps to IMPORTANCE_HIGH, rawSound "bell" becomes an android.resource URI
        // under the package's raw folder, and "#FF0000" parses to Color.RED.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Uri.parse("android.resource://" + activity.getPackageName() + "/raw/bell"), channel.getSound());
        assertEquals(Color.RED, channel.getLightColor());
        assertEquals("g", channel.getGroup());
        assertEquals(1, channel.getLockscreenVisibility());
        assertEquals("D", channel.getDescription());
        assertTrue(channel.shouldShowLights());
        assertTrue(channel.shouldVibrate());
        assertTrue(channel.canBypassDnd());
        assertFalse(channel.canShowBadge());
        assertTrue(Arrays.equals(new long[]{0, 200, 100}, channel.getVibrationPattern()));
    }

    @Test
    public void malformedChannelIsTracedNotThrown() {
        // JSON holding only an id must not throw out of the call. The error is printed with
        // AirCommand and the missing "importance" key in the text, and no channel is created.
        String trace = traced(() -> call("createNotificationChannel", FREObject.newObject("{\"id\":\"news\"}")));
        assertTrue(trace, trace.contains("AirCommand") && trace.contains("importance"));
        assertNull(notifications.getNotificationChannel("news"));
    }

    @Test
    public void channelImportanceOutOfRangeAndLockscreenSentinel() {
        // Importance 7 comes out as IMPORTANCE_NONE, and lockscreenVisibility -1001 comes out as
        // VISIBILITY_NO_OVERRIDE.
        call("createNotificationChannel", FREObject.newObject(channelJson(7, -1001)));
        NotificationChannel channel = notifications.getNotificationChannel("news");
        assertEquals(NotificationManager.IMPORTANCE_NONE, channel.getImportance());
        assertEquals(NotificationManager.VISIBILITY_NO_OVERRIDE, channel.getLockscreenVisibility());
    }

    @Test
    public void restartedManagerTracesStoredTasks() {
        int id = set(5, "", "news");
        // Building a Manager on the activity prints each stored task as " id = …", " task = …" and
        // " time = …".
        String trace = traced(() -> new Manager(activity));
        assertTrue(trace, trace.contains(" id = " + id + " task = {\"notificationId\":5,") && trace.contains(" time = " + (TIME + 5)));
    }

    /** On API 26+ NotificationCompat leaves sound and vibration to the channel, so each sound choice is checked to post. */
    @Test
    public void everySoundChoicePostsAndEmptyOrMissingChannelFallsBackToDefault() {
        call("appActive", FREObject.newObject(false));
        set(1, "default", "news");
        set(2, "", "");
        set(3, "/path/a.mp3", "news");
        set(4, "bell", "news");
        // Notification 5 has no payload, msg, sound, vibrate or channelId, yet it still posts, and
        // like the empty channelId of 2 it lands on "default".
        call("setNotification", FREObject.newObject("{\"notificationId\":5,\"title\":\"T\",\"time\":" + TIME + "}"));
        fireAll();
        assertEquals(5, shadowOf(notifications).size());
        assertEquals("default", posted(2).getChannelId());
        assertEquals("default", posted(5).getChannelId());
    }

    @Test
    public void taskByNotificationIdIsNullWithoutMatch() {
        set(1, "", "news");
        DB db = new DB(activity);
        db.open();
        // Only notificationId 1 is stored, so the lookup for 2 matches no row and returns null
        // rather than throwing.
        assertNull(db.getTaskByNotificationId(2));
        db.close();
    }
}

/*
 * Replays a scripted session against the extension under Robolectric. It builds an activity, loads
 * MyExtension, attaches the context to a listener that prints status events, and sends each line
 * of a call file through the "command" function. A local clock, now, starts at the real time and
 * moves only on wait lines; each wait also fires every scheduled alarm whose trigger time has
 * passed. value turns an argument's text into an FREObject. At the end the test prints the
 * notifications still shown and the number of alarms still scheduled.
 */
package com.ixranex.localNotifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays the AIR runtime's part: loads the extension and sends it each line "NAME ARG" of a call
 * file through the context's "command" function. "wait MS" lets the device's time pass; NOW+MS in
 * an argument is that much past the device's time. Run: mvn -q test -Dtest=AirRuntimeExample
 * -Dcalls=FILE (default examples/calls.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class AirRuntimeExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyExtension extension = new MyExtension();
        extension.initialize();
        FREContext context = extension.createContext("");
        // Status events reach this listener and are printed, which is how a script sees the
        // ON_INVOKE events the extension dispatches.
        context.attach(activity, (code, level) -> System.out.println("status event " + code + ": " + level));
        FREFunction command = context.getFunctions().get("command");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        long now = System.currentTimeMillis();
        // The file path comes from the "calls" system property and is resolved against the working
        // directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            // The split limit of 2 keeps everything after the first space as one argument, so
            // "setNotification {\"a\": 1}" gives the name and the whole JSON.
            String[] parts = line.trim().split(" ", 2);
            if (parts[0].isEmpty()) continue;
            if (parts[0].equals("wait")) {
                now += Long.parseLong(parts[1]);
                ShadowAlarmManager.ScheduledAlarm alarm;
                // Each pass takes the earliest pending alarm and stops at the first one still
                // ahead of now. For example, after now reaches 1000 with alarms at 900 and 1200,
                // only the 900 alarm fires. Idling the main looper lets work posted by the fired
                // alarm run before the next alarm fires.
                while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.getTriggerAtMs() <= now) {
                    alarms.fireAlarm(alarm);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                continue;
            }
            FREObject[] args = {FREObject.newObject(parts[0])};
            // A line with no argument sends only the command name.
            if (parts.length > 1) args = new FREObject[]{args[0], value(parts[1], now)};
            FREObject result = command.call(context, args);
            // Any value a command returns is read as an int.
            System.out.println(parts[0] + " returned " + (result == null ? "null" : result.getAsInt()));
        }

        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            System.out.println("notification " + shown.getId() + " on channel " + notification.getChannelId() + ": "
                    + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        System.out.println("alarms still scheduled: " + alarms.getScheduledAlarms().size());
    }

    private static FREObject value(String arg, long now) {
        if (arg.equals("true") || arg.equals("false")) return FREObject.newObject(Boolean.parseBoolean(arg));
        // Whole numbers are sent as ints, so digit strings beyond the int range throw
        // NumberFormatException.
        if (arg.matches("-?\\d+")) return FREObject.newObject(Integer.parseInt(arg));
        Matcher time = Pattern.compile("NOW\\+(\\d+)").matcher(arg);
        StringBuffer json = new StringBuffer();
        while (time.find()) time.appendReplacement(json, String.valueOf(now + Long.parseLong(time.group(1))));
        return FREObject.newObject(time.appendTail(json).toString());
    }
}

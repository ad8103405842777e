/*
 * Receives every call from the AIR side through one entry point. The first argument names a
 * command and any second argument carries its value. The activity and a single Manager are created
 * on the first call and reused afterwards, so every later command works on the same database
 * connection. Most commands forward to Manager, while appActive sets a static flag that Alarm
 * reads when an alarm fires. Only setNotification returns a value, the id of the scheduled task;
 * the other commands return null.
 */
package com.ixranex.localNotifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.myflashlab.Conversions;

import org.json.JSONException;

public class AirCommand implements FREFunction {

    /**
     * Constant names must match the command strings sent from AIR exactly, because call looks them
     * up with valueOf, which throws IllegalArgumentException for an unknown name.
     */
    private enum commands {
        isTestVersion,

        appActive,
        setNotification,
        unsetNotification,
        unsetAll,
        dismissNotification,
        dismissAll,
        createNotificationChannel
    }

    private Activity _activity;
    private Manager _manager;

    /**
     * Stays null until the AIR side sends appActive; Alarm treats null as inactive.
     */
    public static Boolean APP_ACTIVE;

    private boolean isDialogCalled = false;
    private boolean isDialogClicked = false;

    /**
     * The notice appears only when no demo library is present and this library is not registered.
     * setCancelable(false) means the dialog closes only through its OK button, which also sets
     * isDialogClicked.
     */
    private void showTestVersionDialog() {
        if (com.myflashlab.dependency.overrideAir.MyExtension.hasAnyDemoAne())
            return;

        if (com.myflashlab.dependency.overrideAir.MyExtension.isAneRegistered(MyExtension.ANE_NAME))
            return;

        AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
        alert.setTitle("DEMO ANE!");
        alert.setMessage("The library '" + MyExtension.ANE_NAME + "' is not registered!");
        alert.setCancelable(false);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isDialogClicked = true;
            }
        });

        alert.create().show();
        isDialogCalled = true;
    }

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        String command = Conversions.AirToJava_String(args[0]);
        // Both are created once and then kept. Creating Manager opens its database and logs the
        // stored tasks, so that work happens only on the first call to this instance.
        if(_activity == null) _activity = context.getActivity();
        if(_manager == null) _manager = new Manager(_activity);

        switch (commands.valueOf(command)) {
            case isTestVersion:
                showTestVersionDialog();
                break;

            case appActive:
                APP_ACTIVE = Conversions.AirToJava_Boolean(args[1]);
                break;

            case setNotification:
                // Schedules the JSON payload and sends back the resulting task id, not the
                // notification id; unsetNotification expects this task id.
                return Conversions.JavaToAir_Integer(_manager.set(Conversions.AirToJava_String(args[1])));

            case unsetNotification:
                _manager.unset(Conversions.AirToJava_Integer(args[1]));
                break;

            case unsetAll:
                _manager.unsetAll();
                break;

            case dismissNotification:
                _manager.dismiss(Conversions.AirToJava_Integer(args[1]));
                break;

            case dismissAll:
                _manager.dismissAll();
                break;

            case createNotificationChannel:

                // A malformed channel payload is reported to the trace log instead of passing the
                // JSONException back to the AIR runtime.
                try {
                    _manager.createNotificationChannel(Conversions.AirToJava_String(args[1]));
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }

                break;

        }

        return null;
    }

    private void toTrace(String msg) {
        com.myflashlab.dependency.overrideAir.MyExtension.toTrace(MyExtension.ANE_NAME, this.getClass().getSimpleName(), msg);
    }
}

/*
 * Stand-in for the Android device that hosts the app: under Robolectric it does what Android itself does
 * around the app's code. It gives the device an ANDROID_ID, turns GPS on, grants the permissions a user
 * grants at the prompt (and Play services' right to deliver push messages), starts BGService when the app asks for it and hands its binder to bindService,
 * and runs the main looper while AsyncTask work arrives from its threads. Used by the start run and the tests.
 */
package in.gida.cbleads.host;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import in.gida.cbleads.AppState;
import in.gida.cbleads.BGService;
import in.gida.cbleads.LeadDatabase;
import in.gida.cbleads.Main;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public static final String DEVICE_ID = "a1b2c3d4e5f60718";
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<BGService> service;
    public ActivityController<Main> main;
    private int startId = 0;

    /** A fresh device: the app's process state is new, as after a cold start. */
    public Host() {
        ReflectionHelpers.setStaticField(LeadDatabase.class, "instance", null);
        AppState.leadDb = null;
        AppState.context = null;
        AppState.worker = null;
        AppState.loggedIn = false;
        AppState.uploading = false;
        AppState.suspended = false;
        AppState.offline = false;
        AppState.location = null;
        AppState.dueLeads = AppState.tomorrowLeads = AppState.hotLeads = AppState.visitedLeads = null;
        AppState.uploadTask = AppState.syncTask = AppState.statusTask = AppState.deleteTask = AppState.fetchTask = null;
        AppState.locationTask = AppState.retryTask = null;
        AppState.failCallback = null;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "com.google.android.c2dm.permission.SEND");
    }

    /** Points the app at a leads server, as the settings AppState.apiUrl and AppState.feasibilityUrl. */
    public Host server(String apiUrl, String feasibilityUrl) {
        AppState.apiUrl = apiUrl;
        AppState.feasibilityUrl = feasibilityUrl;
        return this;
    }

    /** The launcher opens Main. */
    public Main open() {
        prepareService();
        main = Robolectric.buildActivity(Main.class).create().start();
        startRequestedServices();
        main.postCreate(null).resume().visible();
        settle();
        return main.get();
    }

    private void prepareService() {
        if (service == null) {
            Intent intent = new Intent(app, BGService.class);
            service = Robolectric.buildService(BGService.class, intent).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, BGService.class), service.get().onBind(intent));
        }
    }

    /** Android starts BGService for each startService the app (or a receiver) made. */
    public void startRequestedServices() {
        Intent intent;
        // Android starts each requested service by itself; here queued start requests run only
        // when this is called, and a request for any component other than BGService is taken off
        // the queue without being started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BGService.class.getName())) {
                prepareService();
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Runs the main looper until the app has been quiet for a while (AsyncTask results arrive from threads). */
    public void settle() {
        long deadline = System.currentTimeMillis() + 15000;
        int quiet = 0;
        // Android's main looper runs without end; here it runs only inside this loop. The loop
        // stops after 15 idle rounds in a row, 20 ms apart (about 300 ms of quiet), or after 15
        // seconds of wall-clock time, so work arriving later waits for the next settle.
        while (quiet < 15 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            startRequestedServices();
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Lets time pass on the device (delayed posts run), then settles. */
    public void wait(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    public Main activity() {
        return main.get();
    }

    public <T extends View> T view(int id) {
        return main.get().findViewById(id);
    }

    public void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    public void tap(View view) {
        view.performClick();
        settle();
    }

    public void tap(int id) {
        tap(view(id));
    }

    /** The dialog on top, if one shows. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the button with this id in the dialog on top. */
    public void tapInDialog(int id) {
        tap(dialog().findViewById(id));
    }

    /** What the screen shows: the visible texts of the app's window, then those of the dialog on top. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        collect(main.get().getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("[dialog]");
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (shown.length() > 0) {
                out.append(view instanceof EditText ? "[" + shown + "]" : shown).append(" | ");
            }
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            out.append("<").append(((Spinner) view).getSelectedItem()).append("> | ");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}

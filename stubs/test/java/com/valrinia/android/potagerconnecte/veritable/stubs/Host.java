/*
 * Stand-in for the host's part, which Android plays between the app's screens and which
 * Robolectric only records: it answers permission requests and the Bluetooth enable request,
 * starts each activity that the app starts, hands a finished activity's result back to the one
 * that asked for it, clicks dialog buttons when told, and runs the main looper.
 */
package com.valrinia.android.potagerconnecte.veritable.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Host {
    public static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** What the user answers when the app asks: permissions that stay refused, and the Bluetooth request. */
    public final Set<String> refusedPermissions = new HashSet<>();
    public boolean refuseBluetooth;
    /** Intents that leave the app (web pages, settings), in order. */
    public final List<Intent> leftApp = new ArrayList<>();

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Screen> screens = new ArrayList<>();
    private final Set<Object> answeredPermissionRequests = new HashSet<>();
    private Activity lastActivity;

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen requester;
        final Intent intent;

        Screen(ActivityController<? extends Activity> controller, Screen requester, Intent intent) {
            this.controller = controller;
            this.requester = requester;
            this.intent = intent;
        }
    }

    /** A phone with Bluetooth LE, Bluetooth on and the location service on. */
    public Host() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Starts the launcher screen and runs the app for the given time. */
    public Activity launch(Class<? extends Activity> activity, long millis) {
        return launch(new Intent(application, activity), millis);
    }

    public Activity launch(Intent intent, long millis) {
        open(intent, null);
        return run(millis);
    }

    /** Runs the main looper for the given time, acting as the host on the way; returns the screen on top. */
    public Activity run(long millis) {
        for (long done = 0; done <= millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            while (step()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A frame of the screen: drawing is what moves scrollers, such as the drawer's.
            if (top() != null) {
                View screen = top().getWindow().getDecorView();
                screen.draw(new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888)));
            }
        }
        return top();
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        if (!type.isInstance(top)) {
            throw new AssertionError("expected " + type.getSimpleName() + " on top, found " + (top == null ? "nothing" : top.getClass().getSimpleName()));
        }
        return (T) top;
    }

    /** The newest dialog of this test's app, if it shows: a screen left open by an earlier test (Scan's timer) may still raise one. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof Activity && ((Activity) context).getApplication() == application) {
                return shown.get(i).isShowing() ? shown.get(i) : null;
            }
        }
        return null;
    }

    public String dialogMessage() {
        Dialog dialog = dialog();
        if (dialog == null) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE...) of the dialog that shows, then runs the app briefly. */
    public Activity click(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        return run(100);
    }

    /** Rebuilds a screen as Android does after a rotation: its state is saved and a new activity is made from it. */
    public Activity recreate(Activity activity) {
        for (Screen screen : screens) {
            if (screen.controller.get() == activity) {
                screen.controller.recreate();
                if (lastActivity == activity) lastActivity = screen.controller.get();
                return screen.controller.get();
            }
        }
        throw new AssertionError("no such screen");
    }

    public Activity back() {
        top().onBackPressed();
        return run(100);
    }

    public void grantPermissions() {
        shadowOf(application).grantPermissions(PERMISSIONS);
    }

    /** One thing the host does, if one is waiting; false when none is. */
    private boolean step() {
        for (Screen screen : screens) {
            Activity activity = screen.controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && answeredPermissionRequests.add(request)) {
                answer(activity, request);
                return true;
            }
        }
        // Robolectric keeps every start, for a result or not, newest last, in one list for all activities.
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while (lastActivity != null && (next = shadowOf(lastActivity).getNextStartedActivityForResult()) != null) {
            started.add(0, next);
        }
        for (ShadowActivity.IntentForResult intent : started) {
            start(intent.intent, requester(), intent.requestCode);
        }
        for (Screen screen : screens) {
            if (screen.controller.get().isFinishing()) {
                close(screen);
                return true;
            }
        }
        return !started.isEmpty();
    }

    /** The screen that asks: the top one that is not leaving. */
    private Screen requester() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).controller.get().isFinishing()) return screens.get(i);
        }
        return null;
    }

    private void answer(Activity activity, ShadowActivity.PermissionsRequest request) {
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (refusedPermissions.contains(permission)) {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
            else {
                shadowOf(application).grantPermissions(permission);
                results[i] = PackageManager.PERMISSION_GRANTED;
            }
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void start(Intent intent, Screen requester, int requestCode) {
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            if (!refuseBluetooth) shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf(requester.controller.get()).receiveResult(intent, refuseBluetooth ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
            return;
        }
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(application.getPackageName())) {
            leftApp.add(intent);
            return;
        }
        open(intent, requestCode >= 0 ? requester : null);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Screen requester) {
        Activity below = top();
        if (below != null && !below.isFinishing()) screens.get(screens.size() - 1).controller.pause();
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Screen screen = new Screen(Robolectric.buildActivity(type, intent), requester, intent);
        screens.add(screen);
        lastActivity = screen.controller.get();
        screen.controller.setup();
        if (below != null && !below.isFinishing()) {
            for (Screen s : screens) {
                if (s.controller.get() == below) s.controller.stop();
            }
        }
    }

    private void close(Screen screen) {
        boolean wasTop = screen == screens.get(screens.size() - 1);
        screen.controller.pause();
        screens.remove(screen);
        if (screen.requester != null && screens.contains(screen.requester)) {
            ShadowActivity shadow = shadowOf(screen.controller.get());
            shadowOf(screen.requester.controller.get()).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        Activity top = top();
        if (wasTop && top != null && !top.isFinishing()) {
            screens.get(screens.size() - 1).controller.restart().resume();
        }
        screen.controller.stop().destroy();
    }
}

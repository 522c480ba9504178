package com.syronor.knowction;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.syronor.knowction.stubserver.StubServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The device's part, for the tests and the start: a fresh install that launches the app from its
 * manifest, keeps its activity stack (flags, finishing, results), and answers what the app asks
 * of the system (outside apps' screens, permissions, keys, pushes). Nothing here is the app's.
 */
public class Device {

    public final Application app = RuntimeEnvironment.getApplication();
    public final StubServer server = TestServer.get();
    public final List<String> toasts = new ArrayList<>();
    /** Every activity started, by simple class name, in order. */
    public final List<String> started = new ArrayList<>();
    private final List<Screen> stack = new ArrayList<>();
    private Screen outside;   // an outside app's screen (gallery, camera) waiting for an answer
    private ShadowActivity.PermissionsRequest answered;
    private Intent lastPush;
    private int toastCount;
    private Class<? extends BroadcastReceiver> pushReceiver;

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Activity caller, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** A phone with a back camera (each test's app starts fresh: see TestMainApplication). */
    public Device() {
        ShadowToast.reset();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** Taps the app's icon: the manifest's launcher activity. */
    public Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
        return settle();
    }

    /** Signs in a registered user through the login screen, as that user would, up to the main screen. */
    public Activity signIn(final String phone) throws Exception {
        server.user(phone).isValid = 1;
        LoginPreferences.setFirstRun(false);
        launch();
        type("login_phone_number", phone);
        tap("bt_get_verify");
        waitFor(() -> server.lastCode(phone) != null);
        type("login_verifying_code", server.lastCode(phone));
        waitFor(() -> top() != null && top().getClass().getSimpleName().equals("MainV2Activity"));
        return wait(600);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void start(Intent intent, Activity caller, int requestCode) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            name = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (name == null || !name.getPackageName().equals(app.getPackageName())) {
            outside = new Screen(null, intent, caller, requestCode);
            return;
        }
        int flags = intent.getFlags();
        for (int k = stack.size() - 1; k >= 0; k--) {
            boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.get(k).activity().getClass().getName().equals(name.getClassName());
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 || clearTop) {
                for (int j = stack.size() - 1; j >= k; j--) {
                    stack.get(j).activity().finish();
                }
                break;
            }
        }
        Activity previous = top();
        if (previous != null && !previous.isFinishing()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        try {
            Class<? extends Activity> type = Class.forName(name.getClassName()).asSubclass(Activity.class);
            Screen screen = new Screen(Robolectric.buildActivity(type, intent), intent, caller, requestCode);
            stack.add(screen);
            started.add(type.getSimpleName());
            screen.controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (previous != null && !previous.isFinishing()) {
            stack.get(stack.size() - 2).controller.stop();
        }
    }

    /** Runs the main looper until the app is quiet: starts what it started, closes what it finished. */
    public Activity settle() {
        for (boolean changed = true; changed; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toastCount) {
                toastCount = ShadowToast.shownToastCount();
                toasts.add(ShadowToast.getTextOfLatestToast());
            }
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult s; (s = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
                started.add(0, s);
            }
            shadowOf(app).clearNextStartedActivities();
            changed = !started.isEmpty();
            for (ShadowActivity.IntentForResult s : started) {
                start(s.intent, top(), s.requestCode);
            }
            for (int k = stack.size() - 1; k >= 0; k--) {
                Screen s = stack.get(k);
                if (s.activity().isFinishing()) {
                    boolean wasTop = k == stack.size() - 1;
                    stack.remove(k);
                    if (!s.activity().isDestroyed()) {
                        s.controller.pause().stop().destroy();
                    }
                    if (s.requestCode >= 0 && s.caller != null && !s.caller.isFinishing()) {
                        shadowOf(s.caller).receiveResult(s.intent, shadowOf(s.activity()).getResultCode(), shadowOf(s.activity()).getResultIntent());
                    }
                    if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
                        stack.get(stack.size() - 1).controller.restart().resume();
                    }
                    changed = true;
                }
            }
        }
        return top();
    }

    /** Lets time pass (the main looper's clock with it) while network replies arrive. */
    public Activity wait(int millis) throws InterruptedException {
        for (int t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
        }
        return settle();
    }

    public void waitFor(Callable<Boolean> condition) throws Exception {
        for (int t = 0; !condition.call(); t += 20) {
            if (t > 10000) {
                throw new AssertionError("timed out");
            }
            wait(20);
        }
    }

    /** The first shown view with that id name, in the dialog on top or else the screen. */
    public View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View found = null;
        if (dialog() != null) {
            found = find(dialog().getWindow().getDecorView(), id);
        }
        if (found == null && top() != null) {
            found = find(top().getWindow().getDecorView(), id);
        }
        if (found == null) {
            throw new IllegalArgumentException("no view " + idName + " on screen");
        }
        return found;
    }

    private static View find(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View v = find(((ViewGroup) view).getChildAt(i), id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** A tap: a click on the view, or on the first link of its text. */
    public Activity tap(String idName) {
        View v = find(idName);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        ClickableSpan[] links = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) : new ClickableSpan[0];
        if (links.length > 0 && !v.hasOnClickListeners()) {
            links[0].onClick(v);
        } else {
            v.performClick();
        }
        return settle();
    }

    public Activity type(String idName, String text) {
        ((TextView) find(idName)).setText(text);
        return settle();
    }

    /** Row n of the screen's pull-to-refresh list as shown, or null while it is not bound. */
    public View row(int n) {
        ViewGroup refresh = (ViewGroup) find("pull_to_refresh_recyclerview");
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof RecyclerView) {
                RecyclerView.ViewHolder holder = ((RecyclerView) refresh.getChildAt(i)).findViewHolderForAdapterPosition(n);
                return holder == null ? null : holder.itemView;
            }
        }
        return null;
    }

    /** The text of view id in row n of that list. */
    public String text(int n, int id) {
        return ((TextView) row(n).findViewById(id)).getText().toString();
    }

    /** A tap on row n of a list; on a pager, a swipe to page n. */
    public Activity item(String idName, int n) {
        View list = find(idName);
        if (list instanceof ViewPager) {
            ((ViewPager) list).setCurrentItem(n);
        } else if (list instanceof RecyclerView) {
            RecyclerView.ViewHolder row = ((RecyclerView) list).findViewHolderForAdapterPosition(n);
            if (row == null) {
                ((RecyclerView) list).scrollToPosition(n);
                settle();
                row = ((RecyclerView) list).findViewHolderForAdapterPosition(n);
            }
            row.itemView.performClick();
        } else {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            adapterView.performItemClick(adapterView.getChildAt(n - adapterView.getFirstVisiblePosition()), n, adapterView.getItemIdAtPosition(n));
        }
        return settle();
    }

    /** The back key, to the dialog on top or else the screen. */
    public Activity back() {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog() != null) {
                dialog().dispatchKeyEvent(key);
            } else if (top() != null) {
                top().dispatchKeyEvent(key);
            }
        }
        return settle();
    }

    /** Answers the pending permission request as the user would. */
    public Activity answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
        if (request == null || request == answered) {
            throw new IllegalStateException("no permission request pending");
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return settle();
    }

    /** Answers the pending gallery, camera or crop screen with that image file. */
    public Activity pick(File image) throws Exception {
        if (outside == null) {
            throw new IllegalStateException("no gallery or camera screen pending");
        }
        Screen s = outside;
        outside = null;
        Uri output = s.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent data = new Intent().setData(Uri.fromFile(image));
        if (s.intent.getBooleanExtra("return-data", false)) {   // a crop screen hands back the cropped picture
            data.putExtra("data", Bitmap.createScaledBitmap(BitmapFactory.decodeFile(image.getPath()),
                    s.intent.getIntExtra("outputX", 0), s.intent.getIntExtra("outputY", 0), true));
        }
        if (output != null) {
            try (InputStream in = new FileInputStream(image); OutputStream out = app.getContentResolver().openOutputStream(output)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            data.setData(output);
        }
        shadowOf(s.caller).receiveResult(s.intent, Activity.RESULT_OK, data);
        return settle();
    }

    /** The push service delivers a notification of that type and body (JSON) to the app. */
    public Activity push(String type, String body) throws Exception {
        return push(null, type, body);
    }

    /** As push, handed to one of the app's two push receivers alone (null: to each, as the push service does). */
    public Activity push(Class<? extends BroadcastReceiver> receiver, String type, String body) throws Exception {
        pushReceiver = receiver;
        lastPush = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("type", type).put("messageBody", body).toString());
        deliver(lastPush);
        return settle();
    }

    /** The user taps the last notification. */
    public Activity openPush() throws Exception {
        deliver(new Intent(lastPush).setAction(JPushInterface.ACTION_NOTIFICATION_OPENED));
        return settle();
    }

    private void deliver(Intent push) throws Exception {
        if (pushReceiver == null) {
            app.sendBroadcast(push);
        } else {
            pushReceiver.newInstance().onReceive(app, push);
        }
    }

    /** What the user sees: screen, dialog, toasts since the last look, then each shown view. */
    public String screen() {
        StringBuilder sb = new StringBuilder("activity: " + (top() == null ? "(none, the app is closed)" : top().getClass().getName()) + "\n");
        for (String t : toasts) {
            sb.append("toast: ").append(t).append('\n');
        }
        toasts.clear();
        if (dialog() != null) {
            sb.append("dialog:\n");
            describe(dialog().getWindow().getDecorView(), 1, sb);
        }
        if (top() != null) {
            describe(top().getWindow().getDecorView(), 0, sb);
        }
        return sb.toString();
    }

    private void describe(View v, int depth, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        String name = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(v.getId()) : null;
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        boolean show = name != null || text != null && text.length() > 0;
        if (show) {
            sb.append(new String(new char[depth * 2]).replace('\0', ' ')).append(name == null ? "-" : name)
                    .append(' ').append(v.getClass().getSimpleName());
            if (text != null && text.length() > 0) {
                sb.append(" \"").append(text).append('"');
            }
            if (v instanceof Checkable && ((Checkable) v).isChecked()) {
                sb.append(" [checked]");
            }
            if (!v.isEnabled()) {
                sb.append(" [disabled]");
            }
            sb.append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            describe(((ViewGroup) v).getChildAt(i), show ? depth + 1 : depth, sb);
        }
    }

    /** A PNG of the screen, with the dialog on top drawn over it (needs native graphics). */
    public void shot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog() != null) {
            View d = dialog().getWindow().getDecorView();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Closes every screen, so nothing of this device reaches the next test. */
    public void close() {
        for (Screen s : stack) {
            s.activity().finish();
        }
        settle();
    }
}

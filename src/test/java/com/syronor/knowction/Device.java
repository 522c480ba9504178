package com.syronor.knowction;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.syronor.knowction.stubserver.StubServer;
import com.syronor.knowction.widget.recyclerview.PullRefreshRecycler;
import com.syronor.knowction.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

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
    private int wechatSeen;
    private int speakerSeen;
    private Class<? extends BroadcastReceiver> pushReceiver;
    private final Set<SurfaceHolder.Callback> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * The phone's camera, for the tests and the start (robolectric.properties): the shutter hands
     * back a JPEG of the last picture picked (see pick), else of a plain 640 x 480 picture.
     */
    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        /** Cleared for each test's app by TestMainApplication. */
        public static File picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(jpeg(), null);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview,
                                   Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(jpeg(), null);
        }

        private static byte[] jpeg() {
            Bitmap bitmap = picture != null ? BitmapFactory.decodeFile(picture.getPath()) : Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            if (picture == null) {
                bitmap.eraseColor(Color.LTGRAY);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return out.toByteArray();
        }
    }

    /**
     * The phone's WeChat app, a stand-in (robolectric.properties; WeChat itself is absent): it counts
     * as installed and keeps each request the app hands it; the SDK does the rest. wechat(code)
     * answers a sign-in; nothing answers a payment.
     */
    @Implements(WXAPIFactory.class)
    public static class Wechat {
        /** Cleared for each test's app by TestMainApplication. */
        public static final List<BaseReq> sent = new ArrayList<>();

        @Implementation
        protected static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature, int launchMode) {
            IWXAPI sdk = reflector(Factory.class).createWXAPI(context, appId, checkSignature, launchMode);
            return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "isWXAppInstalled":
                        return true;
                    case "sendReq":
                        sent.add((BaseReq) args[0]);
                        return true;
                    default:
                        return method.invoke(sdk, args);
                }
            });
        }

        @ForType(WXAPIFactory.class)
        interface Factory {
            @Static
            @Direct
            IWXAPI createWXAPI(Context context, String appId, boolean checkSignature, int launchMode);
        }
    }

    /** The phone's microphone: a 440 Hz tone, delivered as fast as an 8 kHz device would. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        long sample;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++, sample++) {
                data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
            }
            try {
                Thread.sleep(size * 1000L / 8000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /**
     * The phone's media player and speaker (robolectric.properties): a clip the app hands it, a local
     * file or an address it streams, plays for its length, read from the clip's MP3 frames. A local
     * file that does not exist fails as on a phone.
     */
    @Implements(MediaPlayer.class)
    public static class Speaker extends ShadowMediaPlayer {
        /** Each clip played, in order. Cleared for each test's app by TestMainApplication. */
        public static final List<String> played = new ArrayList<>();
        private String source;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            boolean remote = path.matches("https?://.*");
            File clip = remote ? File.createTempFile("speaker", ".mp3") : new File(path);
            try {
                if (remote) {
                    try (InputStream in = new URL(path).openStream()) {
                        Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) new Mp3File(clip).getLengthInMilliseconds(), 0));
            } catch (UnsupportedTagException | InvalidDataException e) {
                throw new IOException(e);
            } finally {
                if (remote) {
                    clip.delete();
                }
            }
            super.setDataSource(path);
            source = path;
        }

        @Implementation
        protected void start() {
            super.start();
            played.add(source);
        }
    }

    /** The phone's media store: one table of images (see album). */
    public static class Media extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key, _data text, mime_type text, date_modified integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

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

    /** A phone with a back camera, a microphone and a media store (each test's app starts fresh: see TestMainApplication). */
    public Device() {
        ShadowToast.reset();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowAudioRecord.setSource(new Microphone());
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** Taps the app's icon: the manifest's launcher activity. */
    public Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
        return settle();
    }

    /**
     * Signs in a registered user through the login screen, as that user would, up to the main screen:
     * from the app's icon, or on a running app from the login screen the shell starts (README "Start").
     */
    public Activity signIn(final String phone) throws Exception {
        server.user(phone).isValid = 1;
        LoginPreferences.setFirstRun(false);
        if (top() == null) {
            launch();
        } else {
            start("module.userLogin.presenter.NewLoginActivity");
        }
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

    /** The newest dialog still showing. */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Where the user looks, topmost first: the dialogs and popup windows over the top screen, then the screen. */
    private List<View> layers() {
        List<View> layers = new ArrayList<>();
        if (top() == null) {
            return layers;
        }
        List<View> screens = new ArrayList<>();
        for (Screen s : stack) {
            screens.add(s.activity().getWindow().getDecorView());
        }
        layers.add(top().getWindow().getDecorView());
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            Context owner = window.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (window.isShown() && !screens.contains(window) && (owner == top() || !(owner instanceof Activity))) {
                layers.add(0, window);
            }
        }
        return layers;
    }

    /** A phone makes each shown preview's surface once it is laid out. */
    public boolean makeSurfaces(View view) {
        boolean made = false;
        if (view instanceof SurfaceView && view.isShown()) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                if (surfaces.add(callback)) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
                    made = true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            made |= makeSurfaces(((ViewGroup) view).getChildAt(i));
        }
        return made;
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
            for (List<Toast> shown = shadowOf(app).getShownToasts(); toastCount < shown.size(); toastCount++) {
                toasts.add(text(shown.get(toastCount)));
            }
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult s; (s = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
                started.add(0, s);
            }
            shadowOf(app).clearNextStartedActivities();
            changed = !started.isEmpty() || top() != null && makeSurfaces(top().getWindow().getDecorView());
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

    /** A toast's text, or the texts its own view shows. */
    private static String text(Toast toast) {
        String text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
        return text != null ? text : texts(toast.getView(), new StringBuilder()).toString().trim();
    }

    private static StringBuilder texts(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append(' ');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), sb);
        }
        return sb;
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

    /** Waits until the condition holds; a view it looks for that is not on screen yet counts as not yet. */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        for (int t = 0; !holds(condition); t += 20) {
            if (t > 10000) {
                throw new AssertionError("timed out");
            }
            wait(20);
        }
    }

    private static boolean holds(Callable<Boolean> condition) throws Exception {
        try {
            return condition.call();
        } catch (IllegalArgumentException notShownYet) {
            return false;
        }
    }

    /** The first shown view with that id name, in the topmost dialog or popup window that has one, or else the screen. */
    public View find(String idName) {
        View found = findOrNull(idName, null);
        if (found == null) {
            throw new IllegalArgumentException("no view " + idName + " on screen");
        }
        return found;
    }

    /** By id name, or with text given, the first shown view that shows that text. */
    private View findOrNull(String idName, String text) {
        int id = text != null ? 0 : app.getResources().getIdentifier(idName, "id", app.getPackageName());
        for (View layer : layers()) {
            View v = find(layer, id, text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View find(View view, int id, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (text == null ? view.getId() == id : view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View v = find(((ViewGroup) view).getChildAt(i), id, text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * A tap: a click on the view, or on the first link of its text. With no view of that id, a tap
     * on the text: the row or clickable view that shows it.
     */
    public Activity tap(String idName) {
        View v = findOrNull(idName, null);
        if (v == null) {
            for (v = findOrNull(null, idName); v != null && !v.isClickable() && !(v.getParent() instanceof AdapterView); ) {
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            if (v == null) {
                throw new IllegalArgumentException("no view " + idName + " on screen");
            }
            if (!v.isClickable()) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int n = list.getPositionForView(v);
                list.performItemClick(v, n, list.getItemIdAtPosition(n));
                return settle();
            }
        }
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
        RecyclerView.ViewHolder holder = list(find("pull_to_refresh_recyclerview")).findViewHolderForAdapterPosition(n);
        return holder == null ? null : holder.itemView;
    }

    /** The list a pull-to-refresh list holds. */
    private static RecyclerView list(View refresh) {
        for (int i = 0; i < ((ViewGroup) refresh).getChildCount(); i++) {
            if (((ViewGroup) refresh).getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) ((ViewGroup) refresh).getChildAt(i);
            }
        }
        return null;
    }

    /** The text of view id in row n of that list. */
    public String text(int n, int id) {
        return ((TextView) row(n).findViewById(id)).getText().toString();
    }

    /**
     * A tap on row n of a list (a row not yet shown is scrolled to, as a finger scrolls, while the
     * list loads more), or on child n of another view group; on a pager, a swipe to page n.
     */
    public Activity item(String idName, int n) throws InterruptedException {
        View list = find(idName);
        if (list instanceof PullRefreshRecycler) {
            list = list(list);
        }
        if (list instanceof ViewPager) {
            ((ViewPager) list).setCurrentItem(n);
        } else if (list instanceof RecyclerView) {
            RecyclerView.ViewHolder row;
            for (int t = 0; (row = ((RecyclerView) list).findViewHolderForAdapterPosition(n)) == null; t += 100) {
                if (t >= 10000) {
                    throw new IllegalArgumentException("no row " + n + " in " + idName);
                }
                list.scrollBy(0, list.getHeight() / 2);
                wait(100);
            }
            row.itemView.performClick();
        } else if (list instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            adapterView.performItemClick(adapterView.getChildAt(n - adapterView.getFirstVisiblePosition()), n, adapterView.getItemIdAtPosition(n));
        } else {
            ((ViewGroup) list).getChildAt(n).performClick();
        }
        return settle();
    }

    /** A finger touches the view at that fraction of its width, halfway down, and lifts. */
    public Activity touch(String idName, float fraction) {
        View v = find(idName);
        float x = v.getWidth() * fraction, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        return settle();
    }

    /**
     * A finger presses the view, holds it past a long press, lets millis of real time pass (the
     * microphone's time, whatever the looper's work costs) and lifts.
     */
    public Activity hold(String idName, int millis) throws InterruptedException {
        View v = find(idName);
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.performLongClick();
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            wait(20);
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return settle();
    }

    /** A finger drags from the view's middle across 0.6 of it that way (left, right, up or down) and lets go. */
    public Activity swipe(String idName, String direction) throws InterruptedException {
        View v = find(idName);
        int way = Arrays.asList("left", "right", "up", "down").indexOf(direction);
        if (way < 0) {
            throw new IllegalArgumentException("swipe left, right, up or down");
        }
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        float dx = way < 2 ? (way * 2 - 1) * 0.6f * v.getWidth() : 0, dy = way < 2 ? 0 : (way * 2 - 5) * 0.6f * v.getHeight();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            v.draw(canvas);   // the frames drawn meanwhile
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        return wait(600);
    }

    /** The shell starts a screen the manifest declares (a name relative to the app's package is taken), with string extras, or whole numbers after --ei. */
    public Activity start(String className, String... extras) {
        Intent intent = new Intent();
        intent.setClassName(app, className);
        if (app.getPackageManager().resolveActivity(intent, 0) == null) {
            intent.setClassName(app, app.getPackageName() + "." + className);
        }
        if (app.getPackageManager().resolveActivity(intent, 0) == null) {
            throw new IllegalArgumentException("the manifest declares no " + className);
        }
        for (int i = 0; i + 1 < extras.length; i += 2) {
            if (extras[i].equals("--ei")) {   // a whole number, as the shell's am takes it
                intent.putExtra(extras[++i], Integer.parseInt(extras[i + 1]));
            } else {
                intent.putExtra(extras[i], extras[i + 1]);
            }
        }
        return start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Another app (the shell, WeChat) starts that screen of the app. */
    public Activity start(Intent intent) {
        start(intent, null, -1);
        return settle();
    }

    /** What the WeChat app sends the app's WXEntryActivity with its response (WeChat itself is absent). */
    public static Intent fromWechat(Context context, BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Intent intent = new Intent(context, WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", "weixin://sendresp?appid=" + AppConstants.APP_ID)
                .putExtra("_mmessage_sdkVersion", 0x27000D00)
                .putExtra("_mmessage_appPackage", "com.tencent.mm");
        return intent.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(
                intent.getStringExtra("_mmessage_content"), 0x27000D00, "com.tencent.mm"));
    }

    /** WeChat's user allows the app's last sign-in request (login or withdraw): WeChat answers it with that code and the request's state. */
    public Activity wechat(String code) {
        for (int i = Wechat.sent.size() - 1; i >= 0; i--) {
            if (Wechat.sent.get(i) instanceof SendAuth.Req) {
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.code = code;
                resp.state = ((SendAuth.Req) Wechat.sent.get(i)).state;
                return start(fromWechat(app, resp));
            }
        }
        throw new IllegalStateException("the app asked WeChat for no sign-in");
    }

    /** What the app handed WeChat since the last look, a line each: a sign-in's state, a share's scene and text, a payment's order. */
    public String toWechat() {
        StringBuilder sb = new StringBuilder();
        for (; wechatSeen < Wechat.sent.size(); wechatSeen++) {
            BaseReq req = Wechat.sent.get(wechatSeen);
            sb.append("to WeChat: ");
            if (req instanceof SendAuth.Req) {
                sb.append("sign-in, scope ").append(((SendAuth.Req) req).scope).append(", state ").append(((SendAuth.Req) req).state);
            } else if (req instanceof SendMessageToWX.Req) {
                SendMessageToWX.Req share = (SendMessageToWX.Req) req;
                sb.append("share to ").append(share.scene == SendMessageToWX.Req.WXSceneTimeline ? "moments" : "a chat")
                        .append(", title \"").append(share.message.title).append("\", text \"").append(((WXTextObject) share.message.mediaObject).text).append('"');
            } else if (req instanceof PayReq) {
                sb.append("payment of order ").append(((PayReq) req).prepayId).append(" to partner ").append(((PayReq) req).partnerId);
            } else {
                sb.append(req.getClass().getName());
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** What the speaker played since the last look, a line each. */
    public String toSpeaker() {
        StringBuilder sb = new StringBuilder();
        for (; speakerSeen < Speaker.played.size(); speakerSeen++) {
            sb.append("speaker: ").append(Speaker.played.get(speakerSeen)).append('\n');
        }
        return sb.toString();
    }

    /** The back key, to the dialog or popup window on top or else the screen. */
    public Activity back() {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            List<View> layers = layers();
            if (!layers.isEmpty()) {
                layers.get(0).dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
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

    /** Answers the pending gallery, camera or crop screen with that image file; the app's own camera shoots it next. */
    public Activity pick(File image) throws Exception {
        Lens.picture = image;
        if (outside == null) {
            return settle();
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

    /** The phone's media scanner records that picture where it lies, as after a camera's shot or a download: the album lists it. */
    public void album(File picture) {
        if (!picture.isFile()) {
            throw new IllegalArgumentException("no picture " + picture);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(picture.getName()));
        values.put(MediaStore.Images.Media.DATE_MODIFIED, picture.lastModified() / 1000);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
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

    /** What the user sees: screen, toasts since the last look, the dialogs and popup windows from the top, then each shown view. */
    public String screen() {
        StringBuilder sb = new StringBuilder("activity: " + (top() == null ? "(none, the app is closed)" : top().getClass().getName()) + "\n");
        sb.append(newToasts());
        List<View> layers = layers();
        for (int i = 0; i < layers.size(); i++) {
            if (i < layers.size() - 1) {
                sb.append(layers.get(i).getClass().getSimpleName().equals("PopupDecorView") ? "popup:\n" : "dialog:\n");
            }
            describe(layers.get(i), i < layers.size() - 1 ? 1 : 0, sb);
        }
        return sb.toString();
    }

    /** The toasts shown since the last look, a line each. */
    public String newToasts() {
        StringBuilder sb = new StringBuilder();
        for (String t : toasts) {
            sb.append("toast: ").append(t).append('\n');
        }
        toasts.clear();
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

    /** A PNG of the screen, with the dialogs and popup windows drawn over it where they show (needs native graphics). */
    public void shot(File file) throws Exception {
        List<View> layers = layers();
        View root = layers.get(layers.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = layers.size() - 1; i >= 0; i--) {
            int[] at = new int[2];
            layers.get(i).getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            layers.get(i).draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The address of the last download the app gave DownloadManager. */
    public static Uri download(Context context) {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        long last = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        return shadowOf(downloads.getRequest(last)).getUri();
    }

    /** Closes every screen, so nothing of this device reaches the next test. */
    public void close() {
        for (Screen s : stack) {
            s.activity().finish();
        }
        settle();
    }

    /** The system ends the top screen while another app (the camera) is in front, and makes it again from its saved state. */
    public Activity recreate() {
        Activity old = top();
        stack.get(stack.size() - 1).controller.recreate();
        if (outside != null && outside.caller == old) {
            outside = new Screen(null, outside.intent, top(), outside.requestCode);
        }
        return settle();
    }
}

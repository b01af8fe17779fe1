/*
 * Base class for Robolectric tests that drive the app's real screens against an in-process
 * MelnotraServer, which is started once per test class. Tests create server-side state directly
 * over HTTP (api, signUp, register, logIn), drive screens through helpers that click, type and
 * touch, and then read back texts, dialogs, server records and toy writes. The server answers on
 * its own threads, but Robolectric runs the main looper only when told to, so every wait goes
 * through waitUntil, which pumps the looper between checks. After each test, activities are
 * finished and socket singletons are dropped, so the next test builds its state from scratch.
 */
package com.melnotra.melnotra_zh;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.fragment.PersonalFragment;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.manager.RemoteDataManager;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.utils.AppManager;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.stubs.bluetooth.BluetoothToy;
import com.melnotra.stubs.server.MelnotraServer;

import cn.smssdk.SMSSDK;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the server stand-in on a free localhost port
 * (the system property melnotra.server points the app's URLs at it before MyApplication starts).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Set in startServer and cleared by nothing, so it holds a stopped server between classes; api
     * and the subclasses read it for its base URL and its user records.
     */
    protected static MelnotraServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks the OS for any free port, so the bound port is known only through
        // getBaseUrl, which is why the property is set from it rather than from a fixed value.
        server = MelnotraServer.start(0);
        // Runs in @BeforeClass, which JUnit calls before any test method and so before Robolectric
        // builds the Application for each test.
        System.setProperty("melnotra.server", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        // The server is stopped once all tests in the class are done, so tests in one class share
        // its users and data; each test uses its own phone numbers to stay apart.
        server.stop();
        // Clearing the property keeps a later class that starts no server from reading the URL of
        // a closed port.
        System.clearProperty("melnotra.server");
    }

    @After
    public void finishActivities() {
        // Finishes every activity AppManager keeps, so no screen or its callbacks carries over
        // into the next test.
        AppManager.getInstance().finishAllActivity();
    }

    protected static android.content.Context context() {
        // Robolectric builds a new Application for each test, so this must be called again in each
        // test and never cached in a static.
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds; the server answers on other threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        // A 10 s real-time deadline: a condition that never turns true fails the test after about
        // 10 s of looper and sleep rounds instead of hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Advances the looper's clock by 100 ms and runs whatever falls due, so both responses
            // posted from the server's threads and postDelayed timers get handled; without this a
            // condition set on the main thread would never change.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                // The real sleep gives the server and I/O threads wall-clock time to finish and
                // post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption is rethrown unchecked, so condition lambdas and callers need no
                // throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle(long millis) {
        // Moves the looper clock by exactly this much whatever the state, for screens that act on
        // a timer, e.g. idle(2500) lets the splash screen's delayed start run.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Signs a user up on the server stand-in the way RegisterActivity does (code from the SMS stand-in); returns the token. */
    protected static String signUp(String phone, String password) throws Exception {
        // The code must be requested before registering: getSentCode reads back the code sent for
        // this phone, so swapping the two calls leaves nothing to send.
        SMSSDK.getVerificationCode("86", phone);
        // A response without a token makes get return null and the chained getAsString throw, so a
        // failed registration stops the test here.
        return api("userRegister", "phone", phone, "password", password, "code", SMSSDK.getSentCode(phone))
                .get("token").getAsString();
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, resume and becoming visible, so the
        // returned activity is on screen; the controller is dropped, so later lifecycle changes
        // come only from the activity itself.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        controller.setup();
        return controller.get();
    }

    /** The next activity the given one started, built and set up, or null. */
    protected static Activity follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent from the queue, so each call to follow on the
        // same activity moves on to the next start.
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(from).getNextStartedActivity();
        // Intents without a component, such as implicit picker or share intents, were skipped by
        // the loop above, so null means no explicit start is left.
        if (next == null) return null;
        // Loads the target class from the intent by name; asSubclass throws ClassCastException if
        // it is not an Activity.
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // The original intent is passed on, so the new screen sees the extras its caller put in.
        return start(cls, next);
    }

    protected static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog still reports a dismissed dialog as the latest, so checking isShowing turns
        // a closed dialog into null rather than returning a stale window.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Walks the tree depth-first, parent before children and children by index, which gives
        // the layout order the list is returned in.
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Returns before the children, so a visible child of an invisible or gone parent is left
        // out as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Buttons and EditTexts are TextViews, so their labels and contents count too; empty
            // texts are dropped.
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The first view under root whose text is the given one. */
    protected static View findText(View root, String text) {
        // contentEquals compares characters, so styled text matches a plain String; unlike texts,
        // visibility is not checked, so a hidden view can be returned, and only the whole text
        // matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Callers that click the result without checking it get a NullPointerException when the
        // text is missing.
        return null;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A PNG of a QR code, as a phone's album would hold it. */
    protected static File qrPicture(String text) throws Exception {
        // The UTF-8 hint lets text outside ASCII be encoded; the matrix is 400 x 400, the same as
        // the bitmap, so each matrix cell maps to one pixel.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                // Set cells become opaque black and the rest opaque white, copied pixel by pixel
                // because BitMatrix has no bitmap conversion.
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        // The name is fixed, so each call overwrites the previous picture in the cache directory.
        File file = new File(context().getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and Android ignores the quality argument for it, so the file's bytes
            // are what later uploads are compared against.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    protected static void click(View view) {
        // performClick runs the listener at once; idling the looper afterwards runs what it
        // posted, such as showing a dialog or committing a fragment.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The toy of the jobs that play: the Bluetooth toy stand-in (stubs/bluetooth) as an Eropair Cup (product 2101, CC_SMV). */
    protected static final String TOY_ADDRESS = "C4:7F:51:00:21:01";
    /**
     * Null until startWithRememberedToy creates it; commands(int) reads from it.
     */
    protected BluetoothToy toy;

    protected static BluetoothAdapter adapter() {
        // Goes through BluetoothManager, so the shadows set in bluetoothOn apply to the same
        // adapter instance the app gets from the system service.
        return context().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** A phone with Bluetooth LE switched on; BleManager is a singleton that outlives each test's application. */
    protected static void bluetoothOn() {
        // Released before the features are switched on, since the singleton would otherwise still
        // hold the state it built against an earlier test's Application.
        BleManager.getInstance(context()).release();
        // Together, the three shadow settings give a device that reports BLE hardware, an enabled
        // adapter, and granted scan and connect permissions.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        shadowOf((Application) context()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Starts the app signed in with the toy's address remembered from an earlier session, then switches the toy on. */
    protected MainActivity startWithRememberedToy(String token) {
        // Written before MainActivity starts, so the screen finds a signed-in token and a
        // remembered toy address when it is created.
        SharedPreferencesUtil.put(context(), "token", token);
        SharedPreferencesUtil.putStringList(context(), "bluetoothConnAddress", Collections.singletonList(TOY_ADDRESS));
        MainActivity main = start(MainActivity.class, null);
        // The toy is switched on only after the product data has arrived from the server and been
        // saved, so the app already has that data when the toy appears.
        waitUntil(() -> !TextUtils.isEmpty((String) SharedPreferencesUtil.get(context(), "product_all_data", "")));
        // Constructing the toy switches it on with this address, name and product number; the wait
        // below needs the app to find and connect to it.
        toy = new BluetoothToy(context(), TOY_ADDRESS, "Eropair Cup", "2101");
        waitUntil(() -> toy.isConnected());
        return main;
    }

    /** What the toy received from the given write on, as hex, without the status (CC01) and battery (CC00) queries. */
    protected List<String> commands(int from) {
        // Note toy.received().size() before an action and pass it here to see only the writes that
        // action caused.
        return commands(toy, from);
    }

    /** What the given toy received from the given write on, as hex, without the status and battery queries. */
    protected static List<String> commands(BluetoothToy toy, int from) {
        List<String> out = new ArrayList<>();
        List<byte[]> received = toy.received();
        // from is an index into every write the toy has received; subList throws if it exceeds the
        // number received so far.
        for (byte[] bytes : received.subList(from, received.size())) {
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two uppercase hex digits, e.g. the bytes -52 and 1 give "CC01", so
            // a write is compared as one string.
            for (byte b : bytes) hex.append(String.format("%02X", b));
            // Only writes whose whole hex string equals one of these two are dropped; any longer
            // write that starts the same way is kept.
            if (!hex.toString().equals("CC010001") && !hex.toString().equals("CC000000")) out.add(hex.toString());
        }
        return out;
    }

    /**
     * Each test runs as a new process would: the app's socket and the singletons that keep the previous test's Application
     * (token, broadcasts) are dropped.
     */
    @After
    public void dropSocketSingletons() throws Exception {
        // The socket is closed before its holder is cleared, so no connection from this test stays
        // open once the reference is gone.
        SocketManager.getInstance().closeSocket();
        RemoteDataManager.getInstance().release();
        // SocketManager is reset by nulling its static instance field through reflection. JUnit
        // does not fix the order of two @After methods in one class, so this may run before or
        // after finishActivities.
        Field instance = SocketManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // current layout has no such id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The generated layouts carry no sizes: gives a view the size it has on a phone screen. */
    protected static <T extends View> T layOut(T view) {
        // 300 x 400 px, measured as exact pixels rather than dp.
        return layOut(view, 300, 400);
    }

    protected static <T extends View> T layOut(T view, int width, int height) {
        // EXACTLY specs force these sizes whatever the layout params say, and layout at 0,0 then
        // makes getWidth and getHeight return them.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    /** Calls the server stand-in's API directly (as another device would). */
    protected static JsonObject api(String path, String... fields) {
        FormBody.Builder form = new FormBody.Builder();
        // fields alternate name and value, e.g. ("token", t, "name", n) posts token=t&name=n; an
        // odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        // The base URL is joined straight to "api/", so it is expected to end with a slash.
        Request request = new Request.Builder().url(server.getBaseUrl() + "api/" + path).post(form.build()).build();
        // The call is synchronous and blocks the test thread, not the looper; try-with-resources
        // closes the response, and a new client is built for each call.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The body must be a JSON object; anything else makes getAsJsonObject throw
            // IllegalStateException.
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static String register(String phone, String name) throws Exception {
        // Every account made here shares this password, which the login walk in LaunchTest types
        // in.
        String token = signUp(phone, "123456");
        // The response is ignored, so a rejected name change shows up only in later assertions.
        api("setUserInfo", "token", token, "name", name);
        return token;
    }

    /**
     * Registers and logs in: token and userModel saved as LoginTermsActivity and PersonalFragment.getMyInfo save them;
     * waits for the language pack.
     */
    protected static String logIn(String phone, String name) throws Exception {
        String token = register(phone, name);
        // The token must be saved first; getMyInfo then fetches the profile synchronously with
        // blockingFirst, on the test thread.
        SharedPreferencesUtil.put(context(), "token", token);
        UserModel me = new RetrofitRequest().getApi().getMyInfo(token, "", "1.2.9").blockingFirst();
        // The profile is kept both as JSON in preferences and in MyApplication's memory, so
        // screens that read either one see the signed-in user.
        SharedPreferencesUtil.put(context(), "userModel", new Gson().toJson(me));
        MyApplication.getApplication().setmUserModel(me);
        // The language pack is loaded in the background; screens built before it arrives would
        // show other texts.
        waitUntil(() -> MyApplication.getApplication().getLanguageJson() != null);
        return token;
    }

    /** Opens the Me tab of the home screen and returns its view. */
    protected static View meTab(MainActivity main) {
        // Clicking the menu entry and idling the looper commits the fragment change, so
        // PersonalFragment is among the fragments by the time they are listed.
        click(main.findViewById(R.id.main_layout_my));
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PersonalFragment) return fragment.getView();
        }
        throw new AssertionError("no Me tab");
    }

    protected static void touch(View view, int action, float x, float y) {
        // Down and event times are both now, with meta state 0; the event is recycled after
        // dispatch, so a view must not keep it.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Touches the middle of a control as a finger would, through its window: fails when the control is 0 px, not wholly
     * inside its window and the screen, or the touch goes to another view. With click, lifts the finger; else cancels.
     */
    protected static void reach(View control, boolean click) {
        // Touches go to the root view, so they pass through each parent's dispatch as on a device,
        // and a view lying on top takes the touch instead of the control.
        View window = control.getRootView();
        int[] at = new int[2];
        control.getLocationInWindow(at);
        // getResourceEntryName throws if the control has no id; reachAll collects only views that
        // have one.
        String name = control.getResources().getResourceEntryName(control.getId());
        int screenWidth = control.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = control.getResources().getDisplayMetrics().heightPixels;
        if (control.getWidth() == 0 || control.getHeight() == 0 || !control.isShown()) throw new AssertionError(name + " is 0 px or hidden");
        // Example: a window 1080 px wide and a control at x 1000 with width 120 ends at 1120 >
        // 1080, so it fails as off the screen.
        if (at[0] < 0 || at[1] < 0 || at[0] + control.getWidth() > Math.min(window.getWidth(), screenWidth)
                || at[1] + control.getHeight() > Math.min(window.getHeight(), screenHeight)) {
            throw new AssertionError(name + " is off the screen at " + at[0] + "," + at[1]);
        }
        float x = at[0] + control.getWidth() / 2f;
        float y = at[1] + control.getHeight() / 2f;
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        // Views inside scrolling containers set their pressed state only after a short delay, so
        // the looper is advanced 200 ms before pressed is read.
        idle(200);
        // isPressed is true only if the down event reached this control and not another view.
        boolean reached = control.isPressed();
        // Without click the gesture is cancelled, which clears the pressed state without firing
        // the listener, so the screen stays where it is.
        touch(window, reached && click ? MotionEvent.ACTION_UP : MotionEvent.ACTION_CANCEL, x, y);
        ShadowLooper.idleMainLooper();
        // Asserted only after the up or cancel, so a failing control is not left pressed.
        if (!reached) throw new AssertionError(name + " is not reached by a touch");
    }

    /** Each shown, enabled control under root that has a click listener, scrolled into view as a user would, is reached by a touch. */
    protected static void reachAll(View root) {
        List<View> controls = new ArrayList<>();
        // Collected in full before any touch, so views that appear or change while touching do not
        // alter the list.
        collectControls(root, controls);
        for (View control : controls) {
            // requestRectangleOnScreen with immediate true asks scrolling parents to bring the
            // whole control into view, and idle(100) lets that settle before reach checks its
            // position.
            control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
            idle(100);
            reach(control, false);
        }
    }

    private static void collectControls(View view, List<View> out) {
        if (!view.isShown()) return;
        // Views without an id are skipped because reach needs a resource name.
        if (view.hasOnClickListeners() && view.isEnabled() && view.getId() != View.NO_ID) out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectControls(group.getChildAt(i), out);
        }
    }

    /** Taps a seek bar at the given fraction of its track. */
    protected static void tapSeekBar(View seekBar, float fraction) {
        // Maps the fraction to the area between the paddings, e.g. width 300 and padding 20 on
        // each side at 0.5 gives x = 20 + 0.5 * 260 = 150.
        float x = seekBar.getPaddingLeft() + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        touch(seekBar, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f);
        // The looper is not idled here, so callers idle or click before reading the result.
        touch(seekBar, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f);
    }
}

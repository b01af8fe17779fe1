/*
 * Robolectric tests for remote play. A signed-in user with a remembered toy opens the share dialog
 * from the main screen, and the chosen item yields a link carrying a gameToken. A Controller
 * WebSocket peer then joins the server with that token. Each test drives the session from the
 * controller by sending JSON frames and checks three things: the toy commands received since a
 * recorded index, the frames sent back to the controller, and the remote screen's views. The
 * shared controller field lets release close whatever socket a test opened, after Bluetooth was
 * switched on before each test.
 */
package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.fragment.remote.RemoteCC_SMVPlayFragment;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.yhao.floatwindow.FloatWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote play by a shared link, the controller's web page played by a plain WebSocket client. */
public class RemotePlayTest extends AppTestCase {

    /**
     * Set by controlledRemote or directly by a test, and null when a test never joins, which
     * release checks before closing.
     */
    private Controller controller;

    @Before
    public void phoneWithBluetooth() {
        bluetoothOn();
    }

    @After
    public void release() throws Exception {
        // Skipped when the test created no controller, as in the sharing and no-toy tests.
        if (controller != null) controller.closeBlocking();
        BleManager.getInstance(context()).release();
    }

    @Test
    public void copiedLinkLetsTheControllerDriveTheToy() throws Exception {
        // Each test signs up its own phone number, so the accounts the server holds never overlap
        // between tests.
        MainActivity main = startWithRememberedToy(signUp("13800001601", "123456"));
        Activity remote = shareBy(main, "copyLink");
        // The copy-link item puts the link on the clipboard, and its first item is the URL the
        // controller joins with.
        String link = context().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The link must point at the test server's remote page with a gameToken query parameter,
        // which Controller reads back out.
        assertTrue(link, link.startsWith(server.getBaseUrl() + "remote?gameToken="));

        controller = new Controller(link);
        // The control fragment appears only once the join is accepted, so commands are sent only
        // after that.
        waitUntil(() -> controlFragment(remote) instanceof RemoteCC_SMVPlayFragment);
        // The toy's command count before the request; commands(from) then sees only later
        // commands, e.g. with 3 already received, from is 3.
        int from = toy.received().size();
        // onlyRead 0 asks the app to apply speed 40 to type S; the app answers the controller with
        // onlyRead 1 and the speed it applied.
        controller.say("action", "setSpeed", "type", "S", "speed", 40, "onlyRead", 0);

        waitUntil(() -> commands(from).contains("CC03282B"));
        waitUntil(() -> controller.got("setSpeed", "onlyRead", 1, "speed", 40));
    }

    @Test
    public void lineAndWhatsAppItemsOpenTheirAppsWithTheLink() throws Exception {
        // Both packages are registered so the package manager reports the two apps installed when
        // their share items are chosen.
        shadowOf(context().getPackageManager()).addPackage("jp.naver.line.android");
        shadowOf(context().getPackageManager()).addPackage("com.whatsapp");
        MainActivity main = startWithRememberedToy(signUp("13800001602", "123456"));
        // Items other than copyLink are matched by their displayed text, here the app's name
        // string.
        Activity remote = shareBy(main, context().getString(R.string.android_app_line));
        Intent line = shadowOf(remote).getNextStartedActivity();
        // The remote screen must be left before sharing again from main, and its exit needs both
        // close buttons held.
        exitByBothCloseButtons(remote);
        Intent whatsApp = shadowOf(shareBy(main, context().getString(R.string.android_app_whatsapp))).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, line.getAction());
        // The whole link follows the message-text prefix in the view intent's URI.
        assertTrue(line.getDataString(), line.getDataString().startsWith("line://msg/text/" + server.getBaseUrl() + "remote?gameToken="));
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        assertTrue(whatsApp.getDataString(), whatsApp.getDataString().startsWith("whatsapp://send?text=" + server.getBaseUrl()));
    }

    @Test
    public void controllerCommandsStopAtTheOwnersSafeMaximumAndShareModesSwitchIsSent() throws Exception {
        Activity remote = controlledRemote("13800001603");
        View safe = remote.findViewById(R.id.iplay_layout_speed_safe);
        // Laying out the speed bar gives the safe-maximum handle real positions, which the drag
        // below is measured against.
        layOut(remote.findViewById(R.id.iplay_progress_speed));
        long now = SystemClock.uptimeMillis();
        safe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // the handle's new top is its own top plus the drag: half of the 400 px bar
        safe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 0, 200 - safe.getTop(), 0));
        int from = toy.received().size();
        // The controller asks for 80, above the limit the owner just set.
        controller.say("action", "setSpeed", "type", "S", "speed", 80, "onlyRead", 0);

        // With the handle at half the bar the maximum is 50, so the 80 request reaches the toy as
        // the speed-50 command and the controller is told 50.
        waitUntil(() -> commands(from).contains("CC033235"));
        waitUntil(() -> controller.got("setSpeed", "onlyRead", 1, "speed", 50));
        // Exactly one command was sent, so nothing above the maximum reached the toy first.
        assertEquals(List.of("CC033235"), commands(from));

        // The settings dialog's mode switch, when tapped, sends the controller switchMode with
        // status 0.
        click(remote.findViewById(R.id.img_setting));
        click(latestDialog().findViewById(R.id.img_mode_switch));
        waitUntil(() -> controller.got("switchMode", "status", 0));
    }

    @Test
    public void controllerLeavingStopsTheToyAndTheScreenWaitsAgain() throws Exception {
        Activity remote = controlledRemote("13800001604");
        int from = toy.received().size();
        // Closing the controller's socket ends the session from its side.
        controller.closeBlocking();

        // The control area in frame_layout is hidden once the leave is handled.
        waitUntil(() -> remote.findViewById(R.id.frame_layout).getVisibility() == View.GONE);
        // Leaving sends exactly one command to the toy.
        assertEquals(List.of("CC020002"), commands(from));
        // The title returns to the waiting text in the current language and shows again.
        assertEquals(LanguageUtil.getLanguageByKey(remote, "waitingRemoteConnection"), text(remote, R.id.title_txt_name));
        assertEquals(View.VISIBLE, remote.findViewById(R.id.title_txt_name).getVisibility());
    }

    @Test
    public void droppedSocketReconnectsWithTheGameTokenAndTheSessionGoesOn() throws Exception {
        Activity remote = controlledRemote("13800001605");
        // The network is reported gone before the socket is cancelled, so the app sees both a
        // dropped socket and no network.
        network(false);
        SocketManager.getInstance().getWebSocket().cancel();
        View error = remote.findViewById(R.id.view_network_error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(LanguageUtil.getLanguageByKey(remote, "notNetwork"), text(remote, R.id.txt_network_error));
        // An empty action matches frames with no action field, since got reads a missing action as
        // "".
        waitUntil(() -> controller.got("", "offline", 1));
        // Clearing the kept frames makes the next got match only frames that arrive after
        // reconnecting.
        controller.frames.clear();

        network(true);
        // Once Wi-Fi returns the app reconnects with the same gameToken, hides the error view and
        // the controller gets serverConnection 1.
        waitUntil(() -> error.getVisibility() == View.GONE && controller.got("connection", "serverConnection", 1));
        int from = toy.received().size();
        controller.say("action", "setSpeed", "type", "S", "speed", 40, "onlyRead", 0);
        waitUntil(() -> commands(from).contains("CC03282B"));
        // The session goes on in the same fragment without the controller joining again.
        assertTrue(controlFragment(remote) instanceof RemoteCC_SMVPlayFragment);
    }

    @Test
    public void withoutAConnectedToyRemotePlayOnlySaysSo() throws Exception {
        // The token is stored directly and no toy is remembered, unlike startWithRememberedToy.
        SharedPreferencesUtil.put(context(), "token", signUp("13800001606", "123456"));
        MainActivity main = start(MainActivity.class, null);
        click(main.findViewById(R.id.play_img_play));
        click(main.findViewById(R.id.play_img_remotePlay));
        // Idling lets the toast be posted before it is read.
        idle(500);

        assertEquals(LanguageUtil.getLanguageByKey(main, "noConnectedDevice"), ShadowToast.getTextOfLatestToast());
        // No share dialog opened: its copy-link text is found nowhere under main's decor view.
        assertNull(findText(main.getWindow().getDecorView(), LanguageUtil.getLanguageByKey(main, "copyLink")));
    }

    @Test
    public void aControllerWithAnUnknownGameTokenIsRefused() throws Exception {
        Activity remote = shareBy(startWithRememberedToy(signUp("13800001607", "123456")), "copyLink");
        // A token the server never issued, while the remote screen waits with a real one.
        controller = new Controller(server.getBaseUrl() + "remote?gameToken=nosuchgame");
        // The refusal comes as a frame without action, with success 0 and the errorCode.
        waitUntil(() -> controller.got("", "success", 0, "errorCode", "gameTokenInvalid"));
        // Idling gives the app time to act on the refused join before the screen is checked.
        idle(500);

        assertEquals(View.VISIBLE, remote.findViewById(R.id.title_txt_name).getVisibility());
        assertNull(controlFragment(remote));
    }

    @Test
    public void leavingWithOverlayPermissionFloatsTheRemoteAndItsWindowBringsItBack() throws Exception {
        MainActivity main = startWithRememberedToy(signUp("13800001608", "123456"));
        Activity remote = controlledRemote(main);
        // With overlay permission granted, the float button finishes the screen and shows the
        // floating window, as asserted below.
        ShadowSettings.setCanDrawOverlays(true);
        // Robolectric starts no ProcessLifecycleOwner (BUILD-NOTES 7.12): the app in front, as it tells AppBackgroundObserver
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_START);
        click(remote.findViewById(R.id.remote_play_img_float));

        assertTrue(remote.isFinishing());
        assertTrue(FloatWindow.get("remote_float_window").isShowing());
        // Commands still reach the toy while only the floating window shows.
        int from = toy.received().size();
        controller.say("action", "setSpeed", "type", "S", "speed", 40, "onlyRead", 0);
        waitUntil(() -> commands(from).contains("CC03282B"));

        // Cleared so the next started activity read is the one the floating window starts.
        shadowOf((Application) context()).clearNextStartedActivities();
        ShadowWindowManagerImpl windows = Shadow.extract(context().getSystemService(WindowManager.class));
        // The floating window's view is the last one added to the window manager; clicking it
        // starts RemotePlayActivity and removes the window.
        click(windows.getViews().get(windows.getViews().size() - 1));
        Intent back = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, back.getAction());
        assertEquals(RemotePlayActivity.class.getName(), back.getComponent().getClassName());
        assertNull(FloatWindow.get("remote_float_window"));
        // Resuming main makes it open the remote screen as well.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(RemotePlayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A signed-in user with the toy shares the link by copying it and the controller joins: the remote screen, controlled. */
    private Activity controlledRemote(String phone) throws Exception {
        // Every user in this class signs up with the same password; only the phone differs.
        return controlledRemote(startWithRememberedToy(signUp(phone, "123456")));
    }

    /**
     * Shares by copy link, joins a Controller with the copied URL and returns once the control
     * fragment is in place; it sets the controller field so release closes it.
     */
    private Activity controlledRemote(MainActivity main) throws Exception {
        Activity remote = shareBy(main, "copyLink");
        String link = context().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        controller = new Controller(link);
        waitUntil(() -> controlFragment(remote) instanceof RemoteCC_SMVPlayFragment);
        return remote;
    }

    /** Holds both close buttons of the remote screen, as its exit asks. */
    private static void exitByBothCloseButtons(Activity remote) {
        long now = SystemClock.uptimeMillis();
        // Both downs carry the same time, so the two close buttons are held together, and no up
        // follows.
        remote.findViewById(R.id.remote_play_img_close_left).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        remote.findViewById(R.id.remote_play_img_close_right).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Idling lets the exit run before the caller shares again.
        idle(100);
    }

    /** The phone's Wi-Fi going away or coming back, with the broadcast Android sends. */
    private static void network(boolean wifi) {
        ConnectivityManager manager = context().getSystemService(ConnectivityManager.class);
        // True sets a connected Wi-Fi network; false sets no active network at all.
        shadowOf(manager).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The connectivity broadcast makes the app's receivers check the network state just set.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
    }

    /** Main's centre button, "remotePlay", then the share dialog's item with this name ("copyLink": the copy-link item). */
    private static Activity shareBy(MainActivity main, String item) throws Exception {
        // Cleared so follow returns the screen this share starts, not one started earlier.
        shadowOf(main).clearNextStartedActivities();
        click(main.findViewById(R.id.play_img_play));
        click(main.findViewById(R.id.play_img_remotePlay));
        // Only copyLink is a language key; other items are already the displayed text, such as an
        // app name.
        String name = item.equals("copyLink") ? LanguageUtil.getLanguageByKey(main, item) : item;
        View root = main.getWindow().getDecorView();
        waitUntil(() -> findText(root, name) != null);
        // The click goes to the text's parent, the item row holding the label.
        click((View) findText(root, name).getParent());
        return follow(main);
    }

    private static Object controlFragment(Activity remote) {
        // Null while no control fragment is in frame_layout, e.g. before any controller joins or
        // after a refused join.
        return ((FragmentActivity) remote).getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /** The controller's web page: joins with the link's gameToken and keeps every frame it receives. */
    private static final class Controller extends SocketPeer {

        Controller(String link) throws Exception {
            // Connects to the server's socket URL, not to the link's web page.
            super(server.getSocketUrl());
            // The join frame carries only the gameToken read from the link's query, so an unknown
            // token can be sent just as easily.
            say("action", "connection", "gameToken", Uri.parse(link).getQueryParameter("gameToken"));
        }

        /** Whether a frame with this action and these values came */
        boolean got(String action, Object... keyValues) {
            // Frames are scanned in arrival order and the first full match returns true; keyValues
            // alternate key and expected value.
            for (JsonObject frame : frames) {
                // A frame without an action field counts as action "".
                boolean match = action.equals(frame.has("action") ? frame.get("action").getAsString() : "");
                for (int i = 0; i < keyValues.length && match; i += 2) {
                    // Each key must exist, and values compare as strings, so an expected 40
                    // matches a JSON 40 or "40"; the loop stops at the first mismatch.
                    match = frame.has((String) keyValues[i]) && frame.get((String) keyValues[i]).getAsString().equals(String.valueOf(keyValues[i + 1]));
                }
                if (match) return true;
            }
            return false;
        }
    }
}

package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.stubs.bluetooth.BluetoothToy;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs B and C: the Bluetooth toy stand-in (stubs/bluetooth) found, connected, renamed and played through the screens. */
public class DeviceTest extends AppTestCase {

    private static final String ADDRESS = "C4:7F:51:00:21:01";

    private BluetoothToy toy;

    @Before
    public void phoneWithBluetooth() {
        switchBluetoothOn();
    }

    @After
    public void releaseBluetooth() {
        BleManager.getInstance(context()).release();
    }

    @Test
    public void scanAndConnectShowsTheToyOnThePlayTab() throws Exception {
        SharedPreferencesUtil.put(context(), "token", signUp("13800000001", "123456"));
        toy = new BluetoothToy(context(), ADDRESS, "Eropair Cup", "2101");
        MainActivity main = start(MainActivity.class, null);
        waitUntil(() -> !TextUtils.isEmpty((String) SharedPreferencesUtil.get(context(), "product_all_data", "")));
        click(openDeviceList(main).getChildAt(0).findViewById(R.id.bluetooth_item_btn_conn));

        View battery = main.findViewById(R.id.layout_battery);
        waitUntil(() -> battery.getVisibility() == View.VISIBLE);
        assertTrue(toy.isConnected());
        assertEquals("Eropair Cup", text(main, R.id.play_txt_bluetooth));
        assertEquals(Collections.singletonList(ADDRESS), SharedPreferencesUtil.getStringList(context(), "bluetoothConnAddress"));
    }

    @Test
    public void rememberedToyReconnectsAtStart() throws Exception {
        MainActivity main = startWithRememberedToy(signUp("13800000002", "123456"));
        assertTrue(toy.isConnected());
        assertEquals("Eropair Cup", text(main, R.id.play_txt_bluetooth));
    }

    @Test
    public void disconnectingForgetsTheToy() throws Exception {
        MainActivity main = startWithRememberedToy(signUp("13800000003", "123456"));
        RecyclerView devices = openDeviceList(main);
        click(devices.getChildAt(0).findViewById(R.id.bluetooth_item_btn_conn));
        idle(1000);

        assertFalse(toy.isConnected());
        assertEquals(Collections.emptyList(), SharedPreferencesUtil.getStringList(context(), "bluetoothConnAddress"));
        assertEquals(LanguageUtil.getLanguageByKey(main, "deviceNotConnect"), text(main, R.id.play_txt_bluetooth));
    }

    @Test
    public void renamingWritesTheNewNameToTheToy() throws Exception {
        MainActivity main = startWithRememberedToy(signUp("13800000004", "123456"));
        RecyclerView devices = openDeviceList(main);
        click(devices.getChildAt(0).findViewById(R.id.bluetooth_item_txt_rename));
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_edit_name)).setText("Cup of Tea");
        click(dialog.findViewById(R.id.dialog_edit_txt_confirm));

        assertEquals("Cup of Tea", toy.getName());
        assertTrue(texts(devices).contains("Cup of Tea"));
    }

    @Test
    public void playingLiveSendsTheProductsCommandsAndLogsPlayTime() throws Exception {
        String token = signUp("13800000005", "123456");
        MainActivity main = startWithRememberedToy(token);
        shadowOf(main).clearNextStartedActivities();
        click(main.findViewById(R.id.play_img_play));
        click(main.findViewById(R.id.play_img_iPlay));
        Activity play = follow(main);
        int from = toy.received().size();
        swipeUpHalf(play.findViewById(R.id.iplay_playView));
        click(layOut(play.<RecyclerView>findViewById(R.id.iplay_recycler_mode)).getChildAt(0).findViewById(R.id.item_mode_bg));
        swipeUpHalf(play.findViewById(R.id.iplay_playView_vibrate));

        // speed 50, Eropair Cup's first mode, vibration 50 (CC, type, value, type + value)
        assertEquals(List.of("CC033235", "CC040105", "CC053237"), commands(toy, from));
        assertEquals("50", text(play, R.id.iplay_txt_speed));
        waitUntil(() -> playLogs(token).size() == 1);
        assertEquals("2101", playLogs(token).get(0).getAsJsonObject().get("productId").getAsString());
    }

    @Test
    public void playOfflineWithoutAnAccount() throws Exception {
        toy = new BluetoothToy(context(), ADDRESS, "Eropair Cup", "2101");
        LoginActivity login = start(LoginActivity.class, null);
        click(login.findViewById(R.id.login_layout_off_line));
        Activity offline = follow(login);
        click(offline.findViewById(R.id.img_bluetooth));
        RecyclerView devices = follow(offline).findViewById(R.id.bluetooth_recycler);
        waitUntil(() -> devices.getChildCount() == 1);
        click(devices.getChildAt(0).findViewById(R.id.bluetooth_item_btn_conn));
        waitUntil(toy::isConnected);
        idle(100);
        int from = toy.received().size();
        swipeUpHalf(offline.findViewById(R.id.iplay_playView));

        assertEquals(List.of("CC033235"), commands(toy, from));
        assertEquals("50", text(offline, R.id.iplay_txt_speed));
    }

    @Test
    public void withBluetoothOffTheListAsksToSwitchItOnAndFindsNothing() throws Exception {
        shadowOf(adapter()).setEnabled(false);
        new BluetoothToy(context(), ADDRESS, "Eropair Cup", "2101");
        BluetootListActivity list = start(BluetootListActivity.class, null);
        idle(1000);

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(list).getNextStartedActivity().getAction());
        assertEquals(0, list.<RecyclerView>findViewById(R.id.bluetooth_recycler).getChildCount());
    }

    private static BluetoothAdapter adapter() {
        return context().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Starts the app signed in with the toy's address remembered from an earlier session, then switches the toy on. */
    private MainActivity startWithRememberedToy(String token) {
        SharedPreferencesUtil.put(context(), "token", token);
        SharedPreferencesUtil.putStringList(context(), "bluetoothConnAddress", Collections.singletonList(ADDRESS));
        MainActivity main = start(MainActivity.class, null);
        waitUntil(() -> !TextUtils.isEmpty((String) SharedPreferencesUtil.get(context(), "product_all_data", "")));
        toy = new BluetoothToy(context(), ADDRESS, "Eropair Cup", "2101");
        waitUntil(() -> toy.isConnected());
        return main;
    }

    /** Opens the device list from the Play tab; returns its list once the toy shows in it. */
    private static RecyclerView openDeviceList(MainActivity main) throws Exception {
        shadowOf(main).clearNextStartedActivities();
        click(main.findViewById(R.id.play_img_bluetooth));
        RecyclerView devices = follow(main).findViewById(R.id.bluetooth_recycler);
        waitUntil(() -> devices.getChildCount() == 1);
        return devices;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The generated layouts carry no sizes: gives a view the size it has on a phone screen. */
    private static <T extends View> T layOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 400);
        return view;
    }

    /** Slides a finger up half the height of a play pad. */
    private static void swipeUpHalf(View pad) {
        layOut(pad);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 400, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, 200, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 150, 200, 0));
        idle(100);
    }

    /** The user's play records as the server stand-in reports them (api/playLogs). */
    private static JsonArray playLogs(String token) {
        return api("playLogs", "token", token).getAsJsonArray("playLogs");
    }
}

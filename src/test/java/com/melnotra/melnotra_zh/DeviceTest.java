/*
 * Robolectric tests run the app's Bluetooth screens against a simulated toy (BluetoothToy) created
 * with an address, a name and a product code. Bluetooth is switched on before each test and the
 * BleManager singleton is released after it, so no connection carries over into the next test.
 * Tests find and connect the toy through its device list, drive the play pads with synthetic
 * touches and buttons, then note toy.received().size() before an action and compare only the
 * commands sent after it. Each expected frame is the hex "CC", a type byte, a value byte and a
 * check byte that is type + value.
 */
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

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.dialog.OTADialogFragment;
import com.melnotra.melnotra_zh.dialog.OTADialogFragment2;
import com.melnotra.melnotra_zh.service.PlayService;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.stubs.bluetooth.BluetoothToy;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth toy stand-in (stubs/bluetooth) found, connected, renamed and played through the screens. */
public class DeviceTest extends AppTestCase {

    /**
     * Runs before every test, so each starts with the adapter enabled; the Bluetooth-off test
     * switches it off itself.
     */
    @Before
    public void phoneWithBluetooth() {
        bluetoothOn();
    }

    /**
     * BleManager is a shared instance; releasing it drops the toy's connection before the next
     * test.
     */
    @After
    public void releaseBluetooth() {
        BleManager.getInstance(context()).release();
    }

    @Test
    public void scanAndConnectShowsTheToyOnThePlayTab() throws Exception {
        // Storing the token marks the phone as signed in; the toy must exist before MainActivity
        // starts so a scan can find it.
        SharedPreferencesUtil.put(context(), "token", signUp("13800000001", "123456"));
        toy = new BluetoothToy(context(), TOY_ADDRESS, "Eropair Cup", "2101");
        MainActivity main = start(MainActivity.class, null);
        // Waits until the product data is saved before opening the device list.
        waitUntil(() -> !TextUtils.isEmpty((String) SharedPreferencesUtil.get(context(), "product_all_data", "")));
        click(openDeviceList(main).getChildAt(0).findViewById(R.id.bluetooth_item_btn_conn));

        View battery = main.findViewById(R.id.layout_battery);
        // The battery layout becomes visible once the toy is connected; the address is then
        // remembered in the "bluetoothConnAddress" list.
        waitUntil(() -> battery.getVisibility() == View.VISIBLE);
        assertTrue(toy.isConnected());
        assertEquals("Eropair Cup", text(main, R.id.play_txt_bluetooth));
        assertEquals(Collections.singletonList(TOY_ADDRESS), SharedPreferencesUtil.getStringList(context(), "bluetoothConnAddress"));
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
        // The connect button on an already connected toy disconnects it; 1000 ms of idling lets
        // the disconnect finish.
        click(devices.getChildAt(0).findViewById(R.id.bluetooth_item_btn_conn));
        idle(1000);

        assertFalse(toy.isConnected());
        assertEquals(Collections.emptyList(), SharedPreferencesUtil.getStringList(context(), "bluetoothConnAddress"));
        // With the toy forgotten, the play tab shows the language text for "deviceNotConnect".
        assertEquals(LanguageUtil.getLanguageByKey(main, "deviceNotConnect"), text(main, R.id.play_txt_bluetooth));
    }

    @Test
    public void renamingWritesTheNewNameToTheToy() throws Exception {
        MainActivity main = startWithRememberedToy(signUp("13800000004", "123456"));
        RecyclerView devices = openDeviceList(main);
        click(devices.getChildAt(0).findViewById(R.id.bluetooth_item_txt_rename));
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_edit_name)).setText("Cup of Tea");
        // Confirming writes the new name to the toy and the device list shows it.
        click(dialog.findViewById(R.id.dialog_edit_txt_confirm));

        assertEquals("Cup of Tea", toy.getName());
        assertTrue(texts(devices).contains("Cup of Tea"));
    }

    @Test
    public void playingLiveSendsTheProductsCommandsAndLogsPlayTime() throws Exception {
        String token = signUp("13800000005", "123456");
        MainActivity main = startWithRememberedToy(token);
        // Clears earlier starts so follow(main) returns the play screen opened by the next clicks.
        shadowOf(main).clearNextStartedActivities();
        click(main.findViewById(R.id.play_img_play));
        click(main.findViewById(R.id.play_img_iPlay));
        Activity play = follow(main);
        int from = toy.received().size();
        // A half-height slide sets speed 50: frame CC 03 32 35, where 0x32 is 50 and 0x35 is 0x03
        // + 0x32.
        swipeUpHalf(play.findViewById(R.id.iplay_playView));
        click(layOut(play.<RecyclerView>findViewById(R.id.iplay_recycler_mode)).getChildAt(0).findViewById(R.id.item_mode_bg));
        swipeUpHalf(play.findViewById(R.id.iplay_playView_vibrate));
        // a second slide continues from the shown speed: down a quarter of the pad from 50
        swipe(play.findViewById(R.id.iplay_playView), 200, 300);

        // speed 50, Eropair Cup's first mode, vibration 50, then speed 25 (CC, type, value, type + value)
        assertEquals(List.of("CC033235", "CC040105", "CC053237", "CC03191C"), commands(from));
        assertEquals("25", text(play, R.id.iplay_txt_speed));
        // One play log is recorded for the session, carrying the toy's product code.
        waitUntil(() -> playLogs(token).size() == 1);
        assertEquals("2101", playLogs(token).get(0).getAsJsonObject().get("productId").getAsString());
    }

    /** The offline play screen, reached from sign-in without an account, with the toy connected from its device list. */
    private Activity playOffline(String name, String code) throws Exception {
        // Creates the toy under the given name and code, then goes through offline sign-in; waits
        // for exactly one row, connects, and idles 100 ms for the play screen to catch up.
        toy = new BluetoothToy(context(), TOY_ADDRESS, name, code);
        LoginActivity login = start(LoginActivity.class, null);
        click(login.findViewById(R.id.login_layout_off_line));
        Activity offline = follow(login);
        click(offline.findViewById(R.id.img_bluetooth));
        RecyclerView devices = follow(offline).findViewById(R.id.bluetooth_recycler);
        waitUntil(() -> devices.getChildCount() == 1);
        click(devices.getChildAt(0).findViewById(R.id.bluetooth_item_btn_conn));
        waitUntil(toy::isConnected);
        idle(100);
        return offline;
    }

    @Test
    public void playOfflineWithoutAnAccount() throws Exception {
        // An offline session with a toy of product code 4001.
        Activity offline = playOffline("Auxfun", "4001");
        int from = toy.received().size();
        swipeUpHalf(offline.findViewById(R.id.iplay_playView));
        swipe(offline.findViewById(R.id.iplay_playView), 200, 300);

        // a CC_SM toy (fragment_sm): the second slide goes on from 50 down to 25
        assertEquals(List.of("CC033235", "CC03191C"), commands(from));
        assertEquals("25", text(offline, R.id.iplay_txt_speed));
    }

    @Test
    public void offlineModesSendTheToysOwnModeCommands() throws Exception {
        Activity offline = playOffline("Sinloli Cosima", "2204");
        click(offline.findViewById(R.id.iplay_img_mode));
        // Lays out the mode list 300 by 2000 so all ten mode rows are attached and child 7 exists.
        RecyclerView modes = layOut(offline.findViewById(R.id.iplay_recycler_mode), 300, 2000);
        waitUntil(() -> modes.getChildCount() == 10);
        int from = toy.received().size();
        click(modes.getChildAt(7).findViewById(R.id.item_mode_bg));
        // the eighth mode: type 04, value 08, check byte 04 + 08
        assertEquals(List.of("CC04080C"), commands(from));
    }

    @Test
    public void withBluetoothOffTheListAsksToSwitchItOnAndFindsNothing() throws Exception {
        // With Bluetooth off, the list screen asks Android to enable it and lists no device even
        // though a toy exists.
        shadowOf(adapter()).setEnabled(false);
        new BluetoothToy(context(), TOY_ADDRESS, "Eropair Cup", "2101");
        BluetootListActivity list = start(BluetootListActivity.class, null);
        idle(1000);

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(list).getNextStartedActivity().getAction());
        assertEquals(0, list.<RecyclerView>findViewById(R.id.bluetooth_recycler).getChildCount());
    }

    @Test
    public void notificationPlayerButtonsDriveTheToy() throws Exception {
        startWithRememberedToy(signUp("13800000007", "123456"));
        // PlayService is started as Android starts a service; its notification's buttons send the service's broadcast
        PlayService service = Robolectric.buildService(PlayService.class).create().startCommand(0, 1).get();
        View buttons = shadowOf(service).getLastForegroundNotification().contentView.apply(context(), null);
        int from = toy.received().size();
        click(buttons.findViewById(R.id.layout_up));
        click(buttons.findViewById(R.id.layout_next));
        click(buttons.findViewById(R.id.layout_down));
        click(buttons.findViewById(R.id.layout_play));
        idle(100);
        // speed 5, the product's first mode, speed 0, then the play button stops the toy
        assertEquals(List.of("CC030508", "CC040105", "CC030003", "CC020002"), commands(from));
    }

    @Test
    public void firmwareDialogsOverTheDeviceListFetchAndDecodeTheFirmware() throws Exception {
        MainActivity main = startWithRememberedToy(signUp("13800000008", "123456"));
        // The device list's context is its activity; the firmware dialogs are shown over it.
        FragmentActivity list = (FragmentActivity) openDeviceList(main).getContext();

        // the version dialog: the connected toy and the latest version (GV, 00000300 is version 3)
        OTADialogFragment2 check = OTADialogFragment2.getInstance(null, null);
        check.show(list.getSupportFragmentManager(), "ota2");
        idle(0);
        TextView latest = check.requireView().findViewById(R.id.dialog_ota_txt_new);
        // The latest version arrives asynchronously; "03" is what the dialog shows for it.
        waitUntil(() -> "03".contentEquals(latest.getText()));
        assertEquals("Eropair Cup", text(check.requireView(), R.id.dialog_ota_txt_name));
        assertFalse(check.requireView().findViewById(R.id.dialog_ota_layout_upgrade).isEnabled()); // the toy never reports its own version
        assertEquals(View.GONE, check.requireView().findViewById(R.id.dialog_ota_progress_upgrade).getVisibility()); // no upgrade runs
        check.dismiss();

        // the upgrade dialog when the toy's firmware is current: nothing to upgrade
        OTADialogFragment current = OTADialogFragment.getInstance("0300", "0300");
        current.show(list.getSupportFragmentManager(), "ota");
        idle(0);
        assertEquals("The firmware is up to date", text(current.requireView(), R.id.dialog_ota_txt_content));
        assertFalse(current.requireView().findViewById(R.id.dialog_ota_btn_confirm).isEnabled());
        current.dismiss();

        // the upgrade dialog: downloads the firmware (GF) and decodes it
        OTADialogFragment upgrade = OTADialogFragment.getInstance("0200", "0300");
        upgrade.show(list.getSupportFragmentManager(), "ota");
        idle(0);
        View dialog = upgrade.requireView();
        click(dialog.findViewById(R.id.dialog_ota_btn_confirm));
        // Confirming starts the download and shows its progress text at once.
        assertEquals("Downloading firmware", text(dialog, R.id.dialog_ota_txt_progress));
        waitUntil(() -> dialog.findViewById(R.id.dialog_ota_progress_load).getVisibility() == View.GONE);
        assertEquals("Downloading firmware", text(dialog, R.id.dialog_ota_txt_progress)); // no "error 02": the data decoded
        // Fetches the same GF data through the API and decodes it with the dialog's own method;
        // the expected firmware is the 16 bytes 0 to 15.
        JsonObject data = api("firmwareVersion", "token", (String) SharedPreferencesUtil.get(context(), "token"), "action", "GF", "productId", "2101");
        byte[] firmware = upgrade.decodeFirmwareForByte(data.get("fwPass").getAsString(), data.get("fwData").getAsString());
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, firmware);
    }

    /** Opens the device list from the Play tab; returns its list once the toy shows in it. */
    private static RecyclerView openDeviceList(MainActivity main) throws Exception {
        // Clears earlier starts so follow(main) returns the device list just opened; exactly one
        // toy must be visible.
        shadowOf(main).clearNextStartedActivities();
        click(main.findViewById(R.id.play_img_bluetooth));
        RecyclerView devices = follow(main).findViewById(R.id.bluetooth_recycler);
        waitUntil(() -> devices.getChildCount() == 1);
        return devices;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Slides a finger up half the height of a play pad. */
    private static void swipeUpHalf(View pad) {
        // On a 400-high pad, 400 to 200 is half the height.
        swipe(pad, 400, 200);
    }

    /** Slides a finger on a play pad (400 high) from one height to another. */
    private static void swipe(View pad, int fromY, int toY) {
        // The pad is laid out first so its touch coordinates fall inside it; DOWN, MOVE and UP at
        // x 150 follow 50 ms apart, then 100 ms of idling lets the command go out.
        layOut(pad);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, fromY, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, toY, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 150, toY, 0));
        idle(100);
    }

    /** The user's play records as the server stand-in reports them (api/playLogs). */
    private static JsonArray playLogs(String token) {
        // Returns the server's play records for the user with this token.
        return api("playLogs", "token", token).getAsJsonArray("playLogs");
    }
}

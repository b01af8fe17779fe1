/*
 * Checks the byte-level BLE protocol and the shake-to-speed mapping under Robolectric's Bluetooth
 * shadows. Command tests give a shadow GATT link a write characteristic and compare the last
 * written bytes with expected four-byte frames, where the last byte is the type plus the value.
 * Reply tests connect a BleProduct and feed notifications straight into the callback it
 * registered, then read the parsed values from its device model. The shake test drives
 * BleSpeedUtil with acceleration samples and collects each speed its listener reports.
 */
package com.melnotra.melnotra_zh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melnotra.melnotra_zh.bluetooth.BleProduct;
import com.melnotra.melnotra_zh.model.BleDeviceModel;
import com.melnotra.melnotra_zh.product.ProductAAControl;
import com.melnotra.melnotra_zh.product.ProductBaseControl;
import com.melnotra.melnotra_zh.product.ProductCCControl;
import com.melnotra.melnotra_zh.utils.BleSpeedUtil;
import com.melnotra.melnotra_zh.utils.Constans;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device commands and replies as hex/bytes (ProductAA/CCControl, BleProduct), and shake → speed (BleSpeedUtil). */
public class DeviceProtocolTest extends AppTestCase {

    private static BluetoothDevice device() {
        // Uses a fixed, well-formed MAC address so that every test gets the same remote device.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    /** Gives the link the write characteristic, which keeps the last bytes the app wrote. */
    private static BluetoothGatt withWriteService(BluetoothGatt gatt) {
        // The service and write characteristic use the app's own UUID constants, so the controls
        // find the characteristic they write to.
        BluetoothGattService service = new BluetoothGattService(Constans.UUID_BLUETOOTH_DATA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(Constans.UUID_BLUETOOTH_DATA_WRITH,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Discovery is run so that the added service becomes visible through the GATT link before
        // a control looks it up.
        gatt.discoverServices();
        return gatt;
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        // The narrowing cast keeps the low eight bits, so values such as 0xAA or 0xCC can be
        // written as plain ints.
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void controlsWriteHeaderTypeValueChecksumBytes() {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device());
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
        });
        withWriteService(gatt);
        ProductBaseControl aa = new ProductAAControl(context(), gatt);
        ProductBaseControl cc = new ProductCCControl(context(), gatt);

        // AA products (DeviceTest plays a CC toy): header, type, value, type + value
        aa.writeSpeed(50);
        // Speed 50 is 0x32, and the checksum is 0x04 + 0x32 = 0x36.
        assertArrayEquals(bytes(0xAA, 0x04, 0x32, 0x36), shadowOf(gatt).getLatestWrittenBytes());
        // Integer.toHexString gives lower-case digits: "AA040a0e"
        aa.writeSpeed(10);
        assertArrayEquals(bytes(0xAA, 0x04, 0x0A, 0x0E), shadowOf(gatt).getLatestWrittenBytes());
        cc.writeSmooth(6);
        // Smooth 6 on a CC product: type 0x09, value 0x06, and checksum 0x09 + 0x06 = 0x0F.
        assertArrayEquals(bytes(0xCC, 0x09, 0x06, 0x0F), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void repliesAndWriteEchoesUpdateTheDeviceState() {
        BluetoothDevice device = device();
        BleProduct product = new BleProduct(context(), device, "2001", null);
        product.connectGatt();
        // The shadow records the GATT link that connectGatt opened; the first one belongs to this
        // product and carries its callback.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(Constans.UUID_SERIAL_DATA_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BleDeviceModel state = product.getConnBleDevice();

        // a frame cut in two, the second notification also carrying a whole frame
        notify.setValue(bytes(0xCC, 0x03, 0x32));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        // Completes the first frame with its checksum 0x35 = 0x03 + 0x32, then delivers a whole
        // frame with type 0x09 and value 5, so the parser must keep partial bytes between
        // notifications.
        notify.setValue(bytes(0x35, 0xCC, 0x09, 0x05, 0x0E));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        assertEquals(50, state.getSpeed());
        assertEquals(5, state.getSmoothness());

        // An AA-headed frame with the speed type 0x04 is parsed as well, setting the speed to 10.
        notify.setValue(bytes(0xAA, 0x04, 0x0A, 0x0E));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        assertEquals(10, state.getSpeed());

        // the written stroke position is echoed by the write callback and kept to restore it later (RemoteControlFragment)
        new ProductCCControl(context(), withWriteService(gatt)).writePosition(30);
        assertEquals(30, state.getWritePosition());
    }

    @Test
    public void shakingMapsToSpeedUpToTheProductsShakeMaximum() {
        BleSpeedUtil util = new BleSpeedUtil(context());
        List<Integer> speeds = new ArrayList<>();
        BleSpeedUtil.OnShakeListener listener = speeds::add;

        // Speeds are reported only while shake is on, so this sample produces nothing.
        util.shakeSpeed(0, 0, 30, 50, listener);
        assertTrue("off until the shake button is on", speeds.isEmpty());

        util.setShake(true);
        util.shakeSpeed(3, 4, 14, 50, listener);
        int moderate = speeds.get(speeds.size() - 1);
        // A sample between stillness and a violent shake must give a speed strictly between 0 and
        // the maximum of 50.
        assertTrue(speeds.toString(), moderate > 0 && moderate < 50);
        idle(300);
        // The vector's magnitude equals standard gravity, meaning no movement beyond gravity, so
        // the speed drops to 0.
        util.shakeSpeed(0, 0, 9.80665f, 50, listener);// phone lying still
        assertEquals(0, (int) speeds.get(speeds.size() - 1));
        idle(300);
        util.shakeSpeed(40, 30, 60, 50, listener);// violent shake
        // A large shake is capped at the maximum of 50.
        assertEquals(50, (int) speeds.get(speeds.size() - 1));

        util.setShake(false);
        idle(300);
        int count = speeds.size();
        util.shakeSpeed(3, 4, 14, 50, listener);
        // After shake is turned off, a new sample adds no speed to the list.
        assertEquals(count, speeds.size());
    }
}

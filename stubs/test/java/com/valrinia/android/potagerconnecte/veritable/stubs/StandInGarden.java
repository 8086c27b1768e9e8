/*
 * Stand-in for the connected garden, a Bluetooth LE device that this machine lacks. It is not the
 * device's firmware: it plays the device on Robolectric's Bluetooth shadows, written from what
 * GardenManager and its callers expect. It advertises to LE scans, offers the garden's services
 * and characteristics, keeps the values that the app reads and writes, and notifies its status.
 * It answers over the air, a moment later, so an answer is lost when the link drops first, and
 * it counts the app's clients that are not closed.
 */
package com.valrinia.android.potagerconnecte.veritable.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInGarden {
    public static final UUID GARDEN_SERVICE = UUID.fromString("FABCA1EA-9CC3-4640-BB58-6D8BE824421C");
    public static final UUID TIME_SERVICE = UUID.fromString("00001805-0000-1000-8000-00805F9B34FB");
    public static final UUID DATE = UUID.fromString("00002A2B-0000-1000-8000-00805F9B34FB");
    public static final UUID CONFIG_MODE = UUID.fromString("F65D7268-0BEF-46DC-85D0-F64FFB2296AF");
    public static final UUID LIGHT_LEVEL = UUID.fromString("9F9B8E4A-FA94-46D1-8858-E148827B8BF6");
    public static final UUID MANUAL_MODE_VALUE = UUID.fromString("97F3F33B-FD70-4ACC-89C3-9A7D68E67978");
    public static final UUID STATUS = UUID.fromString("A0E46546-C515-4EB5-987E-61394F91B560");
    public static final UUID VERSIONS = UUID.fromString("C026804C-8F54-49FB-8810-C3B46C50456B");
    public static final UUID MEMORY = UUID.fromString("4C05C2FF-6272-483A-B91A-446F71768279");
    public static final UUID RUNNING_CYCLE = UUID.fromString("E5C4CF5B-0015-40ED-9E31-F57870EE60B6");
    public static final UUID VALIDATION_KEY = UUID.fromString("F29E003D-521E-4388-BC7C-4DE6741E8D04");
    private static final UUID NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int POWER = 0x01, WATER = 0x40, SHORT_USAGE = 0x80;

    public final String name;
    public final String address;
    private final Map<UUID, byte[]> values = new HashMap<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private BluetoothGatt gatt;
    private final List<BluetoothGatt> clients = new ArrayList<>();
    private boolean statusNotifications;
    private UUID missing;
    private UUID refused;

    /** A garden with power, water and short usage on, comfort mode and empty slots. */
    public StandInGarden(String name, String address) {
        this.name = name;
        this.address = address;
        values.put(VERSIONS, new byte[] {3, 7});
        values.put(STATUS, new byte[] {(byte) (POWER | WATER | SHORT_USAGE)});
        values.put(CONFIG_MODE, new byte[] {1});
        byte[] memory = new byte[80];
        for (int slot = 0; slot < 4; slot++) memory[slot * 20] = 1;
        values.put(MEMORY, memory);
        values.put(RUNNING_CYCLE, new byte[120]);
        values.put(DATE, new byte[10]);
        values.put(VALIDATION_KEY, new byte[4]);
        values.put(LIGHT_LEVEL, new byte[4]);
        values.put(MANUAL_MODE_VALUE, new byte[1]);
    }

    /** Puts the garden in range: every LE scan started from now on finds it, and a connection reaches it. */
    public StandInGarden inRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return this;
    }

    /** Takes the garden out of range while connected: the link drops. */
    public void outOfRange() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** A device that lacks one of the garden's characteristics. */
    public StandInGarden wrongDevice() {
        missing = RUNNING_CYCLE;
        return this;
    }

    /** The next read of this characteristic fails, and the app's characteristic, never read, holds no value. */
    public StandInGarden refuseRead(UUID uuid) {
        refused = uuid;
        return this;
    }

    /** Clears the short-usage bit: a garden locked to its first phone. */
    public StandInGarden lock() {
        return status(value(STATUS)[0] & ~SHORT_USAGE);
    }

    /** Puts a planted lingot in a slot of the memory: status 2, article code, day, month, year - 2000. */
    public StandInGarden planted(int slot, String articleCode, int day, int month, int year) {
        byte[] memory = value(MEMORY);
        memory[slot * 20] = 2;
        System.arraycopy(articleCode.getBytes(), 0, memory, slot * 20 + 1, 15);
        memory[slot * 20 + 16] = (byte) day;
        memory[slot * 20 + 17] = (byte) month;
        memory[slot * 20 + 18] = (byte) (year - 2000);
        return set(MEMORY, memory);
    }

    public StandInGarden status(int status) {
        return set(STATUS, new byte[] {(byte) status});
    }

    /** Changes the status and notifies it when the app asked for status notifications. */
    public void notifyStatus(int status) {
        status(status);
        if (gatt != null && statusNotifications) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristics.get(STATUS));
        }
    }

    public StandInGarden set(UUID uuid, byte[] value) {
        values.put(uuid, value.clone());
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        if (characteristic != null) characteristic.setValue(value.clone());
        return this;
    }

    public byte[] value(UUID uuid) {
        return values.get(uuid).clone();
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The app's GATT clients of this garden that are not closed: each holds one of the phone's few client slots. */
    public int openClients() {
        int open = 0;
        for (BluetoothGatt client : clients) {
            if (!shadowOf(client).isClosed()) open++;
        }
        return open;
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        clients.add(gatt);
        statusNotifications = false;
        characteristics.clear();
        BluetoothGattService time = new BluetoothGattService(TIME_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService garden = new BluetoothGattService(GARDEN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(time, DATE);
        for (UUID uuid : Arrays.asList(CONFIG_MODE, LIGHT_LEVEL, MANUAL_MODE_VALUE, STATUS, VERSIONS, MEMORY, RUNNING_CYCLE, VALIDATION_KEY)) {
            if (!uuid.equals(missing)) add(garden, uuid);
        }
        characteristics.get(STATUS).addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(time);
        shadowOf(gatt).addDiscoverableService(garden);
        shadowOf(gatt).allowCharacteristicNotification(characteristics.get(STATUS));
        shadowOf(gatt).setGattCallback(new DeviceSide(shadowOf(gatt).getGattCallback()));
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
    }

    private void add(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(values.get(uuid).clone());
        service.addCharacteristic(characteristic);
        characteristics.put(uuid, characteristic);
    }

    /** Sees each write on the device's side before the app's callback hears of it, and answers later. */
    private class DeviceSide extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        DeviceSide(BluetoothGattCallback app) {
            this.app = app;
        }

        /** The device answers a moment later, as over the air, not within the app's call, and not over a link that has dropped. */
        private void answer(BluetoothGatt gatt, Runnable callback) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (shadowOf(gatt).isConnected()) callback.run();
            }, 20);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            byte[] written = characteristic.getValue();
            if (uuid.equals(CONFIG_MODE)) {
                // 0x40 turns the power on, 0x80 off; the low 6 bits are the mode, kept either way.
                int state = value(STATUS)[0];
                if ((written[0] & 0x40) != 0) state |= POWER;
                if ((written[0] & 0x80) != 0) state &= ~POWER;
                notifyStatus(state);
                set(CONFIG_MODE, new byte[] {(byte) (written[0] & 0x3F)});
            }
            else {
                set(uuid, written);
            }
            answer(gatt, () -> app.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            statusNotifications = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            answer(gatt, () -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            if (uuid.equals(refused)) {
                refused = null;
                characteristic.setValue((byte[]) null);
                // The value goes back afterwards: the shadow answers a read only when it finds one.
                answer(gatt, () -> {
                    app.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_READ_NOT_PERMITTED);
                    characteristic.setValue(value(uuid));
                });
                return;
            }
            answer(gatt, () -> app.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }
}

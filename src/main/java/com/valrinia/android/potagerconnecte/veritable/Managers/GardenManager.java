/*
 * Links the app to a single garden device over Bluetooth Low Energy: it scans and connects, checks
 * the device's services, sends reads and writes one at a time, decodes the replies into public
 * fields and reports every step as an Intent broadcast. A caller gets the shared instance, calls
 * start(context) once, then startScan or connect(address), and waits for the connect broadcast
 * before reading or writing. Each read or write method only queues a JobDefinition; the GATT
 * callbacks release the queue, store decoded values and broadcast. The current BluetoothGatt, the
 * job queue and the cached device values are shared by the public methods and the callbacks.
 */
package com.valrinia.android.potagerconnecte.veritable.Managers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valrinia.android.potagerconnecte.veritable.Classes.ModeLightSettings;
import com.valrinia.android.potagerconnecte.veritable.Classes.TimeInterval;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Every caller goes through getInstance, so scan state, the connection and the cached readings are
 * global to the app; the public current* fields stay null until the matching read has succeeded.
 */
public class GardenManager {
    /**
     * Intent actions sent with context.sendBroadcast; receivers must register for these strings.
     * Only DEVICE_DID_FIND carries an extra, the BluetoothDevice under the key "device".
     */
    public static final String GM_NOTIFICATION_SCAN_DID_START = "com.potager.veritable.android.GardenManager.001";
    public static final String GM_NOTIFICATION_SCAN_DID_STOP = "com.potager.veritable.android.GardenManager.002";
    public static final String GM_NOTIFICATION_DEVICE_DID_FIND = "com.potager.veritable.android.GardenManager.003";
    public static final String GM_NOTIFICATION_DEVICE_DID_CONNECT = "com.potager.veritable.android.GardenManager.010";
    public static final String GM_NOTIFICATION_BAD_DEVICE_DID_CONNECT = "com.potager.veritable.android.GardenManager.011";
    public static final String GM_NOTIFICATION_DEVICE_DID_DISCONNECT = "com.potager.veritable.android.GardenManager.012";
    public static final String GM_NOTIFICATION_VERSIONS_DID_READ = "com.potager.veritable.android.GardenManager.020";
    public static final String GM_NOTIFICATION_STATUS_DID_READ = "com.potager.veritable.android.GardenManager.021";
    public static final String GM_NOTIFICATION_CONFIG_MODE_DID_READ = "com.potager.veritable.android.GardenManager.022";
    public static final String GM_NOTIFICATION_MEMORY_DID_READ = "com.potager.veritable.android.GardenManager.023";
    public static final String GM_NOTIFICATION_DATE_DID_READ = "com.potager.veritable.android.GardenManager.024";
    public static final String GM_NOTIFICATION_RUNNING_CYCLE_DID_READ = "com.potager.veritable.android.GardenManager.025";

    /**
     * onServicesDiscovered requires both services; otherwise the device is reported as a bad
     * device and isConnected stays false.
     */
    private final static UUID UUID_ADISON_SERVICE = UUID.fromString("FABCA1EA-9CC3-4640-BB58-6D8BE824421C");
    private final static UUID UUID_BLE_CURRENT_TIME_SERVICE = UUID.fromString("00001805-0000-1000-8000-00805F9B34FB");

    /**
     * onServicesDiscovered requires every characteristic below, including the manual-mode one,
     * which no method here reads or writes.
     */
    private final static UUID UUID_DATE_TIME_CHARACTERISTIC = UUID.fromString("00002A2B-0000-1000-8000-00805F9B34FB");
    private final static UUID UUID_CONFIG_MODE_CHARACTERISTIC = UUID.fromString("F65D7268-0BEF-46DC-85D0-F64FFB2296AF");
    private final static UUID UUID_LIGHT_LEVEL_CHARACTERISTIC = UUID.fromString("9F9B8E4A-FA94-46D1-8858-E148827B8BF6");
    private final static UUID UUID_MANUAL_MODE_VALUE_CHARACTERISTIC = UUID.fromString("97F3F33B-FD70-4ACC-89C3-9A7D68E67978");
    private final static UUID UUID_STATUS_CHARACTERISTIC = UUID.fromString("A0E46546-C515-4EB5-987E-61394F91B560");
    private final static UUID UUID_VERSIONS_CHARACTERISTIC = UUID.fromString("C026804C-8F54-49FB-8810-C3B46C50456B");
    private final static UUID UUID_MEMORY_CHARACTERISTIC = UUID.fromString("4C05C2FF-6272-483A-B91A-446F71768279");
    private final static UUID UUID_RUNNING_CYCLE_CHARACTERISTIC = UUID.fromString("E5C4CF5B-0015-40ED-9E31-F57870EE60B6");
    private final static UUID UUID_VALIDATION_KEY_CHARACTERISTIC = UUID.fromString("F29E003D-521E-4388-BC7C-4DE6741E8D04");

    /**
     * Descriptor that setCharacteristicNotification writes with the enable or disable value after
     * enabling the notification locally.
     */
    private final static UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // singleton
    private static GardenManager instance = null;
    /**
     * Creates the instance lazily on the first call and returns the same object afterwards.
     */
    public static GardenManager getInstance() {
        if (instance == null) {
            instance = new GardenManager();
        }
        return instance;
    }

    /**
     * Set by start and used for system services, permission checks and every broadcast, so start
     * must run before any other method that reaches these.
     */
    private Context context;
    private static String[] PERMISSIONS_BLUETOOTH = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_PRIVILEGED
    };
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connect and cleared only by closeGatt when the current connection drops; every read
     * and write method checks it to decide whether to queue the job or return false.
     */
    private BluetoothGatt bluetoothGatt;
    private boolean isBluetoothLowEnergySupported;
    private boolean isScanning;
    /**
     * Becomes true only after onServicesDiscovered finds all required services, not when the link
     * first comes up, and false on any disconnect callback.
     */
    private boolean isConnected;

    /**
     * Filled by the date read in onCharacteristicRead; writeDate does not update it.
     */
    public Date currentDate;
    public Byte currentHardwareVersion;
    public Byte currentSoftwareVersion;
    public Byte currentStatus;
    public Byte currentConfigMode;
    /**
     * Holds the array returned by the memory read, at least 40 bytes; writeMemory does not change
     * it.
     */
    public byte[] currentMemory;

    /**
     * Both are set together by decodeRunningCycle, falling back to 9:00 and 21:00 when the reply
     * cannot be decoded.
     */
    public TimeInterval currentRunningCycleStart;
    public TimeInterval currentRunningCycleEnd;

    /**
     * Tests bit 0x40 of the last status byte; null until a status read or notification has
     * arrived.
     */
    public Boolean hasWater() {
        if (currentStatus != null) {
            return ((currentStatus & 0x40) > 0);
        }
        return null;
    }

    /**
     * Tests the top bit, 0x80. The Byte is sign-extended to int first, so a status of (byte) 0x80,
     * which is -128, becomes 0xFFFFFF80, and masking with 0x80 still gives 0x80 > 0, or true.
     */
    public Boolean hasShortUsage() {
        Log.i("BLE", "hasShortUsage() ?");
        if (currentStatus != null) {
            Log.i("BLE", "hasShortUsage() => " + (currentStatus & 0x80));
            return ((currentStatus & 0x80) > 0);
        }
        Log.i("BLE", "hasShortUsage() => NO");
        return null;
    }

    /**
     * Compares the low seven bits of the config byte with 2. For example 0x82 & 0x7F = 2, which
     * gives true, and 0x01 gives false; null until the config mode has been read.
     * encodeRunningCycle depends on this.
     */
    public Boolean isAutoMode() {
      if (currentConfigMode != null) {
          return ((currentConfigMode & 0x7F) == 2);
      }
      return null;
    }

    /**
     * Keeps the low six bits of the config byte, so 0x82 gives 2 and 0x41 gives 1; null while no
     * config mode is cached.
     */
    public Integer lightMode() {
        if (currentConfigMode != null) {
            return (currentConfigMode & 0x3f);
        }
        return null;
    }

    /**
     * True when lightMode() is 2 and null when lightMode() is null.
     */
    public Boolean isPerformanceMode() {
        Integer lightMode = lightMode();
        if (lightMode != null) {
            return (lightMode == 2);
        }
        return null;
    }

    /**
     * True when lightMode() is 1 and null when lightMode() is null.
     */
    public Boolean isConfortMode() {
        Integer lightMode = lightMode();
        if (lightMode != null) {
            return (lightMode == 1);
        }
        return null;
    }

    /**
     * Tests the lowest status bit, 0x01.
     */
    public Boolean isPowerOn() {
        if (currentStatus != null) {
            return ((currentStatus & 0x01) > 0);
        }
        return null;
    }

    /**
     * Returns the device of the current GATT client, even before services are checked, and null
     * once closeGatt has cleared it.
     */
    public BluetoothDevice getDevice() {
        if (bluetoothGatt != null) {
            return bluetoothGatt.getDevice();
        }
        return null;
    }

    /**
     * Reflects the service check, not merely the radio link; see onServicesDiscovered.
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Must be called before scanning or connecting. If the feature is missing or no
     * BluetoothManager is available, bluetoothAdapter stays null, and startScan, stopScan and
     * connect then return false.
     */
    public void start(Context context) {
        this.context = context;

        // The result is cached here; startScan, stopScan and connect test this flag first.
        isBluetoothLowEnergySupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (isBluetoothLowEnergySupported) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
    }

    /**
     * Drops any current link first, then broadcasts each bonded device as found before the scan
     * starts. Those broadcasts go out even when the method later returns false because the scanner
     * is unavailable or permission is missing, and a bonded device can be reported again by the
     * scan. Returns true only once scanning has begun and SCAN_DID_START has been sent.
     */
    public boolean startScan() {
        if (!isBluetoothLowEnergySupported || bluetoothAdapter == null) {
            return false;
        }

        // disconnect if necessary
        disconnect();

        // get paired devices and notify them if present
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The bonded set is read from a fresh BluetoothManager rather than from the cached
        // adapter.
        Set<BluetoothDevice> bluetoothDevices = bluetoothManager.getAdapter().getBondedDevices();
        if (bluetoothDevices.size() > 0) {
            for (BluetoothDevice bluetoothDevice : bluetoothDevices ) {
                Log.i("BLE", "paired device found: " + bluetoothDevice.getName());
                sendNotificationDeviceDidFind(bluetoothDevice);
            }
        }

        // start scanning
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            return false;
        }
        // The permission is checked after the bonded-device broadcasts, so a missing permission
        // still lets those go out but blocks the scan itself.
        if (!Tools.checkPermissionBLE(this.context)) {
            return false;
        }
        Log.i("BLE", "Scanning for gardens...");
        // Results arrive on scanCallback, one DEVICE_DID_FIND broadcast per result, until stopScan
        // is called with the same callback object.
        bluetoothLeScanner.startScan(scanCallback);
        isScanning = true;
        sendNotificationScanDidStart();
        return true;
    }

    /**
     * Returns false and sends no SCAN_DID_STOP when there is no adapter, no scanner or no
     * permission; otherwise it stops scanCallback and broadcasts.
     */
    public boolean stopScan() {
        if (!isBluetoothLowEnergySupported || bluetoothAdapter == null) {
            return false;
        }

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            return false;
        }
        Log.i("BLE", "stopScan");
        if (!Tools.checkPermissionBLE(this.context)) {
            return false;
        }

        // The same scanCallback instance that startScan registered must be passed here, or the
        // scan would not stop.
        bluetoothLeScanner.stopScan(scanCallback);
        isScanning = false;
        sendNotificationScanDidStop();
        return true;
    }

    /**
     * A return of true means only that connectGatt was started. The outcome arrives later as
     * DEVICE_DID_CONNECT, BAD_DEVICE_DID_CONNECT or DEVICE_DID_DISCONNECT. Returns false when BLE
     * is unsupported, the adapter is missing or the adapter is disabled.
     */
    public boolean connect(String address) {
        Log.i("BLE", "connect " + address);
        if (!isBluetoothLowEnergySupported) {
            return false;
        }

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // The previous client is closed as well, or it keeps one of the phone's client slots.
            BluetoothGatt previousGatt = bluetoothGatt;
            if(previousGatt != null && Tools.checkPermissionBLE(this.context)) {
                previousGatt.disconnect();
                previousGatt.close();
            }
            // getRemoteDevice throws IllegalArgumentException when the address is not a valid
            // Bluetooth address string.
            BluetoothDevice bluetoothDevice = this.bluetoothAdapter.getRemoteDevice(address);
            // The field is replaced right away, so when the previous client later reports its
            // disconnect, closeGatt sees a different object and leaves the new client and its
            // queue alone. autoConnect is false, so a direct connection is attempted.
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallback);
            Log.i("BLE", "connect done");
            return true;
        }
        return false;
    }

    /**
     * Only asks the stack to drop the link. The state, the queue and the GATT client are cleaned
     * up later in onConnectionStateChange via closeGatt, so isConnected stays true until then.
     */
    public void disconnect() {
        Log.i("BLE", "disconnect()");
        if (bluetoothGatt != null && Tools.checkPermissionBLE(this.context)) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Queues a fixed four-byte write; true means it was queued, not sent, and no broadcast follows
     * the write.
     */
    public boolean writeValidationKey() {
        if (bluetoothGatt != null) {
            queueJob(new JobDefinition(UUID_ADISON_SERVICE, UUID_VALIDATION_KEY_CHARACTERISTIC, new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
            return true;
        }
        return false;
    }

    /**
     * The result arrives through onCharacteristicRead, which stores the two bytes as the hardware
     * and software versions and broadcasts VERSIONS_DID_READ.
     */
    public boolean readVersion() {
        if (bluetoothGatt != null) {
            queueJob(new JobDefinition(UUID_ADISON_SERVICE, UUID_VERSIONS_CHARACTERISTIC));
            return true;
        }
        return false;
    }

    /**
     * Decoded in onCharacteristicRead only when the reply is exactly 10 bytes long.
     */
    public boolean readDate() {
        if (bluetoothGatt != null) {
            queueJob(new JobDefinition(UUID_BLE_CURRENT_TIME_SERVICE, UUID_DATE_TIME_CHARACTERISTIC));
            return true;
        }
        return false;
    }

    /**
     * Builds a 10-byte value: bytes 0-1 hold the year, low byte first, bytes 2-6 hold month, day,
     * hour, minute and second, and bytes 7-9 stay zero. The calendar uses the phone's default time
     * zone.
     */
    public boolean writeDate(Date date) {
        if (bluetoothGatt != null) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            // Calendar months start at zero, so March (2) is sent as 3; the read path subtracts 1
            // again.
            int month = calendar.get(Calendar.MONTH) + 1;
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            byte[] data = new byte[10];
            data[2] = (byte) month;
            data[3] = (byte) dayOfMonth;
            data[4] = (byte) hourOfDay;
            data[5] = (byte) minute;
            data[6] = (byte) second;
            // wrap leaves the position at 0, so putShort fills bytes 0 and 1 without touching the
            // fields already stored from byte 2 on.
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putShort((short) year);
            queueJob(new JobDefinition(UUID_BLE_CURRENT_TIME_SERVICE, UUID_DATE_TIME_CHARACTERISTIC, data));
            return true;
        }
        return false;
    }

    /**
     * Replies shorter than 40 bytes are ignored by onCharacteristicRead, so neither currentMemory
     * nor the broadcast changes.
     */
    public boolean readMemory() {
        if (bluetoothGatt != null) {
            queueJob(new JobDefinition(UUID_ADISON_SERVICE, UUID_MEMORY_CHARACTERISTIC));
            return true;
        }
        return false;
    }

    /**
     * Accepts exactly 80 bytes and returns false for null or any other length without queuing
     * anything.
     */
    public boolean writeMemory(byte[] memory) {
        if (bluetoothGatt != null && memory != null && memory.length == 80) {
            queueJob(new JobDefinition(UUID_ADISON_SERVICE, UUID_MEMORY_CHARACTERISTIC, memory));
            return true;
        }
        return false;
    }

    /**
     * Status can also arrive without a request once setStatusNotification(true) is in effect.
     */
    public boolean readStatus() {
        if (bluetoothGatt != null) {
            queueJob(new JobDefinition(UUID_ADISON_SERVICE, UUID_STATUS_CHARACTERISTIC));
            return true;
        }
        return false;
    }

    public boolean readConfigMode() {
        if (bluetoothGatt != null) {
            queueJob(new JobDefinition(UUID_ADISON_SERVICE, UUID_CONFIG_MODE_CHARACTERISTIC));
            return true;
        }
        return false;
    }

    /**
     * Writes the single byte as given. currentConfigMode keeps its old value until readConfigMode
     * runs again, so isAutoMode and encodeRunningCycle still use the previous mode.
     */
    public boolean writeConfigMode(byte configMode) {
        if (bluetoothGatt != null) {
            queueJob(new JobDefinition(UUID_ADISON_SERVICE, UUID_CONFIG_MODE_CHARACTERISTIC, new byte[] {configMode}));
            return true;
        }
        return false;
    }

    /**
     * A reply of exactly 120 bytes is decoded into currentRunningCycleStart and
     * currentRunningCycleEnd; any other length is ignored.
     */
    public boolean readRunningCycle() {
        if (bluetoothGatt != null) {
            queueJob(new JobDefinition(UUID_ADISON_SERVICE, UUID_RUNNING_CYCLE_CHARACTERISTIC));
            return true;
        }
        return false;
    }

    /**
     * Returns false without queuing when encodeRunningCycle gives null, which happens when the
     * config mode has not been read yet or a light setting is missing. readConfigMode therefore
     * has to complete before this call.
     */
    public boolean writeRunningCycle(TimeInterval start, TimeInterval end) {
        if (bluetoothGatt != null) {
            byte[] bytes = encodeRunningCycle(start, end);
            if (bytes != null) {
                queueJob(new JobDefinition(UUID_ADISON_SERVICE, UUID_RUNNING_CYCLE_CHARACTERISTIC, bytes));
                return true;
            }
        }
        return false;
    }

    /**
     * Sends two fixed little-endian shorts, 1400 then 700, which gives the bytes 78 05 BC 02 (1400
     * = 0x0578, 700 = 0x02BC).
     */
    public boolean writeLightLevelValues() {
        if (bluetoothGatt != null) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(2 * 2);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putShort((short) 1400);
            byteBuffer.putShort((short) 700);
            byte[] bytes = byteBuffer.array();
            queueJob(new JobDefinition(UUID_ADISON_SERVICE, UUID_LIGHT_LEVEL_CHARACTERISTIC, bytes));
            return true;
        }
        return false;
    }

    /**
     * Enabling takes effect locally at once and on the device once the queued descriptor write
     * runs; changes then arrive through onCharacteristicChanged.
     */
    public boolean setStatusNotification(boolean enable) {
        return setCharacteristicNotification(UUID_ADISON_SERVICE, UUID_STATUS_CHARACTERISTIC, enable);
    }


    // Callbacks

    private final ScanCallback scanCallback = new ScanCallback() {
        // Batch results are only logged and passed to the superclass; single results are what
        // produce device broadcasts.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.i("SOOBIK", "GardenManager - ScanCallback");
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        // Every advertisement received produces a broadcast, so receivers can see the same device
        // many times and must handle duplicates themselves.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.i("BLE", "onScanResult callbackType=" + callbackType);
            sendNotificationDeviceDidFind(result.getDevice());
        }
    };

    /**
     * Runs on a Binder thread rather than the main thread. Every read, write and descriptor
     * completion resets jobInProgress and calls processJobs, which is what moves the queue
     * forward.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.i("BLE", "onConnectionStateChange status=" + status + " newState=" + newState);
            // A successful connect does not mark the device as connected. That happens only after
            // discovery confirms the services.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // create a postdelayed runnable discover services
                    final Runnable discoverRunnable = new Runnable() {
                        @Override
                        public void run() {
                            gatt.discoverServices();
                        }
                    };
                    // discoverServices is posted on the main looper with a one-second delay
                    // instead of being called directly in this callback.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(discoverRunnable, 1000);
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    isConnected = false;
                    GardenManager.this.sendNotificationDeviceDidDisconnect();
                    closeGatt(gatt);
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect with an error status is handled the same way as a clean one: flag
                // cleared, broadcast sent, client closed. Other states that come with an error
                // status are ignored.
                isConnected = false;
                GardenManager.this.sendNotificationDeviceDidDisconnect();
                closeGatt(gatt);
            }
        }

        // The discovery status is not checked; the result depends only on which services and
        // characteristics getService and getCharacteristic find.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            Log.i("BLE","onServicesDiscovered");

            // check services
            boolean serviceOk = true;
            // The `&&` on the next line stops getCharacteristic from being called when the service
            // is missing.
            BluetoothGattService bluetoothGattService = gatt.getService(UUID_BLE_CURRENT_TIME_SERVICE);
            serviceOk = serviceOk & (bluetoothGattService != null);
            serviceOk = serviceOk && (bluetoothGattService.getCharacteristic(UUID_DATE_TIME_CHARACTERISTIC) != null);
            if (serviceOk) {
                // The second service is looked up only when the first check passed, and each of
                // its eight characteristics must be present.
                bluetoothGattService = gatt.getService(UUID_ADISON_SERVICE);
                serviceOk = serviceOk & (bluetoothGattService != null);
                if (serviceOk) {
                    serviceOk = serviceOk & (bluetoothGattService.getCharacteristic(UUID_CONFIG_MODE_CHARACTERISTIC) != null);
                    serviceOk = serviceOk & (bluetoothGattService.getCharacteristic(UUID_LIGHT_LEVEL_CHARACTERISTIC) != null);
                    serviceOk = serviceOk & (bluetoothGattService.getCharacteristic(UUID_MANUAL_MODE_VALUE_CHARACTERISTIC) != null);
                    serviceOk = serviceOk & (bluetoothGattService.getCharacteristic(UUID_STATUS_CHARACTERISTIC) != null);
                    serviceOk = serviceOk & (bluetoothGattService.getCharacteristic(UUID_VERSIONS_CHARACTERISTIC) != null);
                    serviceOk = serviceOk & (bluetoothGattService.getCharacteristic(UUID_MEMORY_CHARACTERISTIC) != null);
                    serviceOk = serviceOk & (bluetoothGattService.getCharacteristic(UUID_RUNNING_CYCLE_CHARACTERISTIC) != null);
                    serviceOk = serviceOk & (bluetoothGattService.getCharacteristic(UUID_VALIDATION_KEY_CHARACTERISTIC) != null);
                }
            }

            // On a bad device the link is left open and isConnected stays false; the receiver of
            // BAD_DEVICE_DID_CONNECT decides what happens next.
            if (serviceOk) {
                isConnected = true;
                GardenManager.this.sendNotificationDeviceDidConnect();
            }
            else {
                GardenManager.this.sendNotificationBadDeviceDidConnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            // The read status is not checked. The queue is released at the end for every read,
            // including unknown UUIDs and values that are missing (a read that failed before any
            // value was read) or rejected by the length checks below; skipping that step would
            // stall all later jobs.
            Log.i("BLE", "characteristic " + characteristic.getUuid().toString() + " did read");
            UUID uuid = characteristic.getUuid();
            // Each branch stores a value and broadcasts only when the length check passes. A reply
            // of the wrong size leaves the cached field as it was and sends no broadcast.
            if (uuid.equals(UUID_VERSIONS_CHARACTERISTIC)) {
                byte[] bytes = characteristic.getValue();
                if (bytes != null && bytes.length == 2) {
                    currentHardwareVersion = bytes[0];
                    currentSoftwareVersion = bytes[1];
                    sendNotificationVersionsDidRead();
                }
            }
            else if (uuid.equals(UUID_MEMORY_CHARACTERISTIC)) {
                byte[] bytes = characteristic.getValue();
                // The array is stored as returned by getValue, whatever its length above 40.
                if (bytes != null && bytes.length >= 40) {
                    currentMemory = bytes;
                    sendNotificationMemoryDidRead();
                }
            }
            else if (uuid.equals(UUID_DATE_TIME_CHARACTERISTIC)) {
                byte[] bytes = characteristic.getValue();
                if (bytes != null && bytes.length == 10) {
                    // year is stored as a little-endian short on the device
                    ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, 2);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    short year = buffer.getShort();
                    // The calendar starts from the current time, so any field not set below, such
                    // as milliseconds, comes from the moment of decoding. Bytes 7-9 are not read.
                    Calendar currentCalendar = Calendar.getInstance();
                    currentCalendar.set(Calendar.YEAR, year);
                    // Undoes the +1 that writeDate applies, for example wire byte 3 becomes
                    // Calendar.MARCH (2).
                    currentCalendar.set(Calendar.MONTH, bytes[2] - 1);
                    currentCalendar.set(Calendar.DAY_OF_MONTH, bytes[3]);
                    currentCalendar.set(Calendar.HOUR_OF_DAY, bytes[4]);
                    currentCalendar.set(Calendar.MINUTE, bytes[5]);
                    currentCalendar.set(Calendar.SECOND, bytes[6]);

                    currentDate = currentCalendar.getTime();
                    sendNotificationDateDidRead();
                }
            }
            else if (uuid.equals(UUID_CONFIG_MODE_CHARACTERISTIC)) {
                byte[] bytes = characteristic.getValue();
                if (bytes != null && bytes.length > 0) {
                    currentConfigMode = bytes[0];
                    sendNotificationConfigModeDidRead();
                }
            }
            else if (uuid.equals(UUID_STATUS_CHARACTERISTIC)) {
                byte[] bytes = characteristic.getValue();
                if (bytes != null && bytes.length > 0) {
                    currentStatus = bytes[0];
                    Log.i("BLE", "Set currentStatus to " + bytes[0]);
                    sendNotificationStatusDidRead();
                }
            }
            else if (uuid.equals(UUID_RUNNING_CYCLE_CHARACTERISTIC)) {
                byte[] bytes = characteristic.getValue();
                // decodeRunningCycle always sets both fields, using its defaults when it cannot
                // decode, so the broadcast follows every 120-byte reply.
                if (bytes != null && bytes.length == 120) {
                    decodeRunningCycle(bytes);
                    sendNotificationRunningCycleDidRead();
                }
            }

            // process jobs
            jobInProgress = false;
            processJobs();
        }

        // Only status notifications are handled. This callback does not touch the job queue,
        // because notifications are not replies to queued requests.
        @Override
        public void onCharacteristicChanged( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            Log.i("BLE", "characteristic " + characteristic.getUuid().toString() + " changed");
            UUID uuid = characteristic.getUuid();

            if (uuid.equals(UUID_STATUS_CHARACTERISTIC)) {
                byte[] bytes = characteristic.getValue();
                // Broadcasts only when the byte differs from the cached one, so a repeated
                // identical notification produces no STATUS_DID_READ.
                if ((bytes.length > 0) && ((currentStatus == null) || (currentStatus != bytes[0]))) {
                    currentStatus = bytes[0];
                    Log.i("BLE", "Set currentStatus to " + bytes[0]);
                    sendNotificationStatusDidRead();
                }
            }
        }

        // Releases the queue whatever the status. No broadcast is sent and no cached field changes
        // after a write.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            Log.i("BLE", "characteristic " + characteristic.getUuid().toString() + " written");
            // process jobs
            jobInProgress = false;
            processJobs();
        }

        // Only logs; no reliable-write transaction is queued here, and this callback does not
        // release the queue.
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.i("BLE", "onReliableWriteCompleted");
        }

        // Releases the queue like the characteristic callbacks, so a queued descriptor job does
        // not block later jobs.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

            Log.i("BLE", "descriptor " + descriptor.getUuid().toString() + " lu");
            // process jobs
            jobInProgress = false;
            processJobs();
        }

        // Completion of the notification descriptor write queued by setCharacteristicNotification,
        // whatever its status.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            Log.i("BLE", "descriptor " + descriptor.getUuid().toString() + " written");
            // process jobs
            jobInProgress = false;
            processJobs();
        }
    };


    // Tools

    private class RunningCycleInfos {
        /**
         * One 3-byte entry of the running-cycle value. On the wire the order is minute, hour,
         * power, and the constructor call in decodeRunningCycle reorders them into this field
         * order.
         */
        public int hour;
        public int minute;
        public int power;

        public RunningCycleInfos(int hour, int minute, int power) {
            this.hour = hour;
            this.minute = minute;
            this.power = power;
        }
    }

    /**
     * Decodes only the first 30 bytes, the block that encodeRunningCycle fills from
     * lightSettingsW1, and derives the start and end from the zero-power entries. Example: bytes
     * 00 09 64 | 00 15 00 | FF FF FF give entries (9:00, power 100) and (21:00, power 0). leftPort
     * becomes 1, the last index, and entry 0 has power, so the start is 9:00; the right search
     * also stops at entry 1, so the end is 21:00.
     */
    private void decodeRunningCycle(byte[] bytes) {
        if (bytes != null) {
            if (bytes.length >= 30) {
                ArrayList<RunningCycleInfos> runningCycleInfos = new ArrayList<RunningCycleInfos>();
                // read running cycle infos by 3 bytes, stopping at 0xFFFFFF
                for (int i = 0; i < 29; i++) {
                    // i steps 0, 3, …, 27, so at most ten triples are read and the highest index
                    // touched is 29, within the 30-byte minimum checked above.
                    if ((bytes[i] == (byte) 0xFF) && (bytes[i + 1] == (byte) 0xFF) && (bytes[i + 2] == (byte) 0xFF)) {
                        break;
                    }
                    else {
                        // bytes[i + 1] is the hour and bytes[i] the minute. Bytes are signed, so a
                        // value above 127 arrives negative.
                        runningCycleInfos.add(new RunningCycleInfos(bytes[i + 1], bytes[i + 0], bytes[i + 2]));
                        i += 2; // +1 in the for
                    }
                }

                // the 0-power entry with a non-zero time (or else the last 0-power entry) ends the cycle
                if (runningCycleInfos.size() > 1) {
                    // At least two entries are needed, because the left-part fallback may read
                    // index 1.
                    RunningCycleInfos runningCycleInfoLeft = null;
                    RunningCycleInfos runningCycleInfoRight = null;

                    // leftPort ends as the index of the first zero-power entry with a non-zero
                    // TimeInterval value, or, when none has one, of the last zero-power entry; it
                    // stays -1 when no entry has zero power.
                    int leftPort = -1;
                    int l = 0;
                    for (RunningCycleInfos runningCycleInfo : runningCycleInfos) {

                        if (runningCycleInfo.power == 0) {
                            leftPort = l;
                            TimeInterval timeInterval = new TimeInterval(runningCycleInfo.hour, runningCycleInfo.minute);
                            if (timeInterval.getValue() != 0) {
                                break;
                            }
                        }
                        l += 1;
                    }

                    // left part
                    if (leftPort > -1) {
                        // When the end marker is the last entry, the start wraps to the front:
                        // entry 0 if it has power, otherwise entry 1.
                        if (leftPort == runningCycleInfos.size() - 1) {
                            if (runningCycleInfos.get(0).power > 0) {
                                runningCycleInfoLeft = runningCycleInfos.get(0);
                            }
                            else {
                                runningCycleInfoLeft = runningCycleInfos.get(1);
                            }
                        }
                        else {
                            // Otherwise the entry right after the end marker gives the start time.
                            runningCycleInfoLeft = runningCycleInfos.get(leftPort + 1);
                        }
                    }

                    // right part
                    for (RunningCycleInfos runningCycleInfo : runningCycleInfos) {
                        // Repeats the leftPort search, so it stops on the same entry and that
                        // entry's time becomes the end.
                        if (runningCycleInfo.power == 0) {
                            runningCycleInfoRight = new RunningCycleInfos(runningCycleInfo.hour, runningCycleInfo.minute, 0);
                            TimeInterval timeInterval = new TimeInterval(runningCycleInfo.hour, runningCycleInfo.minute);
                            if (timeInterval.getValue() != 0) {
                                break;
                            }
                        }
                    }

                    // Both stay null when no entry has zero power, and the defaults below then
                    // apply.
                    if (runningCycleInfoLeft != null && runningCycleInfoRight != null) {
                        currentRunningCycleStart = new TimeInterval(runningCycleInfoLeft.hour, runningCycleInfoLeft.minute);
                        currentRunningCycleEnd = new TimeInterval(runningCycleInfoRight.hour, runningCycleInfoRight.minute);
                        return;
                    }
                }
            }
        }

        // if failed, set default values
        currentRunningCycleStart = new TimeInterval(9, 0);
        // Also used when the array is shorter than 30 bytes, has fewer than two entries or starts
        // with the FF FF FF marker.
        currentRunningCycleEnd = new TimeInterval(21, 0);
    }

    private void decodeRunningCycle_OLD(byte[] bytes) {
        if (bytes != null) {
            if (bytes.length >= 30) {
                ArrayList<RunningCycleInfos> runningCycleInfos = new ArrayList<RunningCycleInfos>();
                // read running cycle infos by 3 bytes, stopping at 0xFFFFFF
                for (int i = 0; i < 29; i++) {
                    if ((bytes[i] == (byte) 0xFF) && (bytes[i + 1] == (byte) 0xFF) && (bytes[i + 2] == (byte) 0xFF)) {
                        break;
                    } else {
                        runningCycleInfos.add(new RunningCycleInfos(bytes[i + 1], bytes[i + 0], bytes[i + 2]));
                        i += 2;
                    }
                }

                // running cycle start & end finding
                if (runningCycleInfos.size() > 0) {
                    RunningCycleInfos fullInfos = null;
                    RunningCycleInfos emptyInfos = null;
                    for (RunningCycleInfos runningCycleInfo : runningCycleInfos) {
                        if (runningCycleInfo.power == 0) {
                            emptyInfos = runningCycleInfo;
                        }
                        else {
                            fullInfos = runningCycleInfo;
                        }
                    }

                    if (fullInfos != null && emptyInfos != null) {
                        currentRunningCycleStart = new TimeInterval(fullInfos.hour, fullInfos.minute);
                        currentRunningCycleEnd = new TimeInterval(emptyInfos.hour, emptyInfos.minute);
                        return;
                    }
                }
            }
        }

        // if failed, set default values
        currentRunningCycleStart = new TimeInterval(9, 0);
        currentRunningCycleEnd = new TimeInterval(21, 0);
    }

    /**
     * Picks the performance settings from DataManager2 when the cached mode is automatic and the
     * confort settings otherwise. It asks each of the four light settings for its blocks over the
     * given interval and packs them as W1, B1, W2, B2 at offsets 0, 30, 60 and 90 of a 120-byte
     * array.
     */
    private byte[] encodeRunningCycle(TimeInterval timeIntervalStart, TimeInterval timeIntervalEnd) {
        byte[] bytes = null;

        // Null while no config mode has been read, which makes this method return null.
        Boolean automode = isAutoMode();
        ModeLightSettings currentModeLightSettings = null;
        if (automode != null) {
            if (automode) {
                currentModeLightSettings = DataManager2.getInstance().getPerformanceLightSettings();
            }
            else {
                currentModeLightSettings = DataManager2.getInstance().getConfortLightSettings();
            }
        }
        if (currentModeLightSettings != null) {
            byte[] bytesW1 = null;
            byte[] bytesB1 = null;
            byte[] bytesW2 = null;
            byte[] bytesB2 = null;

            if (currentModeLightSettings.lightSettingsW1 != null) {
                bytesW1 = currentModeLightSettings.lightSettingsW1.computeBlocs(timeIntervalStart, timeIntervalEnd);
            }
            if (currentModeLightSettings.lightSettingsB1 != null) {
                bytesB1 = currentModeLightSettings.lightSettingsB1.computeBlocs(timeIntervalStart, timeIntervalEnd);
            }
            if (currentModeLightSettings.lightSettingsW2 != null) {
                bytesW2 = currentModeLightSettings.lightSettingsW2.computeBlocs(timeIntervalStart, timeIntervalEnd);
            }
            if (currentModeLightSettings.lightSettingsB2 != null) {
                bytesB2 = currentModeLightSettings.lightSettingsB2.computeBlocs(timeIntervalStart, timeIntervalEnd);
            }

            // Returns null unless all four blocks exist. System.arraycopy throws if a block has
            // fewer than 30 bytes, and bytes past 30 are dropped.
            if (bytesW1 != null && bytesB1 != null && bytesW2 != null && bytesB2 != null) {
                bytes = new byte[120];
                System.arraycopy(bytesW1,0, bytes, 0, 30);
                System.arraycopy(bytesB1,0, bytes, 30, 30);
                System.arraycopy(bytesW2,0, bytes, 60, 30);
                System.arraycopy(bytesB2,0, bytes, 90, 30);
            }
        }

        return bytes;
    }

    private byte[] encodeRunningCycle_OLD(TimeInterval timeIntervalStart, TimeInterval timeIntervalEnd) {
        byte[] bytes = new byte[120];

        int startValue = timeIntervalStart.getValue();
        int endValue = timeIntervalEnd.getValue();

        // cycle wraps around midnight
        if (startValue > endValue) {
            bytes[0] = 0;
            bytes[1] = 0;
            bytes[2] = 100;

            bytes[3] = (byte) timeIntervalEnd.getMinute();
            bytes[4] = (byte) timeIntervalEnd.getHour();
            bytes[5] = 0;

            if (timeIntervalStart.getValue() > 0) {
                bytes[6] = (byte) timeIntervalStart.getMinute();
                bytes[7] = (byte) timeIntervalStart.getHour();
                bytes[8] = 100;

                bytes[9] = (byte) 0xFF;
                bytes[10] = (byte) 0xFF;
                bytes[11] = (byte) 0xFF;
            } else {
                bytes[6] = (byte) 0xFF;
                bytes[7] = (byte) 0xFF;
                bytes[8] = (byte) 0xFF;
            }
        } else {
            int offset = 0;

            // #1
            if (timeIntervalStart.getValue() > 0) {
                bytes[0] = 0;
                bytes[1] = 0;
                bytes[2] = 0;

                bytes[3] = (byte) timeIntervalStart.getMinute();
                bytes[4] = (byte) timeIntervalStart.getHour();
                bytes[5] = 100;

                offset = 6;
            } else {
                bytes[0] = (byte) timeIntervalStart.getMinute();
                bytes[1] = (byte) timeIntervalStart.getHour();
                bytes[2] = 100;

                offset = 3;
            }

            // #2
            if (timeIntervalEnd.getValue() > 0) {
                bytes[offset + 0] = (byte) timeIntervalEnd.getMinute();
                bytes[offset + 1] = (byte) timeIntervalEnd.getHour();
                bytes[offset + 2] = 0;

                bytes[offset + 3] = (byte) 0xFF;
                bytes[offset + 4] = (byte) 0xFF;
                bytes[offset + 5] = (byte) 0xFF;
            } else {
                bytes[offset + 0] = (byte) 0xFF;
                bytes[offset + 1] = (byte) 0xFF;
                bytes[offset + 2] = (byte) 0xFF;
            }
        }

        return bytes;
    }


    // Helper

    private boolean setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID, boolean enable) {
        // Returns false when there is no client, the service or characteristic is missing,
        // permission is lacking or the local enable call fails; nothing is queued in these cases.
        if (bluetoothGatt != null) {
            BluetoothGattService bluetoothGattService = bluetoothGatt.getService(serviceUUID);
            if (bluetoothGattService != null) {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(characteristicUUID);
                if (bluetoothGattCharacteristic != null) {
                    if (Tools.checkPermissionBLE(this.context)) {
                        // This local call needs no queue slot, but the descriptor write that
                        // follows does, so it goes through queueJob.
                        if (bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, enable)) {
                            byte[] value = null;
                            if (enable) {
                                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                            } else {
                                value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                            }
                            // operation is queued, but client is acknowledged now!
                            queueJob(new JobDefinition(serviceUUID, characteristicUUID, UUID_NOTIFICATION_DESCRIPTOR, value));
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each sender broadcasts through the context stored by start, so start must have run first.
     */
    private void sendNotificationScanDidStart() {
        Intent intent = new Intent(GardenManager.GM_NOTIFICATION_SCAN_DID_START);
        context.sendBroadcast(intent);
    }

    private void sendNotificationScanDidStop() {
        Intent intent = new Intent(GardenManager.GM_NOTIFICATION_SCAN_DID_STOP);
        context.sendBroadcast(intent);
    }

    /**
     * The BluetoothDevice is a Parcelable, so it can be attached to the Intent directly.
     */
    private void sendNotificationDeviceDidFind(BluetoothDevice bluetoothDevice) {
        Intent intent = new Intent(GardenManager.GM_NOTIFICATION_DEVICE_DID_FIND);
        intent.putExtra("device", bluetoothDevice);
        context.sendBroadcast(intent);
    }

    private void sendNotificationDeviceDidConnect() {
        Intent intent = new Intent(GardenManager.GM_NOTIFICATION_DEVICE_DID_CONNECT);
        context.sendBroadcast(intent);
    }

    private void sendNotificationBadDeviceDidConnect() {
        Intent intent = new Intent(GardenManager.GM_NOTIFICATION_BAD_DEVICE_DID_CONNECT);
        context.sendBroadcast(intent);
    }

    private void sendNotificationDeviceDidDisconnect() {
        Intent intent = new Intent(GardenManager.GM_NOTIFICATION_DEVICE_DID_DISCONNECT);
        context.sendBroadcast(intent);
    }

    private void sendNotificationConfigModeDidRead() {
        Intent intent = new Intent(GardenManager.GM_NOTIFICATION_CONFIG_MODE_DID_READ);
        context.sendBroadcast(intent);
    }

    private void sendNotificationVersionsDidRead() {
        Intent intent = new Intent(GardenManager.GM_NOTIFICATION_VERSIONS_DID_READ);
        context.sendBroadcast(intent);
    }

    private void sendNotificationStatusDidRead() {
        Intent intent = new Intent(GardenManager.GM_NOTIFICATION_STATUS_DID_READ);
        context.sendBroadcast(intent);
    }

    private void sendNotificationMemoryDidRead() {
        Intent intent = new Intent(GardenManager.GM_NOTIFICATION_MEMORY_DID_READ);
        context.sendBroadcast(intent);
    }

    private void sendNotificationDateDidRead() {
        Intent intent = new Intent(GardenManager.GM_NOTIFICATION_DATE_DID_READ);
        context.sendBroadcast(intent);
    }

    private void sendNotificationRunningCycleDidRead() {
        Intent intent = new Intent(GardenManager.GM_NOTIFICATION_RUNNING_CYCLE_DID_READ);
        context.sendBroadcast(intent);
    }


    // JOBS

    private class JobDefinition implements Comparable<JobDefinition> {
        /**
         * Selects which GATT call execute makes. The constructor used sets it: two UUIDs give a
         * read, UUIDs plus data give a write, three UUIDs give a descriptor read, three UUIDs plus
         * data give a descriptor write.
         */
        public static final int OPERATION_CHARACTERISTIC_READ = 1;
        public static final int OPERATION_CHARACTERISTIC_WRITE = 2;
        public static final int OPERATION_DESCRIPTOR_READ = 3;
        public static final int OPERATION_DESCRITOR_WRITE = 4;

        private UUID serviceUUID;
        private UUID characteristicUUID;
        private UUID descriptorUUID;
        private byte[] data;
        private int operation = OPERATION_CHARACTERISTIC_READ;

        public JobDefinition(UUID serviceUUID, UUID characteristicUUID) {
            this.serviceUUID = serviceUUID;
            this.characteristicUUID = characteristicUUID;
            this.operation = OPERATION_CHARACTERISTIC_READ;
        }

        public JobDefinition(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
            this.serviceUUID = serviceUUID;
            this.characteristicUUID = characteristicUUID;
            this.operation = OPERATION_CHARACTERISTIC_WRITE;
            this.data = data;
        }

        public JobDefinition(UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID) {
            this.serviceUUID = serviceUUID;
            this.characteristicUUID = characteristicUUID;
            this.operation = OPERATION_DESCRIPTOR_READ;
            this.descriptorUUID = descriptorUUID;
        }

        public JobDefinition(UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID, byte[] data) {
            this.serviceUUID = serviceUUID;
            this.characteristicUUID = characteristicUUID;
            this.operation = OPERATION_DESCRITOR_WRITE;
            this.descriptorUUID = descriptorUUID;
            this.data = data;
        }

        /**
         * Returns the GATT call's result, or false when the service, characteristic or descriptor
         * is not on the device. A false result makes processJobs drop this job and send the next
         * one, so the job gets no callback and no broadcast.
         */
        public boolean execute(BluetoothGatt gatt) {
            BluetoothGattService bluetoothGattService = gatt.getService(serviceUUID);
            if (bluetoothGattService != null) {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(characteristicUUID);
                if (bluetoothGattCharacteristic != null) {
                    if (operation == OPERATION_CHARACTERISTIC_READ) {
                        return gatt.readCharacteristic(bluetoothGattCharacteristic);
                    } else if (operation == OPERATION_CHARACTERISTIC_WRITE) {
                        // The value is set on the shared characteristic object just before the
                        // write. Because only one job runs at a time, two writes to the same
                        // characteristic do not overwrite each other's value.
                        bluetoothGattCharacteristic.setValue(data);
                        Log.i("BLE", "characteristic " + characteristicUUID.toString() + " write " + Tools.byteToString(data));
                        return gatt.writeCharacteristic(bluetoothGattCharacteristic);
                    } else if (operation == OPERATION_DESCRIPTOR_READ || operation == OPERATION_DESCRITOR_WRITE) {
                        BluetoothGattDescriptor bluetoothGattDescriptor = bluetoothGattCharacteristic.getDescriptor(descriptorUUID);
                        if (bluetoothGattDescriptor != null) {
                            if (operation == OPERATION_DESCRIPTOR_READ) {
                                return gatt.readDescriptor(bluetoothGattDescriptor);
                            } else if (operation == OPERATION_DESCRITOR_WRITE) {
                                bluetoothGattDescriptor.setValue(data);
                                return gatt.writeDescriptor(bluetoothGattDescriptor);
                            }
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public int compareTo(JobDefinition o) {
            return 0;
        }
    }

    /**
     * FIFO of pending operations: queueJob appends, processJobs takes from index 0, and closeGatt
     * empties it when the current link drops.
     */
    private final ArrayList<JobDefinition> jobs = new ArrayList<JobDefinition>();
    /**
     * True from when a job is sent until its completion callback, and also during the send itself,
     * so a nested processJobs call cannot start a second job.
     */
    private boolean jobInProgress = false;

    /**
     * After a disconnect the GATT that reported it is closed. If it is the current one, it is
     * cleared with the job queue, so every read and write method returns false until connect is
     * called again, and then starts afresh.
     */
    private synchronized void closeGatt(BluetoothGatt gatt) {
        // Closed even when the disconnect comes from an earlier client that connect has already
        // replaced; in that case the current client and its queue are left as they are.
        gatt.close();
        if (bluetoothGatt == gatt) {
            bluetoothGatt = null;
            jobs.clear();
            jobInProgress = false;
        }
    }

    /**
     * Synchronized with processJobs and closeGatt, so calls from the UI thread and from the
     * Bluetooth callbacks do not corrupt the list.
     */
    private synchronized void queueJob(JobDefinition job) {
        jobs.add(job);
        processJobs();
    }

    /**
     * Android's BluetoothGatt accepts only one outstanding read or write, and a request made while
     * another is pending is refused. This queue sends one job at a time; the completion callbacks
     * clear jobInProgress, and so does a job that could not be sent, and the loss of the link
     * empties the queue. Every GATT read and write in this class must therefore go through
     * queueJob.
     */
    private synchronized void processJobs() {
        // Does nothing when the queue is empty or a job is already pending; the next completion
        // callback calls this method again.
        if (jobs.size() > 0) {
            if (jobInProgress == false) {
                jobInProgress = true;
                JobDefinition job = jobs.get(0);
                jobs.remove(0);
                // A refused job does not reach any callback, so the flag is cleared here. A run of
                // refused jobs is drained recursively, one level per job.
                if (job.execute(bluetoothGatt) == false) {
                    // immediately process next job
                    jobInProgress = false;
                    processJobs();
                }
            }
        }
    }
}

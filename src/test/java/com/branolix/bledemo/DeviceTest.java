/*
 * Drives ScanActivity end to end under Robolectric. launch grants the Bluetooth permissions, turns
 * the adapter on, opens the app through ScreenTest.launch and gives the shadow device a gatt with
 * four services to discover. The helpers play the radio and the user: advertise feeds scan results
 * to the LE callbacks and click presses a view, while scanWithLe, scanAndChoose and connect build
 * on one another to reach a connected link. Each test checks what reaches the page, either as the
 * last loaded javascript: URL or the last evaluated script, checks what the log view shows, and
 * releases EasyBLE afterwards.
 */
package com.branolix.bledemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.wandersnail.ble.Connection;
import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 2 to 11, with Robolectric playing the adapter, a device offering three services, and the page. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * uuid() widens each short id to a full UUID. As launch sets them up, INFO holds VERSION, DATA
     * holds WRITE and NOTIFY, and OTHER holds ANY.
     */
    private static final UUID INFO = uuid("180a"), VERSION = uuid("2a28"), DATA = uuid("a00a"), WRITE = uuid("b002"),
            NOTIFY = uuid("b003"), OTHER = uuid("ffe0"), ANY = uuid("ffe1");
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private ActivityController<? extends Activity> controller;
    private ScanActivity activity;
    private WebView page;
    private ScanActivity.WebView_interface js;
    private BluetoothDevice device;

    @Before
    public void launch() throws Exception {
        // Scan and connect are granted up front. scanWithoutTheScanPermissionAsksForIt denies scan
        // again for its own check.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The state is set before launch, so the adapter already reports that it is on when the
        // activity starts.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        controller = ScreenTest.launch();
        activity = (ScanActivity) controller.get();
        page = activity.findViewById(R.id.wb_wbview);
        // js is the object the page reaches under the name Branolix. Calling its methods here
        // plays the page's own calls.
        js = (ScanActivity.WebView_interface) shadowOf(page).getJavascriptInterface("Branolix");
        // The shadow WebView loads nothing, so the start of the launch URL's page is reported by
        // hand, as a real load would report it.
        shadowOf(page).getWebViewClient().onPageStarted(page, lastUrl(), null);
        device = device(ADDRESS, "CareId-1");
        // The interceptor runs when the app calls connectGatt. It fills the new gatt with the
        // services that discovery will report: an empty 1801 service, then INFO, DATA and OTHER.
        // Notification is allowed only on NOTIFY and ANY.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattCharacteristic notifying = characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            // ANY carries all four properties, so the browse test expects its type to name each of
            // them.
            BluetoothGattCharacteristic any = characteristic(ANY, BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_INDICATE);
            shadowOf(gatt).addDiscoverableService(service(uuid("1801")));
            shadowOf(gatt).addDiscoverableService(service(INFO, characteristic(VERSION, BluetoothGattCharacteristic.PROPERTY_READ)));
            shadowOf(gatt).addDiscoverableService(service(DATA,
                    characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE), notifying));
            shadowOf(gatt).addDiscoverableService(service(OTHER, any));
            shadowOf(gatt).allowCharacteristicNotification(notifying);
            shadowOf(gatt).allowCharacteristicNotification(any);
        });
    }

    @After
    public void releaseEasyBle() {
        EasyBLE.getInstance().release();
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        // Each characteristic gets a 2902 client configuration descriptor, which the notification
        // and indication requests write. The value 1.0 is what the version read returns, as the
        // bytes 31 2E 30.
        characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
        characteristic.setValue("1.0");
        return characteristic;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static void idle() {
        // Runs the main looper's tasks that fall due within the next 100 ms. That is enough for
        // posted callbacks, but well short of the connect timeout, which one test reaches by
        // idling ten seconds.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice found = adapter.getRemoteDevice(address);
        shadowOf(found).setName(name);
        return found;
    }

    private void advertise(BluetoothDevice found, int rssi) {
        // The result goes to every callback the LE scanner holds. That is none when no LE scan is
        // running.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES. The scan record is null
            // and the timestamp is 0.
            callback.onScanResult(1, new ScanResult(found, null, rssi, 0));
        }
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String lastUrl() {
        return shadowOf(page).getLastLoadedUrl();
    }

    private ListView popUpList() {
        // The result list lives in the latest alert dialog, so this helper works only after a scan
        // has shown that dialog.
        return ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.scan_popup_result_lv);
    }

    private void scanWithLe() {
        activity.<RadioButton>findViewById(R.id.rbLe).setChecked(true);
        click(R.id.bt_scan);
    }

    private void scanAndChoose() {
        scanWithLe();
        advertise(device, -50);
        // Clicking the first row chooses the device. With only CareId-1 advertised, that row is
        // this test's device.
        popUpList().performItemClick(null, 0, 0);
    }

    private BluetoothGatt connect() {
        scanAndChoose();
        click(R.id.bt_connect);
        // connectGatt alone leaves the link connecting. Reporting the connected state lets the app
        // go on to discover services, and idle runs the posted callbacks.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        // This is the first gatt the app opened for the device. Tests read the written bytes and
        // its closed flag from it.
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    private Connection connection() {
        // The connection is looked up through the device in the list's first row. The result is
        // null once the link has been released.
        return EasyBLE.getInstance().getConnection((Device) popUpList().getAdapter().getItem(0));
    }

    @Test
    public void scanListsEachCareIdDeviceOnceAndSendsItToThePage() throws InterruptedException {
        scanWithLe();
        advertise(device, -50);
        // The page hears of each device as address|name, passed to Scan_Ble_result.
        assertEquals("Scan_Ble_result('AA:BB:CC:DD:EE:01|CareId-1')", shadowOf(page).getLastEvaluatedJavascript());
        // Headphones lacks the CareId name and is not listed, while CareId-3 is. Together with
        // CareId-1 that makes the two rows counted below.
        advertise(device("AA:BB:CC:DD:EE:02", "Headphones"), -50);
        advertise(device("AA:BB:CC:DD:EE:03", "CareId-3"), -60);
        Thread.sleep(2100); // the list refreshes a device's RSSI at most every two seconds of wall time
        // After the wait, the repeated advertisement updates CareId-1's existing row in place. The
        // count stays 2, and the first row reads -40 instead of -50.
        advertise(device, -40);
        assertEquals(2, popUpList().getAdapter().getCount());
        assertEquals(-40, ((Device) popUpList().getAdapter().getItem(0)).getRssi());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutEmpty).getVisibility());

        // The menu's scan item empties the list, and the empty view shows again.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.menuScan));
        assertEquals(0, popUpList().getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutEmpty).getVisibility());
    }

    @Test
    public void scannerFollowsTheRadioButtons() {
        // With rbClassic checked, the page's StartScan runs classic discovery. Its ACTION_FOUND
        // broadcast reaches the page in the same form as an LE result.
        activity.<RadioButton>findViewById(R.id.rbClassic).setChecked(true);
        js.StartScan();
        idle();
        assertTrue(adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        assertEquals("Scan_Ble_result('AA:BB:CC:DD:EE:01|CareId-1')", shadowOf(page).getLastEvaluatedJavascript());

        // With rbClassic unchecked, StartScan takes the LE path: discovery stops, and a device
        // reported through the legacy onLeScan callback reaches the page.
        activity.<RadioButton>findViewById(R.id.rbClassic).setChecked(false);
        js.StartScan();
        idle();
        assertFalse(adapter.isDiscovering());
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(device("AA:BB:CC:DD:EE:03", "CareId-3"), -50, null);
        idle();
        assertEquals("Scan_Ble_result('AA:BB:CC:DD:EE:03|CareId-3')", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void scanWithoutTheScanPermissionAsksForIt() {
        // Called first to consume the request made at launch, so the check below sees only the
        // request the click makes.
        ScreenTest.requestedPermissions(activity);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        click(R.id.bt_scan);
        // Only the missing permission is requested, not the whole launch set.
        assertEquals(Collections.singletonList(Manifest.permission.BLUETOOTH_SCAN), ScreenTest.requestedPermissions(activity));
    }

    @Test
    public void pageAndPauseStopTheScan() {
        scanWithLe();
        // The page's StopScan removes the LE scan callback. Pausing the activity does the same for
        // a scan started by the button.
        js.StopScan();
        idle();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        click(R.id.bt_scan);
        controller.pause();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void chosenDeviceShowsItsNameAndAddress() {
        scanAndChoose();
        // The chosen device shows as name - address.
        assertEquals("CareId-1 - AA:BB:CC:DD:EE:01", text(R.id.tv_choose_device));
    }

    @Test
    public void connectReportsEachStateAndListsTheServices() {
        scanAndChoose();
        click(R.id.bt_connect);
        // Pressing connect reports 200 to the page at once. The connected-device view joins name
        // and address without spaces, unlike the chosen-device view.
        assertEquals("javascript:sleep_app_status('200:Status')", lastUrl());
        assertEquals("CareId-1-AA:BB:CC:DD:EE:01", text(R.id.tv_connect_device));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        // The connected link reports 100. After discovery, the log lists the service UUIDs and,
        // under them, each characteristic prefixed by - - -.
        assertEquals("javascript:sleep_app_status('100:Status')", lastUrl());
        assertTrue(text(R.id.tv_logger).contains(DATA.toString()) && text(R.id.tv_logger).contains("- - - " + VERSION));
        // Connection starts with an MTU of 23, so reading 512 shows the app asked for 512 and the
        // change succeeded.
        assertEquals(512, connection().getMtu());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        // A disconnect reports 300.
        assertEquals("javascript:sleep_app_status('300:Status')", lastUrl());
    }

    @Test
    public void pageConnectsByAddressRejectsAnUnknownOneAndTimesOut() {
        scanAndChoose();
        // An address that is not in the list gives the page error 500 and opens no gatt.
        js.Conn_Device("11:22:33:44:55:66");
        idle();
        assertEquals("javascript:sleep_app_error('500:Error')", lastUrl());
        js.Conn_Device(ADDRESS);
        idle();
        assertEquals("javascript:sleep_app_status('200:Status')", lastUrl());
        // Ten idle seconds with no connected state pass the connect timeout. It reports 500 as a
        // status and closes the gatt.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("javascript:sleep_app_status('500:Status')", lastUrl());
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void disconnectClosesTheLinkAndClearForgetsTheChoice() {
        BluetoothGatt gatt = connect();
        // Disconnect closes the gatt, reports 300 and releases the connection, so EasyBLE no
        // longer holds one for the device.
        click(R.id.bt_connect_close);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("javascript:sleep_app_status('300:Status')", lastUrl());
        assertNull(connection());
        // Clear then resets both device views to the placeholder text.
        click(R.id.bt_connect_clear);
        assertEquals(" ------- ", text(R.id.tv_choose_device));
        assertEquals(" ------- ", text(R.id.tv_connect_device));
    }

    /** Steps with bt_change_service to the characteristic. */
    private void browseTo(UUID characteristic) {
        // At most four presses, one per characteristic offered, and pressing stops as soon as the
        // shown characteristic matches.
        for (int i = 0; i < 4 && !text(R.id.tv_character_uuid).equals(characteristic.toString()); i++) {
            click(R.id.bt_change_service);
        }
    }

    @Test
    public void browseStepsThroughEveryCharacteristicShowingItsType() {
        // Each control is pressed while disconnected. Any exception it threw would fail the test
        // right here.
        for (int id : new int[] {R.id.bt_change_service, R.id.bt_open_notification, R.id.bt_open_indication, R.id.bt_send_text}) {
            click(id); // nothing to browse or drive before connecting
        }
        connect();
        Map<String, String> seen = new HashMap<>();
        // Four presses visit each characteristic once. Keying the map by characteristic makes the
        // check independent of visiting order. The empty 1801 service shows nothing.
        for (int i = 0; i < 4; i++) {
            click(R.id.bt_change_service);
            seen.put(text(R.id.tv_character_uuid), text(R.id.tv_service_uuid) + " " + text(R.id.tv_character_uuid_type));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put(VERSION.toString(), INFO + " Character_UUID : READ");
        expected.put(WRITE.toString(), DATA + " Character_UUID : WRITE");
        expected.put(NOTIFY.toString(), DATA + " Character_UUID : NOTIFY");
        // The types are joined by | in the order WRITE, INDICATE, NOTIFY, READ.
        expected.put(ANY.toString(), OTHER + " Character_UUID : WRITE|INDICATE|NOTIFY|READ");
        assertEquals(expected, seen);
    }

    @Test
    public void buttonsAndPageToggleNotificationAndIndication() {
        connect();
        browseTo(ANY);
        // The notification button toggles: the second press turns notification off again.
        // isNotificationEnabled reads the 2902 descriptor's value.
        click(R.id.bt_open_notification);
        assertTrue(connection().isNotificationEnabled(OTHER, ANY));
        click(R.id.bt_open_notification);
        assertFalse(connection().isNotificationEnabled(OTHER, ANY));
        click(R.id.bt_open_indication);
        assertTrue(connection().isIndicationEnabled(OTHER, ANY));
        // The page enables notification by short characteristic id, here NOTIFY in DATA, whatever
        // characteristic is on screen.
        js.Open_Device_notification("b003");
        idle();
        assertTrue(connection().isNotificationEnabled(DATA, NOTIFY));
    }

    @Test
    public void writesGoInPackagesOfTheMtuAndEachIsLogged() {
        BluetoothGatt gatt = connect();
        browseTo(ANY);
        click(R.id.bt_send_text);
        // bt_send_text writes the fixed bytes EE 2A 00 to the characteristic on screen. The log
        // records each package written, in hex.
        assertArrayEquals(new byte[] {(byte) 0xEE, 0x2A, 0x00}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(text(R.id.tv_logger).contains("设备成功写入：EE 2A 00"));
        StringBuilder hex = new StringBuilder();
        // Builds 600 bytes where byte i is i mod 256, each as two hex digits: 00 to FF, then
        // wrapping to 00 again, 1200 characters in all.
        for (int i = 0; i < 600; i++) {
            hex.append(String.format("%02X", i % 256));
        }
        js.Send_device(hex.toString());
        idle();
        // One package starts at byte 509 (0x1FD, logged as FD FE FF 00), so packages hold 509
        // bytes, the 512 MTU less 3. The last package carries the remaining 600 - 509 = 91 bytes.
        assertTrue(text(R.id.tv_logger).contains("设备成功写入：00 01 02") && text(R.id.tv_logger).contains("设备成功写入：FD FE FF 00"));
        assertEquals(600 - 509, shadowOf(gatt).getLatestWrittenBytes().length);
    }

    @Test
    public void versionIsReadLoggedAndSentToThePage() {
        click(R.id.bt_read_version); // nothing to read before connecting
        connect();
        click(R.id.bt_read_version);
        // The value read reaches the page as hex bytes followed by :version.
        assertEquals("javascript:sleep_app_version('31 2E 30:version')", lastUrl());
        assertTrue(text(R.id.tv_logger).contains("读取到特征值：31 2E 30"));
        // The page is moved away first, so the version URL seen afterwards can only come from the
        // page's own read.
        page.loadUrl("about:blank");
        // The page names the characteristic by short id; 2a28 is VERSION.
        js.Read_software_version("2a28");
        idle();
        assertEquals("javascript:sleep_app_version('31 2E 30:version')", lastUrl());
    }

    @Test
    public void dataTheDeviceSendsIsLoggedAndSentToThePage() {
        BluetoothGatt gatt = connect();
        // Calling the gatt callback directly plays the device notifying on NOTIFY. The app passes
        // the bytes in hex to Ble_Data_return and logs them.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, gatt.getService(DATA).getCharacteristic(NOTIFY), new byte[] {1, 2});
        idle();
        assertEquals("javascript:Ble_Data_return('01 02')", lastUrl());
        assertTrue(text(R.id.tv_logger).contains("设备主动发送来的：01 02"));
    }
}

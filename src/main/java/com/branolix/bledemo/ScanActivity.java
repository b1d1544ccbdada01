/*
 * Runs one screen that scans for Bluetooth LE devices with the EasyBLE library, connects to one,
 * lets the user browse and exercise its GATT services, and mirrors this activity into a web page
 * shown in an embedded WebView. Data moves both ways. Scan results, connection states,
 * notifications and read values are pushed into page JavaScript functions through loadUrl or
 * evaluateJavascript. The page calls back through a JavaScript interface object to scan, connect,
 * write hex data, turn on notifications or read a version value. The services found at discovery
 * are kept in shared fields (services, the matched write/notify service and the browsing cursors),
 * so the browse, write, notify and read actions only do something after a connection has reached
 * service discovery. Work that comes from library callbacks or JavaScript threads is mostly posted
 * to the main thread with runOnUiThread before it touches views.
 */
package com.branolix.bledemo;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.wandersnail.ble.Connection;
import cn.wandersnail.ble.ConnectionConfiguration;
import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.Request;
import cn.wandersnail.ble.RequestBuilder;
import cn.wandersnail.ble.RequestBuilderFactory;
import cn.wandersnail.ble.ScannerType;
import cn.wandersnail.ble.WriteCharacteristicBuilder;
import cn.wandersnail.ble.WriteOptions;
import cn.wandersnail.ble.callback.IndicationChangeCallback;
import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.ble.callback.NotificationChangeCallback;
import cn.wandersnail.ble.callback.ReadCharacteristicCallback;
import cn.wandersnail.ble.callback.ScanListener;
import cn.wandersnail.commons.helper.PermissionsRequester2;
import cn.wandersnail.commons.observer.Observe;
import cn.wandersnail.commons.poster.RunOn;
import cn.wandersnail.commons.poster.Tag;
import cn.wandersnail.commons.poster.ThreadMode;
import cn.wandersnail.commons.util.StringUtils;
import cn.wandersnail.widget.listview.BaseListAdapter;
import cn.wandersnail.widget.listview.BaseViewHolder;

import com.symerel.bledemo.databinding.ActivityScanBinding;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ScanActivity extends BaseViewBindingActivity<ActivityScanBinding> {
    /**
     * Backing list for the scan-result adapter; the popup's item click indexes it by list
     * position, and the JavaScript connect call searches it by address.
     */
    private final List<Device> devList = new ArrayList<>();
    private ListAdapter listAdapter;
    private PermissionsRequester2 permissionsRequester;
    private boolean scanning;
    /**
     * Set each time a connection is started, and used by every request this screen builds (notify,
     * indicate, write, read); it stays null until the first connect.
     */
    private Connection connection;
    /**
     * Characteristic picked by the change-service button; current_service is always assigned
     * together with it, so the null check on this field also covers the service.
     */
    private BluetoothGattCharacteristic current_charact;
    private BluetoothGattService current_service;
    private Device choose_device, connection_device;
    private TextView tv_choose_device, tv_connect_device, tv_service_uuid,tv_character_uuid,
            tv_character_uuid_type, tv_device_result,tv_logger;
    private WebView wb_wbview;
    private View PopUp_scan_result  ;
    private volatile boolean appPage;//只有本应用的页面可以调用Branolix接口
    /**
     * Browsing cursor pair: serviceID indexes services and CharactID indexes that service's
     * characteristics; both are reset to 0 when services are discovered and advanced by the
     * change-service button.
     */
    private int serviceID = 0;
    private int CharactID = 0;
    /**
     * Filled from the GATT service list when a connection reports SERVICE_DISCOVERED; it stays
     * null before then, which is why the browse and read paths check it.
     */
    private List<BluetoothGattService> services;
    /**
     * The discovered service whose UUID text contains a fixed fragment; the JavaScript write and
     * notify paths look up their characteristics inside it.
     */
    private BluetoothGattService OK_write_and_noti_service;
    private BluetoothGattCharacteristic Ok_noti_charact;
    private BluetoothGattCharacteristic ok_write_charact;
    /**
     * Registered with EasyBLE in onCreate; the scanning flag simply mirrors the start and stop
     * callbacks.
     */
    private final ScanListener scanListener = new ScanListener() {
        @Override
        public void onScanStart() {
            scanning = true;
        }

        @Override
        public void onScanStop() {
            scanning = false;
        }

        // Hides the "empty" placeholder in both the main layout and the popup as soon as any
        // result arrives, then adds only devices whose name contains a fixed marker and forwards
        // them to the page.
        @Override
        public void onScanResult(final @NonNull Device device, boolean isConnectedBySys) {
            binding.layoutEmpty.setVisibility(View.INVISIBLE);
            PopUp_scan_result.findViewById(R.id.layoutEmpty).setVisibility(View.INVISIBLE);
            // Filtered devices go through ListAdapter.add, which removes duplicates, so a device
            // seen again refreshes its RSSI instead of adding a new row.
            if(device.getName().contains("CareId")){
                 listAdapter.add(device);
                // The page receives one argument in the form "address|name", escaped so that a
                // quote or backslash in the device name cannot end the JavaScript string early.
                wb_wbview.evaluateJavascript("Scan_Ble_result('" +
                        escapeJs(device.getAddress() +"|" +
                        device.getName()) + "')", null);
            }
        }

        // Turns each missing-permission error into a runtime request for that one permission; any
        // other error code falls through the switch and is ignored.
        @Override
        public void onScanError(int errorCode, @NonNull String errorMsg) {
            List<String> permissionList = new ArrayList<>();
            switch (errorCode) {
                case ERROR_LACK_LOCATION_PERMISSION://缺少定位权限
                    // Apps targeting Android 10 (API 29) or later ask for fine location for
                    // scanning; older targets ask for coarse location.
                    if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
                        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    } else {
                        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                    permissionsRequester.checkAndRequest(permissionList);
                    break;
                case ERROR_LACK_SCAN_PERMISSION://缺少扫描权限
                    permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
                    permissionsRequester.checkAndRequest(permissionList);
                    break;
                case ERROR_LACK_CONNECT_PERMISSION://缺少连接权限
                    permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
                    permissionsRequester.checkAndRequest(permissionList);
                    break;
            }
        }
    };

    /**
     * initViews must run before the scan listener is registered, because onScanResult uses
     * listAdapter and PopUp_scan_result, which initViews creates; checkPermissions must run before
     * load_Permissions because it creates permissionsRequester.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        EasyBLE.getInstance().addScanListener(scanListener);
        checkPermissions();
        load_Permissions();
    }
    /**
     * Requests the scan, connect and location permissions up front, choosing fine or coarse
     * location by target SDK in the same way as the scan error handler.
     */
    private void load_Permissions() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
        permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        permissionsRequester.checkAndRequest(permissionList);
    }

    /**
     * 根据Properties解析出charactType
     * @param type_int
     * @return
     */
    private  String get_charact_type(int type_int){
        // Starts empty, so a properties value with none of the six listed flags returns "" and
        // flags outside the table are ignored.
        String Type = "";
        int properties[] = {BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE};
        String properties_Meaning[] = {"WRITE",
                "INDICATE",
                "NOTIFY",
                "READ",
                "SIGNED_WRITE",
                "WRITE_NO_RESPONSE"};
        // The flags are joined in table order, not bit order. Example: READ|WRITE|NOTIFY
        // (0x02|0x08|0x10 = 0x1A) gives "WRITE|NOTIFY|READ".
        for(int i = 0;i < properties.length ;i++){
            if((type_int & properties[i]) != 0){
                Type = Type.isEmpty() ? properties_Meaning[i] : Type + "|" + properties_Meaning[i];
            }
        }
        return Type;
    }


    /**
     * Only updates the label; connecting is a separate step done through the connect button.
     */
    private void choose_device_click(){
        //设备列表选择了一个项目
        tv_choose_device.setText(choose_device.getName() + " - " + choose_device.getAddress());
    }
    /**
     * Each call inflates a fresh popup view and dialog, and the PopUp_scan_result field is
     * replaced so that later scans update the placeholder inside the popup that is showing now.
     */
    private void pop_up_scanwindow(){
        //初始化View
        LayoutInflater m_LayoutInflater =  (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        PopUp_scan_result = m_LayoutInflater.inflate(
                R.layout.scan_result_popwindow,
                findViewById(R.id.scan_popup_result_lv));
        ListView myListView = PopUp_scan_result.findViewById(R.id.scan_popup_result_lv);
        myListView.setAdapter(listAdapter);
        //弹出对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Theme_AlertDialog_Base);
        builder.setView(PopUp_scan_result);
        final AlertDialog dialog = builder.create();
        dialog.show();
        //连接设备，选择设备回调
        myListView.setOnItemClickListener((parent, view, position, id) -> {
            // Reads devList by the clicked position, which depends on the adapter having been
            // built over devList; the selection is stored and the dialog is closed.
            choose_device = devList.get(position);
            choose_device_click();
            dialog.dismiss();
        });
    }
    /**
     * Connects choose_device with a 10 s connect timeout, a 1 s per-request timeout and no
     * automatic reconnect, and replaces the connection field with the new Connection.
     */
    private void connection_ble_click(){
        ConnectionConfiguration config = new ConnectionConfiguration();
        config.setConnectTimeoutMillis(10000);//建立连接的超时时间
        config.setRequestTimeoutMillis(1000);//请求超时时间
        config.setAutoReconnect(false);//断开连接，是否自动重连

        connection = EasyBLE.getInstance().connect(choose_device, config);
        // This raw GATT callback only logs the bytes of each characteristic write; success
        // reporting to the user happens in onCharacteristicWrite below.
        connection.setBluetoothGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic
                    characteristic, int status){
                Log.d("EasyBLE", "原始写入数据：" + StringUtils.toHex(characteristic.getValue()));
            }
        });
    }

    /**
     * Binds the views, sets up the WebView and its JavaScript bridge, and wires every button; the
     * scan popup view and the list adapter are created here as well.
     */
    private void initViews(){
        tv_choose_device = findViewById(R.id.tv_choose_device);
        tv_connect_device = findViewById(R.id.tv_connect_device);
        tv_logger = findViewById(R.id.tv_logger);
        tv_device_result = findViewById(R.id.tv_device_result);
        tv_logger.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_service_uuid = findViewById(R.id.tv_service_uuid);
        tv_character_uuid = findViewById(R.id.tv_character_uuid);
        tv_character_uuid_type = findViewById(R.id.tv_character_uuid_type);
        wb_wbview = findViewById(R.id.wb_wbview);
        WebSettings mWebSettings = wb_wbview.getSettings();
        wb_wbview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebSettings.setAppCacheEnabled(true);//开启H5(APPCache)缓存功能
        mWebSettings.setDatabaseEnabled(true);//开启 database storage API 功能
        mWebSettings.setJavaScriptEnabled(true);//是否允许执行js代码
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不缓存，只从网络获取数据
        mWebSettings.setDomStorageEnabled(true);// 开启 DOM storage API 功能
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持js打开新窗口
        // The client is installed before the first loadUrl, so appPage is already set by the time
        // the first page can call the bridge.
        wb_wbview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Worked out again on every page start: it becomes true only for URLs under the
                // two fixed prefixes and false for any other page, and each bridge method checks
                // it.
                appPage = url.startsWith("https://app.example/") || url.startsWith("https://dev.app.example/");
            }
        });

        //注册供js调用的Android对象
        wb_wbview.addJavascriptInterface(new WebView_interface(), "Branolix");
        //下面代码是开启debug模式 使用chrome://inspect可进行调试
        WebView.setWebContentsDebuggingEnabled(true);
        // Loads the starting page; its JavaScript functions receive every status, error, scan and
        // data callback this activity sends.
        wb_wbview.loadUrl("https://app.example/appSleep/login.html");

        findViewById(R.id.bt_read_version).setOnClickListener(new View.OnClickListener(){
            //读取版本号
            @Override
            public void onClick(View v) {
                web_read_charact() ;
            }
        });


        findViewById(R.id.bt_load_bd).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                wb_wbview.loadUrl("https://www.baidu.com");
            }
        });

        findViewById(R.id.bt_js_carry).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Sends a fixed test string into the page function toAndroidCallWithParam through
                // a javascript: URL.
                String myData = "AAAAAAAAAAAAAAAAAAAAAAAAA";
                wb_wbview.loadUrl("javascript:toAndroidCallWithParam" + "('"+myData+"')");

            }
        });
        findViewById(R.id.bt_load_url).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                wb_wbview.loadUrl("https://dev.app.example/appSleep/mydevice.html");
            }
        });

        findViewById(R.id.bt_open_notification).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setNotification();
            }
        });

        findViewById(R.id.bt_open_indication).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setIndication();
            }
        });
        
        findViewById(R.id.bt_send_text).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                writeCharacteristic();
            }
        });






        // Each click shows one characteristic and moves the cursor on, walking every
        // characteristic of every service in turn and wrapping back to the start.
        findViewById(R.id.bt_change_service).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (services == null || services.isEmpty()) return;
                // Skips services that have no characteristics, stopping after at most
                // services.size() steps so that a list with no characteristics at all cannot loop
                // forever; the check after the loop then returns.
                for (int i = 0; i < services.size() && services.get(serviceID).getCharacteristics().isEmpty(); i++) {
                    serviceID = (serviceID + 1) % services.size();//跳过没有特征的服务
                }
                if (services.get(serviceID).getCharacteristics().isEmpty()) return;
                current_service = services.get(serviceID);
                // Example with three services having 2, 0 and 1 characteristics: clicks show (0,0)
                // then (0,1), after which the cursor wraps to service 1; the next click skips
                // service 1, shows (2,0) and wraps serviceID back to 0.
                current_charact = current_service.getCharacteristics().get(CharactID);
                tv_service_uuid.setText(current_service.getUuid().toString());
                tv_character_uuid.setText(current_charact.getUuid().toString());
                tv_character_uuid_type.setText("Character_UUID : " + get_charact_type(current_charact.getProperties()));
                // Advances after display, so the labels always show the characteristic that the
                // notify, indicate and write buttons will use.
                CharactID ++;
                if(CharactID == current_service.getCharacteristics().size()){
                    CharactID = 0;
                    serviceID ++ ;
                }
                if(serviceID == services.size()){
                    serviceID = 0;
                }
            }
        });

        findViewById(R.id.bt_connect).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Connecting needs a device picked from the popup; without one the click does
                // nothing.
                if(choose_device != null){
                    connection_ble_click();
                }
            }
        });

        findViewById(R.id.bt_connect_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_connect_device.setText(" ------- ");
                EasyBLE.getInstance().releaseConnection(choose_device);
            }
        });

        findViewById(R.id.bt_connect_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_choose_device.setText(" ------- ");
                tv_connect_device.setText(" ------- ");
            }
        });


        // Inflated once here so that doStartScan and onScanResult have a popup view to reach even
        // before the popup has ever been opened.
        LayoutInflater m_LayoutInflater =  (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        PopUp_scan_result = m_LayoutInflater.inflate(R.layout.scan_result_popwindow,findViewById(R.id.scan_popup_result_lv));
        findViewById(R.id.bt_scan).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                doStartScan();
                pop_up_scanwindow();
            }
        });

        // Created last; the listeners above only use it when clicked, after initViews has
        // finished.
        listAdapter = new ListAdapter(this, devList);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases EasyBLE's connections and scanner before System.exit ends the whole process.
        EasyBLE.getInstance().release();
        System.exit(0);

    }
    /**
     * 连接失败事件
     * @param device 连接对象
     * @param failType 失败事件
     */
    @Override
    public void onConnectFailed(@NonNull Device device, int failType) {
        // Maps failure types to page status codes: connection or discovery failure sends 400 and a
        // timeout sends 500; any other type sends nothing.
        switch (failType){
            case Connection.CONNECT_FAIL_TYPE_CONNECTION_FAILED:
                web_conn_status(400);
                break;
            case Connection.CONNECT_FAIL_TYPE_SERVICE_DISCOVERY_FAILED:
                web_conn_status(400);
                break;
            case Connection.CONNECT_FAIL_TYPE_CONNECT_TIMEOUT:
                web_conn_status(500);
                break;
        }
    }

    /**
     * 连接状态改变事件
     * @param device 连接对象
     */
    @Override
    @Observe
    @RunOn(ThreadMode.MAIN)
    @Tag("onConnectionStateChanged")
    public void onConnectionStateChanged(@NonNull Device device) {

        // Runs on the main thread because of the RunOn annotation, which is why the labels can be
        // set here directly.
        Log.d("EasyBLE", "主线程：" + (Looper.getMainLooper() == Looper.myLooper()) + ", 连接状态："
                + device.getConnectionState());
        //更新设备连接状态
        switch (device.getConnectionState()) {
            // Each state sends its own status code to the page: 201 reconnect scan, 200
            // connecting, 300 disconnected, and 100 once the matched write/notify service is found
            // after discovery.
            case SCANNING_FOR_RECONNECTION:
                web_conn_status(201);
                break;
            case CONNECTING:
                // 正在连接
                tv_connect_device.setText(device.getName() + "-" + device.getAddress());
                connection_device = device;
                web_conn_status(200);
                break;
            case DISCONNECTED:
                tv_connect_device.setText("------------ 连接已断开");
                web_conn_status(300);
                break;
            case SERVICE_DISCOVERED:
                // 服务发现完成
                tv_logger.append(Html.fromHtml("<br>------------------------<br>"));
                // Replaces the browsing source and resets both cursors, so the change-service
                // button starts again at the first characteristic of the new device.
                services = connection.getGatt().getServices();
                serviceID = 0;
                CharactID = 0;

                for (BluetoothGattService service : services) {
                    String Service_UUID = service.getUuid().toString() + "<br>";
                    tv_logger.append(Html.fromHtml("Service UUID<br>" + Service_UUID));
                    //动态发现设备service保存
                    if((service.getUuid().toString()).contains("a00a")){
                        // A substring match, so the last service whose UUID text contains the
                        // fragment wins, and status 100 is sent once for each match.
                        OK_write_and_noti_service = service;
                        AddLogger("js search service OK_write_and_noti_service: "+OK_write_and_noti_service.getUuid().toString());
                        web_conn_status(100);
                    }

                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        String Character_Type = get_charact_type(characteristic.getProperties());
                        String Character_UUID = "- - - " + characteristic.getUuid().toString() + "<br>";
                        tv_logger.append(Html.fromHtml("---- Characteristic UUID  Type: " + Character_Type + " <br>" + Character_UUID));
                    }
                    tv_logger.append(Html.fromHtml("- - - - - - - - - - - - - - -<br>"));
                }
                // This local, fetched from EasyBLE for the device that reported the state, shadows
                // the connection field inside this case only.
                Connection connection = EasyBLE.getInstance().getConnection(device);
                // 修改MTU
                RequestBuilderFactory factory = new RequestBuilderFactory();
                // Asks to raise the MTU to 512 right after discovery; the write paths later size
                // their packets from connection.getMtu().
                RequestBuilder<MtuChangeCallback> builder = factory.getChangeMtuBuilder(512);
                Request request = builder.setCallback(
                        new MtuChangeCallback() {
                            @Override
                            public void onMtuChanged(@NonNull Request request, int mtu) {
                                Log.d("EasyBLE", "MTU修改成功，新值：" + mtu);
                            }
                            @Override
                            public void onRequestFailed(@NonNull Request request, int failType,
                                                        int gattStatus, @Nullable Object value) {
                            }
                        }
                ).build();
                connection.execute(request);
                break;
        }
    }

    /**
     * 收到设备发来的数据
     * @param device 发送数据的设备
     * @param service 服务UUID
     * @param characteristic 服务下某个特征的UUID
     * @param value 通知值
     */
    @Override
    public void onCharacteristicChanged(@NonNull Device device, @NonNull UUID service, @NonNull UUID characteristic, @NonNull byte[] value) {
        // Posted to the UI thread because it touches the log view and the WebView.
        runOnUiThread(new Runnable() {
            public void run() {
                AddLogger(" 设备主动发送来的："
                        + StringUtils.toHex(value, " "));
                Log.d("EasyBLE", "主线程：" + (Looper.getMainLooper() == Looper.myLooper()) +
                        ", 收到设备主动发送来的数据："+StringUtils.toHex(value, " "));
                // The hex text holds only hex digits and spaces, so it can go into the
                // single-quoted JavaScript argument without escaping.
                wb_wbview.loadUrl("javascript:Ble_Data_return('"+
                        StringUtils.toHex(value, " ")+"')");
            }
        });
    }
    /**
     * Needs a characteristic picked with the change-service button and a connection to exist.
     */
    private void setNotification() {//如果已经开启，则关闭，否则就开启。
        if (current_charact == null) return;

        UUID serviceUUID = current_service.getUuid();
        UUID characteristicUUID = current_charact.getUuid();
        // Reads the current state from the connection and asks for the opposite, so each click
        // flips notification on or off.
        boolean enabled = connection.isNotificationEnabled(serviceUUID, characteristicUUID);
        RequestBuilderFactory factory = new RequestBuilderFactory();
        RequestBuilder<NotificationChangeCallback> builder = factory.getSetNotificationBuilder(serviceUUID,
                current_charact.getUuid(), !enabled);

        builder.build().execute(connection);
    }
    /**
     * Works like setNotification, but on the indication setting of the same picked characteristic.
     */
    private void setIndication() {//如果已经开启，则关闭，否则就开启。
        if (current_charact == null) return;
        UUID serviceUUID = current_service.getUuid();
        UUID characteristicUUID = current_charact.getUuid();
        boolean enabled = connection.isIndicationEnabled(serviceUUID, characteristicUUID);
        RequestBuilderFactory factory = new RequestBuilderFactory();
        RequestBuilder<IndicationChangeCallback> builder = factory.getSetIndicationBuilder(serviceUUID,
                current_charact.getUuid(), !enabled);

        builder.build().execute(connection);
    }

    /**
     * 成功启用或禁用Notification
     * @param request 请求
     * @param enabled 是否启用
     */
    @Override
    @Observe
    public void onNotificationChanged(@NonNull Request request, boolean enabled) {
        Log.d("EasyBLE", "主线程：" + (Looper.getMainLooper() == Looper.myLooper()) + ", 通知/Indication："
                + (enabled ? "开启" : "关闭"));
    }

    /**
     * 成功启用或禁用Indication
     * @param request 请求
     * @param enabled 是否启用
     */
    @Override
    public void onIndicationChanged(@NonNull Request request, boolean enabled) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Main", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scanning is stopped only when the library is initialized, so pausing before EasyBLE is
        // set up calls nothing on it.
        if (EasyBLE.getInstance().isInitialized()) {
            EasyBLE.getInstance().stopScan();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuScan) {
            doStartScan();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the permission requester that load_Permissions and the scan error handler use; its
     * result callback does nothing.
     */
    private void checkPermissions() {
        permissionsRequester = new PermissionsRequester2(this);
        permissionsRequester.setCallback(permissions -> {
        });
    }

    /**
     * Clears old results and shows the placeholders again, then picks the scanner type from the
     * radio buttons, falling back to LEGACY when neither classic nor LE is checked.
     */
    private void doStartScan() {
        listAdapter.clear();
        binding.layoutEmpty.setVisibility(View.VISIBLE);
        PopUp_scan_result.findViewById(R.id.layoutEmpty).setVisibility(View.VISIBLE);
        if(binding.rbClassic.isChecked()){
            EasyBLE.getInstance().scanConfiguration.setScannerType(ScannerType.CLASSIC);
        } else if(binding.rbLe.isChecked()) {
            EasyBLE.getInstance().scanConfiguration.setScannerType(ScannerType.LE);
        } else {
            EasyBLE.getInstance().scanConfiguration.setScannerType(ScannerType.LEGACY);
        }
        // Stops any scan in progress first, so the scan that starts next uses the scanner type
        // chosen above.
        EasyBLE.getInstance().stopScanQuietly();
        EasyBLE.getInstance().startScan();
    }

    /**
     * 成功写入的数据块
     * @param request 请求
     * @param value 已成功被写入的数据
     */
    @Override
    public void onCharacteristicWrite(@NonNull final Request request, @NonNull byte[] value) {
        // Logs every successful write, from both the button write and the page write.
        Log.d("EasyBLE", "主线程：" + (Looper.getMainLooper() == Looper.myLooper()) + ", 成功写入："
                + StringUtils.toHex(value, " "));
        // Both write paths set this tag, so in practice both show up in the on-screen log.
        if ("single_write_test".equals(request.getTag())) {
            AddLogger("设备成功写入："
                    + StringUtils.toHex(value, " "));
        }

    }

    /**
     * 写入特征
     */
    private void writeCharacteristic() {
        // Writes a fixed hex payload to the characteristic picked by the change-service button.
        Log.d("EasyBLE", "开始写入");
        if (current_charact == null) return;
        String value = "EE2A00";
        // The fixed string is turned into bytes two hex characters at a time by hexStringToBytes.
        byte[] bytes = hexStringToBytes(value);
        UUID serviceUUID = current_service.getUuid();
        UUID characteristicUUID = current_charact.getUuid();
        RequestBuilderFactory factory = new RequestBuilderFactory();
        WriteCharacteristicBuilder builder = factory.getWriteCharacteristicBuilder(serviceUUID,
                characteristicUUID, bytes);
        builder.setTag("single_write_test");
        // Packets are MTU minus 3 bytes (the ATT header), so an MTU of 512 gives 509-byte packets
        // and the default 23 gives 20. Writes without response are used when the characteristic
        // supports them, with 5 ms between packets and 10 ms between requests.
        builder.setWriteOptions(new WriteOptions.Builder()
                .setPackageSize(connection.getMtu() - 3)
                .setPackageWriteDelayMillis(5)
                .setRequestWriteDelayMillis(10)
                .setWaitWriteResult(true)
                .setWriteType(connection.hasProperty(serviceUUID, characteristicUUID,
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) ?
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                .build());
        builder.build().execute(connection);
    }



    /**
     * 用户界面列表适配器
     */
    private static class ListAdapter extends BaseListAdapter<Device> {
        /**
         * Time of the last RSSI refresh for each address, used to allow at most one refresh every
         * 2 s per device.
         */
        private final HashMap<String, Long> updateTimeMap = new HashMap<>();
        /**
         * Maps a device address to the RSSI label of the row that currently shows it, so RSSI
         * changes can update that row without a full rebind.
         */
        private final HashMap<String, TextView> rssiViews = new HashMap<>();

        ListAdapter(Context context, List<Device> dataList) {
            super(context, dataList);
        }

        @Override
        protected BaseViewHolder<Device> createViewHolder(int viewType) {
            // Each holder keeps the three labels found in createView and fills them in onBind.
            return new BaseViewHolder<Device>() {
                TextView tvName;
                TextView tvAddr;
                TextView tvRssi;

                @Override
                public void onBind(Device item, int position) {
                    rssiViews.values().remove(tvRssi);//复用的行不再属于原来的设备
                    rssiViews.put(item.getAddress(), tvRssi);
                    // A device with an empty name is shown as "N/A".
                    tvName.setText(item.getName().isEmpty() ? "N/A" : item.getName());
                    tvAddr.setText(item.getAddress());
                    tvRssi.setText(item.getRssi() + "");
                }

                @Override
                public View createView() {
                    View view = View.inflate(context, R.layout.item_scan, null);
                    tvName = view.findViewById(R.id.tvName);
                    tvAddr = view.findViewById(R.id.tvAddr);
                    tvRssi = view.findViewById(R.id.tvRssi);
                    return view;
                }
            };
        }

        /**
         * Empties the adapter's list and redraws the list at once, so the popup is blank when a
         * new scan starts.
         */
        void clear() {
            getItems().clear();
            notifyDataSetChanged();
        }

        /**
         * Adds a device the first time it is seen. For a device already listed, only its RSSI is
         * refreshed, at most once every 2 s.
         */
        void add(Device device) {
            Device dev = null;
            // Devices are matched with equals; the first match is the entry that gets updated.
            for (final Device item : getItems()) {
                if (item.equals(device)) {
                    dev = item;
                    break;
                }
            }
            // A new device gets its refresh time set now, so its first RSSI change can show no
            // sooner than 2 s later.
            if (dev == null) {
                updateTimeMap.put(device.getAddress(), System.currentTimeMillis());
                getItems().add(device);
                notifyDataSetChanged();
            } else {
                Long updateTime = updateTimeMap.get(device.getAddress());
                // Example: a repeat result 1500 ms after the last refresh is ignored; one at 2100
                // ms updates the time and, if the RSSI differs, the label.
                if (updateTime == null || (System.currentTimeMillis() - updateTime) > 2000) {
                    updateTimeMap.put(device.getAddress(), System.currentTimeMillis());
                    if (dev.getRssi() != device.getRssi()) {
                        dev.setRssi(device.getRssi());
                        TextView tvRssi = rssiViews.get(device.getAddress());
                        if (tvRssi != null) {
                            tvRssi.setText(device.getRssi() + "");
                            tvRssi.setTextColor(Color.BLACK);
                            // The changed value is shown in black for 800 ms and then goes back to
                            // grey.
                            tvRssi.postDelayed(() -> tvRssi.setTextColor(0xFF909090), 800); // 恢复颜色
                        }
                    }
                }
            }
        }
    }

    /**
     * JavaScript methods exposed to the page; each returns at once unless the current page is one
     * of the allowed pages. Calls arrive on a WebView background thread, so the methods that touch
     * views or devList post their work to the UI thread.
     */
    public class WebView_interface{

        @JavascriptInterface
        public void addLogger(String logger_debug){
                // AddLogger posts to the UI thread itself, so no extra posting is needed here.
                if (!appPage) return;
                AddLogger(logger_debug);
        }
        @JavascriptInterface
        public void StartScan(){
            if (!appPage) return;
            runOnUiThread(new Runnable() {
                public void run() {
                    doStartScan();
                }
            });

        }

        @JavascriptInterface
        public void Conn_Device(String mac){
            if (!appPage) return;
            runOnUiThread(new Runnable() {//devList只在主线程上读写
                public void run() {
                    // 999 serves as the "not found" marker; the loop keeps the last device whose
                    // address equals mac.
                    int device_select = 999;
                    for(int i = 0 ;i < devList.size() ;i ++ ){
                        Device temp_dev = devList.get(i);
                        if(mac.equals(temp_dev.getAddress()) ){
                            device_select = i;
                        }
                    }
                    // An address not in the list sends error 500 to the page; otherwise that
                    // device is chosen and a connection is started.
                    if(device_select == 999){
                        web_conn_error(500);
                    }
                    else{
                        choose_device = devList.get(device_select);
                        connection_ble_click();
                    }
                }
            });
        }

        @JavascriptInterface
        public void Close_Device(String mac){
            if (!appPage) return;
            runOnUiThread(new Runnable() {
                public void run() {
                    tv_connect_device.setText(" ------- ");
                    // Releases the connection of the device chosen most recently, either from the
                    // popup or through Conn_Device.
                    EasyBLE.getInstance().releaseConnection(choose_device);
                }
            });
        }

        @JavascriptInterface
        public void Send_device(String data){
            if (!appPage) return;
            // Forwards the page's hex string to web_write_data, which parses it and writes it to
            // the matched write characteristic.
            web_write_data(data);
        }
        @JavascriptInterface
        public void StopScan(){
            if (!appPage) return;
            runOnUiThread(new Runnable() {
                public void run() {
                    Stop_scan();
                }
            });
        }
        @JavascriptInterface
        public void Open_Device_notification(String uuid){
            if (!appPage) return;
            // Toggles notification on the matched notify characteristic of the service found at
            // discovery.
            web_openNoti();
        }
        @JavascriptInterface
        public void Read_software_version(String uuid){
            if (!appPage) return;
           web_read_charact();
        }
    }

    // 转义后放入js单引号字符串中
    private static String escapeJs(String str){
        // Backslashes are escaped first, because doing it later would double the backslashes added
        // for quotes and line breaks. Example: a'b becomes a\'b.
        return str.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Sends a read value to the page as "<hex>:version" through the sleep_app_version JavaScript
     * function.
     */
    private void sleep_app_version(String str){
            runOnUiThread(new Runnable() {
                public void run() {
                    wb_wbview.loadUrl("javascript:sleep_app_version('"+ str +":version')");
                }
            });
    }

    /**
     * Example: web_conn_status(200) runs sleep_app_status('200:Status') in the page; it is posted
     * so it can be called from any thread.
     */
    private void web_conn_status(int Status){
        runOnUiThread(new Runnable() {
            public void run() {
                wb_wbview.loadUrl("javascript:sleep_app_status('"+ Status +":Status')");
            }
        });
    }
    /**
     * Sends "<code>:Error" to the page function sleep_app_error, posted to the UI thread like the
     * status helper.
     */
    private void web_conn_error(int Error){
        runOnUiThread(new Runnable() {
            public void run() {
                wb_wbview.loadUrl("javascript:sleep_app_error('"+ Error +":Error')");
            }
        });
    }
    /**
     * Reads one characteristic of a fixed service found by UUID fragment and passes the value to
     * the page; it does nothing before discovery or when either fragment is not found.
     */
    private void web_read_charact(){
        BluetoothGattService current_read_charact_service = null;
        if (services == null) return;
        //SYSTEM INFO
        for ( BluetoothGattService service : services) {
            // The loop does not break, so the last service whose UUID text contains the fragment
            // is used.
            if ((service.getUuid().toString()).contains("180a")) {
                current_read_charact_service = service;
            }
        }
        if (current_read_charact_service == null) return;
        UUID serviceUUID = current_read_charact_service.getUuid();
        List<BluetoothGattCharacteristic> current_read_charact = current_read_charact_service.getCharacteristics();
        BluetoothGattCharacteristic charact = null;
        // Likewise, the last characteristic whose UUID text contains the fragment is the one read.
        for(int i = 0 ;i < current_read_charact.size() ;i++) {
            if((current_read_charact.get(i).getUuid().toString()).contains("2a28")){
                charact = current_read_charact.get(i);
                Ok_noti_charact = charact;
            }
        }
        if (charact == null) return;

        RequestBuilder<ReadCharacteristicCallback> builder = new RequestBuilderFactory().getReadCharacteristicBuilder(serviceUUID,
                charact.getUuid());
        builder.setTag(serviceUUID.toString());
        // The highest int priority, so this read is asked to go ahead of other queued requests on
        // the connection.
        builder.setPriority(Integer.MAX_VALUE);
        builder.setCallback(new ReadCharacteristicCallback() {
            @Override
            @RunOn(ThreadMode.BACKGROUND)
            public void onCharacteristicRead(@NonNull Request request, @NonNull byte[] value) {
                // The RunOn annotation delivers this callback on a background thread; AddLogger
                // and sleep_app_version both post to the UI thread, so the view and WebView are
                // updated there.
                Log.d("EasyBLE", "主线程：" + (Looper.getMainLooper() == Looper.myLooper()) + ", 读取到特征值："
                        + StringUtils.toHex(value, " "));
                AddLogger("读取到特征值："
                        + StringUtils.toHex(value, " "));
                sleep_app_version(StringUtils.toHex(value, " "));
            }

            @Override
            public void onRequestFailed(@NonNull Request request, int failType, @Nullable Object value) {

            }

            @Override
            public void onRequestFailed(@NonNull Request request, int failType, int gattStatus, @Nullable Object value) {

            }
        });
        // Runs on the connection field, which belongs to the last device connected from this
        // screen.
        builder.build().execute(connection);
    }



    private void Stop_scan(){
        EasyBLE.getInstance().stopScan();
    }
    /**
     * Needs the matched service from discovery; it finds the characteristic by UUID fragment,
     * keeping the last match, and flips its notification state.
     */
    private void web_openNoti(){
        if (OK_write_and_noti_service == null) return;
        UUID write_and_noti_serviceUUID = OK_write_and_noti_service.getUuid();
        List<BluetoothGattCharacteristic> current_OK_write_noti_charact = OK_write_and_noti_service.getCharacteristics();
        BluetoothGattCharacteristic charact = null;
        for(int i = 0 ;i < current_OK_write_noti_charact.size() ;i++) {
            if((current_OK_write_noti_charact.get(i).getUuid().toString()).contains("b003")){
                charact = current_OK_write_noti_charact.get(i);
                Ok_noti_charact = charact;
                AddLogger("js Open Noticharact: "+Ok_noti_charact.getUuid().toString());
            }
        }
        if (charact == null) return;
        // Like setNotification, it asks for the opposite of the current state, so calling it twice
        // turns notification off again.
        boolean enabled = connection.isNotificationEnabled(write_and_noti_serviceUUID, charact.getUuid());
        RequestBuilderFactory factory = new RequestBuilderFactory();
        RequestBuilder<NotificationChangeCallback> builder = factory.getSetNotificationBuilder(write_and_noti_serviceUUID,
                charact.getUuid(), !enabled);
        builder.build().execute(connection);
    }



    /**
     * 写入特征 ->  web参数
     */
    private void web_write_data(String data) {
        // Parses the page's hex string and writes it to the matched service's write
        // characteristic, with the same packet options as writeCharacteristic.
        Log.d("EasyBLE", "开始写入");
        // Parsed before the service check, so a bad hex pair throws NumberFormatException even
        // when no device is connected.
        byte[] bytes = hexStringToBytes(data);
        if (OK_write_and_noti_service == null) return;
        UUID write_and_noti_serviceUUID = OK_write_and_noti_service.getUuid();
        List<BluetoothGattCharacteristic> current_OK_write_noti_charact = OK_write_and_noti_service.getCharacteristics();
        BluetoothGattCharacteristic charact = null;
        for(int i = 0 ;i < current_OK_write_noti_charact.size() ;i++) {
            // The last characteristic whose UUID text contains the fragment is the one written.
            if((current_OK_write_noti_charact.get(i).getUuid().toString()).contains("b002")){
                charact = current_OK_write_noti_charact.get(i);
                Ok_noti_charact = charact;
                AddLogger("js Open Noticharact: "+Ok_noti_charact.getUuid().toString());
            }
        }

        if (charact == null) return;
        RequestBuilderFactory factory = new RequestBuilderFactory();
        WriteCharacteristicBuilder builder = factory.getWriteCharacteristicBuilder(write_and_noti_serviceUUID,
                charact.getUuid(), bytes);
        builder.setTag("single_write_test");
        // Packet size comes from the MTU of the current connection, which grows after the MTU
        // request made at discovery succeeds.
        builder.setWriteOptions(new WriteOptions.Builder()
                .setPackageSize(connection.getMtu() - 3)
                .setPackageWriteDelayMillis(5)
                .setRequestWriteDelayMillis(10)
                .setWaitWriteResult(true)
                .setWriteType(connection.hasProperty(write_and_noti_serviceUUID, charact.getUuid(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) ?
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                .build());
        builder.build().execute(connection);
    }
    @Override
    public Class<ActivityScanBinding> getViewBindingClass() {
        return ActivityScanBinding.class;
    }


    /**
     * Turns each pair of hex characters into one byte. Example: "0A1B" gives {0x0A, 0x1B}. An odd
     * trailing character is dropped ("ABC" gives {0xAB}), and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] hexStringToBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            String hexByte = hexString.substring(i * 2, i * 2 + 2);
            // Parsing each pair as an int and casting keeps the low 8 bits, so "FF" becomes the
            // byte -1.
            bytes[i] = (byte) Integer.parseInt(hexByte, 16);
        }
        return bytes;
    }

    /**
     * Inverse of hexStringToBytes, in upper case with no separators. Example: {0x0A, (byte) 0xFF}
     * gives "0AFF".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Formatter treats a negative Byte as unsigned by adding 256, so -1 prints as "FF" and
            // not as a sign-extended value.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
    // 召唤 AddLogger 的方法，实现时间+换行+我想写的内容+横线+换行
    public void AddLogger(String Content_text) {
        //Content_text 是内容
        Date currentTime = new Date();		//赋值
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		//设定格式
        // The time is taken at call time, but the text is added on the UI thread, so this can be
        // called from library and JavaScript background threads.
        runOnUiThread(new Runnable() {
            public void run() {
                String date_logger = formatter.format(currentTime) + "<br>";
                String content_logger = Content_text + "<br>";
                tv_logger.append(Html.fromHtml(date_logger + content_logger +
                        " - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -<br>"));
            }
        });
    }
}

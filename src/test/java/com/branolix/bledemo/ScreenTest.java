/*
 * Starts the app through its launcher intent under Robolectric and checks the scan screen, the
 * page controls and two bindings. DeviceTest also uses its launch and requestedPermissions
 * helpers. Each test releases EasyBLE afterwards, so the singleton's observers and connections do
 * not carry into the next test.
 */
package com.branolix.bledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.wandersnail.ble.EasyBLE;

import com.symerel.bledemo.databinding.SendFileActivityBinding;
import com.symerel.bledemo.databinding.ToolbarIndeterminateProgressBinding;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Jobs 1, 12 and 13: the launch, the page controls and the given bindings. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Starts the app the way a launcher does: the manifest's MAIN/LAUNCHER activity, found through the
     * PackageManager. Never destroy it: ScanActivity.onDestroy ends the process.
     */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        // asSubclass fails when the launcher class is not an Activity, which stops the test before
        // any screen is built.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so onCreate's page load and
        // permission request are done when this returns.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The permissions of the activity's latest request, or null where it asked for none. */
    static List<String> requestedPermissions(Activity activity) {
        // getNextStartedActivityForResult removes the request it returns. DeviceTest relies on
        // this to discard the launch's request before asking for a new one.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        return request == null ? null : Arrays.asList(
                request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    }

    @After
    public void releaseEasyBle() {
        EasyBLE.getInstance().release();
    }

    @Test
    public void launcherStartsTheScanScreenWithItsPage() throws Exception {
        Activity activity = launch().get();
        assertTrue(activity instanceof ScanActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_scan).getVisibility());
        WebView page = activity.findViewById(R.id.wb_wbview);
        assertEquals("https://app.example/appSleep/login.html", shadowOf(page).getLastLoadedUrl());
        // The bridge is registered under the name Branolix, the name DeviceTest uses to reach
        // ScanActivity.WebView_interface.
        assertNotNull(shadowOf(page).getJavascriptInterface("Branolix"));
        // Launch asks for scan, connect and fine location in one request, in that order.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION), requestedPermissions(activity));
    }

    @Test
    public void pageControlsDriveTheWebView() throws Exception {
        Activity activity = launch().get();
        WebView page = activity.findViewById(R.id.wb_wbview);
        ScanActivity.WebView_interface bridge = (ScanActivity.WebView_interface) shadowOf(page).getJavascriptInterface("Branolix");
        TextView logger = activity.findViewById(R.id.tv_logger);
        activity.findViewById(R.id.bt_load_bd).performClick();
        assertEquals("https://www.baidu.com", shadowOf(page).getLastLoadedUrl());
        // The shadow WebView loads nothing, so the page start is reported by hand. The logger call
        // from that site must then leave the log unchanged, as the last assertion checks.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://www.baidu.com", null);
        bridge.addLogger("from another site");
        activity.findViewById(R.id.bt_load_url).performClick();
        assertEquals("https://dev.app.example/appSleep/mydevice.html", shadowOf(page).getLastLoadedUrl());
        // Reporting the start of the loaded page is what lets its logger call below reach the log.
        shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        activity.findViewById(R.id.bt_js_carry).performClick();
        // bt_js_carry calls the page function through a javascript: URL with a fixed argument.
        assertEquals("javascript:toAndroidCallWithParam('AAAAAAAAAAAAAAAAAAAAAAAAA')", shadowOf(page).getLastLoadedUrl());
        bridge.addLogger("from the page");
        assertTrue(logger.getText().toString().contains("from the page"));
        assertFalse(logger.getText().toString().contains("from another site"));
    }

    @Test
    public void givenBindingsBindTheirLayoutsOrNameTheMissingView() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        SendFileActivityBinding sendFile = SendFileActivityBinding.inflate(inflater);
        assertEquals(sendFile.btnSend, sendFile.getRoot().findViewById(R.id.btnSend));
        assertNotNull(sendFile.tvState);
        // An empty LinearLayout holds none of the views, so bind stops at its first lookup. The
        // message shows that btnSelectFile is looked up first.
        NullPointerException missing = assertThrows(NullPointerException.class,
                () -> SendFileActivityBinding.bind(new LinearLayout(RuntimeEnvironment.getApplication())));
        assertEquals("Missing required view with ID: com.branolix.bledemo:id/btnSelectFile", missing.getMessage());
        assertTrue(ToolbarIndeterminateProgressBinding.inflate(inflater).getRoot() instanceof FrameLayout);
        // A null root must give NullPointerException rather than a binding that holds null.
        assertThrows(NullPointerException.class, () -> ToolbarIndeterminateProgressBinding.bind(null));
    }
}

/*
 * Checks the plugin module under Robolectric, creating it through the same registry lookup the
 * host uses. The tests cover notification channels per manufacturer, the APK install intent, the
 * permission report, settings screens, an external link and push registration. Every result goes
 * through one callback that appends to the results list, so assertions read it by index in call
 * order. Activity launches are checked by taking started intents off the shadow application's
 * queue one at a time.
 */
package com.example.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.valvavo.keloop.admin.BuildConfig;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MyBroadcastPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test and index
     * 0 is that test's first callback.
     */
    private final List<Object> results = new ArrayList<>();
    private final UniJSCallback callback = results::add;
    private MyBroadcastPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // Fails here if the registry asset does not list a module under this name; the cast needs
        // the registered class to be MyBroadcastPlugin.
        plugin = (MyBroadcastPlugin) UniAppHost.createModule(app, "MyBroadcastPlugin");
    }

    @Test
    public void initCreatesTheGroupAndTheChannelsOfTheBrand() {
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // With this manufacturer, init must create the group but add no channels.
        ShadowBuild.setManufacturer("Xiaomi");
        plugin.init();
        assertEquals("自定义通知组", notificationManager.getNotificationChannelGroup("MyGroupId").getName());
        assertTrue(notificationManager.getNotificationChannels().isEmpty());

        ShadowBuild.setManufacturer("vivo");
        plugin.init();
        // Channels made by earlier init calls stay in the shared notification manager, so the
        // counts add up.
        assertEquals(1, notificationManager.getNotificationChannels().size());
        assertChannel(notificationManager, "new_order", "新订单", "new_order");

        ShadowBuild.setManufacturer("OPPO");
        plugin.init();
        // 6 is the one channel from the previous init plus the five channels with numeric IDs that
        // this manufacturer adds.
        assertEquals(6, notificationManager.getNotificationChannels().size());
        assertChannel(notificationManager, "30644050", "骑手转单", "transfer_order");
        assertChannel(notificationManager, "30644051", "指派单", "manual_order");
        assertChannel(notificationManager, "30644052", "系统派单", "system_order");
        assertChannel(notificationManager, "30644053", "取消订单", "cancel_order");
        assertChannel(notificationManager, "30644054", "新订单", "new_order");
    }

    private void assertChannel(NotificationManager notificationManager, String id, String name, String sound) {
        NotificationChannel channel = notificationManager.getNotificationChannel(id);
        assertEquals(name, channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The sound must be an android.resource URI built from the application ID and the raw
        // resource name, e.g. .../raw/new_order.
        assertEquals(Uri.parse("android.resource://" + BuildConfig.APPLICATION_ID + "/raw/" + sound),
                channel.getSound());
        // getIdentifier returns 0 when no such raw resource exists, so this proves the sound file
        // is packaged.
        assertTrue(app.getResources().getIdentifier(sound, "raw", BuildConfig.APPLICATION_ID) != 0);
    }

    @Test
    public void installApkOpensTheInstallerForAnExistingFileOnly() throws Exception {
        plugin.installApk("", callback);
        plugin.installApk("/nonexistent/update.apk", callback);
        // An empty path and a missing file each give one error string and start nothing.
        assertEquals(Arrays.asList("filePath不能为空", "文件不存在"), results);
        assertNull(nextStarted());

        // A real temporary file passes the existence check, so the install path is taken.
        File apk = File.createTempFile("update", ".apk");
        apk.deleteOnExit();
        plugin.installApk(apk.getAbsolutePath(), callback);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A content URI under the app's file provider authority is expected, not a file URI.
        assertEquals("content", intent.getData().getScheme());
        assertEquals(BuildConfig.APPLICATION_ID + ".fileprovider", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Masking with the two flags only requires that they are set; any other flags are allowed.
        assertEquals(flags, intent.getFlags() & flags);
        assertTrue(new JSONObject(results.get(2).toString()).getBoolean("success"));

        // With checkActivities on, startActivity throws when no activity resolves the intent,
        // which drives the plugin's failure answer.
        shadowOf(app).checkActivities(true);
        plugin.installApk(apk.getAbsolutePath(), callback);
        assertEquals("安装失败", results.get(3));
    }

    @Test
    public void checkPermissionsReadsEachFromTheSystemAndAutoStartOnlyOnce() throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        plugin.checkPermissions(callback);
        // On the first check autoStart is true, and every permission reads false because nothing
        // has been granted yet.
        assertPermissions(results.get(0), true, false);

        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        plugin.checkPermissions(callback);
        // After everything is granted, each permission reads true, but autoStart is now false
        // because it is reported only once.
        assertPermissions(results.get(1), false, true);
    }

    private static void assertPermissions(Object report, boolean autoStart, boolean granted) throws Exception {
        JSONObject json = new JSONObject((String) report);
        assertEquals(autoStart, json.getBoolean("autoStart"));
        for (String name : new String[] {"notification", "batteryOptimization", "overlay", "backgroundLocation"}) {
            // The key name is passed as the assertion message, so a failure says which permission
            // was wrong.
            assertEquals(name, granted, json.getBoolean(name));
        }
    }

    @Test
    public void openPermissionSettingsOpensTheScreenForTheTypeAndBrand() {
        Uri packageUri = Uri.parse("package:" + BuildConfig.APPLICATION_ID);
        ShadowBuild.setManufacturer("Xiaomi");
        plugin.openPermissionSettings("autoStart");
        // This manufacturer's auto-start request must open its explicit security-center component.
        assertEquals(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"), nextStarted().getComponent());

        ShadowBuild.setManufacturer("Google");
        // Another manufacturer falls back to the app-details screen for this package.
        plugin.openPermissionSettings("autoStart");
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(packageUri, details.getData());

        // The overlay type opens the manage-overlay screen with the package URI.
        plugin.openPermissionSettings("overlay");
        Intent overlay = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(packageUri, overlay.getData());
    }

    @Test
    public void openZfbAuthStartsTheAlipayLinkAndCallsBackAnEmptyObject() {
        plugin.openZfbAuth(callback);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("alipays", intent.getData().getScheme());
        // The module starts from a non-activity context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("{}", results.get(0).toString());
    }

    @Test
    public void getRegistrationIdAnswersWaitUntilInitGaveOne() {
        plugin.getRegistrationID(callback);
        // Before init there is no registration ID, so the answer is a waiting message.
        assertEquals("获取中，请稍后再试", results.get(0));

        plugin.init();
        plugin.getRegistrationID(callback);
        String registrationId = (String) results.get(1);
        assertFalse(registrationId.isEmpty());
        // After init the answer is a real ID and not the waiting message, and the next call
        // returns the same ID.
        assertFalse(registrationId.equals(results.get(0)));
        plugin.getRegistrationID(callback);
        assertEquals(registrationId, results.get(2));
    }

    @Test
    public void setAliasSendsOnlyANonEmptyAlias() {
        // init must run first so that a registration ID exists to keep the alias against.
        plugin.init();
        plugin.setAlias("", callback);
        assertEquals("别名不能为空", results.get(0));
        // An empty alias is rejected and nothing is stored.
        assertFalse(pushPrefsHold(""));

        plugin.setAlias("rider-7", callback);
        assertEquals("设置别名请求已发送: rider-7", results.get(1));
        assertTrue(pushPrefsHold("rider-7"));
    }

    private boolean pushPrefsHold(String value) {
        // Matches any value in the push preferences file, whatever its key.
        return app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getAll().containsValue(value);
    }

    /**
     * Each call removes one started intent from the queue and returns null once it is empty.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}

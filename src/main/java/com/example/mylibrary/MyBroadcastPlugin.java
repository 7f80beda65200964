/*
 * Exposes native Android functions to a uni-app JavaScript page: push setup and registration ID
 * and alias calls through JPush, APK installation via a FileProvider URI, brand-specific
 * notification channel creation, a permission status report, and launchers for the matching system
 * settings screens. JS calls init first, which starts JPush and then builds channels on API 26 and
 * above. checkPermissions reads and updates a first-run flag in the app_prefs SharedPreferences
 * and keeps it in one instance field. Most settings launchers try a specific screen and fall back
 * to openAppSettings, which shows a toast if even that fails. Results go back through JS callbacks
 * as plain strings or JSON.
 */
package com.example.mylibrary;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.jpush.android.api.JPushInterface;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBroadcastPlugin extends UniModule {


    private static final String TAG = "MyBroadcastPlugin";

    /**
     * Holds the first-run result of the latest checkPermissions call; only that method writes and
     * reads it.
     */
    private boolean isFirstRunValue = false;

    /**
     * Key in the app_prefs SharedPreferences; an absent or false value means checkPermissions has
     * not yet run.
     */
    private static final String PREF_FIRST_RUN = "first_run_completed";

    /**
     * Runs on the UI thread; debug mode is set before JPush init, and channel creation uses the
     * application context, so getRegistrationID and setAlias depend on this having run first.
     */
    @UniJSMethod(uiThread = true)
    public void init() {
        // 初始化极光推送
        Log.d(TAG, "初始化mylibrary模块");
        // 声明 applicationContext (应用上下文)
        Context applicationContext = mUniSDKInstance.getContext().getApplicationContext();
        // 配置JPushInterface
        JPushInterface.setDebugMode(false); // 正式环境设置为false
        JPushInterface.init(applicationContext);
        // 触发channel重新创建
        initChannel(applicationContext);
    }

    //安装
    @JSMethod(uiThread = true)
    public void installApk(String filePath, JSCallback callback) {
        // Results come back in two shapes: a plain string for an empty path, a missing file or any
        // thrown exception, and a JSONObject with success and message once the installer screen
        // was requested. Success only means startActivity returned, not that the package was
        // installed.
        try {
            // An empty path or a missing file ends the call, calling back the message that is logged.
            if (TextUtils.isEmpty(filePath)) {
                if (callback != null) {
                    Log.d(TAG, "filePath不能为空");
                    callback.invoke("filePath不能为空");
                }
                return;
            }

            // 检查文件是否存在
            File apkFile = new File(filePath);
            if (!apkFile.exists()) {
                if (callback != null) {
                    Log.d(TAG, "文件不存在");
                    callback.invoke("文件不存在");
                }
                return;
            }

            // installApkInternal adds FLAG_ACTIVITY_NEW_TASK, which lets startActivity work even
            // when this context is not an Activity.
            Context context = mWXSDKInstance.getContext();

            // 开始安装（弹出系统安装界面）
            installApkInternal(context, apkFile);

            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("message", "安装界面已弹出");
                callback.invoke(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "installApk error: ", e);
            if (callback != null) {
                callback.invoke("安装失败");
            }
        }
    }

    /**
     * 内部安装方法（通过 FileProvider 获取 URI）
     */
    private void installApkInternal(Context context, File apkFile) {
        Log.d(TAG, "开始安装APK: " + apkFile.getAbsolutePath());

        try {
            // 创建安装 Intent
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // 设置 FLAG_ACTIVITY_NEW_TASK（非常重要）
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 使用 FileProvider 获取 URI
            Uri apkUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    apkFile
            );

            // 添加读取权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // 设置数据和类型
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            // 启动安装
            context.startActivity(intent);

            Log.d(TAG, "安装界面已弹出");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "安装失败: ", e);
            // Rethrown so the catch in installApk logs it and calls back the failure.
            throw new RuntimeException("安装失败", e);
        }
    }



    /**
     * On API 26 and above, creates one channel group and then chooses channels by lowercased
     * manufacturer: the first brand string returns with no channels, the second gets five channels
     * each with its own raw sound, the third gets one channel, and any other brand gets only the
     * group. Below API 26 nothing is created.
     */
    private void initChannel(Context applicationContext) {
        // 如果版本号在26+，在创建通知栏的时候加入通道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 定义一个通知栏管理器
            NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // 定义通道组的ID和名字
                NotificationChannelGroup group = new NotificationChannelGroup("MyGroupId", "自定义通知组");
                notificationManager.createNotificationChannelGroup(group);

                // Lowercased so the equals checks below match regardless of case; e.g. "ABC"
                // becomes "abc".
                String brandLower = Build.MANUFACTURER.toLowerCase();
                Log.d(TAG , "当前设备品牌: " + brandLower);
                Log.d(TAG, "推送" + group);
                // ===== 小米品牌不创建 =====
                if ("xiaomi".equals(brandLower)) {
                    // The group above has already been created for this brand; only the channels
                    // are skipped.
                    return;
                }

                // ===== OPPO品牌只创建OPPO对应的通道 =====
                if ("oppo".equals(brandLower)) {
                    // 设置 channelId
                    createNotificationChannel(notificationManager, "30644050", "骑手转单" , "transfer_order");
                    // Each call passes a fixed channel ID, the visible channel name and the
                    // res/raw name of that channel's sound.
                    createNotificationChannel(notificationManager, "30644051", "指派单" , "manual_order");
                    createNotificationChannel(notificationManager, "30644052", "系统派单" , "system_order");
                    createNotificationChannel(notificationManager, "30644053", "取消订单" , "cancel_order");
                    createNotificationChannel(notificationManager, "30644054", "新订单" , "new_order");
                }else if ("vivo".equals(brandLower)) {
                    // Here the channel ID and the sound resource share one name.
                    createNotificationChannel(notificationManager, "new_order", "新订单","new_order");
                }
            }
        }
    }

    // 通知通道
    private void createNotificationChannel(NotificationManager notificationManager, String channelId, String channelName , String soundName) {
        // 声明 applicationContext (应用上下文)
        Context applicationContext = mUniSDKInstance.getContext().getApplicationContext();


        // Each channel gets high importance, lights, vibration, public lockscreen visibility and a
        // sound from res/raw chosen by soundName. Uri.parse does not check that the resource
        // exists, so a missing raw file is not detected here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri soundUri = Uri.parse("android.resource://" + applicationContext.getPackageName() + "/raw/" + soundName);
            Log.d(TAG, "地址" + soundUri);
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setSound(soundUri, null);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setDescription("这是一个 " + channelName + " 的通知渠道");

            // If a channel with this ID already exists, the system only updates its name and
            // description; sound, importance and vibration from the earlier creation stay, so
            // changing them needs a new channel ID.
            notificationManager.createNotificationChannel(mChannel);
            Log.d(TAG, "创建通知渠道: " + channelId + " (" + channelName + ") 声音: " + soundName);
        }
    }

    /**
     * 获取极光推送的RegistrationID
     * @param callback UniPlugin的JS回调
     */
    @UniJSMethod(uiThread = false)
    public void getRegistrationID(UniJSCallback callback) {
        // Runs off the UI thread. JPush returns an empty ID until registration finishes, so the
        // callback gets either the ID or a retry message, both as plain strings that differ only
        // in content.
        String registrationId = JPushInterface.getRegistrationID(mUniSDKInstance.getContext().getApplicationContext());

        if (callback != null) {
            if (registrationId == null || registrationId.isEmpty()) {
                callback.invoke("获取中，请稍后再试");
            } else {
                callback.invoke(registrationId);
            }
        }
    }

    /**
     * 设置用户别名
     * @param alias 别名
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setAlias(String alias, UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();

        if (alias != null && !alias.isEmpty()) {
            // 使用当前时间戳取模作为序列号
            int sequence = (int)(System.currentTimeMillis() % 10000);
            // The callback below reports only that the request was sent; it fires at once and
            // carries no result from JPush.
            JPushInterface.setAlias(context, sequence, alias);
            if (callback != null) {
                callback.invoke("设置别名请求已发送: " + alias);
            }
        } else {
            if (callback != null) {
                callback.invoke("别名不能为空");
            }
        }
    }

    @UniJSMethod(uiThread = true)
    private boolean hasCallPhonePermission(Context context) {
        // 检查拨打电话权限
        Log.i(TAG, "调用");
        // True only when CALL_PHONE has been granted at runtime.
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }


    @UniJSMethod(uiThread = true)
    private void openPhonePermissionSettings() {
        Context context = mUniSDKInstance.getContext();

        // Opens this app's system details page where permissions can be toggled; any launch
        // failure shows a toast.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "无法跳转，请手动开启权限", Toast.LENGTH_SHORT).show();
        }
    }

    @UniJSMethod(uiThread = true)
    public void checkPermissions(final UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        // Collects five booleans and passes them to the callback as one JSON string, e.g.
        // {"notification":true,"autoStart":false,...}.
        JSONObject result = new JSONObject();



        // 获取统一的SharedPreferences实例
        SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // 检查是否首次运行
         isFirstRunValue = !prefs.getBoolean(PREF_FIRST_RUN, false);
        // Example: on the first call the key is absent, getBoolean returns false, so
        // isFirstRunValue is true and true is stored; later calls read true and report false.
        if (isFirstRunValue) {
            setFirstRunCompleted(prefs);
        }


        try {


            result.put("notification", hasNotificationPermission(context));
            Log.e(TAG, "测试" + isFirstRunValue);
            // autoStart carries the first-run flag rather than a result from any system permission
            // query.
            result.put("autoStart", isFirstRunValue);
            result.put("batteryOptimization", isIgnoringBatteryOptimizations(context));

            result.put("overlay", hasOverlayPermission(context));
            result.put("backgroundLocation", hasBackgroundLocationPermission(context));
            if (callback != null) {
                callback.invoke(result.toString());
            }
        } catch (JSONException e) {
            // Reached only if a put throws; the fallback is a fixed JSON string with an error key.
            callback.invoke("{\"error\":\"JSON构建失败\"}");
            Log.e(TAG, "JSON error: " + e.getMessage());
        }
    }

    /**
     * 标记首次运行已完成
     */
    private void setFirstRunCompleted(SharedPreferences prefs) {
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // second checkPermissions call in the same process already reads true.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_FIRST_RUN, true);
        editor.apply();
    }

    // 通知权限
    private boolean hasNotificationPermission(Context context) {
        // Below API 26, or when no manager is returned, reports true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                return manager.areNotificationsEnabled();
            }
        }
        return true;
    }

    // 电池优化
    private boolean isIgnoringBatteryOptimizations(Context context) {
        // True when the app is exempt from battery optimization; a missing PowerManager also
        // counts as true.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            return pm.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return true;
    }

    // 悬浮窗
    private boolean hasOverlayPermission(Context context) {
        // True when the app may draw over other apps.
        return Settings.canDrawOverlays(context);
    }

    // 后台定位
    private boolean hasBackgroundLocationPermission(Context context) {
        // Background location is a separate permission only from API 29, so earlier versions
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * 通用权限设置方法
     * @param permissionType 权限类型：notification(通知权限), autoStart(自启权限),
     *                       batteryOptimization(电池优化), overlay(悬浮窗权限),
     *                       backgroundLocation(后台定位)
     */
    @UniJSMethod(uiThread = true)
    public void openPermissionSettings(String permissionType) {
        Context context = mUniSDKInstance.getContext();

        // A null permissionType makes the string switch throw NullPointerException; unknown names
        // fall to the default and open the app details page, as backgroundLocation does.
        switch (permissionType) {
            case "notification":
                openNotificationSettings(context);
                break;
            case "autoStart":
                openAutoStartSettings(context);
                break;
            case "batteryOptimization":
                openBatteryOptimizationSettings(context);
                break;
            case "overlay":
                openOverlaySettings(context);
                break;
            case "backgroundLocation":
            default:
                // 后台定位及不支持的权限类型，打开应用设置
                openAppSettings(context);
                break;
        }
    }

    @UniJSMethod(uiThread = true)
    public void openZfbAuth(UniJSCallback callback) {
        // Launches the deep link as a new task and then calls back an empty JSON object at once,
        // so the callback only confirms that the launch was requested.
        Context context = mUniSDKInstance.getContext();

        // 跳转支付宝授权
        Intent zfbIntent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("alipays://platformapi/startapp?appId=YOUR_ALIPAY_APP_ID&page%3Dpages%2Fanxin-card-api%2Fanxin-card-api%3Fpid%3DYOUR_ALIPAY_PID%26invokePid%3DYOUR_ALIPAY_PID%26projectId%3DYOUR_PROJECT_ID%26jobId%3DYOUR_JOB_ID%26thirdPartAppId%3DYOUR_THIRD_PART_APP_ID%26outRegisterNo%3Dtest001%26thirdPartSchema%3Danzhuo%3A%2F%2F%3Fcom.example.admin%26startMultApp%3DYES%26appClearTop%3Dfalse")
        );
        zfbIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(zfbIntent);

        JSONObject result = new JSONObject();
        if (callback != null) {
            callback.invoke(result);
        }
    }

    // 通知设置
    private void openNotificationSettings(Context context) {
        // Both branches use the same action; API 26 and above pass the package through the
        // platform extra, older versions through app_package and app_uid extras. A failure to
        // start falls back to the app details page.
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            openAppSettings(context);
        }
    }

    // 自启设置
    private void openAutoStartSettings(Context context) {
        // Brands are tested in order and the first match sets an explicit component for that
        // vendor's startup manager. If that component is absent on the device, startActivity
        // throws and the catch opens the app details page. Unmatched brands go straight to app
        // details.
        try {
            Intent intent = new Intent();
            if (isXiaomiDevice()) {
                intent.setClassName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity");
            } else if (isHuaweiDevice()) {
                intent.setClassName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
            } else if (isOppoDevice()) {
                intent.setClassName("com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity");
            } else if (isVivoDevice()) {
                intent.setClassName("com.vivo.abe",
                        "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
            } else {
                openAppSettings(context);
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            openAppSettings(context);
        }
    }

    // 电池优化设置
    private void openBatteryOptimizationSettings(Context context) {
        // Opens the system-wide list of battery optimization exemptions, not a page for this app
        // alone; failure falls back to app details.
        try {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            openAppSettings(context);
        }
    }

    // 悬浮窗设置
    private void openOverlaySettings(Context context) {
        // The package: URI targets this app's overlay toggle; failure falls back to app details.
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            openAppSettings(context);
        }
    }



    // 应用设置
    private void openAppSettings(Context context) {
        // Last fallback for the launchers above: if even the details page cannot open, only a
        // short toast is shown and nothing is rethrown.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "无法打开设置，请手动设置", Toast.LENGTH_SHORT).show();
        }
    }

    // 设备判断方法

    private boolean isXiaomiDevice() {
        // Case-insensitive match on either of two brand strings; initChannel compares only the
        // first, so a device reporting the second skips that early return but still matches here.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ||
                "redmi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private boolean isHuaweiDevice() {
        // Both brand strings lead to the same startup-manager component.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) ||
                "honor".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private boolean isOppoDevice() {
        // Compared case-insensitively, giving the same result as the lowercased check in
        // initChannel.
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private boolean isVivoDevice() {
        // Compared case-insensitively, giving the same result as the lowercased check in
        // initChannel.
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }
}

/*
 * Builds modules for the tests and also runs as a test entry point that drives one module from
 * system properties. createModule reads the plugin registry, takes the first module entry with the
 * requested name, creates it by reflection and attaches a page instance on the given context. run
 * optionally sets the manufacturer, then invokes each call named in the calls property. It prints
 * every callback payload and started intent, and lists the notification channels at the end.
 */
package com.example.mylibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Does the uni-app runtime's part: finds the module registered in the app's
 * assets/dcloud_uniplugins.json, creates it, hands it the page instance, and calls its methods by
 * name. Left out of the plain test run; see the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    /**
     * Scans every nativePlugins group in order and returns the first match; a missing asset or key
     * throws.
     */
    static UniModule createModule(Context context, String name) throws Exception {
        JSONArray nativePlugins;
        try (InputStream in = context.getAssets().open("dcloud_uniplugins.json")) {
            nativePlugins = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("nativePlugins");
        }
        for (int i = 0; i < nativePlugins.length(); i++) {
            JSONArray plugins = nativePlugins.getJSONObject(i).getJSONArray("plugins");
            for (int j = 0; j < plugins.length(); j++) {
                JSONObject plugin = plugins.getJSONObject(j);
                // Only entries of type module count, so another kind of component with the same
                // name is skipped.
                if ("module".equals(plugin.getString("type")) && name.equals(plugin.getString("name"))) {
                    UniModule module = (UniModule) Class.forName(plugin.getString("class"))
                            .getDeclaredConstructor().newInstance();
                    // The module reads its context from this instance, so it has to be set before
                    // any method is called.
                    module.setSDKInstance(new UniSDKInstance(context));
                    return module;
                }
            }
        }
        // Reached only when no group has a matching module entry.
        throw new IllegalArgumentException("no module registered as " + name);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("brand") != null) {
            ShadowBuild.setManufacturer(System.getProperty("brand"));
        }
        UniModule module = createModule(app, "MyBroadcastPlugin");
        UniJSCallback callback = data -> System.out.println("callback: " + data);
        // The format is semicolon-separated method:argument pairs; e.g.
        // calls=init;setAlias:rider-7 calls init() and then setAlias("rider-7", callback).
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isEmpty()) {
                continue;
            }
            // A limit of 2 keeps any later colons inside the argument.
            String[] parts = call.split(":", 2);
            System.out.println("call: " + call);
            Method method = findMethod(module, parts[0]);
            if (method == null) {
                System.out.println("unknown method: " + parts[0]);
                continue;
            }
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                // Each String parameter gets the same argument text, or null when there is none;
                // every other parameter gets the printing callback.
                args[i] = method.getParameterTypes()[i] == String.class ? (parts.length > 1 ? parts[1] : null) : callback;
            }
            method.invoke(module, args);
            // Drains every intent started by this call, so each is printed under the call that
            // started it.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + intent.getAction() + " " + intent.getData() + " " + intent.getType()
                        + " " + intent.getComponent() + " flags=0x" + Integer.toHexString(intent.getFlags()));
            }
        }
        // Channels add up across calls and are listed once after all calls have run.
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("channel: " + channel.getId() + " " + channel.getName() + " " + channel.getSound());
        }
    }

    /**
     * getMethods includes inherited public methods; a match needs one of the two JavaScript-method
     * annotations. With overloads, the one found first wins.
     */
    private static Method findMethod(UniModule module, String name) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name)
                    && (method.isAnnotationPresent(UniJSMethod.class) || method.isAnnotationPresent(JSMethod.class))) {
                return method;
            }
        }
        return null;
    }
}

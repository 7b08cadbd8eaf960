/*
 * Runs the plugin's copyfile, existfile, isinstalled and isSavePermission actions under
 * Robolectric, sending each call through a PluginManager built from plugin.xml's entries. Before
 * every test, setUp builds a new activity, Cordova interface and manager. An anonymous web view
 * subclass catches each plugin result in a shared list instead of delivering it. Because send
 * clears that list, answer and assertError see only the latest call's results. The permission
 * tests depend on order: the manifest must declare storage before the action runs, and the request
 * code the shadow activity records is then passed back to the Cordova interface.
 */
package com.hu1.cordova.h1FileUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** Drives the plugin as a Cordova app does: plugin.xml's entries, a PluginManager, and cordova.exec's calls. */
@RunWith(RobolectricTestRunner.class)
public class H1FileUtilTest {

    /**
     * These two storage permissions are the ones granted to the app, and the requested-permissions
     * check expects this exact array in this order.
     */
    private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The web view override fills this list and send clears it, so it only ever holds results of
     * the most recent call.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private Activity activity;
    private CordovaInterfaceImpl cordova;
    private PluginManager pluginManager;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through its lifecycle, so the Cordova interface and the
        // plugin get a running activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        // This is a relative path, so it resolves against the working directory, and tests must
        // run from the directory that holds plugin.xml.
        try (InputStream in = new FileInputStream("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(in, "UTF-8");
            parser.parse(xml);
        }
        // Only sendPluginResult is overridden, and it keeps each result in the list rather than
        // passing it to a page.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(result);
            }
        };
        // Giving the manager the parsed entries is what lets the service name used in send resolve
        // to the plugin.
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
    }

    private void manifestAsksForStorage(boolean asks) {
        // Rewrites the package's requestedPermissions, which decides whether storage counts as
        // declared; passing false leaves an empty array.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .requestedPermissions = asks ? STORAGE : new String[0];
    }

    private void send(String action, JSONObject options) {
        results.clear();
        // The args follow exec's layout: index 0 is an empty string and index 1 is the options
        // object. The callback id is fixed because the override ignores it.
        pluginManager.exec("H1FileUtil", action, "H1FileUtil1", new JSONArray().put("").put(options).toString());
    }

    private JSONObject exec(String action, JSONObject options) throws Exception {
        send(action, options);
        return answer();
    }

    private JSONObject answer() throws Exception {
        // Each call must yield exactly one result; an empty list means the plugin is still waiting
        // on a permission answer.
        assertEquals(1, results.size());
        return new JSONObject(results.get(0).getMessage());
    }

    private void assertError(String message, JSONObject answer) throws Exception {
        // getStatus returns an int, so the enum is compared by its ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals(message, answer.getString("message"));
    }

    @Test
    public void copyfileCopiesAnAssetToDestAndReportsErrors() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        String asset = "images/android-logo-mask.png";
        File dest = new File(tmp.getRoot(), "a/b/logo.png");
        JSONObject options = new JSONObject().put("src", asset).put("dest", dest.getPath());

        // The temp root is new for each test, so this first success means the copy created the
        // missing a/b directories.
        assertEquals("Copy successfully!", exec("copyfile", options).getString("message"));
        // Writing three bytes over dest makes the second copy replace an existing file, so the
        // byte comparison below cannot pass by skipping it.
        Files.write(dest.toPath(), new byte[] { 1, 2, 3 });
        JSONObject answer = exec("copyfile", options);
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        assertEquals(1, answer.getInt("status"));
        byte[] expected;
        try (InputStream in = activity.getAssets().open(asset)) {
            // The buffer is sized from dest. Filling it fully and then reading -1 shows the asset
            // has the same length, and the array check then compares the content.
            expected = new byte[(int) dest.length()];
            assertEquals(expected.length, in.read(expected));
            assertEquals(-1, in.read());
        }
        assertArrayEquals(expected, Files.readAllBytes(dest.toPath()));

        assertError("source file is empty", exec("copyfile", new JSONObject().put("dest", dest.getPath())));
        assertError("dest file is empty", exec("copyfile", new JSONObject().put("src", asset)));
        // For a missing asset only the error status is checked, not the message.
        exec("copyfile", new JSONObject().put("src", "no/such/asset").put("dest", dest.getPath()));
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
    }

    @Test
    public void existfileAnswersSOrF() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // The temp root is a directory, and it still answers S.
        assertEquals("S", exec("existfile", new JSONObject().put("file", tmp.getRoot().getPath())).getString("exist"));
        assertEquals("F", exec("existfile", new JSONObject().put("file", tmp.getRoot() + "/none")).getString("exist"));
        assertError("check file is empty", exec("existfile", new JSONObject()));
    }

    @Test
    public void isinstalledFindsAndStartsTheTourApp() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Registers a package with a MAIN/LAUNCHER activity so the plugin's lookup can find it and
        // start it.
        PackageInfo tour = new PackageInfo();
        tour.packageName = "com.hu1.daegutour";
        ComponentName main = new ComponentName(tour.packageName, tour.packageName + ".Main");
        shadowOf(activity.getPackageManager()).installPackage(tour);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        assertEquals("S", exec("isinstalled", new JSONObject().put("language", "KR")).getString("installed"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        // Comparing the whole flags value means the reorder-to-front flag is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());

        // EN answers F even though the same package is installed, and no activity is started.
        assertEquals("F", exec("isinstalled", new JSONObject().put("language", "EN")).getString("installed"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertError("language is empty", exec("isinstalled", new JSONObject()));
    }

    @Test
    public void isSavePermissionAnswersSWhenGrantedOrNotAsked() throws Exception {
        // When the manifest declares no storage permission, the action answers S without any
        // grant.
        manifestAsksForStorage(false);
        assertEquals("S", exec("isSavePermission", new JSONObject()).getString("isSavePermissions"));
        manifestAsksForStorage(true);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        assertEquals("S", exec("isSavePermission", new JSONObject()).getString("isSavePermissions"));
    }

    /**
     * Returns the request code the plugin used. The empty result list shows the action was held
     * back until the permission answer arrives.
     */
    private int requestStorage() throws Exception {
        manifestAsksForStorage(true);
        send("existfile", new JSONObject().put("file", tmp.getRoot().getPath()));
        assertTrue(results.isEmpty());
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    @Test
    public void aDeniedStoragePermissionAnswers20() throws Exception {
        int requestCode = requestStorage();
        // Denying just one of the two permissions is enough to turn the answer into an error.
        cordova.onRequestPermissionResult(requestCode, STORAGE,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals("20", results.get(0).getMessage());
    }

    @Test
    public void aGrantedStoragePermissionRunsThePendingAction() throws Exception {
        int requestCode = requestStorage();
        cordova.onRequestPermissionResult(requestCode, STORAGE,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        // After both are granted, the held-back existfile runs with its original options and
        // answers S for the temp root.
        assertEquals("S", answer().getString("exist"));
    }
}

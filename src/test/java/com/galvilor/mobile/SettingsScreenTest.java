/*
 * Exercises the settings screen against a local licence server. Each test starts the server on a
 * free port and stores its address before the activity opens, then drives the screen's fields,
 * spinners, switches and dialogs and reads the licence status and preferences back. Network
 * answers come on other threads, so waitUntil, which the accessibility tests also use, idles the
 * main looper and polls. statusAfter waits for a pending status to give way.
 * openBeforeTheServerAnswers delays the server so that the validation on open is answered only
 * after setup, and saveLicence writes a licence straight into preferences.
 */
package com.galvilor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.LicenseServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Server, preferences and address are fresh for each test, and the address is saved before any
     * test opens the screen.
     */
    private LicenseServerStandIn server;
    private AppPrefs prefs;
    private String serverUrl;

    @Before
    public void startServer() throws Exception {
        server = LicenseServerStandIn.start(0);
        serverUrl = "http://127.0.0.1:" + server.port();
        prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        prefs.setServerUrl(serverUrl);
    }

    /**
     * Runs after each test, passing or failing, so no server thread or port outlives it.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds; the managers answer from their own threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each idling the main looper, checking the condition and then sleeping
        // 25 ms, which is about five seconds of sleep in all before it fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The check follows the idle, so results posted by other threads are applied before
            // they are read.
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    private MainActivity open() {
        // setup runs the activity through create, start and resume, and the idle then runs what it
        // posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Opens the screen while the stand-in's one handler thread is held, so the licence check is
     * answered after the first layout, as on a phone, and not in the middle of Robolectric's setup.
     */
    private MainActivity openBeforeTheServerAnswers() throws Exception {
        try (Socket hold = new Socket(InetAddress.getLoopbackAddress(), server.port())) {
            OutputStream out = hold.getOutputStream();
            // The request promises a one-byte body but sends none, so the handler thread blocks
            // while reading it.
            out.write("POST /v1/validate HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 1\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Gives the server time to accept the connection and start reading before the screen
            // opens.
            Thread.sleep(100);
            MainActivity activity = open();
            // The missing byte completes that request and frees the thread for the screen's own
            // check; the socket closes on return.
            out.write('x');
            out.flush();
            return activity;
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String statusAfter(MainActivity activity, String pendingPrefix) throws Exception {
        // Waits until the status no longer starts with the pending text, then returns the new
        // text. A status stuck on that text fails as timed out.
        waitUntil(() -> !text(activity, R.id.licenseStatus).startsWith(pendingPrefix));
        return text(activity, R.id.licenseStatus);
    }

    /** A cloud plan saved the way a successful activation saves it; set by the tests alone. */
    private void saveLicence(String plan) {
        // The last three numbers show up in the usage line as used, total and remaining: 1,234
        // used of 2,000,000 leaves 1,998,766.
        prefs.saveActivatedLicense("KEY-1", "lic-1", BuildConfig.LOCAL_PRODUCT_ID, plan, "", 1234, 2_000_000, 1_998_766);
    }

    private static AlertDialog confirmLatestDialog(String title) {
        // Takes the most recent dialog in the app, checks its title, presses the positive button
        // and idles so its action runs. The dialog is returned for further checks.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void activationIsSentToTheTypedServerAndRefused() throws Exception {
        // The stored address points at port 1, where nothing answers, so a refusal shows that the
        // typed address was used.
        prefs.setServerUrl("http://127.0.0.1:1");
        MainActivity activity = open();
        ((EditText) activity.findViewById(R.id.licenseKey)).setText(" key-123 ");
        ((EditText) activity.findViewById(R.id.serverUrl)).setText(serverUrl + "/");
        // The key carries spaces and the address a trailing slash. The saved address comes back
        // without the slash, and the refused key is not stored.
        activity.findViewById(R.id.activateButton).performClick();
        assertEquals("许可证无效", statusAfter(activity, "正在激活"));
        assertEquals(serverUrl, prefs.serverUrl());
        assertEquals("", prefs.licenseKey());
        assertFalse(prefs.isLicenseUsable());
    }

    @Test
    public void activationErrorPaths() throws Exception {
        MainActivity activity = open();
        EditText serverField = activity.findViewById(R.id.serverUrl);
        serverField.setText("http://127.0.0.1:1");
        // With no key typed, the screen asks for one before any request is made.
        activity.findViewById(R.id.activateButton).performClick();
        assertEquals("请输入手机版许可证", statusAfter(activity, "正在激活"));

        ((EditText) activity.findViewById(R.id.licenseKey)).setText("KEY-1");
        // With a key but the unreachable address, the status reports the connection failure.
        activity.findViewById(R.id.activateButton).performClick();
        assertTrue(statusAfter(activity, "正在激活").startsWith("无法连接授权服务器："));
    }

    @Test
    public void validationOnOpenKeepsALicenceInsideItsGrace() throws Exception {
        saveLicence("android_lifetime");
        MainActivity activity = openBeforeTheServerAnswers();
        // With the server not confirming the licence, a recent last-valid time gives the grace
        // status rather than the invalid one.
        assertEquals("服务器暂不可用，正在使用离线宽限", statusAfter(activity, "Android 本地买断版已激活"));

        // Moves the last successful validation eight days back (8 × 86,400,000 ms) in the stored
        // preferences, after which the same refusal ends in the invalid status.
        RuntimeEnvironment.getApplication().getSharedPreferences("wa_mobile_translator", Context.MODE_PRIVATE)
                .edit().putLong("license_last_valid", System.currentTimeMillis() - 8L * 86_400_000L).commit();
        activity = openBeforeTheServerAnswers();
        assertEquals("许可证无效", statusAfter(activity, "许可证需要联网验证"));
    }

    @Test
    public void deactivationAsksFirstAndKeepsARefusedKey() throws Exception {
        // Deactivating with nothing bound still asks first, and confirming reports that no licence
        // is bound.
        MainActivity activity = open();
        activity.findViewById(R.id.deactivateButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确认解绑", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirmLatestDialog("解绑当前手机？");
        assertEquals("本机没有绑定许可证", statusAfter(activity, "尚未激活"));

        saveLicence("android_lifetime");
        activity = openBeforeTheServerAnswers();
        String before = statusAfter(activity, "Android 本地买断版已激活");
        activity.findViewById(R.id.deactivateButton).performClick();
        confirmLatestDialog("解绑当前手机？");
        // The server refuses the deactivation, and the key stays in both the preferences and the
        // field.
        assertEquals("许可证无效", statusAfter(activity, before));
        assertEquals("KEY-1", prefs.licenseKey());
        assertEquals("KEY-1", text(activity, R.id.licenseKey));
    }

    @Test
    public void cloudEngineNeedsACloudPlan() throws Exception {
        MainActivity activity = open();
        Spinner engine = activity.findViewById(R.id.translationEngine);
        // Position 1 is the cloud engine. Without a cloud plan the choice is undone with a toast,
        // and the saved engine stays local.
        engine.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("云端翻译需要手机/PC 通用云端商务版许可证", ShadowToast.getTextOfLatestToast());
        assertEquals(0, engine.getSelectedItemPosition());
        assertEquals("local", prefs.translationEngine());
        assertEquals(View.GONE, activity.findViewById(R.id.usageStatus).getVisibility());
    }

    @Test
    public void cloudPlanKeepsTheChosenEngine() throws Exception {
        saveLicence("cloud_business");
        MainActivity activity = openBeforeTheServerAnswers();
        statusAfter(activity, "手机/PC 通用云端商务版已激活");
        Spinner engine = activity.findViewById(R.id.translationEngine);
        // With the cloud plan saved, the screen opens on the cloud engine and shows usage from the
        // saved numbers, with thousands separators.
        assertEquals(1, engine.getSelectedItemPosition());
        assertEquals("云端翻译技术由 DeepSeek 提供", text(activity, R.id.providerText));
        assertEquals("本期已用 1,234 / 2,000,000 字符 · 剩余 1,998,766", text(activity, R.id.usageStatus));

        // Each switch saves the engine at once and changes the provider line.
        engine.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("local", prefs.translationEngine());
        assertEquals("本地翻译技术由 Google ML Kit 提供", text(activity, R.id.providerText));
        engine.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cloud", prefs.translationEngine());
        assertEquals("云端翻译技术由 DeepSeek 提供", text(activity, R.id.providerText));
    }

    @Test
    public void outgoingLanguageControlsSaveTheirChoice() throws Exception {
        MainActivity activity = open();
        Switch autoOutgoing = activity.findViewById(R.id.autoOutgoingSwitch);
        // Without a licence, the automatic outgoing switch is off and disabled.
        assertFalse(autoOutgoing.isEnabled() || autoOutgoing.isChecked() || prefs.autoOutgoing());
        Spinner fallback = activity.findViewById(R.id.fallbackLanguage);
        // Twelve fixed languages here. Position 2 saves the code de and fixes the outgoing
        // language, leaving follow-the-customer off.
        assertEquals(12, fallback.getCount());
        fallback.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("de", prefs.selectedOutgoingLanguage());
        assertFalse(prefs.followCustomer());
        assertEquals("已固定发送语言：德语 Deutsch", text(activity, R.id.outgoingLanguageHint));
        assertEquals(View.GONE, activity.findViewById(R.id.customLanguageGroup).getVisibility());

        Switch follow = activity.findViewById(R.id.followCustomerSwitch);
        // setChecked calls the switch's listener at once, so the preference is set without idling.
        follow.setChecked(true);
        assertTrue(prefs.followCustomer());
        assertEquals("自动跟随客户；当前发送：德语 Deutsch", text(activity, R.id.outgoingLanguageHint));
    }

    @Test
    public void customLanguageIsCheckedInCloudMode() throws Exception {
        saveLicence("cloud_business");
        MainActivity activity = openBeforeTheServerAnswers();
        statusAfter(activity, "手机/PC 通用云端商务版已激活");
        Spinner fallback = activity.findViewById(R.id.fallbackLanguage);
        // A cloud plan adds two entries to the list, and the last one, position 13, opens the
        // custom language field.
        assertEquals(14, fallback.getCount());
        fallback.setSelection(13);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.customLanguageGroup).getVisibility());
        EditText custom = activity.findViewById(R.id.customLanguage);
        // Typed text becomes the outgoing language straight away and passes the check.
        custom.setText("Swahili");
        assertEquals("Swahili", prefs.outgoingLanguage());
        assertEquals("已固定发送语言：Swahili", text(activity, R.id.outgoingLanguageHint));
        assertNull(custom.getError());

        // Markup is refused: the field shows an error, and the hint asks for a real language.
        custom.setText("<b>");
        assertEquals("请先在设置中填写具体的发送语言", text(activity, R.id.outgoingLanguageHint));
        assertEquals("发送语言名称不能包含控制符或网页代码", custom.getError().toString());
    }

    @Test
    public void disclosureConsentOpensAccessibilitySettings() {
        MainActivity activity = open();
        assertEquals("翻译服务尚未开启", text(activity, R.id.serviceStatus));
        // The button first shows the data-use disclosure. Agreeing stores consent and opens the
        // system accessibility settings.
        activity.findViewById(R.id.openAccessibilityButton).performClick();
        AlertDialog dialog = confirmLatestDialog("开启前请确认数据用途");
        assertEquals("我同意并继续", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(prefs.accessibilityConsent());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void serviceStatusFollowsTheEnabledServiceOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Lists this app's service as enabled; pausing and resuming makes the screen read that
        // list again.
        info.setComponentName(new ComponentName("com.galvilor.mobile", WaAccessibilityService.class.getName()));
        AccessibilityManager manager = (AccessibilityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabledAccessibilityServiceList(Collections.singletonList(info));
        controller.pause().resume();
        assertEquals("翻译服务已开启", text(controller.get(), R.id.serviceStatus));
        assertEquals("管理翻译权限", text(controller.get(), R.id.openAccessibilityButton));
    }
}

/*
 * Drives the accessibility service under Robolectric. Setup grants consent and a lifetime licence
 * and connects a fresh service. Each test then installs a fake chat window as an accessibility
 * node tree, fires events or taps dock actions, and lets the paused main looper run the delayed
 * work. Results are read from two places: the overlay views the shadow window manager holds, taken
 * by position as card layer, dock and status panel, and the set-text actions recorded on the
 * composer node. Cloud tests point the server setting at a local HTTP server and poll with
 * SettingsScreenTest.waitUntil, because those answers arrive on other threads.
 */
package com.galvilor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.LicenseServerStandIn;

/**
 * The service as Android runs it: Robolectric's service controller creates it, its own
 * onServiceConnected attaches the overlay, and the chat app's window is a node tree handed in
 * through ShadowAccessibilityService. Consent and licence are set here, by the tests alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceTest {
    /**
     * Package set on every node of the fake chat window and on the events the tests send from it.
     */
    private static final String CHAT = "com.whatsapp";
    /**
     * Bubble texts in several scripts. The expected cards carry them back behind a language tag,
     * so their exact characters matter, and the cloud test sums their lengths.
     */
    private static final String ENGLISH = "Could you send me the price list today?";
    private static final String RUSSIAN = "Здравствуйте, какая цена доставки?";
    private static final String CHINESE_REQUEST = "你好，请问这个多少钱？";
    private static final String GREEK = "Καλησπέρα, πόσο κοστίζει η αποστολή;";

    /**
     * Preferences over the application context. Tests switch consent, licence, pause and server
     * address through it, and read usage and customer language back.
     */
    private AppPrefs prefs;
    /**
     * Replaced by connectService in tests that destroy and reconnect the service; the helpers
     * always use the current one.
     */
    private WaAccessibilityService service;
    /**
     * The input node of the latest showChat call. writtenToComposer reads only this node, so
     * set-text actions on a composer from an earlier showChat are not counted.
     */
    private AccessibilityNodeInfo composer;
    /**
     * Screen size in pixels from the display metrics, used to turn the fractional bounds given to
     * node into pixel rectangles.
     */
    private int width;
    private int height;

    /**
     * Consent and licence are saved before the service is created and connected, so both are in
     * place when it starts.
     */
    @Before
    public void connect() {
        Context context = RuntimeEnvironment.getApplication();
        prefs = new AppPrefs(context);
        prefs.setAccessibilityConsent(true);
        // A lifetime plan with empty and zero trailing fields; the cloud tests reuse the same
        // shape with their own plan name.
        prefs.saveActivatedLicense("KEY-1", "lic-1", BuildConfig.LOCAL_PRODUCT_ID, "android_lifetime", "", 0, 0, 0);
        width = context.getResources().getDisplayMetrics().widthPixels;
        height = context.getResources().getDisplayMetrics().heightPixels;
        service = connectService();
    }

    /**
     * The service controller only runs onCreate, so onServiceConnected is called by hand to attach
     * the overlay as a system connection would.
     */
    private static WaAccessibilityService connectService() {
        WaAccessibilityService connected = Robolectric.buildService(WaAccessibilityService.class).create().get();
        connected.onServiceConnected();
        return connected;
    }

    /** A visible node of the chat app, its bounds given as fractions of the screen. */
    private AccessibilityNodeInfo node(String text, String packageName, double left, double top, double right, double bottom) {
        // Bounds are fractions scaled by the screen size and truncated by the int cast. With a
        // width of 320 pixels, a left of 0.04 gives 12.8, stored as 12.
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(packageName);
        node.setClassName("android.widget.TextView");
        node.setText(text);
        node.setVisibleToUser(true);
        node.setBoundsInScreen(new Rect((int) (left * width), (int) (top * height), (int) (right * width), (int) (bottom * height)));
        return node;
    }

    /** Shows a conversation: a header, incoming bubbles on the left, and the composer at the bottom. */
    private void showChat(String header, String composerText, String... bubbles) {
        // The root spans the whole screen and has no text, so only its children carry content.
        AccessibilityNodeInfo root = node(null, CHAT, 0, 0, 1, 1);
        // Header band across the top, from 4% to 9% of the height.
        shadowOf(root).addChild(node(header, CHAT, 0.2, 0.04, 0.7, 0.09));
        for (int i = 0; i < bubbles.length; i++) {
            // Bubbles sit on the left, each 7% of the height tall and 10% below the one before;
            // the third (i = 2) spans 0.40 to 0.47.
            shadowOf(root).addChild(node(bubbles[i], CHAT, 0.04, 0.2 + 0.1 * i, 0.6, 0.27 + 0.1 * i));
        }
        // Composer near the bottom, built like a text field with an EditText class name and the
        // editable flag.
        composer = node(composerText, CHAT, 0.04, 0.88, 0.8, 0.95);
        composer.setClassName("android.widget.EditText");
        composer.setEditable(true);
        shadowOf(root).addChild(composer);
        // Makes this tree what getRootInActiveWindow returns, replacing any tree from an earlier
        // call.
        shadowOf(service).setRootInActiveWindow(root);
    }

    private void event(String packageName, int type) {
        // Each event is delivered straight to onAccessibilityEvent on the test thread, without
        // going through the system.
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    /** A content change in the chat app, then the debounced scan and the translators' answers. */
    private void scan() {
        event(CHAT, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        // The main looper is paused, so nothing the event schedules runs until the clock is moved
        // on. One second covers the debounced scan and the posted translation results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<View> overlayWindows() {
        // Every view the service added through its window manager, in the order added. The cards,
        // dock and status helpers index into this list by position.
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews();
    }

    private List<String> cards() {
        List<String> texts = new ArrayList<>();
        // Each child of the first overlay window is a TextView card, read in layout order; an
        // empty layer gives an empty list.
        ViewGroup layer = (ViewGroup) overlayWindows().get(0);
        for (int i = 0; i < layer.getChildCount(); i++) texts.add(((TextView) layer.getChildAt(i)).getText().toString());
        return texts;
    }

    private LinearLayout dock() {
        return (LinearLayout) overlayWindows().get(1);
    }

    /**
     * The third child of the third overlay window holds the status message.
     */
    private String status() {
        return ((TextView) ((ViewGroup) overlayWindows().get(2)).getChildAt(2)).getText().toString();
    }

    private TextView action(String label) {
        // The dock's second child holds the action buttons; the first child is the handle that
        // touchDock and the collapse checks use.
        ViewGroup actions = (ViewGroup) dock().getChildAt(1);
        for (int i = 0; i < actions.getChildCount(); i++) {
            TextView action = (TextView) actions.getChildAt(i);
            if (action.getText().toString().equals(label)) return action;
        }
        // Fails with the missing label rather than a null pointer, so a renamed action shows up
        // clearly.
        throw new AssertionError("no dock action " + label);
    }

    private void tap(String label) {
        // The idle second after the click lets posted translation work and status updates land
        // before the test reads them.
        action(label).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<String> writtenToComposer() {
        List<String> written = new ArrayList<>();
        for (Pair<Integer, Bundle> performed : shadowOf(composer).getPerformedActionsWithArgs()) {
            // Only set-text actions count, each read from its CharSequence argument; other actions
            // on the node are ignored.
            if (performed.first == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                written.add(performed.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
            }
        }
        return written;
    }

    private void touchDock(int action, float rawY) {
        // Both times are the current uptime and x is fixed at 10, so calls differ only in action
        // and vertical position. The event goes to the dock's first child, the handle.
        long now = SystemClock.uptimeMillis();
        dock().getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, rawY, 0));
    }

    @Test
    public void dockShowsOnlyWhileTheChatAppIsInFront() {
        // Before any window change, the dock is attached but hidden.
        assertEquals(View.GONE, dock().getVisibility());
        event(CHAT, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        assertEquals(View.VISIBLE, dock().getVisibility());
        // A state change from a second package keeps the dock visible.
        event("com.whatsapp.w4b", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        assertEquals(View.VISIBLE, dock().getVisibility());

        // A keyboard's event leaves the dock up while the chat app still holds the active window.
        showChat("Maria Lopez", "");
        event("com.google.android.inputmethod.latin", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        assertEquals(View.VISIBLE, dock().getVisibility());

        // With the launcher's root now in the active window, its state change hides the dock.
        shadowOf(service).setRootInActiveWindow(node(null, "com.android.launcher3", 0, 0, 1, 1));
        event("com.android.launcher3", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        assertEquals(View.GONE, dock().getVisibility());
    }

    @Test
    public void incomingBubblesAreTranslatedOnTheDeviceAndRedrawnFromTheCacheAfterAScroll() {
        // The Chinese bubble gets no card and the short English bubble's card is untagged, so four
        // bubbles give three cards in screen order.
        showChat("Maria Lopez", "", ENGLISH, "我们明天发货", RUSSIAN, "thanks!");
        scan();
        List<String> expected = List.of("[zh] " + ENGLISH, "[zh] " + RUSSIAN, "谢谢");
        assertEquals(expected, cards());

        event(CHAT, AccessibilityEvent.TYPE_VIEW_SCROLLED);
        // A scroll clears the cards at once, before any scan.
        assertEquals(List.of(), cards());
        // Tasks run one by one up to the debounced scan; a new request would need the translators'
        // answers, which come in later tasks.
        long scanAt = SystemClock.uptimeMillis() + 360;
        // runOneTask moves the clock to each task's time. The loop stops once the clock passes the
        // scan time, or after 20 tasks so it cannot spin forever.
        for (int i = 0; i < 20 && SystemClock.uptimeMillis() < scanAt; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // The same cards come back from the cache.
        assertEquals(expected, cards());
    }

    @Test
    public void cloudEngineShowsTheServersTranslationsAndUsage() throws Exception {
        // Port 0 lets the local licence server take a free port.
        LicenseServerStandIn server = LicenseServerStandIn.start(0);
        try {
            prefs.setServerUrl("http://127.0.0.1:" + server.port());
            // A cloud plan, with no engine chosen by the test, is enough for the server to be
            // asked.
            prefs.saveActivatedLicense("KEY-1", "lic-1", BuildConfig.LOCAL_PRODUCT_ID, "cloud_business", "", 0, 0, 0);
            showChat("Maria Lopez", "", ENGLISH, RUSSIAN);
            scan();
            // Answers come over HTTP on other threads, so the test polls rather than idling for a
            // fixed time.
            SettingsScreenTest.waitUntil(() -> cards().size() == 2);
            assertEquals(List.of("[zh] " + ENGLISH, "[zh] " + RUSSIAN), cards());
            // Usage counts the characters sent: 39 for the English bubble and 34 for the Russian
            // one, 73 in all.
            assertEquals(ENGLISH.length() + RUSSIAN.length(), prefs.usageUsed());
            // The plan's total is 2,000,000, so remaining is that total minus what was used.
            assertEquals(2_000_000 - prefs.usageUsed(), prefs.usageRemaining());

            // Refresh drops the cache and asks the server for every visible bubble again.
            tap("刷新画面译文");
            // A second full round of both bubbles doubles the count, to 146.
            SettingsScreenTest.waitUntil(() -> prefs.usageUsed() == 2L * (ENGLISH.length() + RUSSIAN.length()) && cards().size() == 2);
        } finally {
            server.stop();
        }
    }

    @Test
    public void cloudAutoDetectTakesNoCustomerLanguageFromTheOutgoingSetting() throws Exception {
        LicenseServerStandIn server = LicenseServerStandIn.start(0);
        try {
            prefs.setServerUrl("http://127.0.0.1:" + server.port());
            prefs.saveActivatedLicense("KEY-1", "lic-1", BuildConfig.LOCAL_PRODUCT_ID, "cloud_business", "", 0, 0, 0);
            showChat("Maria Lopez", "", GREEK);
            scan();
            // The Greek bubble is translated through the cloud, yet the stored customer language
            // stays empty.
            SettingsScreenTest.waitUntil(() -> cards().equals(List.of("[zh] " + GREEK)));
            assertEquals("", prefs.customerLanguage());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aCloudAnswerArrivingAfterTheServiceStopsIsDropped() throws Exception {
        // received signals that the request reached the server; release holds back its answer
        // until the service is gone.
        CountDownLatch received = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowServer.createContext("/v1/translate", exchange -> {
            received.countDown();
            try {
                // The ten-second cap keeps the server thread from waiting forever if release never
                // fires, and an interrupt just sends the answer early.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // The answer's quota has used at 7, which lets the test tell when the answer was
            // processed.
            byte[] body = "{\"ok\":true,\"translation\":\"价格表\",\"quota\":{\"used\":7,\"total\":9,\"remaining\":2}}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slowServer.start();
        try {
            prefs.setServerUrl("http://127.0.0.1:" + slowServer.getAddress().getPort());
            prefs.saveActivatedLicense("KEY-1", "lic-1", BuildConfig.LOCAL_PRODUCT_ID, "cloud_business", "", 0, 0, 0);
            showChat("Maria Lopez", "", ENGLISH);
            scan();
            // The request must be in flight before the service is destroyed.
            assertTrue(received.await(5, TimeUnit.SECONDS));
            service.onDestroy();
            release.countDown();
            // The quota from the late answer is still written to the preferences, which marks that
            // answer as handled.
            SettingsScreenTest.waitUntil(() -> prefs.usageUsed() == 7);
            // A short pause and a final idle give any work posted from the answer a chance to run
            // before the check.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // No overlay window came back, so the late answer drew nothing after onDestroy.
            assertEquals(List.of(), overlayWindows());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            slowServer.stop(0);
        }
    }

    @Test
    public void withoutConsentOrLicenceNothingIsTranslated() {
        showChat("Maria Lopez", CHINESE_REQUEST, ENGLISH);
        // Consent is withdrawn after the chat is shown, so the tap must report the missing
        // consent.
        prefs.setAccessibilityConsent(false);
        tap("翻译输入框");
        assertEquals("请先在 App 中确认隐私说明", status());
        scan();

        prefs.setAccessibilityConsent(true);
        // With consent back but no licence, the tap reports the missing licence instead.
        prefs.clearLicense();
        tap("翻译输入框");
        assertEquals("请先打开 App 激活手机版许可证", status());
        scan();
        // Neither state let a scan draw a card or the composer be rewritten.
        assertEquals(List.of(), cards());
        assertEquals(List.of(), writtenToComposer());
    }

    @Test
    public void composerChineseIsTranslatedIntoTheOutgoingLanguageAndWrittenBack() {
        showChat("Maria Lopez", CHINESE_REQUEST);
        tap("翻译输入框");
        // Chinese in the composer is written back once, tagged for English, the current outgoing
        // language.
        assertEquals(List.of("[en] " + CHINESE_REQUEST), writtenToComposer());
        assertEquals("已翻译为英语，请确认后发送", status());

        showChat("Maria Lopez", "");
        // An empty composer and one with no Chinese each get their own status.
        tap("翻译输入框");
        assertEquals("请先在输入框输入中文", status());
        showChat("Maria Lopez", "see you tomorrow");
        tap("翻译输入框");
        assertEquals("输入框中没有需要翻译的中文", status());

        // The user types on while the translation runs: the newer text is not overwritten.
        showChat("Maria Lopez", CHINESE_REQUEST);
        // The click is not followed by idling, so the translation waits on the looper while the
        // text is changed.
        action("翻译输入框").performClick();
        composer.setText(CHINESE_REQUEST + "谢谢");
        shadowOf(Looper.getMainLooper()).idle();
        // The set-text is skipped once the composer holds text other than what was translated.
        assertEquals(List.of(), writtenToComposer());
    }

    @Test
    public void pauseStopsTranslationAndIsRestoredOnTheNextConnection() {
        showChat("Maria Lopez", CHINESE_REQUEST, ENGLISH);
        tap("暂停翻译");
        // The pause is stored in preferences, and that is what carries it to the next connection.
        assertTrue(prefs.translationPaused());
        scan();
        assertEquals(List.of(), cards());
        tap("翻译输入框");
        assertEquals("翻译已暂停，请先点击继续翻译", status());

        service.onDestroy();
        // A freshly connected service finds the stored pause and still draws nothing.
        service = connectService();
        showChat("Maria Lopez", CHINESE_REQUEST, ENGLISH);
        scan();
        assertEquals(List.of(), cards());
        // Resuming shows the card within the tap's idle second, without a separate scan.
        tap("继续翻译");
        assertEquals(false, prefs.translationPaused());
        assertEquals(List.of("[zh] " + ENGLISH), cards());
    }

    @Test
    public void settingsActionOpensTheSettingsScreenAsANewTask() {
        tap("设置");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a service, outside any activity, needs the new-task flag.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void dockExpandsOnATapAndKeepsTheDraggedPosition() {
        event(CHAT, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        // A one-pixel move between down and up still counts as a tap and expands the dock.
        touchDock(MotionEvent.ACTION_DOWN, 200);
        touchDock(MotionEvent.ACTION_UP, 201);
        assertEquals(View.VISIBLE, dock().getChildAt(1).getVisibility());
        assertEquals(R.drawable.bg_edge_dock_expanded, shadowOf(dock().getBackground()).getCreatedFromResId());
        // A second tap collapses the dock and swaps the background back.
        touchDock(MotionEvent.ACTION_DOWN, 200);
        touchDock(MotionEvent.ACTION_UP, 200);
        assertEquals(View.GONE, dock().getChildAt(1).getVisibility());
        assertEquals(R.drawable.bg_edge_dock_collapsed, shadowOf(dock().getBackground()).getCreatedFromResId());

        // A 50-pixel drag upward does not expand the dock, and the new height survives the service
        // being recreated: y goes from startY to startY - 50.
        int startY = ((WindowManager.LayoutParams) dock().getLayoutParams()).y;
        touchDock(MotionEvent.ACTION_DOWN, 200);
        touchDock(MotionEvent.ACTION_MOVE, 150);
        touchDock(MotionEvent.ACTION_UP, 150);
        assertEquals(View.GONE, dock().getChildAt(1).getVisibility());
        service.onDestroy();
        service = connectService();
        assertEquals(startY - 50, ((WindowManager.LayoutParams) dock().getLayoutParams()).y);

        // A dock taken down while expanded comes back collapsed, and the first tap expands it.
        service.onDestroy();
        // A bare controller with no-op callbacks and a supplier returning false, attached and
        // detached directly.
        OverlayController controller = new OverlayController(service, () -> { }, () -> { }, () -> { }, () -> false);
        controller.attach();
        // performClick expands the dock the same way a touch tap does.
        dock().getChildAt(0).performClick();
        controller.detach();
        controller.attach();
        assertEquals(View.GONE, dock().getChildAt(1).getVisibility());
        dock().getChildAt(0).performClick();
        assertEquals(View.VISIBLE, dock().getChildAt(1).getVisibility());
    }

    @Test
    public void eachConversationKeepsItsOwnCustomerLanguage() {
        // A Russian bubble makes Russian the customer language, and the composer is then
        // translated into it.
        showChat("Maria Lopez", CHINESE_REQUEST, RUSSIAN);
        scan();
        assertEquals("ru", prefs.customerLanguage());
        tap("翻译输入框");
        assertEquals(List.of("[ru] " + CHINESE_REQUEST), writtenToComposer());
        assertEquals("已翻译为俄语，请确认后发送", status());

        // Another header counts only once it is seen on two scans in a row.
        showChat("John Smith", CHINESE_REQUEST);
        // The first scan of the new header keeps the old language. The second scan switches, and
        // with no bubble it clears the language.
        scan();
        assertEquals("ru", prefs.customerLanguage());
        scan();
        assertEquals("", prefs.customerLanguage());
        // An English bubble sets English for this conversation.
        showChat("John Smith", CHINESE_REQUEST, ENGLISH);
        scan();
        assertEquals("en", prefs.customerLanguage());

        showChat("Maria Lopez", CHINESE_REQUEST, RUSSIAN);
        // Two scans back on the first header bring Russian back.
        scan();
        scan();
        assertEquals("ru", prefs.customerLanguage());
        tap("翻译输入框");
        assertEquals(List.of("[ru] " + CHINESE_REQUEST), writtenToComposer());
    }
}

/*
 * Watches accessibility events from two fixed chat app packages and translates chat text in two
 * directions. Incoming bubbles are found by screen geometry, queued, translated one at a time into
 * Chinese, cached, and drawn by the overlay. Chinese typed in the message box is translated on
 * request and written back into it. A hashed header text identifies the open conversation, and a
 * per-conversation customer language is remembered through prefs. A generation counter and that
 * signature let late callbacks from an old screen, conversation or pause state be recognised and
 * dropped.
 */
package com.galvilor.mobile;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class WaAccessibilityService extends AccessibilityService {
    private static final String WHATSAPP = "com.whatsapp";
    private static final String WHATSAPP_BUSINESS = "com.whatsapp.w4b";
    /**
     * Debounce for scans: each event removes the pending scan and posts it again, so a burst of
     * events gives one scan 360 ms after the last event.
     */
    private static final long SCAN_DELAY_MS = 360;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OverlayController overlay;
    private AppPrefs prefs;
    private TranslationManager translationManager;
    private CloudTranslationManager cloudTranslationManager;
    /**
     * Package of the last accepted event; a change of package resets all conversation state.
     */
    private String activePackage = "";
    /**
     * True while the last scan found a composer, meaning a chat detail screen is open;
     * translateQueuedMessage refuses work when it is false.
     */
    private boolean chatDetailActive;
    /**
     * Composer text waiting for outgoing translation; it is compared with the live composer before
     * and after translating, so edits made meanwhile cancel the write.
     */
    private String pendingComposerText = "";
    private String lastAppliedComposerText = "";
    private boolean outgoingTranslationRunning;
    private boolean messageQueueRunning;
    /**
     * Incremented whenever queued work must be abandoned. Each PendingMessage records the value at
     * enqueue time, and results carrying an older value are ignored.
     */
    private long messageGeneration;
    private final Deque<PendingMessage> messageQueue = new ArrayDeque<>();
    /**
     * Keys currently waiting in or being processed from messageQueue, so a rescan does not enqueue
     * the same bubble twice.
     */
    private final Set<String> queuedMessageKeys = new HashSet<>();
    private final Set<String> visibleMessageKeys = new HashSet<>();
    /**
     * Keys that failed twice; scans skip them until a refresh, a reset or a customer language
     * change clears this set.
     */
    private final Set<String> failedMessageKeys = new HashSet<>();
    private final Map<String, Integer> messageFailureAttempts = new HashMap<>();
    /**
     * Access-ordered LinkedHashMap, so it acts as an LRU cache: after the 301st insert the least
     * recently read or written key is evicted. An entry with an empty translation means the bubble
     * needs no overlay text.
     */
    private final Map<String, CachedTranslation> translationCache = new LinkedHashMap<String, CachedTranslation>(320, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CachedTranslation> eldest) {
            return size() > 300;
        }
    };
    private boolean translationPaused;
    /**
     * Latest bounds for each visible key, so a finished translation is drawn where the bubble is
     * now rather than where it was when queued.
     */
    private final Map<String, TextCandidate> visibleCandidatesByKey = new HashMap<>();
    private final ConversationLanguageStabilizer customerLanguageStabilizer = new ConversationLanguageStabilizer();
    private String activeConversationSignature = "";
    /**
     * A newly seen header signature must be seen on two scans in a row before it replaces the
     * active one; these hold that candidate and its count.
     */
    private String pendingConversationSignature = "";
    private int pendingConversationHits;
    private long customerLanguageSequence;
    /**
     * Two separate Runnable objects for the same scan, so removeCallbacks can cancel the debounced
     * scan and the retry scan independently.
     */
    private final Runnable scanRunnable = this::scanVisibleMessages;
    private final Runnable retryScanRunnable = this::scanVisibleMessages;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        prefs = new AppPrefs(this);
        translationManager = new TranslationManager();
        cloudTranslationManager = new CloudTranslationManager(this);
        translationPaused = prefs.translationPaused();
        overlay = new OverlayController(
                this,
                this::handleComposerTranslation,
                this::refreshVisibleTranslations,
                this::toggleTranslationPause,
                () -> translationPaused
        );
        overlay.attach();
        overlay.setVisible(false);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events can arrive before onServiceConnected has created the overlay; those are dropped.
        if (event == null || event.getPackageName() == null || overlay == null) {
            return;
        }
        String packageName = event.getPackageName().toString();
        if (getPackageName().equals(packageName)) {
            return;
        }
        // An event from another package, such as a keyboard or system UI, does not hide the
        // overlay while the active window still belongs to a target package.
        if (!WHATSAPP.equals(packageName) && !WHATSAPP_BUSINESS.equals(packageName)) {
            AccessibilityNodeInfo windowRoot = getRootInActiveWindow();
            String windowPackage = windowRoot == null || windowRoot.getPackageName() == null ? "" : windowRoot.getPackageName().toString();
            if (!WHATSAPP.equals(windowPackage) && !WHATSAPP_BUSINESS.equals(windowPackage)) {
                overlay.setVisible(false);
                activePackage = "";
                handler.removeCallbacks(scanRunnable);
                resetConversationState();
            }
            return;
        }

        overlay.setVisible(true);
        // Switching between the two target packages counts as a new context and clears everything.
        if (!packageName.equals(activePackage)) {
            activePackage = packageName;
            resetConversationState();
        }
        // After a scroll the stored bubble positions are stale, so overlays are removed. The cache
        // is kept, so the next scan redraws the same text from it without new requests.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            visibleMessageKeys.clear();
            visibleCandidatesByKey.clear();
            overlay.clearMessageTranslations();
        }

        handler.removeCallbacks(scanRunnable);
        if (!translationPaused) {
            handler.postDelayed(scanRunnable, SCAN_DELAY_MS);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (overlay != null) {
            overlay.detach();
        }
        if (translationManager != null) {
            translationManager.close();
        }
        if (cloudTranslationManager != null) {
            cloudTranslationManager.close();
        }
        super.onDestroy();
    }

    /**
     * Checks consent, then license; showErrors is false for background scans so they fail quietly.
     */
    private boolean isReady(boolean showErrors) {
        if (!prefs.accessibilityConsent()) {
            if (showErrors) {
                overlay.showStatus("请先在 App 中确认隐私说明");
            }
            return false;
        }
        if (!prefs.isLicenseUsable()) {
            if (showErrors) {
                overlay.showStatus("请先打开 App 激活手机版许可证");
            }
            return false;
        }
        return true;
    }

    /**
     * Runs when the overlay's translate button is pressed. It reads the composer, requires Chinese
     * in it, then hands off to translatePendingComposer.
     */
    private void handleComposerTranslation() {
        if (translationPaused) {
            overlay.showStatus("翻译已暂停，请先点击继续翻译");
            return;
        }
        if (!isReady(true)) {
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            overlay.showStatus("暂时没有找到聊天内容");
            return;
        }
        syncConversationContext(root);
        String text = textOf(findComposer(root));
        // textOf returns empty for hint text, so a box showing only its placeholder counts as
        // empty.
        if (text.isEmpty() || !containsChinese(text)) {
            overlay.showStatus(text.isEmpty() ? "请先在输入框输入中文" : "输入框中没有需要翻译的中文");
            return;
        }
        pendingComposerText = text;
        translatePendingComposer();
    }

    /**
     * Overlay refresh action: drops the cache, failure records and queue, and bumps the generation
     * so callbacks already in flight are ignored. A scan then runs after 120 ms and requests every
     * visible bubble again.
     */
    private void refreshVisibleTranslations() {
        if (translationPaused) {
            overlay.showStatus("翻译已暂停，请先点击继续翻译");
            return;
        }
        if (!isReady(true)) {
            return;
        }
        failedMessageKeys.clear();
        messageFailureAttempts.clear();
        handler.removeCallbacks(retryScanRunnable);
        translationCache.clear();
        messageGeneration++;
        queuedMessageKeys.clear();
        messageQueue.clear();
        messageQueueRunning = false;
        overlay.clearMessageTranslations();
        overlay.showStatus("正在刷新当前画面译文…");
        handler.removeCallbacks(scanRunnable);
        handler.postDelayed(scanRunnable, 120);
    }

    /**
     * Guards against a second concurrent request and against composer edits made since the button
     * press.
     */
    private void translatePendingComposer() {
        if (translationPaused) {
            return;
        }
        if (outgoingTranslationRunning || pendingComposerText.isEmpty() || !isReady(false)) {
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        String current = textOf(root == null ? null : findComposer(root));
        String original = pendingComposerText;
        if (!original.equals(current)) {
            return;
        }
        // A non-empty result from the policy is an error message, which is shown instead of
        // translating.
        String validationError = OutgoingLanguagePolicy.targetError(prefs.outgoingLanguage());
        if (!validationError.isEmpty()) {
            overlay.showStatus(validationError);
            return;
        }
        outgoingTranslationRunning = true;
        // Language identification gates the request: only text detected as "zh" is translated. On
        // any other language or an error the running flag is just cleared, with no status shown.
        translationManager.identify(original, new TranslationManager.LanguageCallback() {
            @Override
            public void onDetected(String sourceLanguage) {
                if (translationPaused) {
                    outgoingTranslationRunning = false;
                    return;
                }
                if (!"zh".equals(sourceLanguage)) {
                    outgoingTranslationRunning = false;
                    return;
                }
                String targetLanguage = prefs.outgoingLanguage();
                translateText(original, sourceLanguage, targetLanguage, new TranslationManager.Callback() {
                    @Override
                    public void onSuccess(String translated, String modelLanguage) {
                        outgoingTranslationRunning = false;
                        if (translationPaused) {
                            return;
                        }
                        // The composer is checked again here, because the user may have typed
                        // during the asynchronous translation.
                        replaceComposerIfUnchanged(original, translated, targetLanguage);
                    }

                    @Override
                    public void onError(String reason) {
                        outgoingTranslationRunning = false;
                        if (translationPaused) {
                            return;
                        }
                        overlay.showStatus(reason);
                    }
                });
            }

            @Override
            public void onError(String reason) {
                outgoingTranslationRunning = false;
            }
        });
    }

    /**
     * Writes the translation with ACTION_SET_TEXT only if the composer still holds exactly the
     * original text, so newer typing is never overwritten.
     */
    private void replaceComposerIfUnchanged(String original, String translated, String targetLanguage) {
        if (translationPaused) {
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        AccessibilityNodeInfo composer = root == null ? null : findComposer(root);
        if (composer == null || !original.equals(textOf(composer))) {
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, translated);
        if (composer.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)) {
            lastAppliedComposerText = translated.trim();
            // pendingComposerText now holds the translation, so a later call to
            // translatePendingComposer sees text that is not "zh" and stops.
            pendingComposerText = translated.trim();
            overlay.showStatus("已翻译为" + languageDisplayName(targetLanguage) + "，请确认后发送");
        } else {
            overlay.showStatus("写入聊天框失败，请点击译文后重试");
        }
    }

    /**
     * Main scan: finds the composer, syncs the conversation, collects bubbles above it, redraws
     * cached results, enqueues the rest and starts the queue.
     */
    private void scanVisibleMessages() {
        if (translationPaused || !isReady(false)) {
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return;
        }
        AccessibilityNodeInfo composer = findComposer(root);
        // No composer means no chat detail screen. Leaving one resets conversation state;
        // otherwise only the overlays are removed.
        if (composer == null) {
            if (chatDetailActive) {
                chatDetailActive = false;
                resetConversationState();
            } else {
                overlay.clearMessageTranslations();
            }
            return;
        }
        chatDetailActive = true;
        syncConversationContext(root);
        Rect bounds = new Rect();
        composer.getBoundsInScreen(bounds);
        List<TextCandidate> candidates = collectVisibleCandidates(root, bounds.top);
        // Rebuilt from scratch each scan, so these hold only what is on screen now;
        // retainMessageTranslations then drops overlays for keys that left the screen.
        visibleMessageKeys.clear();
        visibleCandidatesByKey.clear();
        for (TextCandidate c : candidates) {
            visibleMessageKeys.add(c.key);
            visibleCandidatesByKey.put(c.key, c);
        }
        overlay.retainMessageTranslations(visibleMessageKeys);
        for (TextCandidate candidate : candidates) {
            // Cache reads refresh the LRU order, so visible bubbles stay cached.
            CachedTranslation cached = translationCache.get(candidate.key);
            if (cached != null) {
                if (!cached.translated.isEmpty()) {
                    overlay.showMessageTranslation(candidate.key, cached.translated, candidate.bounds, candidate.incoming);
                }
                continue;
            }
            if (failedMessageKeys.contains(candidate.key) || queuedMessageKeys.contains(candidate.key)) {
                continue;
            }
            queuedMessageKeys.add(candidate.key);
            messageQueue.addLast(new PendingMessage(candidate, activeConversationSignature, messageGeneration));
        }
        processNextMessage();
    }

    /**
     * Gathers bubble texts above composerTop, sorts them top to bottom then left to right, and
     * assigns stable keys. Example: two incoming "ok" bubbles at y=400 and y=700 get
     * hash("in|ok")#1 and hash("in|ok")#2. A second node with the same text and identical bounds
     * is skipped as a duplicate.
     */
    private List<TextCandidate> collectVisibleCandidates(AccessibilityNodeInfo root, int composerTop) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        List<TextCandidate> raw = new ArrayList<>();
        collectTextCandidates(root, screenWidth, screenHeight, composerTop, raw, 0, false);
        raw.sort(Comparator.comparingInt((TextCandidate candidate) -> candidate.bounds.top)
                .thenComparingInt(candidate -> candidate.bounds.left));

        List<TextCandidate> results = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Map<String, Integer> textOccurrences = new HashMap<>();
        for (TextCandidate candidate : raw) {
            String geometry = (candidate.incoming ? "in|" : "out|") + candidate.text + "|"
                    + candidate.bounds.left + ":" + candidate.bounds.top + ":"
                    + candidate.bounds.right + ":" + candidate.bounds.bottom;
            if (!seen.add(geometry)) {
                continue;
            }
            String identityBase = (candidate.incoming ? "in|" : "out|") + candidate.text;
            int occurrence = textOccurrences.getOrDefault(identityBase, 0) + 1;
            textOccurrences.put(identityBase, occurrence);
            // The occurrence suffix depends on how many bubbles with the same text lie above on
            // screen, so a scroll can renumber repeated texts; distinct texts keep the same key
            // wherever they appear.
            candidate.key = sha256(identityBase) + "#" + occurrence;
            results.add(candidate);
        }
        return results;
    }

    /**
     * Processes the queue one message at a time: messageQueueRunning stays true until
     * finishQueuedMessage clears it and calls back here for the next task.
     */
    private void processNextMessage() {
        if (messageQueueRunning || translationPaused) {
            return;
        }
        PendingMessage task = messageQueue.pollFirst();
        if (task == null) {
            return;
        }
        // Tasks from an older generation or another conversation are discarded and the next one is
        // tried straight away.
        if (task.generation != messageGeneration || !task.conversationSignature.equals(activeConversationSignature)) {
            queuedMessageKeys.remove(task.candidate.key);
            processNextMessage();
            return;
        }
        messageQueueRunning = true;
        // Short texts that ShortMessagePolicy keeps as they are, or translates from its own table,
        // finish at once without a translator call.
        if (ShortMessagePolicy.preserveOriginal(task.candidate.text)) {
            finishQueuedMessage(task, "", "", true);
            return;
        }
        String shortTranslation = ShortMessagePolicy.commonTranslation(task.candidate.text);
        if (!shortTranslation.isEmpty()) {
            finishQueuedMessage(task, "", shortTranslation, true);
            return;
        }
        // A source inferred from the text and the stabilised customer language skips
        // identification; an empty result falls back to the identifier.
        String knownCustomerLanguage = customerLanguageStabilizer.currentLanguage();
        String confidentSource = ShortMessagePolicy.preferredSource(task.candidate.text, knownCustomerLanguage);
        if (!confidentSource.isEmpty()) {
            translateQueuedMessage(task, confidentSource);
            return;
        }
        translationManager.identify(task.candidate.text, new TranslationManager.LanguageCallback() {

            @Override
            public void onDetected(String language) {
                translateQueuedMessage(task, language);
            }

            @Override
            public void onError(String reason) {
                // If identification fails, a confirmed customer language is used, then cloud
                // auto-detect when cloud is enabled; otherwise the task counts as a failure.
                String knownFallback = ShortMessagePolicy.confirmedSource(customerLanguageStabilizer.currentLanguage());
                if (!knownFallback.isEmpty()) {
                    translateQueuedMessage(task, knownFallback);
                    return;
                }
                if (prefs.useCloudTranslation()) {
                    translateQueuedMessage(task, "auto");
                } else {
                    finishQueuedMessage(task, "", "", false);
                }
            }

        });
    }

    /**
     * Rechecks pause, generation, chat screen and conversation, since this can run after an
     * asynchronous identify call.
     */
    private void translateQueuedMessage(PendingMessage task, String sourceLanguage) {
        if (translationPaused || task.generation != messageGeneration || !chatDetailActive
                || !task.conversationSignature.equals(activeConversationSignature)) {
            finishQueuedMessage(task, "", "", false);
            return;
        }
        String normalizedSource = TranslationManager.normalizeLanguage(sourceLanguage);
        // Chinese messages are cached with an empty translation, so they are never drawn or
        // requested again while cached.
        if ("zh".equals(normalizedSource)) {
            finishQueuedMessage(task, normalizedSource, "", true);
            return;
        }
        TranslationManager.Callback callback = new TranslationManager.Callback() {
            @Override
            public void onSuccess(String translated, String modelLanguage) {
                // When the source was not known ("auto" or "und"), the language that the
                // translator reports is recorded as the source instead.
                String displaySource = "auto".equals(normalizedSource) || "und".equals(normalizedSource)
                        ? TranslationManager.normalizeLanguage(modelLanguage)
                        : normalizedSource;
                finishQueuedMessage(task, displaySource, translated, true);
            }

            @Override
            public void onError(String reason) {
                finishQueuedMessage(task, normalizedSource, "", false);
            }
        };
        // The cloud translator receives the source as given, while the local one receives the
        // normalised code.
        if (prefs.useCloudTranslation()) {
            cloudTranslationManager.translate(task.candidate.text, sourceLanguage, "zh", callback);
        } else {
            translationManager.translate(task.candidate.text, normalizedSource, "zh", callback);
        }
    }

    /**
     * Records a task's result and advances the queue. Results from an older generation are dropped
     * without touching state, because that generation change already cleared the queue and the
     * running flag.
     */
    private void finishQueuedMessage(PendingMessage task, String sourceLanguage, String translated, boolean success) {
        if (task.generation != messageGeneration) {
            return;
        }
        queuedMessageKeys.remove(task.candidate.key);
        messageQueueRunning = false;
        boolean sameConversation = task.conversationSignature.equals(activeConversationSignature);
        // Results for a conversation that is no longer active are neither cached nor counted as
        // failures.
        if (sameConversation && success) {
            messageFailureAttempts.remove(task.candidate.key);
            failedMessageKeys.remove(task.candidate.key);
            translationCache.put(task.candidate.key, new CachedTranslation(sourceLanguage, translated));
            if (!translated.isEmpty() && visibleMessageKeys.contains(task.candidate.key)) {
                TextCandidate visible = visibleCandidatesByKey.getOrDefault(task.candidate.key, task.candidate);
                overlay.showMessageTranslation(visible.key, translated, visible.bounds, visible.incoming);
            }
            // Only successful incoming translations with a concrete source feed the customer
            // language stabiliser.
            if (task.candidate.incoming && !translated.isEmpty() && !sourceLanguage.isEmpty()
                    && !sourceLanguage.equals("auto") && !sourceLanguage.equals("und")) {
                rememberCustomerLanguage(sourceLanguage, task.candidate.text);
            }
        } else if (sameConversation) {
            // The first failure of a visible bubble schedules one retry scan 1.5 s later. The
            // second marks it failed, so scans skip it. Example: fail, retry scan, fail again,
            // attempts=2, key added to failedMessageKeys.
            int failures = messageFailureAttempts.getOrDefault(task.candidate.key, 0) + 1;
            messageFailureAttempts.put(task.candidate.key, failures);
            if (failures >= 2) {
                failedMessageKeys.add(task.candidate.key);
            } else if (!translationPaused && visibleMessageKeys.contains(task.candidate.key)) {
                handler.removeCallbacks(retryScanRunnable);
                handler.postDelayed(retryScanRunnable, 1500);
            }
        }
        processNextMessage();
    }

    /**
     * Chooses the cloud or local translator from prefs; while paused it reports an error through
     * the callback instead of calling either.
     */
    private void translateText(
            String text,
            String sourceLanguage,
            String targetLanguage,
            TranslationManager.Callback callback
    ) {
        if (translationPaused) {
            callback.onError("翻译已暂停");
            return;
        }
        if (prefs.useCloudTranslation()) {
            cloudTranslationManager.translate(text, sourceLanguage, targetLanguage, callback);
        } else {
            translationManager.translate(text, sourceLanguage, targetLanguage, callback);
        }
    }

    /**
     * Flipping pause abandons all queued and running work through a generation bump. Resuming
     * schedules a fresh scan after 120 ms.
     */
    private void toggleTranslationPause() {
        translationPaused = !translationPaused;
        prefs.setTranslationPaused(translationPaused);
        handler.removeCallbacks(scanRunnable);
        handler.removeCallbacks(retryScanRunnable);
        messageGeneration++;
        outgoingTranslationRunning = false;
        messageQueueRunning = false;
        messageQueue.clear();
        queuedMessageKeys.clear();
        if (overlay == null) {
            return;
        }
        overlay.updatePauseState();
        if (translationPaused) {
            overlay.clearMessageTranslations();
            Toast.makeText(this, "翻译已暂停，不再扫描或发送翻译请求", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "翻译已继续", Toast.LENGTH_SHORT).show();
            handler.postDelayed(scanRunnable, 120);
        }
    }

    /**
     * Picks the composer among visible editable nodes in the lower screen area. A focused node
     * gets +100000, so it wins over any unfocused one. Among unfocused nodes the lowest bottom
     * edge wins. Example: unfocused with bottom 1900 scores 1900; focused with bottom 1500 scores
     * 101500.
     */
    private AccessibilityNodeInfo findComposer(AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> editableNodes = new ArrayList<>();
        collectEditableNodes(root, editableNodes, 0);
        return editableNodes.stream()
                .filter(this::isBottomChatComposer)
                .max(Comparator.comparingInt(node -> {
                    Rect bounds = new Rect();
                    node.getBoundsInScreen(bounds);
                    return (node.isFocused() ? 100_000 : 0) + bounds.bottom;
                }))
                .orElse(null);
    }

    /**
     * Example on a 1080x2000 screen: top must exceed 900, bottom must exceed 1040, and width must
     * exceed 216 px.
     */
    private boolean isBottomChatComposer(AccessibilityNodeInfo node) {
        if (node == null || !node.isVisibleToUser()) {
            return false;
        }
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        return !bounds.isEmpty()
                && bounds.top > screenHeight * 0.45
                && bounds.bottom > screenHeight * 0.52
                && bounds.width() > screenWidth * 0.20;
    }

    /**
     * Detects placeholder text: the framework hint flag, text equal to the hint, or a few fixed
     * placeholder strings. A fixed string only counts when there is no selection, because a
     * negative selection start and end means no cursor in the text.
     */
    private static boolean isComposerHint(AccessibilityNodeInfo node) {
        if (node == null) {
            return false;
        }
        if (node.isShowingHintText()) {
            return true;
        }
        CharSequence text = node.getText();
        CharSequence hint = node.getHintText();
        if (text != null && hint != null && text.toString().trim().equals(hint.toString().trim())) {
            return true;
        }
        if (text == null) {
            return false;
        }
        String value = text.toString().trim().toLowerCase(Locale.ROOT);
        return (value.equals("消息") || value.equals("输入消息") || value.equals("message")
                || value.equals("type a message") || value.equals("mensaje")
                || value.equals("escribe un mensaje"))
                && node.getTextSelectionStart() < 0
                && node.getTextSelectionEnd() < 0;
    }

    /**
     * Depth is capped at 40 to bound recursion on deep trees.
     */
    private void collectEditableNodes(AccessibilityNodeInfo node, List<AccessibilityNodeInfo> outputNodes, int depth) {
        if (node == null || depth > 40) {
            return;
        }
        if (node.isVisibleToUser() && (node.isEditable() || "android.widget.EditText".contentEquals(node.getClassName()))) {
            outputNodes.add(node);
        }
        for (int index = 0; index < node.getChildCount(); index++) {
            collectEditableNodes(node.getChild(index), outputNodes, depth + 1);
        }
    }

    /**
     * insideEditable is passed down, so text nodes anywhere under an editable field are never
     * taken as bubbles.
     */
    private void collectTextCandidates(
            AccessibilityNodeInfo node,
            int screenWidth,
            int screenHeight,
            int composerTop,
            List<TextCandidate> outputCandidates,
            int depth,
            boolean insideEditable
    ) {
        if (node == null || depth > 50) {
            return;
        }
        boolean isEditable = insideEditable
                || node.isEditable()
                || "android.widget.EditText".contentEquals(node.getClassName());
        CharSequence raw = node.getText();
        if (node.isVisibleToUser() && !isEditable && !node.isShowingHintText() && raw != null) {
            String text = raw.toString().trim();
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            // Example at height 2000: a bubble must start below y=240, clearing the header, and
            // end above the composer's top edge.
            boolean withinBubbleBand = bounds.top > screenHeight * 0.12 && bounds.bottom < composerTop;
            int leftGap = Math.max(0, bounds.left);
            int rightGap = Math.max(0, screenWidth - bounds.right);
            // Example at width 1080: the nearer edge gap must be under 259.2 px. A bubble closer
            // to the left edge, or centred, is marked incoming.
            boolean horizontalChatMargin = Math.min(leftGap, rightGap) < screenWidth * 0.24;
            if (!bounds.isEmpty() && withinBubbleBand && horizontalChatMargin && MessageTextFilter.isMessage(text)) {
                outputCandidates.add(new TextCandidate(text, bounds, leftGap <= rightGap));
            }
        }
        for (int index = 0; index < node.getChildCount(); index++) {
            collectTextCandidates(node.getChild(index), screenWidth, screenHeight, composerTop, outputCandidates, depth + 1, isEditable);
        }
    }

    /**
     * Checks only the CJK Unified Ideographs block U+4E00 to U+9FFF; characters outside it do not
     * count as Chinese here.
     */
    private static boolean containsChinese(String text) {
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if (value >= '\u4E00' && value <= '\u9FFF') {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty for null nodes, null text or hint text, so callers can compare results with plain
     * equals.
     */
    private static String textOf(AccessibilityNodeInfo node) {
        if (node == null || node.getText() == null || isComposerHint(node)) {
            return "";
        }
        return node.getText().toString().trim();
    }

    /**
     * The first signature is adopted at once. Later a different one must appear on two consecutive
     * calls. Example: active A; a scan sees B, so pending is B with 1 hit; the next sees B, giving
     * 2 hits, and B becomes active. Seeing A in between resets the count.
     */
    private void syncConversationContext(AccessibilityNodeInfo root) {
        String signature = findConversationSignature(root);
        if (signature.isEmpty()) {
            return;
        }
        if (signature.equals(activeConversationSignature)) {
            pendingConversationSignature = "";
            pendingConversationHits = 0;
            return;
        }
        if (!activeConversationSignature.isEmpty()) {
            if (!signature.equals(pendingConversationSignature)) {
                pendingConversationSignature = signature;
                pendingConversationHits = 1;
                return;
            }
            pendingConversationHits++;
            if (pendingConversationHits < 2) {
                return;
            }
        }
        activeConversationSignature = signature;
        pendingConversationSignature = "";
        pendingConversationHits = 0;
        customerLanguageSequence = 0L;
        // Restores the language remembered for this conversation, or an empty value if none is
        // stored.
        String rememberedCustomerLanguage = prefs.conversationLanguage(signature);
        customerLanguageStabilizer.reset(rememberedCustomerLanguage);
        prefs.setCustomerLanguage(rememberedCustomerLanguage);
        // Bubble keys are not scoped by conversation, so all queue and overlay state is cleared on
        // a switch.
        clearMessageTranslationState();
    }

    /**
     * Feeds each detection to the stabiliser with an increasing sequence number. Only when its
     * stable result differs from the stored language is the result saved globally and for this
     * conversation.
     */
    private void rememberCustomerLanguage(String sourceLanguage, String text) {
        String normalized = TranslationManager.normalizeLanguage(sourceLanguage);
        ConversationLanguageStabilizer.Result result = customerLanguageStabilizer.observe(
                normalized,
                text,
                ++customerLanguageSequence
        );
        if (result.language.isEmpty() || result.language.equals(prefs.customerLanguage())) {
            return;
        }
        prefs.setCustomerLanguage(result.language);
        prefs.setConversationLanguage(activeConversationSignature, result.language);
        // A new customer language can make earlier failures succeed, so failure records are wiped
        // and a rescan is scheduled.
        failedMessageKeys.clear();
        messageFailureAttempts.clear();
        handler.removeCallbacks(retryScanRunnable);
        if (!translationPaused) {
            handler.postDelayed(retryScanRunnable, SCAN_DELAY_MS);
        }
    }

    /**
     * Hashes the highest-scoring header text. An empty result, when no header is found, leaves the
     * active conversation unchanged.
     */
    private String findConversationSignature(AccessibilityNodeInfo root) {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        List<HeaderCandidate> candidates = new ArrayList<>();
        collectHeaderCandidates(root, screenHeight, candidates, 0);
        HeaderCandidate selected = candidates.stream()
                .max(Comparator.comparingInt(candidate -> candidate.score))
                .orElse(null);
        return selected == null ? "" : sha256(selected.text);
    }

    private void collectHeaderCandidates(
            AccessibilityNodeInfo node,
            int screenHeight,
            List<HeaderCandidate> candidates,
            int depth
    ) {
        if (node == null || depth > 35) {
            return;
        }
        CharSequence raw = node.getText();
        if (node.isVisibleToUser() && raw != null) {
            String text = raw.toString().trim();
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            String normalized = text.toLowerCase(Locale.ROOT);
            // Fixed status texts that can appear in the header band are excluded from the title
            // search.
            boolean notStatus = !(normalized.equals("whatsapp")
                    || normalized.equals("online")
                    || normalized.equals("typing…")
                    || normalized.equals("typing...")
                    || normalized.equals("last seen recently"));
            // Example at height 2000: text must lie between y=50 and y=240.
            boolean inConversationHeader = bounds.top >= screenHeight * 0.025
                    && bounds.bottom <= screenHeight * 0.12;
            if (inConversationHeader && notStatus && text.length() <= 120 && MessageTextFilter.isMessage(text)) {
                String id = node.getViewIdResourceName();
                // Length counts up to 30 points. A matching view id adds 200, so an id hit
                // outweighs any text length.
                int score = Math.min(text.length(), 30);
                if (id != null && id.matches("(?i).*(conversation|contact|toolbar).*(name|title).*")) {
                    score += 200;
                }
                // The band already ends at 12% of the height, so every candidate that passes the
                // check above also gets these 20 points.
                if (bounds.top < screenHeight * 0.15) {
                    score += 20;
                }
                candidates.add(new HeaderCandidate(text, score));
            }
        }
        for (int index = 0; index < node.getChildCount(); index++) {
            collectHeaderCandidates(node.getChild(index), screenHeight, candidates, depth + 1);
        }
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes; used for bubble keys and conversation signatures.
     */
    private static String sha256(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (byte item : bytes) {
                output.append(String.format(Locale.ROOT, "%02x", item));
            }
            return output.toString();
        } catch (Exception ignored) {
            // If SHA-256 is unavailable, the shorter String.hashCode hex is used instead.
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Chinese display name for status text; any code not listed, including "en", shows the English
     * name.
     */
    private static String languageDisplayName(String language) {
        switch (language) {
            case "es":
                return "西班牙语";
            case "fr":
                return "法语";
            case "de":
                return "德语";
            case "ja":
                return "日语";
            case "ko":
                return "韩语";
            case "pt":
                return "葡萄牙语";
            case "it":
                return "意大利语";
            case "ru":
                return "俄语";
            case "vi":
                return "越南语";
            case "th":
                return "泰语";
            case "ar":
                return "阿拉伯语";
            default:
                return "英语";
        }
    }

    /**
     * Full reset used on leaving the chat screen or switching packages; it also clears the stored
     * customer language in prefs.
     */
    private void resetConversationState() {
        chatDetailActive = false;
        pendingComposerText = "";
        lastAppliedComposerText = "";
        activeConversationSignature = "";
        pendingConversationSignature = "";
        pendingConversationHits = 0;
        customerLanguageSequence = 0L;
        customerLanguageStabilizer.reset("");
        prefs.setCustomerLanguage("");
        outgoingTranslationRunning = false;
        clearMessageTranslationState();
    }

    /**
     * Bumps the generation before clearing, so callbacks already in flight find a mismatch and are
     * dropped.
     */
    private void clearMessageTranslationState() {
        handler.removeCallbacks(retryScanRunnable);
        messageGeneration++;
        messageQueueRunning = false;
        messageQueue.clear();
        queuedMessageKeys.clear();
        visibleMessageKeys.clear();
        visibleCandidatesByKey.clear();
        failedMessageKeys.clear();
        messageFailureAttempts.clear();
        if (overlay != null) {
            overlay.clearMessageTranslations();
        }
    }

    /**
     * A bubble found on screen; key stays empty until collectVisibleCandidates assigns it.
     */
    private static final class TextCandidate {
        final String text;
        final Rect bounds;
        final boolean incoming;
        String key = "";

        TextCandidate(String text, Rect bounds, boolean incoming) {
            this.text = text;
            // Copies the Rect, since the caller's Rect is a local that could otherwise be shared.
            this.bounds = new Rect(bounds);
            this.incoming = incoming;
        }
    }

    /**
     * Cached result per key; an empty translated value means nothing is drawn for that bubble.
     */
    private static final class CachedTranslation {
        final String sourceLanguage;
        final String translated;

        CachedTranslation(String sourceLanguage, String translated) {
            this.sourceLanguage = sourceLanguage;
            this.translated = translated;
        }
    }

    /**
     * Queue entry tied to the conversation and generation current when it was enqueued, so stale
     * results can be detected.
     */
    private static final class PendingMessage {
        final TextCandidate candidate;
        final String conversationSignature;
        final long generation;

        PendingMessage(TextCandidate candidate, String conversationSignature, long generation) {
            this.candidate = candidate;
            this.conversationSignature = conversationSignature;
            this.generation = generation;
        }
    }

    /**
     * Header text with its score for picking the conversation title.
     */
    private static final class HeaderCandidate {
        final String text;
        final int score;

        HeaderCandidate(String text, int score) {
            this.text = text;
            this.score = score;
        }
    }
}

/*
 * Runs on-device ML Kit translation one request at a time per language direction. translate
 * normalizes the tags, answers unsupported or same-language cases at once, and queues the rest
 * under a "source>target" key; it starts work only when no request for that key is running.
 * executeRequest downloads the model if needed and translates, and on success or final failure
 * hands off to finishRequest, which starts the next queued request. A failed attempt closes and
 * drops the cached translator and retries once with a fresh one. Shared maps and the closed flag
 * are guarded by the instance monitor.
 */
package com.galvilor.mobile;

import android.os.Handler;
import android.os.Looper;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 拥有设备端 ML Kit 语言识别和翻译；每个所需模型按需下载后在本地翻译。
 */
public final class TranslationManager {
    /**
     * 描述异步翻译如何结束的回调。
     */
    public interface Callback {
        /**
         * 传递成功的翻译及其源语言标签。
         * @param translated 翻译后的文本
         * @param detectedLanguage 规范化后的源语言标签
         */
        void onSuccess(String translated, String detectedLanguage);
        /**
         * 返回可直接显示给用户的错误描述。
         * @param message 错误描述
         */
        void onError(String message);
    }

    /** 返回 ML Kit 识别并规范化后的语言标签。 */
    public interface LanguageCallback {
        void onDetected(String language);
        void onError(String message);
    }

    /** 按语言方向排队的单个翻译请求。 */
    private static final class TranslationRequest {
        final String text;
        /**
         * sourceLanguage is the normalized tag reported back through onSuccess; sourceCode and
         * targetCode are the ML Kit codes used to build the translator.
         */
        final String sourceLanguage;
        final String sourceCode;
        final String targetCode;
        final Callback callback;

        TranslationRequest(String text, String sourceLanguage, String sourceCode,
                           String targetCode, Callback callback) {
            this.text = text;
            this.sourceLanguage = sourceLanguage;
            this.sourceCode = sourceCode;
            this.targetCode = targetCode;
            this.callback = callback;
        }
    }

    private final LanguageIdentifier identifier = LanguageIdentification.getClient();
    /**
     * Keyed by the directional pair key, e.g. "en>zh", so "zh>en" gets its own translator.
     */
    private final Map<String, Translator> translators = new HashMap<>();
    /** 每个语言方向最多允许一次下载/翻译操作处于活跃状态，其余请求排队。 */
    private final Map<String, ArrayDeque<TranslationRequest>> pendingByPair =
            new HashMap<>();
    /**
     * A key is present from when its first request starts until its queue drains; translate uses
     * the result of add to decide who starts work.
     */
    private final Set<String> activePairs = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once by close and never reset; translate rejects new work and failed requests are not
     * retried once it is true.
     */
    private boolean closed;

    /** Identifies the language of the text and reports the normalized tag. */
    public void identify(String text, LanguageCallback callback) {
        String clean = cleanText(text);
        if (clean.isEmpty()) {
            callback.onError("没有可识别的文字");
            return;
        }
        identifier.identifyLanguage(clean)
                .addOnSuccessListener(tag -> {
                    String normalized = normalizeLanguage(tag);
                    // ML Kit reports "und" when it cannot decide, and that case is turned into an
                    // error rather than a detected language.
                    if ("und".equals(normalized)) {
                        callback.onError("暂时无法识别该语言");
                        return;
                    }
                    callback.onDetected(normalized);
                })
                .addOnFailureListener(error ->
                        callback.onError(messageOf(error, "语言识别失败")));
    }

    /** Identifies the source language, then translates into the target language. */
    public void translateAuto(String text, String targetLanguage, Callback callback) {
        identify(text, new LanguageCallback() {
            @Override
            public void onDetected(String detectedLanguage) {
                translate(text, detectedLanguage, targetLanguage, callback);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /** 仅下载所选的配对并使用给定的来源翻译。 */
    public void translate(String rawText, String sourceTag, String targetTag,
                          Callback callback) {
        String text = cleanText(rawText);
        if (text.isEmpty()) {
            callback.onError("没有可翻译的文字");
            return;
        }
        String sourceLanguage = normalizeLanguage(sourceTag);
        String targetLanguage = normalizeLanguage(targetTag);
        String sourceCode = TranslateLanguage.fromLanguageTag(sourceLanguage);
        String targetCode = TranslateLanguage.fromLanguageTag(targetLanguage);
        if (sourceCode == null || targetCode == null) {
            callback.onError("暂不支持这个语言组合");
            return;
        }
        // E.g. "en-GB" to "en-US": both resolve to the same code, so the cleaned text is returned
        // without any model download or queueing.
        if (sourceCode.equals(targetCode)) {
            callback.onSuccess(text, sourceLanguage);
            return;
        }

        String pairKey = sourceCode + '>' + targetCode;
        TranslationRequest request = new TranslationRequest(
                text, sourceLanguage, sourceCode, targetCode, callback);
        boolean startRequest;
        synchronized (this) {
            if (closed) {
                callback.onError("翻译服务已停止，请重新打开应用");
                return;
            }
            // The request is queued even when it runs immediately. The head of each queue is the
            // running request, which finishRequest polls off.
            pendingByPair.computeIfAbsent(pairKey, ignored -> new ArrayDeque<>())
                    .addLast(request);
            // add returns false while another request for this direction is active, so this caller
            // only waits for finishRequest to reach it.
            startRequest = activePairs.add(pairKey);
        }
        // Started outside the lock; finishRequest takes the lock again when the task ends.
        if (startRequest) executeRequest(pairKey, request, 0);
    }

    /** 按需下载模型后翻译；首次失败时丢弃翻译器并重试一次。 */
    private void executeRequest(String pairKey, TranslationRequest request, int attempt) {
        Translator translator = translatorFor(pairKey, request.sourceCode,
                request.targetCode);
        // Rethrowing a failed download makes the chained task fail, so a single failure listener
        // covers both download and translation errors.
        translator.downloadModelIfNeeded(
                        new DownloadConditions.Builder().build())
                .continueWithTask(task -> {
                    if (!task.isSuccessful()) throw task.getException();
                    return translator.translate(request.text);
                })
                .addOnSuccessListener(translated -> {
                    // The finally block advances the queue even if the caller's callback throws;
                    // otherwise the pair would stay active forever.
                    try {
                        request.callback.onSuccess(translated,
                                request.sourceLanguage);
                    } finally {
                        finishRequest(pairKey);
                    }
                })
                .addOnFailureListener(error -> {
                    // 失败后丢弃该翻译器，重试时会重新创建。
                    discardTranslator(pairKey, translator);
                    // Only the first attempt retries, and only while open. finishRequest is
                    // skipped here, so the pair stays active and the request remains at its queue
                    // head.
                    if (attempt == 0 && isOpen()) {
                        executeRequest(pairKey, request, 1);
                        return;
                    }
                    try {
                        request.callback.onError(friendlyTranslationError(error));
                    } finally {
                        finishRequest(pairKey);
                    }
                });
    }

    /**
     * 为每个语言方向复用一个 ML Kit 翻译器，不存在时创建并缓存。
     * @param pairKey   源与目标语言组合的身份字符串
     * @param sourceCode 源 ML Kit 语言代码
     * @param targetCode 目标 ML Kit 语言代码
     * @return 该方向的翻译器
     */
    private synchronized Translator translatorFor(String pairKey, String sourceCode,
                                                  String targetCode) {
        Translator translator = translators.get(pairKey);
        if (translator != null) return translator;

        TranslatorOptions options = new TranslatorOptions.Builder()
                .setSourceLanguage(sourceCode)
                .setTargetLanguage(targetCode)
                .build();
        translator = Translation.getClient(options);
        translators.put(pairKey, translator);
        return translator;
    }

    private synchronized void discardTranslator(String pairKey,
                                                Translator translator) {
        // The identity check leaves a newer cached translator alone, and skips one that close has
        // already closed and cleared.
        if (translators.get(pairKey) != translator) return;
        translators.remove(pairKey);
        translator.close();
    }

    /**
     * 启动语言方向中排队的下一个请求，确保同一对之间没有重叠的模型任务。
     * @param pairKey 语言方向标识符
     */
    private void finishRequest(String pairKey) {
        TranslationRequest next = null;
        synchronized (this) {
            ArrayDeque<TranslationRequest> queue = pendingByPair.get(pairKey);
            // This removes the finished head. peekFirst below leaves the next request at the head,
            // where it counts as running.
            if (queue != null) queue.pollFirst();
            if (queue == null || queue.isEmpty()) {
                pendingByPair.remove(pairKey);
                // Removing the key lets the next translate call for this direction start at once.
                activePairs.remove(pairKey);
            } else if (!closed) {
                next = queue.peekFirst();
            }
        }
        if (next != null) executeRequest(pairKey, next, 0);
    }

    /**
     * 检查翻译服务是否尚未关闭。
     * @return 未关闭时为真
     */
    private synchronized boolean isOpen() {
        return !closed;
    }

    /** 关闭识别器和所有翻译器，清空队列并移除主线程上待处理的消息。 */
    public synchronized void close() {
        // Tasks already in flight may still complete and call back; their finishRequest finds no
        // queue and does nothing more.
        closed = true;
        identifier.close();
        for (Translator translator : translators.values()) translator.close();
        translators.clear();
        pendingByPair.clear();
        activePairs.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 将语言标签规范化为小写基础语言；中文统一为“zh”，空输入返回“und”。
     * @param tag 可能为空或格式错误的语言标识符
     * @return 规范化后的语言标签
     */
    public static String normalizeLanguage(String tag) {
        if (tag == null || tag.trim().isEmpty()) return "und";
        String normalized = tag.trim().toLowerCase(Locale.ROOT);
        // Examples: "en-US" gives "en", "zh-Hant-TW" gives "zh", and a blank tag gives "und".
        // Unlike confirmedSource, Chinese is kept as "zh" rather than emptied.
        if (normalized.startsWith("zh")) return "zh";
        int separator = normalized.indexOf('-');
        return separator > 0 ? normalized.substring(0, separator) : normalized;
    }

    /**
     * 将方向标记替换为空格并去掉首尾空白。
     * @param value 输入字符串
     * @return 处理结果
     */
    private static String cleanText(String value) {
        if (value == null) return "";
        // Left-to-right and right-to-left marks become spaces before trimming, so text made only
        // of those marks ends up empty and is rejected.
        return value.replace('\u200E', ' ')
                .replace('\u200F', ' ').trim();
    }

    /** 提取异常消息；消息为空时使用给定的备用文本。 */
    private static String messageOf(Exception error, String fallback) {
        String value = error == null ? "" : error.getMessage();
        // A null error, or a null or blank message, yields the fallback.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /** 将翻译异常转换为面向用户的提示。 */
    private static String friendlyTranslationError(Exception error) {
        String value = messageOf(error, "").trim();
        String folded = value.toLowerCase(Locale.ROOT);
        // Blank and generic or internal messages are checked first, so a message containing both
        // "internal" and "network" gets the tap-again hint.
        if (value.isEmpty() || folded.contains("generic")
                || folded.contains("internal")) {
            return "本地翻译暂时失败，请再次点击翻译";
        }
        if (folded.contains("download") || folded.contains("network")) {
            return "语言包下载失败，请检查网络后重试";
        }
        return "本地翻译失败：" + value;
    }
}

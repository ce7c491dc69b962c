/*
 * Sends text to the license server's translate endpoint on one background thread and reports the
 * outcome on the main thread through TranslationManager.Callback. translate checks the text, the
 * plan, the license and the target synchronously, so those errors reach the callback on the
 * caller's thread. It then queues request, which posts JSON with license, device and language
 * fields, makes at most two attempts, stores any returned usage in AppPrefs and delivers the
 * translation. close shuts the executor down, after which further translate calls are rejected.
 */
package com.galvilor.mobile;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CloudTranslationManager {
    /**
     * Counts the first try too, so a request is retried at most once.
     */
    private static final int MAX_ATTEMPTS = 2;

    private final Context context;
    private final AppPrefs prefs;
    /**
     * One worker thread runs queued requests one at a time, in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler;
    /**
     * Set by close on the main thread; posted callbacks check it there, so a result that a
     * blocked request posts after close is dropped.
     */
    private boolean closed;

    public CloudTranslationManager(Context context) {
        // Holds the application context so the manager does not keep a shorter-lived context
        // reachable.
        this.context = context.getApplicationContext();
        this.prefs = new AppPrefs(context);
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public void translate(
        String text,
        String sourceLanguage,
        String targetLanguage,
        TranslationManager.Callback callback
    ) {
        // These early errors call the callback directly, not through mainHandler.
        String clean = text == null ? "" : text.trim();
        if (clean.isEmpty()) {
            callback.onError("没有可翻译的文字");
            return;
        }

        if (!prefs.isCloudPlan() || !prefs.isLicenseUsable()) {
            callback.onError("请先激活手机/PC 通用云端商务版许可证");
            return;
        }

        String targetError = OutgoingLanguagePolicy.targetError(targetLanguage);
        if (!targetError.isEmpty()) {
            callback.onError(targetError);
            return;
        }

        // The id is made once per translate call, and the same id is sent on both attempts.
        String requestId = UUID.randomUUID().toString();
        String requestedTarget = targetLanguage.trim();
        executor.execute(() -> request(clean, sourceLanguage, requestedTarget, requestId, callback));
    }

    public void close() {
        closed = true;
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void request(
        String text,
        String sourceLanguage,
        String targetLanguage,
        String requestId,
        TranslationManager.Callback callback
    ) {
        Exception lastError = null;
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt += 1) {
            HttpURLConnection connection = null;
            try {
                // The URL is rebuilt on each attempt from the current server setting.
                URL url = new URL(prefs.serverUrl() + "/v1/translate");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(45_000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);

                JSONObject request = new JSONObject();
                request.put("licenseKey", prefs.licenseKey());
                request.put("deviceId", LicenseManager.deviceId(context));
                request.put("productId", prefs.productId());
                request.put("requestId", requestId);
                request.put("text", text);
                request.put("sourceLanguage", normalizeSource(sourceLanguage));
                request.put("targetLanguage", targetLanguage);
                request.put("conversationLanguage", conversationLanguage(sourceLanguage, targetLanguage));

                byte[] bodyBytes = request.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bodyBytes);
                }

                int statusCode = connection.getResponseCode();
                // Non-2xx responses read the error stream, which may be null; readAll turns that
                // into "{}", so code and error lookups fall back to their defaults.
                InputStream responseStream = statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
                // A body that is not JSON throws here and is handled by the catch below as a
                // failed attempt.
                JSONObject response = new JSONObject(readAll(responseStream));

                if (statusCode < 200 || statusCode >= 300 || !response.optBoolean("ok")) {
                    String code = response.optString("code");
                    // For example, a 503 on the first attempt gives 0 + 1 < 2 and a retryable
                    // status, so the loop pauses 650 ms and tries again; a second 503 delivers the
                    // server's error text, or the default message.
                    if (attempt + 1 < MAX_ATTEMPTS && isRetryable(statusCode, code)) {
                        pauseBeforeRetry();
                        continue;
                    }
                    deliverError(callback, response.optString("error", "云端翻译失败"));
                    return;
                }

                // Usage is read from "quota" or "usage", the total from "total" or "quota"; the
                // stored expiry is passed back unchanged.
                JSONObject usage = response.optJSONObject("quota");
                if (usage == null) {
                    usage = response.optJSONObject("usage");
                }
                if (usage != null) {
                    prefs.updateCloudUsage(
                        usage.optLong("used"),
                        usage.optLong("total", usage.optLong("quota")),
                        usage.optLong("remaining"),
                        prefs.expiresAt()
                    );
                }

                String translated = response.optString("translation", response.optString("text"));
                // An empty translation throws, so on the first attempt it is retried like any
                // other exception.
                if (translated.trim().isEmpty()) {
                    throw new IllegalStateException("云端翻译未返回译文");
                }
                deliverSuccess(callback, translated, normalizeSource(sourceLanguage));
                return;
            } catch (Exception error) {
                lastError = error;
                // Any exception uses up an attempt; after the last one the loop exits and a
                // generic message is built below.
                if (attempt + 1 >= MAX_ATTEMPTS) {
                    break;
                }
                pauseBeforeRetry();
            } finally {
                // Runs on every path, including the continue and return above.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        String detail = lastError == null ? "" : lastError.getMessage();
        // The last exception's message is shown when it has one; otherwise a fixed connection
        // message is sent.
        String message = detail == null || detail.trim().isEmpty()
            ? "暂时无法连接云端翻译服务，请重试"
            : "云端翻译失败：" + detail;
        deliverError(callback, message);
    }

    /**
     * Picks a concrete language for the chat. The source is used unless it is "auto", "und" or
     * "zh"; then the target is used unless it is empty or "zh"; then the outgoing preference; then
     * "auto". For example, source "auto" with target "es" gives "es".
     */
    private String conversationLanguage(String sourceLanguage, String targetLanguage) {
        String source = normalizeSource(sourceLanguage);
        if (!"auto".equals(source) && !"und".equals(source) && !"zh".equals(source)) {
            return source;
        }

        String target = targetLanguage == null ? "" : targetLanguage.trim();
        if (!target.isEmpty() && !"zh".equalsIgnoreCase(target)) {
            return target;
        }

        String outgoing = prefs.outgoingLanguage();
        return outgoing.isEmpty() ? "auto" : outgoing;
    }

    private static String normalizeSource(String value) {
        return value == null || value.trim().isEmpty() ? "auto" : value.trim();
    }

    private static boolean isRetryable(int statusCode, String errorCode) {
        // Retries on 408, on 429, on any status of 500 or more, and on 409 only when the code is
        // REQUEST_IN_PROGRESS.
        return statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
            || (statusCode == HttpURLConnection.HTTP_CONFLICT && "REQUEST_IN_PROGRESS".equals(errorCode))
            || statusCode == 429
            || statusCode >= 500;
    }

    private static void pauseBeforeRetry() {
        try {
            Thread.sleep(650);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that sleep cleared, so an interrupt from shutdownNow
            // stays visible to later blocking calls.
            Thread.currentThread().interrupt();
        }
    }

    private void deliverSuccess(TranslationManager.Callback callback, String translation, String detected) {
        // Posting keeps callbacks on the main thread; none runs once close has been called.
        mainHandler.post(() -> {
            if (!closed) callback.onSuccess(translation, detected);
        });
    }

    private void deliverError(TranslationManager.Callback callback, String message) {
        mainHandler.post(() -> {
            if (!closed) callback.onError(message);
        });
    }

    private static String readAll(InputStream stream) throws Exception {
        if (stream == null) {
            return "{}";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8)
        )) {
            String line;
            // Lines are joined without separators, which leaves a JSON body's meaning unchanged;
            // an empty body becomes "{}".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.length() == 0 ? "{}" : builder.toString();
    }
}

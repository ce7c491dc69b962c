/*
 * Client for a license server. activate, validate and deactivate each POST a JSON payload through
 * request, which runs on one background thread and answers on that thread. deliver then posts the
 * user-facing result to the main looper. Activation tries a fixed list of product IDs in order and
 * moves to the next one only on a PRODUCT_MISMATCH reply. Successful responses are saved to
 * AppPrefs through saveLicenseResponse. close shuts the executor down, after which it rejects
 * further requests.
 */
package com.galvilor.mobile;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 两个 Android 手机付费版共用服务端授权接口；成功后写入对应产品。 */
public final class LicenseManager
{
    /** 授权请求完成回调。 */
    public interface Callback
    {
        /**
         * ok is the outcome and text is a message for the user. Failure paths pass 0 devices and a
         * maximum of 5 as placeholders.
         */
        void onResult(boolean ok, String text, int deviceCount, int maxDevices);
    }

    private interface ResponseCallback
    {
        void onResponse(boolean ok, JSONObject body, String error);
    }

    /**
     * A single thread runs requests one at a time, so a fallback activation queued from a callback
     * starts only after the current request finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context context;
    private final AppPrefs prefs;

    /** 创建授权管理器，并使用应用上下文执行网络请求。 */
    public LicenseManager(Context context)
    {
        // The application context outlives the caller's screen and provides the main looper that
        // deliver uses.
        this.context = context.getApplicationContext();
        prefs = new AppPrefs(context);
    }

    /** 支持 Local/Cloud Android 产品 ID 的激活；不在 Activity 线程访问网络。 */
    public void activate(String key, String serverUrl, Callback callback)
    {
        // Trims, upper-cases and removes all whitespace, so " abcd 1234 " becomes "ABCD1234".
        String normalized = normalizeKey(key);
        // Saved before the key is checked, so even a rejected empty key stores the URL, and
        // request later reads it back from prefs.
        prefs.setServerUrl(serverUrl);
        if (normalized.isEmpty())
        {
            deliver(callback, false, "请输入手机版许可证", 0, 5);
            return;
        }
        // The local lifetime product is tried first. The cloud product is tried only if the server
        // reports a product mismatch.
        activateWithProduct(normalized, new String[]{
            "wa-local-translator-android-lifetime",
            "wa-cloud-translator-business"
        }, 0, callback);
    }

    private void activateWithProduct(String key, String[] productIds, int index,
        Callback callback)
    {
        // index must be within productIds. The recursion below advances it only while another ID
        // remains.
        String productId = productIds[index];
        request("/v1/activate", key, productId, (ok, body, error) ->
        {
            if (ok)
            {
                saveLicenseResponse(key, productId, body, true);
                // The message is picked after saving, so isCloudPlan reflects the plan just
                // stored.
                deliver(callback, true, (prefs.isCloudPlan() ? "手机/PC 通用云端商务版" :
                    "Android 本地买断版").concat("激活成功"),
                    body.optInt("deviceCount"), body.optInt("maxDevices", 5));
            }
            else if ("PRODUCT_MISMATCH".equals(body.optString("code")) &&
                index + 1 < productIds.length)
            {
                // Runs on the executor thread and queues the next attempt behind the current one.
                activateWithProduct(key, productIds, index + 1, callback);
            }
            else
            {
                deliver(callback, false, error, 0, 5);
            }
        });
    }

    /** 验证已保存授权码；服务端暂不可用时允许使用离线宽限。 */
    public void validate(Callback callback)
    {
        String key = prefs.licenseKey();
        if (key.isEmpty())
        {
            deliver(callback, false, "尚未激活", 0, 5);
            return;
        }
        // Validates against the product ID saved at activation, not the activation list.
        request("/v1/validate", key, prefs.productId(), (ok, body, error) ->
        {
            if (ok)
            {
                saveLicenseResponse(prefs.licenseKey(), prefs.productId(), body, false);
                deliver(callback, true, "许可证有效", body.optInt("deviceCount"),
                    body.optInt("maxDevices", 5));
                return;
            }
            // Any failure, whether a network error or a server rejection, is accepted as success
            // while prefs reports the license usable.
            if (prefs.isLicenseUsable())
            {
                deliver(callback, true, "服务器暂不可用，正在使用离线宽限", 0, 5);
                return;
            }
            deliver(callback, false, error, 0, 5);
        });
    }

    /** 解绑当前设备并清空本地授权。 */
    public void deactivate(Callback callback)
    {
        String key = prefs.licenseKey();
        if (key.isEmpty())
        {
            // Local state is cleared even when no key exists, and this is reported as success.
            prefs.clearLicense();
            deliver(callback, true, "本机没有绑定许可证", 0, 5);
            return;
        }
        request("/v1/deactivate", key, prefs.productId(), (ok, body, error) ->
        {
            if (ok)
            {
                // The local license is cleared only after the server confirms. On failure it stays
                // in place.
                prefs.clearLicense();
                deliver(callback, true, "本机已解绑", body.optInt("deviceCount"),
                    body.optInt("maxDevices", 5));
            }
            else
            {
                deliver(callback, false, error, 0, 5);
            }
        });
    }

    /** 释放授权请求线程。 */
    public void close()
    {
        executor.shutdownNow();
    }

    private void request(String path, String key, String productId, ResponseCallback callback)
    {
        // ResponseCallback handlers run on this background thread, which is why they reply through
        // deliver.
        executor.execute(() ->
        {
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL(prefs.serverUrl() + path)
                    .openConnection();
                connection.setRequestMethod("POST");
                // Connection timeout is 8 s and read timeout is 15 s. Hitting either ends up in
                // the catch block below.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                JSONObject payload = new JSONObject();
                payload.put("licenseKey", key);
                payload.put("deviceId", deviceId(context));
                payload.put("deviceName", deviceName());
                payload.put("productId", productId);
                payload.put("extensionVersion", "0.3.5");
                byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream stream = connection.getOutputStream())
                {
                    stream.write(data);
                }
                int status = connection.getResponseCode();
                // Non-2xx replies are read from the error stream, which may be null. readAll turns
                // null into an empty string.
                String text = readAll(status >= 200 && status < 300 ?
                    connection.getInputStream() : connection.getErrorStream());
                // An empty body becomes an empty object. Text that isn't JSON throws and is
                // reported as a connection failure.
                JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                // Success needs both a 2xx status and "ok": true in the body. Otherwise the
                // server's "error" text or a default message is used.
                if (status >= 200 && status < 300 && body.optBoolean("ok"))
                    callback.onResponse(true, body, "");
                else
                    callback.onResponse(false, body, body.optString("error", "授权服务返回错误"));
            }
            catch (Exception error)
            {
                callback.onResponse(false, new JSONObject(),
                    "无法连接授权服务器：" + safeMessage(error));
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
        });
    }

    /** 生成隐私友好的稳定设备 ID；不上传真实 Android ID。 */
    static String deviceId(Context context) throws Exception
    {
        // SHA-256 of the Android ID plus the package name, so the same device yields different IDs
        // for different packages. A null ID falls back to "unknown".
        String id = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
        String seed = (id == null ? "unknown" : id) + ":" + context.getPackageName();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(
            StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters.
        for (byte item : hash)
            builder.append(String.format(Locale.ROOT, "%02x", item));
        return builder.toString();
    }

    /** 返回用户可识别的 Android 设备名称。 */
    static String deviceName()
    {
        String manufacturer = Build.MANUFACTURER == null ? "Android" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "device" : Build.MODEL;
        return (manufacturer + " " + model).trim();
    }

    private static String normalizeKey(String value)
    {
        if (value == null)
            return "";
        // Whitespace inside the key is removed as well as at its ends.
        return value.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    private static String readAll(InputStream stream) throws Exception
    {
        if (stream == null)
            return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream,
            StandardCharsets.UTF_8)))
        {
            String line;
            // readLine drops line breaks, so lines are joined directly. This is harmless for a
            // JSON body.
            while ((line = reader.readLine()) != null)
                builder.append(line);
        }
        return builder.toString();
    }

    private static String safeMessage(Exception error)
    {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ?
            error.getClass().getSimpleName() : message;
    }

    private void deliver(Callback callback, boolean ok, String text, int deviceCount, int maxDevices)
    {
        // Callbacks always run on the main thread, even when deliver is called from the executor
        // thread.
        new Handler(context.getMainLooper()).post(() -> callback.onResult(ok, text,
            deviceCount, maxDevices));
    }

    private void saveLicenseResponse(String key, String productId, JSONObject body,
        boolean activation)
    {
        // Usage figures come from "quota", or else from "usage". If neither is present, the stored
        // values are kept.
        JSONObject quota = body.optJSONObject("quota");
        if (quota == null)
            quota = body.optJSONObject("usage");
        long used = quota == null ? prefs.usageUsed() : quota.optLong("used");
        // "total" is preferred, then "quota", and 0 if the object has neither.
        long total = quota == null ? prefs.usageQuota() : quota.optLong("total",
            quota.optLong("quota"));
        long remaining = quota == null ? prefs.usageRemaining() : quota.optLong("remaining");
        // A productId in the server reply overrides the one that was requested.
        String actualProductId = body.optString("productId", productId);
        String plan = body.optString("plan", prefs.plan());
        String expiresAt = body.optString("expiresAt", prefs.expiresAt());
        // Activation also stores the key and licenseId. Validation only refreshes product, plan,
        // expiry and usage.
        if (activation)
        {
            prefs.saveActivatedLicense(key, body.optString("licenseId"), actualProductId,
                plan, expiresAt, used, total, remaining);
        }
        else
        {
            prefs.updateLicenseState(actualProductId, plan, expiresAt, used, total, remaining);
        }
    }

}

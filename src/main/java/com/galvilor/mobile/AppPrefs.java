/*
 * Keeps license, usage and translation settings in one private SharedPreferences file, with each
 * getter reading a key with a default and each setter writing through apply(). License state is
 * written whole by saveActivatedLicense, refreshed by updateLicenseState, updateCloudUsage and
 * touchLicense, and removed by clearLicense, while isLicenseUsable judges it from the stored key,
 * expiry and last-validation time. The stored plan gates the translation engine: any non-cloud
 * plan forces "local". The engine in turn decides which outgoing-language key is read and written.
 * Per-chat languages live together as one JSON object string.
 */
package com.galvilor.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.util.Locale;

import org.json.JSONObject;

public final class AppPrefs {
    /**
     * Name of the preferences file; renaming it leaves every previously stored value behind in the
     * old file.
     */
    private static final String NAME = "wa_mobile_translator";
    private static final String KEY_LICENSE = "license_key";
    private static final String KEY_LICENSE_ID = "license_id";
    private static final String KEY_PRODUCT_ID = "product_id";
    private static final String KEY_PLAN = "license_plan";
    private static final String KEY_EXPIRES_AT = "license_expires_at";
    /**
     * Epoch milliseconds of the last license write or touch; 0 (the default) means the license was
     * never validated.
     */
    private static final String KEY_LAST_VALID = "license_last_valid";
    private static final String KEY_TRANSLATION_ENGINE = "translation_engine";
    private static final String KEY_USAGE_USED = "usage_used";
    private static final String KEY_USAGE_QUOTA = "usage_quota";
    private static final String KEY_USAGE_REMAINING = "usage_remaining";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_AUTO_INCOMING = "auto_incoming";
    private static final String KEY_AUTO_OUTGOING = "auto_outgoing";
    private static final String KEY_FOLLOW_CUSTOMER = "follow_customer";
    private static final String KEY_CUSTOMER_LANGUAGE = "customer_language";
    /**
     * Holds a JSON object string mapping each chat key to a language code.
     */
    private static final String KEY_CONVERSATION_LANGUAGES = "conversation_languages";
    private static final String KEY_FALLBACK_LANGUAGE = "fallback_language";
    /**
     * Kept apart from KEY_FALLBACK_LANGUAGE so a choice made in cloud mode does not replace the
     * local-mode choice.
     */
    private static final String KEY_LOCAL_FALLBACK_LANGUAGE = "local_fallback_language";
    private static final String KEY_CUSTOM_OUTGOING_LANGUAGE = "outgoing_custom_language";
    private static final String KEY_ACCESSIBILITY_CONSENT = "accessibility_consent";
    private static final String KEY_TRANSLATION_PAUSED = "translation_paused";

    private final SharedPreferences prefs;

    public AppPrefs(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String licenseKey() {
        return prefs.getString(KEY_LICENSE, "");
    }

    public String licenseId() {
        return prefs.getString(KEY_LICENSE_ID, "");
    }

    /**
     * The override checks the stored plan as well as the stored id, so a cloud plan reports the
     * cloud product id even when the stored id is the local one.
     */
    public String productId() {
        String productId = prefs.getString(
            KEY_PRODUCT_ID,
            BuildConfig.LOCAL_PRODUCT_ID
        );

        // Cloud plans and legacy cloud product ids all map to the unified cloud product
        return isCloudPlanValue(plan()) || isLegacyCloudProductId(productId)
            ? BuildConfig.CLOUD_PRODUCT_ID
            : productId;
    }

    public String plan() {
        return prefs.getString(KEY_PLAN, "");
    }

    public String expiresAt() {
        return prefs.getString(KEY_EXPIRES_AT, "");
    }

    public long lastValidAt() {
        return prefs.getLong(KEY_LAST_VALID, 0);
    }

    public void saveActivatedLicense(
        String licenseKey,
        String licenseId,
        String productId,
        String plan,
        String expiresAt,
        long usageUsed,
        long usageQuota,
        long usageRemaining
    ) {
        // The key is trimmed and upper-cased with Locale.ROOT so its stored form does not depend
        // on the device locale. A null expiry is stored as "", which the usability check reads as
        // "no expiry". The engine is reset from the plan, and the validation time is stamped now,
        // which starts a fresh grace period.
        boolean cloudPlan = isCloudPlanValue(plan);
        prefs.edit()
            .putString(KEY_LICENSE, licenseKey.trim().toUpperCase(Locale.ROOT))
            .putString(KEY_LICENSE_ID, licenseId)
            .putString(KEY_PRODUCT_ID, productId)
            .putString(KEY_PLAN, plan)
            .putString(KEY_EXPIRES_AT, expiresAt == null ? "" : expiresAt)
            .putLong(KEY_USAGE_USED, usageUsed)
            .putLong(KEY_USAGE_QUOTA, usageQuota)
            .putLong(KEY_USAGE_REMAINING, usageRemaining)
            .putString(KEY_TRANSLATION_ENGINE, cloudPlan ? "cloud" : "local")
            .putLong(KEY_LAST_VALID, System.currentTimeMillis())
            .apply();
    }

    public void updateLicenseState(
        String productId,
        String plan,
        String expiresAt,
        long usageUsed,
        long usageQuota,
        long usageRemaining
    ) {
        // Unlike saveActivatedLicense this leaves the key, license id and stored engine as they
        // are; a stale engine is harmless because translationEngine() ignores it for non-cloud
        // plans.
        prefs.edit()
            .putString(KEY_PRODUCT_ID, productId)
            .putString(KEY_PLAN, plan)
            .putString(KEY_EXPIRES_AT, expiresAt == null ? "" : expiresAt)
            .putLong(KEY_USAGE_USED, usageUsed)
            .putLong(KEY_USAGE_QUOTA, usageQuota)
            .putLong(KEY_USAGE_REMAINING, usageRemaining)
            .putLong(KEY_LAST_VALID, System.currentTimeMillis())
            .apply();
    }

    /**
     * Restarts the offline grace period without changing any other license field.
     */
    public void touchLicense() {
        prefs.edit()
            .putLong(KEY_LAST_VALID, System.currentTimeMillis())
            .apply();
    }

    /**
     * Only license, usage and engine keys go; server URL, language choices, consent and pause
     * flags survive.
     */
    public void clearLicense() {
        prefs.edit()
            .remove(KEY_LICENSE)
            .remove(KEY_LICENSE_ID)
            .remove(KEY_PRODUCT_ID)
            .remove(KEY_PLAN)
            .remove(KEY_EXPIRES_AT)
            .remove(KEY_USAGE_USED)
            .remove(KEY_USAGE_QUOTA)
            .remove(KEY_USAGE_REMAINING)
            .remove(KEY_TRANSLATION_ENGINE)
            .remove(KEY_LAST_VALID)
            .apply();
    }

    public boolean isLicenseUsable() {
        // A missing key or a validation stamp of 0 or less fails at once, before any time
        // arithmetic.
        if (licenseKey().isEmpty() || lastValidAt() <= 0) {
            return false;
        }

        if (!expiresAt().isEmpty()) {
            try {
                // An expiry equal to the current millisecond already counts as expired. A value
                // Instant.parse rejects is skipped, so such a license is judged by the grace
                // period alone.
                if (Instant.parse(expiresAt()).toEpochMilli() <= System.currentTimeMillis()) {
                    return false;
                }
            } catch (Exception ignored) {
            }
        }

        // The license stays usable offline for a limited grace period after the last validation
        long grace = (long) BuildConfig.OFFLINE_GRACE_DAYS * 24L * 60L * 60L * 1000L;
        // With OFFLINE_GRACE_DAYS at 7, grace is 7 × 86,400,000 = 604,800,000 ms, so a license
        // last validated eight days ago is no longer usable.
        return System.currentTimeMillis() - lastValidAt() <= grace;
    }

    public boolean isCloudPlan() {
        return isCloudPlanValue(plan());
    }

    /**
     * For a cloud plan with no stored engine the default is "cloud".
     */
    public String translationEngine() {
        if (!isCloudPlan()) {
            return "local";
        }

        return prefs.getString(KEY_TRANSLATION_ENGINE, "cloud");
    }

    public boolean useCloudTranslation() {
        return isCloudPlan() && "cloud".equals(translationEngine());
    }

    /**
     * Only the exact string "cloud" selects cloud; anything else, null included, is stored as
     * "local", and a non-cloud plan always stores "local".
     */
    public void setTranslationEngine(String engine) {
        String value;

        if (!isCloudPlan()) {
            value = "local";
        } else {
            value = "cloud".equals(engine) ? "cloud" : "local";
        }

        prefs.edit().putString(KEY_TRANSLATION_ENGINE, value).apply();
    }

    public long usageUsed() {
        return prefs.getLong(KEY_USAGE_USED, 0);
    }

    public long usageQuota() {
        return prefs.getLong(KEY_USAGE_QUOTA, 0);
    }

    public long usageRemaining() {
        return prefs.getLong(KEY_USAGE_REMAINING, 0);
    }

    /**
     * Unlike updateLicenseState this does not stamp KEY_LAST_VALID, so it never extends the
     * offline grace period.
     */
    public void updateCloudUsage(long used, long quota, long remaining, String expiresAt) {
        prefs.edit()
            .putLong(KEY_USAGE_USED, used)
            .putLong(KEY_USAGE_QUOTA, quota)
            .putLong(KEY_USAGE_REMAINING, remaining)
            .putString(KEY_EXPIRES_AT, expiresAt == null ? "" : expiresAt)
            .apply();
    }

    public String serverUrl() {
        // Normalizing on read as well as on write means both a stored value and the default come
        // back without a trailing slash, ready for a path to be appended.
        return normalizeServerUrl(prefs.getString(
            KEY_SERVER_URL,
            BuildConfig.LICENSE_API_BASE
        ));
    }

    public void setServerUrl(String value) {
        prefs.edit().putString(KEY_SERVER_URL, normalizeServerUrl(value)).apply();
    }

    public boolean autoIncoming() {
        return prefs.getBoolean(KEY_AUTO_INCOMING, true);
    }

    public void setAutoIncoming(boolean value) {
        prefs.edit().putBoolean(KEY_AUTO_INCOMING, value).apply();
    }

    public boolean autoOutgoing() {
        return prefs.getBoolean(KEY_AUTO_OUTGOING, true);
    }

    public void setAutoOutgoing(boolean value) {
        prefs.edit().putBoolean(KEY_AUTO_OUTGOING, value).apply();
    }

    public boolean followCustomer() {
        return prefs.getBoolean(KEY_FOLLOW_CUSTOMER, true);
    }

    public void setFollowCustomer(boolean value) {
        prefs.edit().putBoolean(KEY_FOLLOW_CUSTOMER, value).apply();
    }

    public String customerLanguage() {
        return prefs.getString(KEY_CUSTOMER_LANGUAGE, "");
    }

    public void setCustomerLanguage(String value) {
        prefs.edit().putString(KEY_CUSTOMER_LANGUAGE, value == null ? "" : value).apply();
    }

    /**
     * A null or empty chat key, a missing entry and an unparsable stored JSON string all yield "".
     */
    public String conversationLanguage(String chatKey) {
        if (chatKey == null || chatKey.isEmpty()) {
            return "";
        }

        try {
            JSONObject languages = new JSONObject(prefs.getString(KEY_CONVERSATION_LANGUAGES, "{}"));
            return languages.optString(chatKey, "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Rewrites the whole JSON map for each change; null or empty inputs are ignored, so this
     * method cannot clear a chat's entry.
     */
    public void setConversationLanguage(String chatKey, String language) {
        if (chatKey == null || chatKey.isEmpty() || language == null || language.isEmpty()) {
            return;
        }

        try {
            JSONObject languages = new JSONObject(prefs.getString(KEY_CONVERSATION_LANGUAGES, "{}"));
            languages.put(chatKey, language);
            prefs.edit().putString(KEY_CONVERSATION_LANGUAGES, languages.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public String fallbackLanguage() {
        return prefs.getString(KEY_FALLBACK_LANGUAGE, "en");
    }

    public void setFallbackLanguage(String value) {
        prefs.edit().putString(KEY_FALLBACK_LANGUAGE, value).apply();
    }

    /**
     * With no local choice stored, the cloud fallback language is the starting value, and either
     * value is passed through OutgoingLanguagePolicy.localChoice.
     */
    public String localFallbackLanguage() {
        return OutgoingLanguagePolicy.localChoice(prefs.getString(
            KEY_LOCAL_FALLBACK_LANGUAGE,
            fallbackLanguage()
        ));
    }

    public String selectedOutgoingLanguage() {
        return useCloudTranslation()
            ? fallbackLanguage()
            : localFallbackLanguage();
    }

    public void selectOutgoingLanguage(String language) {
        // The current local choice is written explicitly first. Otherwise, with no local key
        // stored, localFallbackLanguage would keep defaulting to the fallback language and change
        // along with the new cloud selection.
        if (useCloudTranslation()) {
            String local = localFallbackLanguage();
            prefs.edit()
                .putString(KEY_LOCAL_FALLBACK_LANGUAGE, local)
                .putString(KEY_FALLBACK_LANGUAGE, language)
                .putBoolean(KEY_FOLLOW_CUSTOMER, false)
                .apply();
            return;
        }

        // In local mode a language that OutgoingLanguagePolicy.isLocalChoice rejects changes
        // nothing, and following the customer stays as it was; every accepted choice turns
        // following off.
        if (OutgoingLanguagePolicy.isLocalChoice(language)) {
            prefs.edit()
                .putString(KEY_LOCAL_FALLBACK_LANGUAGE, language)
                .putBoolean(KEY_FOLLOW_CUSTOMER, false)
                .apply();
        }
    }

    public String customOutgoingLanguage() {
        return prefs.getString(KEY_CUSTOM_OUTGOING_LANGUAGE, "");
    }

    public void setCustomOutgoingLanguage(String value) {
        prefs.edit()
            .putString(KEY_CUSTOM_OUTGOING_LANGUAGE, value == null ? "" : value)
            .putBoolean(KEY_FOLLOW_CUSTOMER, false)
            .apply();
    }

    public String outgoingLanguage() {
        String customer = customerLanguage();
        // The customer's language wins only while following is on, it is not "zh", and
        // OutgoingLanguagePolicy.targetError reports no error for it. For example, with following
        // on and a customer language of "zh", the result falls through to the engine-specific
        // fallback below.
        if (followCustomer() && !"zh".equals(customer) && OutgoingLanguagePolicy.targetError(customer).isEmpty()) {
            return customer;
        }

        return useCloudTranslation()
            ? OutgoingLanguagePolicy.cloudTarget(fallbackLanguage(), customOutgoingLanguage())
            : localFallbackLanguage();
    }

    public boolean accessibilityConsent() {
        return prefs.getBoolean(KEY_ACCESSIBILITY_CONSENT, false);
    }

    public void setAccessibilityConsent(boolean value) {
        prefs.edit().putBoolean(KEY_ACCESSIBILITY_CONSENT, value).apply();
    }

    public boolean translationPaused() {
        return prefs.getBoolean(KEY_TRANSLATION_PAUSED, false);
    }

    public void setTranslationPaused(boolean value) {
        prefs.edit().putBoolean(KEY_TRANSLATION_PAUSED, value).apply();
    }

    private static String normalizeServerUrl(String value) {
        String normalized = value == null ? "" : value.trim();

        // Strips every trailing slash, so " host/api// " becomes "host/api"; null, blank or
        // slash-only input falls back to LICENSE_API_BASE.
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized.isEmpty() ? BuildConfig.LICENSE_API_BASE : normalized;
    }

    private static boolean isCloudPlanValue(String plan) {
        // Exact, case-sensitive match against five plan names; any other value, including "",
        // counts as non-cloud.
        return "cloud_business".equals(plan)
            || "cloud_business_monthly".equals(plan)
            || "cloud_android_business_monthly".equals(plan)
            || "android_cloud_monthly".equals(plan)
            || "desktop_cloud_monthly".equals(plan);
    }

    private static boolean isLegacyCloudProductId(String productId) {
        return "wa-cloud-translator-android-business".equals(productId)
            || "wa-cloud-translator-android-monthly".equals(productId)
            || "wa-cloud-translator-desktop-monthly".equals(productId);
    }
}

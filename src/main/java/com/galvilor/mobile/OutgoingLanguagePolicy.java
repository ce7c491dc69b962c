/*
 * Supplies the outgoing-language choices shown to the user and checks any target language before
 * it is used. The twelve local codes pair by index with twelve labels. Cloud mode appends two more
 * entries: "fil" and the CUSTOM sentinel. This keeps codes(true) and labels(true) index-aligned.
 * cloudTarget turns a selection or free text into a target string and runs it through targetError,
 * returning an empty string when the target is rejected.
 */
package com.galvilor.mobile;

import java.util.Arrays;
import java.util.Locale;

public final class OutgoingLanguagePolicy {
    public static final String CUSTOM = "custom";

    /**
     * Must keep the same length and order as LOCAL_LABELS, because codes, labels and label() pair
     * the two arrays purely by index.
     */
    private static final String[] LOCAL_CODES = {
            "en", "es", "de", "fr", "pt", "it", "ru", "ar", "ja", "ko", "vi", "th"
    };

    private static final String[] LOCAL_LABELS = {
            "英语 English", "西班牙语 Español", "德语 Deutsch", "法语 Français",
            "葡萄牙语 Português", "意大利语 Italiano", "俄语 Русский",
            "阿拉伯语 العربية", "日语 日本語", "韩语 한국어", "越南语 Tiếng Việt", "泰语 ไทย"
    };

    private OutgoingLanguagePolicy() {
    }

    public static String[] codes(boolean cloud) {
        // Arrays.copyOf returns a new array, padded with two nulls when cloud is true, which the
        // next lines fill. Callers may therefore change the result without touching the constants.
        String[] base = Arrays.copyOf(LOCAL_CODES, LOCAL_CODES.length + (cloud ? 2 : 0));
        if (cloud) {
            base[LOCAL_CODES.length] = "fil";
            base[LOCAL_CODES.length + 1] = CUSTOM;
        }
        return base;
    }

    public static String[] labels(boolean cloud) {
        String[] base = Arrays.copyOf(LOCAL_LABELS, LOCAL_LABELS.length + (cloud ? 2 : 0));
        if (cloud) {
            base[LOCAL_LABELS.length] = "菲律宾语（他加禄语）· 仅云端";
            base[LOCAL_LABELS.length + 1] = "其他语言 / 自定义 · 仅云端";
        }
        return base;
    }

    /**
     * A null code yields false, since candidate.equals(null) is false; the cloud-only "fil" and
     * CUSTOM are also not local choices.
     */
    public static boolean isLocalChoice(String code) {
        for (String candidate : LOCAL_CODES) {
            if (candidate.equals(code)) return true;
        }
        return false;
    }

    public static String localChoice(String code) {
        // Any unknown code falls back to "en", including "fil" and CUSTOM.
        return isLocalChoice(code) ? code : "en";
    }

    public static String cleanCustom(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Example: ("custom", "  Swahili ") gives "Swahili", ("fil", anything) gives "fil", and
     * ("custom", "AUTO") gives "" because targetError rejects it.
     */
    public static String cloudTarget(String selectedCode, String customInput) {
        String target = CUSTOM.equals(selectedCode)
                ? cleanCustom(customInput)
                : cleanCustom(selectedCode);
        return targetError(target).isEmpty() ? target : "";
    }

    /**
     * An empty return means valid. Checks run in order: placeholder values, compared
     * case-insensitively through Locale.ROOT except the non-Latin literal; then a trimmed length
     * over 80; then any control character or angle bracket.
     */
    public static String targetError(String value) {
        String target = cleanCustom(value);
        String lower = target.toLowerCase(Locale.ROOT);
        if (target.isEmpty() || CUSTOM.equals(lower) || "auto".equals(lower) || "und".equals(lower) || "自动识别".equals(target)) {
            return "请先在设置中填写具体的发送语言";
        }
        if (target.length() > 80) return "发送语言名称请保持在80字以内";
        for (int i = 0; i < target.length(); i++) {
            char ch = target.charAt(i);
            if (Character.isISOControl(ch) || ch == '<' || ch == '>') {
                return "发送语言名称不能包含控制符或网页代码";
            }
        }
        return "";
    }

    public static String label(String code) {
        String[] allCodes = codes(true);
        String[] allLabels = labels(true);
        for (int i = 0; i < allCodes.length; i++) {
            // Strips the suffix that labels(true) appends to the two cloud-only entries; unknown
            // codes come back trimmed, and null becomes "".
            if (allCodes[i].equals(code)) return allLabels[i].replace("· 仅云端", "").trim();
        }
        return cleanCustom(code);
    }
}

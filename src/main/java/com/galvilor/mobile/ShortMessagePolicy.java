/*
 * Static checks that decide how an incoming message is handled: kept unchanged, treated as short
 * and paired with the sender's confirmed base language, or answered from a small built-in Chinese
 * phrase table. preferredSource relies on isShortMessage, which relies on preserveOriginal.
 */
package com.galvilor.mobile;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** 判断消息是否应该保持原样，而不是提交给机器翻译模型。 */
final class ShortMessagePolicy {
    /** 同时包含字母和数字、并且只包含常见代码式字符的消息视为代码。 */
    private static final Pattern CODE = Pattern.compile(
            "(?i)^(?=[a-z0-9_./+\\-]*[a-z])(?=[a-z0-9_./+\\-]*[0-9])"
                    + "[a-z0-9_./+\\-]+$");

    private ShortMessagePolicy() {
    }

    /**
     * 空消息、代码式字符串和不含任何字母的消息原样显示，不做翻译。
     */
    static boolean preserveOriginal(String message) {
        String text = message == null ? "" : message.trim();
        // CODE needs at least one ASCII letter and one digit, and allows only letters, digits,
        // underscore, dot, slash, plus and hyphen. So "AB12-x" matches, but "hello" and "123" do
        // not.
        if (text.isEmpty() || CODE.matcher(text).matches()) {
            return true;
        }
        // This is reached only for non-code text. "123!" has no letters and is kept; "hi 2" is
        // not.
        return text.codePoints()
                .noneMatch(Character::isLetter);
    }

    /**
     * 含有 1 到 7 个字母、不含汉字且不需保持原样的消息视为短消息。
     */
    static boolean isShortMessage(String message) {
        String text = message == null ? "" : message.trim();
        int letters = 0;
        // The loop steps by code point, so a letter outside the BMP counts once. A single Han
        // character ends the scan at once.
        for (int i = 0; i < text.length();
                i += Character.charCount(text.codePointAt(i))) {
            int codePoint = text.codePointAt(i);
            if (Character.UnicodeScript.of(codePoint) ==
                    Character.UnicodeScript.HAN) {
                return false;
            }
            if (Character.isLetter(codePoint)) {
                letters++;
            }
        }
        // "thanks" has 6 letters and is short, while "good morning" has 11 and is not. "ab12" has
        // 4 letters but matches CODE, so it is preserved instead.
        return letters > 0 && letters < 8 && !preserveOriginal(text);
    }

    /**
     * 短消息采用发送端确认的源语言；其他消息返回空。
     */
    static String preferredSource(String message, String inboundSourceLanguage) {
        return isShortMessage(message)
                ? confirmedSource(inboundSourceLanguage)
                : "";
    }

    /** 返回可信的基础语言标签；空、未知、自动或中文时返回空。 */
    static String confirmedSource(String language) {
        // "en-US" gives "en" and "zh-TW" gives "". A leading hyphen leaves the string whole,
        // because the separator must be past index 0.
        String raw = language == null ? "" : language.trim()
                .toLowerCase(Locale.ROOT);
        if (raw.isEmpty() || raw.equals("und") || raw.equals("auto") ||
                raw.startsWith("zh")) {
            return "";
        }
        int separator = raw.indexOf('-');
        return separator > 0 ? raw.substring(0, separator) : raw;
    }

    /**
     * 常见短问候/确认语的本地中文译文表；未知短语返回空。
     */
    static String commonTranslation(String message) {
        // "  Thank   you!! " is normalized with NFKC, trimmed, lowercased, stripped of edge
        // punctuation and whitespace, and has inner spacing collapsed. That gives "thank you",
        // which maps to 谢谢.
        String text = Normalizer.normalize(message == null ? "" : message,
                        Normalizer.Form.NFKC).trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("^[\\p{P}\\s]+|[\\p{P}\\s]+$", "")
                .replaceAll("\\s+", " ");
        return switch (text) {
            case "hello", "hi", "hey" -> "你好";
            case "good morning" -> "早上好";
            case "good evening" -> "晚上好";
            case "good night" -> "晚安";
            case "thank you", "thanks" -> "谢谢";
            case "thank you very much" -> "非常感谢";
            case "ok", "okay" -> "好的";
            case "yes" -> "是的";
            case "no" -> "不";
            case "please" -> "请";
            case "sorry" -> "抱歉";
            case "no problem" -> "没问题";
            case "bye", "goodbye" -> "再见";
            default -> "";
        };
    }
}

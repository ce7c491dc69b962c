/*
 * Decides whether a piece of screen text looks like a chat message worth translating. Text is
 * trimmed and length-checked first. It is then rejected if it matches file sizes, dates, web
 * addresses, fixed chat-screen labels or digit-only strings. Anything left must contain at least
 * two letters.
 */
package com.galvilor.mobile;

import java.util.Locale;
import java.util.regex.Pattern;

final class MessageTextFilter {
    /**
     * Matches a bare size such as "2.5 MB" or "300kb", with a dot or comma as the decimal mark.
     */
    private static final Pattern FILE_SIZE = Pattern.compile(
            "(?i)^\\s*\\d+(?:[.,]\\d+)?\\s*(?:b|kb|kib|mb|mib|gb|gib|tb)\\s*$");
    private static final Pattern CHINESE_DATE = Pattern.compile(
            "^\\s*\\d{4}年\\d{1,2}月\\d{1,2}日\\s*$");
    private static final Pattern ENGLISH_DATE = Pattern.compile(
            "(?i)^\\s*(?:(?:mon(?:day)?|tue(?:sday)?|wed(?:nesday)?|thu(?:rsday)?|fri(?:day)?|sat(?:urday)?|sun(?:day)?)[,.]?\\s+)?" +
                    "(?:jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|" +
                    "sep(?:tember)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\s+\\d{1,2}(?:st|nd|rd|th)?" +
                    "(?:,?\\s+\\d{4})?\\s*$");
    private static final Pattern WEB_ADDRESS = Pattern.compile(
            "(?i)^\\s*(?:https?://|www\\.)?[^\\s/]+\\.[a-z]{2,}(?:/\\S*)?\\s*$");

    private MessageTextFilter() {}

    static boolean isMessage(String raw) {
        String text = raw == null ? "" : raw.trim();
        // Null counts as empty. Only 2 to 2000 characters after trimming are kept.
        if (text.length() < 2 || text.length() > 2000) return false;

        if (FILE_SIZE.matcher(text).matches()
                || CHINESE_DATE.matcher(text).matches()
                || ENGLISH_DATE.matcher(text).matches()
                || WEB_ADDRESS.matcher(text).matches()) {
            return false;
        }
        // Latin labels are compared in lower case using the root locale, while the Chinese labels
        // are compared against the trimmed text as is.
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.equals("whatsapp")
                || lower.equals("today")
                || lower.equals("yesterday")
                || lower.equals("online")
                || lower.equals("typing…")
                || lower.equals("typing...")
                || lower.equals("forwarded")
                || lower.equals("forwarded many times")
                || text.equals("今天")
                || text.equals("昨天")
                || text.equals("已转发")
                || text.equals("多次转发")) return false;

        // Text made only of digits and separators (numbers, times) is not a translation target.
        if (text.matches("^[0-9:./\\-\\s]+$")) return false;
        // Counts letters by code point, so supplementary characters count once. CJK ideographs are
        // letters, so "你好" passes while "a1" fails.
        int letters = 0;
        for (int i = 0; i < text.length();) {
            int codePoint = text.codePointAt(i);
            if (Character.isLetter(codePoint)) letters++;
            i += Character.charCount(codePoint);
        }
        return letters >= 2;
    }
}

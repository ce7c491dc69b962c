/*
 * Stand-in for ML Kit language identification, which is not served here: only the members that
 * TranslationManager calls.
 */
package com.google.mlkit.nl.languageid;

public final class LanguageIdentification {
    private LanguageIdentification() {
    }

    public static LanguageIdentifier getClient() {
        return new LanguageIdentifier();
    }
}

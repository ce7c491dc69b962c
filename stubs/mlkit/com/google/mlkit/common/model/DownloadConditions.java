/*
 * Stand-in for ML Kit's DownloadConditions, which is not served here: only the members that
 * TranslationManager calls. There is no model to download, so it carries no conditions.
 */
package com.google.mlkit.common.model;

public class DownloadConditions {
    private DownloadConditions() {
    }

    public static class Builder {
        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}

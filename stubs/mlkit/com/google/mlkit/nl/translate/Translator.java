/*
 * Stand-in for an ML Kit on-device translator. The translation model can't be had or run here,
 * so there is nothing to download, and translate marks the text with its target code, e.g.
 * "[zh] good morning". A closed translator fails its tasks.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

public class Translator implements AutoCloseable {
    private final TranslatorOptions options;
    private volatile boolean closed;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        return closed ? Tasks.forException(new IllegalStateException("Translator closed"))
                : Tasks.forResult(null);
    }

    public Task<String> translate(String text) {
        return closed ? Tasks.forException(new IllegalStateException("Translator closed"))
                : Tasks.forResult("[" + options.targetLanguage + "] " + text);
    }

    @Override
    public void close() {
        closed = true;
    }
}

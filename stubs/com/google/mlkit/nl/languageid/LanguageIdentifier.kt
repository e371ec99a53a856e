// Stand-in for ML Kit's LanguageIdentifier: identifyLanguage answers a BCP-47 language tag, or "und" when no
// language is likely enough, through a play-services Task as ML Kit does. Detection runs on one worker thread
// with Optimaize language-detector's built-in profiles.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories
import java.io.Closeable
import java.util.concurrent.Executors

class LanguageIdentifier internal constructor() : Closeable {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "LanguageId").apply { isDaemon = true } }

    fun identifyLanguage(text: String): Task<String> = Tasks.call(worker) {
        val found = detector.detect(CommonTextObjectFactories.forDetectingShortCleanText().forText(text))
        if (found.isPresent) found.get().toString() else UNDETERMINED_LANGUAGE_TAG
    }

    override fun close() {
        worker.shutdown()
    }

    companion object {
        const val UNDETERMINED_LANGUAGE_TAG = "und"

        // The profiles are read once for every client.
        private val detector by lazy {
            LanguageDetectorBuilder.create(NgramExtractors.standard())
                .withProfiles(LanguageProfileReader().readAllBuiltIn())
                .build()
        }
    }
}

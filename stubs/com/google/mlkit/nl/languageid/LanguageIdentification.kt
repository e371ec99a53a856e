// Stand-in for ML Kit language identification (com.google.mlkit:language-id), which no registry here serves:
// only the members the app calls. The work is done by Optimaize language-detector (Maven Central).
package com.google.mlkit.nl.languageid

object LanguageIdentification {
    fun getClient(): LanguageIdentifier = LanguageIdentifier()
}

/*
 * Callback through which a language menu hands back the language picked, or null.
 */
package app.overlay

import live.caption.speech.LanguageBean

/**
 * Told which language was picked in the language menu.
 */
internal interface ResultListener {
    fun onResult(languageBean: LanguageBean?)
}

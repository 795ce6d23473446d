/*
 * Loads the caption language list from a JSON resource on the classpath with Gson, and remembers
 * the last load and the last picked language code. fetchLanguages never throws: any failure
 * becomes a result with code -1, so callers must check the code.
 */
package live.caption.speech

import android.content.Context
import com.google.gson.Gson
import java.io.FileNotFoundException

/**
 * The languages captions can be made in, read from the list that ships with the library, and the
 * language picked last.
 */
class LanguageRepository(private val languagesFile: String = LANGUAGES_FILE) {

    /**
     * The last result of fetchLanguages; the menu reuses it while its code is 1000.
     */
    var languageResult: LanguageDataBean? = null
        private set

    /**
     * The code of the language picked last; null until one is picked.
     */
    var currentLanguage: String? = null
        private set

    /**
     * A list that can't be read gives a result with CODE_READ_FAILED, no data and the reason.
     */
    fun fetchLanguages(): LanguageDataBean {
        val result = try {
            // A leading slash resolves from the classpath root; a missing resource gives null,
            // which is turned into an exception so the catch handles it too.
            val stream = LanguageRepository::class.java.getResourceAsStream(languagesFile)
                ?: throw FileNotFoundException(languagesFile)
            // Gson gives null for an empty stream, hence the second throw; use closes the reader
            // on both paths.
            stream.reader().use { Gson().fromJson(it, LanguageDataBean::class.java) }
                ?: throw IllegalStateException("$languagesFile is empty")
        } catch (e: Exception) {
            LanguageDataBean(CODE_READ_FAILED, null, e.message)
        }
        languageResult = result
        return result
    }

    fun saveCurrentLanguage(context: Context?, languageCode: String) {
        currentLanguage = languageCode
    }

    companion object {
        private const val CODE_READ_FAILED = -1
        private const val LANGUAGES_FILE = "/live/caption/speech/lc_languages.json"
    }
}

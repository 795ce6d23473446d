/*
 * Orders languages with nulls first, then English "en" ahead of all others, then by the first
 * character of each code's display name in the default locale.
 */
package live.caption.speech

import java.util.Comparator
import java.util.Locale

class LanguageComparator : Comparator<LanguageBean?> {
    override fun compare(s1: LanguageBean?, s2: LanguageBean?): Int {
        if (s1 == null) {
            return if (s2 == null) 0 else -1
        }
        if (s2 == null) {
            return 1
        }
        if (s1.code == "en") {
            return if (s2.code == "en") 0 else -1
        }
        if (s2.code == "en") {
            return 1
        }
        // A null code falls back to the tag "zu", and only one character is compared, so names
        // sharing it tie at 0.
        return Locale.forLanguageTag(s1.code ?: "zu").getDisplayName()[0] - Locale.forLanguageTag(s2.code ?: "zu").getDisplayName()[0]
    }
}

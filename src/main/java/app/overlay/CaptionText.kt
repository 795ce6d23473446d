/*
 * Immutable pair of a caption's time and text, serializable, whose equals and hashCode both use
 * both fields, so two instances match only when time and text are equal.
 */
package app.overlay

import java.io.Serializable

internal class CaptionText(val time: Long, val text: String) :  Serializable {

    override fun toString(): String {
        return "LcTxtInfo(time=$time, text=$text)"
    }

    override fun hashCode(): Int {
        var result = time.hashCode()
        result = 31 * result + text.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CaptionText) return false

        if (time != other.time) return false
        if (text != other.text) return false

        return true
    }
}

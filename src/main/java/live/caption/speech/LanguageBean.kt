/*
 * Gson-mapped language entry with nullable name and code, compared by value so that beans with
 * equal fields match in lists and hash sets.
 */
package live.caption.speech

import com.google.gson.annotations.SerializedName

class LanguageBean(name: String?, code: String?) {

    @SerializedName("name")
    val name: String? = name

    @SerializedName("code")
    val code: String? = code

    override fun toString(): String {
        return "LcLanguageBean(name=$name, code=$code)"
    }

    override fun hashCode(): Int {
        // A null field counts as 0, so two beans with both fields null are equal and hash alike.
        return (name?.hashCode() ?: 0) * 31 + (code?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LanguageBean) return false
        if (name != other.name) return false
        if (code != other.code) return false
        return true
    }
}

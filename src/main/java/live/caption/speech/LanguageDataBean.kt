/*
 * Gson-mapped response wrapper holding an integer code, a nullable list of LanguageBean entries
 * and a message, compared and hashed by value.
 */
package live.caption.speech

import com.google.gson.annotations.SerializedName

class LanguageDataBean(
    @SerializedName("code")
    val code: Int,
    @SerializedName("data")
    val data: List<LanguageBean?>?,
    @SerializedName("message")
    val message: String?
) {
    override fun toString(): String {
        return "LcLanguageDataBean(code=$code, data=$data, message=$message)"
    }

    override fun hashCode(): Int {
        // Hashes as (code*31 + data)*31 + message, with a null list or message counting as 0, so
        // the result depends on each LanguageBean's hashCode.
        return (code.hashCode() *31 + (data?.hashCode() ?: 0)) * 31 + (message?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LanguageDataBean) return false
        if (code != other.code)return false
        // List equality compares elements in order through LanguageBean.equals, so the same
        // languages in another order are not equal.
        if (data != other.data) {
            return false
        }
        if (message != other.message) return false
        return true
    }
}

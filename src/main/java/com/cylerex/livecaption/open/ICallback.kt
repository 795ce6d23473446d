/*
 * The SDK reports its failures to the host app through this one method.
 */
package com.cylerex.livecaption.open

import androidx.annotation.Keep

/**
 * Handed in by the host app through LiveCaptionSdk.init; receives the negative error codes of
 * LiveCaptionSdk.
 */
@Keep
interface ICallback {
    fun callback(code: Int, message: String?)
}

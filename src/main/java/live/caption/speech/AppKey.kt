/*
 * Mutable key holder; the recorder calls its speech stream start, send and stop on it.
 */
package live.caption.speech

class AppKey(var appKey: String) {

}

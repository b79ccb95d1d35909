/*
 * What one Uploader.flushOnce achieved: nothing to send, a batch sent, a batch kept (or dropped) for
 * a later try, or the tracker rejected by the server.
 */
package ch.daltetor.tracker

sealed class FlushResult {
    data object Empty : FlushResult()
    data class Sent(val count: Int) : FlushResult()
    data class Retry(val reason: String) : FlushResult()
    data class Rejected(val reason: String) : FlushResult()
}

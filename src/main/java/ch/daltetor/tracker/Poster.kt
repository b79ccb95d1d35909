/*
 * Sends a JSON body with the tracker's token to the server and hands back the reply's HTTP code and
 * body. Uploader posts through it; Net.poster is the app's HTTP implementation.
 */
package ch.daltetor.tracker

import java.io.IOException

fun interface Poster {
    /** Wirft IOException, wenn der Server nicht erreichbar ist. */
    @Throws(IOException::class)
    fun post(url: String, token: String, body: String): Reply

    data class Reply(val code: Int, val body: String)
}

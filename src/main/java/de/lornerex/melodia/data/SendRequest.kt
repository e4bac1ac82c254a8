/*
 * Runs one OkHttp request without blocking and suspends until it finishes, returning the status
 * code and body text, or (0, "") when the call fails.
 */
package de.lornerex.melodia.data

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

/**
 * Sendet die Anfrage und liefert Statuscode und Antworttext; bei Netzwerkfehler (0, "").
 */
suspend fun sendRequest(timeoutMin: Long, req: Request): Pair<Int, String> {
    // The call timeout (timeoutMin) bounds the whole call, while each read wait is capped at five
    // minutes.
    val client = Api.http.newBuilder()
        .writeTimeout(timeoutMin, TimeUnit.MINUTES)
        .readTimeout   (5,           TimeUnit.MINUTES)
        .callTimeout   (timeoutMin, TimeUnit.MINUTES)
        .build()
    return suspendCancellableCoroutine { cont ->
        val c = client.newCall(req)
        // Cancelling the coroutine cancels the HTTP call, and the isActive checks below keep the
        // callbacks from resuming it afterwards.
        cont.invokeOnCancellation { c.cancel() }
        c.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (cont.isActive) cont.resume(Pair(0, ""))
            }
            override fun onResponse(call: Call, response: Response) {
                // Closes the response even if reading fails. A missing body becomes "".
                val b = try {
                    response.use { it.body?.string() ?: "" }
                } catch (e: IOException) {
                    if (cont.isActive) cont.resume(Pair(0, ""))
                    return
                }
                if (cont.isActive) cont.resume(Pair(response.code, b))
            }
        })
    }
}

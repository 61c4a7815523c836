/*
 * Wraps a Socket.IO emit with acknowledgement in a suspending call that returns the server's reply
 * as a String. ZipString gzips the payload before sending and ungzips the acknowledgement's second
 * value back.
 */
package me.torvilix.epos.socketio.handler

import android.util.Log

import io.socket.client.Ack
import io.socket.client.Socket

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import me.torvilix.epos.utils.ZipString

suspend fun task(socket: Socket, eventType: String, data: String) = suspendCoroutine<String> {
        try {

            socket.emit( eventType,ZipString.gzip(data), Ack {
                objects ->

                if(objects == null) {

                }else {
                    // The coroutine resumes only from inside this acknowledgement, when it carries
                    // at least two values; exceptions from ungzip or resume are swallowed.
                    if(objects.size > 1) {
                    try {
                        Log.e("HKHK", "result 1" + objects[1] + "  0" + objects[0])
                        // A null second value gives an empty string without calling ungzip.
                        val result = objects[1]?.run { ZipString.ungzip(this.toString()) } ?: ""
                        // only answer the reply that belongs to this event
                        if (objects[0].toString() == eventType) {
                            it.resume(result)
                        }
                    } catch (ex: Exception) {}
                    }
                }
            })

        }catch (e: Exception) {
            Log.e("HKHK", "kotlint client " + e.message)
        }

}

/**
 * The same call in the form the table handlers also use: socket.task(eventType, data).
 */
@JvmName("socketTask")
suspend fun Socket.task(eventType: String, data: String) = task(this, eventType, data)

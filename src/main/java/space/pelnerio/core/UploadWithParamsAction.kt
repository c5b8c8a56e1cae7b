/*
 * Action that uploads a file together with form parameters as a multipart POST to the API path,
 * sending the auth token as x-token. It passes the parsed JSON reply to the callback, or null when
 * the request fails.
 */
package space.pelnerio.core

import android.util.Log

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Method

import java.io.File

import org.jetbrains.anko.AnkoAsyncContext

import space.pelnerio.ghostly.support.Auth

internal class UploadWithParamsAction(
        private val path: String,
        private val params: List<Pair<String, Any?>>,
        private val file: File,
        private val callback: (JsonObject?) -> Unit
) :
        (AnkoAsyncContext<Connection.Companion>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<Connection.Companion>) {

        val request = Fuel.upload("https://api.messenger.example/api/$path", Method.POST, params)
                .add(FileDataPart(file, ""))

        // Headers are set before responseString, which starts the request and returns without
        // waiting for the reply.
        request.header(mapOf("x-token" to (Auth.getToken() ?: "")))
                .responseString { _, _, (data, error) ->
                    if (error == null && data != null) {
                        callback(Parser().parse(StringBuilder(data)) as JsonObject)
                    } else {
                        // Here the error is logged before the callback receives null, the reverse
                        // of UploadFileAction's order.
                        if (error != null) {
                            Log.d("apiError", error.message ?: error.exception.toString())
                        }
                        callback(null)
                    }
                }

    }

}

/*
 * Action that uploads one file as a multipart POST to the API path, with the auth token in
 * x-token. It then passes the parsed JSON reply, or null on failure, to the callback.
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

internal class UploadFileAction(
        private val path: String,
        private val file: File,
        private val callback: (JsonObject?) -> Unit
) :
        (AnkoAsyncContext<Connection.Companion>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<Connection.Companion>) {

        val request = Fuel.upload("https://api.messenger.example/api/$path", Method.POST, listOf())
                .add(FileDataPart(file, ""))
        // Unlike RequestAction, this neither blocks nor switches to the UI thread itself. The
        // callback form of responseString delivers the reply later.
        request.header(mapOf("x-token" to (Auth.getToken() ?: "")))
                .responseString { _, _, (data, error) ->
                    if (error == null && data != null) {
                        callback(Parser().parse(StringBuilder(data)) as JsonObject)
                    } else {
                        callback(null)
                    }
                    // The error is logged only after the callback has already received null.
                    if (error != null) {
                        Log.d("apiError", error.message ?: error.exception.toString())
                    }
                }

    }

}

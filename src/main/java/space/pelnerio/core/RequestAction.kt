/*
 * Background action that sends one HTTP request to the API through Fuel and hands the parsed JSON
 * reply to a callback on the UI thread. The method code selects POST, PUT or DELETE, and any other
 * value falls back to GET. The stored auth token goes in the x-token header.
 */
package space.pelnerio.core

import android.util.Log

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.github.kittinunf.fuel.httpDelete
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

import space.pelnerio.ghostly.support.Auth

internal class RequestAction(
        private val path: String,
        private val method: Int,
        private val params: List<Pair<String, Any?>>,
        private val callback: (JsonObject?) -> Unit
) :
        (AnkoAsyncContext<Connection.Companion>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<Connection.Companion>) {
        var request = when (method) {
            Connection.post -> "https://api.messenger.example/api/$path".httpPost(params)
            Connection.put -> "https://api.messenger.example/api/$path".httpPut(params)
            Connection.delete -> "https://api.messenger.example/api/$path".httpDelete(params)
            else -> "https://api.messenger.example/api/$path".httpGet(params)
        }
        request.executionOptions
        request = request.header(mapOf("x-token" to (Auth.getToken() ?: "")))
        // responseString blocks this background thread until the reply arrives. third is the
        // Result, destructured into body and error.
        val (data, error) = request.responseString().third
        context.uiThread {
            try {
                if (error != null) {
                    Log.d("apiError", error.message ?: error.exception.toString())
                }
                if (error == null && data != null) {
                    // A body that fails to parse, or is not a JSON object, lands in the catch and
                    // gives the callback null.
                    callback(Parser().parse(StringBuilder(data)) as JsonObject)
                } else {
                    callback(null)
                }
            } catch (e: Exception) {
                callback(null)
            }
        }
    }

}

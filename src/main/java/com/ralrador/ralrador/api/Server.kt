package com.ralrador.ralrador.api

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.NoCache
import com.ralrador.ralrador.R
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * The app's client for its backend. Each request goes to [baseUrl] plus the [Service] path (or to a full URL), GET
 * parameters in the query and POST parameters as a JSON body. The callback always runs on the main thread with a
 * JSONObject: the reply on success, the error body with its HTTP status otherwise; the exception is set only when
 * no HTTP answer came back (status 0).
 */
class Server(private val context: Context) {

    private var forcedBaseUrl: String? = null

    /** The `server_url` setting unless [setBaseUrlForce] replaced it; ends with "/". */
    val baseUrl: String
        get() = forcedBaseUrl ?: context.getString(R.string.server_url)

    /** Told `true` when the backend answers 401 (MainActivity hands its InvalidTokenCallback to its server). */
    var invalidTokenCallback: ((Boolean) -> Unit)? = null

    fun setBaseUrlForce(url: String) {
        forcedBaseUrl = url
    }

    fun add(request: Request<*>) {
        queue.add(request)
    }

    fun submitRequest(
        service: Service, httpMethodType: HttpMethodType, params: Map<out String?, Any?>?,
        callback: (JSONObject, Int, Exception?) -> Unit
    ): JsonObjectRequest = submitRequest(baseUrl + service.serviceName, httpMethodType, params, callback)

    fun submitRequest(
        url: String, httpMethodType: HttpMethodType, params: Map<out String?, Any?>? = null,
        callback: (JSONObject, Int, Exception?) -> Unit
    ): JsonObjectRequest {
        // Null keys and null values are dropped, so they are never sent as the text "null".
        val fields = params.orEmpty().filter { it.key != null && it.value != null }
        return if (httpMethodType == HttpMethodType.GET) {
            val uri = Uri.parse(url).buildUpon()
            fields.forEach { (k, v) -> uri.appendQueryParameter(k, v.toString()) }
            send(Call(Request.Method.GET, uri.build().toString(), null, callback))
        } else {
            val body = JSONObject()
            // Every value is sent as a JSON string, so 1 is sent as "1".
            fields.forEach { (k, v) -> body.put(k!!, v.toString()) }
            send(Call(Request.Method.POST, url, body, callback))
        }
    }

    /** POSTs the fields as multipart/form-data, with [bitmap] (when there is one) as a PNG file under [field]. */
    fun submitRequestWithImage(
        service: Service, field: String, bitmap: Bitmap?, params: Map<out String?, Any?>,
        callback: (JSONObject, Int, Exception?) -> Unit
    ): JsonObjectRequest {
        val boundary = "RalraDor" + System.nanoTime()
        val body = ByteArrayOutputStream()
        fun part(disposition: String, data: ByteArray) {
            // Multipart needs CRLF line ends and a blank line between the part headers and the
            // data.
            body.write("--$boundary\r\nContent-Disposition: form-data; $disposition\r\n\r\n".toByteArray())
            body.write(data)
            body.write("\r\n".toByteArray())
        }
        params.forEach { (k, v) -> if (k != null && v != null) part("name=\"$k\"", v.toString().toByteArray()) }
        bitmap?.let {
            // PNG is lossless, so the quality of 100 has no effect.
            val png = ByteArrayOutputStream().also { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) }
            part("name=\"$field\"; filename=\"$field.png\"\r\nContent-Type: image/png", png.toByteArray())
        }
        // The closing delimiter adds "--" after the boundary; without it the body is incomplete.
        body.write("--$boundary--\r\n".toByteArray())
        // The JSON body is null here; getBody returns the multipart bytes instead.
        return send(Call(Request.Method.POST, baseUrl + service.serviceName, null, callback,
            "multipart/form-data; boundary=$boundary", body.toByteArray()))
    }

    private fun send(call: Call): JsonObjectRequest {
        call.setShouldCache(false)
        // No retries: a timed-out POST (an SOS) must not be sent twice.
        call.setRetryPolicy(DefaultRetryPolicy(30000, 0, 1f))
        queue.add(call)
        return call
    }

    private inner class Call(
        method: Int, private val target: String, body: JSONObject?,
        private val callback: (JSONObject, Int, Exception?) -> Unit,
        private val contentType: String? = null, private val content: ByteArray? = null
    ) : JsonObjectRequest(method, target, body, null, null) {

        /**
         * Set in parseNetworkResponse and read in deliverResponse, so a success carries its real
         * status (e.g. 200).
         */
        private var status = 0

        /** The bearer token goes only to the app's own backend host, never to a foreign one. */
        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            // Compared against the server_url setting, not baseUrl, so requests to a base set by
            // setBaseUrlForce on another host carry no token.
            val own = Uri.parse(context.getString(R.string.server_url))
            val to = Uri.parse(target)
            if (own.host == to.host && own.port == to.port) {
                DM.getAuthorizationToken(context)?.let { headers["Authorization"] = it }
            }
            return headers
        }

        override fun getBodyContentType(): String = contentType ?: super.getBodyContentType()

        override fun getBody(): ByteArray? = content ?: super.getBody()

        override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
            status = response.statusCode
            return super.parseNetworkResponse(response)
        }

        override fun deliverResponse(response: JSONObject) {
            callback(response, status, null)
        }

        override fun deliverError(error: VolleyError) {
            // With no HTTP answer (timeout, no connection), the callback gets an empty object,
            // status 0 and the error.
            val response = error.networkResponse ?: return callback(JSONObject(), 0, error)
            // A 401 notifies invalidTokenCallback and still reaches the request's own callback.
            if (response.statusCode == 401) invalidTokenCallback?.invoke(true)
            val json = try {
                // A body that is empty or not JSON becomes an empty object; the status is kept.
                JSONObject(String(response.data ?: ByteArray(0)))
            } catch (e: Exception) {
                JSONObject()
            }
            callback(json, response.statusCode, null)
        }
    }

    companion object {
        /** One queue for the whole process; without a disk cache it needs no context. */
        private val queue: RequestQueue by lazy { RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() } }
    }
}

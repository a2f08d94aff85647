/*
 * Discards every response, status code and error it receives.
 */
package com.ralrador.ralrador

import org.json.JSONObject

object CallRequestCallback : (JSONObject, Int, Exception?) -> Unit {
    override fun invoke(response: JSONObject, status: Int, ex: Exception?) { }
}

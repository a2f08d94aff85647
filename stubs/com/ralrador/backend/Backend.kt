// Stand-in for the app's REST backend, its heatmap service, background and place images, the Overpass, Nominatim and what3words calls the app makes, and LinkedIn's OAuth endpoints: a loopback HTTP server keeping in memory what clients send.
package com.ralrador.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Serves `http://127.0.0.1:<port>/api/<Service path>`, `/heatmap/api/maps/incidents`, `/background`, and, over the
 * places the backend stores (shelters, user locations, tips), `/overpass/api/interpreter`, `/nominatim/reverse`
 * `/w3w/v3/convert-to-3wa`, and LinkedIn's `/linkedin/oauth/v2/...`.
 * Every answer is JSON (`message`, `data`, …); failures carry an HTTP status and a `message`.
 */
object Backend {
    private var server: HttpServer? = null
    private var store = Store()

    /** Starts serving on loopback with an empty store; does nothing while it already runs. */
    @JvmStatic @Synchronized
    fun start(port: Int) {
        if (server != null) return
        store = Store()
        server = try {
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        } catch (e: BindException) {
            return // another class loader of this JVM (a second Robolectric sandbox) serves the port
        }.apply {
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
            start()
        }
    }

    @JvmStatic @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val reply: Any = try {
            val req = Req(ex)
            synchronized(store) { store.route(req) }
        } catch (e: Fail) {
            e
        } catch (e: Exception) {
            Fail(500, e.toString())
        }
        val status = when (reply) { is Fail -> reply.status; is Redirect -> 302; else -> 200 }
        val type = if (reply is Part) reply.type else "application/json; charset=utf-8"
        if (reply is Redirect) ex.responseHeaders.add("Location", reply.to)
        val bytes = when (reply) {
            is Part -> reply.bytes
            is Redirect -> ByteArray(0)
            is Fail -> JSONObject().put("message", reply.message).toString().toByteArray()
            else -> reply.toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

private class Fail(val status: Int, message: String) : Exception(message)

private class Part(val type: String, val bytes: ByteArray)

private class Redirect(val to: String)

/** One request: its path below `api/`, the query, JSON, form or multipart fields, uploaded files, bearer token. */
private class Req(ex: HttpExchange) {
    val method: String = ex.requestMethod
    val heatmap = ex.requestURI.path.startsWith("/heatmap/")
    val path = ex.requestURI.path.trim('/').removePrefix("heatmap/").removePrefix("api/")
    val host = "http://" + ex.requestHeaders.getFirst("Host") + "/api/"
    val token: String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val p = HashMap<String, String>()
    val files = HashMap<String, Part>()

    init {
        ex.requestURI.rawQuery?.let { form(it) }
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        when {
            body.isEmpty() -> {}
            type.startsWith("application/json") -> JSONObject(String(body)).let { j -> j.keys().forEach { p[it] = j.optString(it) } }
            type.startsWith("multipart/") -> multipart(body, type.substringAfter("boundary=").trim('"'))
            else -> form(String(body))
        }
    }

    private fun form(q: String) = q.split('&').filter { it.isNotEmpty() }.forEach {
        p[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun multipart(body: ByteArray, boundary: String) {
        for (chunk in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val head = chunk.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val value = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            if ("filename=" in head) {
                files[name] = Part(Regex("(?i)content-type: *(\\S+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream", value)
            } else {
                p[name] = String(value)
            }
        }
    }

    fun s(key: String) = p[key]?.trim().orEmpty()
    fun d(key: String) = p[key]?.toDoubleOrNull()
    fun need(vararg keys: String) = keys.forEach { if (s(it).isEmpty()) throw Fail(422, "The ${it.replace('_', ' ')} field is required.") }
    fun yes(key: String) = s(key) == "1" || s(key).equals("true", true)
}

private class Store {
    var next = 0
    val secret = UUID.randomUUID().toString().toByteArray()
    val users = LinkedHashMap<Int, JSONObject>()          // answered as the user object, without the token
    val passwords = HashMap<Int, String>()
    val tokens = HashMap<String, Int>()
    val resets = HashMap<String, String>()                // e-mail -> reset token
    val devices = HashMap<Int, MutableMap<String, String>>()
    val images = HashMap<String, Part>()                  // "user/picture/<id>", "tips/image/<id>"
    val contacts = HashMap<Int, MutableList<JSONObject>>()
    val alerts = LinkedHashMap<String, JSONObject>()
    val alertLocations = HashMap<String, JSONArray>()
    val tips = LinkedHashMap<Int, JSONObject>()
    val suggestions = LinkedHashMap<Int, JSONObject>()
    val votes = LinkedHashMap<Int, JSONObject>()
    val voted = HashSet<String>()                         // "<what>:<id>:<user>" for each vote or feedback given
    val incidents = ArrayList<JSONObject>()
    val shelters = ArrayList<JSONObject>()
    val csi = ArrayList<JSONObject>()
    val health = ArrayList<JSONObject>()
    val advisories = ArrayList<JSONObject>()
    val reasons = listOf("Loiterers", "Vandalism", "Poor Lighting", "Street Violence", "Deserted Areas", "Cat Calling",
        "Drug Activity", "Pickpockets", "Solicitors", "Gang Activity")   // unsafe reasons, id = index + 1
    val oauthCodes = HashMap<String, String>()            // LinkedIn code -> "<client_id> <redirect_uri> <code_challenge>"

    fun route(r: Req): Any {
        val path = r.path
        if (r.heatmap && path != "maps/incidents") throw Fail(404, "Not found")
        if (path.startsWith("linkedin/")) return linkedIn(r)
        images[path]?.let { return it }
        if (path == "background") return background()
        if (path.startsWith("user/alert/") && path != "user/alert/locations")
            return ok(null, alerts[path.substringAfterLast('/')] ?: throw Fail(404, "Alert not found"))
        if (path.startsWith("user/picture/")) throw Fail(404, "No picture")
        if (path.startsWith("places/image/")) return pin(path.substringAfterLast('/'))
        val uid = r.token?.let { tokens[it] }
        fun me(): Int = uid ?: throw Fail(401, "Unauthenticated.")
        return when (path) {
            "register" -> register(r)
            "login" -> {
                r.need("email", "password")
                val u = users.values.firstOrNull { it.optString("email") == r.s("email").lowercase() }
                if (u == null || passwords[u.getInt("user_id")] != r.s("password")) throw Fail(422, "These credentials do not match our records.")
                ok("Logged in", session(u.getInt("user_id")))
            }
            "password/email" -> {
                r.need("email")
                if (users.values.none { it.optString("email") == r.s("email").lowercase() }) throw Fail(404, "We can't find a user with that email address.")
                resets[r.s("email").lowercase()] = UUID.randomUUID().toString()
                ok("We have emailed your password reset link!")
            }
            "twilio/token" -> {
                r.need("room")
                val b64 = Base64.getUrlEncoder().withoutPadding()
                // The token is a bare HS256 JWT holding only identity, room and iat, signed with a
                // secret made at each start, so Twilio would not accept it. Twilio access tokens
                // also carry the account, the API key, an expiry and a video grant.
                val claims = JSONObject().put("identity", r.s("id")).put("room", r.s("room")).put("iat", System.currentTimeMillis() / 1000)
                val unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".toByteArray()) + "." + b64.encodeToString(claims.toString().toByteArray())
                val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
                ok(null).put("token", unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.toByteArray())))
                    .put("identity", r.s("id")).put("room", r.s("room"))
            }
            "user/alert/locations" -> { r.need("code"); ok(null, alertLocations[r.s("code")] ?: throw Fail(404, "Alert not found")) }
            "tips/create-user-tips" -> shareTip(r, me())
            "tips/tip" -> if (r.p.containsKey("tip")) ok(null, tips[r.s("tip").toIntOrNull()] ?: throw Fail(404, "Tip not found")) else ok(null, JSONArray(near(tips.values, r)))
            "tips/get-all-tips" -> ok(null, JSONArray(near(tips.values, r)))
            "suggestion/get-all-data" -> ok(null, JSONArray(near(suggestions.values, r)))
            "tips/create-user-tip-votes" -> tipVote(r, me(), tips, "tip")
            "suggestion/create-user-suggestion-votes" -> tipVote(r, me(), suggestions, "suggestion")
            "tips/description" -> describe(tips.values, r)
            "suggestion/location" -> describe(suggestions.values, r)
            "tips/csi/button" -> if (r.method == "POST") {
                r.need("url", "latitude", "longitude")
                csi.add(record(r, "url", "latitude", "longitude", "name"))
                ok("CSI location added")
            } else {
                r.need("latitude", "longitude")
                val found = csi.minByOrNull { meters(r, it) } ?: throw Fail(404, "No CSI location")
                JSONObject(found.toString()).put("distance", meters(r, found))
            }
            "maps/incidents", "user/incidents" -> if (r.method == "POST") {
                if (path == "user/incidents") me()
                r.need("latitude", "longitude", "type")
                incidents.add(record(r, "latitude", "longitude", "type", "description", "location").put("created_at", now()))
                ok("Incident reported")
            } else {
                if (path == "user/incidents") return ok(null, JSONArray(near(incidents, r.also { me() })))
                val types = r.s("filter").split(',').filter { it.isNotEmpty() }
                ok(null, JSONArray(near(incidents, r).filter { types.isEmpty() || it.optString("type") in types }.map {
                    JSONObject().put("lat", it.getDouble("latitude")).put("lng", it.getDouble("longitude"))
                        .put("w", it.optDouble("weight", 0.5)).put("type", it.optString("type"))
                }))
            }
            "shelters/get-shelters" -> if (r.method == "POST") {
                r.need("name", "latitude", "longitude")
                shelters.add(record(r, "name", "latitude", "longitude", "type", "address", "phone", "brand", "religion", "note").put("id", ++next))
                ok("Shelter added")
            } else ok(null, JSONArray(near(shelters, r)))
            "health" -> if (r.method == "POST") {
                r.need("title", "url")
                health.add(0, record(r, "source", "url", "title", "description").put("date", r.s("date").ifEmpty { now() })
                    .put("categories", JSONObject().put("disease", r.s("disease").ifEmpty { "Unknown" }).put("country", r.s("country").ifEmpty { "Unknown" })))
                ok("Health news added")
            } else ok(null, JSONArray(health.filter { r.s("country").isEmpty() || it.getJSONObject("categories").optString("country").equals(r.s("country"), true) }))
            "geoint/advisory" -> if (r.method == "POST") {
                r.need("title", "summary", "url")
                advisories.add(0, record(r, "title", "summary", "url").put("source", r.s("source")).put("date_added", r.s("date_added").ifEmpty { iso("yyyy-MM-dd'T'HH:mm:ss'Z'") }))
                ok("Advisory added")
            } else ok(null, JSONArray(advisories))
            "overpass/api/interpreter" -> overpass(r.s("data"))
            "nominatim/reverse" -> reverse(r.d("lat") ?: throw Fail(400, "lat"), r.d("lon") ?: throw Fail(400, "lon"))
            "w3w/v3/convert-to-3wa" -> {
                // The `key` parameter, which the public what3words API requires, is never checked,
                // and `language` is not read: the answer always says `en`.
                val (lat, lng) = r.s("coordinates").split(',').map { it.trim().toDouble() }
                JSONObject().put("words", words(lat, lng)).put("language", "en").put("coordinates", JSONObject().put("lat", lat).put("lng", lng))
            }
            "leaderboard" -> ok(null, JSONArray(users.values.sortedByDescending { it.optInt("points") }.mapIndexed { i, u ->
                JSONObject().put("position", i + 1).put("id", u.getInt("user_id")).put("user", u.optString("full_name"))
                    .put("picture", u.optString("3x_profile_pic")).put("points", u.optInt("points"))
            }))
            else -> if (path.startsWith("user")) userRoute(r, me()) else throw Fail(404, "Not found")
        }
    }

    private fun userRoute(r: Req, me: Int): JSONObject {
        val user = users.getValue(me)
        return when (r.path) {
            "user", "user/retrieve" -> ok(null, session(me, r.token))
            "user/logout" -> { tokens.remove(r.token); ok("Logged out") }
            "user/delete" -> {
                users.remove(me); passwords.remove(me); contacts.remove(me); devices.remove(me); images.remove("user/picture/$me")
                tokens.values.removeAll { it == me }
                ok("Account deleted")
            }
            "user/update" -> {
                val email = r.s("email").lowercase()
                if (email.isNotEmpty() && users.values.any { it !== user && it.optString("email") == email }) throw Fail(422, "The email has already been taken.")
                for (k in listOf("first_name", "last_name", "location", "gender", "language", "location_services", "allow_notification", "email"))
                    if (r.p.containsKey(k)) user.put(k, if (k == "email") email else r.s(k))
                user.put("full_name", (user.optString("first_name") + " " + user.optString("last_name")).trim())
                r.files["profile_pic"]?.let {
                    images["user/picture/$me"] = it
                    user.put("3x_profile_pic", r.host + "user/picture/$me")
                }
                ok("Profile updated", session(me, r.token))
            }
            "user/change-password" -> {
                r.need("old_password", "password")
                if (passwords[me] != r.s("old_password")) throw Fail(422, "The old password is incorrect.")
                if (r.p.containsKey("confirm_password") && r.s("confirm_password") != r.s("password")) throw Fail(422, "The password confirmation does not match.")
                passwords[me] = r.s("password")
                ok("Password changed")
            }
            "user/number" -> { r.need("number"); user.put("number", r.s("number")).put("verified", 1); ok("Number updated", session(me, r.token)) }
            "user/device" -> { r.need("device_id", "device_token"); devices.getOrPut(me) { HashMap() }[r.s("device_id")] = r.s("device_token"); ok("Device updated") }
            "user/location" -> {
                r.need("latitude", "longitude")
                for (k in listOf("latitude", "longitude", "timezone", "country", "city")) if (r.s(k).isNotEmpty()) user.put(k, r.s(k))
                if (r.s("location").isNotEmpty()) user.put("last_location", r.s("location"))
                for (a in alerts.values) if (a.getInt("user_id") == me && a.getBoolean("active"))
                    alertLocations.getValue(a.getString("code")).put(record(r, "latitude", "longitude").put("created_at", now()))
                ok("Location updated")
            }
            "user/contacts" -> ok(null, JSONArray(contacts[me].orEmpty().map { c ->
                JSONObject(c.toString()).put("status", if (users.values.any { it.optString("number") == c.getString("contact_number") }) 1 else 0)
            }))
            "user/add-new-contact" -> {
                r.need("contact_name", "contact_number")
                val list = contacts.getOrPut(me) { ArrayList() }
                if (list.any { it.getString("contact_number") == r.s("contact_number") }) throw Fail(422, "This contact has already been added.")
                val contact = record(r, "contact_name", "contact_number").put("contact_id", ++next)
                list.add(contact)
                ok("Contact added", contact)
            }
            "user/delete-contact" -> {
                r.need("contact_id")
                if (contacts[me]?.removeAll { it.getString("contact_id") == r.s("contact_id") } != true) throw Fail(404, "Contact not found")
                ok("Contact deleted")
            }
            "user/send-emergency-messages" -> {
                r.need("latitude", "longitude")
                val alert = alerts.values.firstOrNull { it.getInt("user_id") == me && it.getBoolean("active") }
                    ?: record(r, "latitude", "longitude").put("code", code()).put("user_id", me).put("user_name", user.optString("full_name"))
                        .put("active", true).put("call", r.yes("call")).put("video", r.yes("video")).put("created_at", now())
                        .also { alerts[it.getString("code")] = it; alertLocations[it.getString("code")] = JSONArray() }
                alertLocations.getValue(alert.getString("code")).put(record(r, "latitude", "longitude").put("created_at", now()))
                val sent = contacts[me].orEmpty().size
                alert.put("contacts_notified", sent)
                ok("Emergency messages sent to $sent contacts", alert).put("alert_code", alert.getString("code")).put("call", alert.getBoolean("call"))
            }
            "user/alert" -> {
                r.need("code")
                val alert = alerts[r.s("code")] ?: throw Fail(404, "Alert not found")
                if (r.p.containsKey("active")) {
                    if (alert.getInt("user_id") != me) throw Fail(403, "Not your alert")
                    alert.put("active", r.yes("active"))
                }
                ok(null, alert)
            }
            "user/call/request" -> {
                r.need("type", "alert")
                val alert = alerts[r.s("alert")] ?: throw Fail(404, "Alert not found")
                alert.put(if (r.s("type") == "video") "video" else "call", true)
                (alert.optJSONArray("call_requests") ?: JSONArray().also { alert.put("call_requests", it) })
                    .put(record(r, "type").put("user_id", me).put("created_at", now()))
                ok("Call requested")
            }
            "user/create-safe-user-vote", "user/create-unsafe-user-vote" -> {
                r.need("latitude", "longitude")
                val vote = record(r, "latitude", "longitude", "location", "unsafe_reason_title").put("id", ++next).put("user_id", me)
                    .apply { reasons.getOrNull((r.s("unsafe_reason_id").toIntOrNull() ?: 0) - 1)?.let { put("unsafe_reason_title", it) } }
                    .put("user_name", user.optString("full_name")).put("vote", if (r.path.contains("unsafe")) "N" else "Y")
                    .put("upvotes", 0).put("downvotes", 0).put("created_at", now())
                votes[vote.getInt("id")] = vote
                ok("Thank you for your vote", vote).put("points", award(me, 5))
            }
            "user/unsafe-reasons-list" -> ok(null, JSONArray(reasons.mapIndexed { i, t -> JSONObject().put("id", i + 1).put("title", t) }))
            "user/vote" -> { r.need("vote_id"); ok(null, votes[r.s("vote_id").toIntOrNull()] ?: throw Fail(404, "Vote not found")) }
            "user/vote/delete" -> {
                r.need("vote_id")
                val vote = votes[r.s("vote_id").toIntOrNull()] ?: throw Fail(404, "Vote not found")
                if (vote.getInt("user_id") != me) throw Fail(403, "You can only delete your own votes.")
                votes.remove(vote.getInt("id"))
                ok("Vote deleted")
            }
            "user/create-vote-feedback" -> {
                r.need("location_vote_id", "vote")
                val vote = votes[r.s("location_vote_id").toIntOrNull()] ?: throw Fail(404, "Vote not found")
                feedback(vote, r.s("vote"), me, "vote")
                ok("Thank you for your feedback").put("points", award(me, 1)).put("feedback_points", 1)
            }
            "user/get-heat-data" -> ok(null, JSONArray(near(votes.values, r)))
            else -> throw Fail(404, "Not found")
        }
    }

    /** LinkedIn's OAuth endpoints: authorization grants at once and redirects with a one-time code, which the token endpoint trades (for the S256 code_verifier of a code_challenge sent). */
    private fun linkedIn(r: Req): Any = when (r.path.removePrefix("linkedin/")) {
        "oauth/v2/authorization" -> {
            r.need("client_id", "redirect_uri", "state")
            val code = UUID.randomUUID().toString()
            oauthCodes[code] = r.s("client_id") + " " + r.s("redirect_uri") + " " + r.s("code_challenge")
            Redirect(r.s("redirect_uri") + "?code=$code&state=" + URLEncoder.encode(r.s("state"), "UTF-8"))
        }
        "oauth/v2/accessToken" -> {
            r.need("code", "client_id", "redirect_uri")
            val challenge = if (r.s("code_verifier").isEmpty()) "" else Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(r.s("code_verifier").toByteArray()))
            // Any mismatch in code, client_id, redirect_uri, grant type or verifier gives a 400
            // with `invalid_grant` in the `message` field, whereas OAuth 2.0 token errors carry it
            // in an `error` field.
            if (r.s("grant_type") != "authorization_code" || oauthCodes.remove(r.s("code")) != r.s("client_id") + " " + r.s("redirect_uri") + " " + challenge)
                throw Fail(400, "invalid_grant")
            JSONObject().put("access_token", UUID.randomUUID().toString().replace("-", "")).put("expires_in", 5184000)
        }
        else -> throw Fail(404, "Not found")
    }

    private fun register(r: Req): JSONObject {
        r.need("first_name", "email", "password")
        val email = r.s("email").lowercase()
        if (users.values.any { it.optString("email") == email }) throw Fail(422, "The email has already been taken.")
        val id = ++next
        users[id] = record(r, "first_name", "last_name", "language").put("user_id", id).put("email", email)
            .put("full_name", (r.s("first_name") + " " + r.s("last_name")).trim()).put("role", r.s("role").ifEmpty { "user" })
            .put("number", "").put("verified", 0).put("points", 0).put("3x_profile_pic", "").put("gender", "").put("location", "")
            .put("location_services", "1").put("allow_notification", "1")
        passwords[id] = r.s("password")
        if (r.s("device_token").isNotEmpty()) devices.getOrPut(id) { HashMap() }["register"] = r.s("device_token")
        return ok("Registered", session(id))
    }

    private fun shareTip(r: Req, me: Int): JSONObject {
        r.need("latitude", "longitude", "description")
        val user = users.getValue(me)
        val tip = record(r, "latitude", "longitude", "description", "country", "city", "location").put("id", ++next).put("user_id", me)
            .put("user_name", user.optString("full_name")).put("3x_profile_pic", user.optString("3x_profile_pic"))
            .put("3x_tip_image", "").put("upvotes", 0).put("downvotes", 0).put("created_at", now())
        r.files["tip_image"]?.let {
            images["tips/image/${tip.getInt("id")}"] = it
            tip.put("3x_tip_image", r.host + "tips/image/${tip.getInt("id")}")
        }
        (if (r.s("type") == "suggestion") suggestions else tips)[tip.getInt("id")] = tip
        return ok("Thank you for sharing", tip).put("points", award(me, 5))
    }

    private fun tipVote(r: Req, me: Int, from: Map<Int, JSONObject>, what: String): JSONObject {
        r.need("tip_id", "vote")
        feedback(from[r.s("tip_id").toIntOrNull()] ?: throw Fail(404, "The $what was not found."), r.s("vote"), me, what)
        return ok("Thank you for your vote").put("points", award(me, 1))
    }

    /** Counts a Y/N vote on a tip, suggestion or safety vote: once per user, never on one's own. */
    private fun feedback(item: JSONObject, vote: String, me: Int, what: String) {
        if (vote != "Y" && vote != "N") throw Fail(422, "The vote must be Y or N.")
        if (item.getInt("user_id") == me) throw Fail(422, "You cannot vote on your own $what.")
        if (!voted.add("$what:${item.getInt("id")}:$me")) throw Fail(422, "You have already voted on this $what.")
        val key = if (vote == "Y") "upvotes" else "downvotes"
        item.put(key, item.optInt(key) + 1)
    }

    /** The shared text for a place: what was written there, best rated first. */
    private fun describe(items: Collection<JSONObject>, r: Req): JSONObject {
        val found = near(items, r).sortedByDescending { it.optInt("upvotes") - it.optInt("downvotes") }
        if (found.isEmpty()) throw Fail(404, "Nothing has been shared about this place yet.")
        return ok(null, record(r, "country", "city", "location", "language")
            .put("title", listOf("location", "city", "country").map { r.s(it) }.firstOrNull { it.isNotEmpty() } ?: "")
            .put("description", found.joinToString("\n") { it.getString("description") }).put("count", found.size).put("items", JSONArray(found)))
    }

    /** Items within `distance` metres of `latitude`/`longitude` (when sent) matching any sent country, city and location. */
    private fun near(items: Collection<JSONObject>, r: Req): List<JSONObject> {
        val distance = r.d("distance")
        return items.filter { item ->
            (distance == null || r.d("latitude") == null || r.d("longitude") == null || meters(r, item) <= distance) &&
                listOf("country", "city", "location").all { r.s(it).isEmpty() || item.optString(it).equals(r.s(it), true) }
        }
    }

    private fun meters(r: Req, item: JSONObject) = meters(r.d("latitude")!!, r.d("longitude")!!, item)

    private fun meters(lat: Double, lng: Double, item: JSONObject): Double {
        val rad = Math.PI / 180
        val (lat1, lat2) = lat * rad to item.getDouble("latitude") * rad
        val dLng = (item.getDouble("longitude") - lng) * rad
        return 2 * 6371000 * asin(sqrt(sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLng / 2).pow(2)))
    }

    /** Overpass QL as the app sends it: a union of `node(around:R, lat, lng) ["key"="value"]`, over the stored shelters. */
    private fun overpass(ql: String): JSONObject {
        val found = LinkedHashSet<JSONObject>()
        // Only `node(around:R,lat,lng)["key"="value"]` statements are read from the query.
        // Everything else in it is ignored, including other element types, further filters and
        // output settings. Matches come only from the stored shelters, whereas the public Overpass
        // API runs the whole query over OpenStreetMap data. A query with no such statement gives
        // an empty `elements` list here.
        for (m in Regex("""node\(around:([^,]+),([^,]+),([^)]+)\)\s*\["([^"]+)"="([^"]+)"]""").findAll(ql)) {
            val (radius, lat, lng, key, value) = m.destructured.toList().map { it.trim() }
            found += shelters.filter { tags(it).optString(key) == value && meters(lat.toDouble(), lng.toDouble(), it) <= radius.toDouble() }
        }
        return JSONObject().put("elements", JSONArray(found.map {
            JSONObject().put("type", "node").put("id", it.getInt("id")).put("lat", it.getDouble("latitude")).put("lon", it.getDouble("longitude")).put("tags", tags(it))
        }))
    }

    /** A stored shelter's fields as OpenStreetMap tags. */
    private fun tags(shelter: JSONObject) = JSONObject().apply {
        for ((field, tag) in listOf("name" to "name", "type" to "amenity", "brand" to "brand", "religion" to "religion",
                "phone" to "phone", "note" to "note", "address" to "addr:street"))
            shelter.optString(field).takeIf { it.isNotEmpty() }?.let { put(tag, it) }
    }

    /**
     * Nominatim's reverse geocoding over the places users have reported (their locations, tips and suggestions with a
     * country): the nearest within 10 km names the country, city and suburb; otherwise Nominatim's own error answer.
     */
    private fun reverse(lat: Double, lng: Double): JSONObject {
        // Unlike Nominatim, which geocodes from OpenStreetMap data, this answer can only come from
        // stored users, tips and suggestions that carry a country and lie within 10 km. The
        // `format`, `zoom` and other Nominatim parameters are not read.
        val place = (users.values + tips.values + suggestions.values)
            .filter { it.has("latitude") && it.has("longitude") && it.optString("country").isNotEmpty() }
            .map { it to meters(lat, lng, it) }.filter { it.second <= 10000 }.minByOrNull { it.second }?.first
            ?: return JSONObject().put("error", "Unable to geocode")
        val suburb = place.optString("location").ifEmpty { place.optString("last_location") }
        val address = JSONObject().put("country", place.getString("country")).put("city", place.optString("city")).put("suburb", suburb)
        // The category is always `place` and the type always `suburb`, even when the suburb is
        // empty. The address holds only country, city and suburb, whereas Nominatim reports the
        // class and type of the object it found and a fuller address.
        return JSONObject().put("lat", lat.toString()).put("lon", lng.toString()).put("category", "place").put("type", "suburb")
            .put("display_name", listOf(suburb, place.optString("city"), place.getString("country")).filter { it.isNotEmpty() }.joinToString(", "))
            .put("address", address)
    }

    /**
     * what3words-like words for the 0.00003-degree square holding the point: the square's number (row by column, under
     * 7.2e13) in base 10^6 gives three words, each three syllables of a base-100 alphabet (20 consonants x 5 vowels).
     */
    private fun words(lat: Double, lng: Double): String {
        // The result is made-up syllable strings built from the square's number, not what3words'
        // dictionary words. Each square is 0.00003 degrees of longitude wide, so it narrows away
        // from the equator, whereas what3words uses squares of about 3 m at any latitude.
        val square = Math.floor((lat + 90) / 0.00003).toLong() * 12_000_000 + Math.floor((lng + 180) / 0.00003).toLong()
        fun word(n: Long) = listOf(n / 10000, n / 100 % 100, n % 100).joinToString("") { "${"bcdfghjklmnprstvwxyz"[(it / 5).toInt()]}${"aeiou"[(it % 5).toInt()]}" }
        return listOf(square / 1_000_000_000_000, square / 1_000_000 % 1_000_000, square % 1_000_000).joinToString(".") { word(it) }
    }

    /** A place pin: a PNG disc in a colour of its own for each place type. */
    private fun pin(type: String): Part {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.color = java.awt.Color(type.hashCode() and 0xFFFFFF)
        g.fillOval(0, 0, 64, 64)
        g.dispose()
        return Part("image/png", ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }

    private fun award(me: Int, points: Int): Int {
        val user = users.getValue(me)
        user.put("points", user.optInt("points") + points)
        return user.getInt("points")
    }

    private fun session(id: Int, token: String? = null): JSONObject {
        val t = token ?: UUID.randomUUID().toString().replace("-", "").also { tokens[it] = id }
        return JSONObject(users.getValue(id).toString()).put("access_token", t)
    }

    /** A new record of the sent fields named (numbers where they parse as such). */
    private fun record(r: Req, vararg keys: String) = JSONObject().apply {
        for (k in keys) if (r.s(k).isNotEmpty()) put(k, if (k == "latitude" || k == "longitude" || k == "weight") r.d(k) ?: throw Fail(422, "The $k must be a number.") else r.s(k))
    }

    private fun ok(message: String?, data: Any? = null) = JSONObject().apply {
        if (message != null) put("message", message)
        if (data != null) put("data", data)
    }

    private fun code(): String = generateSequence { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.take(8).joinToString("")
        .let { if (alerts.containsKey(it)) code() else it }

    private fun now() = iso("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'")

    private fun iso(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /** A fresh vertical two-colour gradient, as a PNG. */
    private fun background(): Part {
        val (top, bottom) = List(2) { (Math.random() * 0xFFFFFF).toInt() }
        val image = BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 640) {
            val f = y / 639.0
            val rgb = (0..16 step 8).sumOf { s -> (((top shr s and 255) * (1 - f) + (bottom shr s and 255) * f).toInt()) shl s }
            for (x in 0 until 360) image.setRGB(x, y, rgb)
        }
        return Part("image/png", ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }
}

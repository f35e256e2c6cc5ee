package com.ixvilin.app.squad

import com.google.firebase.auth.FirebaseAuth
import com.ixvilin.app.start.Host
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertTrue
import java.net.URLEncoder

/** Signs a new runner up through the sign-in screens, then (when [open]) opens the Squad tab. */
internal fun Host.signUp(open: Boolean = true, email: String = "ana${System.nanoTime()}@mail.example"): Host = apply {
    // The Firebase stand-in outlives a test, so each test signs out and takes a new email.
    FirebaseAuth.getInstance().signOut()
    settle()
    command("tap New here? Create an account")
    type("Email", email)
    type("Password", "secret1")
    command("tap CREATE ACCOUNT")
    settle(1000)
    command("tap I CONFIRM")
    settle(1500)
    if (screen().contains("Choose your display name")) command("tap Save")
    if (open) command("tap Squad")
}

/** Asserts the screen shows each of [texts] (or, with [shown] false, none of them). */
internal fun Host.sees(vararg texts: String, shown: Boolean = true) {
    val screen = screen()
    texts.forEach { assertTrue("${if (shown) "missing" else "unexpected"} \"$it\" in\n$screen", screen.contains(it) == shown) }
}

/** A runner acting on the server stand-in over HTTP with a stub token: [uid], or else the app's own user. */
internal class Runner(private val host: Host, uid: String? = null, nickname: String = "ana") {
    private val token = uid?.let { "stub.$it.$it@mail.example" }
        ?: FirebaseAuth.getInstance().currentUser!!.let { "stub.${it.uid}.${it.email}" }
    val id: String = call("POST", "auth/exchange", """{"nickname":"$nickname"}""").getJSONObject("user").getString("id")

    /** The answer's JSON; a refusal throws with its status and body. */
    fun call(method: String, path: String, json: String? = if (method == "POST") "{}" else null): JSONObject {
        val request = Request.Builder().url(host.backend.baseUrl + path).header("Authorization", "Bearer $token")
            .method(method, json?.toRequestBody("application/json".toMediaType())).build()
        http.newCall(request).execute().use { r ->
            val text = r.body!!.string()
            check(r.isSuccessful) { "$method $path: ${r.code} $text" }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    fun squadId(name: String): String = call("GET", "squads?q=" + URLEncoder.encode(name, "UTF-8")).getJSONArray("items")
        .let { a -> (0 until a.length()).map(a::getJSONObject).first { it.getString("name") == name }.getString("id") }

    fun create(name: String): String = call("POST", "squads", """{"name":"$name"}""").getJSONObject("squad").getString("id")
    fun ask(squadId: String): String = call("POST", "squads/$squadId/join-requests").getJSONObject("request").getString("id")
    fun decide(squadId: String, requestId: String, decision: String) =
        call("POST", "squads/$squadId/join-requests/$requestId/decision", """{"decision":"$decision"}""")
    fun squad(squadId: String): JSONObject = call("GET", "squads/$squadId")

    /** Joins [squadId] the way a captain lets a runner in: request, then [captain] accepts. */
    fun joinVia(captain: Runner, squadId: String) = captain.decide(squadId, ask(squadId), "accept")

    companion object {
        private val http = OkHttpClient()
    }
}

// Stand-in for the game's server: the `/v1/...` API of com.ixvilin.app.net.IxvilinApi, in memory, served by the
// JDK's HttpServer on 127.0.0.1 (an ephemeral port) in the same process as the runner and the tests.
//
// Use:
//   val backend = Backend().start()                              // seeded (below); baseUrl ends in "/v1/"
//   System.setProperty("ixvilin.baseUrl", backend.baseUrl)        // before the app starts (AppGraph reads it)
//   backend.suspend("ana@mail.example" /* or a uid */, "Cheating", untilIso = null /* = banned */, "appeals@mail.example")
//   backend.unsuspend(...); backend.pushTokensOf(uid); backend.clock = Clock.fixed(...); backend.stop()
// Auth: `Authorization: Bearer stub.<uid>.<email>` (the Firebase stand-in's ID tokens). Any uid is taken, so tests can
// act as the seeded users too ("stub.seed-marta.", captain of Tagus Striders). No/odd token → 401 auth.invalid_token;
// a token whose uid has not been through POST auth/exchange → 403 auth.exchange_required; suspended → 403 auth.suspended.
// GET cities/..., invites/{code} need no token. Errors: {"error":{"code","message","details"}}; instants ISO-8601
// UTC; null values are left out of the JSON.
// Seed: live city "lisbon" (centroid 38.7223, -9.1393) with a 3×3 grid of 100 m square runslots lisbon-A1..C3
// (120 m apart, B2 centred on the centroid; A1 held by Tagus Striders), non-live "porto"; squads "Tagus Striders"
// (TAG; Marta captain, Joao; invite code INVITE_CODE) and "Alfama Wolves" (ALF; full at 24; crest rank 3 = frozen).
// Runs: < 2 points, < 100 m, < 60 s or a step > 12 m/s → rejected, else validated. A validated squad run whose track
// closes (≥ 12 points, ends ≤ 20 m from its start) and encloses a runslot's centre takes it: neutral → held, held
// by another squad → contested for 24 h (the hotter side keeps it when the contest ends). A resend of a known
// client_run_id is a duplicate (409) unless its track has grown: then it is the run's revision, judged again.
package com.ixvilin.stub.backend

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.max
import kotlin.math.min

class Backend {
    /** Time source for every timestamp and for contest ends. */
    @Volatile var clock: Clock = Clock.systemUTC()
    private var server: HttpServer? = null

    /** `http://127.0.0.1:<port>/v1/`; only while started. */
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}/v1/"

    private var port = 0 // kept, so a restart answers at the base URL the app already has

    /** Starts answering, at [port] if given (0: any free port), else where this server answered before. */
    fun start(port: Int = this.port): Backend = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { serve(it) }
            start()
        }
        this.port = server!!.address.port
    }

    fun stop() { server?.stop(0); server = null }

    /** Suspends the account with this uid or email; [reason] is a wire code ("spam", "hateful", "illegal", ...), [untilIso] null = permanent ban. */
    @Synchronized
    fun suspend(who: String, reason: String = "spam", untilIso: String? = null, appealEmail: String? = "appeals@mail.example") {
        suspensions[who.lowercase()] = Suspension(reason, untilIso?.let { OffsetDateTime.parse(it).toInstant() }, appealEmail)
    }

    @Synchronized fun unsuspend(who: String) { suspensions.remove(who.lowercase()) }

    /** A moderator asks the captain of the squad named [name] to rename it. */
    @Synchronized fun requireRename(name: String) { squads.first { it.name == name }.renameRequired = true }

    /** The push tokens registered by the user with this Firebase uid. */
    @Synchronized
    fun pushTokensOf(uid: String): List<String> =
        users.firstOrNull { it.uid == uid }?.let { u -> pushTokens.values.filter { it.first == u.id }.map { it.second } }.orEmpty()

    /** The squad tagged [tag] challenges runslot [slotId] (held by another squad) for [hours], as after its run. */
    @Synchronized
    fun contest(slotId: String, tag: String, hours: Long = 24) {
        val s = slots.first { it.id == slotId }
        s.challenger = squads.first { it.tag == tag }.id; s.challengerHeat = HEAT
        s.contestEnds = now().plus(Duration.ofHours(hours)); s.updatedAt = now()
    }

    companion object {
        const val CITY = "lisbon"
        const val LAT = 38.7223
        const val LNG = -9.1393
        const val INVITE_CODE = "TAGUS024"
        private const val CAP = 24
        private const val HEAT = 25.0
        private const val MAX_POINTS = 20_000
        private val ATTRIBUTION = Duration.ofHours(12)
        private val RENAME_COOLDOWN = Duration.ofHours(24)
        private val NICK = Regex("[A-Za-z0-9_.-]{2,40}")
        private val NAME = Regex("[A-Za-z0-9 _.\\-]{2,60}")
        private val TAG = Regex("[A-Z]{3}")
        private val BANNED = listOf("admin", "moderator", "nazi", "fuck", "shit")
        private val BANNED_TAGS = setOf("KKK", "NAZ", "FUK", "ASS", "SEX")
        private val PALETTE = listOf("#E4572E", "#17BEBB", "#FFC914", "#76B041", "#2E86AB", "#A23B72", "#F25F5C", "#7E57C2")
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val SHAPES = listOf("heater", "french", "iberian", "lozenge", "banner")
        private val DIVISIONS = listOf("plain", "per_pale", "per_fess", "per_bend", "per_bend_sinister", "quarterly", "chevron", "pile", "fess", "pale")
        private val METALS = listOf("or", "argent")
        private val TINCTURES = METALS + listOf("vert", "celeste", "azure", "murrey")
        private val EMBLEMS = listOf("wolf", "stag", "rook", "lion", "raven", "boar", "bolt", "key", "anchor", "hammer", "flame", "mullet")
        private val json = Moshi.Builder().build().adapter(Any::class.java)
        private fun banned(text: String) = BANNED.any { text.contains(it, ignoreCase = true) }
        private fun iso(i: Instant?) = i?.toString()
        private fun invalid(field: String, max: Int? = null) = Fail(400, "request.invalid", "Invalid $field.", mapOf("field" to field, "max" to max))
    }

    // --- state ---
    private class User(val id: String, val uid: String, var email: String?, var nickname: String, val colorHex: String, val lang: String, val createdAt: Instant) {
        var renamedAt: Instant? = null
    }
    private data class Crest(val shape: String, val division: String, val field: String, val charge: String, val emblem: String, val rank: Int = 1) {
        val combo get() = listOf(shape, division, field, charge, emblem)
    }
    private class Squad(val id: String, var name: String, val cityId: String?, var captainId: String, val colorHex: String, val createdAt: Instant, var tag: String, var crest: Crest) {
        var tagline: String? = null
        var doctrine: String? = null
        var renameRequired = false // a moderator asked the captain to rename it
    }
    private class Member(val squadId: String, val userId: String, var role: String, val joinedAt: Instant) { var leftAt: Instant? = null }
    private class JoinReq(val id: String, val squadId: String, val userId: String, val message: String?, val createdAt: Instant) {
        var status = "pending"
        var decidedAt: Instant? = null
        var decidedBy: String? = null
    }
    private class Invite(val id: String, val squadId: String, val code: String, val createdBy: String, val createdAt: Instant) {
        var useCount = 0
        var active = true
    }
    private class UserBlock(val blocker: String, val blocked: String, val at: Instant)
    private class Report(val id: String, val by: String, val type: String, val target: String, val at: Instant)
    private class Note(val id: String, val userId: String, val kind: String, val title: String, val body: String, val payload: Map<String, Any?>, val at: Instant) {
        var readAt: Instant? = null
    }
    private class Suspension(val reason: String, val until: Instant?, val appeal: String?)
    private class City(val id: String, val name: String, val country: String, val lat: Double, val lng: Double, val live: Boolean, val launch: String?)
    private class Slot(val id: String, val cityId: String, val name: String, val ring: List<DoubleArray>) {
        val centre = doubleArrayOf(ring.take(4).sumOf { it[0] } / 4, ring.take(4).sumOf { it[1] } / 4)
        val perimeter = Geo.perimeter(ring)
        val area = Geo.area(ring.dropLast(1))
        var owner: String? = null
        var ownerSince: Instant? = null
        var ownerHeat = 0.0
        var challenger: String? = null
        var challengerHeat = 0.0
        var contestEnds: Instant? = null
        var updatedAt: Instant? = null
    }
    private class RunRec(
        val id: String, val userId: String, val clientRunId: String, var squadId: String?, val cityId: String?,
        val startedAt: Instant, val endedAt: Instant, val durS: Int, val netS: Int, val distM: Double, val closed: Boolean,
        val loopAreaM2: Double?, val status: String, val reason: String?, val uploadedAt: Instant, val track: List<DoubleArray>,
    ) {
        var attributedAt: Instant? = null
        var revision = 1
        val counts get() = squadId != null && status == "validated"
    }
    private class Ground(val id: String, val runId: String, val squadId: String, val slot: Slot, val metres: Double, val at: Instant)

    private val users = mutableListOf<User>()
    private val squads = mutableListOf<Squad>()
    private val members = mutableListOf<Member>()
    private val requests = mutableListOf<JoinReq>()
    private val invites = mutableListOf<Invite>()
    private val userBlocks = mutableListOf<UserBlock>()
    private val reports = mutableListOf<Report>()
    private val notes = mutableListOf<Note>()
    private val pushTokens = mutableMapOf<String, Pair<String, String>>() // id → (user id, token)
    private val runs = mutableListOf<RunRec>()
    private val grounds = mutableListOf<Ground>()
    private val suspensions = mutableMapOf<String, Suspension>()
    private val cities = listOf(
        City(CITY, "Lisbon", "PT", LAT, LNG, true, null),
        City("porto", "Porto", "PT", 41.1579, -8.6291, false, "2027-06-01"),
    )
    private val slots = (0..2).flatMap { i ->
        (0..2).map { j ->
            val (la, lo) = Geo.offset(LAT, LNG, (i - 1) * 120.0, (j - 1) * 120.0)
            Slot("$CITY-${"ABC"[i]}${j + 1}", CITY, "Block ${"ABC"[i]}${j + 1}", Geo.square(la, lo, 100.0))
        }
    }
    private var seq = 0
    private fun id(prefix: String) = "$prefix-${++seq}"
    private fun now(): Instant = clock.instant().truncatedTo(ChronoUnit.MILLIS)

    init {
        val t0 = now().minus(Duration.ofDays(30))
        fun seedUser(uid: String, nick: String) = User(id("usr"), uid, "$uid@seed.example", nick, PALETTE[users.size % 8], "pt", t0).also { users += it }
        val marta = seedUser("seed-marta", "Marta")
        val joao = seedUser("seed-joao", "Joao")
        val rui = seedUser("seed-rui", "Rui")
        val tagus = Squad(id("sqd"), "Tagus Striders", CITY, marta.id, PALETTE[0], t0, "TAG", Crest("heater", "per_pale", "or", "azure", "wolf"))
        val alfama = Squad(id("sqd"), "Alfama Wolves", CITY, rui.id, PALETTE[1], t0, "ALF", Crest("french", "quarterly", "argent", "murrey", "raven", 3))
        squads += listOf(tagus, alfama)
        members += listOf(Member(tagus.id, marta.id, "captain", t0), Member(tagus.id, joao.id, "member", t0), Member(alfama.id, rui.id, "captain", t0))
        for (n in 1 until CAP) members += Member(alfama.id, seedUser("seed-runner$n", "Runner$n").id, "member", t0)
        invites += Invite(id("inv"), tagus.id, INVITE_CODE, marta.id, t0)
        slots[0].apply { owner = tagus.id; ownerSince = t0; ownerHeat = 60.0; updatedAt = t0 }
    }

    // --- HTTP plumbing: a small router ---
    private class Fail(val status: Int, val code: String, message: String, val details: Map<String, Any?> = emptyMap(), val retryAfter: Long? = null) : Exception(message)
    private class Reply(val status: Int, val body: Any?)
    private class Call(val query: Map<String, String>, val body: Map<String, Any?>, val token: Pair<String, String>?) {
        lateinit var me: User
        fun str(key: String) = body[key] as? String
    }
    private enum class Gate { OPEN, TOKEN, USER }
    private class Route(val method: String, val parts: List<String>, val gate: Gate, val fn: (Call, Map<String, String>) -> Any?)
    private fun r(method: String, path: String, gate: Gate = Gate.USER, fn: (Call, Map<String, String>) -> Any?) = Route(method, path.split('/'), gate, fn)

    private val routes = listOf(
        r("POST", "auth/exchange", Gate.TOKEN) { c, _ -> exchange(c) },
        r("GET", "me") { c, _ -> me(c.me) },
        r("PATCH", "me") { c, _ -> updateMe(c) },
        r("DELETE", "me") { c, _ -> deleteMe(c.me) },
        r("GET", "me/join-requests") { c, _ -> page(requests.filter { it.userId == c.me.id }.reversed().map { it.json() }, c.query["cursor"]) },
        r("GET", "me/blocks") { c, _ -> myBlocks(c.me) },
        r("GET", "me/runs") { c, _ -> page(runs.filter { it.userId == c.me.id }.sortedByDescending { it.startedAt }.map { it.json() }, c.query["cursor"]) },
        r("POST", "me/push-tokens") { c, _ -> registerPush(c) },
        r("DELETE", "me/push-tokens/{id}") { c, p -> if (pushTokens[p["id"]]?.first == c.me.id) pushTokens.remove(p["id"]); Unit },
        r("GET", "me/notifications") { c, _ -> notifications(c) },
        r("POST", "me/notifications/read") { c, _ -> markRead(c) },
        r("GET", "users/search") { c, _ -> searchUsers(c) },
        r("GET", "squads") { c, _ -> listSquads(c) },
        r("POST", "squads") { c, _ -> createSquad(c) },
        r("POST", "squads/join-by-code") { c, _ -> joinByCode(c) },
        r("GET", "squads/{id}") { _, p -> squadDetail(squad(p["id"]!!)) },
        r("PATCH", "squads/{id}") { c, p -> updateSquad(c, captainOf(c, p["id"]!!)) },
        r("PATCH", "squads/{id}/crest") { c, p -> updateCrest(c, captainOf(c, p["id"]!!)) },
        r("POST", "squads/{id}/join-requests") { c, p -> requestToJoin(c, squad(p["id"]!!)) },
        r("GET", "squads/{id}/join-requests") { c, p ->
            val s = captainOf(c, p["id"]!!)
            page(requests.filter { it.squadId == s.id }.reversed().map { it.json() }, c.query["cursor"])
        },
        r("POST", "squads/{id}/join-requests/{rid}/decision") { c, p -> decide(c, captainOf(c, p["id"]!!), p["rid"]!!) },
        r("POST", "squads/{id}/transfer-captain") { c, p -> transfer(c, captainOf(c, p["id"]!!)) },
        r("DELETE", "squads/{id}/members/{uid}") { c, p -> removeMember(c, squad(p["id"]!!), p["uid"]!!) },
        r("POST", "squads/{id}/invite-links") { c, p -> createInvite(c, captainOf(c, p["id"]!!)) },
        r("DELETE", "squads/{id}/invite-links") { c, p -> invites.filter { it.squadId == captainOf(c, p["id"]!!).id }.forEach { it.active = false } },
        r("GET", "invites/{code}", Gate.OPEN) { _, p -> preview(p["code"]!!) },
        r("POST", "reports") { c, _ -> report(c) },
        r("POST", "blocks/{uid}") { c, p -> block(c.me, p["uid"]!!) },
        r("DELETE", "blocks/{uid}") { c, p -> userBlocks.removeAll { it.blocker == c.me.id && it.blocked == p["uid"] } },
        r("GET", "blocks") { c, _ -> blocksNear(c) },
        r("GET", "cities/public", Gate.OPEN) { c, _ -> page(cities.map { it.json() }, c.query["cursor"]) },
        r("GET", "cities/{slug}/runslots/bundle", Gate.OPEN) { _, p -> bundle(liveCity(p["slug"]!!)) },
        r("GET", "cities/{slug}/runslots/states", Gate.OPEN) { c, p -> states(liveCity(p["slug"]!!), c.query["bbox"]) },
        r("POST", "runs") { c, _ -> uploadRun(c) },
        r("GET", "runs/{id}") { c, p -> runDetail(c.me, p["id"]!!) },
    )

    private fun serve(ex: HttpExchange) {
        var retryAfter: Long? = null
        val reply = try {
            synchronized(this) { handle(ex) }
        } catch (f: Fail) {
            retryAfter = f.retryAfter
            Reply(f.status, mapOf("error" to mapOf("code" to f.code, "message" to f.message, "details" to f.details)))
        } catch (e: Exception) {
            Reply(500, mapOf("error" to mapOf("code" to "internal", "message" to e.toString())))
        }
        try {
            retryAfter?.let { ex.responseHeaders.add("Retry-After", "$it") }
            if (reply.body == null) ex.sendResponseHeaders(reply.status, -1) else {
                val bytes = json.toJson(reply.body).toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(reply.status, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        } finally {
            ex.close()
        }
    }

    private fun handle(ex: HttpExchange): Reply {
        fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
        val path = ex.requestURI.rawPath.removePrefix("/v1/")
        val seg = path.trim('/').split('/').map { dec(it) }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        @Suppress("UNCHECKED_CAST")
        val body = if (text.isBlank()) emptyMap() else runCatching { json.fromJson(text) as Map<String, Any?> }
            .getOrElse { throw Fail(400, "request.invalid", "The body is not a JSON object.") }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it.startsWith("stub.") }
            ?.removePrefix("stub.")?.let { it.substringBefore('.') to it.substringAfter('.', "") }?.takeIf { it.first.isNotEmpty() }
        for (route in routes) {
            if (route.method != ex.requestMethod || route.parts.size != seg.size) continue
            val params = HashMap<String, String>()
            val match = route.parts.indices.all { i ->
                val part = route.parts[i]
                if (part.startsWith("{")) { params[part.trim('{', '}')] = seg[i]; true } else part == seg[i]
            }
            if (!match) continue
            val call = Call(query, body, token)
            if (route.gate != Gate.OPEN) {
                token ?: throw Fail(401, "auth.invalid_token", "Missing or unknown token.")
                if (route.gate == Gate.USER) {
                    suspension(token)?.let { throw it }
                    call.me = users.firstOrNull { it.uid == token.first }
                        ?: throw Fail(403, "auth.exchange_required", "Exchange the sign-in token first.")
                }
            }
            return when (val out = route.fn(call, params)) {
                is Reply -> out
                null, is Unit, is Boolean -> Reply(204, null)
                else -> Reply(200, out)
            }
        }
        throw Fail(404, "not_found", "No route for ${ex.requestMethod} /v1/$path.")
    }

    private fun page(items: List<Any?>, cursor: String?, size: Int = 50): Map<String, Any?> {
        val from = (cursor?.toIntOrNull() ?: 0).coerceIn(0, items.size)
        val end = min(items.size, from + size)
        return mapOf("items" to items.subList(from, end), "next_cursor" to if (end < items.size) "$end" else null)
    }

    // --- JSON shapes (net/dto) ---
    private fun User.json() = mapOf("id" to id, "nickname" to nickname, "color_hex" to colorHex, "preferred_lang" to lang, "created_at" to iso(createdAt))
    private fun Crest.json() = mapOf("v" to 1, "shape" to shape, "division" to division, "field" to field, "charge" to charge, "emblem" to emblem, "rank" to rank)
    private fun Squad.json() = mapOf(
        "id" to id, "name" to name, "tagline" to tagline, "doctrine" to doctrine, "color_hex" to colorHex, "captain_user_id" to captainId,
        "city_id" to cityId, "member_count" to active(this).size, "created_at" to iso(createdAt), "tag" to tag, "crest" to crest.json(),
        "member_cap" to CAP, "bastion_count" to slots.count { it.owner == id }, "rename_required" to renameRequired.takeIf { it },
    )
    private fun Member.json() = mapOf("squad_id" to squadId, "user_id" to userId, "user" to user(userId)?.json(), "role" to role, "joined_at" to iso(joinedAt), "left_at" to iso(leftAt))
    private fun JoinReq.json() = mapOf(
        "id" to id, "squad_id" to squadId, "user_id" to userId, "user" to user(userId)?.json(), "message" to message, "status" to status,
        "created_at" to iso(createdAt), "decided_at" to iso(decidedAt), "decided_by" to decidedBy, "squad" to squads.firstOrNull { it.id == squadId }?.json(),
    )
    private fun City.json() = mapOf(
        "id" to id, "slug" to id, "name" to name, "country_code" to country, "centroid" to point(doubleArrayOf(lng, lat)), "is_live" to live, "launch_date" to launch,
    )
    private fun point(p: DoubleArray) = mapOf("type" to "Point", "coordinates" to listOf(p[0], p[1]))
    private fun Slot.json() = mapOf(
        "id" to id, "city_id" to cityId, "name" to name, "geometry" to mapOf("type" to "Polygon", "coordinates" to listOf(ring.map { listOf(it[0], it[1]) })),
        "perimeter_m" to perimeter, "area_m2" to area, "seed_multiplier" to 1.0, "interior_point" to point(centre),
    )
    private fun RunRec.json() = mapOf(
        "id" to id, "user_id" to userId, "squad_id" to squadId, "city_id" to cityId, "started_at" to iso(startedAt), "ended_at" to iso(endedAt),
        "duration_s" to durS, "duration_net_s" to netS, "distance_m" to distM, "avg_pace_s_per_km" to (if (distM > 0) netS / (distM / 1000) else null),
        "closed_loop" to closed, "loop_perimeter_m" to (if (closed) distM else null), "loop_area_m2" to loopAreaM2, "status" to status,
        "contributes_to_dominance" to counts, "uploaded_at" to iso(uploadedAt), "rejection_reason" to reason, "counts_for_territory" to counts,
        "attribution_deadline" to iso(if (squadId == null && status == "validated") endedAt.plus(ATTRIBUTION) else null),
        "attributed_at" to iso(attributedAt), "revision" to revision,
    )
    private fun Ground.json() = mapOf(
        "id" to id, "run_id" to runId, "squad_id" to squadId, "runslot_id" to slot.id, "city_id" to slot.cityId, "coverage_m" to metres,
        "encircled_bonus_m" to metres, "closed_loop" to true, "ground_points" to 2 * metres, "occurred_at" to iso(at),
    )

    // --- users ---
    private fun user(id: String) = users.firstOrNull { it.id == id }
    private fun me(u: User) = mapOf("user" to u.json(), "squad" to squadOf(u.id)?.json(), "membership" to member(u.id)?.json())

    private fun suspension(token: Pair<String, String>): Fail? {
        val s = suspensions[token.first.lowercase()] ?: suspensions[token.second.lowercase()] ?: return null
        if (s.until != null && !s.until.isAfter(now())) return null
        return Fail(403, "auth.suspended", "This account is suspended.", mapOf("reason" to s.reason, "until" to iso(s.until), "appeal_email" to s.appeal))
    }

    private fun exchange(c: Call): Any {
        val (uid, email) = c.token!!
        suspension(c.token)?.let { throw it }
        users.firstOrNull { it.uid == uid }?.let { it.email = email.ifEmpty { null }; return mapOf("user" to it.json(), "is_new" to false) }
        val nick = (c.str("nickname") ?: throw invalid("nickname")).trim()
        checkNickname(nick, null, "auth.invalid_nickname", "auth.nickname_taken")
        val u = User(id("usr"), uid, email.ifEmpty { null }, nick, c.str("color_hex") ?: "#4ADE80", c.str("preferred_lang") ?: "en", now())
        users += u
        return Reply(201, mapOf("user" to u.json(), "is_new" to true))
    }

    private fun checkNickname(nick: String, self: User?, shapeCode: String, takenCode: String) {
        if (!NICK.matches(nick)) throw Fail(400, shapeCode, "2–40 characters: letters, digits, _ . - only.", mapOf("field" to "nickname", "max" to 40))
        if (banned(nick)) throw Fail(422, "user.nickname_not_allowed", "That name isn't allowed.")
        if (users.any { it !== self && it.nickname.equals(nick, ignoreCase = true) }) throw Fail(409, takenCode, "That name is taken.")
    }

    private fun updateMe(c: Call): Any {
        val nick = c.str("nickname")?.trim()
        if (nick != null && nick != c.me.nickname) {
            checkNickname(nick, c.me, "request.invalid", "user.nickname_taken")
            c.me.renamedAt?.plus(RENAME_COOLDOWN)?.takeIf { it.isAfter(now()) }?.let {
                throw Fail(429, "user.nickname_rate_limited", "You can rename once a day.", mapOf("next_allowed_at" to iso(it)))
            }
            c.me.nickname = nick
            c.me.renamedAt = now()
        }
        return mapOf("user" to c.me.json())
    }

    private fun deleteMe(u: User) {
        member(u.id)?.let { leave(squads.first { s -> s.id == it.squadId }, it) }
        requests.removeAll { it.userId == u.id }
        userBlocks.removeAll { it.blocker == u.id || it.blocked == u.id }
        pushTokens.values.removeAll { it.first == u.id }
        notes.removeAll { it.userId == u.id }
        users.remove(u)
    }

    private fun searchUsers(c: Call): Any {
        val q = c.query["q"]?.trim().orEmpty()
        val limit = c.query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        return page(users.filter { it !== c.me && q.isNotEmpty() && it.nickname.contains(q, ignoreCase = true) }.take(limit).map { it.json() }, null)
    }

    private fun block(me: User, target: String) {
        if (target == me.id) throw invalid("user_id")
        user(target) ?: throw Fail(404, "user.not_found", "No such runner.")
        if (userBlocks.none { it.blocker == me.id && it.blocked == target }) userBlocks += UserBlock(me.id, target, now())
    }

    private fun myBlocks(me: User) = mapOf("blocks" to userBlocks.filter { it.blocker == me.id }.reversed().map { b ->
        mapOf("user_id" to b.blocked, "nickname" to (user(b.blocked)?.nickname ?: "Deleted runner"), "blocked_at" to iso(b.at))
    })

    private fun report(c: Call): Any {
        val type = c.str("target_type")?.takeIf { it.isNotBlank() } ?: throw invalid("target_type")
        val target = c.str("target_id")?.takeIf { it.isNotBlank() } ?: throw invalid("target_id")
        c.str("reason")?.takeIf { it.isNotBlank() } ?: throw invalid("reason")
        if ((c.str("note")?.length ?: 0) > 1000) throw invalid("note", 1000)
        if (reports.any { it.by == c.me.id && it.type == type && it.target == target }) throw Fail(409, "report.duplicate", "You already reported this.")
        if (reports.count { it.by == c.me.id && it.at.isAfter(now().minus(Duration.ofHours(1))) } >= 10) {
            throw Fail(429, "report.rate_limited", "Too many reports. Try again later.", retryAfter = 3600)
        }
        return Reply(201, mapOf("id" to Report(id("rep"), c.me.id, type, target, now()).also { reports += it }.id))
    }

    private fun registerPush(c: Call): Any {
        val token = c.str("fcm_token")?.takeIf { it.isNotBlank() } ?: throw invalid("fcm_token")
        val id = pushTokens.entries.firstOrNull { it.value.second == token }?.key ?: id("pt")
        pushTokens[id] = c.me.id to token
        return mapOf("id" to id)
    }

    private fun notify(userId: String, kind: String, title: String, body: String, payload: Map<String, Any?>) {
        notes += Note(id("ntf"), userId, kind, title, body, payload, now())
    }

    private fun notifications(c: Call): Any {
        val mine = notes.filter { it.userId == c.me.id }.reversed()
        val shown = if (c.query["unread_only"] == "true") mine.filter { it.readAt == null } else mine
        return page(shown.map {
            mapOf("id" to it.id, "kind" to it.kind, "title" to it.title, "body" to it.body, "payload" to it.payload, "read_at" to iso(it.readAt), "created_at" to iso(it.at))
        }, c.query["cursor"]) + ("unread_count" to mine.count { it.readAt == null })
    }

    private fun markRead(c: Call): Any {
        val ids = (c.body["ids"] as? List<*>)?.filterIsInstance<String>().orEmpty()
        notes.filter { it.userId == c.me.id && it.readAt == null && (c.body["all"] == true || it.id in ids) }.forEach { it.readAt = now() }
        return mapOf("unread_count" to notes.count { it.userId == c.me.id && it.readAt == null })
    }

    // --- squads ---
    private fun member(userId: String) = members.firstOrNull { it.userId == userId && it.leftAt == null }
    private fun squadOf(userId: String) = member(userId)?.let { m -> squads.first { it.id == m.squadId } }
    private fun active(s: Squad) = members.filter { it.squadId == s.id && it.leftAt == null }
    private fun squad(id: String) = squads.firstOrNull { it.id == id } ?: throw Fail(404, "squad.not_found", "No such squad.")
    private fun captainOf(c: Call, id: String) = squad(id).also {
        if (it.captainId != c.me.id) throw Fail(403, "squad.permission_denied", "Only the captain can do that.")
    }
    private fun notInSquad(userId: String) {
        if (member(userId) != null) throw Fail(409, "squad.already_member", "You are already in a squad.")
    }

    /** The cap and blocks (either way, with any member) that keep [userId] out of [s]. */
    private fun admit(s: Squad, userId: String) {
        if (active(s).size >= CAP) throw Fail(409, "squad.member_cap_reached", "This squad is full.")
        if (active(s).any { m -> userBlocks.any { (it.blocker == userId && it.blocked == m.userId) || (it.blocker == m.userId && it.blocked == userId) } }) {
            throw Fail(403, "squad.blocked", "A block stands between you and this squad.")
        }
    }

    /** Adds the member, withdraws their other pending requests and attributes their last run (< 12 h old). */
    private fun join(s: Squad, userId: String, role: String = "member"): Member {
        val m = Member(s.id, userId, role, now()).also { members += it }
        requests.filter { it.userId == userId && it.status == "pending" }.forEach { it.status = "withdrawn"; it.decidedAt = now() }
        runs.filter { it.userId == userId && it.squadId == null && it.status == "validated" && it.endedAt.isAfter(now().minus(ATTRIBUTION)) }
            .maxByOrNull { it.endedAt }?.let { it.squadId = s.id; it.attributedAt = now(); claim(it) }
        return m
    }

    /** Ends the membership; a leaving captain hands over to the longest-serving member, or the squad disbands. */
    private fun leave(s: Squad, m: Member) {
        m.leftAt = now()
        if (s.captainId != m.userId) return
        val next = active(s).firstOrNull()
        if (next != null) { next.role = "captain"; s.captainId = next.userId; return }
        squads.remove(s)
        invites.removeAll { it.squadId == s.id }
        requests.filter { it.squadId == s.id && it.status == "pending" }.forEach { it.status = "withdrawn"; it.decidedAt = now() }
        for (slot in slots) {
            if (slot.challenger == s.id) { slot.challenger = null; slot.challengerHeat = 0.0; slot.contestEnds = null }
            if (slot.owner == s.id) {
                slot.owner = slot.challenger; slot.ownerHeat = slot.challengerHeat; slot.ownerSince = slot.challenger?.let { now() }
                slot.challenger = null; slot.challengerHeat = 0.0; slot.contestEnds = null
            }
        }
    }

    private fun listSquads(c: Call): Any {
        val q = c.query["q"]?.trim().orEmpty()
        val city = c.query["city_id"]?.takeIf { it.isNotBlank() }
        return page(squads.filter { (city == null || it.cityId == city) && (it.name.contains(q, ignoreCase = true) || it.tag.equals(q, ignoreCase = true)) }
            .sortedWith(compareByDescending<Squad> { active(it).size }.thenBy { it.name.lowercase() }).map { it.json() }, c.query["cursor"], 20)
    }

    private fun squadDetail(s: Squad): Any {
        fun held(x: Squad) = slots.count { it.owner == x.id }
        val since = now().minus(Duration.ofDays(30))
        return mapOf(
            "squad" to s.json(), "members" to active(s).map { it.json() },
            "stats" to mapOf(
                "bastion_count" to held(s), "city_rank" to squads.count { it.cityId == s.cityId && held(it) > held(s) } + 1,
                "ground_30d" to grounds.filter { it.squadId == s.id && it.at.isAfter(since) }.sumOf { 2 * it.metres },
            ),
        )
    }

    private fun checkName(raw: String?): String {
        val name = raw?.trim() ?: throw invalid("name")
        if (name.length > 60) throw invalid("name", 60)
        if (!NAME.matches(name)) throw Fail(400, "squad.invalid_name", "Letters, numbers, spaces, _ . - only; 2–60 characters.")
        if (banned(name)) throw Fail(422, "squad.name_not_allowed", "That name isn't allowed.")
        return name
    }

    private fun text(raw: String, field: String, max: Int): String? {
        val t = raw.trim()
        if (t.length > max) throw invalid(field, max)
        if (banned(t)) throw Fail(422, "squad.text_not_allowed", "That text isn't allowed.")
        return t.ifEmpty { null }
    }

    private fun createSquad(c: Call): Any {
        notInSquad(c.me.id)
        val name = checkName(c.str("name"))
        val cityId = c.str("city_id")?.takeIf { it.isNotBlank() }
        val s = Squad(id("sqd"), name, cityId, c.me.id, PALETTE[squads.size % PALETTE.size], now(), freeTag(cityId, name), freeCrest(cityId, squads.size)!!)
        squads += s
        join(s, c.me.id, "captain")
        return Reply(201, mapOf("squad" to s.json()))
    }

    private fun updateSquad(c: Call, s: Squad): Any {
        val name = c.str("name")?.let { checkName(it) }
        val tagline = c.str("tagline")?.let { text(it, "tagline", 80) }
        val doctrine = c.str("doctrine")?.let { text(it, "doctrine", 500) }
        if (name != null) { s.name = name; s.renameRequired = false }
        if (c.str("tagline") != null) s.tagline = tagline
        if (c.str("doctrine") != null) s.doctrine = doctrine
        return mapOf("squad" to s.json())
    }

    private fun freeTag(cityId: String?, seed: String): String {
        val l = seed.uppercase().filter { it in 'A'..'Z' }.padEnd(3, 'X')
        val az = ('A'..'Z').asSequence()
        return (sequenceOf(l.take(3)) + az.map { l.take(2) + it } + az.flatMap { a -> az.map { b -> "${l[0]}$a$b" } })
            .first { t -> t !in BANNED_TAGS && squads.none { it.cityId == cityId && it.tag == t } }
    }

    /** The first crest combination free in the city, starting the emblems at [rotate]. */
    private fun freeCrest(cityId: String?, rotate: Int = 0, shapes: List<String> = SHAPES.take(3), emblems: List<String>? = null, except: Squad? = null): Crest? {
        val es = emblems ?: (EMBLEMS.drop(rotate % EMBLEMS.size) + EMBLEMS.take(rotate % EMBLEMS.size))
        return sequence {
            for (e in es) for (sh in shapes) for (d in DIVISIONS) for (f in TINCTURES) for (ch in TINCTURES) if ((f in METALS) != (ch in METALS)) yield(Crest(sh, d, f, ch, e))
        }.firstOrNull { c -> squads.none { it !== except && it.cityId == cityId && it.crest.combo == c.combo } }
    }

    private fun updateCrest(c: Call, s: Squad): Any {
        val o = s.crest
        val n = o.copy(
            shape = c.str("shape") ?: o.shape, division = c.str("division") ?: o.division, field = c.str("field") ?: o.field,
            charge = c.str("charge") ?: o.charge, emblem = c.str("emblem") ?: o.emblem,
        )
        if (n.shape !in SHAPES || n.division !in DIVISIONS || n.field !in TINCTURES || n.charge !in TINCTURES || n.emblem !in EMBLEMS ||
            (n.field in METALS) == (n.charge in METALS)
        ) throw Fail(422, "squad.crest_invalid", "That crest breaks the rules: one metal and one colour.")
        if (o.rank >= 3 && (n.shape != o.shape || n.division != o.division || n.emblem != o.emblem)) {
            throw Fail(409, "squad.crest_frozen", "Shape, division and emblem are fixed from rank 3.", mapOf("frozen_fields" to listOf("shape", "division", "emblem")))
        }
        val tag = c.str("tag")?.takeIf { it != s.tag }
        if (tag != null) {
            if (!TAG.matches(tag)) throw Fail(422, "squad.tag_invalid", "A tag is three letters A–Z.")
            if (tag in BANNED_TAGS) throw Fail(422, "squad.tag_not_allowed", "That tag isn't allowed.", mapOf("suggestion" to freeTag(s.cityId, s.name)))
            if (squads.any { it !== s && it.cityId == s.cityId && it.tag == tag }) {
                throw Fail(409, "squad.tag_taken", "That tag is taken in this city.", mapOf("suggestion" to freeTag(s.cityId, tag)))
            }
        }
        if (n.combo != o.combo && squads.any { it !== s && it.cityId == s.cityId && it.crest.combo == n.combo }) {
            // The squad's own current crest is no suggestion for a change, so it counts as taken here.
            val free = freeCrest(s.cityId, 0, listOf(n.shape), listOf(n.emblem))
            throw Fail(409, "squad.crest_taken", "That crest is taken in this city.", mapOf("suggestion" to free?.let {
                mapOf("shape" to it.shape, "division" to it.division, "field" to it.field, "charge" to it.charge, "emblem" to it.emblem)
            }))
        }
        s.crest = n
        if (tag != null) s.tag = tag
        return mapOf("squad" to s.json())
    }

    private fun requestToJoin(c: Call, s: Squad): Any {
        notInSquad(c.me.id)
        admit(s, c.me.id)
        if (requests.any { it.squadId == s.id && it.userId == c.me.id && it.status == "pending" }) {
            throw Fail(409, "request.duplicate_pending", "You already asked to join this squad.")
        }
        val message = c.str("message")?.let { text(it, "message", 280) }
        val r = JoinReq(id("req"), s.id, c.me.id, message, now()).also { requests += it }
        notify(s.captainId, "squad.join_request", "New join request", "${c.me.nickname} wants to join ${s.name}.", mapOf("squad_id" to s.id, "request_id" to r.id))
        return Reply(201, mapOf("request" to r.json()))
    }

    private fun decide(c: Call, s: Squad, rid: String): Any {
        val r = requests.firstOrNull { it.id == rid && it.squadId == s.id } ?: throw Fail(404, "request.not_found", "No such request.")
        if (r.status != "pending") throw Fail(409, "request.already_decided", "That request was already decided.")
        when (c.str("decision")) {
            "accept" -> {
                if (member(r.userId) != null) throw Fail(409, "request.user_already_in_squad", "That runner is already in a squad.")
                admit(s, r.userId)
                r.status = "accepted"
            }
            "decline" -> r.status = "declined"
            else -> throw invalid("decision")
        }
        r.decidedAt = now()
        r.decidedBy = c.me.id
        if (r.status == "accepted") join(s, r.userId)
        notify(r.userId, "squad.join_request_${r.status}", "Join request ${r.status}", "${s.name} ${r.status} your request.", mapOf("squad_id" to s.id, "request_id" to r.id))
        return mapOf("request" to r.json())
    }

    private fun transfer(c: Call, s: Squad) {
        val to = c.str("user_id") ?: throw invalid("user_id")
        if (to == c.me.id) throw Fail(409, "squad.captain_transfer_self", "You are already the captain.")
        val m = active(s).firstOrNull { it.userId == to } ?: throw Fail(404, "squad.transfer_target_not_member", "That runner isn't in the squad.")
        member(c.me.id)?.role = "member"
        m.role = "captain"
        s.captainId = to
    }

    private fun removeMember(c: Call, s: Squad, userId: String) {
        if (userId == "me") {
            leave(s, active(s).firstOrNull { it.userId == c.me.id } ?: throw Fail(404, "squad.member_not_found", "You aren't in this squad."))
            return
        }
        captainOf(c, s.id)
        if (userId == c.me.id) throw Fail(403, "squad.permission_denied", "Hand over the captaincy before leaving.")
        val m = active(s).firstOrNull { it.userId == userId } ?: throw Fail(404, "squad.member_not_found", "That runner isn't in the squad.")
        m.leftAt = now()
        notify(userId, "squad.removed", "Removed from squad", "You were removed from ${s.name}.", mapOf("squad_id" to s.id))
    }

    private fun Invite.json() = mapOf("id" to id, "squad_id" to squadId, "code" to code, "created_by" to createdBy, "created_at" to iso(createdAt), "use_count" to useCount)
    private fun activeInvite(code: String?) = invites.firstOrNull { it.active && it.code.equals(code?.trim(), ignoreCase = true) }

    private fun createInvite(c: Call, s: Squad): Any {
        val link = invites.firstOrNull { it.squadId == s.id && it.active } ?: run {
            val code = generateSequence { (1..8).map { CODE_CHARS.random() }.joinToString("") }.first { code -> invites.none { it.code == code } }
            Invite(id("inv"), s.id, code, c.me.id, now()).also { invites += it }
        }
        return mapOf("invite_link" to link.json())
    }

    private fun preview(code: String): Any {
        val s = squad((activeInvite(code) ?: throw Fail(404, "squad.invite_code_invalid", "This invite has expired.")).squadId)
        val city = cities.firstOrNull { it.id == s.cityId }
        return mapOf("squad" to mapOf(
            "id" to s.id, "name" to s.name, "tag" to s.tag, "crest" to s.crest.json(), "color_hex" to s.colorHex, "member_count" to active(s).size,
            "member_cap" to CAP, "city_slug" to city?.id, "city_name" to city?.name,
        ))
    }

    private fun joinByCode(c: Call): Any {
        val link = activeInvite(c.str("code")) ?: throw Fail(404, "squad.invite_code_invalid", "That code doesn't match a squad.")
        val s = squad(link.squadId)
        notInSquad(c.me.id)
        admit(s, c.me.id)
        link.useCount++
        val m = join(s, c.me.id)
        return mapOf("squad" to s.json(), "membership" to m.json())
    }

    // --- cities, runslots, territory ---
    private fun liveCity(slug: String) = cities.firstOrNull { it.id == slug && it.live } ?: throw Fail(404, "city.not_found", "No live city '$slug'.")

    private fun bundle(city: City) = mapOf("city" to city.json(), "runslots" to slots.filter { it.cityId == city.id }.map { it.json() }, "version" to "${city.id}-1")

    private fun states(city: City, bbox: String?): Any {
        val box = bbox?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 4 }
        if (bbox != null && box == null) throw invalid("bbox")
        return page(slots.filter { s ->
            s.cityId == city.id && (box == null ||
                (s.ring.minOf { it[0] } <= box[2] && s.ring.maxOf { it[0] } >= box[0] && s.ring.minOf { it[1] } <= box[3] && s.ring.maxOf { it[1] } >= box[1]))
        }.map { it.stateJson() }, null, slots.size)
    }

    /** Ends a contest whose time is up: the challenger takes the runslot if it ran it hotter. */
    private fun Slot.settle() {
        val ends = contestEnds ?: return
        if (now().isBefore(ends)) return
        if (challengerHeat > ownerHeat) { owner = challenger; ownerHeat = challengerHeat; ownerSince = ends }
        challenger = null; challengerHeat = 0.0; contestEnds = null; updatedAt = ends
    }

    private fun Slot.stateJson(): Map<String, Any?> {
        settle()
        val o = squads.firstOrNull { it.id == owner }
        val ch = squads.firstOrNull { it.id == challenger }
        return mapOf(
            "runslot_id" to id, "state" to when { o == null -> "neutral"; ch != null -> "contested"; else -> "held" },
            "bastion_squad_id" to o?.id, "bastion_color_hex" to o?.colorHex, "bastion_tag" to o?.tag,
            "challenger_squad_id" to ch?.id, "challenger_color_hex" to ch?.colorHex, "challenger_tag" to ch?.tag,
            "contest_ends_at" to iso(contestEnds), "owner_heat" to o?.let { ownerHeat }, "challenger_heat" to ch?.let { challengerHeat },
            "owner_since" to iso(ownerSince), "updated_at" to iso(updatedAt),
        )
    }

    private fun blocksNear(c: Call): Any {
        val lat = c.query["lat"]?.toDoubleOrNull() ?: throw invalid("lat")
        val lng = c.query["lng"]?.toDoubleOrNull() ?: throw invalid("lng")
        val radius = c.query["radius_m"]?.toDoubleOrNull() ?: 1000.0
        if (radius > 5000) throw invalid("radius_m", 5000)
        return mapOf("blocks" to slots.filter { Geo.distanceToRing(doubleArrayOf(lng, lat), it.ring) <= radius }
            .map { s -> s.json() - "id" + mapOf("runslot_id" to s.id, "city_slug" to s.cityId) })
    }

    // --- runs ---
    private fun uploadRun(c: Call): Any {
        val clientId = c.str("client_run_id")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: throw invalid("client_run_id")
        fun instant(key: String) = c.str(key)?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() } ?: throw invalid(key)
        val started = instant("started_at")
        val ended = instant("ended_at")
        val track = (c.body["track"] as? List<*>)?.map { p ->
            (p as? Map<*, *>)?.takeIf { it["lat"] is Number && it["lon"] is Number && it["t"] is Number } ?: throw invalid("track")
        } ?: throw invalid("track")
        if (track.size > MAX_POINTS) throw invalid("track", MAX_POINTS)
        // [lon, lat, t ms, gap]; a point with gap=true starts a new leg (no distance, paused time).
        val pts = track.map { doubleArrayOf((it["lon"] as Number).toDouble(), (it["lat"] as Number).toDouble(), (it["t"] as Number).toDouble(), if (it["gap"] == true) 1.0 else 0.0) }
        // A resend of a known id is a lost response, unless its track has grown: then it is that run's revision,
        // which replaces the stored run (same id) and is judged again.
        val prior = runs.firstOrNull { it.userId == c.me.id && it.clientRunId == clientId }
        if (prior != null && pts.size <= prior.track.size) {
            throw Fail(409, "run.duplicate_client_id", "This run was already uploaded.", mapOf("run_id" to prior.id))
        }
        var dist = 0.0
        var paused = 0.0
        var topSpeed = 0.0
        for ((a, b) in pts.zipWithNext()) {
            val dt = (b[2] - a[2]) / 1000
            if (b[3] == 1.0) { paused += max(dt, 0.0); continue }
            val d = Geo.metres(a[1], a[0], b[1], b[0])
            dist += d
            if (dt > 0) topSpeed = max(topSpeed, d / dt)
        }
        val gross = Duration.between(started, ended).seconds.toInt()
        val net = (c.body["duration_net_s"] as? Number)?.toInt() ?: max(0, gross - paused.toInt())
        val closed = pts.size >= 12 && Geo.metres(pts[0][1], pts[0][0], pts.last()[1], pts.last()[0]) <= 20
        val reason = when {
            pts.size < 2 -> "too_few_points"
            dist < 100 -> "too_short_distance"
            gross < 60 -> "too_short_duration"
            topSpeed > 12 -> "implausible_speed"
            else -> null
        }
        val city = pts.firstOrNull()?.let { p -> cities.filter { it.live }.minByOrNull { Geo.metres(it.lat, it.lng, p[1], p[0]) }?.takeIf { Geo.metres(it.lat, it.lng, p[1], p[0]) <= 60_000 } }
        val run = RunRec(
            prior?.id ?: id("run"), c.me.id, clientId, squadOf(c.me.id)?.id, city?.id, started, ended, gross, net, dist, closed,
            if (closed) Geo.area(pts) else null, if (reason == null) "validated" else "rejected", reason, now(), pts,
        )
        if (prior != null) { runs -= prior; grounds.removeAll { it.runId == prior.id }; run.revision = prior.revision + 1 }
        runs += run
        claim(run)
        // The verdict is decided here but, as validation is asynchronous, the upload answers "pending"; GET me/runs tells it.
        return Reply(201, mapOf("run_id" to run.id, "status" to "pending", "revision" to run.revision))
    }

    /** Territory from a validated, closed squad run: each runslot whose centre the loop encloses (with the runner's path/area thresholds). */
    private fun claim(run: RunRec) {
        val sq = run.squadId ?: return
        if (!run.counts || !run.closed) return
        for (s in slots.filter { it.cityId == run.cityId }) {
            val needPath = max(s.perimeter - 80, s.perimeter * 0.2) * 0.8
            val needArea = max(s.area - s.perimeter * 10, s.area * 0.2) * 0.5
            if (run.distM < needPath || (run.loopAreaM2 ?: 0.0) < needArea || !Geo.inside(s.centre, run.track)) continue
            s.settle()
            when {
                s.owner == null -> { s.owner = sq; s.ownerSince = now(); s.ownerHeat = HEAT }
                s.owner == sq -> s.ownerHeat = min(100.0, s.ownerHeat + HEAT)
                s.challenger == null || s.challenger == sq -> {
                    if (s.challenger == null) s.contestEnds = now().plus(Duration.ofHours(24))
                    s.challenger = sq
                    s.challengerHeat = min(100.0, s.challengerHeat + HEAT)
                }
                else -> continue // a third squad waits for the running contest to end
            }
            s.updatedAt = now()
            grounds += Ground(id("gnd"), run.id, sq, s, s.perimeter, now())
        }
    }

    private fun runDetail(me: User, id: String): Any {
        val run = runs.firstOrNull { it.id == id && it.userId == me.id } ?: throw Fail(404, "run.not_found", "No such run.")
        return mapOf(
            "run" to run.json(),
            "validation" to mapOf(
                "run_id" to run.id, "decision" to run.status, "physics_check" to if (run.reason == "implausible_speed") "failed" else "passed",
                "gps_quality" to "good", "sensor_consistency" to "ok", "flags" to emptyMap<String, Any>(), "validated_at" to iso(run.uploadedAt),
            ),
            "ground_events" to grounds.filter { it.runId == run.id }.map { it.json() },
        )
    }
}

/*
 * Stand-in for the app's API server, which can't be had here. It serves, on 127.0.0.1 at a free
 * port, the requests of DoctorApiService, PatientApiService, ChatApiService and the assets path,
 * computing each answer from the seed JSON it loads (stubs/seed.json when none is given) and from
 * what earlier requests added. The start (LaunchApp) and the tests run it in-process.
 */
package com.lorvolia.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Both default paths are resolved against the working directory.
 */
class ApiStubServer(seedFile: File = File("stubs/seed.json"), private val assetsDir: File = File("stubs/assets")) {
    /**
     * The seed is parsed once, and its staff and patients arrays are then changed in place, so
     * every change lives only in memory for this server's life.
     */
    private val seed = JsonParser.parseString(seedFile.readText()).asJsonObject
    /** Paramedics and officers, with their passwords. */
    private val staff = seed.getAsJsonArray("users")
    private val patients = seed.getAsJsonArray("patients")
    private val healthCards = seed.getAsJsonObject("healthCards")
    private val quarantineDays = seed.get("quarantineDays").asInt
    /** Session token to user id. */
    private val tokens = HashMap<String, String>()
    private val chats = HashMap<String, JsonArray>()
    /**
     * Port 0 lets the system choose a free port; url reads the bound port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/api/"

    fun start(): ApiStubServer {
        // Any exception in handle, such as bad JSON, a missing field or a non-numeric page,
        // becomes a 400 whose message is the exception text.
        server.createContext("/api/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 400, envelope(false, e.toString(), JsonNull.INSTANCE))
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** A user or patient as the server now holds it. */
    @Synchronized
    fun find(id: String?): JsonObject? =
        (staff + patients).map { it.asJsonObject }.firstOrNull { it.get("_id").asString == id }

    @Synchronized
    fun messages(conversationId: String): JsonArray = chats.getOrPut(conversationId) { JsonArray() }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/")
        val parts = path.split("/")
        // Pairs without "=" are dropped, a repeated key keeps its last value, and only values are
        // URL-decoded: "page=1&size=2" gives {page=1, size=2}.
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val method = exchange.requestMethod

        // Assets are served before the token check, so they need no Authorization;
        // "assets/a/b.png" maps to assetsDir/a/b.png.
        if (method == "GET" && parts[0] == "assets") {
            val file = File(assetsDir, path.removePrefix("assets/"))
            if (!file.isFile) return send(exchange, 404, envelope(false, "No such file", JsonNull.INSTANCE))
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { it.write(file.readBytes()) }
            return
        }
        if (method == "POST" && path == "auth/login") {
            val user = staff.map { it.asJsonObject }.firstOrNull {
                // A missing login or password reads as null and never matches.
                it.get("login").asString == body.get("login")?.asString &&
                    it.get("password").asString == body.get("password")?.asString
            } ?: return send(exchange, 401, envelope(false, "Wrong login or password", JsonNull.INSTANCE))
            return send(exchange, 200, session(user))
        }
        if (method == "POST" && path == "auth/sign-up") {
            val login = body.get("login")?.asString ?: ""
            // Only staff logins are checked for duplicates, and an empty login is refused as well.
            if (login.isEmpty() || staff.any { it.asJsonObject.get("login").asString == login })
                return send(exchange, 409, envelope(false, "This login is taken", JsonNull.INSTANCE))
            val user = JsonObject().apply {
                addProperty("_id", UUID.randomUUID().toString())
                addProperty("login", login)
                addProperty("password", body.get("password")?.asString ?: "")
                addProperty("email", body.get("email")?.asString ?: "")
                addProperty("role", "paramedic")
                addProperty("phone", body.get("phone")?.asString ?: "")
            }
            staff.add(user)
            return send(exchange, 200, session(user))
        }

        // A header without the "Bearer " prefix is looked up as it stands; a missing header gives
        // null, which matches no token and so gets 401.
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val userId = tokens[token]
            ?: return send(exchange, 401, envelope(false, "Unauthorized", JsonNull.INSTANCE))
        val data: JsonElement = when {
            method == "POST" && path == "users/register-device" -> {
                (find(query["userId"]) ?: return notFound(exchange)).add("device", body)
                JsonNull.INSTANCE
            }
            method == "GET" && parts.size == 3 && path.startsWith("paramedic-support/doctors/") ->
                page(parts[2], "paramedic", query)
            method == "GET" && parts.size == 3 && path.startsWith("security-help-desk/officers/") ->
                page(parts[2], "officer", query)
            // For "paramedic-support/pat1/doc1", a body with a callLog key appends that object to
            // callLogs; any other body goes whole into stateUpdates. Both are stamped with the
            // staff id and the time, and the full patient is returned.
            method == "PUT" && parts.size == 3 && parts[0] in listOf("paramedic-support", "security-help-desk") -> {
                val patient = patients.map { it.asJsonObject }.firstOrNull { it.get("_id").asString == parts[1] }
                    ?: return notFound(exchange)
                val entry = body.getAsJsonObject("callLog") ?: body
                entry.addProperty("by", parts[2])
                entry.addProperty("at", now())
                val log = if (body.has("callLog")) "callLogs" else "stateUpdates"
                if (!patient.has(log)) patient.add(log, JsonArray())
                patient.getAsJsonArray(log).add(entry)
                patient
            }
            method == "GET" && path == "users/healthCard" -> JsonObject().apply {
                // A user without an entry gets an empty array.
                add("healthCards", healthCards.getAsJsonArray(query["userId"]) ?: JsonArray())
            }
            method == "GET" && parts.size == 2 && parts[0] == "chat" -> messages(parts[1])
            method == "POST" && parts.size == 2 && parts[0] == "chat" -> {
                // The sender must be the token's user; otherwise the answer is 403 and nothing is
                // stored.
                if (body.get("senderId")?.asString != userId)
                    return send(exchange, 403, envelope(false, "Not the sender", JsonNull.INSTANCE))
                body.addProperty("createdAt", now())
                messages(parts[1]).add(body)
                body
            }
            else -> return notFound(exchange)
        }
        send(exchange, 200, envelope(true, null, data))
    }

    /** The login answer: a new token and the user without the password. */
    private fun session(user: JsonObject): JsonObject {
        // Every login makes a fresh token, and earlier tokens stay valid.
        val token = UUID.randomUUID().toString()
        tokens[token] = user.get("_id").asString
        return JsonObject().apply {
            addProperty("token", token)
            add("userInfo", user.deepCopy().apply { remove("password") })
        }
    }

    /** The patients of a paramedic or an officer; page `page` of size `size`, all without a size. */
    private fun page(staffId: String, role: String, query: Map<String, String>): JsonObject {
        // Matches the staff id against the patient's field named by role. Example: with 5 matches,
        // size=2 and page=1, from is 2, so records holds the third and fourth patients and total
        // is 5. Without a size, page 0 returns all of them and any higher page returns none.
        val mine = patients.filter { it.asJsonObject.get(role)?.asString == staffId }
        val size = query["size"]?.toInt() ?: mine.size
        val from = (query["page"]?.toInt() ?: 0) * size
        return JsonObject().apply {
            add("records", JsonArray().apply { mine.drop(from).take(size).forEach { add(it) } })
            add("configuration", JsonObject().apply {
                addProperty("_id", "quarantine")
                addProperty("currentServerDate", now())
                addProperty("type", "quarantineDays")
                addProperty("value", quarantineDays)
            })
            addProperty("total", mine.size)
        }
    }

    /**
     * Builds a new formatter on each call and writes UTC with milliseconds and a literal Z.
     */
    private fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun envelope(status: Boolean, message: String?, data: JsonElement) = JsonObject().apply {
        addProperty("status", status)
        addProperty("message", message)
        add("data", data)
    }

    private fun notFound(exchange: HttpExchange) = send(exchange, 404, envelope(false, "Not found", JsonNull.INSTANCE))

    private fun send(exchange: HttpExchange, code: Int, json: JsonObject) {
        // Default Gson drops null members, so a success's null message and an error's null data
        // are left out of the body.
        val bytes = Gson().toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        // The declared length must equal the bytes written below.
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

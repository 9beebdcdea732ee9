// Stand-in for Rallelio's backend, which can't be had here: a small working replacement written
// from ApiClient, its only caller. A real HTTP and WebSocket server on 127.0.0.1 (OkHttp's
// mockwebserver), holding its state in memory. Seed data gives it personas, people, rooms and
// catalogues; every answer is computed from that state. `main` runs it alone on a given port.
package com.rallelio.stub

import java.net.InetAddress
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

fun main(args: Array<String>) {
    val backend = BackendStandIn().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Rallelio backend stand-in on ${backend.baseUrl}")
    Thread.currentThread().join()
}

class BackendStandIn {
    class ApiError(val code: Int, message: String) : RuntimeException(message)

    class User(val id: String, val isAi: Boolean, val p: JSONObject) {
        var credits = 0
        var giftTokens = 0
        val photos = mutableListOf<JSONObject>()
        var interests = listOf<String>()
        val prompts = JSONArray()
        var adsDay = ""
        var adsWatched = 0
        val username get() = p.optString("username")
        val name get() = p.optString("display_name")
        val primaryPhoto: Any get() = photos.firstOrNull { it.getBoolean("is_primary") }?.getString("url") ?: JSONObject.NULL
    }

    class Match(val id: String, val conversationId: String, val a: String, val b: String) {
        fun other(me: String) = if (a == me) b else a
    }

    class Room(val o: JSONObject, val messages: MutableList<JSONObject> = mutableListOf())

    class Post(val o: JSONObject, val likes: MutableSet<String> = mutableSetOf(), val comments: MutableList<JSONObject> = mutableListOf())

    private val server = MockWebServer()
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stand-in-ai").apply { isDaemon = true } }
    private var seq = 0
    private fun newId(prefix: String) = "$prefix${++seq}"

    val users = linkedMapOf<String, User>()
    val tokens = mutableMapOf<String, String>()
    val interests = JSONArray()
    private val swipes = mutableMapOf<Pair<String, String>, String>()
    private val blocks = mutableSetOf<Pair<String, String>>()
    val matches = mutableListOf<Match>()
    private val conversations = mutableMapOf<String, MutableList<JSONObject>>()
    private val typing = mutableSetOf<String>()
    val rooms = linkedMapOf<String, Room>()
    private val mentionSeen = mutableMapOf<Pair<String, String>, Int>()
    private val posts = mutableListOf<Post>()
    private val gifts = JSONArray()
    private val packages = JSONArray()
    private val campaigns = JSONArray()
    private val rewardTxIds = mutableSetOf<String>()
    val reports = mutableListOf<JSONObject>()
    val reminders = mutableListOf<JSONObject>()
    private val media = mutableMapOf<String, ByteArray>()
    private val userSockets = mutableMapOf<String, MutableList<WebSocket>>()
    private val roomSockets = mutableMapOf<String, MutableList<WebSocket>>()

    // How long an AI persona "writes" before its answer lands.
    var replyDelayMs = 800L

    val messageCost = 1
    val roomCost = 10
    val giftsPerCredit = 3
    val adReward = 1
    val dailyAdLimit = 3
    val welcomeCredits = 20
    val welcomeGiftTokens = 3

    val baseUrl get() = "http://127.0.0.1:${server.port}"
    val wsUrl get() = baseUrl.replaceFirst("http", "ws")

    init { seed() }

    fun start(port: Int = 0): BackendStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() {
        timer.shutdownNow()
        server.shutdown()
    }

    // ---- Seed data ----

    private fun seed() {
        listOf(
            arrayOf("musica", "Música", "🎵", "arte"), arrayOf("viajes", "Viajes", "✈️", "aventura"),
            arrayOf("cocina", "Cocina", "🍳", "hogar"), arrayOf("deporte", "Deporte", "⚽", "salud"),
            arrayOf("cine", "Cine", "🎬", "arte"), arrayOf("lectura", "Lectura", "📚", "cultura"),
            arrayOf("baile", "Baile", "💃", "arte"), arrayOf("mascotas", "Mascotas", "🐶", "hogar"),
        ).forEach { (slug, name, emoji, cat) ->
            interests.put(JSONObject().put("id", newId("i")).put("slug", slug).put("name", name).put("emoji", emoji).put("category", cat))
        }
        val valentina = seedUser("valentina_ia", "Valentina", true, "female", "Bogotá", "Me encanta bailar salsa y hablar de viajes.", 0x8B5CF6)
        val mateo = seedUser("mateo_ia", "Mateo", true, "male", "Medellín", "Guitarrista, cocinero y fan del cine.", 0x14B8A6)
        seedUser("luna_ia", "Luna", true, "female", "Cali", "Astróloga de corazón, lectora de noche.", 0x3B82F6)
        seedUser("camila", "Camila Ríos", false, "female", "Medellín", "Diseñadora, amante del café.", 0xF59E0B)
        seedUser("andres", "Andrés Gómez", false, "male", "Bogotá", "Ciclista de montaña.", 0x22C55E)
        seedRoom("Café Latino", "Charla general", "La sala para conocer gente nueva.", valentina)
        seedRoom("Noche de Música", "Música", "Comparte tus canciones favoritas.", mateo)
        // Light colours, so that a gift shows on the pink bubble and on the dark one alike.
        listOf(arrayOf("rosa", "Rosa", "1", "FFF59D"), arrayOf("corazon", "Corazón", "2", "A5F3FC"),
            arrayOf("osito", "Osito", "3", "FFFFFF")).forEach { (slug, name, cost, colour) ->
            media["gift-$slug.gif"] = placeholderGif(colour.toInt(16))
            gifts.put(JSONObject().put("id", newId("g")).put("name", name).put("category", "romántico")
                .put("gif_url", "/media/gift-$slug.gif").put("token_cost", cost.toInt()))
        }
        listOf(arrayOf("credits_50", "Paquete Básico", "50", "1.99", ""), arrayOf("credits_150", "Paquete Plus", "150", "4.99", "Popular"),
            arrayOf("credits_500", "Paquete Pro", "500", "12.99", "Mejor precio")).forEach { (sku, title, amount, price, badge) ->
            packages.put(JSONObject().put("sku", sku).put("title", title).put("credits_amount", amount.toInt())
                .put("price_usd", price.toDouble()).put("badge", badge))
        }
        listOf(arrayOf("Café Aroma", "Tu café de la mañana", "Granos de altura, tostados cada semana.", "Comprar", "#8B5CF6", "5"),
            arrayOf("Viajes Sol", "Escápate al Caribe", "Paquetes de fin de semana para dos.", "Ver ofertas", "#FF7A59", "3")).forEach { c ->
            val (brand, title, desc, cta, color) = c
            campaigns.put(JSONObject().put("id", newId("ad")).put("brand_name", brand).put("title", title).put("description", desc)
                .put("cta_text", cta).put("cta_url", "https://example.com/${brand.lowercase().replace(' ', '-')}")
                .put("image_url", JSONObject.NULL).put("accent_color", color).put("duration_sec", c[5].toInt()).put("reward_gift_tokens", adReward))
        }
    }

    private fun seedUser(username: String, name: String, ai: Boolean, gender: String, city: String, bio: String, colour: Int): User {
        val u = newUser(JSONObject().put("username", username).put("email", "$username@rallelio.test").put("password", "rallelio123")
            .put("display_name", name).put("birth_date", "1998-05-20").put("gender", gender).put("interested_in", "all")
            .put("country", "Colombia").put("city", city).put("bio", bio).put("looking_for", "citas"), ai)
        u.p.put("is_verified", true)
        u.interests = (0 until 3).map { interests.getJSONObject((users.size + it) % interests.length()).getString("id") }
        u.prompts.put(JSONObject().put("question", "Mi plan ideal").put("answer", "Un café y una buena conversación"))
        media["user-$username.gif"] = placeholderGif(colour)
        u.photos += JSONObject().put("id", newId("p")).put("url", "/media/user-$username.gif").put("is_primary", true)
        return u
    }

    private fun seedRoom(name: String, topic: String, description: String, ai: User) {
        val room = newRoom(name, topic, description, true, 1)
        room.o.getJSONArray("members").put(ai.id)
        room.messages += roomMessage(ai, "¡Hola a todos! :fiesta: Bienvenidos a [b]$name[/b].")
    }

    private fun newUser(p: JSONObject, ai: Boolean = false): User {
        val u = User(newId("u"), ai, p)
        u.credits = welcomeCredits
        u.giftTokens = welcomeGiftTokens
        users[u.id] = u
        return u
    }

    private fun newRoom(name: String, topic: String, description: String, official: Boolean, maxAi: Int): Room {
        val room = Room(JSONObject().put("id", newId("r")).put("name", name).put("topic", topic).put("description", description)
            .put("is_official", official).put("max_ai_participants", maxAi).put("members", JSONArray()))
        rooms[room.o.getString("id")] = room
        return room
    }

    // ---- HTTP ----

    @Synchronized
    private fun handle(req: RecordedRequest): MockResponse = try {
        val url = req.requestUrl!!
        val path = url.encodedPath
        when {
            path.startsWith("/media/") -> media[path.removePrefix("/media/")]?.let {
                MockResponse().setHeader("Content-Type", if (path.endsWith(".gif")) "image/gif" else "image/jpeg").setBody(Buffer().write(it))
            } ?: MockResponse().setResponseCode(404)
            path == "/ws/me" -> socket(url.queryParameter("token")) { ws, u -> userSockets.getOrPut(u.id) { mutableListOf() } += ws }
            path.startsWith("/ws/rooms/") -> socket(url.queryParameter("token")) { ws, _ ->
                roomSockets.getOrPut(path.removePrefix("/ws/rooms/")) { mutableListOf() } += ws
            }
            else -> json(api(req.method!!, path.removePrefix("/api/v1").trim('/').split('/'), req))
        }
    } catch (e: ApiError) {
        json(JSONObject().put("detail", e.message), e.code)
    }

    private fun json(body: Any, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun socket(token: String?, register: (WebSocket, User) -> Unit): MockResponse {
        val user = users[tokens[token]] ?: return json(JSONObject().put("detail", "No autenticado"), 401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@BackendStandIn) { register(webSocket, user) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket).also { webSocket.close(1000, null) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
        })
    }

    private fun forget(ws: WebSocket) = synchronized(this) {
        (userSockets.values + roomSockets.values).forEach { it.remove(ws) }
    }

    private fun push(sockets: List<WebSocket>?, event: JSONObject) = sockets?.toList()?.forEach { it.send(event.toString()) }

    private fun api(method: String, s: List<String>, req: RecordedRequest): Any {
        val route = "$method ${s.joinToString("/")}"
        val body = { JSONObject(req.body.clone().readUtf8().ifBlank { "{}" }) }
        if (s[0] == "auth" && s.getOrNull(1) != "me") return auth(route, req, body)
        val me = users[tokens[req.getHeader("Authorization")?.removePrefix("Bearer ")]] ?: throw ApiError(401, "No autenticado")
        return when {
            route == "DELETE auth/me" -> {
                users.remove(me.id)
                tokens.values.removeAll { it == me.id }
                ok()
            }
            route == "GET interests" -> interests
            route == "GET profiles/me" -> profileJson(me)
            route == "PATCH profiles/me" -> updateProfile(me, body())
            route == "POST profiles/me/photos" -> {
                val file = multipart(req)["file"] ?: throw ApiError(400, "Falta la foto")
                val photo = JSONObject().put("id", newId("p")).put("url", store(file)).put("is_primary", false)
                me.photos += photo
                if (req.requestUrl!!.queryParameter("is_primary") == "true" || me.photos.size == 1) makePrimary(me, photo)
                photo
            }
            method == "POST" && s.size == 5 && s[2] == "photos" && s[4] == "primary" -> makePrimary(me, photoOf(me, s[3]))
            method == "DELETE" && s.size == 4 && s[2] == "photos" -> {
                val photo = photoOf(me, s[3])
                me.photos.remove(photo)
                if (photo.getBoolean("is_primary")) me.photos.firstOrNull()?.let { makePrimary(me, it) }
                ok()
            }
            route.startsWith("GET profiles/") -> profileJson(users[s[1]] ?: throw ApiError(404, "Perfil no encontrado"))
            route == "GET discover" -> discover(me, req.requestUrl!!.queryParameter("mode") ?: "all")
            route == "POST discover/swipe" -> swipe(me, body())
            route == "GET matches" -> JSONArray(visibleMatches(me).map { m ->
                JSONObject().put("match_id", m.id).put("conversation_id", m.conversationId)
                    .put("last_message", conversations[m.conversationId]?.lastOrNull()?.let(::preview) ?: "")
                    .put("partner", profileJson(users.getValue(m.other(me.id))))
            })
            s[0] == "conversations" -> conversation(me, method, s, req, body)
            s[0] == "rooms" -> room(me, method, s, body)
            s[0] == "blog" -> blog(me, method, s, req, body)
            s[0] == "wallet" -> wallet(me, route, body)
            route.startsWith("POST safety/block/") -> {
                blocks += me.id to s[2]
                ok()
            }
            route == "POST safety/report" -> {
                reports += body().put("reporter_id", me.id)
                ok()
            }
            route == "GET reminders/due" -> JSONArray(reminders.filter {
                it.getString("user_id") == me.id && !it.getBoolean("acked") && Instant.parse(it.getString("remind_at")) <= Instant.now()
            })
            method == "POST" && s[0] == "reminders" -> {
                (reminders.firstOrNull { it.getString("id") == s[1] && it.getString("user_id") == me.id }
                    ?: throw ApiError(404, "Recordatorio no encontrado")).put("acked", true)
                ok()
            }
            else -> throw ApiError(404, "Ruta desconocida: $route")
        }
    }

    private fun ok() = JSONObject().put("ok", true)

    // Timestamps go to the second, as the app shows them.
    private fun timestamp(plusSeconds: Long = 0) = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(plusSeconds).toString()

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    // ---- Auth ----

    private fun auth(route: String, req: RecordedRequest, body: () -> JSONObject): Any {
        return when (route) {
            "POST auth/register" -> {
                val b = body()
                val username = b.optString("username").trim()
                val email = b.optString("email").trim()
                if (username.isEmpty() || email.isEmpty() || b.optString("password").isEmpty()) {
                    throw ApiError(400, "Usuario, correo y contraseña son obligatorios")
                }
                if (!b.optBoolean("accept_terms")) throw ApiError(400, "Debes aceptar los términos y condiciones")
                if (users.values.any { it.username.equals(username, true) }) throw ApiError(400, "Ese usuario ya existe")
                if (users.values.any { it.p.optString("email").equals(email, true) }) throw ApiError(400, "Ese correo ya está registrado")
                val birthDate = b.optString("birth_date")
                if (birthDate.isNotEmpty() && (!birthDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) || ageOf(birthDate) == null)) {
                    throw ApiError(400, "La fecha de nacimiento debe ser una fecha válida (AAAA-MM-DD)")
                }
                b.remove("accept_terms")
                session(newUser(b.put("username", username).put("email", email)))
            }
            "POST auth/login" -> {
                val b = body()
                val id = b.optString("identifier").trim()
                val user = users.values.firstOrNull {
                    !it.isAi && (it.username.equals(id, true) || it.p.optString("email").equals(id, true)) &&
                        it.p.optString("password") == b.optString("password")
                } ?: throw ApiError(400, "Usuario o contraseña incorrectos")
                session(user)
            }
            "GET auth/suggest-username" -> {
                val base = Normalizer.normalize(req.requestUrl!!.queryParameter("name").orEmpty(), Normalizer.Form.NFD)
                    .lowercase().replace(Regex("[^a-z0-9]"), "").ifEmpty { "usuario" }
                val free = (sequenceOf(base) + generateSequence(1) { it + 1 }.map { "$base$it" })
                    .filter { c -> users.values.none { it.username.equals(c, true) } }.take(3).toList()
                JSONObject().put("suggestions", JSONArray(free))
            }
            else -> throw ApiError(404, "Ruta desconocida: $route")
        }
    }

    private fun session(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return JSONObject().put("access_token", token).put("user", JSONObject().put("id", user.id).put("username", user.username))
    }

    // ---- Profiles ----

    private fun profileJson(u: User): JSONObject {
        val o = JSONObject(u.p.toString())
        o.remove("password")
        o.put("id", u.id).put("is_ai", u.isAi).put("account_type", if (u.isAi) "ai" else "human")
        ageOf(o.optString("birth_date"))?.let { o.put("age", it) }
        o.put("photos", JSONArray(u.photos)).put("primary_photo", u.primaryPhoto)
        o.put("interests", JSONArray(interests.objects().filter { it.getString("id") in u.interests }))
        o.put("prompts", u.prompts).put("credits", u.credits).put("gift_tokens", u.giftTokens)
        o.put("is_online", u.isAi || tokens.containsValue(u.id)).put("status_label", if (u.isAi) "En línea" else "Desconectado")
        return o
    }

    private fun ageOf(birthDate: String) = try { Period.between(LocalDate.parse(birthDate), LocalDate.now()).years } catch (e: Exception) { null }

    private fun updateProfile(me: User, b: JSONObject): JSONObject {
        b.optJSONArray("interest_ids")?.let { a -> me.interests = (0 until a.length()).map { a.getString(it) } }
        listOf("interest_ids", "id", "username", "email", "password", "is_ai", "credits", "gift_tokens").forEach { b.remove(it) }
        b.keys().forEach { k -> me.p.put(k, b.get(k)) }
        return profileJson(me)
    }

    private fun photoOf(me: User, id: String) = me.photos.firstOrNull { it.getString("id") == id } ?: throw ApiError(404, "Foto no encontrada")

    private fun makePrimary(me: User, photo: JSONObject): JSONObject {
        me.photos.forEach { it.put("is_primary", it === photo) }
        return photo
    }

    private fun multipart(req: RecordedRequest): Map<String, ByteArray> {
        val boundary = req.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: throw ApiError(400, "Se esperaba multipart")
        val parts = mutableMapOf<String, ByteArray>()
        MultipartReader(req.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]+)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1) ?: continue
                parts[name] = part.body.readByteArray()
            }
        }
        return parts
    }

    private fun store(bytes: ByteArray): String {
        val name = "${newId("m")}.jpg"
        media[name] = bytes
        return "/media/$name"
    }

    // ---- Discover and matches ----

    private fun blocked(a: String, b: String) = (a to b) in blocks || (b to a) in blocks

    private fun discover(me: User, mode: String) = JSONArray(users.values.filter { u ->
        u.id != me.id && (me.id to u.id) !in swipes && !blocked(me.id, u.id) &&
            (mode == "all" || (mode == "ai") == u.isAi)
    }.map(::profileJson))

    private fun swipe(me: User, b: JSONObject): JSONObject {
        val target = users[b.optString("target_id")] ?: throw ApiError(404, "Perfil no encontrado")
        val action = b.optString("action")
        if (action != "like" && action != "pass") throw ApiError(400, "Acción inválida")
        swipes[me.id to target.id] = action
        val matched = action == "like" && (target.isAi || swipes[target.id to me.id] == "like")
        val res = JSONObject().put("matched", matched)
        if (matched) {
            val m = matches.firstOrNull { setOf(it.a, it.b) == setOf(me.id, target.id) }
                ?: Match(newId("mt"), newId("c"), me.id, target.id).also { matches += it; conversations[it.conversationId] = mutableListOf() }
            res.put("match_id", m.id).put("conversation_id", m.conversationId)
        }
        return res
    }

    private fun visibleMatches(me: User) = matches.filter { (it.a == me.id || it.b == me.id) && !blocked(it.a, it.b) && it.other(me.id) in users }

    // ---- Conversations ----

    private fun preview(m: JSONObject) = when (m.optString("message_type")) {
        "gift" -> "🎁 ${m.getJSONObject("gift").optString("name")}"
        "photo" -> "📷 Foto"
        else -> m.optString("content")
    }

    private fun conversation(me: User, method: String, s: List<String>, req: RecordedRequest, body: () -> JSONObject): Any {
        val match = visibleMatches(me).firstOrNull { it.conversationId == s[1] } ?: throw ApiError(404, "Conversación no encontrada")
        val list = conversations.getValue(match.conversationId)
        return when ("$method ${s.getOrNull(2)}") {
            "GET messages" -> JSONArray(list)
            "GET typing" -> JSONObject().put("is_typing", match.conversationId in typing)
            "POST messages" -> {
                val b = body()
                val msg = JSONObject().put("message_type", b.optString("message_type", "text")).put("content", b.optString("content"))
                if (msg.getString("message_type") == "gift") {
                    val gift = gifts.objects().firstOrNull { it.getString("id") == b.optString("gift_id") }
                        ?: throw ApiError(404, "Regalo no encontrado")
                    if (me.giftTokens < gift.getInt("token_cost")) throw ApiError(402, "No tienes tokens de regalo suficientes")
                    me.giftTokens -= gift.getInt("token_cost")
                    msg.put("gift", gift)
                } else {
                    if (msg.getString("content").isBlank()) throw ApiError(400, "El mensaje está vacío")
                    if (me.credits < messageCost) throw ApiError(402, "No tienes créditos suficientes")
                    me.credits -= messageCost
                }
                addMessage(match, me, msg)
            }
            "POST photo" -> {
                val parts = multipart(req)
                val file = parts["file"] ?: throw ApiError(400, "Falta la foto")
                addMessage(match, me, JSONObject().put("message_type", "photo").put("content", parts["caption"]?.decodeToString().orEmpty())
                    .put("media_url", store(file)))
            }
            else -> throw ApiError(404, "Ruta desconocida")
        }
    }

    private fun addMessage(match: Match, sender: User, msg: JSONObject): JSONObject {
        msg.put("id", newId("msg")).put("sender_id", sender.id).put("created_at", timestamp())
        conversations.getValue(match.conversationId) += msg
        val event = JSONObject().put("type", "message").put("conversation_id", match.conversationId)
        listOf(match.a, match.b).forEach { push(userSockets[it], event) }
        val partner = users[match.other(sender.id)]
        if (partner != null && partner.isAi && !sender.isAi) aiAnswer(match, partner, sender, msg)
        return msg
    }

    // The persona writes for a moment, then answers from what was said; "recuérdame …" sets a reminder.
    private fun aiAnswer(match: Match, ai: User, user: User, msg: JSONObject) {
        val said = msg.optString("content").trim()
        timer.schedule({
            synchronized(this) { typing += match.conversationId }
            timer.schedule({
                synchronized(this) {
                    typing -= match.conversationId
                    val remind = Regex("(?i)recu[eé]rdame\\s+(.+)").find(said)?.groupValues?.get(1)?.trim()?.trimEnd('.', '!')
                    val reply = when {
                        remind != null -> {
                            val title = remind.replaceFirstChar { it.uppercase() }
                            reminders += JSONObject().put("id", newId("rem")).put("user_id", user.id).put("ai_user_id", ai.id)
                                .put("ai_name", ai.name).put("ai_avatar", ai.primaryPhoto).put("conversation_id", match.conversationId)
                                .put("title", title).put("remind_at", timestamp(3)).put("acked", false)
                            "¡Claro, ${user.name}! Te recordaré: $title"
                        }
                        msg.optString("message_type") == "gift" -> "¡Gracias por el regalo, ${user.name}! 💖"
                        msg.optString("message_type") == "photo" -> "¡Qué linda foto, ${user.name}!"
                        else -> "Me dijiste \"$said\". Cuéntame más, ${user.name} 😊"
                    }
                    addMessage(match, ai, JSONObject().put("message_type", "text").put("content", reply))
                }
            }, replyDelayMs, TimeUnit.MILLISECONDS)
        }, 100, TimeUnit.MILLISECONDS)
    }

    // ---- Rooms ----

    private fun roomMessage(sender: User, content: String) = JSONObject().put("id", newId("rm")).put("sender_id", sender.id)
        .put("sender_name", sender.name).put("sender_username", sender.username).put("sender_type", if (sender.isAi) "" else "user")
        .put("sender_avatar", sender.primaryPhoto)
        .put("message_type", "text").put("content", content).put("created_at", timestamp())

    private fun roomJson(me: User, room: Room): JSONObject {
        val o = JSONObject(room.o.toString())
        o.put("members_count", o.getJSONArray("members").length()).remove("members")
        o.put("last_message", room.messages.lastOrNull()?.optString("content") ?: "")
        val seen = mentionSeen[me.id to o.getString("id")] ?: 0
        val mention = room.messages.drop(seen).lastOrNull {
            it.getString("sender_id") != me.id && Regex("@${Regex.escape(me.username)}(?!\\w)", RegexOption.IGNORE_CASE).containsMatchIn(it.getString("content"))
        }
        return o.put("mentioned_me", mention != null).put("mention_preview", mention?.getString("content") ?: JSONObject.NULL)
    }

    private fun room(me: User, method: String, s: List<String>, body: () -> JSONObject): Any {
        if (s.size == 1) return when (method) {
            "GET" -> JSONArray(rooms.values.map { roomJson(me, it) })
            else -> {
                val b = body()
                val name = b.optString("name").trim()
                if (name.isEmpty()) throw ApiError(400, "La sala necesita un nombre")
                if (me.credits < roomCost) throw ApiError(402, "Crear una sala cuesta $roomCost créditos")
                me.credits -= roomCost
                val room = newRoom(name, b.optString("topic").ifBlank { "General" }, b.optString("description"), false, b.optInt("max_ai_participants", 1))
                room.o.getJSONArray("members").put(me.id)
                roomJson(me, room)
            }
        }
        val room = rooms[s[1]] ?: throw ApiError(404, "Sala no encontrada")
        val roomId = s[1]
        if (method == "GET") {
            mentionSeen[me.id to roomId] = room.messages.size
            return JSONArray(room.messages)
        }
        val content = body().optString("content").trim()
        if (content.isEmpty()) throw ApiError(400, "El mensaje está vacío")
        if (me.credits < messageCost) throw ApiError(402, "No tienes créditos suficientes")
        me.credits -= messageCost
        val members = room.o.getJSONArray("members")
        if ((0 until members.length()).none { members.getString(it) == me.id }) members.put(me.id)
        val msg = roomMessage(me, content)
        room.messages += msg
        push(roomSockets[roomId], JSONObject().put("type", "message"))
        Regex("@(\\w+)").findAll(content).mapNotNull { m -> users.values.firstOrNull { it.isAi && it.username.equals(m.groupValues[1], true) } }
            .distinct().forEach { ai ->
                timer.schedule({
                    synchronized(this) { push(roomSockets[roomId], JSONObject().put("type", "typing").put("name", ai.name)) }
                    timer.schedule({
                        synchronized(this) {
                            room.messages += roomMessage(ai, "@${me.username} ¡Hola! Sobre \"${content.replace(Regex("@\\w+"), "").trim()}\": me encanta la idea :corazon:")
                            push(roomSockets[roomId], JSONObject().put("type", "message"))
                        }
                    }, replyDelayMs, TimeUnit.MILLISECONDS)
                }, 100, TimeUnit.MILLISECONDS)
            }
        return msg
    }

    // ---- Blog ----

    private fun friendsOf(me: User) = visibleMatches(me).map { it.other(me.id) }.toSet() + me.id

    private fun postJson(me: User, post: Post): JSONObject {
        val author = users[post.o.getString("author_id")]
        return JSONObject(post.o.toString()).put("author_name", author?.name).put("author_username", author?.username)
            .put("author_is_ai", author?.isAi == true)
            .put("author_avatar", author?.primaryPhoto ?: JSONObject.NULL)
            .put("likes_count", post.likes.size).put("comments_count", post.comments.size).put("liked_by_me", me.id in post.likes)
    }

    private fun blog(me: User, method: String, s: List<String>, req: RecordedRequest, body: () -> JSONObject): Any {
        val friends = friendsOf(me)
        if (s.getOrNull(1) == "feed") {
            return JSONArray(posts.filter { it.o.getString("author_id") in friends }.reversed().map { postJson(me, it) })
        }
        if (s.size == 2 && method == "POST") {
            val parts = multipart(req)
            val content = parts["content"]?.decodeToString().orEmpty().trim()
            val image = parts["file"]?.let(::store)
            if (content.isEmpty() && image == null) throw ApiError(400, "La publicación está vacía")
            val post = Post(JSONObject().put("id", newId("bp")).put("author_id", me.id).put("content", content)
                .put("image_url", image ?: JSONObject.NULL).put("created_at", timestamp()))
            posts += post
            return postJson(me, post)
        }
        val post = posts.firstOrNull { it.o.getString("id") == s[2] && it.o.getString("author_id") in friends }
            ?: throw ApiError(404, "Publicación no encontrada")
        return when ("$method ${s.getOrNull(3)}") {
            "POST like" -> {
                if (!post.likes.remove(me.id)) post.likes += me.id
                JSONObject().put("liked", me.id in post.likes).put("likes_count", post.likes.size)
            }
            "GET comments" -> JSONArray(post.comments)
            "POST comments" -> {
                val content = body().optString("content").trim()
                if (content.isEmpty()) throw ApiError(400, "El comentario está vacío")
                JSONObject().put("id", newId("cm")).put("author_id", me.id).put("author_name", me.name).put("author_username", me.username)
                    .put("author_is_ai", me.isAi).put("author_avatar", me.primaryPhoto).put("content", content)
                    .put("created_at", timestamp()).also { post.comments += it }
            }
            else -> throw ApiError(404, "Ruta desconocida")
        }
    }

    // ---- Wallet and ads ----

    private fun wallet(me: User, route: String, body: () -> JSONObject): Any {
        val today = LocalDate.now().toString()
        if (me.adsDay != today) {
            me.adsDay = today
            me.adsWatched = 0
        }
        return when (route) {
            "GET wallet" -> JSONObject().put("credits", me.credits).put("gift_tokens", me.giftTokens)
                .put("rules", JSONObject().put("message_credit_cost", messageCost).put("room_create_credit_cost", roomCost)
                    .put("gifts_per_credit", giftsPerCredit).put("ad_reward_gift_tokens", adReward))
                .put("packages", packages).put("gifts", gifts)
            "POST wallet/convert-to-gifts" -> {
                val n = body().optInt("credits_to_convert", 1)
                if (n < 1 || me.credits < n) throw ApiError(400, "No tienes créditos suficientes para convertir")
                me.credits -= n
                me.giftTokens += n * giftsPerCredit
                JSONObject().put("credits", me.credits).put("gift_tokens", me.giftTokens)
            }
            "GET wallet/ads" -> JSONObject().put("provider", "house").put("daily_limit", dailyAdLimit)
                .put("watched_today", me.adsWatched).put("campaigns", campaigns)
            "POST wallet/ad-reward" -> {
                val b = body()
                val tx = b.optString("reward_tx_id")
                if (tx.isBlank() || tx in rewardTxIds) throw ApiError(400, "Esta recompensa ya fue reclamada")
                if (me.adsWatched >= dailyAdLimit) throw ApiError(400, "Alcanzaste el límite diario de anuncios")
                val campaign = campaigns.objects().firstOrNull { it.getString("id") == b.optString("campaign_id") }
                val reward = campaign?.getInt("reward_gift_tokens") ?: adReward
                rewardTxIds += tx
                me.adsWatched++
                me.giftTokens += reward
                JSONObject().put("reward_gift_tokens", reward).put("gift_tokens", me.giftTokens).put("watched_today", me.adsWatched)
            }
            // Billing stand-in: no purchase is ever paid here.
            "POST wallet/play-purchase" -> throw ApiError(402, "Pago no completado")
            else -> throw ApiError(404, "Ruta desconocida: $route")
        }
    }

    companion object {
        // A 1x1 GIF of one colour (0xRRGGBB): the placeholder art of the gifts and the seed users' photos.
        fun placeholderGif(rgb: Int) = byteArrayOf(
            0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80.toByte(), 0, 0,
            (rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte(),
            0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B
        )
    }
}

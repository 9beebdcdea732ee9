/*
 * Wraps a REST backend and its WebSocket channels behind one process-wide object for an Android
 * app. Session state (token, myUserId, currentUser and the cached wallet) lives in mutable fields.
 * loadSession, saveSession and clearSession fill, persist or reset it, and reqBuilder reads the
 * token each time it starts a request. Each suspend endpoint builds a request and sends it through
 * executeJson or executeArray, which run the blocking call on Dispatchers.IO and turn HTTP errors
 * into exceptions; the endpoint then maps the JSON into model objects, resolving relative media
 * paths with fullMediaUrl. loadSession or saveSession must run before authenticated calls or
 * sockets, or requests go out with no header and sockets with an empty token.
 */
package com.rallelio.app

import android.content.Context
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    /**
     * trimEnd strips any trailing slash, because every path is appended directly and starts with
     * '/'; without it "base/" + "/api" would give a double slash. Both URLs are vars and are read
     * when each request is built, so a change affects only later requests.
     */
    var baseUrl = "https://link.service.example/t/demo-test".trimEnd('/')
    var wsBaseUrl = "wss://link.service.example/t/demo-test".trimEnd('/')

    /**
     * The one media type used for every JSON request body in this object.
     */
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * One client serves both REST calls and WebSockets; pingInterval only matters for the sockets,
     * which it keeps alive with a ping every 25 seconds.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * An empty or blank token means no session: reqBuilder then sends no Authorization header.
     */
    var token: String = ""
    var myUserId: String = ""
    /**
     * Only getMyProfile sets this and only clearSession resets it; getProfile and updateMyProfile
     * leave it unchanged.
     */
    var currentUser: UserProfile? = null

    /**
     * Thrown for HTTP 401 by both parse helpers. It is itself a RuntimeException, so callers must
     * catch it before a general RuntimeException to tell an expired session apart from other
     * errors.
     */
    class UnauthorizedException(msg: String) : RuntimeException(msg)

    /**
     * Returns null for null or blank input, returns absolute http/https URLs unchanged, and
     * prefixes anything else with baseUrl after adding a leading slash, e.g. "media/a.jpg" becomes
     * baseUrl + "/media/a.jpg". The text "null" is not blank, so callers filter it out before
     * calling.
     */
    fun fullMediaUrl(path: String?): String? {
        if (path.isNullOrBlank()) return null
        return if (path.startsWith("http://") || path.startsWith("https://")) path else {
            val p = if (path.startsWith("/")) path else "/$path"
            "$baseUrl$p"
        }
    }

    /**
     * Restores only the token and user id from the private prefs file; missing keys become "".
     * currentUser and the wallet cache stay untouched until the matching fetches run.
     */
    fun loadSession(ctx: Context) {
        val sp = ctx.getSharedPreferences("rallelio_prefs", Context.MODE_PRIVATE)
        token = sp.getString("token", "") ?: ""
        myUserId = sp.getString("user_id", "") ?: ""
    }

    /**
     * The in-memory fields change first, so the next request uses the new token even though
     * apply() writes to disk asynchronously.
     */
    fun saveSession(ctx: Context, tok: String, uid: String) {
        token = tok; myUserId = uid
        ctx.getSharedPreferences("rallelio_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("token", tok)
            .putString("user_id", uid)
            .apply()
    }

    /**
     * clear() removes every key in this prefs file, not only the two session keys; the in-memory
     * wallet cache is dropped as well.
     */
    fun clearSession(ctx: Context) {
        token = ""; myUserId = ""; currentUser = null; lastWallet = null
        ctx.getSharedPreferences("rallelio_prefs", Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * path must start with '/' because it is concatenated to baseUrl as is. The Authorization
     * header is added only when a non-blank token exists.
     */
    private fun reqBuilder(path: String): Request.Builder {
        val b = Request.Builder().url(baseUrl + path)
        if (token.isNotBlank()) b.header("Authorization", "Bearer $token")
        return b
    }

    /**
     * The body is read in full before any status check so an error's text can be reported; use
     * closes the response on every path. A non-2xx reply throws with the JSON "detail" field, or
     * the raw body if it is not a JSON object, or "Error <code>" if that is empty. A 2xx reply
     * whose body is empty or not an object yields {} instead of throwing, so later getString calls
     * on it fail with JSONException.
     */
    private suspend fun parseJsonBody(req: Request): JSONObject {
        http.newCall(req).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (response.code == 401) throw UnauthorizedException("sesion expirada")
            if (!response.isSuccessful) {
                val msg = try {
                    JSONObject(body).optString("detail", body)
                } catch (e: Exception) { body }
                throw RuntimeException(msg.ifEmpty { "Error ${response.code}" })
            }
            return try { JSONObject(body) } catch (e: Exception) { JSONObject() }
        }
    }

    /**
     * Same error handling as parseJsonBody; a successful body that is not a JSON array becomes an
     * empty array, so list endpoints then return an empty list.
     */
    private suspend fun parseArrayBody(req: Request): JSONArray {
        http.newCall(req).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (response.code == 401) throw UnauthorizedException("sesion expirada")
            if (!response.isSuccessful) {
                val msg = try {
                    JSONObject(body).optString("detail", body)
                } catch (e: Exception) { body }
                throw RuntimeException(msg.ifEmpty { "Error ${response.code}" })
            }
            return try { JSONArray(body) } catch (e: Exception) { JSONArray() }
        }
    }

    // Devuelve el fallback cuando el valor es la cadena "null"
    private fun cleanStr(o: JSONObject, key: String, fallback: String = ""): String {
        val v = o.optString(key, fallback)
        // Example: for {"status_label": null} with fallback "Desconectado", optString yields
        // "null" and the fallback is returned; a missing key reaches the same result through
        // optString itself.
        return if (v == "null") fallback else v
    }

    /**
     * OkHttp's execute blocks, so both wrappers move the call to the IO dispatcher; exceptions
     * from the parse helpers propagate unchanged to the calling coroutine.
     */
    private suspend fun executeJson(req: Request): JSONObject = withContext(Dispatchers.IO) { parseJsonBody(req) }
    private suspend fun executeArray(req: Request): JSONArray = withContext(Dispatchers.IO) { parseArrayBody(req) }

    // --- Seguridad y Sesion ---

    suspend fun login(identifier: String, password: String): Pair<String, String> {
        // Any existing token is still attached by reqBuilder. The result is (access_token,
        // user.id) and is not stored here; the caller must pass it to saveSession. A missing field
        // throws JSONException.
        val body = JSONObject().put("identifier", identifier).put("password", password).toString().toRequestBody(JSON_MEDIA)
        val req = reqBuilder("/api/v1/auth/login").post(body).build()
        val res = executeJson(req)
        return Pair(res.getString("access_token"), res.getJSONObject("user").getString("id"))
    }

    /**
     * Returns the same (token, user id) pair as login and likewise leaves persisting it to
     * saveSession.
     */
    suspend fun register(
        username: String,
        email: String,
        password: String,
        displayName: String,
        birthDate: String,
        gender: String,
        interestedIn: String,
        country: String,
        city: String,
        occupation: String,
        acceptTerms: Boolean,
    ): Pair<String, String> {
        val body = JSONObject()
            .put("username", username)
            .put("email", email)
            .put("password", password)
            .put("display_name", displayName)
            .put("birth_date", birthDate)
            .put("gender", gender)
            .put("interested_in", interestedIn)
            .put("country", country)
            .put("city", city)
            .put("occupation", occupation)
            .put("accept_terms", acceptTerms)
            .toString().toRequestBody(JSON_MEDIA)
        val req = reqBuilder("/api/v1/auth/register").post(body).build()
        val res = executeJson(req)
        return Pair(res.getString("access_token"), res.getJSONObject("user").getString("id"))
    }

    @Suppress("unused")
    suspend fun deleteMyAccount() {
        // Only the error behaviour matters, since the response is discarded; the local session is
        // not cleared here.
        executeJson(reqBuilder("/api/v1/auth/me").delete().build())
    }

    suspend fun suggestUsernames(name: String): List<String> {
        // Encoding keeps spaces and reserved characters from breaking the query; URLEncoder turns
        // a space into '+'.
        val q = URLEncoder.encode(name, "UTF-8")
        val req = reqBuilder("/api/v1/auth/suggest-username?name=$q").get().build()
        val o = executeJson(req)
        // A reply without "suggestions" gives an empty list rather than an error.
        val arr = o.optJSONArray("suggestions") ?: JSONArray()
        return (0 until arr.length()).map { arr.getString(it) }
    }

    suspend fun getInterests(): List<InterestItem> {
        val req = reqBuilder("/api/v1/interests").get().build()
        val arr = executeArray(req)
        // Only "id" is required per item; the other fields fall back to "" through optString.
        return (0 until arr.length()).map { i ->
            val t = arr.getJSONObject(i)
            InterestItem(
                id = t.getString("id"),
                slug = t.optString("slug"),
                name = t.optString("name"),
                emoji = t.optString("emoji", ""),
                category = t.optString("category")
            )
        }
    }

    suspend fun getTypingStatus(convId: String): Boolean {
        val req = reqBuilder("/api/v1/conversations/$convId/typing").get().build()
        // Reports false when the field is absent.
        return executeJson(req).optBoolean("is_typing", false)
    }

    // --- Perfiles Dinamicos y Fotos ---

    private fun parseProfile(o: JSONObject): UserProfile {
        // Missing "photos" gives an empty list; a photo whose url is blank gets "" because
        // fullMediaUrl returns null for it.
        val photos = (o.optJSONArray("photos") ?: JSONArray()).let { a ->
            (0 until a.length()).map { i ->
                val p = a.getJSONObject(i)
                PhotoItem(
                    id = p.getString("id"),
                    url = fullMediaUrl(p.optString("url")) ?: "",
                    isPrimary = p.optBoolean("is_primary")
                )
            }
        }
        val interests = (o.optJSONArray("interests") ?: JSONArray()).let { a ->
            (0 until a.length()).map { i ->
                val t = a.getJSONObject(i)
                InterestItem(
                    id = t.getString("id"),
                    slug = t.optString("slug"),
                    name = t.optString("name"),
                    emoji = t.optString("emoji", ""),
                    category = t.optString("category")
                )
            }
        }
        // Unlike photos and interests, which throw on a non-object entry, prompts skip such
        // entries through mapNotNull.
        val prompts = (o.optJSONArray("prompts") ?: JSONArray()).let { a ->
            (0 until a.length()).mapNotNull { i ->
                val p = a.optJSONObject(i) ?: return@mapNotNull null
                PromptItem(question = p.optString("question"), answer = p.optString("answer"))
            }
        }
        // Only "id" is required. Numeric fields use fixed defaults when absent (age 24, age range
        // 18 to 60, counters 0), heightCm is null when the key is missing or JSON null, and string
        // fields go through cleanStr so a JSON null becomes the fallback.
        return UserProfile(
            id = o.getString("id"),
            isAi = o.optBoolean("is_ai", o.optString("account_type") == ""),
            username = cleanStr(o, "username"),
            displayName = cleanStr(o, "display_name"),
            age = o.optInt("age", 24),
            gender = cleanStr(o, "gender"),
            country = cleanStr(o, "country"),
            city = cleanStr(o, "city"),
            neighborhood = cleanStr(o, "neighborhood"),
            lookingFor = cleanStr(o, "looking_for"),
            bio = cleanStr(o, "bio"),
            occupation = cleanStr(o, "occupation"),
            education = cleanStr(o, "education"),
            heightCm = if (o.isNull("height_cm")) null else o.optInt("height_cm"),
            pets = cleanStr(o, "pets"),
            smoking = cleanStr(o, "smoking"),
            drinking = cleanStr(o, "drinking"),
            exercise = cleanStr(o, "exercise"),
            children = cleanStr(o, "children"),
            personalityType = cleanStr(o, "personality_type"),
            zodiacSign = cleanStr(o, "zodiac_sign"),
            musicTaste = cleanStr(o, "music_taste"),
            isVerified = o.optBoolean("is_verified"),
            isOnline = o.optBoolean("is_online"),
            statusLabel = cleanStr(o, "status_label", "Desconectado"),
            primaryPhoto = fullMediaUrl(o.optString("primary_photo").let { if (it.isBlank() || it == "null") null else it }),
            photos = photos,
            interests = interests,
            prompts = prompts,
            affinityScore = o.optInt("affinity_score", 0),
            credits = o.optInt("credits", 0),
            giftTokens = o.optInt("gift_tokens", 0),
            interestedIn = cleanStr(o, "interested_in", "all"),
            prefMinAge = o.optInt("pref_min_age", 18),
            prefMaxAge = o.optInt("pref_max_age", 60),
            prefProfileMode = cleanStr(o, "pref_profile_mode", "all"),
        )
    }

    suspend fun getMyProfile(): UserProfile {
        val req = reqBuilder("/api/v1/profiles/me").get().build()
        // also caches the parsed profile as currentUser, and only after parsing succeeds.
        return parseProfile(executeJson(req)).also { currentUser = it }
    }

    suspend fun getProfile(userId: String): UserProfile {
        val req = reqBuilder("/api/v1/profiles/$userId").get().build()
        return parseProfile(executeJson(req))
    }

    suspend fun updateMyProfile(fields: JSONObject): UserProfile {
        // PATCH sends exactly the fields the caller put in the object; the returned profile is
        // parsed but currentUser is not refreshed.
        val req = reqBuilder("/api/v1/profiles/me").patch(fields.toString().toRequestBody(JSON_MEDIA)).build()
        return parseProfile(executeJson(req))
    }

    /**
     * The single part is named "file" and labelled image/jpeg whatever the bytes hold; isPrimary
     * goes into the query as "true" or "false".
     */
    suspend fun uploadMyPhoto(bytes: ByteArray, fileName: String, isPrimary: Boolean = false) {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody("image/jpeg".toMediaType())).build()
        executeJson(reqBuilder("/api/v1/profiles/me/photos?is_primary=$isPrimary").post(mp).build())
    }

    suspend fun setPrimaryPhoto(photoId: String) {
        // OkHttp's post needs a body, so an empty JSON object is sent.
        executeJson(reqBuilder("/api/v1/profiles/me/photos/$photoId/primary").post("{}".toRequestBody(JSON_MEDIA)).build())
    }

    suspend fun deleteMyPhoto(photoId: String) {
        executeJson(reqBuilder("/api/v1/profiles/me/photos/$photoId").delete().build())
    }

    // --- Swipes y Matches ---

    suspend fun discover(mode: String? = null): List<UserProfile> {
        // mode is placed in the query as given, so it must already be URL-safe; null sends no
        // query at all.
        val q = if (mode != null) "?mode=$mode" else ""
        val req = reqBuilder("/api/v1/discover$q").get().build()
        val arr = executeArray(req)
        return (0 until arr.length()).map { parseProfile(arr.getJSONObject(it)) }
    }

    /**
     * The raw reply is returned for the caller to inspect.
     */
    suspend fun swipe(targetId: String, action: String): JSONObject {
        val body = JSONObject().put("target_id", targetId).put("action", action).toString().toRequestBody(JSON_MEDIA)
        return executeJson(reqBuilder("/api/v1/discover/swipe").post(body).build())
    }

    suspend fun getMatches(): List<MatchItem> {
        val req = reqBuilder("/api/v1/matches").get().build()
        val arr = executeArray(req)
        // match_id, conversation_id and partner are required; partner goes through the same
        // parseProfile defaults as any other profile.
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            MatchItem(
                matchId = o.getString("match_id"),
                conversationId = o.getString("conversation_id"),
                lastMessage = o.optString("last_message"),
                partner = parseProfile(o.getJSONObject("partner"))
            )
        }
    }

    // --- Chat ---

    suspend fun getMessages(convId: String): List<ChatMessage> {
        val req = reqBuilder("/api/v1/conversations/$convId/messages").get().build()
        val arr = executeArray(req)
        return (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            // gift is optional: without it giftName and giftUrl are both null.
            val g = m.optJSONObject("gift")
            // A media_url of "null" or blank is turned into null before resolving, so text
            // messages get no media URL.
            ChatMessage(
                id = m.getString("id"),
                senderId = m.getString("sender_id"),
                messageType = m.optString("message_type", "text"),
                content = m.optString("content"),
                mediaUrl = fullMediaUrl(m.optString("media_url").let { if (it.isBlank() || it == "null") null else it }),
                giftName = g?.optString("name"),
                giftUrl = fullMediaUrl(g?.optString("gif_url")),
                createdAt = m.optString("created_at")
            )
        }
    }

    suspend fun sendMessage(convId: String, text: String): JSONObject {
        val body = JSONObject().put("message_type", "text").put("content", text).toString().toRequestBody(JSON_MEDIA)
        return executeJson(reqBuilder("/api/v1/conversations/$convId/messages").post(body).build())
    }

    suspend fun sendGift(convId: String, giftId: String): JSONObject {
        // Gift messages carry an empty content string alongside the gift id.
        val body = JSONObject().put("message_type", "gift").put("gift_id", giftId).put("content", "").toString().toRequestBody(JSON_MEDIA)
        return executeJson(reqBuilder("/api/v1/conversations/$convId/messages").post(body).build())
    }

    /**
     * The file part is always named "photo.jpg" and the caption part is sent even when empty.
     */
    suspend fun sendChatPhoto(convId: String, bytes: ByteArray, caption: String = ""): JSONObject {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "photo.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
            .addFormDataPart("caption", caption).build()
        return executeJson(reqBuilder("/api/v1/conversations/$convId/photo").post(mp).build())
    }

    // --- Salas de Chat y Mencion IA ---

    suspend fun getRooms(): List<RoomItem> {
        val req = reqBuilder("/api/v1/rooms").get().build()
        val arr = executeArray(req)
        // Shares parseRoom with createRoom, so listed and newly created rooms are mapped the same
        // way.
        return (0 until arr.length()).map { parseRoom(arr.getJSONObject(it)) }
    }

    /**
     * id and name are required; mentionPreview becomes null when it is blank or the text "null",
     * and mentionedMe defaults to false.
     */
    private fun parseRoom(r: JSONObject): RoomItem =
        RoomItem(
            id = r.getString("id"),
            name = r.getString("name"),
            topic = r.optString("topic"),
            description = r.optString("description"),
            isOfficial = r.optBoolean("is_official"),
            maxAi = r.optInt("max_ai_participants"),
            membersCount = r.optInt("members_count"),
            lastMessage = r.optString("last_message"),
            mentionedMe = r.optBoolean("mentioned_me", false),
            mentionPreview = r.optString("mention_preview").let { if (it.isBlank() || it == "null") null else it }
        )

    /**
     * The reply is parsed as the new room, so it must contain at least id and name.
     */
    suspend fun createRoom(name: String, topic: String, description: String = "", maxAi: Int = 1): RoomItem {
        val body = JSONObject().put("name", name).put("topic", topic).put("description", description).put("max_ai_participants", maxAi).toString().toRequestBody(JSON_MEDIA)
        return parseRoom(executeJson(reqBuilder("/api/v1/rooms").post(body).build()))
    }

    suspend fun getRoomMessages(roomId: String): List<RoomMessage> {
        val req = reqBuilder("/api/v1/rooms/$roomId/messages").get().build()
        val arr = executeArray(req)
        return (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            // As in direct messages, a missing gift object leaves giftName and giftUrl null.
            val g = m.optJSONObject("gift")
            RoomMessage(
                id = m.getString("id"),
                senderId = m.getString("sender_id"),
                senderName = m.optString("sender_name"),
                senderUsername = m.optString("sender_username"),
                senderIsAi = m.optString("sender_type") == "",
                senderAvatar = fullMediaUrl(m.optString("sender_avatar").let { if (it.isBlank() || it == "null") null else it }),
                messageType = m.optString("message_type", "text"),
                content = m.optString("content"),
                giftName = g?.optString("name"),
                giftUrl = fullMediaUrl(g?.optString("gif_url")),
                createdAt = m.optString("created_at")
            )
        }
    }

    suspend fun sendRoomMessage(roomId: String, text: String, giftId: String? = null): JSONObject {
        // The message type follows from whether giftId is given; text is sent as content in both
        // cases and gift_id is added only for gifts.
        val obj = JSONObject().put("message_type", if (giftId != null) "gift" else "text").put("content", text)
        if (giftId != null) obj.put("gift_id", giftId)
        val body = obj.toString().toRequestBody(JSON_MEDIA)
        return executeJson(reqBuilder("/api/v1/rooms/$roomId/messages").post(body).build())
    }

    // --- Muro (Blog) ---

    suspend fun getBlogFeed(): List<BlogPost> {
        val req = reqBuilder("/api/v1/blog/feed").get().build()
        val arr = executeArray(req)
        return (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            // id and author_id are required; avatar and image URLs become null when blank or
            // "null".
            BlogPost(
                id = p.getString("id"),
                authorId = p.getString("author_id"),
                authorName = p.optString("author_name"),
                authorUsername = p.optString("author_username"),
                authorIsAi = p.optBoolean("author_is_ai"),
                authorAvatar = fullMediaUrl(p.optString("author_avatar").let { if (it.isBlank() || it == "null") null else it }),
                content = p.optString("content"),
                imageUrl = fullMediaUrl(p.optString("image_url").let { if (it.isBlank() || it == "null") null else it }),
                likesCount = p.optInt("likes_count"),
                commentsCount = p.optInt("comments_count"),
                likedByMe = p.optBoolean("liked_by_me"),
                createdAt = p.optString("created_at")
            )
        }
    }

    /**
     * The content part is always sent; the image part is added only when bytes are given. The
     * reply is discarded.
     */
    suspend fun createBlogPost(content: String, imageBytes: ByteArray? = null) {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("content", content)
        if (imageBytes != null) {
            mp.addFormDataPart("file", "post.jpg", imageBytes.toRequestBody("image/jpeg".toMediaType()))
        }
        executeJson(reqBuilder("/api/v1/blog/posts").post(mp.build()).build())
    }

    /**
     * The same POST both likes and unlikes; the raw reply is returned so the caller can read the
     * new state.
     */
    suspend fun toggleBlogLike(postId: String): JSONObject =
        executeJson(reqBuilder("/api/v1/blog/posts/$postId/like").post("{}".toRequestBody(JSON_MEDIA)).build())

    suspend fun getBlogComments(postId: String): List<BlogComment> {
        val req = reqBuilder("/api/v1/blog/posts/$postId/comments").get().build()
        val arr = executeArray(req)
        return (0 until arr.length()).map { i ->
            val c = arr.getJSONObject(i)
            // authorId and authorUsername default to "" here, unlike blog posts where author_id is
            // required.
            BlogComment(
                id = c.getString("id"),
                authorId = c.optString("author_id", ""),
                authorName = c.optString("author_name"),
                authorUsername = c.optString("author_username", ""),
                authorIsAi = c.optBoolean("author_is_ai"),
                authorAvatar = fullMediaUrl(c.optString("author_avatar").let { if (it.isBlank() || it == "null") null else it }),
                content = c.optString("content"),
                createdAt = c.optString("created_at")
            )
        }
    }

    suspend fun addBlogComment(postId: String, content: String) {
        val body = JSONObject().put("content", content).toString().toRequestBody(JSON_MEDIA)
        executeJson(reqBuilder("/api/v1/blog/posts/$postId/comments").post(body).build())
    }

    // --- Billetera y Recompensas de Anuncios ---

    suspend fun getWallet(): WalletData {
        // rules, packages and gifts are read with getJSONObject/getJSONArray, so if any is missing
        // the whole call throws and lastWallet keeps its previous value.
        val req = reqBuilder("/api/v1/wallet").get().build()
        val o = executeJson(req)
        val rules = o.getJSONObject("rules")
        
        val pArr = o.getJSONArray("packages")
        val pkgs = (0 until pArr.length()).map { i ->
            val p = pArr.getJSONObject(i)
            CreditPackage(
                sku = p.getString("sku"),
                title = p.getString("title"),
                creditsAmount = p.getInt("credits_amount"),
                priceUsd = p.getDouble("price_usd"),
                badge = p.optString("badge")
            )
        }
        
        val gArr = o.getJSONArray("gifts")
        val gifts = (0 until gArr.length()).map { i ->
            val g = gArr.getJSONObject(i)
            GiftItem(
                id = g.getString("id"),
                name = g.getString("name"),
                category = g.optString("category"),
                gifUrl = fullMediaUrl(g.getString("gif_url")) ?: "",
                tokenCost = g.optInt("token_cost", 1)
            )
        }
        
        // Rule values use fixed defaults when absent (message cost 1, room cost 10, 3 gifts per
        // credit, 1 token per ad), and lastWallet is updated only after the whole parse succeeds.
        return WalletData(
            credits = o.getInt("credits"),
            giftTokens = o.getInt("gift_tokens"),
            messageCost = rules.optInt("message_credit_cost", 1),
            roomCost = rules.optInt("room_create_credit_cost", 10),
            giftsPerCredit = rules.optInt("gifts_per_credit", 3),
            adRewardGifts = rules.optInt("ad_reward_gift_tokens", 1),
            packages = pkgs,
            gifts = gifts
        ).also { lastWallet = it }
    }

    /**
     * Held in memory only: set by getWallet, reset by clearSession, and never written to
     * preferences.
     */
    private var lastWallet: WalletData? = null

    // The wallet of the last successful getWallet of this session; null before one.
    fun loadWalletCached(): WalletData? = lastWallet

    /**
     * count is the number of credits to convert; the raw reply is returned.
     */
    suspend fun convertCreditToGifts(count: Int = 1): JSONObject {
        val body = JSONObject().put("credits_to_convert", count).toString().toRequestBody(JSON_MEDIA)
        return executeJson(reqBuilder("/api/v1/wallet/convert-to-gifts").post(body).build())
    }

    suspend fun getAdsConfig(): AdsConfigData {
        val req = reqBuilder("/api/v1/wallet/ads").get().build()
        val o = executeJson(req)
        // A reply without campaigns gives an empty list; each campaign needs only an id, and the
        // other fields take the defaults below.
        val arr = o.optJSONArray("campaigns") ?: JSONArray()
        val list = (0 until arr.length()).map { i ->
            val a = arr.getJSONObject(i)
            AdCampaignItem(
                id = a.getString("id"),
                brandName = a.optString("brand_name", "Anuncio"),
                title = a.optString("title", ""),
                description = a.optString("description", ""),
                ctaText = a.optString("cta_text", ""),
                ctaUrl = a.optString("cta_url", ""),
                imageUrl = fullMediaUrl(a.optString("image_url").let { if (it.isBlank() || it == "null") null else it }),
                accentColor = a.optString("accent_color", ""),
                durationSec = a.optInt("duration_sec", 5),
                rewardGiftTokens = a.optInt("reward_gift_tokens", 1)
            )
        }
        // Defaults apply when fields are absent: provider "house", a daily limit of 10 and 0
        // watched today.
        return AdsConfigData(
            provider = o.optString("provider", "house"),
            dailyLimit = o.optInt("daily_limit", 10),
            watchedToday = o.optInt("watched_today", 0),
            campaigns = list
        )
    }

    /**
     * campaign_id is sent only when non-blank; the network defaults to "house" to match
     * getAdsConfig's default provider.
     */
    suspend fun claimAdReward(txId: String, campaignId: String? = null, adNetwork: String = "house"): JSONObject {
        val obj = JSONObject().put("reward_tx_id", txId).put("ad_network", adNetwork)
        if (!campaignId.isNullOrBlank()) obj.put("campaign_id", campaignId)
        val body = obj.toString().toRequestBody(JSON_MEDIA)
        return executeJson(reqBuilder("/api/v1/wallet/ad-reward").post(body).build())
    }

    @Suppress("unused")
    suspend fun sandboxPlayPurchase(sku: String, tokenStr: String): JSONObject {
        val body = JSONObject().put("sku", sku).put("purchase_token", tokenStr).toString().toRequestBody(JSON_MEDIA)
        return executeJson(reqBuilder("/api/v1/wallet/play-purchase").post(body).build())
    }

    // --- Moderacion, Bloqueos y Recordatorios ---

    suspend fun blockUser(targetId: String) {
        // An empty JSON body satisfies OkHttp's requirement for a POST body.
        executeJson(reqBuilder("/api/v1/safety/block/$targetId").post("{}".toRequestBody(JSON_MEDIA)).build())
    }

    suspend fun reportContent(targetType: String, targetId: String, reason: String) {
        val body = JSONObject()
            .put("target_type", targetType)
            .put("target_id", targetId)
            .put("reason", reason)
            .toString().toRequestBody(JSON_MEDIA)
        // The reply is discarded; only errors reach the caller.
        executeJson(reqBuilder("/api/v1/safety/report").post(body).build())
    }

    suspend fun getDueReminders(): List<ReminderAlarmItem> {
        val req = reqBuilder("/api/v1/reminders/due").get().build()
        val arr = executeArray(req)
        // id, ai_user_id and conversation_id are required per reminder; the name, title and time
        // fall back to fixed defaults.
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            ReminderAlarmItem(
                id = r.getString("id"),
                aiUserId = r.getString("ai_user_id"),
                aiName = r.optString("ai_name", "Rallelio"),
                aiAvatar = fullMediaUrl(r.optString("ai_avatar").let { if (it.isBlank() || it == "null") null else it }),
                conversationId = r.getString("conversation_id"),
                title = r.optString("title", "Recordatorio"),
                remindAt = r.optString("remind_at", "")
            )
        }
    }

    suspend fun ackReminder(reminderId: String) {
        // Acknowledges a reminder with an empty POST to its path; the reply is discarded.
        executeJson(reqBuilder("/api/v1/reminders/$reminderId").post("{}".toRequestBody(JSON_MEDIA)).build())
    }

    // --- Instancias WebSocket ---

    fun openUserWebSocket(onEvent: (JSONObject) -> Unit): WebSocket {
        // Built without reqBuilder, so it uses wsBaseUrl and carries the token in the query
        // instead of a header. Only onMessage is overridden: frames that are not JSON objects, and
        // exceptions thrown by onEvent, are dropped silently, and failures or closures are not
        // reported. onEvent runs on OkHttp's socket thread, and the caller owns the returned
        // socket and must close it.
        val req = Request.Builder().url("$wsBaseUrl/ws/me?token=$token").build()
        return http.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                try { onEvent(JSONObject(text)) } catch (e: Exception) { }
            }
        })
    }

    fun openRoomWebSocket(roomId: String, onEvent: (JSONObject) -> Unit): WebSocket {
        // Same behaviour as the user socket, scoped to one room; roomId goes into the path as
        // given.
        val req = Request.Builder().url("$wsBaseUrl/ws/rooms/$roomId?token=$token").build()
        return http.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                try { onEvent(JSONObject(text)) } catch (e: Exception) { }
            }
        })
    }
}

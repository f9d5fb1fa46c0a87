// Stand-in for the app's backend API (the real server can't be had here). An in-memory HTTP server
// (JDK com.sun.net.httpserver) on the ports of selvora.apiBaseUrl and selvora.fallbackApiBaseUrl,
// serving the paths NitroApiClient calls: one-time codes with expiry (the code comes back as
// testOtpHint), users and bearer sessions, a 24-hour trial for a new user, registered IPs bounded by
// the subscription's maxIps, coupons, trial codes, purchases by gateway, tickets, domain requests,
// public config and ping. Plans, coupons and the other plain data are read from
// backend-standin.json beside it. Market-purchase verification always answers unpaid (billing
// stand-in). POST /dns-query is relayed to DnsStandIn.
package ir.selvora.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object BackendStandIn {
    private const val OTP_TTL_SEC = 300L
    private const val TRIAL_PLAN_ID = "trial-24h"

    private val catalogue: JsonObject = Json.parseToJsonElement(
        BackendStandIn::class.java.getResource("/backend-standin.json")!!.readText(),
    ).jsonObject

    /**
     * Config keys set by tests are kept as system properties (JSON text under this prefix), so the
     * copy of this object in every Robolectric sandbox sees them, whichever copy serves the port.
     */
    private const val OVERRIDE_PREFIX = "selvora.backendStandIn.config."
    private val config: Map<String, JsonElement>
        get() = catalogue + System.getProperties().stringPropertyNames().filter { it.startsWith(OVERRIDE_PREFIX) }
            .associate { it.removePrefix(OVERRIDE_PREFIX) to Json.parseToJsonElement(System.getProperty(it)) }
    private val random = SecureRandom()
    private val servers = mutableListOf<HttpServer>()

    private class Failure(val status: Int, message: String) : Exception(message)

    private data class Subscription(
        val planId: String,
        val planNameFa: String,
        val maxIps: Int,
        val startsAt: Long,
        val expiresAt: Long,
    )

    private class RegisteredIp(val id: Long, val ip: String, var label: String, var updatedAt: Long)
    private class Order(val id: Long, val planId: String, val amount: Int, val gateway: String, val trackId: String, val status: String, val createdAt: Long)
    private class Message(val id: Long, val body: String, val createdAt: String)
    private class Ticket(val id: Long, val subject: String, val department: String, var status: String, val createdAt: String) {
        val messages = mutableListOf<Message>()
    }
    private class DomainRequest(val id: Long, val domainOrGame: String)

    private class User(val id: Long, val phone: String) {
        var walletBalanceToman = 0
        var subscription: Subscription? = null
        val ips = mutableListOf<RegisteredIp>()
        val orders = mutableListOf<Order>()
        val tickets = mutableListOf<Ticket>()
        val domainRequests = mutableListOf<DomainRequest>()
        val redeemedTrialCodes = mutableSetOf<String>()
    }

    private val otps = HashMap<String, Pair<String, Long>>()
    private val users = HashMap<String, User>()
    private val sessions = HashMap<String, User>()
    private var nextId = 1L

    /** Starts the server on both API ports once; later calls do nothing. */
    @Synchronized
    fun ensureStarted() {
        if (servers.isNotEmpty()) return
        for ((key, default) in listOf("selvora.apiBaseUrl" to "http://127.0.0.1:18480", "selvora.fallbackApiBaseUrl" to "http://127.0.0.1:18481")) {
            val uri = URI(System.getProperty(key, default))
            try {
                val server = HttpServer.create(InetSocketAddress(uri.host, uri.port), 0)
                server.createContext("/") { exchange -> serve(exchange) }
                server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-standin").apply { isDaemon = true } }
                server.start()
                servers += server
            } catch (_: BindException) {
                // A second Robolectric sandbox of this JVM loaded its own copy: the first one serves.
            }
        }
    }

    /** Sets one key of the public config (e.g. "announcement", "maintenance") to the given JSON. */
    fun putConfig(key: String, json: String) {
        System.setProperty(OVERRIDE_PREFIX + key, Json.parseToJsonElement(json).toString())
    }

    /** Puts the public config back to the data file's. */
    fun resetConfig() {
        System.getProperties().stringPropertyNames().filter { it.startsWith(OVERRIDE_PREFIX) }.forEach(System::clearProperty)
    }

    private fun serve(exchange: HttpExchange) {
        try {
            if (exchange.requestURI.path == "/dns-query" && exchange.requestMethod == "POST") {
                val answer = DnsStandIn.relay(exchange.requestBody.readBytes())
                respond(exchange, if (answer != null) 200 else 502, answer ?: ByteArray(0), "application/dns-message")
                return
            }
            val (status, body) = try {
                200 to synchronized(this) { route(exchange) }
            } catch (e: Failure) {
                e.status to obj("error" to e.message)
            } catch (e: IllegalArgumentException) {
                400 to obj("error" to "درخواست نامعتبر است")
            }
            respond(exchange, status, body.toString().encodeToByteArray(), "application/json; charset=utf-8")
        } catch (e: Exception) {
            respond(exchange, 500, obj("error" to "خطای داخلی سرور").toString().encodeToByteArray(), "application/json; charset=utf-8")
        } finally {
            exchange.close()
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, bytes: ByteArray, contentType: String) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JsonObject {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trimEnd('/')
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        val callerIp = exchange.remoteAddress.address.hostAddress
        val base = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1")
        val ticketAction = Regex("/api/tickets/(\\d+)/(reply|close)").matchEntire(path)
        return when {
            method == "GET" && path == "/api/public/config" -> JsonObject(
                config - "coupons" - "trialCoupons" + obj(
                    "dnsServers" to dnsServers(),
                    "nodes" to nodes(),
                    "detectedIp" to callerIp,
                    "links" to JsonObject(config.getValue("links").jsonObject + obj("websiteUrl" to "$base/")),
                ),
            )
            method == "GET" && path == "/api/public/ping" ->
                obj("ok" to true, "ts" to now(), "yourIp" to callerIp, "nodes" to nodes())
            method == "POST" && path == "/api/auth/request-otp" -> requestOtp(body.str("phone").orEmpty())
            method == "POST" && path == "/api/auth/verify-otp" ->
                verifyOtp(body.str("phone").orEmpty(), body.str("code").orEmpty(), callerIp)
            else -> {
                val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
                val user = sessions[token] ?: throw Failure(401, "نشست شما معتبر نیست؛ دوباره وارد شوید")
                when {
                    method == "POST" && path == "/api/auth/logout" -> {
                        sessions.remove(token)
                        obj("ok" to true)
                    }
                    method == "GET" && path == "/api/user/profile" -> profile(user, callerIp)
                    method == "POST" && path == "/api/user/ips" ->
                        registerIp(user, body.str("ip")?.trim()?.ifEmpty { null } ?: callerIp, body.str("label"), callerIp)
                    method == "DELETE" && path.startsWith("/api/user/ips/") -> {
                        val id = path.substringAfterLast('/').toLongOrNull()
                        if (!user.ips.removeIf { it.id == id }) throw Failure(404, "آی‌پی یافت نشد")
                        profile(user, callerIp) + obj("ok" to true)
                    }
                    method == "POST" && path == "/api/coupons/check" -> {
                        val plan = plan(body.str("planId")) ?: throw Failure(404, "پلن یافت نشد")
                        if (paymentMethods().bool("couponsEnabled") != true) throw Failure(403, "کد تخفیف فعال نیست")
                        val code = body.str("code").orEmpty().trim()
                        couponQuote(code, plan) ?: obj("valid" to false, "code" to code, "error" to "کد تخفیف نامعتبر است")
                    }
                    method == "POST" && path == "/api/coupons/redeem-trial" -> redeemTrial(user, body.str("code").orEmpty(), callerIp)
                    method == "POST" && path == "/api/payments/purchase" -> purchase(user, body, base, callerIp)
                    method == "POST" && path == "/api/payments/verify-market" ->
                        throw Failure(402, "پرداخت این خرید در مارکت تایید نشد")
                    method == "GET" && path == "/api/tickets" ->
                        obj("ok" to true, "tickets" to user.tickets.reversed().map { it.toJson() })
                    method == "POST" && path == "/api/tickets" -> {
                        val subject = body.str("subject").orEmpty().trim()
                        val message = body.str("message").orEmpty().trim()
                        if (subject.isEmpty() || message.isEmpty()) throw Failure(400, "موضوع و متن تیکت را وارد کنید")
                        val ticket = Ticket(nextId++, subject, body.str("department") ?: "technical", "open", isoNow())
                        ticket.messages += Message(nextId++, message, isoNow())
                        user.tickets += ticket
                        obj("ok" to true, "ticket" to ticket.toJson())
                    }
                    method == "POST" && ticketAction != null -> {
                        val ticket = user.tickets.firstOrNull { it.id == ticketAction.groupValues[1].toLong() }
                            ?: throw Failure(404, "تیکت یافت نشد")
                        if (ticket.status == "closed") throw Failure(409, "این تیکت بسته شده است")
                        if (ticketAction.groupValues[2] == "close") {
                            ticket.status = "closed"
                        } else {
                            val message = body.str("message").orEmpty().trim()
                            if (message.isEmpty()) throw Failure(400, "متن پاسخ را وارد کنید")
                            ticket.messages += Message(nextId++, message, isoNow())
                            ticket.status = "open"
                        }
                        obj("ok" to true, "ticket" to ticket.toJson())
                    }
                    method == "GET" && path == "/api/domain-requests" ->
                        obj("requests" to user.domainRequests.reversed().map { it.toJson() })
                    method == "POST" && path == "/api/domain-requests" -> {
                        val domain = body.str("domain_or_game").orEmpty().trim()
                        if (domain.length < 3) throw Failure(400, "نام دامنه یا بازی معتبر وارد کنید")
                        val existing = user.domainRequests.firstOrNull { it.domainOrGame.equals(domain, ignoreCase = true) }
                        val request = existing ?: DomainRequest(nextId++, domain).also { user.domainRequests += it }
                        val note = if (existing != null) "این درخواست قبلاً ثبت شده است" else "درخواست «$domain» ثبت شد و بررسی می‌شود"
                        obj("ok" to true, "request" to request.toJson(), "messageFa" to note)
                    }
                    else -> throw Failure(404, "مسیر یافت نشد")
                }
            }
        }
    }

    private fun requestOtp(phone: String): JsonObject {
        if (!Regex("09\\d{9}").matches(phone)) throw Failure(400, "شماره موبایل معتبر نیست")
        val code = (100000 + random.nextInt(900000)).toString()
        otps[phone] = code to now() + OTP_TTL_SEC
        return obj(
            "ok" to true,
            "phone" to phone,
            "expiresInSec" to OTP_TTL_SEC,
            "smsSent" to false,
            "sandboxFallback" to true,
            "testOtpHint" to code,
        )
    }

    private fun verifyOtp(phone: String, code: String, callerIp: String): JsonObject {
        val (expected, expiresAt) = otps[phone] ?: throw Failure(400, "ابتدا کد تایید را درخواست کنید")
        if (expiresAt < now()) throw Failure(400, "کد تایید منقضی شده است؛ دوباره درخواست کنید")
        if (code != expected) throw Failure(400, "کد تایید نادرست است")
        otps.remove(phone)
        val isNewUser = phone !in users
        val user = users.getOrPut(phone) {
            User(nextId++, phone).also { activate(it, plan(TRIAL_PLAN_ID)!!, hours = 24) }
        }
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[token] = user
        return profile(user, callerIp) + obj("ok" to true, "isNewUser" to isNewUser, "token" to token)
    }

    private fun registerIp(user: User, ip: String, label: String?, callerIp: String): JsonObject {
        val subscription = user.subscription?.takeIf { it.expiresAt > now() }
            ?: throw Failure(403, "اشتراک فعالی ندارید؛ ابتدا یک پلن تهیه کنید")
        val octets = ip.split('.').map { it.toIntOrNull() }
        if (octets.size != 4 || octets.any { it == null || it !in 0..255 }) throw Failure(400, "آی‌پی معتبر نیست")
        val cleanLabel = label?.trim().orEmpty().ifEmpty { "دستگاه من" }
        val existing = user.ips.firstOrNull { it.ip == ip }
        if (existing != null) {
            existing.label = cleanLabel
            existing.updatedAt = now()
        } else {
            if (user.ips.size >= subscription.maxIps) {
                throw Failure(409, "سقف ${subscription.maxIps} آی‌پی اشتراک پر است؛ ابتدا یکی را حذف کنید")
            }
            user.ips += RegisteredIp(nextId++, ip, cleanLabel, now())
        }
        return profile(user, callerIp) + obj("ok" to true, "registeredIp" to ip)
    }

    private fun redeemTrial(user: User, rawCode: String, callerIp: String): JsonObject {
        if (paymentMethods().bool("trialCouponsEnabled") != true) throw Failure(403, "کد هدیه فعال نیست")
        val code = rawCode.trim().uppercase()
        val hours = (config["trialCoupons"]?.jsonObject?.get(code) as? JsonPrimitive)?.intOrNull
            ?: throw Failure(400, "کد هدیه نامعتبر است")
        if (!user.redeemedTrialCodes.add(code)) throw Failure(409, "این کد هدیه قبلاً استفاده شده است")
        val active = user.subscription?.takeIf { it.expiresAt > now() }
        if (active != null) {
            user.subscription = active.copy(expiresAt = active.expiresAt + hours * 3600L)
        } else {
            activate(user, plan(TRIAL_PLAN_ID)!!, hours.toLong())
        }
        return profile(user, callerIp) + obj(
            "ok" to true,
            "hoursGranted" to hours,
            "couponCode" to code,
            "messageFa" to "$hours ساعت اشتراک هدیه فعال شد",
        )
    }

    private fun purchase(user: User, body: JsonObject, base: String, callerIp: String): JsonObject {
        val plan = plan(body.str("planId")) ?: throw Failure(404, "پلن یافت نشد")
        if (plan.int("priceToman") <= 0) throw Failure(400, "این پلن قابل خرید نیست")
        val couponCode = body.str("couponCode")?.trim()?.ifEmpty { null }
        val amount = if (couponCode == null) {
            plan.int("priceToman")
        } else {
            couponQuote(couponCode, plan)?.int("payableAmountToman") ?: throw Failure(400, "کد تخفیف نامعتبر است")
        }
        val methods = paymentMethods()
        val gateway = body.str("gateway").orEmpty()
        val external = methods.bool("externalPaymentEnabled") == true
        val trackId = "SV${nextId}${1000 + random.nextInt(9000)}"
        val (status, extra) = when {
            gateway == "card_to_card" && external -> {
                if (body.str("receiptInfo").isNullOrBlank()) throw Failure(400, "کد پیگیری واریز را وارد کنید")
                "waiting_approval" to obj("waitingApproval" to true, "messageFa" to "رسید ثبت شد؛ پس از تایید، اشتراک فعال می‌شود")
            }
            (gateway == "zarinpal" || gateway == "zibal") && external && methods.bool("${gateway}Enabled") == true ->
                "pending" to obj("redirectUrl" to "$base/pay/$gateway/$trackId", "messageFa" to "در حال انتقال به درگاه پرداخت")
            gateway == "wallet" -> {
                if (user.walletBalanceToman < amount) throw Failure(402, "موجودی کیف پول کافی نیست")
                user.walletBalanceToman -= amount
                "paid" to obj("instantPaid" to true, "messageFa" to "پرداخت از کیف پول انجام و اشتراک فعال شد")
            }
            gateway == "instant_demo" && methods.bool("instantDemo") == true ->
                "paid" to obj("instantPaid" to true, "messageFa" to "اشتراک آزمایشی فوری فعال شد")
            else -> throw Failure(400, "این روش پرداخت در دسترس نیست")
        }
        user.orders += Order(nextId++, plan.str("id")!!, amount, gateway, trackId, status, now())
        if (status == "paid") activate(user, plan, plan.int("durationDays") * 24L)
        return profile(user, callerIp) + obj("ok" to true, "trackId" to trackId) + extra
    }

    private fun couponQuote(code: String, plan: JsonObject): JsonObject? {
        val coupon = config["coupons"]?.jsonObject?.get(code.uppercase())?.jsonObject ?: return null
        val price = plan.int("priceToman")
        if (price <= 0) return null
        val percent = coupon.int("percent")
        val discount = price * percent / 100
        return obj(
            "valid" to true,
            "code" to code.uppercase(),
            "titleFa" to coupon.str("titleFa"),
            "discountPercent" to percent,
            "discountAmountToman" to discount,
            "payableAmountToman" to price - discount,
        )
    }

    /** Starts the plan now, after any time left on the current subscription. */
    private fun activate(user: User, plan: JsonObject, hours: Long) {
        val now = now()
        val from = user.subscription?.expiresAt?.coerceAtLeast(now) ?: now
        user.subscription = Subscription(plan.str("id")!!, plan.str("nameFa").orEmpty(), plan.int("maxIps", 1), now, from + hours * 3600)
    }

    private fun profile(user: User, callerIp: String): JsonObject {
        val address = InetAddress.getByName(callerIp)
        val isPublic = !(address.isLoopbackAddress || address.isSiteLocalAddress || address.isLinkLocalAddress || address.isAnyLocalAddress)
        return obj(
            "user" to obj(
                "id" to user.id,
                "phone" to user.phone,
                "referralCode" to "SV${user.id}",
                "walletBalanceToman" to user.walletBalanceToman,
            ),
            "subscription" to user.subscription?.toJson(),
            "currentIp" to callerIp,
            "isPublicIp" to isPublic,
            "isCurrentIpRegistered" to user.ips.any { it.ip == callerIp },
            "registeredIps" to user.ips.map { obj("id" to it.id, "ip" to it.ip, "label" to it.label, "updated_at" to it.updatedAt) },
            "orders" to user.orders.reversed().map {
                obj(
                    "id" to it.id,
                    "plan_id" to it.planId,
                    "amount_toman" to it.amount,
                    "gateway" to it.gateway,
                    "track_id" to it.trackId,
                    "status" to it.status,
                    "created_at" to it.createdAt,
                )
            },
            "dnsServers" to dnsServers(),
        )
    }

    private fun Subscription.toJson(): JsonObject {
        val secondsLeft = (expiresAt - now()).coerceAtLeast(0)
        val hoursLeft = ((secondsLeft + 3599) / 3600).toInt()
        return obj(
            "planId" to planId,
            "planNameFa" to planNameFa,
            "status" to if (secondsLeft > 0) "active" else "expired",
            "maxIps" to maxIps,
            "unlimitedTraffic" to true,
            "startsAt" to startsAt,
            "expiresAt" to expiresAt,
            "remainingHours" to hoursLeft,
            "remainingDays" to (hoursLeft + 23) / 24,
        )
    }

    private fun Ticket.toJson() = obj(
        "id" to id,
        "subject" to subject,
        "department" to department,
        "status" to status,
        "created_at" to createdAt,
        "messages" to messages.map { obj("id" to it.id, "is_staff" to false, "body" to it.body, "created_at" to it.createdAt) },
    )

    private fun DomainRequest.toJson() = obj("id" to id, "domain_or_game" to domainOrGame, "status" to "pending")

    /** The DNS endpoints and nodes are the hosts the settings name on this machine. */
    private fun dnsServers() = obj(
        "primaryIpv4" to System.getProperty("selvora.primaryDnsIp", "127.0.0.1"),
        "secondaryIpv4" to System.getProperty("selvora.secondaryDnsIp", "127.0.0.2"),
        "dohUrl" to System.getProperty("selvora.dohUrl", "http://127.0.0.1:18480/dns-query"),
        "dotHost" to "localhost",
        "turkeyRelayIp" to System.getProperty("selvora.turkeyNodeIp", "127.0.0.1"),
    )

    /** Each node's health is a TCP connect to its DNS port, timed. */
    private fun nodes() = listOf(
        Triple("Istanbul-1", "TR", System.getProperty("selvora.turkeyNodeIp", "127.0.0.1")),
        Triple("Tehran-1", "IR", System.getProperty("selvora.primaryDnsIp", "127.0.0.1")),
    ).mapIndexed { index, (name, countryCode, address) ->
        val latencyMs = try {
            Socket().use { socket ->
                val start = System.nanoTime()
                socket.connect(InetSocketAddress(address, 53), 300)
                (System.nanoTime() - start) / 1_000_000.0
            }
        } catch (_: Exception) {
            null
        }
        obj(
            "id" to index + 1,
            "name" to name,
            "addr" to address,
            "cc" to countryCode,
            "status" to if (latencyMs != null) "ok" else "down",
            "latencyMs" to (latencyMs ?: 0.0),
            "openConns" to sessions.size,
            "synced" to (latencyMs != null),
        )
    }

    private fun plan(id: String?): JsonObject? =
        config["plans"]?.jsonArray?.map { it.jsonObject }?.firstOrNull { it.str("id") == id }

    private fun paymentMethods(): JsonObject = config["paymentMethods"]?.jsonObject ?: JsonObject(emptyMap())

    private fun now(): Long = System.currentTimeMillis() / 1000

    private fun isoNow(): String = Instant.ofEpochSecond(now()).toString()

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.int(key: String, default: Int = 0): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: default

    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

    private operator fun JsonObject.plus(other: JsonObject): JsonObject = JsonObject(toMap() + other)

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (key, value) -> key to json(value) })

    private fun json(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is List<*> -> JsonArray(value.map(::json))
        else -> error("no JSON form for $value")
    }
}

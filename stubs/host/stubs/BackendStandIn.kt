// Stand-in for the app's backend (https://back.service.example), which can't be had here: a small
// HTTP server on 127.0.0.1 that does the work of each endpoint Remote calls, with its accounts,
// subscriptions, WeChat orders, app catalogue and line settings kept in memory; the catalogue's icons
// are plain one-colour placeholder PNGs. Result 1 refuses, with Message and Action; 0 is done.
// Purchase checks stay in force: Play signatures are always refused, and a WeChat order stays unpaid
// until markPaid (a test's own call) pays it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.imageio.ImageIO

class BackendStandIn(
    /** The line server every account is sent to. */
    var lineHost: String = "127.0.0.1",
    var linePort: Int = 0,
) : AutoCloseable {
    class Account(val uid: String, val token: String) {
        var subType = 0
        var subEndTime = "0001-01-01T00:00:00Z"
        var subProductID = ""
        var ip = ""
    }

    class Order(val outTradeNo: String, val uid: String, val productID: String) {
        var paid = false
    }

    /** Plans: product id to (sub type, days). */
    private val products = mapOf(
        "android_xwgback_7day" to (1 to 7L),
        "android_xwgback_month" to (2 to 30L),
        "android_xwgback_quarter" to (3 to 90L),
        "android_xwgback_year" to (4 to 365L),
    )
    val accounts = LinkedHashMap<String, Account>()
    val orders = LinkedHashMap<String, Order>()
    val subscriptions = mutableListOf<JsonObject>()
    val requests = mutableListOf<String>()
    /** The app catalogue: package to (name, icon name); each icon is served at <url>/icons/<name>.png. */
    val apps = linkedMapOf(
        "com.tencent.qqlive" to Pair("腾讯视频", "qqlive"),
        "com.mgtv.android" to Pair("芒果TV", "mgtv"),
    )
    /** The icons' placeholder art: icon name to its one solid colour (RGB). */
    private val iconColours = mapOf("qqlive" to 0x2E9E44, "mgtv" to 0x7B1FA2)
    var subnetMask = "255.255.255.0"
    var dns = "10.89.0.1"
    var firebaseEnable = 0
    private var nextHost = 2

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("/u/config") { r ->
            ok().apply {
                put("ShowFirstInstall", 0); put("FirstInstallTitle", ""); put("FirstInstallMsg", "")
                put("FirebaseEnable", firebaseEnable)
            }
        }
        route("/u/login2") { r ->
            (signIn(r.s("UID"), r.s("Token"))?.let { ok().act().withSub(it).withLine(it) }
                ?: badToken().act().withEmptySub()).apply { if ("Data" !in fields) put("Data", JsonObject(emptyMap())) }
        }
        route("/u/login") { r -> (if (signIn(r.s("UID"), r.s("Token")) != null) ok() else badToken()).act() }
        route("/u/profile") { r -> known(r)?.let { ok().act().withSub(it) } ?: badToken().act().withEmptySub() }
        route("/u/apps") { r ->
            ok().apply {
                put("Apps", JsonObject(apps.mapValues { (_, v) -> JsonObject(mapOf("Name" to JsonPrimitive(v.first), "Url" to JsonPrimitive("$url/icons/${v.second}.png"))) }))
            }
        }
        route("/u/linereq") { r ->
            known(r)?.let { it.ip = newIp(); ok().act().withLine(it) } ?: badToken().act().apply { put("Data", JsonObject(emptyMap())) }
        }
        route("/u/subscribe") { r ->
            if (known(r) == null) badToken() else { subscriptions += r; ok() }
        }
        route("/p/playverifysig") { _ -> refuse("签名验证失败") }
        route("/u/wxauth") { r ->
            // The code names the WeChat account it signs in; device accounts can't sign in this way.
            val code = r.s("Code")
            if (code.isBlank() || code.startsWith("free_")) {
                refuse("微信授权失败").act().apply { put("UID", ""); put("Token", ""); put("Data", JsonObject(emptyMap())) }
            } else {
                val account = accounts.getOrPut(code) { Account(code, UUID.randomUUID().toString()) }
                ok().act().apply { put("UID", account.uid); put("Token", account.token); put("Data", JsonObject(emptyMap())) }
            }
        }
        route("/p/wxprepay") { r ->
            val account = known(r)
            val productID = r.s("ProductID")
            if (account == null || productID !in products) {
                refuse(if (account == null) "请重新登录" else "没有这个套餐")
            } else {
                val order = Order(UUID.randomUUID().toString().replace("-", ""), account.uid, productID)
                orders[order.outTradeNo] = order
                val fields = linkedMapOf(
                    "AppID" to "wx_standin_app", "PartnerId" to "1900000109", "PrepayId" to "wx${order.outTradeNo}",
                    "Package" to "Sign=WXPay", "NonceStr" to UUID.randomUUID().toString().take(16),
                    "TimeStamp" to (System.currentTimeMillis() / 1000).toString(),
                )
                val sign = MessageDigest.getInstance("MD5").digest(fields.entries.sortedBy { it.key }
                    .joinToString("&") { "${it.key}=${it.value}" }.toByteArray()).joinToString("") { "%02X".format(it) }
                ok().act().apply {
                    fields.forEach { (k, v) -> put(k, v) }
                    put("Sign", sign); put("OutTradeNo", order.outTradeNo)
                }
            }
        }
        route("/p/wxpostpay") { r ->
            val account = known(r)
            val order = orders[r.s("OutTradeNo")]
            when {
                account == null || order == null || order.uid != account.uid -> refuse("没有这个订单").act().withEmptySub()
                !order.paid -> refuse("支付未完成").act("RETRY").withEmptySub()
                else -> ok().act().withSub(account)
            }
        }
        server.createContext("/icons/") { ex: HttpExchange ->
            val colour = iconColours[ex.requestURI.path.removePrefix("/icons/").removeSuffix(".png")]
            if (colour == null) ex.sendResponseHeaders(404, -1) else {
                val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, 48, 48, IntArray(48 * 48) { colour }, 0, 48)
                val out = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
                ex.responseHeaders.add("Content-Type", "image/png")
                ex.sendResponseHeaders(200, out.size.toLong())
                ex.responseBody.use { it.write(out) }
            }
            ex.close()
        }
        server.start()
    }

    /** WeChat's pay notice for an order, which starts its plan: only a test's own call pays one. */
    fun markPaid(outTradeNo: String) = synchronized(this) {
        val order = orders.getValue(outTradeNo)
        val account = accounts.getValue(order.uid)
        val (type, days) = products.getValue(order.productID)
        order.paid = true
        account.subType = type
        account.subProductID = order.productID
        account.subEndTime = OffsetDateTime.now(ZoneOffset.UTC).plusDays(days).truncatedTo(ChronoUnit.SECONDS).toString()
    }

    override fun close() = server.stop(0)

    // A known uid signs in with its own token; an unknown one is registered with the token it brings.
    private fun signIn(uid: String, token: String): Account? {
        val account = accounts.getOrPut(uid) { Account(uid, token).also { it.ip = newIp() } }
        return if (account.token == token) account else null
    }

    private fun known(r: JsonObject): Account? = accounts[r.s("UID")]?.takeIf { it.token == r.s("Token") }

    private fun newIp() = "10.89.0.${nextHost++}"

    private fun JsonObject.s(key: String) = this[key]?.jsonPrimitive?.content ?: ""

    private fun ok() = Reply(0, "")
    private fun refuse(message: String) = Reply(1, message)
    private fun badToken() = refuse("账号或令牌错误，请重新登录")

    inner class Reply(result: Int, message: String) {
        // Only the keys the answer's class has: the app reads them strictly.
        val fields = linkedMapOf<String, JsonElement>("Result" to JsonPrimitive(result), "Message" to JsonPrimitive(message))
        fun act(action: String = "") = apply { put("Action", action) }
        fun put(key: String, value: Any) { fields[key] = value as? JsonElement ?: if (value is Number) JsonPrimitive(value) else JsonPrimitive(value.toString()) }
        fun withSub(a: Account) = apply { put("SubType", a.subType); put("SubEndTime", a.subEndTime); put("SubProductID", a.subProductID) }
        fun withEmptySub() = apply { put("SubType", 0); put("SubEndTime", ""); put("SubProductID", "") }
        fun withLine(a: Account) = apply {
            put("Data", buildJsonObject {
                put("server", lineHost); put("port", linePort.toString()); put("ip", a.ip)
                put("subnet", subnetMask); put("dns", dns)
            })
        }
    }

    private fun route(path: String, handler: (JsonObject) -> Reply) {
        server.createContext(path) { ex: HttpExchange ->
            val body = ex.requestBody.readBytes().decodeToString()
            synchronized(this) { requests += path }
            val reply = synchronized(this) { handler(Json.parseToJsonElement(body).jsonObject) }
            val out = JsonObject(reply.fields).toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
    }
}

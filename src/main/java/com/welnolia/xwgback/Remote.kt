/*
 * Sends the app's backend calls as JSON POSTs through one Ktor client, built in init with JSON
 * serialization, Logcat logging, a response observer and a JSON content type on every request.
 * Each suspend method posts its request object to a path under domain and returns the decoded
 * response, or null when no client is held. config, login, login2 and profile let failures reach
 * the caller. The other seven catch any Exception, log an analytics event named after the response
 * type, and return null.
 */
package com.welnolia.xwgback

import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.features.DefaultRequest
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.Logging
import io.ktor.client.features.observer.ResponseObserver
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType

private const val TIME_OUT = 5000

class Remote(als: FirebaseAnalytics) {
    // The system property xwgback.domain points the app at another backend, as runs and tests here do.
    private var domain = System.getProperty("xwgback.domain", "https://back.service.example")
    /**
     * Receives the failure events that the catching methods report.
     */
    var analytics = als
    private var httpClient : HttpClient? = null
    init {
        // Features are installed once here, and every method below shares this client and its
        // settings.
        httpClient = HttpClient(Android) {
            install(JsonFeature) {
                jsonConfig(this)
            }
            install(Logging) {
                // Passes the Remote instance so that log lines can take its class name as their
                // tag.
                loggingConfig(this@Remote,this)
            }
            install(ResponseObserver) {
                responseObserverConfig()
            }
            install(DefaultRequest) {
                defaultRequestConfig()
            }
        }
    }

    // 获取配置
    suspend fun config(req: Config_Req): Config_Res? {
        // Returns null without sending anything when no client is held.
        val client = httpClient ?: return null
        // This call is outside any try, so network and decoding failures in config, login, login2
        // and profile are thrown to the caller.
        return client.post<Config_Res> {
            url("$domain/u/config")
            // req becomes the JSON body through the installed serializer.
            body = req
        }
    }

    //登录注册
    suspend fun login(req :Login_Req):Login_Res? {
        val client = httpClient ?: return null
        return client.post<Login_Res> {
            url("$domain/u/login")
            body = req
        }
    }

    // 登录
    suspend fun login2(req:Login2_Req): Login2_Res? {
        val client = httpClient ?: return null
        return client.post<Login2_Res> {
            url("$domain/u/login2")
            body = req
        }
    }

    // 个人主页加载信息
    suspend fun profile(req:Profile_Req): Profile_Res? {
        val client = httpClient ?: return null
        return client.post<Profile_Res> {
            url("$domain/u/profile")
            body = req
        }
    }

    // 获取app记录，失败时上报并返回null
    suspend fun apps(req: Apps_Req): Apps_Res? {
        try {
            // The client lookup is inside the try, so a missing client and a failed call both end
            // in null.
            val client = httpClient ?: return null
            return client.post<Apps_Res> {
                url("$domain/u/apps")
                body = req
            }
        }
        catch (e:Exception){
            // The event carries the exception's localized message, or its toString when that
            // message is null.
            analytics?.logEvent("remote_Apps_Res"){
                param("message",e.localizedMessage ?: e.toString())
            }
            return null
        }
    }

    // 获取线路
    suspend fun line(req:Line_Req):Line_Res? {
        try {
            val client = httpClient ?: return null
            return client.post<Line_Res> {
                // The path is linereq, not the method's name.
                url("$domain/u/linereq")
                body = req
            }
        }
        catch (e:Exception){
            analytics?.logEvent("remote_Line_Res"){
                param("message",e.localizedMessage ?: e.toString())
            }
            return null
        }
    }

    // 订阅线路，
    suspend fun sub(req:Sub_Req):Sub_Res? {
        try {
            val client = httpClient ?: return null
            return client.post<Sub_Res> {
                url("$domain/u/subscribe")
                body = req
            }
        }
        catch (e:Exception){
            analytics?.logEvent("remote_Sub_Res"){
                param("message",e.localizedMessage ?: e.toString())
            }
            return null
        }
    }

    // 验证签名，
    suspend fun verifysig(req:VerifySig_Req):VerifySig_Res? {
        try {
            val client = httpClient ?: return null
            return client.post<VerifySig_Res> {
                url("$domain/p/playverifysig")
                // verifysig, wxprepay and wxpostpay post under /p/, while the other calls use /u/.
                body = req
            }
        }
        catch (e:Exception){
            analytics?.logEvent("remote_VerifySig_Res"){
                param("message",e.localizedMessage ?: e.toString())
            }
        }

        // Reached only after a caught exception, because both other outcomes return inside the
        // try.
        return null
    }

    // 微信登录
    suspend fun wxauth(req:WxAuth_Req):WxAuth_Res? {
        try {
            val client = httpClient ?: return null
            return client.post<WxAuth_Res> {
                url("$domain/u/wxauth")
                body = req
            }
        }
        catch (e:Exception){
            analytics?.logEvent("remote_WxAuth_Res"){
                param("message",e.localizedMessage ?: e.toString())
            }
            return null
        }
    }

    // 微信支付预下单
    suspend fun wxprepay(req:WxPrePay_Req):WxPrePay_Res? {
        try {
            val client = httpClient ?: return null
            return client.post<WxPrePay_Res> {
                url("$domain/p/wxprepay")
                body = req
            }
        }
        catch (e:Exception){
            analytics?.logEvent("remote_WxPrePay_Res"){
                param("message",e.localizedMessage ?: e.toString())
            }
            return null
        }

    }

    // 微信支付后请求
    suspend fun wxpostpay(req:WxPostPay_Req):WxPostPay_Res? {
        try {
            val client = httpClient ?: return null
            return client.post<WxPostPay_Res> {
                url("$domain/p/wxpostpay")
                body = req
            }
        }
        catch (e:Exception){
            analytics?.logEvent("remote_WxPostPay_Res"){
                param("message",e.localizedMessage ?: e.toString())
            }
            return null
        }
    }

}

// Request and response bodies are JSON, written and read by the kotlinx serializer.
private fun jsonConfig(config: JsonFeature.Config) {
    // Request and response types must be @Serializable classes, such as Profile_Req, for this
    // serializer to handle them.
    config.serializer = KotlinxSerializer()
}

private fun loggingConfig(remote: Remote, config: Logging.Config) {
    // Ktor's log lines go to Logcat at debug level, tagged with the Remote class's simple name.
    config.logger = object : Logger {
        override fun log(message: String) {
            Log.d(remote.javaClass.simpleName, message)
        }
    }
    // INFO limits logging to request and response summary lines, without headers or bodies.
    config.level = LogLevel.INFO
}

private fun ResponseObserver.Config.responseObserverConfig() {
    // Logs each response's status code and request URL, for example 200 followed by the full
    // /u/login address.
    onResponse { response ->
        Log.d("Remote", "${response.status.value} ${response.call.request.url}")
    }
}

// Every request posts a JSON body.
private fun HttpRequestBuilder.defaultRequestConfig() {
    contentType(ContentType.Application.Json)
}

package com.welnolia.xwgback

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.provider.FirebaseInitProvider
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.BackendStandIn
import stubs.LineServerStandIn
import stubs.TunStandIn
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The host's part in a run here: the backend and line-server stand-ins with Remote pointed at the
 * backend, the device's id, the providers the manifest declares and the started VPN service
 * (Robolectric starts neither), and no app state left from an earlier test in the same sandbox.
 */
class AppHost : ExternalResource() {
    lateinit var backend: BackendStandIn
    lateinit var lineServer: LineServerStandIn
    private var service: ServiceController<xwgbackvpn>? = null
    private var startId = 0
    val context: Application get() = ApplicationProvider.getApplicationContext()
    val did = "a1b2c3d4e5f60718"

    override fun before() {
        backend = BackendStandIn()
        lineServer = LineServerStandIn(backend)
        backend.linePort = lineServer.port
        System.setProperty("xwgback.domain", backend.url)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, did)
        XwgDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // The view-model factory keeps the first test's Application (a process has only one).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
        FirebaseAuth.getInstance().signOut()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.welnolia.xwgback.firebaseinitprovider")
    }

    override fun after() {
        service?.withIntent(Intent().putExtra("CMD", "STOP"))?.startCommand(0, ++startId)
        Thread.sleep(300)
        TunStandIn.tunnel?.close()
        TunStandIn.tunnel = null
        TunStandIn.lastBuilder = null
        lineServer.close()
        backend.close()
    }

    /** The system's part: hands each intent the app started to its one VPN service instance. */
    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(context).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(xwgbackvpn::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Starts the app as the launcher does. */
    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

    fun viewModel(scenario: ActivityScenario<MainActivity>): MainViewModel {
        lateinit var vm: MainViewModel
        scenario.onActivity { vm = it.vm }
        return vm
    }

    /**
     * WeChat's part, which isn't installed here: takes the requests the app sends it, in place of
     * the SDK's link to the WeChat app.
     */
    fun weChat(scenario: ActivityScenario<MainActivity>): List<BaseReq> {
        val sent = CopyOnWriteArrayList<BaseReq>()
        val api = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            when {
                method.name == "sendReq" -> sent.add(args[0] as BaseReq)
                method.returnType == Boolean::class.javaPrimitiveType -> true
                method.returnType == Int::class.javaPrimitiveType -> 0
                else -> null
            }
        }
        scenario.onActivity { MainActivity::class.java.getDeclaredField("wxapi").apply { isAccessible = true }.set(it, api) }
        return sent
    }

    /** WeChat answers through the app's entry activity, as its SDK hands the answer over. */
    fun answerFromWeChat(entry: Class<out Activity>, resp: BaseResp) {
        (Robolectric.buildActivity(entry, Intent()).setup().get() as IWXAPIEventHandler).onResp(resp)
    }

    /**
     * Answers the activity the app started for a result (VPN consent, Google sign-in) with
     * RESULT_OK and data, once it has been started.
     */
    fun answerForResult(compose: ComposeTestRule, scenario: ActivityScenario<MainActivity>, data: Intent?) {
        compose.idleUntil {
            var asked = false
            scenario.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }
            asked
        }
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, data)
        }
    }

    /** Logs in as the WeChat login does (login2 with the account's uid and token), then taps the logo. */
    fun openUserScreen(compose: ComposeTestRule, scenario: ActivityScenario<MainActivity>, uid: String, token: String): MainViewModel {
        val vm = viewModel(scenario)
        vm.login2(uid, token)
        compose.waitUntil(10_000) { vm.islogin.value }
        compose.tapLogo()
        return vm
    }

    /** What the app saved, read off the main thread as Room asks. */
    fun properties(): Map<String, String> =
        offMain { XwgDatabase.getDatabase(context).propertyDao().getAll().associate { it.key to it.value } }

    fun savedApps(): List<DB_App> = offMain { XwgDatabase.getDatabase(context).appDao().getAll() }

    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().let { ex ->
        try { ex.submit(block).get() } finally { ex.shutdown() }
    }
}

/** Waits for condition, running what the app posted to the main thread meanwhile. */
fun ComposeTestRule.idleUntil(condition: () -> Boolean) =
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/** The home screen's logo: the login screen, or the user screen when logged in. */
fun ComposeTestRule.tapLogo() {
    onAllNodes(hasClickAction())[0].performClick()
}

package com.welnolia.xwgback

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.BackendStandIn
import stubs.LineServerStandIn
import stubs.TunStandIn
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

    /** What the app saved, read off the main thread as Room asks. */
    fun properties(): Map<String, String> =
        offMain { XwgDatabase.getDatabase(context).propertyDao().getAll().associate { it.key to it.value } }

    fun savedApps(): List<DB_App> = offMain { XwgDatabase.getDatabase(context).appDao().getAll() }

    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().let { ex ->
        try { ex.submit(block).get() } finally { ex.shutdown() }
    }
}

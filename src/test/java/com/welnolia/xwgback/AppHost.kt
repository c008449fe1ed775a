package com.welnolia.xwgback

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.rules.ExternalResource
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import stubs.BackendStandIn

/**
 * The host's part in a run here: the backend stand-in with Remote pointed at it, the device's id,
 * the providers the manifest declares (Robolectric starts none), and no app state left from an
 * earlier test in the same sandbox.
 */
class AppHost : ExternalResource() {
    lateinit var backend: BackendStandIn
    val context: Application get() = ApplicationProvider.getApplicationContext()
    val did = "a1b2c3d4e5f60718"

    override fun before() {
        backend = BackendStandIn()
        System.setProperty("xwgback.domain", backend.url)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, did)
        XwgDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
        FirebaseAuth.getInstance().signOut()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.welnolia.xwgback.firebaseinitprovider")
    }

    override fun after() {
        backend.close()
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

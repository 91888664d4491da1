package com.torrania.crm

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.torrania.crm.api.ApiClient
import com.torrania.crm.api.LoginRequest
import com.torrania.crm.stubs.StandInBackend
import com.torrania.crm.utils.PrefsHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A fresh stand-in backend for each test, with the app pointed at it. */
abstract class BackendTest {

    lateinit var backend: StandInBackend
    val ctx: Application get() = RuntimeEnvironment.getApplication()

    @Before fun startBackend() {
        backend = StandInBackend()
        System.setProperty(ApiClient.ORIGIN_PROPERTY, backend.origin)
    }

    @After fun stopBackend() {
        backend.close()
        System.clearProperty(ApiClient.ORIGIN_PROPERTY)
    }

    /** Signs in through the real login call and stores the session as LoginActivity does. */
    fun signIn() {
        backend.users += StandInBackend.User(7, "asha@example.com", "Asha", "s3cret")
        val r = runBlocking { ApiClient.service.login(LoginRequest("asha@example.com", "s3cret")) }
        PrefsHelper.saveLogin(ctx, r.token!!, r.userId!!)
    }

    /** Runs the main looper until [cond] holds (network replies come back on other threads). */
    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The views of [type] under [root], depth first (for screens built in code, without ids). */
    fun <T : View> views(root: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(root) }?.cast(root)) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())
}

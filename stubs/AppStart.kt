/*
 * THE START: launches the app's launcher screen, MainActivity, in its host here (Robolectric)
 * against the stand-in backend, follows the screens it hands on to, and prints what the screen
 * in front shows. Run: mvn -q test -Dtest=AppStart
 */
package com.torrania.crm.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torrania.crm.MainActivity
import com.torrania.crm.api.ApiClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        StandInBackend().use { backend ->
            System.setProperty(ApiClient.ORIGIN_PROPERTY, backend.origin)
            var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                val next = shadowOf(activity).nextStartedActivity ?: break
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(next.component!!.className) as Class<out Activity>
                activity = Robolectric.buildActivity(screen, next).setup().get()
            }
            println("== ${activity.javaClass.simpleName}")
            printTexts(activity.window.decorView)
        }
    }

    private fun printTexts(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}

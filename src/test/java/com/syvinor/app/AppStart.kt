/*
 * Finds the package's launcher intent, builds its activity through Robolectric's full create,
 * start and resume setup, and walks the window's view tree depth first, printing each shown
 * TextView with its class name.
 */
package com.syvinor.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start, not a test: launches the app's launcher activity in Robolectric, its host, and prints the main screen. */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    private fun show(view: View) {
        // Empty text prints the hint in parentheses instead, so an empty EditText still shows
        // which field it is.
        if (view is TextView && view.isShown) println("${view.javaClass.simpleName}: ${view.text.ifEmpty { "(${view.hint})" }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        show(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get().window.decorView)
    }
}

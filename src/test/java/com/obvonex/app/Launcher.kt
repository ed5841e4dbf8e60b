package com.obvonex.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity in Robolectric, its host, and prints what the screen shows.
 * `mvn test -Dtest=Launcher` runs it; the normal test run leaves it out (its name is no *Test).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (view in views(activity)) println("[${view.javaClass.simpleName}] ${view.text.ifEmpty { view.hint ?: "" }}")
    }
}

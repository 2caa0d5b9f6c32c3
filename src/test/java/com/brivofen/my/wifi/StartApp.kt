/*
 * Runs under AppTestRunner with native graphics, so savePng draws real pixels. It reuses
 * Screens.startToMain and prints each screen's visible texts and the path of its saved PNG.
 */
package com.brivofen.my.wifi

import org.junit.Test
import org.junit.runner.RunWith
import com.brivofen.my.wifi.AppTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric as Android's launcher does (mvn -q test -Dtest=StartApp):
 * the splash, then MainActivity. Prints the texts on each screen and saves a PNG of each under
 * target/screens/. It asserts nothing; it is no test.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val (splash, main) = Screens.startToMain()
        // The names become the PNG file names, splash.png and main.png.
        for ((name, activity) in listOf("splash" to splash.get(), "main" to main.get())) {
            println("== $name: ${activity.javaClass.name}")
            Screens.texts(activity.window.decorView).forEach { println("  $it") }
            println("  saved ${Screens.savePng(activity, name).absolutePath}")
        }
    }
}

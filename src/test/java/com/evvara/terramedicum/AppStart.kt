package com.evvara.terramedicum

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start under Robolectric, its host here (README: "Start"). Not one of the tests:
 * the build runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val run = AppRun { println(it) }
        println("server: ${AppRun.url}")
        run.launch()
        val png = File("target/start.png")
        run.savePng(png)
        println("screen: ${png.absolutePath}")
    }
}

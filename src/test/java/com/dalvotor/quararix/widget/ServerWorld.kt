/*
 * Base class for the widget tests. Each test gets a launcher, a temporary data directory served by
 * AppServer, and a JS side whose WidgetModule is initialised against that server before the test
 * runs. Helpers write records and PNGs into the directory, and watch binds a widget to a quararix
 * and waits until it is drawn. tearDown releases the module, the JS side and the server, then
 * deletes the files.
 */
package com.dalvotor.quararix.widget

import android.graphics.Bitmap
import android.graphics.Color
import com.dalvotor.quararix.R
import com.dalvotor.quararix.stubs.AppServer
import com.dalvotor.quararix.stubs.JsSide
import com.facebook.react.bridge.NativeModule
import com.quararix.QuararixPackage
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before

/** The app's server stand-in, the JS side that configured the widget, and the launcher. */
abstract class ServerWorld {
    val launcher = Launcher()
    val data: File = Files.createTempDirectory("app-server").toFile()
    /**
     * Port 0 lets the server choose a free port; the tests then reach it through server.url.
     */
    val server = AppServer(0, TOKEN, data)
    lateinit var js: JsSide
    lateinit var modules: List<NativeModule>
    lateinit var module: WidgetModule
    /**
     * The store in which widget ids map to quararix ids and mugshot choices are kept. It is
     * fetched fresh on every read.
     */
    val prefs get() = launcher.app.getSharedPreferences("QuararixWidgetData", 0)

    @Before
    fun configure() {
        js = JsSide(launcher.app)
        modules = QuararixPackage().createNativeModules(js.reactContext)
        module = modules.filterIsInstance<WidgetModule>().single()
        // The trailing arguments are "test", "3" and the mugshot base URL; the 3 matches the
        // version the tests pass to Mugshots.
        module.init(server.url, TOKEN, "test", "3", "${server.url}/mugshots")
    }

    @After
    fun tearDown() {
        // The module is invalidated before the JS side closes, and the server stops before its
        // files are deleted.
        module.invalidate()
        js.close()
        server.close()
        data.deleteRecursively()
    }

    /**
     * Paths are relative to the data directory, and missing parent directories are created first.
     */
    fun store(path: String, bytes: ByteArray) = File(data, path).apply { parentFile.mkdirs() }.writeBytes(bytes)

    fun record(id: String, json: String) = store("quararix/$id.json", json.toByteArray())

    /**
     * Returns a solid single-colour PNG, 40x40 unless another size is given.
     */
    fun png(color: Int, width: Int = 40, height: Int = 40): ByteArray =
        java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()

    /** Adds a widget and, as the JS app does, makes it watch [quararixId]; returns once it shows widget_layout. */
    fun watch(quararixId: String, widthDp: Int = 200, heightDp: Int = 240): Int {
        val id = launcher.add(widthDp, heightDp)
        // The widget is bound before the id is set. waitFor's default 10 seconds bounds the wait,
        // and the assertion fails if the layout never switches.
        module.setActiveQuararixId(quararixId)
        assertTrue(launcher.waitFor { launcher.view(id)?.id == R.id.layout_widget })
        return id
    }

    companion object {
        const val TOKEN = "secret-token"
        const val MUGSHOT = Color.BLUE
        const val PHOTO = Color.GREEN

        /**
         * Builds a record with the given love and hunger, stage EVO02_K1 and one worn item with
         * timestamp 7. more is inserted before the closing brace, so it must begin with a comma.
         */
        fun json(id: String, love: Int, hunger: Int, more: String = "") = """{"id":"$id","loveLevel":$love,
            "hungerLevel":$hunger,"evolutionStageV2":"EVO02_K1","equippedWearableShopItemIds":{
            "quararix":["730ce5ec-8a09-47d8-b06a-d44a992eb5b8"],"pet":[],"quararixTimestamps":[7],
            "petTimestamps":[]}$more}"""
    }
}

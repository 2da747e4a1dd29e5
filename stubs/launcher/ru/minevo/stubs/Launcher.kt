/*
 * The host's part of starting the app: a launcher that runs Minevo under Robolectric (SDK 35, native graphics)
 * from its own start, the application and the launcher activity of the manifest, with the stand-ins registered
 * (the document provider over a local folder, the radio-browser replacement, SSDP on this machine). It leaves a
 * screenshot of the first screen and a dump of what that screen shows (the text of the Compose semantics tree)
 * in target/launcher/. Run it with `mvn -B test -Dtest=Launcher`; it is not one of the tests.
 */
package ru.minevo.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLooper
import ru.minevo.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {

    @Test
    fun launch() {
        val out = File("target/launcher").apply { mkdirs() }
        System.setProperty(LocalFolderDocumentsProvider.ROOT_PROPERTY, File(out, "documents").apply { mkdirs() }.path)
        System.setProperty("minevo.ssdp.address", "127.0.0.1:1900")
        RadioBrowserStub().use { radio ->
            System.setProperty("minevo.radio.servers", radio.baseUrls.joinToString(","))
            val app = RuntimeEnvironment.getApplication()
            ShadowContentResolver.registerProviderInternal(
                EXTERNAL_STORAGE, LocalFolderDocumentsProvider.attach(app, EXTERNAL_STORAGE),
            )
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Past the splash screen's minimum time, and the first frames composed.
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            File(out, "first-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            File(out, "first-screen.txt").writeText(
                composeRoots(root).joinToString("") { dump(it.semanticsOwner.unmergedRootSemanticsNode, "") },
            )
        }
    }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun dump(node: SemanticsNode, indent: String): String {
        val config = node.config
        val words = listOfNotNull(
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        )
        val line = if (words.isEmpty()) "" else indent + words.joinToString(" ") + "\n"
        return line + node.children.joinToString("") { dump(it, "$indent  ") }
    }

    private companion object {
        const val EXTERNAL_STORAGE = "com.android.externalstorage.documents"
    }
}

package ru.minevo.ui

import android.app.Activity
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.shadows.ShadowLooper

// Test helpers that read and tap the app's screens through their Compose semantics. A later test in one JVM
// gets frames only after resumeComposeFrames().

/** Runs the main looper, its clock kept up with the real one, until [condition]; fails after a minute. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) {
            "timed out: $what ${WindowManagerGlobal.getInstance().windowViews.lastOrNull()?.let(::semantics)?.map { it.labels() }}"
        }
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}

private fun semantics(view: View): List<SemanticsNode> = when (view) {
    is RootForTest -> {
        // Laid out first, as Compose's test rule does: nothing draws here, and a new screen is placed at layout.
        view.measureAndLayoutForTest()
        generateSequence(listOf(view.semanticsOwner.rootSemanticsNode)) { level ->
            level.flatMap { it.children }.ifEmpty { null }
        }.flatten().toList()
    }
    is ViewGroup -> (0 until view.childCount).flatMap { semantics(view.getChildAt(it)) }
    else -> emptyList()
}

/** The nodes of the topmost window: the activity's, or the dialog open over it. */
fun topNodes() = semantics(WindowManagerGlobal.getInstance().windowViews.last())

fun SemanticsNode.labels() =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

fun clickable(label: String) =
    topNodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && label in it.labels() }

/** Taps the first node of the topmost window labelled [label], once it shows. */
fun click(label: String) {
    waitUntil("\"$label\" to show") { clickable(label) != null }
    clickable(label)!!.config[SemanticsActions.OnClick].action!!.invoke()
}

/** Every node of the activity's merged Compose semantics trees. */
fun Activity.semanticsNodes(): List<SemanticsNode> = semantics(window.decorView)

/** Whether a node of the activity shows [text] as one of its texts. */
fun Activity.showsText(text: String) =
    semanticsNodes().any { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

/** The clickable node whose merged text (or other [key]) includes [label]. */
fun Activity.clickable(label: String, key: SemanticsPropertyKey<out List<Any>> = SemanticsProperties.Text) =
    semanticsNodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsActions.OnClick) != null &&
            node.config.getOrNull(key).orEmpty().any { it.toString() == label }
    }

fun SemanticsNode.click() {
    config[SemanticsActions.OnClick].action!!.invoke()
}

/**
 * Robolectric drops the frame callbacks still pending when a test ends, Compose's own among them, while its
 * UI dispatcher, kept from test to test, goes on waiting for that frame: post its frame callback again.
 */
fun resumeComposeFrames() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val field = { name: String -> AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true } }
    field("scheduledFrameDispatch").setBoolean(dispatcher, true)
    dispatcher.choreographer.postFrameCallback(field("dispatchCallback").get(dispatcher) as Choreographer.FrameCallback)
}

package ru.minevo.ui

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

// Test helpers that read and tap the app's screens through their Compose semantics. In one JVM only the
// first test's screens recompose (Compose keeps the main thread's first Choreographer), so a test class
// that drives screens holds one test.

/** Runs the main looper, its clock kept up with the real one, until [condition]. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out: $what ${topNodes().map { it.labels() }}" }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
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

package ru.minevo.ui

import android.app.Activity
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import kotlin.coroutines.ContinuationInterceptor

/** Every node of the activity's merged Compose semantics trees. */
fun Activity.semanticsNodes(): List<SemanticsNode> = semantics(window.decorView)

private fun semantics(view: View): List<SemanticsNode> = when (view) {
    is RootForTest -> {
        // Compose lays a change out when its view draws, and Robolectric draws nothing: lay it out here.
        view.measureAndLayoutForTest()
        generateSequence(listOf(view.semanticsOwner.rootSemanticsNode)) { level ->
            level.flatMap { it.children }.ifEmpty { null }
        }.flatten().toList()
    }
    is ViewGroup -> (0 until view.childCount).flatMap { semantics(view.getChildAt(it)) }
    else -> emptyList()
}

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

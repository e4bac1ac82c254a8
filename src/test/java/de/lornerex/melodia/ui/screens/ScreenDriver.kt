package de.lornerex.melodia.ui.screens

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.session.MediaLibraryService
import de.lornerex.melodia.MainActivity
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.player.PlaybackService
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import de.lornerex.melodia.ui.SplashState
import de.lornerex.melodia.ui.Tab
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import kotlin.coroutines.ContinuationInterceptor
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * Drives a screen under Robolectric through the Compose semantics tree (as shared/build-sample's
 * MainActivityTest): finds nodes by their text, invokes their click / long-click / set-text
 * actions and idles the main looper while the repos' requests to the stand-in run.
 */
class ScreenDriver(val activity: ComponentActivity) {

    /** Idles the main looper for about [ms] of real and looper time, laying out what changed (Robolectric draws no frames). */
    @OptIn(ExperimentalComposeUiApi::class)
    fun settle(ms: Long = 100) {
        val end = System.currentTimeMillis() + ms
        do {
            // Compose's own test rule does the same: a global-write notice left queued when the
            // looper was reset would otherwise keep state changes from recomposing.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            roots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /** Waits until [cond] holds (stand-in requests run on background threads). */
    fun waitUntil(what: String, timeoutMs: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; texts: ${texts()}")
            settle(40)
        }
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every attached window's view: the activity, dialogs, bottom sheets, popups. */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        val f = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        return (f.get(WindowManagerGlobal.getInstance()) as List<View>).toList().filter { it.isAttachedToWindow }
    }

    /** Every window's compose roots. */
    private fun roots(): List<ViewRootForTest> = windows().flatMap { composeRoots(it) }

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String) = nodes().any { n -> n.texts().any { it.contains(text) } }

    private fun find(text: String, exact: Boolean, pred: (SemanticsNode) -> Boolean): SemanticsNode =
        nodes().lastOrNull { n -> pred(n) && n.texts().any { if (exact) it == text else it.contains(text) } }
            ?: throw AssertionError("no node \"$text\"; texts: ${texts()}")

    fun click(text: String, exact: Boolean = false) {
        val n = find(text, exact) { it.config.contains(SemanticsActions.OnClick) }
        n.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Clicks the [index]-th clickable node that carries no text (e.g. an icon without a description). */
    fun clickUnlabeled(index: Int = 0) {
        val n = nodes().filter { it.config.contains(SemanticsActions.OnClick) && it.texts().isEmpty() }.getOrNull(index)
            ?: throw AssertionError("no unlabeled clickable $index; texts: ${texts()}")
        n.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun longClick(text: String, exact: Boolean = false) {
        val n = find(text, exact) { it.config.contains(SemanticsActions.OnLongClick) }
        n.config[SemanticsActions.OnLongClick].action!!.invoke()
        settle()
    }

    /** Types [value] into the [index]-th text field on screen (all windows, in tree order). */
    fun type(value: String, index: Int = 0) {
        fun field() = nodes().filter { it.config.contains(SemanticsActions.SetText) }.getOrNull(index)
            ?: throw AssertionError("no text field $index; texts: ${texts()}")
        field().config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        settle()
        field().config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    companion object {
        /** A request as another user's app (or the light-show PC) sends it; the reply's JSON object. */
        fun call(server: StandInServer, path: String, body: String? = null, token: String? = null): JsonObject {
            val con = URL(server.baseUrl + path).openConnection() as HttpURLConnection
            if (token != null) con.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                con.requestMethod = "POST"; con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                con.outputStream.use { it.write(body.toByteArray()) }
            }
            return Json.parseToJsonElement(con.inputStream.readBytes().decodeToString()).jsonObject
        }

        /** Signs [email] in as that user's own app would (password, then the mailed 2FA code); its token. */
        fun signIn(server: StandInServer, email: String = "mia@melodia.test"): String {
            fun JsonObject.str(k: String) = getValue(k).jsonPrimitive.content
            val ch = call(server, "/api/auth/login", """{"email":"$email","password":"melodia"}""").str("challenge")
            return call(server, "/api/auth/2fa/verify", """{"challenge":"$ch","code":"${server.auth.codeFor(email)}"}""").str("token")
        }

        /**
         * Compose's main-thread dispatcher is one per process: a dispatch posted just before the previous
         * test ended is dropped with the looper's queue, its "scheduled" flags stay set and nothing
         * (effects, recomposition) would run again. Posting its callback again lets it run and reset them.
         */
        private fun reviveUiDispatcher() {
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui)
            Handler(Looper.getMainLooper()).post(callback as Runnable)
            ui.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        }

        /** Binds the session service as the system binds it for the player's controller, and starts the player. */
        fun bindPlayer() {
            val app = RuntimeEnvironment.getApplication()
            val service = Robolectric.buildService(PlaybackService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PlaybackService::class.java), service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
            PlayerController.init(app)
        }

        /** Shows [content] in a plain ComponentActivity. */
        fun show(content: @Composable () -> Unit): ScreenDriver {
            reviveUiDispatcher()
            val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            a.setContent { content() }
            return ScreenDriver(a).also { it.settle() }
        }

        private var launched: ActivityController<MainActivity>? = null

        /**
         * The root screen as MainActivity shows it to the signed-in user, past the splash and with the first-run
         * tour, welcome and update offer closed. Its class runs on the manifest's application, in German
         * (`@Config(qualifiers = "de", application = MelodiaApp::class)`),
         * calls [realServices] in @BeforeClass and [endRoot] in @After.
         */
        fun root(): ScreenDriver {
            reviveUiDispatcher()
            val d = ScreenDriver(Robolectric.buildActivity(MainActivity::class.java).setup().also { launched = it }.get())
            d.waitUntil("the tour after the splash", 20000) { !SplashState.visible.value && d.has("Überspringen") }
            d.click("Überspringen")
            // the one-time welcome of the account (Danke), where the stand-in has downloads to carry over
            d.settle(300)
            if (d.has("Alles klar")) d.click("Alles klar")
            // the stand-in publishes a newer version: the silent check at start offers it
            if (d.has("Neue Version verfügbar")) d.click("Später", exact = true)
            return d
        }

        /** MelodiaApp binds PlayerController to the real PlaybackService, as the system would. */
        fun realServices() { System.setProperty("robolectric.bindRealServices", "true") }

        /** Ends the activity and unbinds the playback service, which would outlive the test (its session id is global). */
        fun endRoot() {
            launched?.run { if (!get().isDestroyed) pause().stop().destroy() }
            launched = null
            val app = RuntimeEnvironment.getApplication()
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).boundServiceConnections.toList().forEach { app.unbindService(it) }
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** A Nav over one back stack, as the root holds one per tab. */
        fun nav(): Pair<Nav, SnapshotStateList<Route>> {
            val stack = mutableStateListOf<Route>()
            val stacks = mutableStateMapOf(Tab.Home to stack)
            return Nav(stacks) { Tab.Home } to stack
        }
    }
}

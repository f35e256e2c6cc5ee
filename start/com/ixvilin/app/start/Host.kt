package com.ixvilin.app.start

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.auth.FirebaseAuth
import com.ixvilin.app.MainActivity
import com.ixvilin.app.shell.shellPrefs
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import com.ixvilin.stub.backend.Backend
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.io.File
import java.time.Duration

/**
 * Does the host's part for the runner and the tests: starts the in-process stand-ins (the game's
 * server on 127.0.0.1, with the app's base URL pointed at it), launches MainActivity, and carries
 * out the runner's commands, answering each with the texts the screen shows.
 */
class Host(private val rule: ComposeTestRule) {
    // At the port an earlier session in this process used: an app graph made before launch() (when the
    // process is already in the foreground) has read that base URL.
    val backend = Backend().start(System.getProperty(BASE_URL)?.let { Uri.parse(it).port }?.takeIf { it > 0 } ?: 0)
    lateinit var scenario: ActivityScenario<MainActivity>

    fun launch(intent: Intent? = null): Host {
        System.setProperty(BASE_URL, backend.baseUrl)
        // A phone without the framework's credential service: Credential Manager then uses the provider
        // the app's manifest names (the account picker, stubs/credentials).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // A fresh phone: the Firebase Auth stand-in and the app's DataStore live as long as the process, so
        // nobody stays signed in and no settings carry over from an earlier session.
        FirebaseAuth.getInstance().signOut()
        runBlocking { ApplicationProvider.getApplicationContext<Context>().shellPrefs.edit { it.clear() } }
        // On a phone the androidx.startup provider attaches ProcessLifecycleOwner (which runs the app's
        // foreground hooks) to the app before it starts; Robolectric creates providers only on first use and
        // keeps androidx.startup's singleton across tests, so the host attaches it to this test's app.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java)
            .invoke(null, ApplicationProvider.getApplicationContext())
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch(intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        settle()
        return this
    }

    fun close() {
        // Lets work the test left in flight finish first: a DataStore edit whose transform waits for the main
        // thread would otherwise keep the process-wide store locked, and the next test's launch would hang.
        settle()
        scenario.close()
        // Lets ProcessLifecycleOwner see the process go to the background (700 ms after its last activity).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        backend.stop()
    }

    /** Carries out one command line and returns the screen's texts after it. */
    fun command(line: String): String {
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (verb) {
            "tap" -> tap(rest)
            "hold" -> hold(rest)
            "type" -> type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
            "back" -> Espresso.pressBackUnconditionally()
            "open" -> activity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(rest))) }
            "allow", "deny" -> answerPermissions(verb == "allow")
            "gps" -> rest.split(' ', ',').filter { it.isNotBlank() }.map { it.toDouble() }.let { gps(it[0], it[1], it.getOrElse(2) { 5.0 }.toFloat()) }
            // Nothing is on screen while in the background, so there are no texts to print. The process
            // counts as backgrounded only 700 ms after its last activity stops (ProcessLifecycleOwner).
            "background" -> { scenario.moveToState(Lifecycle.State.CREATED); settle(1000); return "(in the background)\n--" }
            "foreground" -> scenario.moveToState(Lifecycle.State.RESUMED)
            "wait" -> settle((rest.toDoubleOrNull() ?: 1.0).times(1000).toLong())
            "shot" -> return "saved ${shot(File(rest.ifEmpty { "screenshot.png" }))}\n" + screen()
            "screen" -> Unit
            "notifications" -> return notifications() + "\n" + screen()
            "suspend" -> backend.suspend(rest)
            "require-rename" -> backend.requireRename(rest)
            "server" -> if (rest == "off") backend.stop() else backend.start()
            "network" -> network(rest != "off")
            else -> return HELP
        }
        settle()
        return screen()
    }

    fun tap(label: String) {
        val target = hasText(label) or hasContentDescription(label)
        await(target)
        // An open dialog takes the touches, and a control below the fold is scrolled to first.
        val inDialog = hasClickAction() and target and hasAnyAncestor(isDialog())
        val clickable = if (rule.onAllNodes(inDialog).fetchSemanticsNodes().isNotEmpty()) inDialog else hasClickAction() and target
        val node = if (rule.onAllNodes(clickable).fetchSemanticsNodes().isNotEmpty()) rule.onAllNodes(clickable)[0]
        else rule.onAllNodes(target, useUnmergedTree = true)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Presses the control showing [label] for 1.3 s, then lets go. */
    fun hold(label: String) {
        await(hasText(label) or hasContentDescription(label))
        val node = rule.onAllNodes(hasText(label) or hasContentDescription(label), useUnmergedTree = true)[0]
        node.performTouchInput { down(center) }
        settle(1_300)
        // The control may be gone once the hold did its work; the finger lifts from the screen.
        rule.onAllNodes(isRoot())[0].performTouchInput { up() }
    }

    /** Field label → its place among the screen's fields, for a field whose placeholder is gone once it holds text. */
    private val fieldPlaces = mutableMapOf<String, Int>()

    fun type(label: String, text: String) {
        val named = hasText(label) or hasContentDescription(label)
        if (label !in fieldPlaces) await(hasSetTextAction() and named)
        val place = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().indexOfFirst { named.matches(it) }
        val i = if (place >= 0) place.also { fieldPlaces[label] = it } else fieldPlaces[label] ?: error("no field labelled $label")
        rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(text)
    }

    private var network: android.net.NetworkInfo? = null

    /** Takes the phone's network away, or gives it back. */
    fun network(on: Boolean) {
        val manager = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(android.net.ConnectivityManager::class.java)!!
        if (!on) network = network ?: manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(if (on) network ?: manager.activeNetworkInfo else null)
    }

    /** Waits up to 10 s, with the app running, for something matching [matcher] to show (a slow server or machine). */
    private fun await(matcher: SemanticsMatcher) {
        val until = System.currentTimeMillis() + 10_000
        fun shown(unmerged: Boolean) = rule.onAllNodes(matcher, useUnmergedTree = unmerged).fetchSemanticsNodes().isNotEmpty()
        while (!shown(false) && !shown(true) && System.currentTimeMillis() < until) settle(100)
    }

    /** Answers the permission request on screen, as the system's dialog would. */
    fun answerPermissions(allow: Boolean) {
        activity { a ->
            val request = shadowOf(a).lastRequestedPermission ?: error("no permission request on screen")
            if (allow) shadowOf(a.application).grantPermissions(*request.requestedPermissions)
            val results = IntArray(request.requestedPermissions.size) {
                if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            }
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        }
    }

    /** Feeds a GPS fix to the device's location service. */
    fun gps(lat: Double, lon: Double, accuracy: Float = 5f) {
        val manager = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(LocationManager::class.java)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(manager).simulateLocation(fix)
    }

    private val services = HashMap<android.content.ComponentName?, org.robolectric.android.controller.ServiceController<out android.app.Service>>()

    /** Starts and stops the app's services as the system would (Robolectric only records the requests). */
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        while (true) {
            val intent = app.nextStartedService ?: break
            services.getOrPut(intent.component) {
                org.robolectric.Robolectric.buildService(Class.forName(intent.component!!.className) as Class<android.app.Service>, intent).create()
            }.startCommand(0, services.size)
        }
        while (true) services.remove((app.nextStoppedService ?: break).component)?.destroy()
    }

    /** The posted notifications, one a line: title · text. */
    fun notifications(): String {
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(android.app.NotificationManager::class.java)
        return shadowOf(manager).allNotifications.joinToString("\n", "notifications:\n") {
            "  " + it.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " · " + it.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
        }
    }

    /** Lets the app's coroutines, network calls and the main looper advance for [ms]. */
    fun settle(ms: Long = 600) {
        val until = System.currentTimeMillis() + ms
        do {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            runServices()
            rule.mainClock.advanceTimeBy(25)
        } while (System.currentTimeMillis() < until)
        rule.waitForIdle()
    }

    /** Draws the activity's window into a PNG. */
    fun shot(file: File): File {
        activity { a ->
            val view = a.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return file
    }

    /** The texts the screen shows, one node a line: fields as [label: value], disabled controls marked. */
    fun screen(): String {
        val out = StringBuilder()
        fun walk(node: SemanticsNode) {
            val c = node.config
            val texts = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            val edit = c.getOrNull(SemanticsProperties.EditableText)?.text
            val disabled = c.contains(SemanticsProperties.Disabled)
            val line = when {
                edit != null -> "[${texts.joinToString(" / ")}: $edit]"
                texts.isNotEmpty() -> texts.joinToString(" / ")
                else -> null
            }
            if (line != null) out.append("  ").append(line).append(if (disabled) "  (disabled)" else "").append('\n')
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
        return out.append("--").toString()
    }

    private fun activity(block: (Activity) -> Unit) = scenario.onActivity { block(it) }

    companion object {
        const val COMMANDS = "ixvilin.start.commands"
        const val BASE_URL = "ixvilin.baseUrl"
        val HELP = """
            |commands (one a line):
            |  tap TEXT               tap the control showing TEXT (or with that content description)
            |  hold TEXT              press and hold the control showing TEXT for 1.3 s
            |  type LABEL = TEXT      type TEXT into the field labelled (or with placeholder) LABEL
            |  back                   press back
            |  open URL               open a link in the app (a VIEW intent to the activity)
            |  allow | deny           answer the permission request on screen
            |  gps LAT LON [ACC]      feed a GPS fix (accuracy in metres, default 5)
            |  background | foreground  send the app to the background and bring it back
            |  wait SECONDS           let the app run
            |  shot FILE.png          save a screenshot
            |  screen                 print the screen again
            |  notifications          print the posted notifications (title · text)
            |  suspend EMAIL          (server stand-in) suspend that user's account
            |  require-rename SQUAD NAME  (server stand-in) ask that squad's captain to rename it
            |  server off | on        (server stand-in) stop answering / answer again
            |  network off | on       take the phone's network away / give it back
            """.trimMargin()
    }
}

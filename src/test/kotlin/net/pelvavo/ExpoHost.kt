/*
 * Runs the app's four native modules under Robolectric with no JavaScript side. ExpoHost reads a
 * calls file line by line, parses each line's JSON arguments into Kotlin values, passes them to
 * Host.call, and prints each result as JSON or as a failure. Host builds the modules over one
 * application and an optional activity, finds a function by name in its definition map, and runs
 * the main looper until that function's Promise settles. Device calls never reach a module. They
 * move Robolectric's clock, loopers and shadows, so a script or test can mix them in order with
 * module calls.
 */
package net.pelvavo

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.view.FrameMetrics
import device.PhoneCredentialProvider
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.time.Duration
import net.pelvavo.agesignals.AgeSignalsModule
import net.pelvavo.apphealth.AppHealthModule
import net.pelvavo.framemetrics.FrameMetricsModule
import net.pelvavo.passkeys.PasskeysModule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSystemClock

/**
 * The start: runs a calls file, one call a line, `Module.function [JSON array of arguments]`, and
 * prints `Module.function -> result`. Run it with
 * `mvn -q test -Dtest=ExpoHost -Dcalls=examples/calls.txt`.
 */
@RunWith(RobolectricTestRunner::class)
class ExpoHost {
  @Test
  fun run() {
    val host = Host()
    // A missing -Dcalls property stops the run before any line is read. One Host, and so one set
    // of module state, serves every line of the file.
    File(System.getProperty("calls") ?: error("name a calls file with -Dcalls=FILE")).forEachLine { line ->
      val text = line.trim()
      // Blank lines and lines starting with # are skipped, so a calls file can hold its own notes.
      if (text.isEmpty() || text.startsWith("#")) return@forEachLine
      // The call name runs to the first space, and the rest must be one JSON array. With no space
      // the arguments default to an empty array: "Passkeys.available" gets none, and "Device.wait
      // [3500]" gets 3500.
      val call = text.substringBefore(' ')
      val result = try {
        val args = JSONArray(text.substringAfter(' ', "[]"))
        // JSONObject.NULL is turned into a plain null, so a nullable parameter sees null. Other
        // elements pass on as org.json parsed them. Any throwable, including the 10 s timeout in
        // call, becomes a "failed:" line, and the file goes on.
        json(host.call(call, *Array(args.length()) { if (args.isNull(it)) null else args.get(it) }))
      } catch (t: Throwable) {
        "failed: $t"
      }
      println("$call -> $result")
    }
  }
}

/** Maps, lists and arrays as JSON. */
fun json(value: Any?): String = JSONArray().put(JSONObject.wrap(value)).toString().removeSurrounding("[", "]")

/**
 * Does the host's part under Robolectric: an activity (or none), the four modules each handed an
 * [AppContext] over it, their functions called by name, and the `Device.*` calls that make
 * Robolectric's device do what a phone would. The phone's credential provider is plugged in the way
 * androidx.credentials finds it, with the platform's credential service missing.
 */
class Host(withActivity: Boolean = true) {
  val app = RuntimeEnvironment.getApplication()
  // setup() takes the activity through create, start and resume. With withActivity false, each
  // module's AppContext carries a null activity.
  val activity: Activity? = if (withActivity) Robolectric.buildActivity(Activity::class.java).setup().get() else null
  // Captured when this Host is made, before any module can install its own handler, so relaunch
  // can put back what was there.
  private val firstHandler = Thread.getDefaultUncaughtExceptionHandler()
  // Keeps each exit record strictly later than the one before, even when the clock has not moved.
  // Two exits at clock 1000 get 1000 and 1001.
  private var lastExitAt = 0L
  // Property initializers and init blocks run in the order written, so the modules are built here,
  // before the credential setup in init below.
  private var modules = load()

  init {
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    // The service is declared for the app's own package. Its meta-data value names the provider
    // class, whose constructor takes a Context.
    shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
      packageName = app.packageName
      name = "device.PhoneCredentialService"
      metaData = Bundle().apply {
        putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", PhoneCredentialProvider::class.java.name)
      }
    })
  }

  // Every load makes new module objects over the same app and activity. Entries are keyed by each
  // definition's Name, so two modules sharing a name would leave only the last.
  private fun load(): Map<String, ModuleDefinitionData> =
    listOf(AgeSignalsModule(), AppHealthModule(), FrameMetricsModule(), PasskeysModule()).associate { module ->
      module.appContext = AppContext(app, activity)
      module.definition().let { it.name to it }
    }

  /** Calls `Module.function` with [args]; an async function is waited for while the loopers run. */
  fun call(call: String, vararg args: Any?): Any? {
    // Splits at the first dot only, so "AppHealth.drainHangs" gives AppHealth and drainHangs. A
    // call with no dot throws while destructuring.
    val (module, function) = call.split('.', limit = 2)
    if (module == "Device") return device(function, args.toList())
    val promise = Promise()
    // getValue throws NoSuchElementException for an unknown module or function. A Function
    // resolves the promise before this returns; an AsyncFunction may resolve it later, from a
    // looper or another thread.
    modules.getValue(module).functions.getValue(function)(args.toList(), promise)
    val until = System.currentTimeMillis() + 10_000
    // The wait is bounded by 10 s of wall-clock time. Robolectric's main looper runs posted work
    // only when idled, so without idle() a result posted to the main thread would never arrive.
    // Background loopers are not run here.
    while (!promise.settled && System.currentTimeMillis() < until) {
      idle()
      Thread.sleep(5)
    }
    check(promise.settled) { "$call gave no answer in 10 s" }
    return promise.value
  }

  private fun device(function: String, args: List<Any?>): Any? {
    // Arguments come from JSON or straight from a test, so each is read as a Number and narrowed;
    // 3500 and 3500.0 both work.
    fun number(i: Int) = args[i] as Number
    when (function) {
      // The main thread busy that long: the clock moves on in steps while other threads run.
      "wait" -> {
        idle(background = true)
        // Example: wait 25 advances the clock by 10, 10 and 5 ms, idling the background loopers
        // after each step. The main looper runs only once, at the end, as if it had been blocked
        // the whole time.
        var left = number(0).toLong()
        while (left > 0) {
          ShadowSystemClock.advanceBy(Duration.ofMillis(minOf(left, 10)))
          left -= 10
          idle(background = true)
        }
        idle()
      }
      "crash" -> Thread { throw RuntimeException(args[0] as String) }.apply { start(); join() }
      // The next launch: the modules made anew, the platform's crash handler back, stored data kept.
      "relaunch" -> {
        Thread.setDefaultUncaughtExceptionHandler(firstHandler)
        modules = load()
      }
      "exit" -> {
        lastExitAt = maxOf(System.currentTimeMillis(), lastExitAt + 1)
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
          ApplicationExitInfoBuilder.newBuilder().setReason(number(0).toInt())
            .setDescription(args.getOrNull(1) as String?).setTimestamp(lastExitAt).build()
        )
      }
      "thermal" -> shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(number(0).toInt())
      "trim" -> app.onTrimMemory(number(0).toInt())
      // A frame of that total and deadline in ms, with that many earlier reports dropped.
      "frame" -> {
        // Total and deadline are given in ms and stored in ns, so 12.5 becomes 12,500,000. The
        // intended vsync is stamped with the current nanoTime.
        val metrics = FrameMetricsBuilder()
          .setMetric(FrameMetrics.INTENDED_VSYNC_TIMESTAMP, System.nanoTime())
          .setMetric(FrameMetrics.DRAW_DURATION, (number(0).toDouble() * 1e6).toLong())
          .setMetric(FrameMetrics.DEADLINE, (number(1).toDouble() * 1e6).toLong())
          .build()
        // activity!! makes Device.frame throw on a Host built without an activity.
        shadowOf(activity!!.window).reportOnFrameMetricsAvailable(metrics, number(2).toInt())
        // Background loopers are idled so a listener that receives the report on another thread's
        // looper runs before the next call.
        idle(background = true)
      }
      else -> error("no Device.$function")
    }
    return null
  }

  /** Runs what is due on the main looper, or on every other live looper. */
  private fun idle(background: Boolean = false) {
    // Idling the main looper is the default. The background pass skips the main looper and any
    // looper whose thread has ended.
    if (!background) return shadowOf(Looper.getMainLooper()).idle()
    ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }
      .forEach { shadowOf(it).idle() }
  }
}

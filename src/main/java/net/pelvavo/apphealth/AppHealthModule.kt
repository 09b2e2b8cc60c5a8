/*
 * Gathers app health signals and hands them to JavaScript through named module functions. "start"
 * runs a background HandlerThread that posts a timed ping to the main looper and keeps pings that
 * waited too long in a bounded queue. It also chains a default uncaught exception handler that
 * writes the crash into private SharedPreferences. "drainHangs", "takeLastCrash" and "takeExits"
 * clear or move past what they return, so later calls do not repeat it. "memory" registers a trim
 * callback on its first call, while "thermal" reads the power service directly; hangs and trim
 * fields are shared across threads under one lock.
 */
package net.pelvavo.apphealth

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Collects app health signals for the JavaScript side:
 *
 *   * HANGS — a heartbeat thread pings the main thread every [EVERY_MS];
 *     a ping that takes longer than [TOO_LONG_MS] to run is recorded.
 *   * CRASHES — the last uncaught exception is stored and read back on
 *     the next launch.
 *   * EXITS — the OS's own record of why earlier processes ended (API 30+).
 *   * THERMAL and MEMORY pressure, as simple words.
 */
class AppHealthModule : Module() {

    /**
     * Set by start and cleared by stop, which quits this thread's looper.
     */
    private var thread: HandlerThread? = null
    /**
     * The default handler found when start ran; the installed handler forwards to it, and stop
     * puts it back.
     */
    private var before: Thread.UncaughtExceptionHandler? = null
    /**
     * Makes a repeated start return true without a second thread or a second chained handler.
     */
    private var watching = false

    /**
     * Oldest hang first, capped at KEPT by dropping from the front.
     */
    private val hangs = ArrayDeque<Map<String, Any?>>()
    /**
     * Guards hangs and the trim fields, which are written from main-looper callbacks and read from
     * module function calls.
     */
    private val lock = Any()

    // How long a memory trim signal counts, and the heartbeat timings.
    private val EASES_AFTER_MS = 30_000L
    private val EVERY_MS = 1_000L
    /**
     * A ping posted at uptime 10_000 that runs at 13_500 has lag 3_500 and is recorded; a lag of
     * exactly 3_000 is not.
     */
    private val TOO_LONG_MS = 3_000L
    
    // How many hangs are kept, and how many exit records are asked for.
    private val KEPT = 10
    private val KEPT_EXITS = 16

    // Latest trim level reported by the OS and when it arrived.
    private var callbacks: ComponentCallbacks2? = null
    /**
     * Stays 0, with trimmedAt 0, until a trim signal arrives after listen has registered.
     */
    private var trimmed = 0
    private var trimmedAt = 0L

    /**
     * One private file holds both the last crash keys and the exitsTo marker.
     */
    private fun store(context: Context) =
        context.getSharedPreferences("dcp0.apphealth", Context.MODE_PRIVATE)

    /**
     * Registers at most once, on the application context; trim signals sent before the first
     * memory call are not seen.
     */
    private fun listen(context: Context) {
        if (callbacks != null) return
        val callback = object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                synchronized(lock) {
                    trimmed = level
                    trimmedAt = SystemClock.uptimeMillis()
                }
            }
            // Treated as the strongest trim level, so memory reports it as "critical".
            override fun onLowMemory() { onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE) }
            override fun onConfigurationChanged(config: Configuration) {}
        }
        context.applicationContext.registerComponentCallbacks(callback)
        callbacks = callback
    }

    // Exit reasons worth reporting, and the word each one is reported as.
    private val TROUBLING = setOf(
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_SIGNALED,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        ApplicationExitInfo.REASON_LOW_MEMORY,
    )

    /**
     * Its keys match TROUBLING one for one.
     */
    private val WORD_FOR = mapOf(
        ApplicationExitInfo.REASON_CRASH to "jvm",
        ApplicationExitInfo.REASON_CRASH_NATIVE to "native",
        ApplicationExitInfo.REASON_ANR to "anr",
        ApplicationExitInfo.REASON_SIGNALED to "signal",
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE to "resources",
        ApplicationExitInfo.REASON_LOW_MEMORY to "memory",
    )

    override fun definition() = ModuleDefinition {
        Name("AppHealth")

        // Returns false with nothing set up if there is no React context yet.
        Function("start") {
            if (watching) return@Function true
            val app = appContext.reactContext ?: return@Function false
            val main = Handler(Looper.getMainLooper())
            val t = HandlerThread("dcp0-app-health")
            t.start()
            val handler = Handler(t.looper)
            var beating = true

            // Pings the main thread; a ping that waits too long to run is a hang.
            val beat = object : Runnable {
                override fun run() {
                    if (!beating) return
                    val started = SystemClock.uptimeMillis()
                    // The next beat is scheduled only inside this main-thread callback, so at most
                    // one ping is pending and a blocked main thread delays the next ping instead
                    // of piling pings up.
                    main.post {
                        val lag = SystemClock.uptimeMillis() - started
                        if (lag > TOO_LONG_MS) synchronized(lock) {
                            // "at" is uptime, not wall-clock time.
                            hangs.addLast(mapOf("at" to started, "ms" to lag))
                            while (hangs.size > KEPT) hangs.removeFirst()
                        }
                        handler.postDelayed(this, EVERY_MS)
                    }
                }
            }

            // The first ping goes out at once, not after EVERY_MS.
            handler.post(beat)

            before = Thread.getDefaultUncaughtExceptionHandler()
            // commit writes synchronously, so the crash is stored before the previous handler,
            // which may end the process, runs.
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                // Store the crash for the next launch, then hand it on.
                store(app).edit().putString("name", error.javaClass.name)
                    .putString("message", error.message ?: "")
                    .putString("stack", error.stackTraceToString()).putLong("at", System.currentTimeMillis())
                    .commit()
                before?.uncaughtException(thread, error)
            }

            // Set only after the thread and handler are both in place.
            watching = true
            thread = t
            true
        }

        Function("drainHangs") {
            // Copying and clearing under one lock puts a concurrently recorded hang in either this
            // batch or the next, never both or neither.
            synchronized(lock) { val taken = hangs.toList(); hangs.clear(); taken }
        }

        Function("takeLastCrash") {
            val app = appContext.reactContext ?: return@Function null
            val prefs = store(app)
            val at = prefs.getLong("at", 0L)
            // Every stored crash writes a nonzero wall-clock time, so 0 means nothing is stored.
            if (at == 0L) return@Function null
            val report = mapOf(
                "name" to (prefs.getString("name", "Throwable") ?: "Throwable"),
                "message" to (prefs.getString("message", "") ?: ""),
                "stack" to (prefs.getString("stack", "") ?: ""),
                "at" to at,
            )
            // Read once, then cleared; the store's other keys, such as exitsTo, stay.
            prefs.edit().remove("name").remove("message").remove("stack").remove("at").commit()
            report
        }

        // Returns an empty list below API 30 or without a context or ActivityManager.
        Function("takeExits") {
            val app = appContext.reactContext ?: return@Function emptyList<Map<String, Any>>()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@Function emptyList<Map<String, Any>>()
            val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return@Function emptyList<Map<String, Any>>()

            val prefs = store(app)
            // 0 on the first call, so every returned record counts as new.
            val seen = prefs.getLong("exitsTo", 0L)
            // Newest exit seen; saved so the next read skips what was already delivered.
            var latest = seen

            // Passing 0 as the pid asks for records from all of this package's processes, at most
            // KEPT_EXITS of them.
            val fresh = activityManager.getHistoricalProcessExitReasons(app.packageName, 0, KEPT_EXITS)
                .mapNotNull { info ->
                    // Already delivered.
                    if (info.timestamp <= seen) return@mapNotNull null
                    // Advances even for reasons that are not reported, so those are skipped next
                    // time too; with seen 100, an ANR at 150 and another exit at 200, the ANR is
                    // returned and 200 is saved.
                    if (info.timestamp > latest) latest = info.timestamp
                    if (info.reason !in TROUBLING) return@mapNotNull null
                    mapOf(
                        "reason" to (WORD_FOR[info.reason] ?: "other"),
                        "said" to (info.description ?: "").take(400),
                        "status" to info.status,
                        "importance" to info.importance,
                        "at" to info.timestamp,
                    )
                }

            // Writes only when an unseen record turned up.
            if (latest != seen) prefs.edit().putLong("exitsTo", latest).commit()
            fresh
        }

        Function("thermal") {
            // currentThermalStatus needs API 29.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@Function "unknown"
            val power = appContext.reactContext?.getSystemService(Context.POWER_SERVICE) as? PowerManager
                ?: return@Function "unknown"
            // Folds the platform's thermal levels into four words; an unlisted status becomes
            // "unknown".
            when (power.currentThermalStatus) {
                PowerManager.THERMAL_STATUS_NONE -> "nominal"
                PowerManager.THERMAL_STATUS_LIGHT, PowerManager.THERMAL_STATUS_MODERATE -> "fair"
                PowerManager.THERMAL_STATUS_SEVERE -> "serious"
                PowerManager.THERMAL_STATUS_CRITICAL, PowerManager.THERMAL_STATUS_EMERGENCY,
                PowerManager.THERMAL_STATUS_SHUTDOWN -> "critical"
                else -> "unknown"
            }
        }

        Function("memory") {
            val app = appContext.reactContext ?: return@Function "none"
            listen(app)

            val (level, at) = synchronized(lock) { trimmed to trimmedAt }
            // A trim at uptime 50_000 still counts when read at 79_999 but gives "none" from
            // 80_000 on.
            if (at == 0L || SystemClock.uptimeMillis() - at >= EASES_AFTER_MS) return@Function "none"

            // Background levels such as TRIM_MEMORY_UI_HIDDEN also give "none".
            when (level) {
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "moderate"
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
                ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "critical"
                else -> "none"
            }
        }

        Function("stop") {
            watching = false
            thread?.quitSafely()
            thread = null
            // Puts back the handler start captured, when there was one.
            if (before != null) Thread.setDefaultUncaughtExceptionHandler(before)
            before = null
            // Unread hangs are dropped, not returned.
            synchronized(lock) { hangs.clear() }
        }
    }
}

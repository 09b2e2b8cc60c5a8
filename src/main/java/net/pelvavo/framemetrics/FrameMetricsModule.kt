package net.pelvavo.framemetrics

import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Window
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Records per-frame metrics from the current activity's window and hands them to JS on
 * drain: the flat totals for every presented frame, the full stage breakdown of the
 * slowest frames, and the panel refresh rate so jank can be read against the ceiling.
 */
class FrameMetricsModule : Module() {
  private var thread: HandlerThread? = null
  private var listening: Window.OnFrameMetricsAvailableListener? = null
  private var attached: Window? = null
  private var panelHz = 0.0

  // Refresh rate of the current activity's display in Hz, 0.0 when there is no activity
  // or display. Android 11+ reads the activity's display, older versions the default display.
  private fun readRefreshHz(): Double {
    val activity = appContext.currentActivity ?: return 0.0
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      activity.display?.refreshRate?.toDouble() ?: 0.0
    } else {
      @Suppress("DEPRECATION")
      activity.windowManager?.defaultDisplay?.refreshRate?.toDouble() ?: 0.0
    }
  }

  // A presented frame: intended vsync time, total duration and deadline, in nanos.
  internal data class Presented(val intendedVsyncNanos: Long, val totalNanos: Long, val deadlineNanos: Long)

  // One slow frame with its per-stage durations in nanos.
  internal data class Slow(
    // Kept so drain can report the frame's age.
    val intendedVsyncNanos: Long,
    val totalNanos: Long,
    val deadlineNanos: Long,
    val unknownNanos: Long,
    val inputNanos: Long,
    val animationNanos: Long,
    val layoutNanos: Long,
    val drawNanos: Long,
    val syncNanos: Long,
    val issueNanos: Long,
    val swapNanos: Long,
    val gpuNanos: Long,
  )

  // State, touched by the (background-thread) listener and the drain, under one lock.
  // The ring keeps the newest CAP frames so a slow drain degrades resolution, never
  // memory; missedReports/overflowed surface each loss separately.
  internal val waiting = ArrayDeque<Presented>()  // flat entries since the last drain
  internal var missedReports = 0                 // frames the platform dropped reporting
  internal var overflowed = 0                    // append-time ring evictions since the last drain
  /**
   * Roughly two seconds of frames at 60 Hz.
   */
  internal val CAP = 120
  internal val lock = Any()
  // Worst stage breakdowns since the last drain, sorted by totalNanos descending,
  // bounded to WORST -- a frame enters only if its total beats the kept tail.
  internal val worst = ArrayList<Slow>()
  internal val WORST = 8
  internal val SLOW_NANOS = 50_000_000L          // frames from 50ms on, or past their deadline, keep a breakdown
  internal var worstChanged = false              // re-ship the worst list only when it moved

  override fun definition() = ModuleDefinition {
    Name("FrameMetrics")

    // attach the listener to the current window on a background thread (idempotent);
    // return whether it is attached
    Function("start") {
      val window = appContext.currentActivity?.window ?: return@Function false
      // The window is fetched first, so with no current activity this returns false even while a
      // listener is still attached.
      if (attached != null) return@Function true

      val t = HandlerThread("dcp0-frame-metrics")
      t.start()
      val handler = Handler(t.looper)
      val listener = FrameMetricsListener(this@FrameMetricsModule)
      window.addOnFrameMetricsAvailableListener(listener, handler)

      // Read once per start, so a display or refresh-rate change shows only after stop and start.
      panelHz = readRefreshHz()
      thread = t
      listening = listener
      attached = window
      true
    }

    // drain frames presented since the last drain -- age, total and deadline in ms --
    // plus the missed-report and overflow counts, the refresh rate, and the worst
    // frames' stage breakdowns. worst re-ships only when it changed since the last
    // drain and is empty otherwise.
    Function("drain") {
      // Taken once, before the lock, so every age in this result is measured against the same
      // instant: a frame whose intended vsync was 16_700_000 ns earlier reports ago 16.7.
      val now = System.nanoTime()
      var presented: List<Presented>
      var missed: Int
      var overflow: Int
      var changedWorst: List<Slow>?
      synchronized(lock) {
        presented = waiting.toList()
        waiting.clear()
        missed = missedReports
        overflow = overflowed
        missedReports = 0
        overflowed = 0
        // Copies are taken under the lock so the listener can keep appending once it is released.
        // worst itself is not cleared here, only in stop, so the list covers every frame since
        // start.
        changedWorst = if (worstChanged) worst.toList() else null
        worstChanged = false
      }
      mapOf(
        "ago" to presented.map { (now - it.intendedVsyncNanos) / 1e6 }.toDoubleArray(),
        "total" to presented.map { it.totalNanos / 1e6 }.toDoubleArray(),
        "deadline" to presented.map { it.deadlineNanos / 1e6 }.toDoubleArray(),
        "missedReports" to missed,
        "overflowed" to overflow,
        "refreshHz" to panelHz,
        "worst" to (changedWorst?.map {
          mapOf(
            "ago" to (now - it.intendedVsyncNanos) / 1e6,
            "total" to it.totalNanos / 1e6, "deadline" to it.deadlineNanos / 1e6,
            "unknown" to it.unknownNanos / 1e6, "input" to it.inputNanos / 1e6,
            "animation" to it.animationNanos / 1e6, "layout" to it.layoutNanos / 1e6,
            "draw" to it.drawNanos / 1e6, "sync" to it.syncNanos / 1e6,
            "issue" to it.issueNanos / 1e6, "swap" to it.swapNanos / 1e6,
            "gpu" to it.gpuNanos / 1e6,
          )
        } ?: emptyList()),
      )
    }

    Function("stop") {
      val window = attached
      val listener = listening
      if (window != null && listener != null) {
        // Detached before the thread quits, so no new callbacks are posted to the handler.
        // quitSafely still runs callbacks already queued.
        window.removeOnFrameMetricsAvailableListener(listener)
      }
      thread?.quitSafely()
      thread = null
      listening = null
      attached = null
      panelHz = 0.0
      synchronized(lock) {
        waiting.clear()
        missedReports = 0
        overflowed = 0
        worst.clear()                                // a start/stop cycle starts clean
        worstChanged = false
      }
    }
  }
}

/*
 * Runs on the thread whose handler the window was given, turning each frame's platform metrics
 * into a compact Presented record. Frames at or over SLOW_NANOS, or past their own deadline, also
 * get a full Slow stage breakdown. Both go into the module's shared buffers under module.lock,
 * which drain and stop also take; here they are only appended to or trimmed.
 */
package net.pelvavo.framemetrics

import android.os.Build
import android.view.FrameMetrics
import android.view.Window

/** Buffers each presented frame's times under the module's lock. */
internal class FrameMetricsListener(private val module: FrameMetricsModule) :
  Window.OnFrameMetricsAvailableListener {

  override fun onFrameMetricsAvailable(window: Window?, frameMetrics: FrameMetrics, dropCount: Int) {
    val intendedVsyncNanos = frameMetrics.getMetric(FrameMetrics.INTENDED_VSYNC_TIMESTAMP)
    val totalNanos = frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION)
    // DEADLINE and GPU_DURATION exist only from Android 12 (S); older versions record 0, which
    // turns off the missed-deadline test below.
    val deadlineNanos =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        frameMetrics.getMetric(FrameMetrics.DEADLINE)
      } else {
        0L
      }

    val frame = FrameMetricsModule.Presented(intendedVsyncNanos, totalNanos, deadlineNanos)

    // Example: a 20ms total against a 16.6ms deadline counts as missed, even though it is under
    // the 50ms threshold.
    val missedOwnDeadline = frame.deadlineNanos > 0 && frame.totalNanos >= frame.deadlineNanos
    val slow =
      if (frame.totalNanos < module.SLOW_NANOS && !missedOwnDeadline) {
        null
      } else {
        FrameMetricsModule.Slow(
          frame.intendedVsyncNanos, frame.totalNanos, frame.deadlineNanos,
          frameMetrics.getMetric(FrameMetrics.UNKNOWN_DELAY_DURATION),
          frameMetrics.getMetric(FrameMetrics.INPUT_HANDLING_DURATION),
          frameMetrics.getMetric(FrameMetrics.ANIMATION_DURATION),
          frameMetrics.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION),
          frameMetrics.getMetric(FrameMetrics.DRAW_DURATION),
          frameMetrics.getMetric(FrameMetrics.SYNC_DURATION),
          frameMetrics.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION),
          frameMetrics.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION),
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            frameMetrics.getMetric(FrameMetrics.GPU_DURATION)
          } else {
            0L
          },
        )
      }

    synchronized(module.lock) {
      module.missedReports += dropCount
      // Keep the WORST slowest frames, sorted by total descending: a slower frame
      // pushes out the current floor.
      if (slow != null && (module.worst.size < module.WORST || slow.totalNanos > module.worst.last().totalNanos)) {
        module.worst.add(slow)
        if (module.worst.size > 1) module.worst.sortWith(compareByDescending { it.totalNanos })
        while (module.worst.size > module.WORST) module.worst.removeAt(module.worst.size - 1)
        module.worstChanged = true
      }
      module.waiting.addLast(frame)
      // The oldest entries are evicted first, so at most CAP of the newest frames are kept, and
      // drain reports each eviction.
      while (module.waiting.size > module.CAP) {
        module.waiting.removeFirst()
        module.overflowed += 1
      }
    }
  }
}

/*
 * Drives FrameMetrics start, drain and stop with frames reported through the activity window's
 * shadow. Each frame is given as a total and deadline in ms plus a count of dropped reports. A
 * drain returns the parallel DoubleArrays total, deadline and ago, the counters missedReports and
 * overflowed, refreshHz, and a worst list of frame entries. Each drain empties what it returns.
 */
package net.pelvavo.framemetrics

import net.pelvavo.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameMetricsModuleTest {
  private val host by lazy { Host() }

  private fun drain() = host.call("FrameMetrics.drain") as Map<*, *>

  private fun worst(drained: Map<*, *>) = (drained["worst"] as List<*>).map { (it as Map<*, *>)["total"] }

  /**
   * Every frame sent this way reports no dropped reports.
   */
  private fun frames(vararg totalAndDeadline: Pair<Number, Number>) =
    totalAndDeadline.forEach { (total, deadline) -> host.call("Device.frame", total, deadline, 0) }

  @Test
  fun framesAreRecordedAndDrained() {
    assertEquals(true, host.call("FrameMetrics.start"))
    host.call("Device.frame", 12.5, 16.6, 0)
    host.call("Device.frame", 60, 16.6, 2)
    val drained = drain()
    assertArrayEquals(doubleArrayOf(12.5, 60.0), drained["total"] as DoubleArray, 1e-9)
    assertArrayEquals(doubleArrayOf(16.6, 16.6), drained["deadline"] as DoubleArray, 1e-9)
    assertEquals(2, (drained["ago"] as DoubleArray).size)
    // The 2 passed with the second frame appear as missedReports.
    assertEquals(listOf(2, 0, 60.0), listOf(drained["missedReports"], drained["overflowed"], drained["refreshHz"]))
    // Only the 60 ms frame enters worst; 12.5 ms within a 16.6 ms deadline does not.
    assertEquals(listOf(60.0), worst(drained))
    assertEquals(0, (drain()["total"] as DoubleArray).size)
  }

  @Test
  fun slowOrLateFramesKeepABreakdown() {
    host.call("FrameMetrics.start")
    frames(49.9 to 0, 50 to 0, 20 to 20, 10 to 0, 30 to 16.6, 16 to 16.6)
    // With deadline 0, only totals of 50 ms or more count, so 49.9 and 10 stay out. With a
    // deadline, a total at or past it counts (20 at 20, 30 at 16.6), while 16 at 16.6 does not.
    // Worst is ordered slowest first.
    assertEquals(listOf(50.0, 30.0, 20.0), worst(drain()))
  }

  @Test
  fun worstHoldsTheSlowestEightAndShipsOnlyWhenItMoved() {
    host.call("FrameMetrics.start")
    frames(*Array(10) { 51 + it to 0 })
    // Frames of 51 to 60 ms keep the slowest eight, 60 down to 53.
    assertEquals((60 downTo 53).map { it.toDouble() }, worst(drain()))
    frames(52 to 0)
    // A 52 ms frame doesn't change the kept eight, so worst ships empty even though the list is
    // still held.
    assertEquals(emptyList<Any>(), worst(drain()))
    frames(70 to 0)
    // A 70 ms frame pushes out 53, so all eight ship again.
    assertEquals((listOf(70) + (60 downTo 54)).map { it.toDouble() }, worst(drain()))
  }

  @Test
  fun pastTheCapTheOldestFramesGoAndAreCounted() {
    host.call("FrameMetrics.start")
    frames(*Array(125) { it + 1 to 0 })
    val drained = drain()
    val totals = drained["total"] as DoubleArray
    // Totals 1 to 125 against a cap of 120: the five oldest (1 to 5) are dropped and counted, and
    // the first kept is 6.
    assertEquals(listOf(120, 6.0, 5), listOf(totals.size, totals.first(), drained["overflowed"]))
  }

  @Test
  fun stopClearsAll() {
    host.call("FrameMetrics.start")
    host.call("Device.frame", 80, 16.6, 3)
    host.call("FrameMetrics.stop")
    host.call("FrameMetrics.start")
    val drained = drain()
    // After stop and start, the frames, both counters and worst all start again from nothing.
    assertEquals(listOf(0, 0, 0, emptyList<Any>()),
      listOf((drained["total"] as DoubleArray).size, drained["missedReports"], drained["overflowed"], worst(drained)))
  }

  @Test
  fun noActivityNoStart() {
    assertEquals(false, Host(withActivity = false).call("FrameMetrics.start"))
  }
}

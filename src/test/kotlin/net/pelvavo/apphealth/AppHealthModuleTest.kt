/*
 * Exercises AppHealth's hang watch, crash capture, exit history, thermal and memory readings, each
 * test through one Host. Device calls stand in for a busy main thread, a crashing thread, a
 * relaunch, recorded exits and system signals. The module swaps the process-wide default
 * uncaught-exception handler. So the handler present when the test object is made is restored
 * after every test, keeping one test's handler out of the next.
 */
package net.pelvavo.apphealth

import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.os.PowerManager
import net.pelvavo.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppHealthModuleTest {
  /**
   * Lazy, so a test can install its own handler before the Host and its modules exist.
   */
  private val host by lazy { Host() }
  private val earlier = Thread.getDefaultUncaughtExceptionHandler()

  @After
  fun putBackHandler() = Thread.setDefaultUncaughtExceptionHandler(earlier)

  /**
   * Keeps only the ms of each hang. Draining empties the list, so a second call right after gives
   * an empty list.
   */
  private fun hangs() = (host.call("AppHealth.drainHangs") as List<*>).map { (it as Map<*, *>)["ms"] }

  private fun exits() = (host.call("AppHealth.takeExits") as List<*>).map { (it as Map<*, *>)["reason"] to it["said"] }

  @Test
  fun aBusyMainThreadIsAHangDrainedOnce() {
    assertEquals(true, host.call("AppHealth.start"))
    // A 3500 ms block is reported as exactly 3500 ms, over the 3000 ms limit checked in the next
    // test.
    host.call("Device.wait", 3500)
    assertEquals(listOf(3500L), hangs())
    assertEquals(emptyList<Any>(), hangs())
  }

  @Test
  fun aLagOfExactlyTheLimitIsNoHang() {
    host.call("AppHealth.start")
    // A lag of exactly 3000 ms is not a hang, so the limit is exclusive.
    host.call("Device.wait", 3000)
    assertEquals(emptyList<Any>(), hangs())
  }

  @Test
  fun onlyTheNewestTenHangsAreKept() {
    host.call("AppHealth.start")
    // The first ping waits the whole 5000 ms; each later one is sent 1000 ms into the wait.
    repeat(12) { host.call("Device.wait", 5000) }
    // Twelve hangs come in: the first of 5000 ms, then eleven of 5000 − 1000 = 4000 ms. The two
    // oldest are dropped, so the first goes and ten hangs of 4000 ms remain.
    assertEquals(List(10) { 4000L }, hangs())
  }

  @Test
  fun theLastCrashIsGivenOnceOnTheNextLaunch() {
    host.call("AppHealth.start")
    // The crash is thrown on its own thread and joined, so it has reached the module's handler
    // before relaunch rebuilds the modules and restores the first handler.
    host.call("Device.crash", "boom")
    host.call("Device.relaunch")
    val crash = host.call("AppHealth.takeLastCrash") as Map<*, *>
    assertEquals(listOf("java.lang.RuntimeException", "boom"), listOf(crash["name"], crash["message"]))
    // The stored crash is handed out once, and a second take gives null.
    assertNull(host.call("AppHealth.takeLastCrash"))
  }

  @Test
  fun aSecondStartMakesNoSecondThreadAndKeepsTheHandler() {
    fun heartbeats() = Thread.getAllStackTraces().keys.count { it.name == "dcp0-app-health" && it.isAlive }
    // Counts live threads with that name before starting, so the check still holds if earlier
    // tests left heartbeats running.
    val earlierHeartbeats = heartbeats()
    host.call("AppHealth.start")
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    assertEquals(true, host.call("AppHealth.start"))
    assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())
    assertEquals(earlierHeartbeats + 1, heartbeats())
  }

  @Test
  fun stopPutsBackTheEarlierHandlerAndClearsHangs() {
    // A do-nothing handler of the test's own, installed before the Host exists, so stop must hand
    // back this exact object.
    val mine = Thread.UncaughtExceptionHandler { _, _ -> }
    Thread.setDefaultUncaughtExceptionHandler(mine)
    host.call("AppHealth.start")
    host.call("Device.wait", 3500)
    host.call("AppHealth.stop")
    assertSame(mine, Thread.getDefaultUncaughtExceptionHandler())
    assertEquals(emptyList<Any>(), hangs())
  }

  @Test
  fun troublingExitsAreGivenOnceWithTheirWords() {
    host.call("Device.exit", ApplicationExitInfo.REASON_CRASH_NATIVE, "SIGSEGV")
    host.call("Device.exit", ApplicationExitInfo.REASON_EXIT_SELF, "finished")
    host.call("Device.exit", ApplicationExitInfo.REASON_LOW_MEMORY, "lmk")
    // Only troubling reasons come back: a native crash as native and low memory as memory, while a
    // self exit is left out. Order isn't checked, so sets are compared.
    assertEquals(setOf("native" to "SIGSEGV", "memory" to "lmk"), exits().toSet())
    // Exits already given are remembered and not given again.
    assertEquals(emptyList<Any>(), exits())
  }

  @Test
  fun exitsAlreadyGivenStaySkippedAfterACrashIsRead() {
    host.call("AppHealth.start")
    host.call("Device.exit", ApplicationExitInfo.REASON_ANR, "input")
    // A user-requested exit is not reported, whatever its words.
    host.call("Device.exit", ApplicationExitInfo.REASON_USER_REQUESTED, "")
    assertEquals(listOf("anr" to "input"), exits())
    host.call("Device.crash", "boom")
    // Reading a crash must not reset which exits were already given.
    host.call("AppHealth.takeLastCrash")
    assertEquals(emptyList<Any>(), exits())
  }

  @Test
  fun thermalStatusesAreWords() {
    val words = listOf(
      PowerManager.THERMAL_STATUS_NONE, PowerManager.THERMAL_STATUS_MODERATE,
      PowerManager.THERMAL_STATUS_SEVERE, PowerManager.THERMAL_STATUS_SHUTDOWN,
    ).map { host.call("Device.thermal", it); host.call("AppHealth.thermal") }
    // NONE, MODERATE, SEVERE and SHUTDOWN map to nominal, fair, serious and critical.
    assertEquals(listOf("nominal", "fair", "serious", "critical"), words)
  }

  @Test
  fun aTrimSignalCountsForThirtySecondsOnceMemoryIsAskedFor() {
    host.call("Device.trim", ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
    // A signal that arrives before memory has ever been asked for is not counted.
    assertEquals("none", host.call("AppHealth.memory"))
    host.call("Device.trim", ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
    assertEquals("moderate", host.call("AppHealth.memory"))
    host.call("Device.trim", ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
    host.call("Device.wait", 29_999)
    // A critical signal still counts at 29,999 ms and is gone at 30,000 ms, so the window is 30 s
    // exclusive.
    assertEquals("critical", host.call("AppHealth.memory"))
    host.call("Device.wait", 1)
    assertEquals("none", host.call("AppHealth.memory"))
  }
}

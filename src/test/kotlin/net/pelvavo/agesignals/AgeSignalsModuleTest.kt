/*
 * Checks what AgeSignals.ask resolves to, with Robolectric swapping the age-signals manager
 * factory for a shadow. The shadow hands every caller one FakeAgeSignalsManager. Each test queues
 * the next access result, age result or exception on that fake, then asks through a new Host.
 */
package net.pelvavo.agesignals

import android.content.Context
import com.google.android.play.agesignals.AgeSignalsAccessResult
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.AgeSignalsErrorCode
import com.google.android.play.agesignals.model.AgeSignalsStatus
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager
import net.pelvavo.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Hands the module the library's own fake manager in place of the Play Store's. */
@Implements(AgeSignalsManagerFactory::class)
class ShadowAgeSignalsManagerFactory {
  companion object {
    /**
     * Held in the companion, so the test class and every Host reach the same instance. Whatever
     * one step queues is there for the next ask, whichever Host makes it.
     */
    val fake = FakeAgeSignalsManager()

    @JvmStatic
    @Implementation
    fun create(context: Context): AgeSignalsManager = fake
  }
}

/**
 * Robolectric instruments only its usual packages, so the factory class is listed here for the
 * shadow's create to take effect.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
  shadows = [ShadowAgeSignalsManagerFactory::class],
  instrumentedPackages = ["com.google.android.play.agesignals.AgeSignalsManagerFactory"],
)
class AgeSignalsModuleTest {
  private val fake = ShadowAgeSignalsManagerFactory.fake

  private fun access(status: Int) =
    fake.setNextAgeSignalsAccessResult(AgeSignalsAccessResult.builder().setAgeSignalsStatus(status).build())

  @Test
  fun aSharedAgeRangeIsGiven() {
    access(AgeSignalsStatus.SHARED)
    fake.setNextAgeSignalsResult(AgeSignalsResult.builder().setAgeLower(13).setAgeUpper(15).build())
    // A shared status with a range of 13 to 15 gives shared true and both bounds as Ints.
    assertEquals(mapOf("shared" to true, "ageLower" to 13, "ageUpper" to 15), Host().call("AgeSignals.ask"))
  }

  @Test
  fun otherwiseNothingIsSharedAndWhyIsSaid() {
    access(AgeSignalsStatus.NOT_SHARED)
    assertEquals(mapOf("shared" to false, "why" to "not shared"), Host().call("AgeSignals.ask"))
    // An exception thrown by the access request comes back with shared false and its message as
    // why.
    val refused = AgeSignalsException(AgeSignalsErrorCode.API_NOT_AVAILABLE)
    fake.setNextRequestAgeSignalsAccessException(refused)
    assertEquals(mapOf("shared" to false, "why" to refused.message), Host().call("AgeSignals.ask"))
    val failed = AgeSignalsException(AgeSignalsErrorCode.NETWORK_ERROR)
    // Access is set to shared first, so the failure comes from the age request itself rather than
    // the access step.
    access(AgeSignalsStatus.SHARED)
    fake.setNextAgeSignalsException(failed)
    assertEquals(mapOf("shared" to false, "why" to failed.message), Host().call("AgeSignals.ask"))
    assertEquals(mapOf("shared" to false, "why" to "no activity"), Host(withActivity = false).call("AgeSignals.ask"))
  }
}

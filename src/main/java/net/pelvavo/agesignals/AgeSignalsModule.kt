/*
 * Asks the Play age signals service for access through the current activity and, only if the user
 * shares, reads the age range. Each handled outcome resolves the JavaScript promise with a map:
 * shared true with ageLower and ageUpper, or shared false with a why text.
 */
package net.pelvavo.agesignals

import com.google.android.play.agesignals.AgeSignalsAccessRequest
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.model.AgeSignalsStatus

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AgeSignalsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("AgeSignals")

    AsyncFunction("ask") { promise: Promise ->
      val ctx = appContext.reactContext
      val activity = appContext.currentActivity
      // The manager needs the application context and the access request needs the activity, so a
      // missing one returns early instead of calling the service.
      if (ctx == null || activity == null) {
        promise.resolve(mapOf("shared" to false, "why" to "no activity"))
        return@AsyncFunction
      }
      try {
        val manager = AgeSignalsManagerFactory.create(ctx.applicationContext)
        val req = AgeSignalsAccessRequest.builder().setActivity(activity).build()
        manager.requestAgeSignalsAccess(req)
          .addOnSuccessListener { result ->
            // Only SHARED lets the age range be read; anything else counts as not shared
            if (result.ageSignalsStatus() == AgeSignalsStatus.SHARED) {
              // The range is read in a second chained task, whose failure also resolves rather
              // than rejects.
              manager.checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnSuccessListener { r ->
                  promise.resolve(mapOf(
                    "shared" to true,
                    "ageLower" to r.ageLower(),
                    "ageUpper" to r.ageUpper()
                  ))
                }
                .addOnFailureListener { e ->
                  promise.resolve(mapOf("shared" to false, "why" to (e.message ?: "check failed")))
                }
            } else {
              promise.resolve(mapOf("shared" to false, "why" to "not shared"))
            }
          }
          .addOnFailureListener { e ->
            promise.resolve(mapOf("shared" to false, "why" to (e.message ?: "access failed")))
          }
      } catch (t: Throwable) {
        // Catches errors thrown synchronously while creating the manager or request.
        promise.resolve(mapOf("shared" to false, "why" to (t.message ?: "unavailable")))
      }
    }
  }
}

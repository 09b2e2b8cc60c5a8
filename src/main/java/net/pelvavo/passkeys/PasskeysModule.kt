/*
 * Exposes three calls to the JavaScript side: a synchronous availability check, passkey
 * registration, and a sign-in that can also offer a Google ID token. Both async calls first fetch
 * the current activity, then launch on the module's shared main-thread scope, build a
 * CredentialManager and wait for the platform sheet. Failures inside the coroutine are caught and
 * resolved rather than rejected, with cancellation flagged apart from other errors.
 */
package net.pelvavo.passkeys

import android.os.Build
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Creates passkeys and signs in with passkeys or Google ID tokens through the
// Android credential manager. Every call resolves its promise with a map that
// carries "ok" and, on failure, a "why".
class PasskeysModule : Module() {
  /**
   * createCredential and getCredential suspend, so launching here lets the async function return
   * while the system sheet is on screen.
   */
  private val scope = CoroutineScope(Dispatchers.Main)

  override fun definition() = ModuleDefinition {
    Name("Passkeys")

    Function("available") {
      // needs at least two things being true
      // - the phone has a credential manager (Android 9, ie API 28+)
      // - the react context exists
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && appContext.reactContext != null
    }

    // optionsJson is handed unchanged to the platform as the public key creation request.
    AsyncFunction("create") { optionsJson: String, promise: Promise ->
      val activity = appContext.currentActivity
      // Checked before launching because the credential UI must be shown from an activity; with
      // none, the call ends at once.
      if (activity == null) {
        promise.resolve(mapOf("ok" to false, "why" to "no activity"))
        return@AsyncFunction
      }
      scope.launch {
        try {
          // new instance of credentialManager
          val manager = CredentialManager.create(activity)
          val request = CreatePublicKeyCredentialRequest(optionsJson)
          val result = manager.createCredential(activity, request)
          // A response of another type, or one without JSON, falls into the "no credential" result
          // instead of throwing.
          val json = (result as? CreatePublicKeyCredentialResponse)?.registrationResponseJson
          if (json == null) promise.resolve(mapOf("ok" to false, "why" to "the platform returned no credential"))
          else promise.resolve(mapOf("ok" to true, "json" to json))
        } catch (e: CreateCredentialCancellationException) {
          // This catch sits before the Throwable one so a user dismissal gets "cancelled" set
          // rather than reading as a plain failure.
          promise.resolve(mapOf("ok" to false, "cancelled" to true, "why" to "cancelled"))
        } catch (e: Throwable) {
          // A message-less exception gets the fallback text so "why" is always a string.
          promise.resolve(mapOf("ok" to false, "why" to (e.message ?: "this device refused")))
        }
      }
    }

    AsyncFunction("signIn") { optionsJson: String, googleClientId: String?, nonce: String?, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.resolve(mapOf("ok" to false, "why" to "no activity"))
        return@AsyncFunction
      }
      scope.launch {
        try {
          val options = mutableListOf<CredentialOption>(GetPublicKeyCredentialOption(optionsJson))
          // Both values are needed: with a client id but a null nonce, only the passkey option is
          // offered.
          if (googleClientId != null && nonce != null) {
            options.add(
              GetGoogleIdOption.Builder()
                .setServerClientId(googleClientId)
                .setFilterByAuthorizedAccounts(false)
                .setNonce(nonce)
                .build()
            )
          }
          val manager = CredentialManager.create(activity)
          val result = manager.getCredential(activity, GetCredentialRequest(options)).credential
          // "kind" tells the caller whether to read "json" or "idToken" from the map.
          when (result) {
            is PublicKeyCredential ->
              promise.resolve(
                mapOf(
                  "ok" to true,
                  "kind" to "passkey",
                  "json" to result.authenticationResponseJson
                )
              )
            is CustomCredential -> {
              // Google ID tokens arrive as a CustomCredential, so the type is checked before
              // createFrom parses its data bundle.
              if (result.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                val token = GoogleIdTokenCredential.createFrom(result.data)
                promise.resolve(mapOf("ok" to true, "kind" to "google", "idToken" to token.idToken))
              } else promise.resolve(mapOf("ok" to false, "why" to "that is not a credential this app can use"))
            }
            else -> promise.resolve(mapOf("ok" to false, "why" to "that is not a credential this app can use"))
          }
        } catch (e: GetCredentialCancellationException) {
          promise.resolve(mapOf("ok" to false, "cancelled" to true, "why" to "cancelled"))
        } catch (e: Throwable) {
          promise.resolve(mapOf("ok" to false, "why" to (e.message ?: "this device knows nobody here")))
        }
      }
    }
  }
}

// Stand-in for the phone's credential provider (a sign-in service that can't run here). androidx.credentials
// finds it through a service's meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY when the platform
// credential service is missing. It keeps the passkeys it creates in memory, for the one account the
// phone holds, and answers from each request: no keys, signatures or attestation.
package device

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.SecureRandom
import java.util.concurrent.Executor
import org.json.JSONObject

class PhoneCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
  private class Passkey(val id: String, val userId: String)

  companion object {
    const val ACCOUNT = "someone@example.com"
    // Passkeys by rp id, for as long as the process lives.
    private val passkeys = HashMap<String, MutableList<Passkey>>()
    private val random = SecureRandom()
  }

  override fun isAvailableOnDevice() = true

  override fun onCreateCredential(
    context: Context,
    request: CreateCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
  ) {
    val options = JSONObject((request as CreatePublicKeyCredentialRequest).requestJson)
    val rpId = options.getJSONObject("rp").getString("id")
    // Each create adds a new passkey, even for a user already registered; a phone's provider also
    // honours the request's excludeCredentials list.
    val passkey = Passkey(b64(ByteArray(16).also(random::nextBytes)), options.getJSONObject("user").getString("id"))
    synchronized(passkeys) { passkeys.getOrPut(rpId) { mutableListOf() }.add(passkey) }
    val json = response(passkey, "webauthn.create", options.getString("challenge"))
    executor.execute { callback.onResult(CreatePublicKeyCredentialResponse(json.toString())) }
  }

  override fun onGetCredential(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
  ) {
    for (option in request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>()) {
      val options = JSONObject(option.requestJson)
      // Takes the newest passkey for the rp id at once, while a phone's provider lets the user
      // pick among the matching passkeys.
      val passkey = synchronized(passkeys) { passkeys[options.optString("rpId")]?.lastOrNull() } ?: continue
      val json = response(passkey, "webauthn.get", options.getString("challenge"))
        .apply { getJSONObject("response").put("userHandle", passkey.userId) }
      executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(json.toString()))) }
      return
    }
    val google = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
    if (google == null) {
      executor.execute { callback.onError(NoCredentialException()) }
      return
    }
    // An unsigned token in the shape of a JWT, for this option's client and nonce.
    val claims = JSONObject().put("iss", "https://accounts.google.com").put("sub", ACCOUNT)
      .put("aud", google.serverClientId).put("nonce", google.nonce)
      .put("iat", System.currentTimeMillis() / 1000)
    val token = b64("{\"alg\":\"none\"}".toByteArray()) + "." + b64(claims.toString().toByteArray()) + "."
    val credential = GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(token).build()
    executor.execute { callback.onResult(GetCredentialResponse(credential)) }
  }

  override fun onClearCredential(
    request: ClearCredentialStateRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<Void?, ClearCredentialException>,
  ) {
    // Clears nothing and always succeeds; on a phone, clearing asks every provider to drop the
    // app's stored sign-in session.
    executor.execute { callback.onResult(null) }
  }

  private fun response(passkey: Passkey, type: String, challenge: String): JSONObject {
    val clientData = JSONObject().put("type", type).put("challenge", challenge)
    return JSONObject().put("id", passkey.id).put("rawId", passkey.id).put("type", "public-key")
      .put("authenticatorAttachment", "platform").put("clientExtensionResults", JSONObject())
      .put("response", JSONObject().put("clientDataJSON", b64(clientData.toString().toByteArray())))
  }

  private fun b64(bytes: ByteArray) =
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

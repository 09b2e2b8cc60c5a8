/*
 * Runs Passkeys available, create and signIn against the stub credential provider that Host plugs
 * into androidx.credentials. It then decodes the returned JSON to check that each challenge made
 * it through. The requests are WebAuthn options JSON with base64url values. signIn also takes a
 * client id and nonce for the token fallback.
 */
package net.pelvavo.passkeys

import android.util.Base64
import net.pelvavo.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasskeysModuleTest {
  private val host by lazy { Host() }

  private fun creation(rpId: String, user: String = """{"id":"dTE","name":"ada","displayName":"Ada"}""") =
    """{"rp":{"id":"$rpId","name":"Rp"},"user":$user,"challenge":"Y3JlYXRl",""" +
      """"pubKeyCredParams":[{"type":"public-key","alg":-7}]}"""

  /**
   * The provider keeps passkeys for as long as the process lives, so each test uses its own rp id;
   * none.example is never given a passkey.
   */
  private fun signIn(rpId: String) = """{"rpId":"$rpId","challenge":"c2lnbg"}"""

  /**
   * Decodes a base64url part into JSON, used for clientDataJSON and the token's claims.
   */
  private fun decoded(part: String) = JSONObject(String(Base64.decode(part, Base64.URL_SAFE)))

  @Test
  fun aPasskeyIsCreatedThenSignedInWith() {
    assertEquals(true, host.call("Passkeys.available"))
    val created = host.call("Passkeys.create", creation("made.example")) as Map<*, *>
    assertEquals(true, created["ok"])
    val registration = JSONObject(created["json"] as String)
    assertEquals("Y3JlYXRl", decoded(registration.getJSONObject("response").getString("clientDataJSON")).getString("challenge"))

    // Uses the same rp id as the creation, so the newest passkey there is the one just made, and
    // its id must match the registration's.
    val signedIn = host.call("Passkeys.signIn", signIn("made.example"), "client", "nonce") as Map<*, *>
    assertEquals(listOf(true, "passkey"), listOf(signedIn["ok"], signedIn["kind"]))
    val assertion = JSONObject(signedIn["json"] as String)
    assertEquals(registration.getString("id"), assertion.getString("id"))
    assertEquals("c2lnbg", decoded(assertion.getJSONObject("response").getString("clientDataJSON")).getString("challenge"))
  }

  @Test
  fun withNoPasskeyAGoogleTokenComesForTheClientAndNonce() {
    val signedIn = host.call("Passkeys.signIn", signIn("none.example"), "client-7", "nonce-7") as Map<*, *>
    assertEquals(listOf(true, "google"), listOf(signedIn["ok"], signedIn["kind"]))
    // The token's middle part holds the claims, and aud and nonce must echo the arguments.
    val claims = decoded((signedIn["idToken"] as String).split('.')[1])
    assertEquals(listOf("client-7", "nonce-7"), listOf(claims.getString("aud"), claims.getString("nonce")))
  }

  @Test
  fun failuresResolveWithAReason() {
    // A user without a name fails before any passkey is made, and the message is passed through as
    // why.
    assertEquals(mapOf("ok" to false, "why" to "user.name must be defined in requestJson"),
      host.call("Passkeys.create", creation("bad.example", """{"id":"dTE","displayName":"Ada"}""")))
    // The Google option needs both a client id and a nonce.
    assertEquals(mapOf("ok" to false, "why" to "this device knows nobody here"),
      host.call("Passkeys.signIn", signIn("none.example"), "client-7", null))
    val noActivity = Host(withActivity = false)
    assertEquals(mapOf("ok" to false, "why" to "no activity"), noActivity.call("Passkeys.create", creation("a.example")))
    assertEquals(mapOf("ok" to false, "why" to "no activity"), noActivity.call("Passkeys.signIn", signIn("a.example")))
  }
}

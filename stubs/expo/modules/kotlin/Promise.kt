// Stand-in for Expo's module runtime (a host program that can't run here): the promise an async
// function resolves. It keeps the value so that a host can hand it back.
package expo.modules.kotlin

/**
 * Only resolve exists here; Expo's Promise also has reject, which a module here cannot call.
 */
class Promise {
  @Volatile var settled = false
    private set
  @Volatile var value: Any? = null
    private set

  fun resolve(value: Any?) {
    this.value = value
    settled = true
  }
}

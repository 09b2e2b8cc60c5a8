// Stand-in for Expo's module runtime (a host program that can't run here): the definition builder
// in the shapes the modules call it. What it builds lets a host call each function by its name with
// a list of arguments, as JavaScript does; a missing trailing argument comes as null.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, (args: List<Any?>, promise: Promise) -> Unit>,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var moduleName = ""
  private val byName = LinkedHashMap<String, (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) {
    moduleName = name
  }

  // A function gives its result at once.
  fun Function(name: String, body: () -> Any?) {
    byName[name] = { _, promise -> promise.resolve(body()) }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    byName[name] = { _, promise -> body(promise) }
  }

  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    // The cast is unchecked, so any value passes and a missing argument comes as null. Expo
    // converts each argument to its declared type and rejects wrong calls.
    byName[name] = { args, promise -> body(args.getOrNull(0) as P0, promise) }
  }

  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2, Promise) -> Unit) {
    byName[name] = { args, promise ->
      body(args.getOrNull(0) as P0, args.getOrNull(1) as P1, args.getOrNull(2) as P2, promise)
    }
  }

  fun build() = ModuleDefinitionData(moduleName, byName)
}

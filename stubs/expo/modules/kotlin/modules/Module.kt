// Stand-in for Expo's module runtime (a host program that can't run here): the base class of a
// native module; the host sets its app context, then loads its definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

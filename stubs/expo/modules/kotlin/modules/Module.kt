// Stand-in for Expo's module runtime: the base of a native module, which the host creates, gives
// an AppContext and asks for its definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}

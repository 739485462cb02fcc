// Stand-in for Expo's module runtime: the ModuleDefinition { … } builder. What it builds holds the
// module's name, its event handlers and its functions, which the host calls by name with a list of
// arguments, as the JavaScript bridge does; an AsyncFunction call returns the Promise it settles.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData {
    var name = ""
        private set
    val events = mutableMapOf<String, () -> Unit>()
    val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    fun Name(name: String) {
        this.name = name
    }

    fun OnCreate(body: () -> Unit) {
        events["OnCreate"] = body
    }

    fun OnDestroy(body: () -> Unit) {
        events["OnDestroy"] = body
    }

    fun OnActivityEntersForeground(body: () -> Unit) {
        events["OnActivityEntersForeground"] = body
    }

    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        functions[name] = { Promise().also(body) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <A> AsyncFunction(name: String, body: (A, Promise) -> Unit) {
        functions[name] = { args -> Promise().also { body(args[0] as A, it) } }
    }

    @Suppress("UNCHECKED_CAST")
    fun <A, B> AsyncFunction(name: String, body: (A, B, Promise) -> Unit) {
        functions[name] = { args -> Promise().also { body(args[0] as A, args[1] as B, it) } }
    }

    @Suppress("UNCHECKED_CAST")
    fun <A, B, C> AsyncFunction(name: String, body: (A, B, C, Promise) -> Unit) {
        functions[name] = { args -> Promise().also { body(args[0] as A, args[1] as B, args[2] as C, it) } }
    }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

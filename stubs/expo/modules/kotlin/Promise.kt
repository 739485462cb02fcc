// Stand-in for Expo's module runtime (not served by any registry reached here): the promise that
// an AsyncFunction settles, holding what it got so that the host can report it.
package expo.modules.kotlin

class Promise {
    var settled = false
        private set
    var value: Any? = null
        private set
    var code: String? = null
        private set
    var message: String? = null
        private set

    fun resolve(value: Any?) {
        settled = true
        this.value = value
    }

    fun reject(code: String, message: String?, cause: Throwable?) {
        settled = true
        this.code = code
        this.message = message
    }

    override fun toString() = when {
        !settled -> "pending"
        code != null -> "rejected $code: $message"
        else -> "resolved $value"
    }
}

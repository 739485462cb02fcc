// Stand-in for Expo's module runtime: what the host hands a module, here only its Android context.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)

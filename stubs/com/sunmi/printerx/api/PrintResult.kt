// Stand-in for the printer SDK: the callback that reports how a queued print ended.
package com.sunmi.printerx.api

abstract class PrintResult {
    abstract fun onResult(resultCode: Int, message: String?)
}

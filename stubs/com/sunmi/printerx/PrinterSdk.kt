// Stand-in for the printer SDK (not served by any registry reached here) and the terminal's
// built-in printer, a device: getPrinter binds it and reports it as the default printer.
package com.sunmi.printerx

import android.content.Context
import com.sunmi.printerx.api.CashDrawerApi
import com.sunmi.printerx.api.LcdApi
import com.sunmi.printerx.api.LineApi
import com.sunmi.printerx.api.QueryApi

object PrinterSdk {
    /** The printer that the last getPrinter bound, until destroy() releases it. */
    var printer: Printer? = null
        private set

    fun getInstance() = this

    fun getPrinter(context: Context, listen: PrinterListen) {
        printer = Printer()
        listen.onDefPrinter(printer)
    }

    fun destroy() {
        printer = null
    }

    class Printer {
        private val queryApi = QueryApi()
        private val lineApi = LineApi()
        private val cashDrawerApi = CashDrawerApi()
        private val lcdApi = LcdApi()

        fun queryApi() = queryApi
        fun lineApi() = lineApi
        fun cashDrawerApi() = cashDrawerApi
        fun lcdApi() = lcdApi
    }

    interface PrinterListen {
        fun onDefPrinter(p: Printer?)
        fun onPrinters(printers: MutableList<Printer>?)
    }
}

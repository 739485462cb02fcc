// Stand-in for the printer SDK and the terminal's printer, cash drawer and customer display: what a
// Printer's queryApi(), lineApi(), cashDrawerApi() and lcdApi() give. The printer keeps what it
// prints, in order, as readable lines.
package com.sunmi.printerx.api

import android.graphics.Bitmap
import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.Command
import com.sunmi.printerx.enums.DividingLine
import com.sunmi.printerx.enums.PrinterInfo
import com.sunmi.printerx.enums.Status
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.BitmapStyle
import com.sunmi.printerx.style.QrStyle
import com.sunmi.printerx.style.TextStyle

class QueryApi {
    /**
     * Status is always READY in this stub, whatever state the device is in, unlike the SDK, which
     * reports the printer's actual state.
     */
    val status get() = Status.READY

    fun getInfo(info: PrinterInfo): String? = when (info) {
        PrinterInfo.NAME -> "Built-in printer"
        // Here the paper width comes from the sunmi.paper system property, or "58mm" if it is
        // unset, rather than from the device as in the SDK.
        PrinterInfo.PAPER -> System.getProperty("sunmi.paper", "58mm")
    }
}

class LineApi {
    /** What reached the paper, a line each. */
    val printed = mutableListOf<String>()
    /** The alignment that initLine gave the current line. */
    var align = Align.LEFT
        private set
    private var transMode = false
    private val pending = mutableListOf<String>()

    private fun out(line: String) {
        if (transMode) pending += line else printed += line
    }

    fun initLine(style: BaseStyle) {
        align = style.align
    }

    fun printText(text: String, style: TextStyle) {
        out("text $align size=${style.textSize} bold=${style.bold} underline=${style.underline}: ${text.trimEnd('\n')}")
    }

    fun printTexts(texts: Array<String>, widths: IntArray, styles: Array<TextStyle>) {
        require(texts.size == widths.size && texts.size == styles.size) { "texts, widths and styles differ in length" }
        out(texts.indices.joinToString(" | ", "row ") { "${texts[it]} (${widths[it]} ${styles[it].align} size=${styles[it].textSize})" })
    }

    fun printQrCode(data: String, style: QrStyle) {
        out("qr $align dot=${style.dot} level=${style.errorLevel}: $data")
    }

    fun printBitmap(bitmap: Bitmap, style: BitmapStyle) {
        out("bitmap $align ${bitmap.width}x${bitmap.height} width=${style.width}")
    }

    fun printDividingLine(type: DividingLine, height: Int) {
        out("${type.name.lowercase()} line $height")
    }

    fun autoOut() {
        out("cut")
    }

    fun enableTransMode(on: Boolean) {
        transMode = on
    }

    fun printTrans(result: PrintResult) {
        printed += pending
        pending.clear()
        result.onResult(0, null)
    }
}

class CashDrawerApi {
    var openings = 0
        private set

    fun open(result: PrintResult?) {
        openings++
        result?.onResult(0, null)
    }
}

class LcdApi {
    var awake = false
        private set
    /** What the display shows; empty when blank. */
    var shows = ""
        private set

    fun config(command: Command) {
        when (command) {
            Command.WAKE -> awake = true
            Command.CLEAR -> shows = ""
        }
    }

    fun showDigital(digital: String) {
        shows = digital
    }
}

/*
 * Exposes a Sunmi device's printer, cash drawer, customer LCD and the system beeper to JavaScript
 * as the Expo module "SunmiHardware". Binding is asynchronous: initPrinter asks PrinterSdk for a
 * printer, and the listener callbacks later fill the shared printer field. Calls made before that
 * happens fail inside requirePrinter. The bindAttempted and bindError fields track the binding,
 * are reset in the foreground hook while no printer is bound, and are reported by isAvailable and
 * getBindingInfo. Query functions and cutPaper resolve with fallback values on failure, while the
 * other output functions reject with an error code.
 */
package com.galmevik.nativepos.sunmi

import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.util.Base64
import android.util.Log
import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.api.PrintResult
import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.Command
import com.sunmi.printerx.enums.DividingLine
import com.sunmi.printerx.enums.ErrorLevel
import com.sunmi.printerx.enums.PrinterInfo
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.BitmapStyle
import com.sunmi.printerx.style.QrStyle
import com.sunmi.printerx.style.TextStyle
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray
import org.json.JSONObject

class SunmiHardwareModule : Module() {
    /**
     * Default text size for printText calls without a textSize option and for every printTable
     * column. It is changed only by setFontSize.
     */
    private var currentFontSize: Int = 24
    /**
     * Makes initPrinter a no-op once a request has been made. It is cleared only by the foreground
     * hook, and only while no printer is bound.
     */
    private var bindAttempted: Boolean = false
    /**
     * Message of the last failed bind, or null. It is exposed through getBindingInfo.
     */
    private var bindError: String? = null
    /**
     * Filled asynchronously by the listener callbacks. It stays null until one of them runs and
     * again after OnDestroy.
     */
    private var printer: PrinterSdk.Printer? = null

    companion object {
        private const val TAG = "SunmiHardware"
    }

    /**
     * Returns early when a printer is bound or a request was already made. A missing reactContext
     * leaves bindAttempted false, so a later call can try again.
     */
    private fun initPrinter() {
        if (printer != null || bindAttempted) return
        val ctx = appContext.reactContext
        if (ctx == null) {
            bindError = "reactContext is null"
            Log.w(TAG, "reactContext is null — cannot init yet")
            return
        }
        // Set before the SDK call, so a repeated call made while the request is pending does
        // nothing.
        bindAttempted = true
        bindError = null
        try {
            PrinterSdk.getInstance().getPrinter(
                ctx,
                object : PrinterSdk.PrinterListen {
                    // Assigns unconditionally, even a null p, and so replaces any printer already
                    // chosen by onPrinters.
                    override fun onDefPrinter(p: PrinterSdk.Printer?) {
                        printer = p
                        bindError = null
                        Log.i(TAG, "Printer connected via PrinterSdk: ${p?.queryApi()?.getInfo(
                            PrinterInfo.NAME
                        )}")
                    }

                    override fun onPrinters(printers: MutableList<PrinterSdk.Printer>?) {
                        // Other printers detected — select the first one if no default
                        if (printer == null) {
                            // isNullOrEmpty guarantees printers[0] exists in this branch.
                            if (!printers.isNullOrEmpty()) {
                                printer = printers[0]
                                bindError = null
                                Log.i(TAG, "Printer selected from list: ${printers[0].queryApi()?.getInfo(
                                    PrinterInfo.NAME
                                )}")
                            }
                        }
                    }
                }
            )
        } catch (e: Exception) {
            // bindAttempted stays true after a thrown error, so only the foreground hook will
            // retry.
            bindError = e.message ?: e.toString()
            Log.e(TAG, "Failed to init PrinterSdk", e)
        }
    }

    private fun requirePrinter(): PrinterSdk.Printer {
        return printer ?: throw IllegalStateException("Sunmi printer not connected")
    }

    /**
     * Any value other than "center" or "right", null included, gives LEFT.
     */
    private fun mapAlign(align: String?): Align {
        return when (align) {
            "center" -> Align.CENTER
            "right" -> Align.RIGHT
            else -> Align.LEFT
        }
    }

    /**
     * Numeric alignment used by printTable: 1 is center, 2 is right, and anything else (0, -1, 5)
     * is left.
     */
    private fun mapAlignInt(align: Int): Align {
        return when (align) {
            1 -> Align.CENTER
            2 -> Align.RIGHT
            else -> Align.LEFT
        }
    }

    /**
     * 1 to 3 select M, Q and H. 0 and every out-of-range value fall back to L.
     */
    private fun mapErrorLevel(level: Int): ErrorLevel {
        return when (level) {
            1 -> ErrorLevel.M
            2 -> ErrorLevel.Q
            3 -> ErrorLevel.H
            else -> ErrorLevel.L
        }
    }

    override fun definition() = ModuleDefinition {
        Name("SunmiHardware")

        OnCreate {
            initPrinter()
        }

        // The reset is required because initPrinter returns immediately while bindAttempted is
        // true.
        OnActivityEntersForeground {
            if (printer == null) {
                bindAttempted = false
                initPrinter()
            }
        }

        // bindAttempted is not cleared here, so a later call to initPrinter stays a no-op until
        // the foreground hook runs.
        OnDestroy {
            try { PrinterSdk.getInstance().destroy() } catch (e: Exception) {
                Log.w(TAG, "Error destroying PrinterSdk", e)
            }
            printer = null
        }

        // ============ Binding Diagnostics ============

        Function("isAvailable") {
            // Binding only starts the request. This can return false until a listener callback
            // assigns the printer.
            if (printer == null && !bindAttempted) {
                initPrinter()
            }
            printer != null
        }

        Function("getBindingInfo") {
            JSONObject().apply {
                put("serviceConnected", printer != null)
                put("bindAttempted", bindAttempted)
                put("bindError", bindError)
                // Reports the SDK artifact name only while a printer is bound.
                put("packageUsed", if (printer != null) "com.sunmi:printerx" else null)
            }.toString()
        }

        // ============ Status & Info ============

        AsyncFunction("getPrinterStatus") { promise: Promise ->
            try {
                val status = requirePrinter().queryApi().status
                // The status enum name is lowercased. A missing printer or any query error
                // resolves "error" instead of rejecting.
                promise.resolve(status.name.lowercase())
            } catch (e: Exception) {
                Log.e(TAG, "getPrinterStatus failed", e)
                promise.resolve("error")
            }
        }

        AsyncFunction("getModel") { promise: Promise ->
            try {
                val p = requirePrinter()
                val name = try {
                    p.queryApi().getInfo(PrinterInfo.NAME)
                } catch (e: Exception) { "" }
                // A null or empty SDK name falls back to the device's manufacturer and model. With
                // no printer at all the outer catch resolves "Sunmi Printer".
                val result = if (name.isNullOrEmpty()) {
                    Build.MANUFACTURER + " " + Build.MODEL
                } else {
                    name
                }
                promise.resolve(result)
            } catch (e: Exception) {
                promise.resolve("Sunmi Printer")
            }
        }

        AsyncFunction("getPaperWidth") { promise: Promise ->
            try {
                val p = requirePrinter()
                val paperSize = try {
                    p.queryApi().getInfo(PrinterInfo.PAPER) ?: ""
                } catch (e: Exception) { "" }
                // Substring match with "80" checked first, so any paper string containing "80"
                // gives 80. Null, unrecognised text or a failed query gives 58.
                val width = when {
                    paperSize.contains("80") -> 80
                    paperSize.contains("58") -> 58
                    else -> 58
                }
                promise.resolve(width)
            } catch (e: Exception) {
                promise.resolve(58)
            }
        }

        // ============ Paper Control ============

        AsyncFunction("lineWrap") { lines: Int, promise: Promise ->
            try {
                val p = requirePrinter()
                p.lineApi().printDividingLine(
                    DividingLine.EMPTY,
                    lines * 24
                )
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("PRINT_ERROR", e.message, e)
            }
        }

        AsyncFunction("cutPaper") { promise: Promise ->
            try {
                val p = requirePrinter()
                // Any exception, including having no printer, is swallowed and the promise still
                // resolves.
                p.lineApi().autoOut()
                promise.resolve(null)
            } catch (e: Exception) {
                promise.resolve(null)
            }
        }

        // ============ Text Printing ============

        AsyncFunction("setFontSize") { size: Int, promise: Promise ->
            try {
                // Only stores the size. It takes effect on later printText calls without textSize
                // and on printTable.
                currentFontSize = size
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("PRINT_ERROR", e.message, e)
            }
        }

        AsyncFunction("printText") { text: String, options: Map<String, Any?>, promise: Promise ->
            try {
                val p = requirePrinter()
                // Options of the wrong type silently fall back to the defaults through as?. A
                // textSize of any numeric type is truncated by toInt, so 18.7 becomes 18.
                val bold = options["bold"] as? Boolean ?: false
                val underline = options["underline"] as? Boolean ?: false
                val align = options["align"] as? String ?: "left"
                val textSize = (options["textSize"] as? Number)?.toInt() ?: currentFontSize

                val lineApi = p.lineApi()
                // Alignment is applied to the line before its text is added.
                lineApi.initLine(BaseStyle.getStyle().setAlign(mapAlign(align)))
                val style = TextStyle.getStyle()
                    .setTextSize(textSize)
                    .enableBold(bold)
                    .enableUnderline(underline)
                // The appended newline makes each call end its own line.
                lineApi.printText(text + "\n", style)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("PRINT_ERROR", e.message, e)
            }
        }

        // ============ Image Printing ============

        AsyncFunction("printImage") { base64Data: String, maxWidth: Int, promise: Promise ->
            try {
                val p = requirePrinter()
                // Malformed Base64 throws IllegalArgumentException and rejects the promise. Bytes
                // that BitmapFactory cannot decode give null, so nothing is printed but the
                // promise still resolves.
                val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                if (bitmap != null) {
                    val lineApi = p.lineApi()
                    val style = BitmapStyle.getStyle().setWidth(maxWidth)
                    lineApi.printBitmap(bitmap, style)
                    // Frees the pixel memory right after printing. The bitmap must not be touched
                    // past this point.
                    bitmap.recycle()
                }
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("PRINT_ERROR", e.message, e)
            }
        }

        // ============ QR Code ============

        AsyncFunction("printQR") { data: String, size: Int, errorLevel: Int, promise: Promise ->
            try {
                val p = requirePrinter()
                val lineApi = p.lineApi()
                // QR codes are always centred, whatever the caller wants. Alignment is set back to
                // left afterwards for later output.
                lineApi.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                val qrStyle = QrStyle.getStyle()
                    .setDot(size)
                    .setErrorLevel(mapErrorLevel(errorLevel))
                lineApi.printQrCode(data, qrStyle)
                lineApi.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("PRINT_ERROR", e.message, e)
            }
        }

        // ============ Table Printing ============

        AsyncFunction("printTable") { textsJson: String, widthsJson: String, alignsJson: String, promise: Promise ->
            try {
                val p = requirePrinter()
                val texts = JSONArray(textsJson)
                val widths = JSONArray(widthsJson)
                val aligns = JSONArray(alignsJson)

                // The three arrays are parsed independently and their lengths are not compared, so
                // callers must send matching lengths. For example, texts ["Item","Qty"], widths
                // [2,1] and aligns [0,2] give a left item column and a right quantity column.
                val textArray = Array(texts.length()) { texts.getString(it) }
                val widthArray = IntArray(widths.length()) { widths.getInt(it) }
                // Every column uses the shared currentFontSize; per-column sizes are not
                // supported.
                val styles = Array(aligns.length()) { i ->
                    TextStyle.getStyle()
                        .setAlign(mapAlignInt(aligns.getInt(i)))
                        .setTextSize(currentFontSize)
                }

                p.lineApi().printTexts(textArray, widthArray, styles)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("PRINT_ERROR", e.message, e)
            }
        }

        // ============ Transaction Mode ============

        AsyncFunction("beginTransaction") { promise: Promise ->
            try {
                val p = requirePrinter()
                // Must be paired with commitTransaction, which prints and switches the mode off
                // again.
                p.lineApi().enableTransMode(true)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("PRINT_ERROR", e.message, e)
            }
        }

        AsyncFunction("commitTransaction") { promise: Promise ->
            try {
                val p = requirePrinter()
                val lineApi = p.lineApi()
                // resultCode is not inspected, so the promise resolves once printTrans and
                // enableTransMode return, regardless of what the callback later reports.
                lineApi.printTrans(object : PrintResult() {
                    override fun onResult(resultCode: Int, message: String?) {
                    }
                })
                lineApi.enableTransMode(false)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("PRINT_ERROR", e.message, e)
            }
        }

        // ============ Cash Drawer ============

        AsyncFunction("openCashDrawer") { promise: Promise ->
            try {
                val p = requirePrinter()
                // Opens the drawer through the printer's API with a null argument. It fails like
                // the other calls when no printer is bound.
                p.cashDrawerApi().open(null)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("DRAWER_ERROR", e.message, e)
            }
        }

        // ============ Beeper ============

        AsyncFunction("playBeep") { promise: Promise ->
            try {
                // Needs no printer. Each call creates a new ToneGenerator and plays a 150 ms beep
                // at maximum volume on the system stream.
                ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("BEEP_ERROR", e.message, e)
            }
        }

        // ============ LCD Customer Display ============

        AsyncFunction("lcdShowDigital") { amount: String, promise: Promise ->
            try {
                val p = requirePrinter()
                val lcdApi = p.lcdApi()
                // Wakes the display before writing, so the amount is shown even if the LCD was
                // off.
                lcdApi.config(Command.WAKE)
                lcdApi.showDigital(amount)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("LCD_ERROR", e.message, e)
            }
        }

        AsyncFunction("lcdClear") { promise: Promise ->
            try {
                val p = requirePrinter()
                // Clears the customer display. It rejects with LCD_ERROR when no printer is bound.
                p.lcdApi().config(Command.CLEAR)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("LCD_ERROR", e.message, e)
            }
        }
    }
}

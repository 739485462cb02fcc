/*
 * Tests SunmiHardwareModule under Robolectric by calling its functions by name with a list of
 * arguments, as the JavaScript bridge would. Each test builds a module definition, fires its
 * OnCreate event, and compares each result's string form with what the printer, cash drawer,
 * display and ToneGenerator shadow recorded. The printer lives in the PrinterSdk singleton, so the
 * tests read it through getters rather than keeping a reference.
 */
package com.galmevik.nativepos.sunmi

import android.content.Context
import android.graphics.Bitmap
import android.media.ToneGenerator
import android.util.Base64
import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.enums.Align
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToneGenerator
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class SunmiHardwareModuleTest {
    /**
     * JUnit makes a new instance of this class for each test, so every test starts with its own
     * definition on which OnCreate has already run.
     */
    private var module = start(RuntimeEnvironment.getApplication())
    /**
     * This reads the PrinterSdk singleton on each use, and the !! throws if no printer is bound,
     * for example after OnDestroy has cleared it.
     */
    private val printer get() = PrinterSdk.getInstance().printer!!
    private val printed get() = printer.lineApi().printed

    /**
     * Passing a null context gives a host without a React context, which noPrinter uses to check
     * the fallback answers.
     */
    private fun start(context: Context?): ModuleDefinitionData =
        SunmiHardwareModule().apply { appContext = AppContext(context) }.definition().apply { events.getValue("OnCreate")() }

    /**
     * Arguments are passed by position, so their order must match the function's parameters.
     * toString turns every result into one string: a Promise prints as "resolved X" or "rejected
     * CODE: message", and a Boolean prints as "true" or "false".
     */
    private fun call(name: String, vararg args: Any?) = module.functions.getValue(name)(args.toList()).toString()

    /**
     * The options go in as a Map, the form in which a JavaScript object arrives.
     */
    private fun text(text: String, vararg options: Pair<String, Any?>) = call("printText", text, mapOf(*options))

    @Test
    fun binding() {
        assertEquals("true", call("isAvailable"))
        val info = JSONObject(call("getBindingInfo"))
        assertTrue(info.getBoolean("serviceConnected") && info.getBoolean("bindAttempted"))
        assertEquals("com.sunmi:printerx", info.getString("packageUsed"))
        assertFalse(info.has("bindError"))
    }

    @Test
    fun statusAndInfo() {
        assertEquals("resolved ready", call("getPrinterStatus"))
        assertEquals("resolved Built-in printer", call("getModel"))
        assertEquals("resolved 58", call("getPaperWidth"))
        // With this property set, the paper width reads 80. Clearing it in finally keeps other
        // tests at the 58 default.
        System.setProperty("sunmi.paper", "80mm")
        try {
            assertEquals("resolved 80", call("getPaperWidth"))
        } finally {
            System.clearProperty("sunmi.paper")
        }
    }

    @Test
    fun paper() {
        assertEquals("resolved null", call("lineWrap", 2))
        assertEquals("resolved null", call("cutPaper"))
        assertEquals(listOf("empty line 48", "cut"), printed)
    }

    @Test
    fun text() {
        // These options apply only to this line: the next text falls back to LEFT, not bold and
        // not underlined, and takes the size set by setFontSize.
        assertEquals("resolved null", text("Total", "bold" to true, "underline" to true, "align" to "right", "textSize" to 32))
        call("setFontSize", 30)
        text("Thanks")
        assertEquals(listOf("text RIGHT size=32 bold=true underline=true: Total", "text LEFT size=30 bold=false underline=false: Thanks"), printed)
    }

    @Test
    fun mapping() {
        // The size 20.9 is cut to 20. The unknown align "middle" gives LEFT at the default size
        // 24, and so does table align code 7. QR levels 0, 2 and 3 give L, Q and H.
        text("a", "align" to "center", "textSize" to 20.9)
        text("b", "align" to "middle")
        call("printTable", "[\"x\"]", "[1]", "[7]")
        listOf(0, 2, 3).forEach { call("printQR", "q", 4, it) }
        assertEquals(listOf("text CENTER size=20 bold=false underline=false: a", "text LEFT size=24 bold=false underline=false: b",
            "row x (1 LEFT size=24)", "qr CENTER dot=4 level=L: q", "qr CENTER dot=4 level=Q: q", "qr CENTER dot=4 level=H: q"), printed)
    }

    @Test
    fun image() {
        // A real 3x2 PNG decodes and prints. Valid base-64 that is not an image resolves without
        // printing anything, while "A" is rejected as bad base-64.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals("resolved null", call("printImage", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), 200))
        assertEquals("resolved null", call("printImage", Base64.encodeToString("no image".toByteArray(), Base64.DEFAULT), 200))
        assertEquals("rejected PRINT_ERROR: bad base-64", call("printImage", "A", 200))
        assertEquals(listOf("bitmap LEFT 3x2 width=200"), printed)
    }

    @Test
    fun qr() {
        assertEquals("resolved null", call("printQR", "receipt:7", 6, 1))
        assertEquals(listOf("qr CENTER dot=6 level=M: receipt:7"), printed)
        // The QR code prints centred, but the line alignment is expected to be back at LEFT
        // afterwards, so later output is not centred.
        assertEquals(Align.LEFT, printer.lineApi().align)
    }

    @Test
    fun table() {
        // Widths and align codes pair up by position, with codes 0, 1 and 2 giving LEFT, CENTER
        // and RIGHT. Every cell takes the current font size, 28.
        call("setFontSize", 28)
        assertEquals("resolved null", call("printTable", "[\"Item\",\"2\",\"9.50\"]", "[2,1,1]", "[0,1,2]"))
        // Malformed JSON and arrays of unequal length are both rejected with PRINT_ERROR, and
        // neither prints a row.
        assertTrue(call("printTable", "[\"Item\"", "[2]", "[0]").startsWith("rejected PRINT_ERROR"))
        assertTrue(call("printTable", "[\"Item\",\"2\"]", "[2]", "[0,1]").startsWith("rejected PRINT_ERROR"))
        assertEquals(listOf("row Item (2 LEFT size=28) | 2 (1 CENTER size=28) | 9.50 (1 RIGHT size=28)"), printed)
    }

    @Test
    fun transaction() {
        // Output between begin and commit is held back, so nothing reaches the paper until
        // commitTransaction releases it in order.
        call("beginTransaction")
        text("Total")
        call("cutPaper")
        assertEquals(listOf<String>(), printed)
        assertEquals("resolved null", call("commitTransaction"))
        assertEquals(listOf("text LEFT size=24 bold=false underline=false: Total", "cut"), printed)
    }

    @Test
    fun cashDrawer() {
        assertEquals("resolved null", call("openCashDrawer"))
        assertEquals(1, printer.cashDrawerApi().openings)
    }

    @Test
    fun beeper() {
        assertEquals("resolved null", call("playBeep"))
        // ShadowToneGenerator records each tone played, so the beep is checked by its tone type.
        assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP), ShadowToneGenerator.getPlayedTones().map { it.type() })
    }

    @Test
    fun lcd() {
        assertEquals("resolved null", call("lcdShowDigital", "12.50"))
        // Showing digits is expected to wake the display as well.
        assertTrue(printer.lcdApi().awake)
        assertEquals("12.50", printer.lcdApi().shows)
        assertEquals("resolved null", call("lcdClear"))
        assertEquals("", printer.lcdApi().shows)
    }

    @Test
    fun lifecycle() {
        // OnDestroy makes the module unavailable, and entering the foreground makes it available
        // again.
        module.events.getValue("OnDestroy")()
        assertEquals("false", call("isAvailable"))
        module.events.getValue("OnActivityEntersForeground")()
        assertEquals("true", call("isAvailable"))
    }

    @Test
    fun noPrinter() {
        // This replaces the default module with one that has no context, so no printer is bound.
        // Read-only calls resolve with fallback values and cutPaper resolves, while text, drawer
        // and display calls are rejected, each with its own error code.
        module = start(null)
        assertEquals("false", call("isAvailable"))
        val info = JSONObject(call("getBindingInfo"))
        assertEquals("reactContext is null", info.getString("bindError"))
        assertFalse(info.getBoolean("bindAttempted") || info.has("packageUsed"))
        assertEquals("resolved error", call("getPrinterStatus"))
        assertEquals("resolved Sunmi Printer", call("getModel"))
        assertEquals("resolved 58", call("getPaperWidth"))
        assertEquals("resolved null", call("cutPaper"))
        assertEquals("rejected PRINT_ERROR: Sunmi printer not connected", text("Total"))
        assertEquals("rejected DRAWER_ERROR: Sunmi printer not connected", call("openCashDrawer"))
        assertEquals("rejected LCD_ERROR: Sunmi printer not connected", call("lcdClear"))
    }
}

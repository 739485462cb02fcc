package com.galmevik.nativepos.sunmi

import com.sunmi.printerx.PrinterSdk
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File

/**
 * The start: does the host's part. Loads the module that expo-module.config.json names, as an Expo
 * app's autolinking does, runs the JavaScript calls of a JSON file (-Dcalls=FILE, each
 * ["name", arg, …]) and prints each result, then what the terminal printed and shows.
 * Run with: mvn -q test -Dtest=SunmiHardwareExample [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner::class)
class SunmiHardwareExample {
    @Test
    fun run() {
        val config = JSONObject(File("expo-module.config.json").readText())
        val module = Class.forName(config.getJSONObject("android").getJSONArray("modules").getString(0))
            .getDeclaredConstructor().newInstance() as Module
        module.appContext = AppContext(RuntimeEnvironment.getApplication())
        val definition = module.definition()
        definition.events["OnCreate"]?.invoke()

        val calls = JSONArray(File(System.getProperty("calls", "example/calls.json")).readText())
        for (i in 0 until calls.length()) {
            val call = calls.getJSONArray(i)
            val args = (1 until call.length()).map { call.get(it) }.map { arg ->
                if (arg is JSONObject) arg.keys().asSequence().associateWith { arg.get(it) } else arg
            }
            println("${call.getString(0)}$args -> ${definition.functions.getValue(call.getString(0))(args)}")
        }

        val printer = PrinterSdk.getInstance().printer
        definition.events["OnDestroy"]?.invoke()
        println("Printed:")
        printer?.lineApi()?.printed?.forEach { println("  $it") }
        println("Cash drawer opened ${printer?.cashDrawerApi()?.openings ?: 0} time(s)")
        println("Display shows: '${printer?.lcdApi()?.shows ?: ""}'")
        println("Tones played: ${ShadowToneGenerator.getPlayedTones()}")
    }
}

// Stand-in for the printer SDK (not served by any registry reached here): the enums it takes and gives.
package com.sunmi.printerx.enums

enum class Align { LEFT, CENTER, RIGHT }

enum class ErrorLevel { L, M, Q, H }

enum class PrinterInfo { NAME, PAPER }

enum class DividingLine { EMPTY }

enum class Command { WAKE, CLEAR }

enum class Status { READY }

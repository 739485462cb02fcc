// Stand-in for the printer SDK: the styles that a print call takes, each made by getStyle() and
// set by chained setters.
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.ErrorLevel

class BaseStyle {
    var align = Align.LEFT
        private set

    fun setAlign(align: Align) = apply { this.align = align }

    companion object {
        fun getStyle() = BaseStyle()
    }
}

class TextStyle {
    var align = Align.LEFT
        private set
    var textSize = 24
        private set
    var bold = false
        private set
    var underline = false
        private set

    fun setAlign(align: Align) = apply { this.align = align }
    fun setTextSize(textSize: Int) = apply { this.textSize = textSize }
    fun enableBold(bold: Boolean) = apply { this.bold = bold }
    fun enableUnderline(underline: Boolean) = apply { this.underline = underline }

    companion object {
        fun getStyle() = TextStyle()
    }
}

class BitmapStyle {
    var width = 0
        private set

    fun setWidth(width: Int) = apply { this.width = width }

    companion object {
        fun getStyle() = BitmapStyle()
    }
}

class QrStyle {
    var dot = 4
        private set
    var errorLevel = ErrorLevel.L
        private set

    fun setDot(dot: Int) = apply { this.dot = dot }
    fun setErrorLevel(errorLevel: ErrorLevel) = apply { this.errorLevel = errorLevel }

    companion object {
        fun getStyle() = QrStyle()
    }
}

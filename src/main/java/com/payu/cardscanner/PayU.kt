/*
 * Entry point for the scanner. It keeps the listener that the activity reports to and the
 * background colour passed to it as the "color" extra; setBackgroundColor returns the object so it
 * can be chained before openScanner.
 */
package com.payu.cardscanner

import android.content.Context
import android.content.Intent
import androidx.core.content.res.ResourcesCompat
import com.payu.cardscanner.callbacks.PayUCardListener

object PayU {
    internal var payUCardListener: PayUCardListener? = null
    /**
     * null means no color was set; the default is resolved once and then kept.
     */
    internal var color: Int? = null
    fun openScanner(context: Context, callback: PayUCardListener) {
        if(color == null) {
            color = ResourcesCompat.getColor(context.resources, R.color.payu_color_25272c, context.theme)
        }
        val intent = Intent(context, CardScannerActivity::class.java)
        intent.putExtra("color", color!!)
        // Overwritten on each call, so only the latest caller receives results.
        payUCardListener = callback
        context.startActivity(intent)
    }

    fun setBackgroundColor(color : Int) :PayU {
        this.color = color
        return PayU
    }
}

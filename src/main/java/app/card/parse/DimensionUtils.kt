/*
 * Turns dp sizes into pixels, as 10 dp at xhdpi density 2.0 gives 20 px.
 */
package app.card.parse

import android.content.Context

object DimensionUtils {

    /**
     * Converts dp to pixels by the display's density.
     */
    fun toPx(context: Context, dp: Int): Float = dp * context.resources.displayMetrics.density
}

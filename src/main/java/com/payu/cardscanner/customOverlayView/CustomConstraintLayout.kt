/*
 * Fills the layout with its background color and punches a transparent rounded hole over the
 * clSurfacePreview view, so the preview shows through. onFinishInflate sets up the paints, finds
 * the preview view and turns on drawing. onLayout copies the preview's bounds into rect. onDraw
 * then clears a rounded path over that area. onDraw depends on rect, which is set only once
 * onLayout has run.
 */
package com.payu.cardscanner.customOverlayView

import app.card.parse.DimensionUtils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.payu.cardscanner.R

class CustomConstraintLayout : ConstraintLayout {

    /**
     * Stays 0 unless the background is a plain ColorDrawable.
     */
    var bgcolor = 0
    lateinit var path : Path
    lateinit var mBackgroundPaint : Paint
    lateinit var parentPaint : Paint
    lateinit var rect : RectF
    lateinit var clSurfaceView : ConstraintLayout

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // This is recomputed on every layout pass, so the hole follows the preview when it moves
        // or resizes.
        rect = RectF(clSurfaceView.left.toFloat(), clSurfaceView.top.toFloat(), clSurfaceView.right.toFloat(),
            clSurfaceView.bottom.toFloat()
        )
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // With its own hardware layer, the CLEAR paint erases only this view's pixels instead of
        // leaving black.
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        mBackgroundPaint = Paint()
        path = Path()
        val backgroundDrawable = background
        if(backgroundDrawable is ColorDrawable){
            bgcolor = backgroundDrawable.color
        }
        parentPaint = Paint()
        parentPaint.color = bgcolor
        parentPaint.style = Paint.Style.FILL
        parentPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        mBackgroundPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        clSurfaceView = findViewById(R.id.clSurfacePreview)
        // ViewGroups skip onDraw by default, and this re-enables it.
        setWillNotDraw(false)
        requestLayout()
    }

    // Clears a rounded window over the surface preview area.
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // There are eight radii, an x and y pair for each of the four corners, all from
        // DimensionUtils.toPx(context, 10).
        val radiusArr = floatArrayOf(DimensionUtils.toPx(context,10), DimensionUtils.toPx(context,10), DimensionUtils.toPx(context,10),
            DimensionUtils.toPx(context,10), DimensionUtils.toPx(context,10), DimensionUtils.toPx(context,10),
            DimensionUtils.toPx(context,10), DimensionUtils.toPx(context,10)
        )
        // Reset so shapes from earlier frames don't pile up in the reused path.
        path.reset()
        path.addRoundRect(rect,radiusArr, Path.Direction.CW)
        // The CLEAR xfermode makes the path area fully transparent.
        canvas?.drawPath(path,mBackgroundPaint)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

}

/*
 * Caps how tall the scroll view can measure itself, using the size in pixels from the lc_maxHeight
 * attribute; without that attribute it measures like a plain ScrollView.
 */
package com.cylerex.livecaption.inner.float_

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View.MeasureSpec
import android.widget.LinearLayout
import android.widget.ScrollView
import com.cylerex.livecaption.R

class LCMaxHeightScrollView : ScrollView {

    // WRAP_CONTENT means the height is not limited
    private var maxHeight = LinearLayout.LayoutParams.WRAP_CONTENT

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val typedArray: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.LCMaxHeightScrollView)
        // If the attribute is absent, the fallback is the current value, WRAP_CONTENT, so the
        // height stays uncapped.
        maxHeight = typedArray.getDimensionPixelSize(
            R.styleable.LCMaxHeightScrollView_lc_maxHeight,
            maxHeight
        )
        typedArray.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (maxHeight != LinearLayout.LayoutParams.WRAP_CONTENT) {
            // The parent's height spec is replaced by AT_MOST maxHeight. With maxHeight 300 px,
            // 500 px of content measures 300 px and scrolls, while 120 px of content measures 120
            // px.
            super.onMeasure(
                widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    maxHeight,
                    MeasureSpec.AT_MOST
                )
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}

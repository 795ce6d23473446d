/*
 * Checks that LCMaxHeightScrollView caps its measured height at the lc_maxHeight attribute.
 * measure builds the view around a child with the given minimum height, measures it 200 px wide
 * under an AT_MOST height of 1000 px, then lays it out so its scroll range is known.
 */
package com.cylerex.livecaption.inner.float_

import android.util.AttributeSet
import android.view.View
import android.view.View.MeasureSpec
import com.cylerex.livecaption.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LCMaxHeightScrollViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val capped = Robolectric.buildAttributeSet().addAttribute(R.attr.lc_maxHeight, "300px").build()

    private fun measure(attrs: AttributeSet?, contentHeight: Int): LCMaxHeightScrollView {
        val view = LCMaxHeightScrollView(app, attrs)
        view.addView(View(app).apply { minimumHeight = contentHeight })
        view.measure(
            MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        return view
    }

    @Test
    fun `content wraps under the cap, is capped and scrolls over it, and without the attribute is not capped`() {
        // A 120 px child stays under the 300 px cap and wraps to 120; a 900 px child is capped at
        // 300 and can scroll down; with no attribute, 900 fits under the 1000 px AT_MOST and is
        // kept.
        assertEquals(120, measure(capped, 120).measuredHeight)
        val long = measure(capped, 900)
        assertEquals(300, long.measuredHeight)
        assertTrue(long.canScrollVertically(1))
        assertEquals(900, measure(null, 900).measuredHeight)
    }
}

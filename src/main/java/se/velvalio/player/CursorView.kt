package se.velvalio.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A plain-View pointer: a white circle with a black outline, drawn at
 * the cursor position.
 */
class CursorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs)
{
    private val radius = 14f * resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(200, 255, 255, 255)
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
    }

    /** Centre of the cursor in this view's own coordinates. */
    var cursorX = 0f
        private set
    var cursorY = 0f
        private set

    /**
     * While true, the cursor is faded out; clearing it fades the
     * cursor back in.
     */
    var hidden: Boolean = false
        set(value) {
            // An unchanged value does not restart the fade. Hiding takes 400 ms and showing takes
            // 80 ms.
            if (field == value) return
            field = value
            animate()
                .alpha(if (value) 0f else 1f)
                .setDuration(if (value) 400L else 80L)
                .start()
        }

    init
    {
        // Purely visual: the view never takes clicks or focus.
        isClickable = false
        isFocusable = false
    }

    /** Start at the centre of the view on the first layout. */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
    {
        super.onSizeChanged(w, h, oldw, oldh)
        // A cursor left exactly at the top-left corner is also recentred on the next size change.
        if (cursorX == 0f && cursorY == 0f)
        {
            cursorX = w / 2f
            cursorY = h / 2f
        }
    }

    /**
     * Moves the cursor by the given step, clamped to the view, and
     * returns the part of the step that did not fit.
     */
    fun moveBy(dx: Float, dy: Float): Pair<Float, Float>
    {
        val wantX = cursorX + dx
        val wantY = cursorY + dy
        // The cursor is kept within 0..width-1 and 0..height-1 (at 0 before the first layout).
        cursorX = wantX.coerceIn(0f, (width - 1).coerceAtLeast(0).toFloat())
        cursorY = wantY.coerceIn(0f, (height - 1).coerceAtLeast(0).toFloat())
        invalidate()

        // This returns the overflow rather than the applied move. With cursorX 100, width 200 and
        // dx 150, the target 250 is clamped to 199 and 51 is returned.
        val actualDx = wantX - cursorX
        val actualDy = wantY - cursorY
        return Pair(actualDx, actualDy)
    }

    override fun onDraw(canvas: Canvas)
    {
        // The fill is drawn first so the outline stays on top.
        canvas.drawCircle(cursorX, cursorY, radius, fill)
        canvas.drawCircle(cursorX, cursorY, radius, stroke)
    }
}

/*
 * View helpers for focus styling. icon puts a start-side drawable on a TextView, and
 * unclipForFocus walks a view subtree so that scaled, focused children can draw outside their
 * parents.
 */
package se.velvalio.player

import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView

/** 10-foot style glyphs: a TextView badge with a small symbol before the label. */
fun TextView.icon(res: Int, tint: Boolean = true) {
  setCompoundDrawablesRelativeWithIntrinsicBounds(res, 0, 0, 0)
  // textColors is a state list, so the glyph follows the label's color across focus and pressed
  // states; passing false removes any tint.
  compoundDrawableTintList = if (tint) textColors else null
}

/**
 * Lets a focused card scale up past its parent's bounds. Android clips
 * children to their parent by default, and a transform only affects
 * drawing - without this the enlarged card is cut at the row edges.
 * Walking the tree unclips the row, the screen container and the scroll
 * parents alike.
 */
fun unclipForFocus(view: View) {
  if (view !is ViewGroup) return
  // Scrollers are never clip-disabled: scrolling to an element relies on
  // its cards visibly leaving the viewport. Their clip is instead set to
  // their own outline bounds.
  if (view is ScrollView || view is HorizontalScrollView) {
    view.outlineProvider = ViewOutlineProvider.BOUNDS
    view.clipToOutline = true
    // Must fall through: unclipForFocus() is a no-op on non-ViewGroups,
    // so without this the scroller's CONTENT (rows, cards) would keep
    // default clipping and a focused card scaling up would be cut off
    // at the shelf edge.
  } else {
    view.clipChildren = false
    view.clipToPadding = false
  }
  // Recurses into every child, including a scroller's content, so the whole subtree below the
  // given view is handled.
  for (i in 0 until view.childCount) unclipForFocus(view.getChildAt(i))
}

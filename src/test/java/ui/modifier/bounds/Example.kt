/*
 * Renders a 200 x 100 tree that holds a colour-painted parent and two layouts sharing one bitmap
 * painter, then prints the bounds collected from it. It also prints whether the root and the last
 * leaf have children, and the size of the bitmap that drawLayoutContent returns for that leaf, or
 * "not drawn".
 */
package ui.modifier.bounds

import android.graphics.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import ui.modifier.bounds.DrawModifierRenderer.drawLayoutContent

/** Collects the bounds of the bitmap-painted layouts of a small tree, and draws one of them. */
fun main() {
  // The same 8 x 8 bitmap painter paints both the 40 x 30 and the 50 x 50 layouts.
  val bitmap = BitmapPainter(ImageBitmap(8, 8))
  withTree({
    Row(200, 100) {
      Row(100, 100, painted(ColorPainter(Color.Red))) {
        Row(60, 20)
        Row(40, 30, painted(bitmap))
      }
      Row(50, 50, painted(bitmap))
    }
  }) { root ->
    val bounds = ArrayList<Rect>()
    // An empty exclusion set means no subtree is skipped.
    ModifierBoundsCollector.collectModifierBounds(root, LinkedHashSet(), bounds)
    println("bounds: " + bounds.joinToString { it.toShortString() })
    // In depth-first order the last layout is the 50 x 50 row, placed at x 100 after its 100-wide
    // sibling.
    val leaf = root.layouts().last()
    println("root has children: ${ModifierBoundsCollector.hasChildren(root)}")
    println("leaf has children: ${ModifierBoundsCollector.hasChildren(leaf)}")
    println("drawing the ${leaf.width}x${leaf.height} leaf with drawLayoutContent()")
    val canvas = leaf.drawLayoutContent()
    println(if (canvas == null) "not drawn" else "drawn onto a ${canvas.bitmap.width}x${canvas.bitmap.height} bitmap")
  }
}

package ui.modifier.bounds

import android.graphics.Rect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.LayoutInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModifierBoundsCollectorTest {
  private val bitmap = Modifier.paint(BitmapPainter(ImageBitmap(4, 4)), sizeToIntrinsics = false)

  private fun bounds(root: LayoutInfo, vararg exclude: LayoutInfo) =
    ArrayList<Rect>().also { ModifierBoundsCollector.collectModifierBounds(root, LinkedHashSet(exclude.asList()), it) }

  @Test
  fun collectsWindowBoundsOfPaintedLayouts() = withTree({
    Row(200, 100) {
      Row(100, 100, bitmap) {
        Row(60, 20)
        Row(40, 30, bitmap)
      }
    }
  }) { root ->
    assertEquals(listOf(Rect(0, 0, 100, 100), Rect(60, 0, 100, 30)), bounds(root))
  }

  @Test
  fun hasChildrenOnlyForParents() = withTree({ Row(10, 10) { Row(5, 5) } }) { root ->
    val leaf = generateSequence(root) { it.children().firstOrNull() }.last()
    assertTrue(ModifierBoundsCollector.hasChildren(root))
    assertFalse(ModifierBoundsCollector.hasChildren(leaf))
  }
}

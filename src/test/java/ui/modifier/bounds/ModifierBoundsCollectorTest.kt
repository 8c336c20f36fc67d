/*
 * Tests collectModifierBounds, hasChildren, findMethod, findNodeAccessors and addModifierBounds on
 * trees rendered by withTree. The bounds helper collects into a fresh list and passes the given
 * layouts as exclusions. Expected rectangles are window coordinates that follow from Row placing
 * its children left to right from x 0.
 */
package ui.modifier.bounds

import android.graphics.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.BrushPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ModifierBoundsCollectorTest {
  /**
   * A 4 x 4 bitmap painter modifier reused across trees; painted keeps each layout at the size
   * given to Row.
   */
  private val bitmap = painted(BitmapPainter(ImageBitmap(4, 4)))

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
    val leaf = root.layouts().last()
    assertTrue(ModifierBoundsCollector.hasChildren(root))
    assertFalse(ModifierBoundsCollector.hasChildren(leaf))
  }

  @Test
  fun skipsExcludedSubtreesAndUnplacedLayouts() = withTree({
    Row(200, 100) {
      Row(50, 50, bitmap) { Row(10, 10, bitmap) }
      // Measures its painted child but never places it.
      Layout({ Row(10, 10, bitmap) }) { measurables, _ ->
        measurables.forEach { it.measure(Constraints()) }
        // Reports 20 x 20 without placing its measured child, so that child's painter must not
        // yield bounds.
        layout(20, 20) {}
      }
      // Placed after the 50-wide and 20-wide siblings, so x = 70, giving Rect(70, 0, 100, 30). The
      // excluded 50 x 50 subtree drops its own rectangle and its 10 x 10 child's.
      Row(30, 30, bitmap)
    }
  }) { root ->
    assertEquals(listOf(Rect(70, 0, 100, 30)), bounds(root, root.layouts().first { it.width == 50 }))
  }

  @Test
  fun onlyBitmapPaintersWithAreaCount() = withTree({
    val vector = ImageVector.Builder(defaultWidth = 10.dp, defaultHeight = 10.dp, viewportWidth = 10f, viewportHeight = 10f)
    Row(200, 100) {
      Row(10, 10, bitmap)
      // With no intrinsic size the painter leaves the layout at zero width.
      Row(0, 10, painted(BitmapPainter(ImageBitmap(4, 4), srcSize = IntSize.Zero)))
      Row(10, 10, painted(ColorPainter(Color.Red)))
      Row(10, 10, painted(rememberVectorPainter(vector.build())))
      Row(10, 10, painted(BrushPainter(SolidColor(Color.Red))))
    }
  }) { root ->
    assertEquals(listOf(Rect(0, 0, 10, 10)), bounds(root))
  }

  @Test
  fun missingGettersThrowAndLeaveTheChainUnresolved() = withTree({ Row(10, 10) }) { root ->
    val noMethod = assertThrows(NoSuchMethodException::class.java) {
      // Neither name exists on String, and the message is expected to name the class and every
      // name tried.
      ModifierBoundsCollector.findMethod(String::class.java, listOf("a", "b"))
    }
    assertEquals("java.lang.String has none of [a, b]", noMethod.message)
    // Forget what an earlier test resolved, so that this layout class is the first one seen.
    for ((name, value) in listOf("nodeAccessorsResolved" to false, "cachedNodeAccessors" to null)) {
      // set receives a null target, so these are static fields; resetting them forces the next
      // lookup to resolve again.
      ModifierBoundsCollector::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
    // A proxy LayoutInfo whose class has none of the node-chain getters, so resolving accessors
    // from it throws.
    val fake = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LayoutInfo::class.java)) { _, _, _ -> null }
    assertThrows(NoSuchMethodException::class.java) { ModifierBoundsCollector.findNodeAccessors(fake as LayoutInfo) }
    // A failed lookup is expected not to leave the accessors resolved, so a real layout still
    // resolves afterwards.
    assertNotNull(ModifierBoundsCollector.findNodeAccessors(root))
  }

  @Test
  fun nodeChainShorterThanModifiersThrows() = withTree<Unit>({ Row(200, 100) { Row(10, 10, bitmap.then(bitmap)) } }) { root ->
    val real = ModifierBoundsCollector.findNodeAccessors(root)!!
    // The head's parent is null: a chain that ends after its head.
    val cut = NodeChainAccessors(real.nodesGetter, real.headGetter, real.headGetter.returnType.getMethod("getParent\$ui"))
    // Two paint modifiers call for two nodes, but the cut chain yields only its head, and this
    // mismatch is expected to throw.
    assertThrows(IllegalStateException::class.java) {
      ModifierBoundsCollector.addModifierBounds(root.layouts().last(), cut, ArrayList())
    }
  }
}

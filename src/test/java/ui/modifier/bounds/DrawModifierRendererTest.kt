/*
 * Checks how drawLayoutContent, isDrawNode and createContentDrawScope behave on small trees
 * rendered by withTree, always working on the last, innermost layout. Recording painters write the
 * draw size they see into the shared log. The drawn helper then adds the returned canvas's bottom
 * right pixel, or "not drawn" when no canvas comes back. So each assertion reads the painters'
 * call order, their draw size, and whether the result was painted.
 */
package ui.modifier.bounds

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.DrawModifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.paint
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.LayoutDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import ui.modifier.bounds.DrawModifierRenderer.drawLayoutContent

class DrawModifierRendererTest {
  /** Records the draw scope's size on each draw, tagged with its [name], and fills it red. */
  private class Recording(val name: String, val log: MutableList<String>) : Painter() {
    /**
     * With an unspecified intrinsic size the painter sets no size of its own, and the expectations
     * below assume each draw sees the layout's 40 x 30.
     */
    override val intrinsicSize = Size.Unspecified
    override fun DrawScope.onDraw() {
      log += "$name ${size.width}x${size.height}"
      drawRect(Color.Red)
    }
  }

  /**
   * Shared by every Recording painter and by drawn, which clears it before each draw so only that
   * draw's entries are compared.
   */
  private val log = ArrayList<String>()

  /**
   * The modifier sits on a 40 x 30 child of a 200 x 200 row; since layouts() is depth first,
   * last() is that child.
   */
  private fun drawn(modifier: Modifier) = withTree({ Row(200, 200) { Row(40, 30, modifier) } }) { root ->
    log.clear()
    val canvas = root.layouts().last().drawLayoutContent()
    // The returned canvas holds what was drawn, read at its bottom right pixel.
    log + (canvas?.let { "pixel " + it.bitmap.toPixelMap()[39, 29].toArgb().toUInt().toString(16) } ?: "not drawn")
  }

  @Test
  fun drawsPainterNodesOnceEachInChainOrderAtLayoutSize() {
    val painted = Modifier.paint(Recording("a", log)).paint(Recording("b", log))
    // Both painters fill red, and Color.Red as unsigned ARGB is ffff0000. Reading pixel (39, 29)
    // also requires the bitmap to be at least 40 x 30.
    assertEquals(listOf("a 40.0x30.0", "b 40.0x30.0", "pixel ffff0000"), drawn(painted))
  }

  @Test
  fun refusesChainsWithOtherPlacementOrDrawNodes() {
    // This layout modifier places its content at 0, 0 and so moves nothing, yet its presence alone
    // is expected to stop the draw.
    val moved = Modifier.layout { measurable, constraints ->
      val placeable = measurable.measure(constraints)
      layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }
    assertEquals(listOf("not drawn"), drawn(moved.paint(Recording("a", log))))
    // drawBehind draws but is not a painter node, so it is refused too.
    assertEquals(listOf("not drawn"), drawn(Modifier.drawBehind {}.paint(Recording("a", log))))
  }

  @Test
  fun drawNodesArePainterNodesAndLegacyDrawModifiers() = withTree({
    // A legacy DrawModifier element is expected to count as a draw node, while the plain
    // Modifier.Element after it is not.
    val legacyDraw = object : DrawModifier {
      override fun ContentDrawScope.draw() {}
    }
    Row(200, 200) { Row(40, 30, Modifier.paint(Recording("a", log)).then(legacyDraw).then(object : Modifier.Element {})) }
  }) { root ->
    val leaf = root.layouts().last()
    val accessors = ModifierBoundsCollector.findNodeAccessors(leaf)!!
    // The sequence starts at the chain's head and ends once childGetter returns null.
    val chain = generateSequence(accessors.headGetter.invoke(accessors.nodesGetter.invoke(leaf))) {
      accessors.childGetter.invoke(it)
    }
    // The last node is the chain's tail, which draws nothing.
    assertEquals(listOf(true, true, false, false), chain.map { DrawModifierRenderer.isDrawNode(it) }.toList())
  }

  @Test
  fun contentDrawScopeProxyForwardsDrawScopeMembersOnly() {
    val failure = IllegalStateException()
    // Delegates to a fresh CanvasDrawScope but overrides size and makes layoutDirection throw, so
    // the test can tell whether the proxy reads this scope's own members.
    val scope = object : DrawScope by CanvasDrawScope() {
      override val size = Size(3f, 4f)
      override val layoutDirection: LayoutDirection get() = throw failure
    }
    val proxy = DrawModifierRenderer.createContentDrawScope(scope)
    // Forwarded to scope, which is no ContentDrawScope, drawContent would throw.
    proxy.drawContent()
    assertEquals(Size(3f, 4f), proxy.size)
    // assertSame shows the proxy calls this scope's getter and rethrows the same exception rather
    // than creating its own.
    assertSame(failure, assertThrows(IllegalStateException::class.java) { proxy.layoutDirection })
  }
}

package ui.modifier.bounds

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import org.junit.Assert.assertEquals
import org.junit.Test
import ui.modifier.bounds.DrawModifierRenderer.drawLayoutContent

class DrawModifierRendererTest {
  /** Records the draw scope's size on each draw, tagged with its [name]. */
  private class Recording(val name: String, val log: MutableList<String>) : Painter() {
    override val intrinsicSize = Size.Unspecified
    override fun DrawScope.onDraw() { log += "$name ${size.width}x${size.height}" }
  }

  private val log = ArrayList<String>()

  private fun drawn(modifier: Modifier) = withTree({ Row(200, 200) { Row(40, 30, modifier) } }) { root ->
    log.clear()
    generateSequence(root) { it.children().lastOrNull() }.last().drawLayoutContent()
    log.toList()
  }

  @Test
  fun drawsPainterNodesOnceEachInChainOrderAtLayoutSize() {
    val painted = Modifier.paint(Recording("a", log)).paint(Recording("b", log))
    assertEquals(listOf("a 40.0x30.0", "b 40.0x30.0"), drawn(painted))
  }
}

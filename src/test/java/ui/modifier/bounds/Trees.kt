package ui.modifier.bounds

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.unit.Constraints

/** Renders [content] in a headless 200x200 scene and hands [block] the root of its layout tree. */
internal fun <T> withTree(content: @Composable () -> Unit, block: (LayoutInfo) -> T): T {
  val scene = ImageComposeScene(200, 200, content = content)
  try {
    scene.render()
    val start = scene.semanticsOwners.first().rootSemanticsNode.layoutInfo
    return block(generateSequence(start) { it.parentInfo }.last())
  } finally {
    scene.close()
  }
}

/** This layout and every layout below it, depth first, as the host's layout tree holds them. */
internal fun LayoutInfo.layouts(): Sequence<LayoutInfo> = sequenceOf(this) +
  (javaClass.getMethod("getChildren\$ui").invoke(this) as List<*>).asSequence().flatMap { (it as LayoutInfo).layouts() }

/** Paints [painter] over the layout's own size, which the painter's size doesn't change. */
internal fun painted(painter: Painter) = Modifier.paint(painter, sizeToIntrinsics = false)

/** A [w] x [h] layout that places its children side by side from its top left corner. */
@Composable
internal fun Row(w: Int, h: Int, modifier: Modifier = Modifier, content: @Composable () -> Unit = {}) =
  Layout(content, modifier) { measurables, _ ->
    val placeables = measurables.map { it.measure(Constraints()) }
    layout(w, h) {
      var x = 0
      for (p in placeables) {
        p.place(x, 0)
        x += p.width
      }
    }
  }

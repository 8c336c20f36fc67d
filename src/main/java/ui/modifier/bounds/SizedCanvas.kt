package ui.modifier.bounds

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap

/** A [Canvas] drawing into a new bitmap of [width] x [height] pixels. */
internal class SizedCanvas(width: Int, height: Int) : Canvas by Canvas(ImageBitmap(width, height)) {
  val width = width.toFloat()
  val height = height.toFloat()
}

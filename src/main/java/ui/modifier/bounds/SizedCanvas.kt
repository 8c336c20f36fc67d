package ui.modifier.bounds

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap

/** A [Canvas] drawing into [bitmap], a new bitmap of [width] x [height] pixels. */
internal class SizedCanvas private constructor(val bitmap: ImageBitmap) : Canvas by Canvas(bitmap) {
  constructor(width: Int, height: Int) : this(ImageBitmap(width, height))
  val width = bitmap.width.toFloat()
  val height = bitmap.height.toFloat()
}

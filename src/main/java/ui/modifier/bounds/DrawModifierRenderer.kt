package ui.modifier.bounds

import androidx.compose.ui.draw.DrawModifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Draws the draw-modifier nodes of a layout onto a [SizedCanvas]. The nodes are found by
 * reflection over the layout's `Modifier.Node` chain, and only simple layouts are drawn.
 */
internal object DrawModifierRenderer {

  /**
   * No locking. A failing initializer rethrows and is retried on the next access.
   */
  private val drawNodeClass by lazy(LazyThreadSafetyMode.NONE) {
    Class.forName("androidx.compose.ui.node.DrawModifierNode")
  }
  private val placementNodeClass by lazy(LazyThreadSafetyMode.NONE) {
    Class.forName("androidx.compose.ui.node.LayoutModifierNode")
  }
  private val drawMethod by lazy(LazyThreadSafetyMode.NONE) { findDrawMethod() }
  private val compatNodeClass by lazy(LazyThreadSafetyMode.NONE) {
    Class.forName("androidx.compose.ui.node.BackwardsCompatNode")
  }
  private val modifierGetter by lazy(LazyThreadSafetyMode.NONE) { compatNodeClass.getMethod("getElement") }
  private val painterNodeClass by lazy(LazyThreadSafetyMode.NONE) {
    Class.forName("androidx.compose.ui.draw.PainterNode")
  }

  /** Accessors for the density and layout direction of a layout node. */
  private val layoutNodeClass by lazy(LazyThreadSafetyMode.NONE) {
    Class.forName("androidx.compose.ui.node.LayoutNode")
  }
  private val layoutDirectionGetter by lazy(LazyThreadSafetyMode.NONE) {
    layoutNodeClass.getMethod("getLayoutDirection")
  }
  private val densityGetter by lazy(LazyThreadSafetyMode.NONE) { layoutNodeClass.getMethod("getDensity") }

  /** The `draw(ContentDrawScope)` method of draw nodes. */
  fun findDrawMethod(): Method = drawNodeClass.getMethod("draw", ContentDrawScope::class.java)

  /**
   * Whether [node] is a draw node. A node wrapping a modifier counts only when the wrapped
   * modifier is a [DrawModifier].
   */
  fun isDrawNode(node: Any?): Boolean = drawNodeClass.isInstance(node) &&
    (!compatNodeClass.isInstance(node) || modifierGetter.invoke(node) is DrawModifier)

  /**
   * Draws one layout's draw nodes onto a new [SizedCanvas] of the layout's size and returns it,
   * or null where the layout is not drawn.
   */
  fun LayoutInfo.drawLayoutContent(): SizedCanvas? {
    // Without a node chain nothing is drawn.
    val accessors = ModifierBoundsCollector.findNodeAccessors(this) ?: return null
    val head = accessors.headGetter.invoke(accessors.nodesGetter.invoke(this))
    // The sequence stops at the first null child. A null head gives an empty chain.
    val chain = generateSequence(head) { accessors.childGetter.invoke(it) }.toList()
    val drawNodes = chain.filter { isDrawNode(it) }
    // Chains with a placement node other than a painter node are not drawn here.
    if (chain.any { placementNodeClass.isInstance(it) && !painterNodeClass.isInstance(it) }) {
      return null
    }
    // Only chains whose draw nodes are all painter nodes are drawn.
    if (drawNodes.isNotEmpty() && drawNodes.any { !painterNodeClass.isInstance(it) }) {
      return null
    }
    // Every modifier must span the whole layout and carry no extra information.
    if (
      getModifierInfo().any {
        // A 100x40 layout with a modifier measured at 80x20, such as padding, is rejected.
        it.extra != null || it.coordinates.size != IntSize(width, height)
      }
    ) return null
    val canvas = SizedCanvas(width, height)
    val density = densityGetter.invoke(this) as Density
    val layoutDirection = layoutDirectionGetter.invoke(this) as LayoutDirection
    val scope = CanvasDrawScope()
    val size = Size(canvas.width, canvas.height)
    scope.draw(density, layoutDirection, canvas, size) {
      val contentScope = createContentDrawScope(this)
      // Draw nodes are drawn in chain order, outermost first.
      for (node in drawNodes) drawMethod.invoke(node, contentScope)
    }
    return canvas
  }

  /**
   * ContentDrawScope is an interface, so a dynamic proxy can stand in for it over a plain
   * DrawScope.
   */
  fun createContentDrawScope(scope: DrawScope): ContentDrawScope = Proxy.newProxyInstance(
    ContentDrawScope::class.java.classLoader,
    arrayOf<Class<*>>(ContentDrawScope::class.java),
    InvocationHandler { _, method, args -> invokeOnScope(scope, method, args) },
  ) as ContentDrawScope

  /**
   * Handles a call on the [ContentDrawScope] proxy: members declared by [ContentDrawScope] itself
   * do nothing, the rest are forwarded to [scope].
   */
  fun invokeOnScope(scope: DrawScope, method: Method, args: Array<Any?>?): Any? =
    if (method.declaringClass == ContentDrawScope::class.java) {
      // drawContent therefore does nothing, and content beneath the draw nodes is not drawn.
      null
    } else {
      try {
        // Members inherited from DrawScope and Object, such as hashCode, go to scope.
        method.invoke(scope, *(args ?: arrayOf()))
      } catch (e: InvocationTargetException) {
        // Rethrows the original exception rather than the reflection wrapper, which the proxy
        // would otherwise rewrap.
        throw e.targetException
      }
    }
}

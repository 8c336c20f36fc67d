package ui.modifier.bounds

import android.graphics.Rect
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInWindow

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet

/**
 * Collects the window bounds of modifiers that hold a renderable [Painter]. The modifiers and,
 * where the runtime has one, the `Modifier.Node` chain behind them are inspected by reflection.
 * Vector, color and brush painters don't count as renderable.
 */
internal object ModifierBoundsCollector {

  /**
   * Several names because Kotlin mangles internal member names by module, so the getter's JVM name
   * differs between builds.
   */
  private val childrenMethodNames = listOf("getChildren\$ui", "getChildren\$ui_release", "getChildrenInfo")

  private val nodesMethodNames = listOf("getNodes\$ui", "getNodes\$ui_release")

  private val headMethodNames = listOf("getHead\$ui", "getHead\$ui_release")

  private val childMethodNames = listOf("getChild\$ui", "getChild\$ui_release")

  /** Painter fields per class, so the fields to reflect on are resolved once per class. */
  private val painterFieldCache = HashMap<Class<*>, List<Field>>()

  /** The children getter of the layout-info class, resolved on first use. */
  private var childrenMethod: Method? = null

  /**
   * Accessors for the `Modifier.Node` chain, or `null` when the runtime has no node chain.
   * Valid once [nodeAccessorsResolved] is set.
   */
  private var cachedNodeAccessors: NodeChainAccessors? = null
  private var nodeAccessorsResolved = false

  /**
   * Adds to [out] the window bounds of painter-backed modifiers reachable from [root], skipping
   * layouts in [exclude] together with their subtrees and layouts that are not placed.
   *
   * Walks the layout-info tree with an explicit stack rather than recursion.
   */
  fun collectModifierBounds(root: LayoutInfo, exclude: LinkedHashSet<LayoutInfo>, out: ArrayList<Rect>) {
    // Resolved off the first root's class and reused for every later node and call.
    val getChildren: Method = childrenMethod ?: findMethod(root::class.java, childrenMethodNames)
      .also { childrenMethod = it }
    val nodeChain = findNodeAccessors(root)
    // Last in, first out: for children A then B, B and its subtree are added to out before A.
    val stack = ArrayDeque<LayoutInfo>()
    stack.addLast(root)
    while (stack.isNotEmpty()) {
      val node = stack.removeLast()
      // Children are pushed only past this check, so an excluded or unplaced node drops its whole
      // subtree.
      if (node in exclude || !node.isPlaced) continue
      addModifierBounds(node, nodeChain, out)
      for (child in getChildren(node) as List<*>) {
        if (child is LayoutInfo) stack.addLast(child)
      }
    }
  }

  fun addModifierBounds(
    node: LayoutInfo,
    nodeChain: NodeChainAccessors?,
    out: ArrayList<Rect>,
  ) {
    // Walk the node chain in step with the modifier list. Without node-chain accessors there is
    // no chain to walk.
    var chainNode: Any? = nodeChain?.headGetter?.invoke(nodeChain.nodesGetter.invoke(node))
    for (mi in node.getModifierInfo()) {
      // A chain that runs out while modifiers remain throws IllegalStateException.
      check(nodeChain == null || chainNode != null) {
        "Compose modifier node chain is shorter than its modifiers"
      }
      // Either the modifier itself or its matching chain node may hold the painter.
      if (mi.modifier.containsPainter() || chainNode?.containsPainter() == true) {
        val coords = mi.coordinates
        // Bounds are read only from attached coordinates.
        if (coords.isAttached) {
          val bounds = coords.boundsInWindow()
          // Empty or zero-area bounds are dropped. toInt truncates toward zero, so left 10.7,
          // right 20.2 becomes 10 and 20.
          if (bounds.width > 0f && bounds.height > 0f) {
            out += Rect(
              bounds.left.toInt(),
              bounds.top.toInt(),
              bounds.right.toInt(),
              bounds.bottom.toInt(),
            )
          }
        }
      }
      // chainNode stays null once the chain ends or when there is no chain.
      chainNode = chainNode?.let {
        // Advance to the next node in the chain.
        nodeChain?.childGetter?.invoke(it)
      }
    }
  }

  /** Returns the first public no-argument method of [type] named in [names]. */
  fun findMethod(type: Class<*>, names: List<String>): Method {
    for (name in names) {
      try {
        return type.getMethod(name)
      } catch (e: NoSuchMethodException) {
        // Try the next name.
      }
    }
    // Thrown only after every name has failed.
    throw NoSuchMethodException("${type.name} has none of $names")
  }

  /** Whether [node] declares any layout-info children. */
  fun hasChildren(node: LayoutInfo): Boolean {
    // Shares the cached getter with collectModifierBounds.
    val getChildren: Method = childrenMethod ?: findMethod(node::class.java, childrenMethodNames)
      .also { childrenMethod = it }
    return (getChildren(node) as List<*>).isNotEmpty()
  }

  /** Whether any painter instance field of [this]'s class chain holds a renderable [Painter]. */
  fun Any.containsPainter(): Boolean {
    // Only the field list is cached, per runtime class, and it includes superclass fields.
    // isAccessible lets private fields be read.
    val fields = painterFieldCache.getOrPut(javaClass) {
      generateSequence(javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
        .filter { isPainterInstanceField(it) }
        .onEach { it.isAccessible = true }
        .toList()
    }
    // Values are read on every call. A null field counts as not renderable.
    return fields.any { (it.get(this) as? Painter).isRenderablePainter() }
  }

  /**
   * Resolves the node-chain accessors off [root]'s class on first use. Returns `null` when the
   * nodes getter is missing and `Modifier.Node` isn't on the classpath; a missing getter with
   * `Modifier.Node` present is an error.
   */
  fun findNodeAccessors(root: LayoutInfo): NodeChainAccessors? {
    // The result is cached even when it is null, so later roots reuse it.
    if (!nodeAccessorsResolved) {
      val type = root.javaClass
      var nodesGetter: Method? = null
      for (name in nodesMethodNames) {
        try {
          nodesGetter = type.getMethod(name)
          break
        } catch (e: NoSuchMethodException) {
          // Try the next name.
        }
      }
      var accessors: NodeChainAccessors? = null
      if (nodesGetter == null) {
        val hasNodeClass = try {
          Class.forName("androidx.compose.ui.Modifier\$Node")
          true
        } catch (e: ClassNotFoundException) {
          false
        }
        // Throwing here leaves nodeAccessorsResolved unset, so the next call tries again.
        if (hasNodeClass) throw NoSuchMethodException("${type.name} has none of $nodesMethodNames")
      } else {
        // The head getter is looked up on the nodes getter's return type, and the child getter on
        // the head getter's return type.
        val headGetter = findMethod(nodesGetter.returnType, headMethodNames)
        val childGetter = findMethod(headGetter.returnType, childMethodNames)
        accessors = NodeChainAccessors(nodesGetter, headGetter, childGetter)
      }
      cachedNodeAccessors = accessors
      nodeAccessorsResolved = true
    }
    return cachedNodeAccessors
  }

  /** Whether [field] is an instance field that can hold a [Painter]. */
  fun isPainterInstanceField(field: Field): Boolean =
    !Modifier.isStatic(field.modifiers) && Painter::class.java.isAssignableFrom(field.type)

  /**
   * BrushPainter is matched by exact class name, so its subclasses still count as renderable.
   */
  fun Painter?.isRenderablePainter(): Boolean =
    this != null &&
      this !is VectorPainter &&
      this !is ColorPainter &&
      this::class.java.name != "androidx.compose.ui.graphics.painter.BrushPainter"
}

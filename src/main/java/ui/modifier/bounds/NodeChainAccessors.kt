package ui.modifier.bounds

import java.lang.reflect.Method

/** The reflected getters that walk a layout's `Modifier.Node` chain: nodes, its head, a node's child. */
internal class NodeChainAccessors(val nodesGetter: Method, val headGetter: Method, val childGetter: Method)

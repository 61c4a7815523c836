package me.torvilix.epos.data

/**
 * Order line helpers shared by the order, repeat items and the table handlers.
 */
object OIUtils {

    fun processAllItem(items: List<Orderitem>): List<Orderitem> = mutableListOf<Orderitem>().let{ list ->
        items.filter { it.modifierLevel.toInt() == 0 }.let { list.addAll(it) }
        list.forEach {
            // Sub-items are copied into items, and their own sub-items likewise, so that two
            // levels of children travel inside each top-level item's items list.
            it.items.addAll(it.subitem)
            it.items.forEach {
                it.items.addAll(it.subitem)
            }
        }
        // Returns every input item in order, not only level 0. A second call on the same items
        // appends the sub-items again.
        items.toList()
    }
}

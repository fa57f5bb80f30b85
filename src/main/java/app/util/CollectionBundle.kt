package app.util

/**
 * Holds two lists and two maps; [totalCount] is the size of both lists together.
 */
data class CollectionBundle(
    val items: List<Any?> = ArrayList(),
    val pending: List<Any?> = ArrayList(),
    val index: Map<Any?, Any?> = LinkedHashMap(),
    val extras: Map<Any?, Any?> = LinkedHashMap()
) {
    fun totalCount(): Int = items.size + pending.size
}

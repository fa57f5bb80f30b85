package app.util

/**
 * Holds two lists and two maps; [totalCount] is the size of both lists together.
 */
data class CollectionBundle(
    val items: MutableList<Any?> = ArrayList(),
    val pending: MutableList<String> = ArrayList(),
    val index: MutableMap<Any?, Any?> = LinkedHashMap(),
    val extras: MutableMap<Any?, Any?> = LinkedHashMap()
) {
    fun totalCount(): Int = items.size + pending.size
}

package app.util

/**
 * The 16 KB ELF alignment scan's result: [items] lists the aligned libraries, [pending] the unaligned ones,
 * [index] why a library failed or could not be read, [extras] why one was passed over;
 * [totalCount] is how many libraries were checked.
 */
data class CollectionBundle(
    val items: MutableList<Any?> = ArrayList(),
    val pending: MutableList<String> = ArrayList(),
    val index: MutableMap<Any?, Any?> = LinkedHashMap(),
    val extras: MutableMap<Any?, Any?> = LinkedHashMap()
) {
    fun totalCount(): Int = items.size + pending.size
}

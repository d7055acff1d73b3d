package kotlin.a

open class h : g() {
    companion object {
        /**
         * Returns the shared empty list for no elements, a single-element list for one, else [list] itself.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T> a(list: List<T>): List<T> =
            when (list.size) {
                // Lists of two or more elements are returned as the same instance, not copied.
                0 -> r.a as List<T>
                1 -> f_2.a(list[0])
                else -> list
            }
    }
}

package kotlin.a

import java.util.ArrayList

open class p : o() {
    companion object {
        /**
         * Returns a [MutableList] filled with all elements of [collection].
         */
        @JvmStatic
        fun <T> a(collection: Collection<T>): MutableList<T> {
            // The result is a new ArrayList, so later changes to collection do not reach it.
            return ArrayList(collection)
        }


        /**
         * Appends all elements of [iterable] to [destination] and returns it.
         */
        @JvmStatic
        fun <T, C : MutableCollection<in T>> a(iterable: Iterable<T>, destination: C): C {
            for (item in iterable)
                destination.add(item)
            // Returns the same destination instance that was passed in.
            return destination
        }

        /**
         * Returns a [List] containing all elements.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T> a(iterable: Iterable<T>): List<T> {
            if (iterable is Collection) {
                return when (iterable.size) {
                    0 -> r.a as List<T>
                    // A List is read by index; any other collection uses its iterator.
                    1 -> f_2.a(if (iterable is List<T>) iterable[0] else iterable.iterator().next())
                    else -> f_2.a(iterable)
                }
            }
            // Only iterables that are not a Collection reach this line; they are first gathered
            // into a new ArrayList.
            return f_2.a(if (iterable is Collection) f_2.a(iterable) else f_2.a(iterable, ArrayList<T>()))
        }
    }

}

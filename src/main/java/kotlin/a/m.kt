package kotlin.a

open class m : l() {
    companion object {
        /**
         * Adds all of the given [elements] to [collection].
         *
         * @return `true` if any of the specified elements were added to the collection, `false` if the collection was not modified.
         */
        @JvmStatic
        fun <T> a(collection: MutableCollection<in T>, elements: Iterable<T>): Boolean {
            // A Collection goes through one addAll call; any other iterable is added element by
            // element.
            if (elements is Collection<T>) {
                return collection.addAll(elements)
            } else {
                var result = false
                for (element in elements) {
                    // The result is true if any single add succeeded, so elements rejected as
                    // duplicates do not count.
                    if (collection.add(element))
                        result = true
                }
                return result
            }
        }
    }
}

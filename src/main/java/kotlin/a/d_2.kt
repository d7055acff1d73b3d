package kotlin.a

open class d_2 : c_2() {
    companion object {
        /**
         * Copies the elements of [source] from [startIndex] until [endIndex] into [destination] at [destinationOffset].
         * Bits 2, 4 and 8 of [defaultMask] replace the offset, start and end index with their defaults.
         */
        @JvmStatic
        fun <T> a(source: Array<T>, destination: Array<T>, destinationOffset: Int, startIndex: Int, endIndex: Int, defaultMask: Int): Array<T> {
            var offset = destinationOffset
            var start = startIndex
            // Example: mask 8, start 1 and a 5-element source copy 4 elements.
            if ((defaultMask and 2) != 0) {
                offset = 0
            }
            if ((defaultMask and 4) != 0) {
                start = 0
            }
            val end = if ((defaultMask and 8) != 0) source.size else endIndex
            // System.arraycopy throws IndexOutOfBoundsException if end is before start or any
            // range falls outside either array.
            System.arraycopy(source, start, destination, offset, end - start)
            return destination
        }
    }
}

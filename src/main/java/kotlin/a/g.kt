package kotlin.a

import java.util.Collections

open class g {
    companion object {
        /**
         * Returns a list containing only the specified object [element].
         */
        @JvmStatic
        fun <T> a(element: T): List<T> = Collections.singletonList(element)
    }
}

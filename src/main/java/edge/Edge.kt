/*
 * Mutable slot for a consumer of any type, null until one is set.
 */
package edge

import java.util.function.Consumer

class Edge {
    var consumer: Consumer<*>? = null
}

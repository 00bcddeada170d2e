package functions

typealias TriFunction = (Any?, Any?, Any?) -> Any?

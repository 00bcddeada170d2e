package lambdas

typealias LambdaBase = kotlin.jvm.internal.Lambda<*>

package sync

import kotlinx.coroutines.sync.Mutex

typealias SimpleMutex = Mutex

fun SimpleMutex(): SimpleMutex = Mutex()

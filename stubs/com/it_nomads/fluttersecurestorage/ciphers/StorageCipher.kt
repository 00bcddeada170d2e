// Stand-in for the secure-storage plug-in's cipher: AES-GCM, the 12-byte IV stored before the ciphertext.
package com.it_nomads.fluttersecurestorage.ciphers

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class StorageCipher(val key: SecretKey) {
    fun encrypt(input: ByteArray): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(input)
    }
}

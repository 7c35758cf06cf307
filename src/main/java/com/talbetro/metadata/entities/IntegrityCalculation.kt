/*
 * Gets a new MessageDigest on every call, so concurrent calls share no state; an unknown algorithm
 * name throws NoSuchAlgorithmException.
 */
package com.talbetro.metadata.entities

import java.security.MessageDigest

/**
 * Digests for the integrity data appended to captured images.
 */
class IntegrityCalculation {
    companion object {
        /**
         * Returns the digest of the bytes with the given algorithm, e.g. "SHA-256" (32 bytes).
         */
        fun hashString(input: ByteArray, algorithm: String): ByteArray =
            MessageDigest.getInstance(algorithm).digest(input)
    }
}

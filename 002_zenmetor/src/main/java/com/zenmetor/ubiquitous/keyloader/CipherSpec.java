/*
 * Immutable, package-private value holding a cipher transformation string, an algorithm name and a
 * key length, all set once in the constructor.
 */
package com.zenmetor.ubiquitous.keyloader;

final class CipherSpec {
    private final String transformation;
    private final String algorithm;
    private final int keyLength;

    CipherSpec(String transformation, String algorithm, int keyLength) {
        this.transformation = transformation;
        this.algorithm = algorithm;
        this.keyLength = keyLength;
    }

    String getTransformation() {
        return transformation;
    }

    String getAlgorithm() {
        return algorithm;
    }

    int getKeyLength() {
        return keyLength;
    }
}

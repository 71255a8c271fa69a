package com.zenmetor.ubiquitous.keyloader;

/**
 * Package-private list of the key and certificate encodings told apart.
 */
enum KeyFormat {
    PKCS8, ENCRYPTED_PKCS8, PKCS7, CERTIFICATE, PKCS12, PUBLIC_KEY
}

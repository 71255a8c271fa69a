/*
 * Carries a certificate chain, its private key and a JAX-RS response together in one value. The
 * two static factories build the error form of the bundle: both certificate fields are null and
 * only the response, a 400 Bad Request, is filled in. defaultError builds its error body from
 * three string constants that are decoded once, when the record class is initialised.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.ubiquitous.model.ErrorDetail;
import com.zenmetor.ubiquitous.model.ErrorsResult;
import com.zenmetor.ubiquitous.model.Result;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Certificate bundle record.
 * 
 * @param certificates The certificates.
 * @param privateKey   The private key.
 * @param response     The response
 */
record CertificateBundle(
        List<X509Certificate> certificates,
        PrivateKey privateKey,
        Response response) {

    /**
     * Decoded constants, filled by the static block below and read by index in defaultError.
     */
    private static final String[] strings;

    // Decodes the packed string constants of this record.
    static {
        // Reads the packed text chunk by chunk: the first chunk length is the initial constant,
        // and each later length is the char just after the previous chunk. Each char is XORed with
        // a key picked by its position modulo 7 and a fixed value. For example, the char at
        // position 9 uses the case-2 key. Results are stored in decode order, so each index names
        // one constant.
        final String[] decoded = new String[3];
        int count = 0;
        final String packed = "";
        final int packedLength = "".length();
        int chunkLength = '\f';
        int offset = -1;

        while (true) {
            offset++;
            final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;

            do {
                final int key;
                switch (pos % 7) {
                    case 0:
                        key = 34;
                        break;
                    case 1:
                        key = 90;
                        break;
                    case 2:
                        key = 6;
                        break;
                    case 3:
                        key = 124;
                        break;
                    case 4:
                        key = 40;
                        break;
                    case 5:
                        key = 50;
                        break;
                    default:
                        key = 50;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (30 ^ key));
                pos++;
            } while (pos < chars.length);

            decoded[count++] = new String(chars).intern();

            offset += chunkLength;
            if (offset >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }

        strings = decoded;
    }

    /**
     * Certificates and key are null, so callers must check the response before using the other two
     * components.
     */
    static CertificateBundle badRequest(final Result result) {
        return new CertificateBundle(
                null,
                null,
                Response.status(Status.BAD_REQUEST).entity(result).build());
    }

    /**
     * The three decoded constants are passed to ErrorDetail.of in the order 1, 0, 2, not in index
     * order.
     */
    static CertificateBundle defaultError() {
        return CertificateBundle.badRequest(
                new ErrorsResult(ErrorDetail.of(
                        strings[1],
                        strings[0],
                        strings[2])));
    }

}

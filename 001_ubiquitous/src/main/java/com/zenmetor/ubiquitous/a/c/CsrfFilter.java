/*
 * Protects against cross-site request forgery with a double-submit token. The request filter
 * requires a header value equal to a cookie value, and the response filter sets a fresh random
 * cookie on every response. Header, cookie and method names come from a string table decoded in
 * the static initializer. The filter has no name binding, so it applies to every resource, at
 * authorization priority plus one.
 */
package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.model.MessageResult;
import com.zenmetor.ubiquitous.ldap.ByteSink;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.ext.Provider;

import java.util.Base64;
import java.util.Map;

/**
 * This filter is responsible for CSRF protection.
 */
@Priority(Priorities.AUTHORIZATION + 1)
@Provider
@ApplicationScoped
public class CsrfFilter implements ContainerRequestFilter, ContainerResponseFilter {
	/**
	 * 32 bytes encode to 44 Base64 characters: 11 groups of 4, the last group padded with one '='.
	 */
	private static final int TOKEN_LENGTH = 32;

	@Inject
	ByteSink randomSource;

	@Override
	public void filter(final ContainerRequestContext requestContext) {
		final int[] state = SessionsHelper.getFlowFlags();
		final String method = requestContext.getMethod();

		// Some request methods skip the token check
		if (state != null && (method.equals(strings[5]) || method.equals(strings[10]) || method.equals(strings[1]))) {
			// Requests matching this check return before any cookie or header is read.
			return;
		}

		final Map<String, Cookie> cookies = requestContext.getCookies();
		final Cookie csrfCookie = cookies.getOrDefault(strings[12], null);
		final String headerToken = requestContext.getHeaders().getFirst(strings[0]);

		// Both tokens must be present and identical; a missing one or a mismatch falls through to
		// the 401 below.
		if (csrfCookie != null && headerToken != null) {
			final String cookieToken = csrfCookie.getValue();
			if (headerToken.equals(cookieToken)) {
				return;
			}
		}

		requestContext.abortWith(
			Response.status(Status.UNAUTHORIZED)
				.entity(new MessageResult(strings[11]))
				.build());
	}

	@Override
	public void filter(final ContainerRequestContext requestContext, final ContainerResponseContext responseContext) {
		// Runs on every response, so each reply carries a new token and the client must echo the
		// latest cookie value in the header. Because the cookie is not HTTP-only, client script
		// can read it to do that.
		final NewCookie cookie = new NewCookie(cookieName, generateToken(), "", null, null, NewCookie.DEFAULT_MAX_AGE, false, false);
		responseContext.getHeaders().add(strings[4], cookie);
	}

	private String generateToken() {
		final byte[] bytes = new byte[TOKEN_LENGTH];
		// The ByteSink fills the whole array, and those bytes become the token.
		randomSource.write(bytes);
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Decodes one encoded piece of the string table.
	 */
	private static String decode(final String piece, final int seed) {
		final char[] chars = piece.toCharArray();
		int index = 0;
		do {
			final int key;
			switch (index % 7) {
				case 0:
					key = 121;
					break;
				case 1:
					key = 6;
					break;
				case 2:
					key = 60;
					break;
				case 3:
					key = 68;
					break;
				case 4:
					key = 28;
					break;
				case 5:
					key = 56;
					break;
				default:
					key = 71;
					break;
			}
			// The per-piece seed is combined with a key chosen by index modulo 7, so the keys
			// repeat every seven characters.
			chars[index] = (char) (chars[index] ^ (seed ^ key));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	private static final String[] strings;
	private static final String tokenParamName;
	private static final String tokenAttrName;
	private static final String cookieName;

	static {
		// The string table is packed into two encoded strings, each piece prefixed by its length
		final String[] decoded = new String[13];
		int count = 0;
		String packed = "";
		// Only the first piece of each packed string has a fixed length (12, then 18). Each later
		// length is read from the single character in front of that piece.
		int pieceLength = 12;
		int seed = 91;
		int offset = 0;
		boolean secondPart = false;
		while (true) {
			decoded[count++] = decode(packed.substring(offset, offset + pieceLength), seed);
			offset += pieceLength;
			if (offset < packed.length()) {
				// For example, after the first 12-character piece, offset 12 holds the next length
				// and the piece starts at offset 13.
				pieceLength = packed.charAt(offset);
				offset++;
			} else if (secondPart == false) {
				// When the first string is used up, decoding moves to the second one with its own
				// first length and seed. After that string is used up, the loop ends.
				packed = "";
				pieceLength = 18;
				seed = 106;
				offset = 0;
				secondPart = true;
			} else {
				break;
			}
		}
		strings = decoded;
		tokenAttrName = strings[6];
		tokenParamName = strings[3];
		cookieName = strings[8];
	}
}

/*
 * Runs a multi-round challenge exchange on top of AbstractAuthenticator: decide resumes an
 * exchange found under the request's state bytes or starts a new one under 32 random bytes, then
 * passes it to the subclass's authenticate. An INCONCLUSIVE result keeps the exchange in the
 * shared SessionStore so a later request carrying that state can continue it, and any other result
 * removes it.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthResult;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.appliance.Endpoint;
import com.zenmetor.ubiquitous.appliance.EventKind;
import com.zenmetor.ubiquitous.appliance.EventService;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.ldap.ByteSink;

import java.util.HexFormat;

public abstract class RadiusChallengeAuthenticator<T extends RadiusExchange> extends AbstractAuthenticator
{
	/**
	 * Lookups use the hex of the incoming state, but writes use exchange.getName(), so a resumed
	 * lookup only finds the exchange if that name equals the hex state.
	 */
	protected final SessionStore sessionStore;

	RadiusChallengeAuthenticator(RadiusEndpoint endpoint, String provider, Authenticator firstFactor,
		SessionStore sessionStore, ByteSink random, EventService auditLog)
	{
		super(endpoint, provider, firstFactor, random, auditLog);
		this.sessionStore = sessionStore;
	}

	abstract AuthResult authenticate(AuthRequest request, String username, String password,
		T exchange) throws AuthenticationException;

	abstract T newSession(String hexState);

	@Override
	final AuthResult decide(AuthRequest request, String username, String password)
		throws AuthenticationException
	{

		T exchange;

		if (request.getState().isPresent())
		{
			// Lowercase hex, e.g. bytes 0x0A 0xFF become "0aff", the same form new sessions are
			// keyed by.
			var state = HexFormat.of().formatHex(request.getState().get());
			log.trace(messages3[2], state);

			// A state not in the store returns FAILED before any attempt is audited or
			// authenticate is called.
			exchange = (T) sessionStore.get(state);
			if (exchange == null)
			{
				log.debug(messages3[4], state);
				return AuthResult.FAILED;
			}

			log.trace(messages3[3]);
			request.setExistingState(true);
		}
		else
		{
			log.trace(messages3[1]);

			// 32 bytes give a 64-character hex key.
			byte[] state = new byte[32];
			random.write(state);

			String hexState = HexFormat.of().formatHex(state);
			log.trace(messages3[7], hexState);

			exchange = newSession(hexState);
		}

		// Records the attempt only if nothing has recorded it for this request yet.
		if (!request.isAttemptRecorded())
		{
			auditLog.record(new Endpoint(EventKind.ATTEMPT, username));
		}

		var result = authenticate(request, username, password, exchange);

		if (result == AuthResult.APPROVED)
		{
			// Attributes are copied onto the request only on approval, and an absent single
			// attribute is set as null.
			request.setAttribute(exchange.getAttribute().orElse(null));
			request.setAttributes(exchange.getAttributes());
		}

		// Removing on every other result means a later request with the same state fails at
		// lookup.
		if (result == AuthResult.INCONCLUSIVE)
		{
			log.trace(messages3[5], exchange.getName());
			sessionStore.put(exchange.getName(), exchange);
		}
		else
		{
			log.trace(messages3[6], exchange.getName());
			sessionStore.remove(exchange.getName());
		}

		return result;
	}

	public static void setStringTable(String[] table)
	{
		stringTable = table;
	}

	public static String[] getStringTable()
	{
		return stringTable;
	}

	private static String[] stringTable;

	private static final String[] messages3;

	/**
	 * Runs once at class load, and decide reads messages3 at indices 1 to 7.
	 */
	static
	{
		setStringTable(null);

		// Decode the obfuscated string table: each section is a run of
		// length-prefixed segments, XOR-ed with a per-section key and a rolling mask
		var decoded = new String[8];
		var count = 0;
		String[] sections = { "", "" };
		int[] firstLengths = { ')', '#' };
		int[] keys = { 118, 15 };
		int[] mask = { 4, 75, 89, 31, 74, 8, 1 };
		for (var section = 0; section < sections.length; section++)
		{
			var encoded = sections[section];
			var length = encoded.length();
			int segmentLength = firstLengths[section];
			var position = -1;
			while (true)
			{
				position++;
				var chars = encoded.substring(position, position + segmentLength).toCharArray();
				var k = 0;
				do
				{
					chars[k] = (char) (chars[k] ^ (keys[section] ^ mask[k % 7]));
					k++;
				}
				while (k < chars.length);
				decoded[count++] = new String(chars).intern();
				position += segmentLength;
				if (position >= length)
					break;
				segmentLength = encoded.charAt(position);
			}
		}
		messages3 = decoded;
	}
}

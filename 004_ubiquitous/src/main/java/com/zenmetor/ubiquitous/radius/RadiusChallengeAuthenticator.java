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
	protected final SessionStore sessionStore;

	RadiusChallengeAuthenticator(RadiusEndpoint endpoint, String methodName, Authenticator firstFactor,
		SessionStore sessionStore, ByteSink random, EventService eventBus)
	{
		super(endpoint, methodName, firstFactor, random, eventBus);
		this.sessionStore = sessionStore;
	}

	abstract AuthResult authenticate(AuthRequest request, String challenge, String responseAuthenticator,
		T exchange) throws AuthenticationException;

	abstract T loadSession(String hexState);

	@Override
	final AuthResult decide(AuthRequest request, String challenge, String responseAuthenticator)
		throws AuthenticationException
	{

		T rexchange;

		if (request.getState().isPresent())
		{
			var state = HexFormat.of().formatHex(request.getState().get());
			log.trace(messages3[2], state);

			rexchange = (T) sessionStore.get(state);
			if (rexchange == null)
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

			byte[] state = new byte[32];
			random.write(state);

			String hexState = HexFormat.of().formatHex(state);
			log.trace(messages3[7], hexState);

			rexchange = loadSession(hexState);
		}

		if (!request.isAttemptRecorded())
		{
			auditLog.record(new Endpoint(EventKind.ATTEMPT, challenge));
		}

		var result = authenticate(request, challenge, responseAuthenticator, rexchange);

		if (result == AuthResult.APPROVED)
		{
			request.setAttribute(rexchange.getAttribute().orElse(null));
			request.setAttributes(rexchange.getAttributes());
		}

		if (result == AuthResult.INCONCLUSIVE)
		{
			log.trace(messages3[5], rexchange.getName());
			sessionStore.put(rexchange.getName(), rexchange);
		}
		else
		{
			log.trace(messages3[6], rexchange.getName());
			sessionStore.remove(rexchange.getName());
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

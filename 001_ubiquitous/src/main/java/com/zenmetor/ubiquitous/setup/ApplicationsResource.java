/*
 * Lists the applications of the configured LoginTC account as JSON. Each call reads the current
 * configuration and builds a fresh client exchange from the stored API host and key and the
 * optional HTTP proxy and trust settings. It copies each returned entry into an Application with a
 * nested Identity for its domain. For each entry it also fetches the domain image and the optional
 * type icon, Base64-encodes the bytes and inserts them into format strings. Those format strings
 * come from a static table that is filled when the class is initialised.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.model.Application;
import com.zenmetor.ubiquitous.model.Identity;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@ConnectorSetupComplete
@Authorized
@ApplicationScoped
@Path("applications")
public class ApplicationsResource
{
	@Inject private ConfigurationStore configurationStore;
	@Inject private ExchangeFactory clientProvider;
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<Application> listApplications() throws InterruptedException, LoginTCClientException
	{
		// The configuration is read again on every request, so changed LoginTC settings apply on
		// the next call.
		var config = configurationStore.getConfig();
		// With no LoginTC section configured, orElseThrow raises NoSuchElementException before any
		// client is built.
		var loginTc = config.getLoginTc().orElseThrow();
		// An absent proxy or trust setting is passed as null.
		var client = clientProvider.createExchange(
			loginTc.getApiHost(), 
			loginTc.getApiKey().asString(), 
			config.getSettings().getHttpProxy().orElse(null),
			config.getSettings().getHttpTrust().orElse(null)
		);

		var applications = new ArrayList<Application>();
		// Each entry costs two more client calls, so n applications take 2n+1 calls; for example,
		// 5 applications mean 11.
		for (var entry : client.getApplications())
		{
			var application = new Application();
			application.id = entry.getId();
			application.name = entry.getName();
			application.type = entry.getType();
			application.typeDisplayName = entry.getTypeDisplayString();
			application.domain = new Identity();
			application.domain.id = entry.getDomainId();
			application.domain.name = entry.getDomainName();
			// A checked client or interrupt exception from the image calls is wrapped in
			// RuntimeException, which aborts the whole listing rather than skipping the entry.
			try
			{
				var base64Encoder = Base64.getEncoder();
				application.domain.image = String.format(
					decodedStrings[0], 
					base64Encoder.encodeToString(client.getApplicationDomainImage(application.id))
				);
				var icon = client.getApplicationTypeIcon(application.id);
				// When no icon comes back, typeIconImage stays unset, while the domain image is
				// fetched for every entry.
				if (icon.isPresent())
					application.typeIconImage = String.format(decodedStrings[1], base64Encoder.encodeToString(icon.get()));
			}
			catch (LoginTCClientException | InterruptedException e)
			{
				throw new RuntimeException(e);
			}
			application.docUrl = entry.getDocUrl();
			application.docMessage = entry.getDocMessage();

			applications.add(application);
		}
		return applications;
	}

	private static final String[] decodedStrings;

	static
	{
		// Index 0 holds the domain image format and index 1 the type icon format.
		var arrayOfString = new String[2];
		decodeBlock("", 24, 65, arrayOfString, 0);
		decodedStrings = arrayOfString;
	}

	// Decodes a block of length-prefixed, XOR-encoded strings into target, starting at index count.
	private static int decodeBlock(String encoded, int firstLength, int seed, String[] target, int count)
	{
		var length = encoded.length();
		var segmentLength = firstLength;
		var position = -1;
		while (true)
		{
			// Skips the length character in front of each segment; starting at -1 makes the first
			// segment begin at position 0.
			position++;
			var chars = encoded.substring(position, position + segmentLength).toCharArray();
			var index = 0;
			do
			{
				int key;
				// The key repeats every 7 chars; XORing a char with seed^key twice gives back the
				// input.
				switch (index % 7)
				{
				case 0:
					key = 86;
					break;
				case 1:
					key = 32;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 96;
					break;
				case 4:
					key = 77;
					break;
				case 5:
					key = 42;
					break;
				default:
					key = 39;
					break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ key));
				index++;
			}
			while (index < chars.length);
			// Interned, so equal strings share one instance; count then points to the next free
			// slot.
			target[count++] = new String(chars).intern();
			position += segmentLength;
			if (position >= length)
				return count;
			// The character just past a segment gives the length of the next one, and the loop
			// ends once the position reaches the end.
			segmentLength = encoded.charAt(position);
		}
	}
}

package com.zenmetor.ubiquitous.setup;

import com.zenmetor.ubiquitous.model.CredentialsRequest;
import com.zenmetor.ubiquitous.model.LdapAuthType;
import com.zenmetor.ubiquitous.model.LdapTestRequest;
import com.zenmetor.ubiquitous.model.LdapTestResult;
import com.zenmetor.ubiquitous.model.OperationResponse;
import com.zenmetor.ubiquitous.model.RadiusAuthType;
import com.zenmetor.ubiquitous.model.RadiusTestResult;
import com.zenmetor.ubiquitous.model.ReplyResponse;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.config.SingleMessage;
import com.zenmetor.ubiquitous.config.TwoPartMessage;
import com.zenmetor.ubiquitous.config.EmptyLdapConfiguration;
import com.zenmetor.ubiquitous.config.NoMessage;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Message;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.appliance.AuthResult;
import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.Authenticator2;
import com.zenmetor.ubiquitous.ldap.AuthenticatorFactory;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.crypto.RandomHexGenerator;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.HexFormat;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * REST interface for the endpoints component.
 */
@Authorized
@ConnectorSetupComplete
@Path("endpoints")
@ApplicationScoped
public class EndpointResource2 {

	private static final Logger log;

	@Inject private ConfigurationStore configurationStore;
	@Inject private AuthenticatorFactory authenticatorFactory;

	@POST
	@Path("radius/{endpointId}/tests")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ReplyResponse testRadius(@PathParam("endpointId") String endpointId, CredentialsRequest request) {
		final UbiquitousConfig config = configurationStore.getConfig();
		final RadiusEndpoint endpoint = findRadiusEndpoint(config, endpointId);
		final Message authConfiguration = endpoint.getClient().getMessage();
		final Authenticator2 authenticator = authenticatorFactory.getAuthenticator(config, endpoint);

		final String username = request.username;
		final String password = request.password;

		final AuthRequest authRequest = new AuthRequest(endpoint); authRequest.setUsername(username);
		authRequest.setLoginName(username);
		if (Objects.nonNull(request.state)) {
			HexFormat hex = HexFormat.of();
			authRequest.setState(hex.parseHex(request.state));
		}

		ReplyResponse reply = new ReplyResponse();

        if (authConfiguration instanceof NoMessage) {
            reply.type = RadiusAuthType.DIRECT;
        } else if (authConfiguration instanceof SingleMessage) {
			reply.type = RadiusAuthType.CHALLENGE;
        } else if (authConfiguration instanceof TwoPartMessage) {
        	reply.type = RadiusAuthType.CHALLENGE_INTERACTIVE;
		} else if (authConfiguration instanceof EmptyLdapConfiguration){
			reply.type = RadiusAuthType.IFRAME;
		}

		try {
			MDC.put(messages[7], RandomHexGenerator.nextHex());
			log.info(messages[8], username, endpoint.getName());
			final AuthResult result = authenticator.authenticate(authRequest, username, password);
			switch (result) {
			case APPROVED:
				reply.result = RadiusTestResult.APPROVED;
				break;
			case FAILED:
				reply.result = RadiusTestResult.FAILED;
				break;
			case INCONCLUSIVE:
				reply.result = RadiusTestResult.INCONCLUSIVE;
				reply.state = HexFormat.of().formatHex(authRequest.getState().orElseThrow());
				reply.replyMessage = authRequest.getReplyMessage().orElseThrow();
				break;
			case TIMED_OUT:
				reply.result = RadiusTestResult.TIMED_OUT;
				break;
			}
		} catch (AuthenticationException e) {
			log.error(messages[1], e);
			reply.result = RadiusTestResult.FAILED;
			reply.errorMessage = ExceptionUtils.getThrowableList(e).stream().map(t -> {
				String message = t.getMessage();
				if (Objects.isNull(message)) {
					message = t.getClass().getSimpleName();
				} else {
					message = String.format(messages[9], t.getClass().getSimpleName(), t.getMessage());
				}
				return message;
			}).collect(Collectors.joining(messages[10]));
		} finally {
			MDC.clear();
		}

		return reply;
	}

	@POST
	@Path("ldap/{endpointId}/tests")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResponse testLdap(@PathParam("endpointId") String endpointId, LdapTestRequest request) {
		final UbiquitousConfig config = configurationStore.getConfig();
		final LdapEndpoint endpoint = findLdapEndpoint(config, endpointId);
		final Authenticator2 authenticator = authenticatorFactory.getAuthenticator(config, endpoint);

		final String username = request.username;
		final String password = request.password;

		final AuthRequest authRequest = new AuthRequest(endpoint); authRequest.setUsername(username); authRequest.setLoginName(username);

		final OperationResponse reply = new OperationResponse(); reply.type = LdapAuthType.DIRECT;

		try {
			MDC.put(messages[6], RandomHexGenerator.nextHex());
			log.info(messages[2], username, endpoint.getName());
			final AuthResult result = authenticator.authenticate(authRequest, username, password);
			switch (result) {
			case APPROVED:
				reply.result = LdapTestResult.APPROVED;
				break;
			case FAILED:
				reply.result = LdapTestResult.FAILED;
				break;
			case INCONCLUSIVE:
				reply.result = LdapTestResult.INCONCLUSIVE;
				break;
			case TIMED_OUT:
				reply.result = LdapTestResult.TIMED_OUT;
				break;
			}
		} catch (AuthenticationException e) {
			log.error(messages[3], e);
			reply.result = LdapTestResult.FAILED;
			reply.errorMessage = ExceptionUtils.getThrowableList(e).stream().map(t -> {
				String message = t.getMessage();
				if (Objects.isNull(message)) {
					message = t.getClass().getSimpleName();
				} else {
					message = String.format(messages[5], t.getClass().getSimpleName(), t.getMessage());
				}
				return message;
			}).collect(Collectors.joining(messages[0]));
		} finally {
			MDC.clear();
		}

		return reply;
	}

	private RadiusEndpoint findRadiusEndpoint(UbiquitousConfig config, String endpointId) {
		return config.getEndpoints().stream()
				.filter(g -> g instanceof RadiusEndpoint)
				.map(g -> (RadiusEndpoint)g)
				.filter(e -> e.getId().equals(endpointId))
				.findFirst()
				.orElseThrow(NotFoundException::new);
	}

	private LdapEndpoint findLdapEndpoint(UbiquitousConfig config, String endpointId) {
		return config.getEndpoints().stream()
				.filter(g -> g instanceof LdapEndpoint)
				.map(g -> (LdapEndpoint)g)
				.filter(e -> e.getId().equals(endpointId))
				.findFirst()
				.orElseThrow(NotFoundException::new);
	}

	private static final String[] messages;

	static {
		// The string table is stored as length-prefixed segments in two blocks, each decoded with its own key.
		String[] strings = new String[11];
		int count = 0;
		String data = "";
		int length = data.length();
		char segmentLength = '\u0002';
		int index = -1;
		int key = 120;
		boolean lastBlock = false;
		while (true) {
			index++;
			strings[count++] = decode(data.substring(index, index + segmentLength), key);
			if ((index += segmentLength) < length) {
				segmentLength = data.charAt(index);
			} else if (!lastBlock) {
				lastBlock = true;
				data = "";
				length = data.length();
				segmentLength = '\u0006';
				index = -1;
				key = 73;
			} else {
				break;
			}
		}
		messages = strings;
		log = LoggerFactory.getLogger(messages[4]);
	}

	private static String decode(final String segment, final int key) {
		char[] chars = segment.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 9;
				break;
			case 1:
				mask = 29;
				break;
			case 2:
				mask = 122;
				break;
			case 3:
				mask = 23;
				break;
			case 4:
				mask = 58;
				break;
			case 5:
				mask = 36;
				break;
			default:
				mask = 93;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}

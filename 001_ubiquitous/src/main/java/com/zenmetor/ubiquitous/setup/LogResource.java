/*
 * Serves the appliance's log files over REST: it lists them, returns one as plain text, and
 * streams the tail of one as server-sent events. Before a file request turns the name into a path,
 * it is checked against the appliance's current list of log files, so only listed names reach
 * openLogFile or tailLog. Header names, body formats and the content type come from the messages
 * table, which the static initializer builds once.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.ubiquitous.model.FileList;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.ldap.ApplianceService.ApplianceServiceRuntimeException;
import com.zenmetor.ubiquitous.service.SseBroadcaster;
import com.zenmetor.ubiquitous.ldap.Appliance;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.sse.Sse;
import jakarta.ws.rs.sse.SseEventSink;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authorized
@ConnectorSetupComplete
@Path("logs")
@ApplicationScoped
public class LogResource {
	
	static final Logger log = LoggerFactory.getLogger(LogResource.class);

	/**
	 * Number of trailing lines that tailLog sends when a watch starts.
	 */
	private static final int tailLineCount = 1000;

	@Inject Appliance logService;
	@Inject SseBroadcaster sseRegistry;
	
	@GET
	@Path("files")
	@Produces(MediaType.APPLICATION_JSON)
	public FileList listFiles() {
		FileList files = new FileList();
		files.files = logService.listLogFiles().stream()
				.map(p -> p.toString()).collect(Collectors.toCollection(ArrayList::new));
		// Files sharing a base name are ordered newest first; others by their full name.
		files.files.sort((a, b) -> {
			String baseNameA = a.substring(0, a.indexOf('.'));
			String baseNameB = b.substring(0, b.indexOf('.'));
			// Example: "app.log.2" and "app.log.1" share the base name "app", so the reversed
			// comparison puts "app.log.2" first, while "a.log" and "b.log" keep ascending order.
			return baseNameA.equals(baseNameB) ? b.compareTo(a) : a.compareTo(b);
		});
		return files;
	}
	
	@GET
	@Path("files/{file}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response getFile(@PathParam("file") String fileName) {
		// The name must equal a listed entry exactly, and anything else gets a 404, so the listing
		// has to be fetched again on every request.
		if (!isLogFile(fileName)) {
			throw new NotFoundException();
		}
		try {
			ResponseBuilder response = Response.ok(logService.openLogFile(java.nio.file.Paths.get(fileName)));
			// The header value is a fixed prefix followed by the requested file name.
			response.header(messages[0], messages[3] + fileName);
			return response.build();
		} catch (ApplianceServiceRuntimeException e) {
			// If the appliance fails to open the file, the client gets a 400 whose body carries
			// the exception message, instead of a server error.
			ResponseBuilder response = Response.status(Status.BAD_REQUEST);
			return response.entity(String.format(
					messages[1],
					e.getMessage()))
					.type(messages[2]).build();
		}
	}
	
	@GET
	@Path("watch/{file}")
	@Produces(MediaType.SERVER_SENT_EVENTS)
	public void watchFile(@PathParam("file") String fileName, @Context SseEventSink eventSink, @Context Sse sse) {
		if (!isLogFile(fileName)) {
			throw new NotFoundException();
		}
		SseLogListener listener = new SseLogListener(eventSink, sse);
		// The listener is registered with the broadcaster before tailLog starts feeding it lines,
		// and the method writes nothing to the sink itself.
		sseRegistry.register(listener);
		logService.tailLog(java.nio.file.Paths.get(fileName), tailLineCount, listener);
	}

	private boolean isLogFile(String fileName) {
		return fileName != null && logService.listLogFiles().stream()
				.map(p -> p.toString())
				.anyMatch(fileName::equals);
	}

	private static final String[] messages;

	static {
		// The string table is stored as length-prefixed segments in two blocks, each decoded with its own key.
		String[] strings = new String[4];
		int count = 0;
		String data = "";
		int length = data.length();
		char segmentLength = '\u0013';
		int index = -1;
		int key = 94;
		boolean lastBlock = false;
		while (true) {
			index++;
			// The first length is given, and each later length is the character just before its
			// segment. With length 19, the segment spans 0 to 18, the next length is read at 19,
			// and the index then moves past it to 20.
			strings[count++] = decode(data.substring(index, index + segmentLength), key);
			if ((index += segmentLength) < length) {
				segmentLength = data.charAt(index);
			} else if (!lastBlock) {
				// When the first block runs out, the loop switches to the second block with its
				// own first length and key, and it stops after that block. The total number of
				// segments must not exceed the array size of 4.
				lastBlock = true;
				data = "";
				length = data.length();
				segmentLength = '\n';
				index = -1;
				key = 95;
			} else {
				break;
			}
		}
		messages = strings;
	}

	private static String decode(final String segment, final int key) {
		char[] chars = segment.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 83;
				break;
			case 1:
				mask = 75;
				break;
			case 2:
				mask = 76;
				break;
			case 3:
				mask = 4;
				break;
			case 4:
				mask = 75;
				break;
			case 5:
				mask = 5;
				break;
			default:
				mask = 123;
				break;
			}
			// Each character is XORed with the key combined with a mask that cycles every seven
			// positions, and intern returns the canonical string instance.
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}

/*
 * Serves the log files named by the appliance service: a sorted list, the text of one file, and a
 * server-sent event stream that follows one file. A static mode field, set to 13 at class load and
 * changeable through setMode, picks the list order here. EndpointTestResource reads the same field
 * to choose its branches. Header names, values and formats come from a small string table unpacked
 * once in the static block.
 */
package com.zenmetor.ubiquitous.connector;

import com.zenmetor.ubiquitous.config.FileList;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.service.ApplianceService.ApplianceServiceRuntimeException;
import com.zenmetor.ubiquitous.service.LogWatchRegistry;
import com.zenmetor.ubiquitous.service.ApplianceSetupStatus;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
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

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides API methods for listing and reading log files and for watching a log file.
 */

@ConnectorSetupComplete
@Authorized
@Path("logs")
@ApplicationScoped
public class LogResource {
    static final Logger log;

    /**
     * Poll interval handed to watchLogFile, in milliseconds, so the file is checked once a second.
     */
    private static final int pollIntervalMs = 1000;

    @Inject
    ApplianceSetupStatus logService;

    @Inject
    LogWatchRegistry watchRegistry;

    /**
     * Shared by every caller on every thread without synchronization, and read on each request by
     * both resources.
     */
    private static int mode;

    private static final String[] codes;
    
    static {
        // Unpacks the scrambled string table in two parts, each with its own key.
        String[] table = new String[4];
        // Set before the table is unpacked, so the mode is 13 from class load until setMode is
        // called.
        LogResource.setMode(13);
        int next = unscramble(table, 0, "", 21, 98);
        unscramble(table, next, "", 10, 96);
        codes = table;
        log = LoggerFactory.getLogger(LogResource.class);
    }

    @GET
    @Path("files")
    @Produces(MediaType.APPLICATION_JSON)
    public FileList listFiles() {

        FileList list = new FileList();
        list.files = logService.getLogFiles()
                .stream()
                .map(f -> f.toString())
                .collect(Collectors.toCollection(ArrayList::new));

        // Groups by the part of each name before its first dot. A name without a dot makes indexOf
        // return -1, and substring then throws StringIndexOutOfBoundsException.
        list.files.sort((lhs, rhs) -> {

            int order = LogResource.sortOrder();

            String lType = lhs.substring(0, lhs.indexOf('.'));
            String rType = rhs.substring(0, rhs.indexOf('.'));

            // In mode 0 sortOrder() is 32, so only prefixes are compared, and the stable List.sort
            // keeps the service's order within a prefix.
            if (order != 0) {
                return lType.compareTo(rType);
            }

            // Otherwise names sharing a prefix go in reverse full-name order, and different
            // prefixes in ascending order. For example, "app.log", "app.log.1" and "web.log" come
            // out as "app.log.1", "app.log", "web.log".
            if (lType.equals(rType)) {
                return rhs.compareTo(lhs);
            }

            return lhs.compareTo(rhs);
        });

        return list;
    }

    @GET
    @Path("files/{file}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response readFile(@PathParam("file") String filename) {

        try {

            // Paths.get may throw InvalidPathException on a malformed name; that exception, and
            // any other besides ApplianceServiceRuntimeException, is not caught here.
            ResponseBuilder rb = Response.ok(logService.readLogFile(Paths.get(filename)));
            // The header value is a table entry followed by the file name exactly as requested.
            rb.header(codes[1], codes[0] + filename);

            return rb.build();
        } catch (ApplianceServiceRuntimeException e) {
            // A service failure becomes a 400 whose body is the exception message placed into a
            // table format, with a content type from the table.
            ResponseBuilder rb = Response.status(Status.BAD_REQUEST);
            rb.entity(String.format(codes[3], e.getMessage()));
            rb.type(codes[2]);

            return rb.build();
        }
    }

    @GET
    @Path("watch/{file}")
    @Produces(MediaType.SERVER_SENT_EVENTS)
    public void watchFile(@PathParam("file") String filename,
            @Context SseEventSink sink,
            @Context Sse sse) {

        // The wrapper is registered before the service starts polling; the method then returns
        // without closing the sink it was given.
        LogEventSink logSink = new LogEventSink(sink, sse);

        watchRegistry.register(logSink);

        logService.watchLogFile(Paths.get(filename), LogResource.pollIntervalMs, logSink);
    }

    public static void setMode(int mode) {
        LogResource.mode = mode;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Maps mode 0 to 32 and any other mode to 0, so callers compare it with 0 to ask whether the
     * mode is non-zero.
     */
    public static int sortOrder() {
        return getMode() == 0 ? 32 : 0;
    }

    /**
     * Unpacks the entries of {@code packed} into {@code target} from index {@code next} on and returns the
     * index after the last one written. Every entry after the first is preceded by a character holding its length.
     */
    private static int unscramble(String[] target, int next, String packed, int firstLength, int key) {
        // Same entry layout as EndpointTestResource uses, and the two calls in the static block
        // must yield at most four entries.
        int length = firstLength;
        int position = 0;
        while (true) {
            target[next++] = unscrambleEntry(packed.substring(position, position + length), key);
            position += length;
            if (position >= packed.length()) {
                return next;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    /**
     * Uses its own seven masks; with key 98, for example, the char at index 0 is XORed with 98 ^
     * 100 = 6.
     */
    private static String unscrambleEntry(String entry, int key) {
        char[] chars = entry.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
            case 0:
                mask = 100;
                break;
            case 1:
                mask = 92;
                break;
            case 2:
                mask = 51;
                break;
            case 3:
                mask = 77;
                break;
            case 4:
                mask = 77;
                break;
            case 5:
                mask = 10;
                break;
            default:
                mask = 10;
                break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

}

/*
 * Serves a directory of files and a current ApplianceConfig to callers. It lists and opens files
 * with one suffix, streams the tail of files with another, and reports the JVM's default trusted
 * certificates. Config reads and writes and listener changes all go through one static lock, and
 * notifyListeners pushes the current config to each registered listener under that lock. tailFile
 * passes the initial lines to a handler, then starts a Tailer on a shared pool and queues its
 * listener; a task that each constructor schedules later stops tailers whose handlers report
 * inactive.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.service.ApplianceBackend;
import com.zenmetor.ubiquitous.service.ApplianceConfig;
import com.zenmetor.ubiquitous.service.ApplianceService.ApplianceServiceRuntimeException;
import com.zenmetor.ubiquitous.service.ConfigListener;
import com.zenmetor.ubiquitous.service.LogLineHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.io.input.Tailer;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfigStore implements ApplianceBackend
{

    private static final String version;
    private static final Logger log;
    /**
     * Static, so every instance shares it: config or listener access in one store blocks the same
     * calls in all others. It is reentrant, which notifyListeners relies on when it calls
     * getConfig while already holding it.
     */
    private static final Lock lock;
    private static final Duration pollPeriod;
    private static final Duration tailDelay;
    /**
     * Shared by all instances; each constructor adds its own cleanup task, so n stores give n
     * periodic tasks.
     */
    private static final ScheduledExecutorService scheduler;
    /**
     * No core threads, at most 10 threads and a SynchronousQueue, so at most 10 tailers run at
     * once; under the default abort policy an eleventh execute throws RejectedExecutionException.
     */
    private static final ExecutorService tailExecutor;

    private final Path directory;
    private final List<ConfigListener> listeners = new ArrayList<>();
    /**
     * A concurrent queue because the scheduler thread iterates and removes entries while tailFile
     * adds from caller threads; its weakly consistent iterator never throws
     * ConcurrentModificationException.
     */
    private final Queue<LogTailListener> tailers;
    /**
     * Guarded by lock after construction; may be null, in which case getConfig returns empty.
     */
    private ApplianceConfig config;

    AbstractConfigStore(final Path directory, final ApplianceConfig config)
    {
        this.directory = directory;
        tailers = new ConcurrentLinkedQueue<>();
        this.config = config;
        // Periodically stops and drops tailers whose handlers are no longer active
        scheduler.scheduleAtFixedRate(() -> {
            log.debug(strings[15]);
            try {
                for (LogTailListener listener : tailers) if (!listener.handler.isActive())
                {
                    log.debug(strings[0], listener.handler);
                    // Stopping ends the Tailer's loop, which frees its pool thread.
                    listener.tailer.stop();
                    tailers.remove(listener);
                }
            } catch (Exception e) {
                log.error(strings[4], e);
            }
        }, pollPeriod.toMillis(), pollPeriod.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public String getVersion()
    {
        // Taken from the Implementation-Version manifest entry; null when the class is not loaded
        // from a package that carries one.
        return version;
    }

    @Override
    public Optional<ApplianceConfig> getConfig()
    {
        lock.lock();
        try {
            return Optional.ofNullable(config);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setConfig(final ApplianceConfig config)
    {
        lock.lock();
        try {
            this.config = config;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void notifyListeners()
    {
        lock.lock();
        try {
            // orElseThrow throws NoSuchElementException when no config is set, before any listener
            // is called. Listeners run on the caller's thread with the lock held, so a slow
            // listener blocks config access in every store.
            ApplianceConfig c = getConfig().orElseThrow();
            for (ConfigListener listener : listeners) {
                listener.onConfigChanged(c);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void addListener(final ConfigListener listener)
    {
        lock.lock();
        try {
            // Duplicates are kept, so a listener added twice is notified twice.
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void removeListener(final ConfigListener listener)
    {
        lock.lock();
        try {
            // Removes only the first equal entry; an unknown listener is ignored.
            listeners.remove(listener);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<Path> listConfigFiles()
    {
        // Files.list is not recursive and its stream must be closed, hence try-with-resources.
        // Results are bare file names, not full paths, in whatever order the file system returns
        // them.
        try (Stream<Path> files = Files.list(directory)) {
            return files.filter(p -> !Files.isDirectory(p)).map(Path::getFileName).filter(p -> p.toString().endsWith(strings[3])).collect(Collectors.toList());
        } catch (IOException e) {
            throw new ApplianceServiceRuntimeException(strings[10], e);
        }
    }

    @Override
    public InputStream openFile(final Path fileName)
    {
        Objects.requireNonNull(fileName);
        // Only the last name element is used; for example, a/b/name resolves to directory/name.
        Path target = directory.resolve(fileName.getFileName());
        // This is the same suffix test as listConfigFiles. A wrong suffix, a missing or
        // non-regular file, and an open failure all report the same message.
        if (!target.getFileName().toString().endsWith(strings[3])) {
            throw new ApplianceServiceRuntimeException(String.format(strings[8], target));
        }
        if (!Files.isRegularFile(target)) {
            throw new ApplianceServiceRuntimeException(String.format(strings[8], target));
        }
        try {
            // The caller owns the returned stream and must close it.
            return Files.newInputStream(target);
        } catch (IOException e) {
            throw new ApplianceServiceRuntimeException(String.format(strings[8], target));
        }
    }

    @Override
    public void tailFile(final Path fileName, final int lines, final LogLineHandler handler)
    {
        Objects.requireNonNull(fileName);
        Objects.requireNonNull(handler);
        Path target = directory.resolve(fileName.getFileName());
        // Checked against strings[19], not the strings[3] suffix that openFile uses.
        if (!target.getFileName().toString().endsWith(strings[19])) {
            throw new ApplianceServiceRuntimeException(String.format(strings[11], target));
        }
        if (!Files.isRegularFile(target)) throw new ApplianceServiceRuntimeException(String.format(strings[8], target));

        try (ReversedLinesFileReader reader = new ReversedLinesFileReader(target.toFile(), StandardCharsets.UTF_8)) {
            // readLines(n) returns up to n lines from the end, newest first, and reversing
            // restores file order: for lines a, b, c, d and lines = 2 this gives [d, c], then [c,
            // d].
            List<String> last = reader.readLines(lines);
            Collections.reverse(last);
            // Keep following the file only if the handler accepts the initial lines
            if (!handler.onLines(last)) return;
        } catch (IOException e) {
            throw new ApplianceServiceRuntimeException(String.format(strings[18], target), e);
        }

        LogTailListener listener = new LogTailListener(handler);
        // The final true starts reading at the current end of the file, so the Tailer reports only
        // lines appended later, checking every 10 ms (tailDelay).
        Tailer tailer = new Tailer(target.toFile(), listener, tailDelay.toMillis(), true);
        // Queued so that the periodic cleanup can find and stop it once its handler becomes
        // inactive.
        tailers.add(listener);
        tailExecutor.execute(tailer);
    }

    @Override
    public List<X509Certificate> getTrustedCertificates()
    {
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JVM's default trust store, so the result
            // lists that store's issuers.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager x509) {
                    certificates.addAll(List.of(x509.getAcceptedIssuers()));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new ApplianceServiceRuntimeException(strings[1], e);
        }
        return certificates;
    }
    
    public int readFirstIntProperty()
    {
        // Each of the four readers parses a system property and falls back to a fixed default
        // string when the property is unset. Nothing is cached, so a non-integer value throws
        // NumberFormatException on every call.
        return Integer.parseInt(System.getProperty(strings[2], strings[9]));
    }

    public int readSecondIntProperty()
    {
        return Integer.parseInt(System.getProperty(strings[5], strings[17]));
    }

    public int readThirdIntProperty()
    {
        return Integer.parseInt(System.getProperty(strings[13], strings[16]));
    }

    public int readFourthIntProperty()
    {
        return Integer.parseInt(System.getProperty(strings[6], strings[12]));
    }

    /**
     * Set to a new two-element array during class initialization; the accessors hand out and
     * replace the array itself, without copying.
     */
    private static int[] decodeKeys;
    private static final String[] strings;

    public static void setDecodeKeys(int[] value) {
        decodeKeys = value;
    }

    public static int[] getDecodeKeys() {
        return decodeKeys;
    }

    static {
        // Decodes the string table in two parts, each made of length-prefixed chunks
        String[] decoded = new String[20];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
    .length();
        char chunkLength = '"';
        int key = 83;
        boolean lastPart = false;
        int[] mask = {28, 76, 42, 47, 16, 55, 98};
        setDecodeKeys(new int[2]);
        int index = -1;

        while (true) {
            index++;
            // Each character is XORed with key ^ mask[position % 7], so the mask repeats every 7
            // characters; the character right after a chunk gives the next chunk's length.
            char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
            int position = 0;
            do {
                chars[position] = (char) (chars[position] ^ (key ^ mask[position % 7]));
            } while (++position < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(index);
                continue;
            }
            // When the first part runs out, the loop switches to the second part with its own
            // first length and key 15 and stops when that part ends; count keeps rising, so
            // entries fill decoded in order across both parts.
            if (lastPart) {
                break;
            }
            encoded = "";
            encodedLength = ""
    .length();
            chunkLength = '\u001a';
            index = -1;
            key = 15;
            lastPart = true;
        }
        strings = decoded;
        // These fields are set after the table so that the thread-name patterns strings[7] and
        // strings[14] exist when the scheduler and pool are built.
        version = AbstractConfigStore.class.getPackage().getImplementationVersion();
        log = LoggerFactory.getLogger(AbstractConfigStore.class);
        lock = new ReentrantLock();
        pollPeriod = Duration.ofSeconds(30);
        tailDelay = Duration.ofMillis(10);
        // Daemon threads keep these shared pools from holding the JVM open at shutdown.
        scheduler = new ScheduledThreadPoolExecutor(0, new BasicThreadFactory.Builder().namingPattern(strings[7]).daemon(true).build());
        tailExecutor = new ThreadPoolExecutor(0, 10, 0, TimeUnit.MILLISECONDS, new SynchronousQueue<>(), new BasicThreadFactory.Builder().namingPattern(strings[14]).daemon(true).build());
    }

}

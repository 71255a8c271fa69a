/*
 * Shared Appliance behaviour for log files in one directory, a certificate chain with change
 * listeners, session counters read from system properties, and the platform's trusted
 * certificates. tailLog first hands the last lines of a file to a Verifier; if the verifier
 * accepts them, it queues a LogTailerListener and runs a commons-io Tailer on a shared pool. A
 * fixed-rate job, scheduled per instance on a shared daemon scheduler, stops and removes queued
 * tailers whose verifier reports done. One static lock, shared by all instances, guards the chain
 * and the listener list. Concrete subclasses supply the operations left abstract here.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.ldap.ApplianceService;
import com.zenmetor.ubiquitous.ldap.ApplianceService.ApplianceServiceRuntimeException;
import com.zenmetor.ubiquitous.ldap.Appliance;
import com.zenmetor.ubiquitous.ldap.Verifier;
import com.zenmetor.ubiquitous.ldap.CertificateListener;
import com.zenmetor.ubiquitous.ldap.CertificateChain;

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

public abstract class AbstractFileWatcher implements Appliance {

    /**
     * Text table filled once by the static block below; thread-name patterns, log messages, file
     * suffixes and system property names are all read from it by index.
     */
    private static final String[] strings;

    // Unpacks the encoded string table
    static {
        // state has no initializer of its own, so this assignment is what the static field holds
        // until setState is called again.
        setState(0);
        String[] decoded = new String[20];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 20;
        int position = -1;
        // The first chunk has a fixed length; after each chunk, the character at the current
        // position gives the next chunk's length, and the pre-increment steps over that length
        // character before the next substring is taken.
        while (true) {
            position++;
            decoded[count++] = decode(packed.substring(position, position + chunkLength), 6);
            if ((position += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(position);
        }
        // A second segment uses its own first-chunk length and key 71, and appends after the
        // entries already decoded, because count carries on from the first loop.
        packed = "";
        packedLength = packed.length();
        chunkLength = 34;
        position = -1;
        while (true) {
            position++;
            decoded[count++] = decode(packed.substring(position, position + chunkLength), 71);
            if ((position += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(position);
        }
        strings = decoded;
    }
    
    /**
     * Read from the jar manifest's package metadata; null when the code does not run from a jar
     * that declares an implementation version.
     */
    private static final String implementationVersion = AbstractFileWatcher.class
            .getPackage().getImplementationVersion();
    private static final Logger log = LoggerFactory.getLogger(AbstractFileWatcher.class);
    /**
     * Static, so one instance updating its chain blocks every other instance; reentrancy lets
     * notifyCertificateChange call getCertificateChain while already holding it.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Period of the cleanup job, and also the delay before its first run.
     */
    private static final Duration pollInterval = Duration.ofSeconds(30);
    /**
     * Pause between the Tailer's file polls.
     */
    private static final Duration tailDelay = Duration.ofMillis(10);
    /**
     * Daemon threads, so pending cleanup runs do not keep the JVM alive.
     */
    private static final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(0,
            new BasicThreadFactory.Builder().namingPattern(strings[1]).daemon(true).build());
    /**
     * At most 10 tailer threads, and the SynchronousQueue holds no backlog. While 10 tails are
     * running, another execute is refused with RejectedExecutionException under the default abort
     * policy. With zero core threads and zero keep-alive, idle threads end at once.
     */
    private static final ExecutorService tailerExecutor = new ThreadPoolExecutor(0, 10,
            0L, TimeUnit.MILLISECONDS, new SynchronousQueue<>(),
            new BasicThreadFactory.Builder().namingPattern(strings[10]).daemon(true).build());
    /**
     * Plain ArrayList, so every access goes through lock.
     */
    private final List<CertificateListener> listeners = new ArrayList<>();
    private final Path directory;
    /**
     * Concurrent queue, because callers of tailLog add to it while the scheduler thread iterates
     * and removes; its weakly consistent iterator allows removal during the loop.
     */
    private final Queue<LogTailerListener> tailers;
    /**
     * May be null; read and written only under lock.
     */
    private CertificateChain certificateChain;

    AbstractFileWatcher(Path directory, CertificateChain certificateChain) {
        this.directory = directory;
        this.tailers = new ConcurrentLinkedQueue<>();
        this.certificateChain = certificateChain;
        // Periodically stops and drops tailers whose listeners are no longer active
        scheduler.scheduleAtFixedRate(() -> {
            log.debug(strings[4]);
            try {
                // A tailer added while this loop runs may or may not be visited; if not, it is
                // checked on the next run.
                for (LogTailerListener tailListener : tailers) {
                    boolean active = !tailListener.listener.isDone();
                    if (!active) {
                        log.debug(strings[18], tailListener.listener);
                        // tailer was set through init when the Tailer was built in tailLog.
                        tailListener.tailer.stop();
                        tailers.remove(tailListener);
                    }
                }
            } catch (Exception e) {
                log.error(strings[3], e);
            }
        }, pollInterval.toMillis(), pollInterval.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * XORs each character with key ^ mask. The mask cycles with index % 7; for example, index 8
     * gives 8 % 7 = 1, so the mask is 55. Applying the same call twice gives back the input. The
     * do-while touches chars[0] before checking the length, so an empty chunk throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 55;
                    break;
                case 2:
                    mask = 46;
                    break;
                case 3:
                    mask = 56;
                    break;
                case 4:
                    mask = 42;
                    break;
                case 5:
                    mask = 81;
                    break;
                default:
                    mask = 11;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    @Override
    public Optional<CertificateChain> getCertificateChain() {
        lock.lock();
        try {
            // Empty when no chain has been set.
            return Optional.ofNullable(certificateChain);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getVersion() {
        return implementationVersion;
    }

    public void setCertificateChain(CertificateChain certificateChain) {
        lock.lock();
        try {
            // Does not notify anyone; call notifyCertificateChange afterwards.
            this.certificateChain = certificateChain;
        } finally {
            lock.unlock();
        }
    }

    public void notifyCertificateChange() {
        lock.lock();
        try {
            // Throws NoSuchElementException when no chain is set, before any listener runs.
            CertificateChain certificateChain = getCertificateChain().orElseThrow();
            // Listeners run on the caller's thread while the lock is held. A listener that adds or
            // removes a listener during this loop makes the ArrayList iterator throw
            // ConcurrentModificationException.
            for (CertificateListener listener : listeners) {
                listener.onCertificateChange(certificateChain);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void addListener(CertificateListener listener) {
        lock.lock();
        try {
            // Duplicates are kept, so a listener added twice is notified twice; remove drops one
            // occurrence per call.
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void removeListener(CertificateListener listener) {
        lock.lock();
        try {
            listeners.remove(listener);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<Path> listLogFiles() {
        // Lists only the top level of the directory; the try-with-resources closes the directory
        // stream.
        try (Stream<Path> stream = Files.list(directory)) {
            // Returns bare file names, not full paths, so they can be passed back to openLogFile
            // or tailLog, which resolve them against directory.
            List<Path> files = stream
                    .filter(p -> !Files.isDirectory(p))
                    .map(Path::getFileName)
                    .filter(p -> p.toString().endsWith(strings[19]))
                    .collect(Collectors.toList());
            return files;
        } catch (IOException io) {
            throw new ApplianceService.ApplianceServiceRuntimeException(
                    strings[15], io);
        }
    }

    @Override
    public InputStream openLogFile(Path logFile) {
        Objects.requireNonNull(logFile);
        // Only the final name element is resolved against directory; any other components of the
        // argument are dropped.
        Path resolvedPath = directory.resolve(logFile.getFileName());
        String fileName = resolvedPath.getFileName().toString();

        // The suffix is checked before the file's existence, and each failure carries its own
        // message.
        if (!fileName.endsWith(strings[13])) {
            throw new ApplianceServiceRuntimeException(
                strings[12].formatted(resolvedPath));
        }
        if (!Files.isRegularFile(resolvedPath)) {
            throw new ApplianceServiceRuntimeException(
                strings[8].formatted(resolvedPath));
        }
        try {
            // The caller owns the returned stream and must close it.
            return Files.newInputStream(resolvedPath);
        } catch (IOException e) {
            throw new ApplianceService.ApplianceServiceRuntimeException(
                strings[8].formatted(resolvedPath));
        }
    }

    @Override
    public void tailLog(Path logFile, int lineCount, Verifier listener) {
        Objects.requireNonNull(logFile);
        Objects.requireNonNull(listener);
        // Same name-only resolution as openLogFile.
        Path resolvedPath = directory.resolve(logFile.getFileName());
        String fileName = resolvedPath.getFileName().toString();

        if (!fileName.endsWith(strings[19]) || !Files.isRegularFile(resolvedPath)) {
            throw new ApplianceServiceRuntimeException(
                    strings[8].formatted(resolvedPath));
        }
        try (ReversedLinesFileReader reader = new ReversedLinesFileReader(resolvedPath.toFile(), StandardCharsets.UTF_8)) {
            // ReversedLinesFileReader yields lines newest first, so the list is reversed into file
            // order; a file shorter than lineCount yields all of its lines.
            List<String> lines = reader.readLines(lineCount);
            Collections.reverse(lines);
            // A false answer from the verifier ends the call without starting a tailer.
            if (!listener.onLines(lines)) {
                return;
            }
        } catch (IOException e) {
            throw new ApplianceService.ApplianceServiceRuntimeException(
                    strings[6].formatted(resolvedPath), e);
        }

        LogTailerListener tailListener = new LogTailerListener(listener);
        // end = true starts tailing at the current end of file, so lines already delivered above
        // are not sent again.
        Tailer tailer = new Tailer(resolvedPath.toFile(), tailListener, tailDelay.toMillis(), true);
        tailers.add(tailListener);
        // Throws RejectedExecutionException when all 10 tailer threads are busy.
        tailerExecutor.execute(tailer);
    }

    @Override
    public int getSessionCount() {
        // The counters come from JVM system properties with table defaults; a non-numeric value
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(System.getProperty(strings[14], strings[16]));
    }

    @Override
    public int getMaxSessions() {
        return Integer.parseInt(System.getProperty(strings[2], strings[7]));
    }

    @Override
    public int getActiveSessions() {
        return Integer.parseInt(System.getProperty(strings[0], strings[17]));
    }

    @Override
    public int getFailedLogins() {
        return Integer.parseInt(System.getProperty(strings[5], strings[11]));
    }

    @Override
    public List<X509Certificate> getCertificates() {
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                // Only X509 trust managers expose issuers; others are skipped.
                if (manager instanceof X509TrustManager x509) {
                    certificates.addAll(List.of(x509.getAcceptedIssuers()));
                }
            }
            return certificates;
        } catch (GeneralSecurityException e) {
            throw new ApplianceServiceRuntimeException(
                    strings[9], e);
        }
    }

    private static int state;

    /**
     * Returns 0xd while state is zero, as the static block leaves it, and 0 after any nonzero
     * setState.
     */
    public static int mode() {
        return (getState() == 0) ? 0xd : 0x0;
    }

    public static void setState(int value) {
        state = value;
    }

    public static int getState() {
        return state;
    }
}

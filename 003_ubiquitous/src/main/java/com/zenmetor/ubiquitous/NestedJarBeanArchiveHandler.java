/*
 * Weld calls this bean archive handler with a discovered path, and it turns that path into a list
 * of class names. It drops a leading prefix from the path, then picks a route. One route opens the
 * path as a jar URL. The other opens the original path as a plain file, and only if its manifest
 * has a required attribute. Both routes feed an open JarFile to scanJarEntries, which collects the
 * class names. Every method reads the strings table that the static initializer fills once, when
 * the class loads.
 */
package com.zenmetor.ubiquitous;

import jakarta.annotation.Priority;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.jboss.weld.environment.deployment.discovery.BeanArchiveBuilder;
import org.jboss.weld.environment.deployment.discovery.BeanArchiveHandler;

@Priority(100)
public class NestedJarBeanArchiveHandler implements BeanArchiveHandler {

    private static final String fileUrlPrefix;
    private static final String jarUrlPrefix;
    private static final String jarUrlSuffix;
    private static final String beanArchivePath;
    private static final String nestedJarPath;
    private static final String classSuffix;
    private static final String[] strings;

    @Override
    public BeanArchiveBuilder handle(String path) {
        String strippedPath = path;
        try {
            // Removes as many leading characters as jarUrlPrefix holds, and the check for the
            // route below then runs on the shortened path.
            if (strippedPath.startsWith(strings[3])) {
                strippedPath = strippedPath.substring(jarUrlPrefix.length());
            }
            if (strippedPath.startsWith(strings[1])) {
                return buildFromJarUrl(strippedPath);
            } else {
                // The original, unshortened path is passed on here.
                return buildFromFile(path);
            }
        } catch (IOException ex) {
            // Turns I/O failures into an unchecked exception whose message ends with the original
            // path.
            throw new IllegalStateException(strings[0] + path, ex);
        }
    }

    private BeanArchiveBuilder buildFromJarUrl(String path) throws IOException {
        // Cut the path at the last occurrence of the marker, if present
        int nestedJarIdx = path.lastIndexOf(strings[11]);
        // A marker at index 0 is left in place. A marker found at index 20 keeps only the first 20
        // characters.
        if (nestedJarIdx > 0) {
            path = path.substring(0, nestedJarIdx);
        }

        URL jarUrl = new URL(jarUrlPrefix + path + jarUrlSuffix);
        JarURLConnection jarConn = (JarURLConnection) jarUrl.openConnection();
        // Without this the connection may hand out a cached JarFile that other callers share, and
        // the try-with-resources below would then close it for them as well.
        jarConn.setUseCaches(false);
        try (JarFile jarFile = jarConn.getJarFile()) {
            // An empty prefix means every entry in the jar is a candidate.
            return scanJarEntries(jarFile, "");
        }
    }

    private BeanArchiveBuilder buildFromFile(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            // Null tells Weld that this handler does not handle the path.
            return null;
        }
        try (JarFile jarFile = new JarFile(file)) {
            Manifest manifest = jarFile.getManifest();
            if (manifest == null || manifest.getMainAttributes().getValue(strings[13]) == null) {
                return null;
            }
            // Only entries under the prefix at index 8 of the table are scanned, and that prefix
            // is cut from their names.
            return scanJarEntries(jarFile, strings[8]);
        }
    }

    private BeanArchiveBuilder scanJarEntries(JarFile jarFile, String prefix) {
        BeanArchiveBuilder builder = new BeanArchiveBuilder();
        for (Enumeration<JarEntry> enumeration = jarFile.entries(); enumeration.hasMoreElements();) {
            JarEntry jarEntry = enumeration.nextElement();
            String entryName = jarEntry.getName();
            if (entryName.startsWith(prefix)) {
                entryName = entryName.substring(prefix.length());
                // Directories, entries with an excluded start and entries with an excluded ending
                // are skipped.
                if (!jarEntry.isDirectory() && entryName.endsWith(strings[14]) && !entryName.startsWith(strings[12])
                        && !entryName.endsWith(strings[2])) {
                    // Cuts classSuffix's length from the end and turns slashes into dots, so a/b/C
                    // followed by the suffix becomes a.b.C.
                    String className = entryName.substring(0, entryName.length() - classSuffix.length()).replace('/', '.');
                    builder.addClass(className);
                }
            }
        }
        return builder;
    }

    // Decodes a block of length-prefixed encoded segments into the target array, returning the new count
    private static int decodeSegments(String encoded, char firstLength, int key, String[] target, int count) {
        // Each segment is followed by one char that gives the next segment's length. The index
        // starts at -1 and is bumped at the top of each loop, so that length char is skipped.
        int length = encoded.length();
        int segmentLength = firstLength;
        int index = -1;
        while (true) {
            index++;
            char[] chars = encoded.substring(index, index + segmentLength).toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 91;
                        break;
                    case 1:
                        mask = 4;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 3:
                        mask = 80;
                        break;
                    case 4:
                        mask = 69;
                        break;
                    case 5:
                        mask = 62;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                // Each char is XORed with the key combined with a mask, and the masks repeat every
                // seven positions.
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            // Segments fill target in order from count, and the count returned is where the next
            // block continues.
            target[count++] = new String(chars).intern();
            index += segmentLength;
            if (index >= length) {
                return count;
            }
            segmentLength = encoded.charAt(index);
        }
    }

    static {
        String[] decoded = new String[15];
        int count = 0;
        count = decodeSegments("", '\u001d', 51, decoded, count);
        // The second block continues from the first block's count, and its own return value is not
        // needed.
        decodeSegments("", '\u0013', 48, decoded, count);
        strings = decoded;
        jarUrlPrefix = strings[5];
        fileUrlPrefix = strings[6];
        beanArchivePath = strings[9];
        classSuffix = strings[10];
        jarUrlSuffix = strings[4];
        nestedJarPath = strings[7];
    }
}

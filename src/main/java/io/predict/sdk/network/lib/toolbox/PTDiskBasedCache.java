/*
 * Stores PTCache entries on disk, one file per key, named by the hex form of the key's hashCode.
 * put writes the fields in a fixed order and get reads them back in that order, so the two must
 * change together. After each successful write, prune trims the folder back under the byte limit,
 * oldest modification time first.
 */
package io.predict.sdk.network.lib.toolbox;

import io.predict.sdk.network.lib.PTCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A cache keeping each entry as one file in a folder. When the files together pass the size limit,
 * the least recently written are deleted.
 */
public class PTDiskBasedCache implements PTCache {
    /**
     * Five mebibytes, used when no limit is given.
     */
    private static final int DEFAULT_DISK_USAGE_BYTES = 5 * 1024 * 1024;

    private final File mRootDirectory;
    private final int mMaxCacheSizeInBytes;

    public PTDiskBasedCache(File rootDirectory, int maxCacheSizeInBytes) {
        mRootDirectory = rootDirectory;
        mMaxCacheSizeInBytes = maxCacheSizeInBytes;
    }

    public PTDiskBasedCache(File rootDirectory) {
        this(rootDirectory, DEFAULT_DISK_USAGE_BYTES);
    }

    @Override
    public synchronized void initialize() {
        // Creates the folder and any missing parents; PTRequestQueue calls this on its worker
        // before the first request.
        mRootDirectory.mkdirs();
    }

    @Override
    public synchronized Entry get(String key) {
        File file = getFileForKey(key);
        // A missing file counts as a miss, and the caller goes to the network.
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (!key.equals(in.readUTF())) {
                // Another key with the same hash owns the file.
                return null;
            }
            Entry entry = new Entry();
            entry.etag = in.readBoolean() ? in.readUTF() : null;
            entry.serverDate = in.readLong();
            entry.ttl = in.readLong();
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            // The stored count drives the loop; a count of zero leaves an empty map.
            for (int i = in.readInt(); i > 0; i--) {
                headers.put(in.readUTF(), in.readUTF());
            }
            entry.responseHeaders = headers;
            // A truncated file makes readFully throw EOFException, an IOException, so the catch
            // below deletes the file and reports a miss.
            entry.data = new byte[in.readInt()];
            in.readFully(entry.data);
            return entry;
        } catch (IOException e) {
            file.delete();
            return null;
        }
    }

    @Override
    public synchronized void put(String key, Entry entry) {
        // Two keys with equal hashCode share one file, so writing one replaces the other; get
        // tells them apart by the stored key.
        File file = getFileForKey(key);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeUTF(key);
            out.writeBoolean(entry.etag != null);
            if (entry.etag != null) {
                out.writeUTF(entry.etag);
            }
            out.writeLong(entry.serverDate);
            out.writeLong(entry.ttl);
            out.writeInt(entry.responseHeaders.size());
            for (Map.Entry<String, String> header : entry.responseHeaders.entrySet()) {
                out.writeUTF(header.getKey());
                out.writeUTF(header.getValue());
            }
            out.writeInt(entry.data.length);
            out.write(entry.data);
        } catch (IOException e) {
            // A failed write removes the partial file and skips pruning.
            file.delete();
            return;
        }
        prune();
    }

    private File getFileForKey(String key) {
        return new File(mRootDirectory, Integer.toHexString(key.hashCode()));
    }

    /** Deletes the oldest files until the folder fits the size limit. */
    private void prune() {
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // pruned.
        File[] files = mRootDirectory.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Example: with a 5 MiB limit and files of 3, 2 and 1 MiB from oldest to newest, the total
        // is 6 MiB; deleting the 3 MiB file leaves 3 MiB and stops the loop.
        for (int i = 0; i < files.length && total > mMaxCacheSizeInBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}

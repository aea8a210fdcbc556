/*
 * Reads and changes an exFAT volume through a Transactor at byte offsets, and formats one. The
 * constructor checks the boot region and loads into this instance the geometry, the whole
 * allocation bitmap and the up-case table. Every later path lookup starts at the root, reads each
 * directory whole and matches names through that up-case table, so names compare without case.
 * ExfatFile pairs an entry's node with its cluster chain: its writes allocate clusters in the
 * in-memory bitmap, chain them in the FAT at once and move data through io. The entry's cluster,
 * sizes and flags and the on-disk bitmap change only when flush runs, so a write must be followed
 * by flush.
 */
package com.torbera.filesystems.exfat;

import com.torbera.filesystems.Transactor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * One exFAT volume over a Transactor, after Microsoft's exFAT specification. Files written here use
 * FAT chains; NoFatChain files and directories of other writers are read and deleted too.
 */
public final class Exfat {
    private final Transactor t;
    /**
     * bs is log2 of the cluster size in bytes (the sector shift plus the sectors-per-cluster
     * shift), cs is the cluster size itself, and count is the number of clusters in the heap,
     * numbered 2 to count + 1.
     */
    private final int bs, cs, count;
    /**
     * Byte offsets in the volume of the FAT in use and of cluster 2, the heap's first cluster.
     */
    private final long fatStart, heapStart;
    /**
     * Up-case mapping for every UTF-16 code unit, identity wherever the volume's table leaves a
     * char unchanged.
     */
    private final char[] up = new char[0x10000];
    private final ExfatFile root, bitmapFile;
    /**
     * Whole allocation bitmap, bit i for cluster i + 2; allocate and delete change it in memory,
     * and it is written back as bitmapFile's data.
     */
    private final byte[] bitmap;
    /**
     * Bit index where allocate begins its next circular search.
     */
    private int hint;

    /** Formats the whole partition behind transactor as exFAT with this volume label (0..11 chars, may be empty). */
    public static void format(Transactor transactor, String label) throws IOException {
        // fat is the FAT's byte offset: a sixteenth of the size's highest power of two, at most 1
        // MiB, so 8 GiB gives 1 MiB.
        long size = transactor.getBlockDevice().getSize(), fat = Math.min(1 << 20, Long.highestOneBit(size) / 16);
        check(label.length() <= 11 && size >= 1 << 20, "Bad label or size");
        // Cluster shift from the size: 4 KiB clusters up to 256 MiB, 32 KiB up to 32 GiB, 128 KiB
        // beyond.
        int bs = size <= 256L << 20 ? 12 : size <= 32L << 30 ? 15 : 17, cs = 1 << bs;
        // The heap starts after the FAT, whose 4 bytes per cluster plus the two reserved entries
        // are rounded up to a multiple of fat. For 8 GiB: (8 GiB - 1 MiB) >> 15 = 262112 clusters
        // need 1048456 bytes, rounded to 1 MiB, so the heap is at 2 MiB and count = 262080.
        long heap = fat + ((size - fat >> bs) * 4 + 8 + fat - 1 & -fat);
        int count = (int) (size - heap >> bs), bmLen = (count + 7) / 8;
        ByteBuffer u = le(new byte[1 << 17]);
        // Builds the compressed up-case table: each run of chars that are their own upper case
        // becomes 0xFFFF and the run length, and every other char becomes its upper case; the
        // constructor expands it the same way.
        for (int i = 0, j; i < 0x10000; i = j) {
            j = i;
            while (j < 0x10000 && Character.toUpperCase((char) j) == j) j++;
            if (j > i) u.putChar((char) 0xFFFF).putChar((char) (j - i));
            else u.putChar(Character.toUpperCase((char) j++));
        }
        int ucLen = u.position(), bmClusters = (bmLen + cs - 1) / cs;
        // Clusters in order: the bitmap from 2, the up-case table after it, then a one-cluster
        // root; used counts clusters 2 to rootCluster, and r is the root's byte offset in h.
        int rootCluster = 2 + bmClusters + (ucLen + cs - 1) / cs, used = rootCluster - 1, r = used - 1 << bs;
        ByteBuffer h = le(new byte[used << bs]);
        // h starts with the bitmap, so this marks the used clusters as allocated.
        for (int i = 0; i < used; i++) h.array()[i >> 3] |= 1 << (i & 7);
        System.arraycopy(u.array(), 0, h.array(), bmClusters << bs, ucLen);
        // Root entries: the volume label (0x83) with its UTF-16 chars, then the bitmap entry
        // (0x81) at cluster 2 with bmLen bytes, then the up-case entry (0x82) with the table's
        // 32-bit checksum, first cluster and length, at the offsets the constructor reads back.
        h.put(r, (byte) 0x83).put(r + 1, (byte) label.length());
        for (int i = 0; i < label.length(); i++) h.putChar(r + 2 + 2 * i, label.charAt(i));
        h.put(r + 32, (byte) 0x81).putInt(r + 52, 2).putLong(r + 56, bmLen);
        h.put(r + 64, (byte) 0x82).putInt(r + 68, sum(u.array(), ucLen, 32)).putInt(r + 84, 2 + bmClusters).putLong(r + 88, ucLen);
        // FAT entries 0 and 1 are fixed; each cluster then points to the next one of its
        // structure, and the last bitmap cluster, the last up-case cluster and the root end their
        // chains.
        ByteBuffer f = le(new byte[used * 4 + 8]).putInt(-8).putInt(-1);
        for (int c = 2; c <= rootCluster; c++) f.putInt(c == 1 + bmClusters || c >= rootCluster - 1 ? -1 : c + 1);
        byte[] zero = new byte[1 << 20];
        // The whole FAT region is zeroed first, since the FAT written next covers only the used
        // clusters' entries.
        for (long p = fat; p < heap; p += zero.length) transactor.write(p, zero);
        transactor.write(fat, f.array());
        transactor.write(heap, h.array());
        // Boot region of 12 sectors of 512 bytes: jump code and name, then the volume length, FAT
        // offset and length, heap offset, cluster count and root cluster, a serial from the clock,
        // revision 1.00, the two shifts and one FAT.
        ByteBuffer b = le(new byte[12 << 9]).put(new byte[] {(byte) 0xEB, 0x76, (byte) 0x90, 'E', 'X', 'F', 'A', 'T', ' ', ' ', ' '});
        b.putLong(72, size >> 9).putInt(80, (int) (fat >> 9)).putInt(84, (int) (heap - fat >> 9)).putInt(88, (int) (heap >> 9))
                .putInt(92, count).putInt(96, rootCluster).putInt(100, (int) System.currentTimeMillis()).putShort(104, (short) 0x100)
                .put(108, (byte) 9).put(109, (byte) (bs - 9)).put(110, (byte) 1).put(111, (byte) 0x80).put(112, (byte) -1)
                .putShort(510, (short) 0xAA55);
        // Sectors 1 to 8 end with the extended boot signature.
        for (int i = 1; i < 9; i++) b.putInt(i * 512 + 508, 0xAA550000);
        // Sector 11 repeats the 32-bit checksum of sectors 0 to 10, which leaves out the volume
        // flags (106, 107) and percent in use (112); the region is written as both main and
        // backup.
        int sum = sum(b.array(), 11 << 9, 32, 106, 107, 112);
        for (int i = 11 << 9; i < 12 << 9; i += 4) b.putInt(i, sum);
        transactor.write(0, b.array());
        transactor.write(12 << 9, b.array());
    }

    /** Opens the volume after checking its main boot region; loads the allocation bitmap and up-case table. */
    public Exfat(Transactor transactor) throws IOException {
        t = transactor;
        ByteBuffer b = le(t.read(0, 512));
        // ss is the bytes-per-sector shift; active is bit 0 of the volume flags, which picks the
        // FAT and the bitmap in use.
        int ss = b.get(108), active = b.get(106) & 1;
        bs = ss + b.get(109);
        // Accepts sectors of 512 to 4096 bytes and clusters up to 32 MiB (shift 25).
        check((b.getInt(0) & 0xFFFFFF) == 0x9076EB && b.getShort(510) == (short) 0xAA55
                && new String(b.array(), 3, 8, StandardCharsets.US_ASCII).equals("EXFAT   ")
                && ss >= 9 && ss <= 12 && bs >= ss && bs <= 25, "No exFAT boot sector");
        cs = 1 << bs;
        // With the second FAT active, its offset is the FAT offset plus one FAT length.
        fatStart = (b.getInt(80) + active * (long) b.getInt(84)) << ss;
        heapStart = (long) b.getInt(88) << ss;
        count = b.getInt(92);
        check(b.getInt(80) >= 24 && heapStart >= fatStart + ((long) b.getInt(84) << ss) && count > 0, "Bad exFAT layout");
        // The whole 12-sector main boot region must match the checksum repeated in its last
        // sector; the backup region is not read.
        byte[] region = t.read(0, 12 << ss);
        int sum = sum(region, 11 << ss, 32, 106, 107, 112);
        for (int i = 11 << ss; i < 12 << ss; i += 4) check(le(region).getInt(i) == sum, "Bad boot checksum");
        // The root has no entry of its own: its chain comes from the FAT alone and its size from
        // its cluster count.
        root = new ExfatFile(node(b.getInt(96), 0), null);
        root.node.size = (long) root.n << bs;
        byte[] d = read(root);
        // Scans root entries up to the end marker (type 0); with two bitmaps, the one whose flag
        // bit matches the active FAT is kept.
        int bi = -1, ui = -1;
        for (int i = 0; i < d.length && d[i] != 0; i += 32) {
            if (d[i] == (byte) 0x81 && (d[i + 1] & 1) == active) bi = i;
            if (d[i] == (byte) 0x82) ui = i;
        }
        check(bi >= 0 && ui >= 0, "No allocation bitmap or up-case table");
        // The bitmap length comes from the cluster count, not from the entry; offset 20 of an
        // entry is its first cluster and offset 24 its length.
        bitmapFile = new ExfatFile(node(le(d).getInt(bi + 20), (count + 7) / 8), null);
        bitmap = read(bitmapFile);
        ByteBuffer u = le(read(new ExfatFile(node(le(d).getInt(ui + 20), le(d).getLong(ui + 24)), null)));
        // Starts from identity, then expands the table: 0xFFFF followed by n skips n chars that
        // stay as they are, and any other char is the upper case of the next index.
        for (int i = 0; i < up.length; i++) up[i] = (char) i;
        for (int i = 0; u.remaining() > 1 && i < up.length; ) {
            char c = u.getChar();
            if (c == 0xFFFF && u.remaining() > 1) i += u.getChar();
            else up[i++] = c;
        }
    }

    /** Cluster count times cluster size. */
    public long volumeSize() {
        // For the 8 GiB format above, 262080 << 15 is 8 GiB less the 2 MiB before the heap.
        return (long) count << bs;
    }

    /** Free clusters, from the bitmap, times cluster size. */
    public long availableSpace() {
        long free = 0;
        // Counts clear bits of the in-memory bitmap, which already includes clusters allocated by
        // unflushed writes.
        for (int i = 0; i < count; i++) if (!used(i)) free++;
        return free << bs;
    }

    /** The files and subdirectories of the directory at path, in directory order. */
    public ExfatNode[] list(String path) throws IOException {
        return entries(read(dir(path))).toArray(new ExfatNode[0]);
    }

    /** Creates an empty file, or a directory with one zeroed cluster, in an existing directory. */
    public void create(String path, boolean directory) throws IOException {
        ExfatFile d = parent(path);
        String name = leaf(path);
        byte[] data = read(d);
        check(!name.isEmpty() && name.length() <= 255 && name.chars().noneMatch(c -> c < 32 || "\"*/:<>?\\|".indexOf(c) >= 0)
                && find(data, name) == null, "Cannot create " + path);
        // k entries make the set: file, stream extension and one name entry per 15 chars, so a
        // 9-char name needs 3 and a 255-char name needs 19.
        int k = (name.length() + 14) / 15 + 2, run = 0, slot = 0;
        // Looks for k free entries in a row: a type byte with the top bit set is in use and breaks
        // the run, so a run shorter than k survives only when it reaches the end of the data.
        for (int i = 0; i < data.length / 32 && run < k; i++) {
            if (data[i * 32] < 0) run = 0;
            else if (run++ == 0) slot = i;
        }
        // Without any free entry, the set goes after the last one.
        if (run == 0) slot = data.length / 32;
        // Grows the directory a zeroed cluster at a time until slot + k entries fit; flush stores
        // the new size in the parent's entry, or for the root writes only the bitmap.
        while (slot + k > d.n << bs - 5) {
            d.write(new byte[cs], cs, (long) d.n << bs);
            d.flush();
        }
        ByteBuffer b = le(new byte[k * 32]);
        // The create, modify and access stamps all get this moment; attribute 0x10 marks a
        // directory, 0x20 a file.
        int now = now();
        b.put(0, (byte) 0x85).put(1, (byte) (k - 1)).putShort(4, (short) (directory ? 0x10 : 0x20))
                .putInt(8, now).putInt(12, now).putInt(16, now);
        byte[] upper = upper(name).getBytes(StandardCharsets.UTF_16LE);
        // Stream extension: flag 1 allows allocation with a FAT chain, cluster 0 and size 0 mean
        // no data yet, and the name hash is the 16-bit checksum of the up-cased name in UTF-16LE.
        b.put(32, (byte) 0xC0).put(33, (byte) 1).put(35, (byte) name.length()).putShort(36, (short) sum(upper, upper.length, 16));
        for (int i = 0; i < name.length(); i++) {
            // Name entries start at byte 64, each holding 15 UTF-16 chars from its byte 2.
            if (i % 15 == 0) b.put(64 + i / 15 * 32, (byte) 0xC1);
            b.putChar(66 + i / 15 * 32 + i % 15 * 2, name.charAt(i));
        }
        // The set checksum covers all k entries except its own two bytes, so it is computed last.
        b.putShort(2, (short) sum(b.array(), k * 32, 16, 2, 3));
        io(d.chain, slot * 32L, b.array(), k * 32, true);
        // A new directory gets its first cluster through an ExfatFile on the set just written,
        // whose flush fills in the cluster and size.
        if (directory) {
            ExfatNode e = new ExfatNode();
            e.entry = slot;
            e.count = k - 1;
            ExfatFile f = new ExfatFile(e, d.chain);
            f.write(new byte[cs], cs, 0);
            f.flush();
        }
    }

    /** Opens an existing regular file. */
    public ExfatFile open(String path) throws IOException {
        ExfatFile d = parent(path);
        ExfatNode e = find(read(d), leaf(path));
        // Directories are refused; the file keeps the parent's chain so its flush can find its
        // entry set.
        check(e != null && !e.isDirectory, "No file " + path);
        return new ExfatFile(e, d.chain);
    }

    /** Deletes a file or an empty directory, freeing its clusters. */
    public void delete(String path) throws IOException {
        ExfatFile d = parent(path);
        byte[] data = read(d);
        ExfatNode e = find(data, leaf(path));
        check(e != null, "No such file " + path);
        ExfatFile f = new ExfatFile(e, d.chain);
        // Only a directory is read here, for the emptiness check.
        check(!e.isDirectory || entries(read(f)).isEmpty(), "Directory not empty: " + path);
        // Clearing the top type bit of each entry of the set marks it deleted; only those count +
        // 1 entries are written back.
        for (int i = 0; i <= e.count; i++) data[(e.entry + i) * 32] &= 0x7F;
        io(d.chain, e.entry * 32L, Arrays.copyOfRange(data, e.entry * 32, e.entry * 32 + e.count * 32 + 32), e.count * 32 + 32, true);
        // Clusters are freed after the entries are gone, so a failure in between leaves clusters
        // marked used with no entry, never an entry on free clusters.
        for (int i = 0; i < f.n; i++) bitmap[f.chain[i] - 2 >> 3] &= ~(1 << (f.chain[i] - 2 & 7));
        // The chain's FAT entries are set to zero, then the bitmap goes to disk.
        link(f.chain, 0, f.n, true);
        bitmapFile.write(bitmap, bitmap.length, 0);
    }

    /** A regular file of the volume; internally also a directory, the root or the bitmap. */
    public final class ExfatFile {
        /**
         * Fields of the entry set, kept in memory until flush.
         */
        private final ExfatNode node;
        /** Clusters of the directory holding node's entry set; null for the root and the bitmap. */
        private final int[] dir;
        /**
         * The first n slots hold the clusters in file order; the array doubles when full.
         */
        private int[] chain = new int[8];
        private int n;

        private ExfatFile(ExfatNode node, int[] dir) throws IOException {
            this.node = node;
            this.dir = dir;
            // Collects the chain: for a NoFatChain file, contiguous clusters from the first until
            // they cover its size; otherwise FAT links until a value below 2 or past the heap,
            // since the 0xFFFFFFFF end mark reads as -1. n < count stops a looping chain. Example:
            // NoFatChain, 70000 bytes and 32 KiB clusters give 3 clusters.
            for (int c = node.cluster; c >= 2 && c - 2 < count && n < count && (!node.noFatChain || (long) n << bs < node.size);
                    c = node.noFatChain ? c + 1 : le(t.read(fatStart + 4L * c, 4)).getInt()) {
                add(c);
            }
        }

        /** Writes data at offset, allocating and chaining clusters as the file grows. */
        public void write(byte[] buffer, int length, long offset) throws IOException {
            long end = offset + length;
            int had = n;
            while ((long) n << bs < end) add(allocate());
            if (n > had) {
                // A NoFatChain file has no FAT links yet, so its whole chain is linked; otherwise
                // linking starts at the old last cluster to replace its end mark. Either way the
                // file then counts as FAT-chained.
                link(chain, node.noFatChain || had == 0 ? 0 : had - 1, n, false);
                node.noFatChain = false;
                node.cluster = chain[0];
            }
            // FAT links are on disk before the data; size and valid length only grow, and they
            // reach the entry on flush.
            io(chain, offset, buffer, length, true);
            node.size = Math.max(node.size, end);
            node.valid = Math.max(node.valid, end);
        }

        /** Writes the stream extension (with the set checksum recomputed) and the bitmap to the disk. */
        public void flush() throws IOException {
            if (dir != null) {
                // Reads the entry set back from the directory, sets the flags (3 for NoFatChain, 1
                // for a FAT chain), valid length, first cluster and size in the stream extension,
                // and rewrites the set with a new checksum; timestamps stay as they are.
                byte[] s = new byte[node.count * 32 + 32];
                io(dir, node.entry * 32L, s, s.length, false);
                ByteBuffer b = le(s).put(33, (byte) (node.noFatChain ? 3 : 1))
                        .putLong(40, node.valid).putInt(52, node.cluster).putLong(56, node.size);
                b.putShort(2, (short) sum(s, s.length, 16, 2, 3));
                io(dir, node.entry * 32L, s, s.length, true);
            }
            // The whole bitmap is rewritten, also for the root, whose size lives in no entry.
            bitmapFile.write(bitmap, bitmap.length, 0);
        }

        private void add(int cluster) {
            if (n == chain.length) chain = Arrays.copyOf(chain, n * 2);
            chain[n++] = cluster;
        }
    }

    private ExfatFile dir(String path) throws IOException {
        ExfatFile d = root;
        // Walks from the root one component at a time; empty components are skipped, so "", "/"
        // and "/a//b/" all work, and each step reads a directory whole.
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            ExfatNode e = find(read(d), name);
            check(e != null && e.isDirectory, "No directory " + path);
            d = new ExfatFile(e, d.chain);
        }
        return d;
    }

    private ExfatFile parent(String path) throws IOException {
        // "/iso/a.iso" gives the directory "/iso"; a path without '/' gives "", the root.
        return dir(path.substring(0, Math.max(path.lastIndexOf('/'), 0)));
    }

    private static String leaf(String path) {
        // The part after the last '/', or the whole path.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private byte[] read(ExfatFile f) throws IOException {
        // Reads node.size bytes into one array; it is used only for directories, the bitmap and
        // the up-case table.
        byte[] b = new byte[(int) f.node.size];
        io(f.chain, 0, b, b.length, false);
        return b;
    }

    /** The file entry sets (0x85, 0xC0, 0xC1...) of directory data, in order. */
    private static List<ExfatNode> entries(byte[] d) {
        List<ExfatNode> list = new ArrayList<>();
        ByteBuffer b = le(d);
        // Stops at the end marker (type 0) and skips every other type, deleted sets included.
        for (int i = 0; i < d.length && d[i] != 0; i += 32) {
            if (d[i] != (byte) 0x85) continue;
            ExfatNode e = new ExfatNode();
            e.entry = i / 32;
            e.count = d[i + 1] & 0xFF;
            e.isDirectory = (d[i + 4] & 0x10) != 0;
            // From the stream extension at +32: bit 1 of its flags for NoFatChain, the valid
            // length at 40, the first cluster at 52 and the size at 56; the name length sits at
            // 35.
            e.noFatChain = (d[i + 33] & 2) != 0;
            e.valid = b.getLong(i + 40);
            e.cluster = b.getInt(i + 52);
            e.size = b.getLong(i + 56);
            char[] name = new char[d[i + 35] & 0xFF];
            // Name char k is in name entry k / 15, counted from +64, at byte 2 + 2 * (k % 15) of
            // that entry.
            for (int k = 0; k < name.length; k++) name[k] = b.getChar(i + 66 + k / 15 * 32 + k % 15 * 2);
            e.name = new String(name);
            list.add(e);
            // Skips the set's secondary entries.
            i += e.count * 32;
        }
        return list;
    }

    private ExfatNode find(byte[] dir, String name) {
        // Compares both names through the volume's up-case table and returns the first match.
        for (ExfatNode e : entries(dir)) if (upper(e.name).equals(upper(name))) return e;
        return null;
    }

    private String upper(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) c[i] = up[c[i]];
        return new String(c);
    }

    private static ExfatNode node(int cluster, long size) {
        ExfatNode e = new ExfatNode();
        e.cluster = cluster;
        e.size = size;
        return e;
    }

    private boolean used(int i) {
        // Bit i of the bitmap is cluster i + 2.
        return (bitmap[i >> 3] >> (i & 7) & 1) != 0;
    }

    private int allocate() throws IOException {
        // Circular search from hint over all count bits; the bit is set only in memory, and hint
        // stays on it, so the next search moves on from there.
        for (int i = 0; i < count; i++, hint = (hint + 1) % count) {
            if (!used(hint)) {
                bitmap[hint >> 3] |= 1 << (hint & 7);
                return hint + 2;
            }
        }
        throw new IOException("Volume full");
    }

    /** Sets the FAT entries of c[from..n): each to the next cluster and the last to end of chain, or all free. */
    private void link(int[] c, int from, int n, boolean free) throws IOException {
        // Runs of consecutive clusters have adjacent FAT entries and are written in one call.
        // Example: for chain 5, 6, 7, 20, entries 5 to 7 get 6, 7 and 20 in one write, then entry
        // 20 gets -1.
        for (int i = from, j; i < n; i = j) {
            j = i + 1;
            while (j < n && c[j] == c[j - 1] + 1) j++;
            ByteBuffer b = le(new byte[4 * (j - i)]);
            for (int k = i; k < j; k++) b.putInt(free ? 0 : k + 1 < n ? c[k + 1] : -1);
            t.write(fatStart + 4L * c[i], b.array());
        }
    }

    /** Reads or writes len bytes at pos of the data in the clusters of chain, a run of adjacent clusters at once. */
    private void io(int[] chain, long pos, byte[] b, int len, boolean write) throws IOException {
        for (int off = 0; off < len; ) {
            // i is the cluster index of pos and n the bytes left in that cluster; n grows while
            // more is needed and the next cluster is adjacent, and chain must cover pos + len.
            // With 32 KiB clusters, chain 10, 11, 12, pos 0 and len 70000 make one transfer from
            // cluster 10; chain 10, 11, 30, pos 40000 and len 50000 move 25536 bytes in 11 at
            // 7232, then 24464 in 30.
            int i = (int) (pos >> bs), j = i, n = cs - (int) (pos & cs - 1);
            while (n < len - off && chain[j + 1] == chain[j] + 1) {
                j++;
                n += cs;
            }
            n = Math.min(n, len - off);
            // Cluster 2 is the first of the heap.
            long at = heapStart + ((long) (chain[i] - 2) << bs) + (pos & cs - 1);
            if (write) t.write(at, b, off, n);
            else System.arraycopy(t.read(at, n), 0, b, off, n);
            pos += n;
            off += n;
        }
    }

    /** The spec's rotate-right-and-add checksum of 16 or 32 bits over b[0..len), skipping the given positions. */
    private static int sum(byte[] b, int len, int bits, int... skip) {
        int c = 0;
        for (int i = 0; i < len; i++) {
            // Rotates c right by one within bits and adds the byte; skip must be ascending for
            // binarySearch. The 32-bit form checks the boot region and the up-case table, the
            // 16-bit form entry sets and name hashes.
            if (Arrays.binarySearch(skip, i) < 0) c = ((c & 1) << bits - 1 | c >>> 1) + (b[i] & 0xFF) & (bits < 32 ? 0xFFFF : -1);
        }
        return c;
    }

    /** The current local time as an exFAT timestamp. */
    private static int now() {
        Calendar c = Calendar.getInstance();
        // Packs, from bit 25 down, the year since 1980, the month 1 to 12 (Calendar's month is
        // 0-based), the day, hour and minute, and the seconds halved.
        return c.get(Calendar.YEAR) - 1980 << 25 | c.get(Calendar.MONTH) + 1 << 21 | c.get(Calendar.DAY_OF_MONTH) << 16
                | c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2;
    }

    private static ByteBuffer le(byte[] b) {
        // Every number on the volume is little-endian.
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void check(boolean ok, String message) throws IOException {
        // Each format or lookup failure becomes an IOException carrying the message.
        if (!ok) throw new IOException(message);
    }
}

package com.torbera.filesystems.exfat;

/** One directory entry of an exFAT volume, as listed; Gson writes its fields. */
public class ExfatNode {
    public String name;
    public boolean isDirectory;
    public long size;
    /** Index of the entry set in its directory, its secondary entry count, and the first cluster. */
    transient int entry, count, cluster;
    transient long valid;
    transient boolean noFatChain;
}

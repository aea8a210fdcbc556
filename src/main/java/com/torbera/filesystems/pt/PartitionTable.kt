package com.torbera.filesystems.pt

import usb.storage.driver.BlockDevice
import java.io.IOException

/** A disk's partition table: its entries, each a range of blocks. */
interface PartitionTable {
    val entries: List<Entry>

    interface Entry {
        val lba: Long
        val blocks: Long
    }

    /** Reads one kind of table, or answers null when the disk holds none of that kind. */
    interface Reader {
        fun read(blockDevice: BlockDevice): PartitionTable?
    }

    /** Reads a disk through the kinds registered, in the order they were registered. */
    object Factory {
        private val readers = mutableListOf<Reader>()

        @JvmStatic
        fun register(reader: Reader) {
            if (reader !in readers) readers.add(reader)
        }

        @JvmStatic
        fun read(blockDevice: BlockDevice): PartitionTable =
            readers.firstNotNullOfOrNull { it.read(blockDevice) } ?: throw IOException("no partition table")
    }
}

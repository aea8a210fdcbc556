/*
 * Builds and parses a GUID partition table on a usb.storage.driver BlockDevice. write lays down a
 * protective MBR, one entry array of 128 slots filled from entries, and two headers that point at
 * each other, each carrying the CRC32 of the array and of itself; each call draws new random disk
 * and partition GUIDs. read, the companion's PartitionTable.Reader, parses the primary header and
 * array back into entries and gives null when any check fails.
 */
package com.torbera.filesystems.pt

import usb.storage.driver.BlockDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32

/** A GUID partition table: header at LBA 1, 128 entries of 128 bytes after it, both backed up at the disk's end. */
class GuidPartitionTable(override val entries: List<Entry>) : PartitionTable {
    class Entry(val type: UUID, val name: String, override val lba: Long, override val blocks: Long) :
        PartitionTable.Entry

    /** Writes the protective MBR (keeping the boot code), both headers and both entry arrays. */
    fun write(blockDevice: BlockDevice) {
        val last = blockDevice.size / blockDevice.blockSize - 1
        // The protective entry spans LBA 1 to the last sector, capped at the 32-bit limit of MBR
        // fields.
        MbrPartitionTable(listOf(MbrPartitionTable.Entry(MbrPartitionTable.PROTECTIVE, false, 1, minOf(last, 0xFFFFFFFFL))))
            .write(blockDevice)
        val array = buffer(ENTRIES_SIZE)
        entries.forEachIndexed { i, entry ->
            array.position(i * ENTRY_SIZE)
            // Each 128-byte slot holds the type GUID, a fresh unique GUID, the first and last LBA,
            // zero attributes and up to 36 UTF-16 name chars; unused slots stay zero.
            putGuid(array, entry.type)
            putGuid(array, UUID.randomUUID())
            // The last LBA is inclusive: lba 2048 with 1000 blocks ends at 3047.
            array.putLong(entry.lba).putLong(entry.lba + entry.blocks - 1).putLong(0)
            entry.name.take(36).forEach { array.putChar(it) }
        }
        val diskGuid = UUID.randomUUID()
        val arrayBlocks = (ENTRIES_SIZE / blockDevice.blockSize).toLong()
        // With 512-byte sectors the array takes 32 sectors: the primary array is 2 to 33 and the
        // first usable LBA 34; the backup array is last - 32 to last - 1, just before the backup
        // header, and the last usable LBA is last - 33.
        for ((at, other, arrayAt) in listOf(Triple(1L, last, 2L), Triple(last, 1L, last - arrayBlocks))) {
            // Header: signature, revision 1.0, size 92, a CRC placeholder, this copy's LBA and the
            // other's, the usable range, the shared disk GUID, the array's LBA, slot count and
            // size, and the array CRC.
            val header = buffer(blockDevice.blockSize).put(SIGNATURE).putInt(0x10000).putInt(HEADER_SIZE).putInt(0).putInt(0)
                .putLong(at).putLong(other).putLong(2 + arrayBlocks).putLong(last - arrayBlocks - 1)
            putGuid(header, diskGuid)
            header.putLong(arrayAt).putInt(COUNT).putInt(ENTRY_SIZE).putInt(crc(array.array(), ENTRIES_SIZE))
            // The header CRC covers its 92 bytes while field 16 is still zero.
            header.putInt(16, crc(header.array(), HEADER_SIZE))
            // rewind resets only the position, so each whole buffer is written; the array goes
            // down before the header that points at it.
            blockDevice.write(arrayAt * blockDevice.blockSize, array.rewind())
            blockDevice.write(at * blockDevice.blockSize, header.rewind())
        }
    }

    companion object : PartitionTable.Reader {
        private val SIGNATURE = "EFI PART".toByteArray()
        private const val HEADER_SIZE = 92
        private const val COUNT = 128
        private const val ENTRY_SIZE = 128
        const val ENTRIES_SIZE = COUNT * ENTRY_SIZE
        @JvmField
        val BASIC_DATA: UUID = UUID.fromString("EBD0A0A2-B9E5-4433-87C0-68B6B72699C7")
        @JvmField
        val EFI_SYSTEM: UUID = UUID.fromString("C12A7328-F81F-11D2-BA4B-00A0C93EC93B")

        private fun buffer(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

        /**
         * CRC32 over the first length bytes, as a signed int to compare with stored fields.
         */
        private fun crc(data: ByteArray, length: Int) = CRC32().apply { update(data, 0, length) }.value.toInt()

        /** A GUID as stored: its first three fields little-endian, the last eight bytes as written. */
        private fun putGuid(buffer: ByteBuffer, guid: UUID) {
            // Example: 00112233-4455-6677-8899-AABBCCDDEEFF is stored as 33 22 11 00 55 44 77 66
            // 88 99 AA BB CC DD EE FF. The order goes back to little-endian for the caller's next
            // puts.
            val high = guid.mostSignificantBits
            buffer.putInt((high ushr 32).toInt()).putShort((high ushr 16).toShort()).putShort(high.toShort())
            buffer.order(ByteOrder.BIG_ENDIAN).putLong(guid.leastSignificantBits).order(ByteOrder.LITTLE_ENDIAN)
        }

        private fun getGuid(buffer: ByteBuffer): UUID {
            // The inverse of putGuid; the shorts are masked so their sign does not spread into the
            // high bits.
            val high = (buffer.int.toLong() shl 32) or ((buffer.short.toLong() and 0xFFFF) shl 16) or (buffer.short.toLong() and 0xFFFF)
            return UUID(high, buffer.order(ByteOrder.BIG_ENDIAN).long.also { buffer.order(ByteOrder.LITTLE_ENDIAN) })
        }

        /** Reads the primary header and its entries; a header or entry array whose CRC32 is wrong is no GPT. */
        override fun read(blockDevice: BlockDevice): PartitionTable? {
            val header = buffer(blockDevice.blockSize).also { blockDevice.read(blockDevice.blockSize.toLong(), it) }
            if (!header.array().copyOf(8).contentEquals(SIGNATURE)) return null
            val size = header.getInt(12)
            val crc = header.getInt(16)
            // The CRC is taken with its own field zeroed, after the stored value has been saved.
            header.putInt(16, 0)
            if (size !in HEADER_SIZE..blockDevice.blockSize || crc(header.array(), size) != crc) return null
            val count = header.getInt(80)
            val entrySize = header.getInt(84)
            // Slots may be larger than 128 bytes; only their first 128 are parsed, at a stride of
            // entrySize.
            if (entrySize < ENTRY_SIZE || count !in 0..1024) return null
            val array = buffer(count * entrySize).also { blockDevice.read(header.getLong(72) * blockDevice.blockSize, it) }
            if (crc(array.array(), count * entrySize) != header.getInt(88)) return null
            return GuidPartitionTable((0 until count).mapNotNull { i ->
                array.position(i * entrySize)
                val type = getGuid(array)
                getGuid(array)
                val first = array.long
                val last = array.long
                array.long
                // The name is cut at its first NUL.
                val name = String(CharArray(36) { array.char }).substringBefore('\u0000')
                // A zero type GUID marks an unused slot, which is dropped.
                if (type.mostSignificantBits == 0L && type.leastSignificantBits == 0L) null
                else Entry(type, name, first, last - first + 1)
            })
        }
    }
}

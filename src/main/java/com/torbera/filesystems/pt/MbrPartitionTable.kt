package com.torbera.filesystems.pt

import usb.storage.driver.BlockDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The four primary entries of a master boot record. */
class MbrPartitionTable(override val entries: List<Entry>) : PartitionTable {
    class Entry(val type: Int, val active: Boolean, override val lba: Long, override val blocks: Long) :
        PartitionTable.Entry

    /** Writes the entries and the boot signature into sector 0, keeping its boot code and disk signature. */
    fun write(blockDevice: BlockDevice) {
        val sector = sector0(blockDevice)
        for (i in 0 until 4) {
            val entry = entries.getOrNull(i)
            val at = TABLE + i * 16
            for (j in 0 until 16) sector.put(at + j, 0)
            if (entry == null) continue
            sector.put(at, if (entry.active) 0x80.toByte() else 0)
            // CHS fields: past the reach of CHS, as for any disk over 8 GiB
            for (chs in intArrayOf(at + 1, at + 5)) sector.put(chs, 0xFE.toByte()).putShort(chs + 1, -1)
            sector.put(at + 4, entry.type.toByte()).putInt(at + 8, entry.lba.toInt()).putInt(at + 12, entry.blocks.toInt())
        }
        blockDevice.write(0, sector.putShort(510, 0xAA55.toShort()).rewind())
    }

    companion object : PartitionTable.Reader {
        const val DISK_SIGNATURE = 440
        const val TABLE = 446
        const val PROTECTIVE = 0xEE

        fun sector0(blockDevice: BlockDevice): ByteBuffer =
            ByteBuffer.allocate(blockDevice.blockSize).order(ByteOrder.LITTLE_ENDIAN).also { blockDevice.read(0, it) }

        /** A protective MBR gives way to the GPT behind it: it reads as no MBR. */
        override fun read(blockDevice: BlockDevice): PartitionTable? {
            val sector = sector0(blockDevice)
            if (sector.getShort(510) != 0xAA55.toShort()) return null
            val entries = (0 until 4).map { TABLE + it * 16 }.filter { sector.get(it + 4).toInt() != 0 }.map {
                Entry(sector.get(it + 4).toInt() and 0xFF, sector.get(it).toInt() and 0x80 != 0,
                    sector.getInt(it + 8).toLong() and 0xFFFFFFFFL, sector.getInt(it + 12).toLong() and 0xFFFFFFFFL)
            }
            return if (entries.any { it.type == PROTECTIVE }) null else MbrPartitionTable(entries)
        }
    }
}

/*
 * Checks partition tables against a disk held in memory: an MBR written and read back through the
 * factory, a GPT with one byte changed after writing, and VentoyDisk's choice of data and EFI
 * partitions. The static block registers the readers before any test reads, and each test gets its
 * own fresh 8 MiB disk.
 */
package com.torbera.filesystems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torbera.filesystems.pt.GuidPartitionTable;
import com.torbera.filesystems.pt.MbrPartitionTable;
import com.torbera.filesystems.pt.PartitionTable;
import com.torbera.ventoy_app.VentoyDisk;

import org.junit.Test;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import usb.storage.driver.BlockDevice;

public class PartitionTableTest {
    /** A disk in memory. */
    public static BlockDevice memoryDisk(int size) {
        ByteBuffer data = ByteBuffer.allocate(size);
        return new BlockDevice() {
            public long getSize() {
                return size;
            }

            public int getBlockSize() {
                return 512;
            }

            public void read(long offset, ByteBuffer dest) {
                // Offsets are in bytes, not blocks, and the disk is 512-byte blocks only in name.
                // The duplicate leaves the shared buffer's position and limit alone, so reads and
                // writes never move each other's cursor.
                dest.put(data.duplicate().position((int) offset).limit((int) offset + dest.remaining()));
            }

            public void write(long offset, ByteBuffer src) {
                data.duplicate().position((int) offset).put(src);
            }
        };
    }

    private final BlockDevice disk = memoryDisk(8 << 20);

    static {
        // Factory.register skips a reader that is already listed, so registering again elsewhere
        // adds no second copy.
        new VentoyDisk().registerPartitionTables();
    }

    @Test
    public void mbrReadsBackItsEntriesAndKeepsTheBootCode() throws IOException {
        // Offset 0 lies in the boot code area, before the disk signature at 440. write rereads
        // sector 0 and rewrites only from 446 on, so these two bytes must survive the table write.
        disk.write(0, ByteBuffer.wrap(new byte[]{(byte) 0xEB, (byte) 0xFE}));
        new MbrPartitionTable(List.of(new MbrPartitionTable.Entry(0x07, true, 2048, 4096),
                new MbrPartitionTable.Entry(0xEF, false, 6144, 1024))).write(disk);
        MbrPartitionTable table = (MbrPartitionTable) PartitionTable.Factory.read(disk);
        assertEquals(2, table.getEntries().size());
        MbrPartitionTable.Entry efi = table.getEntries().get(1);
        assertEquals(0xEF, efi.getType());
        assertEquals(6144, efi.getLba());
        assertEquals(1024, efi.getBlocks());
        assertTrue(table.getEntries().get(0).getActive());
        assertArrayEquals(new byte[]{(byte) 0xEB, (byte) 0xFE}, new Transactor(null, disk).read(0, 2));
    }

    @Test
    public void gptWithAWrongCrcIsNoPartitionTable() throws IOException {
        new GuidPartitionTable(List.of(new GuidPartitionTable.Entry(GuidPartitionTable.BASIC_DATA, "Ventoy", 2048, 4096)))
                .write(disk);
        // Changes byte 40 of sector 2, which is byte 2 * 512 + 40 = 1064, after the write, so the
        // table no longer matches its stored checksum. Every reader is then expected to answer
        // null, and the factory to throw.
        disk.write(2 * 512 + 40, ByteBuffer.wrap(new byte[]{1}));
        assertThrows(IOException.class, () -> PartitionTable.Factory.read(disk));
    }

    @Test
    public void theLowestEntryIsTheDataPartition() throws IOException {
        // The entries are written in reverse disk order, with the EFI entry at 6144 first, yet
        // entry 0 must still be the one at 2048.
        new MbrPartitionTable(List.of(new MbrPartitionTable.Entry(0xEF, false, 6144, 1024),
                new MbrPartitionTable.Entry(0x07, true, 2048, 4096))).write(disk);
        VentoyDisk ventoyDisk = new VentoyDisk();
        ventoyDisk.setBlockDevice(disk);
        ventoyDisk.readPartitionTable();
        assertEquals(2048, ventoyDisk.getEntries().get(0).getLba());
        // Byte offsets come from 512-byte blocks: 6144 * 512 = 3145728 for the EFI partition, and
        // 4096 * 512 = 2 MiB for the data partition's size.
        assertEquals(6144 * 512, ventoyDisk.getEfiPartition().getOffset());
        assertEquals(4096 * 512, ventoyDisk.getDataTransactor().getBlockDevice().getSize());
    }
}

package com.torbera.filesystems;

import com.torbera.filesystems.exfat.Exfat;
import com.torbera.filesystems.exfat.ExfatNode;
import com.torbera.filesystems.pt.GuidPartitionTable;
import com.torbera.filesystems.pt.MbrPartitionTable;

import org.tukaani.xz.XZInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.fat.FatFileSystem;
import usb.storage.driver.Partition;

/**
 * The disk work: files on the exFAT data partition, the Ventoy version and secure boot on the FAT16
 * EFI partition, and the Ventoy layout of a whole disk. One instance, which keeps the files being
 * written open by path until they are released.
 */
public final class Manager {
    private static final Manager instance = new Manager();
    private static final long MIB = 1 << 20;
    private static final long EFI_SIZE = 32 * MIB;
    /** The data partition starts at this sector; the boot code and core fill the sectors before it. */
    private static final long DATA_START = 2048;
    private static final int MBR_DATA_TYPE = 0x07, MBR_EFI_TYPE = 0xEF;
    private static final Pattern VERSION = Pattern.compile("set VENTOY_VERSION=\"([^\"]*)\"");
    private final Map<String, Exfat.ExfatFile> openFiles = new HashMap<>();

    public static Manager getInstance() {
        return instance;
    }

    /** 0 when a valid exFAT is on the partition, -1 otherwise. */
    public int exfatMount(Transactor transactor, int blockSize) {
        try {
            new Exfat(transactor);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public long exfatVolumeSize(Transactor transactor) throws IOException {
        return new Exfat(transactor).volumeSize();
    }

    public long exfatAvailableSpace(Transactor transactor) throws IOException {
        return new Exfat(transactor).availableSpace();
    }

    public ExfatNode[] exfatListFiles(Transactor transactor, String path) throws IOException {
        return new Exfat(transactor).list(path);
    }

    public synchronized void exfatCreateFile(Transactor transactor, String path) throws IOException {
        Exfat volume = new Exfat(transactor);
        volume.create(path, false);
        openFiles.put(path, volume.open(path));
    }

    public synchronized void exfatWriteFile(Transactor transactor, String path, byte[] buffer, int length, long offset) throws IOException {
        openFile(transactor, path).write(buffer, length, offset);
    }

    public synchronized void exfatFlushFile(Transactor transactor, String path) throws IOException {
        openFile(transactor, path).flush();
    }

    public synchronized void exfatReleaseFile(Transactor transactor, String path) {
        openFiles.remove(path);
    }

    /** A file, or an empty directory. Failures come unchecked, as VentoyDisk.deletePath catches none. */
    public synchronized void exfatDelete(Transactor transactor, String path) {
        try {
            new Exfat(transactor).delete(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Exfat.ExfatFile openFile(Transactor transactor, String path) throws IOException {
        Exfat.ExfatFile file = openFiles.get(path);
        if (file == null)
            openFiles.put(path, file = new Exfat(transactor).open(path));
        return file;
    }

    /** The VENTOY_VERSION that /grub/grub.cfg sets, or "" when there is none. */
    public String getVentoyVersion(Transactor efiTransactor) throws IOException {
        FsDirectoryEntry entry = find(FatFileSystem.read(efiTransactor, true).getRoot(), "grub", "grub.cfg");
        if (entry == null || !entry.isFile())
            return "";
        FsFile file = entry.getFile();
        ByteBuffer text = ByteBuffer.allocate((int) file.getLength());
        file.read(0, text);
        Matcher matcher = VERSION.matcher(new String(text.array(), StandardCharsets.UTF_8));
        return matcher.find() ? matcher.group(1) : "";
    }

    /** Secure boot is on while the shim has grubx64_real.efi to start. */
    public boolean isSecureBoot(Transactor efiTransactor) throws IOException {
        return find(FatFileSystem.read(efiTransactor, true).getRoot(), "EFI", "BOOT", "grubx64_real.efi") != null;
    }

    private static FsDirectoryEntry find(FsDirectory directory, String... path) throws IOException {
        FsDirectoryEntry entry = null;
        for (String name : path) {
            entry = directory == null ? null : directory.getEntry(name);
            if (entry == null)
                return null;
            directory = entry.isDirectory() ? entry.getDirectory() : null;
        }
        return entry;
    }

    /**
     * Lays Ventoy out on the whole disk from the boot and ventoy folders in dataDirectory: the data
     * partition from sector 2048 formatted exFAT with the label, then the 32 MiB EFI partition, then
     * reservedMiB left free (and the backup GPT). With alignTo4K the data partition ends on a 4 KiB
     * boundary.
     */
    public void installVentoy(Transactor disk, String dataDirectory, int blockSize, String label, boolean alignTo4K,
                              boolean gpt, boolean secureBoot, long reservedMiB) throws IOException {
        long sectors = disk.getSize() / blockSize;
        long efiSectors = EFI_SIZE / blockSize;
        long efiStart = sectors - reservedMiB * MIB / blockSize - efiSectors - (gpt ? gptBackupSectors(blockSize) : 0);
        if (alignTo4K)
            efiStart -= efiStart % (4096 / blockSize);
        long dataSectors = efiStart - DATA_START;
        // exFAT's smallest volume is 1 MiB
        if (dataSectors * blockSize < MIB)
            throw new IOException("the disk is too small for Ventoy");
        writeBootCode(disk, dataDirectory, blockSize, gpt, MbrPartitionTable.TABLE);
        if (gpt)
            new GuidPartitionTable(List.of(
                    new GuidPartitionTable.Entry(GuidPartitionTable.BASIC_DATA, "Ventoy", DATA_START, dataSectors),
                    new GuidPartitionTable.Entry(GuidPartitionTable.EFI_SYSTEM, "VTOYEFI", efiStart, efiSectors)))
                    .write(disk.getBlockDevice());
        else
            new MbrPartitionTable(List.of(
                    new MbrPartitionTable.Entry(MBR_DATA_TYPE, true, DATA_START, dataSectors),
                    new MbrPartitionTable.Entry(MBR_EFI_TYPE, false, efiStart, efiSectors)))
                    .write(disk.getBlockDevice());
        writeEfiPartition(disk, dataDirectory, blockSize, efiStart * blockSize, secureBoot);
        Exfat.format(partition(disk, DATA_START, dataSectors), label);
    }

    /** Writes the boot code, the core and the EFI partition anew; the partition table, disk signature and data stay. */
    public void updateVentoy(Transactor disk, String dataDirectory, int blockSize, long efiOffset, boolean secureBoot) throws IOException {
        boolean gpt = (disk.read(MbrPartitionTable.TABLE + 4, 1)[0] & 0xFF) == MbrPartitionTable.PROTECTIVE;
        writeBootCode(disk, dataDirectory, blockSize, gpt, MbrPartitionTable.DISK_SIGNATURE);
        writeEfiPartition(disk, dataDirectory, blockSize, efiOffset, secureBoot);
    }

    /** Takes Ventoy and any GPT off: one MBR partition from sector 2048 to the end, formatted exFAT. */
    public void cleanVentoy(Transactor disk, int blockSize) throws IOException {
        long sectors = disk.getSize() / blockSize;
        disk.write(0, new byte[(int) (DATA_START * blockSize)]);
        disk.write((sectors - gptBackupSectors(blockSize)) * blockSize, new byte[gptBackupSectors(blockSize) * blockSize]);
        new MbrPartitionTable(List.of(new MbrPartitionTable.Entry(MBR_DATA_TYPE, false, DATA_START, sectors - DATA_START)))
                .write(disk.getBlockDevice());
        Exfat.format(partition(disk, DATA_START, sectors - DATA_START), "");
    }

    private static int gptBackupSectors(int blockSize) {
        return GuidPartitionTable.ENTRIES_SIZE / blockSize + 1;
    }

    private static Transactor partition(Transactor disk, long lba, long blocks) {
        return new Transactor(disk.getDevice(), new Partition(disk.getBlockDevice(), lba, blocks));
    }

    /** The first bootLength bytes of boot.img into sector 0, and core.img after the MBR or the GPT. */
    private static void writeBootCode(Transactor disk, String dataDirectory, int blockSize, boolean gpt, int bootLength) throws IOException {
        byte[] core = unpack(dataDirectory + "boot/core.img.xz");
        long coreStart = (gpt ? 2 + GuidPartitionTable.ENTRIES_SIZE / blockSize : 1) * (long) blockSize;
        if (coreStart + core.length > DATA_START * blockSize)
            throw new IOException("core.img does not fit before the data partition");
        disk.write(0, Files.readAllBytes(Path.of(dataDirectory + "boot/boot.img")), 0, bootLength);
        disk.write(coreStart, core);
    }

    /** Without secure boot the shim goes, and GRUB itself takes its place as BOOTX64.EFI. */
    private static void writeEfiPartition(Transactor disk, String dataDirectory, int blockSize, long offset, boolean secureBoot) throws IOException {
        byte[] image = unpack(dataDirectory + "ventoy/ventoy.disk.img.xz");
        disk.write(offset, image);
        if (secureBoot)
            return;
        FatFileSystem efi = FatFileSystem.read(partition(disk, offset / blockSize, image.length / blockSize), false);
        FsDirectory boot = find(efi.getRoot(), "EFI", "BOOT").getDirectory();
        boot.remove("BOOTX64.EFI");
        boot.remove("grubx64.efi");
        boot.getEntry("grubx64_real.efi").setName("BOOTX64.EFI");
        efi.close();
    }

    private static byte[] unpack(String xzFile) throws IOException {
        try (InputStream in = new XZInputStream(new FileInputStream(xzFile))) {
            return in.readAllBytes();
        }
    }
}

/*
 * Drives MainActivity through Host and checks what it does to a stick held in an image file. The
 * tests cover permission handling, detach, installing, updating and clearing Ventoy, the file
 * picker, ISO copies and deletes. Results are read from the channel answers and from the app's
 * calls to the Dart side. They are also read from the disk itself through UsbVentoyDisk.disk: its
 * partition entries, the FAT EFI partition, the raw data-partition bytes and an external
 * fsck.exfat run. Each test gets a new temporary folder, so stick.img starts out missing and is
 * created sparse at the size asked for.
 */
package com.torbera.ventoy_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.WindowManager;

import com.torbera.filesystems.Manager;
import com.torbera.filesystems.exfat.Exfat;
import com.torbera.filesystems.pt.GuidPartitionTable;
import com.torbera.filesystems.pt.MbrPartitionTable;
import com.torbera.filesystems.pt.PartitionTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.fat.FatFileSystem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final long MIB = 1 << 20;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * With no output stream nothing is printed, but calls are still recorded and settle still
     * waits on them.
     */
    final Host host = new Host(null);
    final VentoyDisk disk = UsbVentoyDisk.disk;

    File stick() {
        return new File(folder.getRoot(), "stick.img");
    }

    /**
     * start must come first, since broadcasts go through the activity. permit(true) both grants
     * the device and sends the permission broadcast.
     */
    void attachGranted(long size) throws IOException {
        host.start();
        host.attach(stick(), size);
        host.permit(true);
    }

    Map<?, ?> updateUsb() {
        return (Map<?, ?>) host.call("updateUsb", null);
    }

    Map<?, ?> install(boolean gpt, boolean secureBoot) throws IOException {
        attachGranted(64 * MIB);
        assertEquals(true, host.call("installVentoy", Map.of("label", "Ventoy", "isGPT", gpt, "secureSupport", secureBoot)));
        return updateUsb();
    }

    File iso(byte[] data) throws IOException {
        // The fixed seed makes the contents repeatable. The caller's array is filled in place, so
        // it still holds the written bytes for find.
        new Random(1).nextBytes(data);
        return Files.write(new File(folder.getRoot(), "a.iso").toPath(), data).toFile();
    }

    Object copyIso(File iso, String destPath) {
        Object answer = host.call("copyIso", Map.of("srcUri", PickedFiles.uri(iso).toString(), "destPath", destPath));
        // The copy answers before it ends, so this waits until an updateISOProgress report carries
        // isFinished as the string "true".
        host.settle(() -> progress().stream().anyMatch(report -> report.get("isFinished").equals("true")));
        return answer;
    }

    List<Map<?, ?>> progress() {
        return host.appCalls.stream().filter(call -> call.method.equals("updateISOProgress"))
                .map(call -> (Map<?, ?>) call.arguments).collect(Collectors.toList());
    }

    byte[] dataPartition() throws IOException {
        return disk.getDataTransactor().read(0, (int) disk.getDataTransactor().getBlockDevice().getSize());
    }

    /** Debian's fsck.exfat finds the data partition clean. */
    void assertClean() throws Exception {
        File partition = Files.write(new File(folder.getRoot(), "data.img").toPath(), dataPartition()).toFile();
        // Needs fsck.exfat on the PATH. It checks a file copy of the partition, so the stick
        // itself is never touched, and only exit status 0 passes.
        assertEquals(0, new ProcessBuilder("fsck.exfat", "-n", partition.getPath()).inheritIO().start().waitFor());
    }

    /** Where data stands whole in the data partition at a cluster's start, or -1. */
    long find(byte[] data) throws IOException {
        byte[] partition = dataPartition();
        // Only 4096-byte steps are tried, so data must begin on a cluster boundary. A hit at 0
        // would be the boot sector, which callers rule out by asking for a result above 0.
        for (int at = 0; at + data.length <= partition.length; at += 4096)
            if (Arrays.equals(partition, at, at + data.length, data, 0, data.length))
                return at;
        return -1;
    }

    FsDirectory efiBoot() throws IOException {
        // Opened read-only. EFI/BOOT must exist, or getEntry yields null and the lookup throws.
        FatFileSystem efi = FatFileSystem.read(new com.torbera.filesystems.Transactor(null, disk.getEfiPartition()), true);
        return efi.getRoot().getEntry("EFI").getDirectory().getEntry("BOOT").getDirectory();
    }

    @Test
    public void startScansTheStickAndAnswersTheChannel() throws IOException {
        // Plugged and permitted before start, so the activity finds the stick at launch without
        // any attach broadcast.
        host.plug(stick(), 64 * MIB, true);
        host.start();
        assertNotEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("updateUsb", host.appCalls.get(0).method);
        Map<?, ?> answer = updateUsb();
        assertEquals("Maker", answer.get("manufacturerName"));
        assertEquals("Stick", answer.get("productName"));
        assertEquals(64 * MIB, answer.get("deviceSize"));
    }

    @Test
    public void attachAsksPermission() throws IOException {
        host.start();
        // The broadcast goes out before the stick is plugged, so it carries no device. The app
        // must still come to know the device, yet without permission it opens nothing and calls
        // nothing.
        host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        host.plug(stick(), 64 * MIB, false);
        host.settle(() -> disk.getDevice() != null);
        assertNotNull(disk.getDevice());
        assertNull(disk.getBlockDevice());
        assertTrue(host.appCalls.isEmpty());
    }

    @Test
    public void grantedPermissionOpensTheStick() throws IOException {
        attachGranted(64 * MIB);
        assertEquals("updateUsb", host.appCalls.get(0).method);
        assertEquals(64 * MIB, disk.getBlockDevice().getSize());
        // A blank stick has no exFAT volume, so the size is 0 and mounting fails.
        assertEquals(0L, updateUsb().get("exfatVolumeSize"));
        assertEquals(false, host.call("mountExfatFileSystem", null));
        host.detach();
        // An existing directory is left as it is and cannot be opened as a disk, so no block
        // device results. The size 0 goes unused.
        host.attach(folder.getRoot(), 0);
        host.permit(true);
        assertNull(disk.getBlockDevice());
    }

    @Test
    public void deniedPermissionOnlyLogs() throws IOException {
        host.start();
        host.attach(stick(), 64 * MIB);
        host.permit(false);
        assertNull(disk.getBlockDevice());
        assertTrue(host.appCalls.isEmpty());
    }

    @Test
    public void detachResetsTheDisk() throws IOException {
        attachGranted(64 * MIB);
        host.detach();
        assertNull(disk.getDevice());
        // Two calls: one when the stick opened and one on detach.
        assertEquals(2, host.appCalls.size());
        Map<?, ?> answer = updateUsb();
        assertEquals("", answer.get("manufacturerName"));
        assertEquals(0L, answer.get("deviceSize"));
    }

    @Test
    public void installVentoyLaysOutMbrWithSecureBoot() throws IOException {
        Map<?, ?> answer = install(false, true);
        assertEquals(false, answer.get("isGPT"));
        assertEquals(true, answer.get("isSecureBoot"));
        assertEquals("1.0.99", answer.get("ventoyVer"));
        assertEquals(Map.of(), answer.get("currentDirectoryFiles"));
        assertEquals(answer.get("exfatVolumeSize"), host.call("getVentoyPartitionSize", null));
        assertEquals(answer.get("exfatAvailableSpace"), host.call("getAvailableSize", null));
        assertEquals(true, host.call("isVentoyInstalled", null));
        assertEquals("1.0.99", host.call("getVentoyVersion", null));
        MbrPartitionTable.Entry data = (MbrPartitionTable.Entry) disk.getEntries().get(0);
        MbrPartitionTable.Entry efi = (MbrPartitionTable.Entry) disk.getEntries().get(1);
        assertTrue(data.getActive());
        assertEquals(0x07, data.getType());
        assertEquals(2048, data.getLba());
        assertEquals(efi.getLba(), data.getLba() + data.getBlocks());
        assertEquals(0xEF, efi.getType());
        // 64 MiB is 131072 blocks, so the EFI partition ends on the last block, and the data
        // partition spans from 2048 up to its start.
        assertEquals(64 * MIB / 512, efi.getLba() + efi.getBlocks());
        // This is an exFAT volume label entry: type 0x83, a count of 6 characters, then "Ventoy"
        // in UTF-16LE.
        assertTrue(find(new byte[]{(byte) 0x83, 6, 'V', 0, 'e', 0, 'n', 0, 't', 0, 'o', 0, 'y', 0}) > 0);
    }

    @Test
    public void installVentoyLaysOutGptWithoutSecureBoot() throws IOException {
        Map<?, ?> answer = install(true, false);
        assertEquals(true, answer.get("isGPT"));
        assertEquals(false, answer.get("isSecureBoot"));
        GuidPartitionTable.Entry efi = (GuidPartitionTable.Entry) disk.getEntries().get(1);
        assertEquals(GuidPartitionTable.EFI_SYSTEM, efi.getType());
        assertEquals("VTOYEFI", efi.getName());
        // The GPT backup takes the last 33 blocks, a header and 32 blocks of entries, so the EFI
        // partition must end below block 131072 - 33 = 131039.
        assertTrue(efi.getLba() + efi.getBlocks() <= 64 * MIB / 512 - 33);
        assertNull(efiBoot().getEntry("grubx64.efi"));
        assertEquals("placeholder GRUB\n".length(), efiBoot().getEntry("BOOTX64.EFI").getFile().getLength());
    }

    @Test
    public void installVentoyOnATooSmallStickFails() throws IOException {
        // 32 MiB is expected to be too small for the layout that fits on 64 MiB.
        attachGranted(32 * MIB);
        assertEquals(false, host.call("installVentoy", Map.of("label", "Ventoy", "isGPT", false, "secureSupport", true)));
    }

    @Test
    public void clearVentoyOnATooSmallStickFails() throws IOException {
        // 1 MiB is 2048 blocks, no more than the 2048 blocks before the data partition's start, so
        // nothing fits.
        attachGranted(MIB);
        assertEquals(false, host.call("clearVentoy", null));
    }

    @Test
    public void updateVentoyTurnsSecureBootOnAndKeepsTheFiles() throws IOException {
        install(false, false);
        copyIso(iso(new byte[5000]), "/a.iso");
        assertEquals(true, host.call("updateVentoy", true));
        Map<?, ?> answer = updateUsb();
        assertEquals(true, answer.get("isSecureBoot"));
        assertTrue(((Map<?, ?>) answer.get("currentDirectoryFiles")).containsKey("a.iso"));
        // Replacing the image that update reads with a directory of the same name makes the next
        // update fail.
        File image = new File(host.activity.getDataDir(), "ventoy/ventoy.disk.img.xz");
        image.delete();
        image.mkdir();
        assertEquals(false, host.call("updateVentoy", true));
    }

    @Test
    public void clearVentoyLeavesAPlainExfatDisk() throws IOException {
        install(true, true);
        assertEquals(true, host.call("clearVentoy", null));
        Map<?, ?> answer = updateUsb();
        assertEquals("", answer.get("ventoyVer"));
        assertEquals(false, answer.get("isGPT"));
        List<PartitionTable.Entry> entries = PartitionTable.Factory.read(disk.getBlockDevice()).getEntries();
        assertEquals(1, entries.size());
        // One entry runs from block 2048 to the end, 131072 - 2048 = 129024 blocks, with no EFI
        // partition left.
        assertEquals(64 * MIB / 512 - 2048, entries.get(0).getBlocks());
        // The exFAT volume must mount straight from that block range, with 0 returned.
        assertEquals(0, Manager.getInstance().exfatMount(new com.torbera.filesystems.Transactor(null,
                new usb.storage.driver.Partition(disk.getBlockDevice(), 2048, entries.get(0).getBlocks())), 512));
    }

    @Test
    public void aDamagedExfatFailsTheMount() throws IOException {
        install(false, true);
        // Byte 100 of the data partition lies in its first sector, the exFAT boot sector. After
        // that change the volume must no longer mount.
        disk.getDataTransactor().write(100, new byte[]{1});
        assertEquals(false, host.call("mountExfatFileSystem", null));
        assertEquals(0L, host.call("getVentoyPartitionSize", null));
        assertEquals(false, host.call("isVentoyInstalled", null));
    }

    @Test
    public void pickFileAnswersThePickedFileOrNothing() throws IOException {
        host.start();
        File iso = iso(new byte[3000]);
        // The call opens the picker and stays unanswered until pick, which leaves the app's answer
        // in host.answer.
        host.call("pickFile", null);
        host.pick(iso);
        assertEquals(Map.of("srcUri", PickedFiles.uri(iso).toString(), "fileName", "a.iso", "fileSize", 3000L), host.answer);
        host.call("pickFile", null);
        host.pick(null);
        assertEquals(Map.of("srcUri", ""), host.answer);
    }

    @Test
    public void copyIsoReportsProgressAndWritesTheBytes() throws Exception {
        Map<?, ?> installed = install(false, true);
        byte[] data = new byte[(3 << 20) + 1000];
        assertEquals(true, copyIso(iso(data), "/a.iso"));
        assertEquals(7, progress().size());
        // Progress values are strings and are compared as text. The first report is a sixth of the
        // way.
        assertEquals("16.66", progress().get(0).get("progress"));
        assertEquals(Map.of("destPath", "/a.iso", "progress", "100.0", "totalSize", "100.00", "isFinished", "true"), progress().get(6));
        assertTrue(find(data) > 0);
        assertClean();
        host.call("mountExfatFileSystem", null);
        // The file takes 769 clusters of 4096 bytes: 768 clusters hold 3145728 bytes, and the last
        // 1000 bytes need one more.
        assertEquals((long) installed.get("exfatAvailableSpace") - 769 * 4096, host.call("getAvailableSize", null));
    }

    @Test
    public void copyIsoIntoAMissingDirectoryFinishesBelow100() throws IOException {
        install(false, true);
        copyIso(iso(new byte[5000]), "/none/a.iso");
        // A copy that cannot create its file sends a single finished report at 0.0.
        assertEquals(List.of(Map.of("destPath", "/none/a.iso", "progress", "0.0", "totalSize", "100.00", "isFinished", "true")), progress());
    }

    @Test
    public void deleteFileTakesAFileAndGivesItsSpaceBack() throws IOException {
        Map<?, ?> installed = install(false, true);
        copyIso(iso(new byte[5000]), "/a.iso");
        // Each file maps to a JSON string, not to a nested map.
        assertEquals("{\"name\":\"a.iso\",\"isDirectory\":false,\"size\":5000}", ((Map<?, ?>) host.call("getDirectoryFiles", "/")).get("a.iso"));
        assertEquals(true, host.call("deleteFile", Map.of("path", "/a.iso", "isDirectory", false)));
        assertEquals(Map.of(), host.call("getDirectoryFiles", "/"));
        host.call("mountExfatFileSystem", null);
        // The freed clusters come back, so the free space equals the space right after installing.
        assertEquals(installed.get("exfatAvailableSpace"), host.call("getAvailableSize", null));
    }

    @Test
    public void deleteFileTakesADirectoryTree() throws Exception {
        Map<?, ?> installed = install(false, true);
        Exfat volume = new Exfat(disk.getDataTransactor());
        volume.create("/iso", true);
        volume.create("/iso/sub", true);
        // 150 entry sets of 96 bytes: the directory grows past one 4 KiB cluster
        for (int i = 0; i < 150; i++)
            volume.create("/iso/sub/image" + i + ".iso", false);
        // 9000 bytes take three 4 KiB clusters, so the tree holds file clusters as well as
        // directory ones.
        Exfat.ExfatFile file = volume.open("/iso/sub/image0.iso");
        file.write(new byte[9000], 9000, 0);
        file.flush();
        assertEquals(150, volume.list("/iso/sub").length);
        // Checked before deleting, so a later failure cannot come from building the tree.
        assertClean();
        // Asking to delete a directory as a file is refused.
        assertEquals(false, host.call("deleteFile", Map.of("path", "/iso", "isDirectory", false)));
        assertEquals(true, host.call("deleteFile", Map.of("path", "/iso", "isDirectory", true)));
        assertEquals(Map.of(), host.call("getDirectoryFiles", "/"));
        host.call("mountExfatFileSystem", null);
        // Both the directory clusters and the file's clusters must be freed.
        assertEquals(installed.get("exfatAvailableSpace"), host.call("getAvailableSize", null));
    }
}

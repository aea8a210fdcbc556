/*
 * Adapts one usb.storage.driver BlockDevice to fat32-lib's BlockDevice interface and adds
 * byte-array helpers. The exFAT code, the partition tables and FatFileSystem all reach the same
 * disk or partition through it. The Device is carried along so that a partition view over the same
 * device can be built, as Manager.partition does.
 */
package com.torbera.filesystems;

import java.io.IOException;
import java.nio.ByteBuffer;

import usb.storage.driver.BlockDevice;
import usb.storage.driver.Device;

/**
 * Reads and writes of one block device (a whole disk or one of its partitions) of a USB device, at
 * byte offsets. It serves fat32-lib as its block device too.
 */
public class Transactor implements de.waldheinz.fs.BlockDevice {
    private final Device device;
    private final BlockDevice blockDevice;

    public Transactor(Device device, BlockDevice blockDevice) {
        this.device = device;
        this.blockDevice = blockDevice;
    }

    public Device getDevice() {
        return device;
    }

    public BlockDevice getBlockDevice() {
        return blockDevice;
    }

    /**
     * Fills a new array of length bytes through the ByteBuffer read below.
     */
    public byte[] read(long offset, int length) throws IOException {
        byte[] data = new byte[length];
        read(offset, ByteBuffer.wrap(data));
        return data;
    }

    public void write(long offset, byte[] data, int start, int length) throws IOException {
        write(offset, ByteBuffer.wrap(data, start, length));
    }

    public void write(long offset, byte[] data) throws IOException {
        write(offset, data, 0, data.length);
    }

    @Override
    public void read(long offset, ByteBuffer dest) throws IOException {
        blockDevice.read(offset, dest);
    }

    @Override
    public void write(long offset, ByteBuffer src) throws IOException {
        blockDevice.write(offset, src);
    }

    @Override
    public long getSize() {
        return blockDevice.getSize();
    }

    /**
     * fat32-lib sees the driver's block size as its sector size.
     */
    @Override
    public int getSectorSize() {
        return blockDevice.getBlockSize();
    }

    /**
     * Writes go straight to the block device, so there is nothing to flush, and close leaves the
     * device open for other Transactors over it.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}

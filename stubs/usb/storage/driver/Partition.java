// Stand-in for the USB mass-storage driver: a range of blocks of a BlockDevice, seen as a BlockDevice of its own.
package usb.storage.driver;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Partition implements BlockDevice {
    private final BlockDevice device;
    private final long offset, size;

    public Partition(BlockDevice device, long lba, long blocks) {
        this.device = device;
        offset = lba * device.getBlockSize();
        size = blocks * device.getBlockSize();
    }

    public long getOffset() {
        return offset;
    }

    public long getSize() {
        return size;
    }

    public int getBlockSize() {
        return device.getBlockSize();
    }

    public void read(long position, ByteBuffer dest) throws IOException {
        check(position, dest.remaining());
        device.read(offset + position, dest);
    }

    public void write(long position, ByteBuffer src) throws IOException {
        check(position, src.remaining());
        device.write(offset + position, src);
    }

    private void check(long position, int length) throws IOException {
        if (position < 0 || position + length > size)
            throw new IOException("outside the partition: " + position);
    }
}

// Stand-in for the USB mass-storage driver (a device, not rebuilt here): a disk read and written at byte offsets.
package usb.storage.driver;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface BlockDevice {
    long getSize();

    int getBlockSize();

    void read(long offset, ByteBuffer dest) throws IOException;

    void write(long offset, ByteBuffer src) throws IOException;
}

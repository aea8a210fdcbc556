// Stand-in for the USB mass-storage driver: a mass-storage UsbDevice whose stick is the disk image file
// that UsbDevice.getDeviceName() names.
package usb.storage.driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class Device {
    private static final int MASS_STORAGE = 8;
    private final UsbDevice usbDevice;
    private BlockDevice[] blockDevices;

    private Device(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public static Device[] getDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<Device> devices = new ArrayList<>();
        for (UsbDevice usbDevice : manager.getDeviceList().values()) {
            boolean massStorage = usbDevice.getDeviceClass() == MASS_STORAGE;
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++)
                massStorage |= usbDevice.getInterface(i).getInterfaceClass() == MASS_STORAGE;
            if (massStorage)
                devices.add(new Device(usbDevice));
        }
        return devices.toArray(new Device[0]);
    }

    public void init() throws IOException {
        FileChannel channel = new RandomAccessFile(usbDevice.getDeviceName(), "rw").getChannel();
        blockDevices = new BlockDevice[]{new BlockDevice() {
            public long getSize() {
                try {
                    return channel.size();
                } catch (IOException e) {
                    return 0;
                }
            }

            public int getBlockSize() {
                return 512;
            }

            public void read(long offset, ByteBuffer dest) throws IOException {
                long start = offset - dest.position();
                while (dest.hasRemaining())
                    if (channel.read(dest, start + dest.position()) < 0)
                        throw new IOException("read past the end of the disk");
            }

            public void write(long offset, ByteBuffer src) throws IOException {
                long start = offset - src.position();
                while (src.hasRemaining())
                    channel.write(src, start + src.position());
            }
        }};
    }

    public BlockDevice[] getBlockDevices() {
        return blockDevices;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }
}

package com.torbera.ventoy_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final long MIB = 1 << 20;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final Host host = new Host(null);
    final VentoyDisk disk = UsbVentoyDisk.disk;

    File stick() {
        return new File(folder.getRoot(), "stick.img");
    }

    void attachGranted(long size) throws IOException {
        host.start();
        host.attach(stick(), size);
        host.permit(true);
    }

    Map<?, ?> updateUsb() {
        return (Map<?, ?>) host.call("updateUsb", null);
    }

    @Test
    public void startScansTheStickAndAnswersTheChannel() throws IOException {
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
        host.attach(stick(), 64 * MIB);
        assertNotNull(disk.getDevice());
        assertNull(disk.getBlockDevice());
        assertTrue(host.appCalls.isEmpty());
    }

    @Test
    public void grantedPermissionOpensTheStick() throws IOException {
        attachGranted(64 * MIB);
        assertEquals("updateUsb", host.appCalls.get(0).method);
        assertEquals(64 * MIB, disk.getBlockDevice().getSize());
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
        assertEquals(2, host.appCalls.size());
        Map<?, ?> answer = updateUsb();
        assertEquals("", answer.get("manufacturerName"));
        assertEquals(0L, answer.get("deviceSize"));
    }
}

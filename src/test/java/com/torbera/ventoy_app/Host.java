package com.torbera.ventoy_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

/**
 * Plays the host's part around MainActivity inside Robolectric: the stick (a disk image file), the
 * permission dialog, the system file picker, and the Dart screen on "usbChannel". Each call that
 * comes back from the app is kept and, with an output, printed.
 */
public class Host {
    static final String PERMISSION = "com.torbera.ventoy_app.USB_PERMISSION";
    public final List<MethodCall> appCalls = new ArrayList<>();
    /** The app's last answer. */
    public Object answer;
    public MainActivity activity;
    private BinaryMessenger messenger;
    private final UsbManager usbManager;
    private final PrintStream out;
    private final Gson gson = new Gson();
    private UsbDevice device;
    private long lastOutput;
    private int logsShown;

    public Host(PrintStream out) {
        this.out = out;
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Android creates MainActivity; the Dart side listens on its messenger from then on. */
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDart((channel, call) -> {
            appCalls.add(call);
            print("<- " + call.method + " " + gson.toJson(call.arguments));
        });
        settle(() -> true);
    }

    /** Plugs the stick in: a mass-storage device named by the image file, made sparse when missing. */
    public void attach(File image, long size) throws IOException {
        plug(image, size, false);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    /** A stick in the port, before or without the attach broadcast. */
    public void plug(File image, long size, boolean permitted) throws IOException {
        if (!image.exists())
            try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
                file.setLength(size);
            }
        device = new UsbDevice.Builder(image.getAbsolutePath(), 0x0781, 0x5567, 8, 6, 0x50, "Maker", "Stick", "1.00",
                new UsbConfiguration[0], "SER123", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SER123";
                    }
                });
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
    }

    /** Answers the permission dialog. */
    public void permit(boolean granted) {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, granted);
        broadcast(new Intent(PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    public void detach() {
        shadowOf(usbManager).removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    void broadcast(Intent intent) {
        activity.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        settle(() -> true);
    }

    /**
     * Sends a call to the app and answers what it answered; a call that opens the file picker is
     * left waiting for pick or cancel.
     */
    public Object call(String method, Object arguments) {
        boolean[] answered = new boolean[1];
        answer = null;
        messenger.send("usbChannel", new MethodCall(method, arguments), result -> {
            answer = result;
            answered[0] = true;
            print("=> " + gson.toJson(result));
        });
        settle(() -> answered[0] || shadowOf(activity).peekNextStartedActivityForResult() != null);
        return answer;
    }

    /** Answers the file picker with a file, or cancels it when file is null. */
    public void pick(File file) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : new Intent().setData(PickedFiles.uri(file)));
        settle(() -> true);
    }

    /** Runs the app's main-thread work until done holds and nothing has come back for half a second. */
    void settle(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 600_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MainActivity");
            while (logsShown < logs.size())
                print("log: " + logs.get(logsShown++).msg);
            if (done.getAsBoolean() && System.currentTimeMillis() - lastOutput > 500)
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void print(String line) {
        lastOutput = System.currentTimeMillis();
        if (out != null)
            out.println(line);
    }
}

/*
 * Hosts the Flutter UI and bridges it to a USB drive that is held in the shared UsbVentoyDisk.disk
 * object. A broadcast receiver reacts to attach, detach and permission-result events. scanUsb
 * picks the first listed device, then either asks for permission or initialises it and takes its
 * first block device. Dart calls arrive on the "usbChannel" method channel and are answered from
 * coroutines on a main-thread scope, with disk work moved to Dispatchers.IO. Pushes back to Dart,
 * the "updateUsb" notice and ISO copy progress, go out on new channels with the same name.
 */
package com.torbera.ventoy_app

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.net.Uri
import android.util.Log
import android.view.WindowManager

import androidx.documentfile.provider.DocumentFile

import usb.storage.driver.Device

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FlutterActivity() {
    lateinit var usbManager: UsbManager
    /**
     * Last list returned by Device.getDevices; scanUsb reads it after polling and uses only its
     * first entry.
     */
    private var usbDevices: Array<Device>? = null
    /**
     * Set by registerUsbReceiver; scanUsb builds its own local PendingIntent for the permission
     * request instead of using this one.
     */
    lateinit var permissionIntent: PendingIntent
    /**
     * Result of a "pickFile" call, kept until onActivityResult answers it; a second pickFile
     * before that overwrites it.
     */
    private var pendingResult: MethodChannel.Result? = null

    private val TAG: String = MainActivity::class.java.simpleName

    /**
     * Main-thread scope shared by the channel handler and the push helpers; handler steps that
     * touch the disk hop to Dispatchers.IO and back.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Custom action carried by the permission PendingIntent; the receiver's filter includes it, so
     * the user's answer comes back to usbReceiver.
     */
    private val usbPermissionAction = "com.torbera.ventoy_app.USB_PERMISSION"
    private val channelName = "usbChannel"

    /**
     * Handles the permission, attach and detach broadcasts registered in registerUsbReceiver and
     * keeps UsbVentoyDisk.disk in step with them.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "onReceive: $intent")
            // Intents without an action are ignored.
            val action = intent.action ?: return
            if (action == usbPermissionAction) {
                // Locks on the receiver object itself, because this inside the object expression
                // refers to the receiver.
                synchronized(this) {
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED,
                            false
                        )
                    ) {
                        Log.i(TAG, "Start accessing the USB device")
                        if (intent.getBooleanExtra(
                                UsbManager.EXTRA_PERMISSION_GRANTED,
                                false
                            )
                        ) {
                            // The device was set by scanUsb before it asked for permission; only
                            // its first block device is taken.
                            if (UsbVentoyDisk.disk.device != null) {
                                try {
                                    // If init throws, the error is only logged and no block
                                    // device is set.
                                    UsbVentoyDisk.disk.device!!.init()
                                    UsbVentoyDisk.disk.blockDevice =
                                        UsbVentoyDisk.disk.device!!.blockDevices[0]
                                } catch (e: java.lang.Exception) {
                                    Log.e(TAG, "onReceive: init device : ${e.cause}")
                                    Log.e(TAG, "onReceive: init device : ${e.stackTrace}")
                                }
                            }
                        } else {
                            UsbVentoyDisk.disk.device = null
                            UsbVentoyDisk.disk.blockDevice = null
                            UsbVentoyDisk.disk.entries = null
                        }

                        // Sent whether or not init succeeded, so Dart re-queries the disk state
                        // either way.
                        updateUsb()
                    } else {
                        // A denial changes no disk field.
                        Log.i(TAG, "The user is not authorized and failed to access the USB device")
                    }
                }
            } else if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                // An attach rescans with waiting, off the main thread, so a device still
                // enumerating gets time to appear in `Device.getDevices`.
                scope.launch(Dispatchers.IO) {
                    try {
                        // Exceptions, including InterruptedException from the polling sleeps, are
                        // dropped; scanUsb itself notifies Dart when permission is already held.
                        scanUsb(true)
                    } catch (e: Exception) {
                    }
                }
            } else if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                // Reset comes first so state from the removed drive is not reported. The rescan
                // runs on the main thread without waiting: if no device is left, it sleeps 200 ms
                // once and clears the device fields.
                UsbVentoyDisk.disk.reset()
                try {
                    scanUsb(false)
                } catch (e: Exception) {
                }
                // Called even if the rescan threw, so Dart re-queries after every detach.
                updateUsb()
            }
        }
    }

    /**
     * Registers plugins, keeps the screen on, hooks up the receiver, does one non-waiting scan and
     * installs the channel handler. The receiver is registered before the scan so that a
     * permission request made by the scan can be answered.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        registerUsbReceiver()


        try {
            scanUsb(false)
        } catch (e: Exception) {
        }

        val channel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        // Each call runs in its own coroutine on scope; a method name not listed in the when gets
        // no reply on its result.
        channel.setMethodCallHandler { methodCall, result ->
            scope.launch {
                when (methodCall.method) {
                    "updateUsb" -> {
                        // Rereads the partition table and remounts on every query, so the map
                        // reflects the disk as it is now. Failures are ignored and the map is
                        // built from whatever fields are set.
                        withContext(Dispatchers.IO) {
                            if (UsbVentoyDisk.disk.blockDevice != null && UsbVentoyDisk.disk.device != null) {
                                try {
                                    UsbVentoyDisk.disk.readPartitionTable()
                                    UsbVentoyDisk.disk.mount()
                                } catch (e: Exception) {

                                }
                            }

                            // Missing USB names become empty strings; the other values are passed
                            // on as the disk object holds them.
                            mapOf<String, Any?>(
                                "manufacturerName" to (UsbVentoyDisk.disk.device?.usbDevice?.manufacturerName
                                    ?: ""),
                                "productName" to (UsbVentoyDisk.disk.device?.usbDevice?.productName
                                    ?: ""),
                                "deviceSize" to (UsbVentoyDisk.disk.deviceSize),
                                "isGPT" to (UsbVentoyDisk.disk.isGpt),
                                "isSecureBoot" to (UsbVentoyDisk.disk.isSecureBoot),
                                "ventoyVer" to (UsbVentoyDisk.disk.getVentoyVersion()),
                                "exfatVolumeSize" to (UsbVentoyDisk.disk.volumeSize),
                                "exfatAvailableSpace" to (UsbVentoyDisk.disk.availableSpace),
                                "currentDirectoryFiles" to (UsbVentoyDisk.disk.files),
                            )
                        }.let { map ->
                            withContext(Dispatchers.Main) { result.success(map) }
                        }
                    }
                    "installVentoy" -> {
                        withContext(Dispatchers.IO) {
                            try {
                                // Unchecked casts: a missing or mistyped argument throws, and the
                                // catch below turns that into false.
                                val args = methodCall.arguments as Map<String, Any>
                                val ventoyLabel = args["label"] as String
                                val isGPT = args["isGPT"] as Boolean
                                val secureSupport = args["secureSupport"] as Boolean
                                if (UsbVentoyDisk.disk.blockDevice != null) {
                                    VentoyInstaller().installVentoy(
                                        context,
                                        UsbVentoyDisk.disk.device!!,
                                        UsbVentoyDisk.disk.blockDevice!!,
                                        ventoyLabel,
                                        isGPT,
                                        secureSupport
                                    )
                                    // True only means installVentoy returned without throwing.
                                    true
                                } else {
                                    false
                                }
                            } catch (e: Exception) {
                                false
                            }
                        }.let {
                            withContext(Dispatchers.Main) {
                                result.success(it)
                            }
                        }
                    }
                    "clearVentoy" -> {
                        withContext(Dispatchers.IO) {
                            try {
                                if (UsbVentoyDisk.disk.blockDevice != null) {
                                    VentoyInstaller().cleanVentoy(
                                        context,
                                        UsbVentoyDisk.disk.device!!,
                                        UsbVentoyDisk.disk.blockDevice!!
                                    )
                                    true
                                } else {
                                    false
                                }
                            } catch (e: Exception) {
                                false
                            }
                        }.let {
                            withContext(Dispatchers.Main) {
                                result.success(it)
                            }
                        }
                    }
                    "updateVentoy" -> {
                        withContext(Dispatchers.IO) {
                            try {
                                // Update also needs the EFI partition found by the last
                                // partition-table read, because its offset is passed to the
                                // installer; the Boolean argument is passed straight through.
                                if (UsbVentoyDisk.disk.blockDevice != null && UsbVentoyDisk.disk.efiPartition != null) {
                                    VentoyInstaller().updateVentoy(
                                        context,
                                        UsbVentoyDisk.disk.device!!,
                                        UsbVentoyDisk.disk.blockDevice!!,
                                        UsbVentoyDisk.disk.efiPartition!!.offset,
                                        methodCall.arguments as Boolean
                                    )
                                    true
                                } else {
                                    false
                                }
                            } catch (e: Exception) {
                                false
                            }
                        }.let {
                            withContext(Dispatchers.Main) {
                                result.success(it)
                            }
                        }
                    }
                    "pickFile" -> {
                        // Answered later in onActivityResult; request code 100 links the two.
                        pendingResult = result
                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                        intent.type = "*/*"
                        // Any MIME type can be picked.
                        this@MainActivity.startActivityForResult(intent, 100)
                    }
                    "mountExfatFileSystem" -> {
                        withContext(Dispatchers.IO) {
                            // Whatever mount returns is sent back unchanged; an exception here is
                            // not caught.
                            UsbVentoyDisk.disk.mount()
                        }.let {
                            withContext(Dispatchers.Main) {
                                result.success(it)
                            }
                        }
                    }
                    "getVentoyPartitionSize" -> {
                        // Returns the value held by the disk object without reading the disk
                        // again.
                        result.success(UsbVentoyDisk.disk.volumeSize)
                    }
                    "getAvailableSize" -> {
                        result.success(UsbVentoyDisk.disk.availableSpace)
                    }
                    "isVentoyInstalled" -> {
                        result.success(UsbVentoyDisk.disk.hasVentoyVersion())
                    }
                    "copyIso" -> {
                        withContext(Dispatchers.IO) {
                            withContext(Dispatchers.Main) {
                                // Dart gets true before the copy starts; the copy's outcome
                                // arrives later, and only through updateISOProgress calls.
                                result.success(true)
                            }
                            val args = (methodCall.arguments as Map<String, String>)
                            val srcUri = Uri.parse(args["srcUri"]!!)
                            val destPath = args["destPath"]!!

                            try {
                                if (UsbVentoyDisk.disk.blockDevice != null) {
                                    UsbVentoyDisk.disk.copyIsoImage(
                                        context,
                                        srcUri,
                                        destPath,
                                        this@MainActivity::updateISOProgress
                                    )
                                } else {
                                    // Thrown so that the catch below reports the same finished,
                                    // zero-size progress as any other copy failure.
                                    throw Exception("No block device")
                                }
                            } catch (ex: java.lang.Exception) {
                                // Progress values are strings; a failed copy is reported as
                                // finished with progress and totalSize both "0".
                                updateISOProgress(
                                    mapOf(
                                        "destPath" to destPath,
                                        "progress" to "0",
                                        "totalSize" to "0",
                                        "isFinished" to "true"
                                    )
                                )
                            }
                        }
                    }
                    "getDirectoryFiles" -> {
                        withContext(Dispatchers.IO) {
                            // loadDirectory fills disk.files, which the next step sends back on
                            // the main thread.
                            UsbVentoyDisk.disk.loadDirectory(methodCall.arguments as String)
                        }
                        withContext(Dispatchers.Main) {
                            result.success(UsbVentoyDisk.disk.files)
                        }
                    }
                    "getVentoyVersion" -> {
                        result.success(UsbVentoyDisk.disk.getVentoyVersion())
                    }
                    "deleteFile" -> {
                        withContext(Dispatchers.IO) {
                            val args = (methodCall.arguments as Map<String, Any>)
                            val path = args["path"] as String
                            val isDirectory = args["isDirectory"] as Boolean
                            // The return value of tryDelete becomes the result; exceptions are not
                            // caught here.
                            UsbVentoyDisk.disk.tryDelete(
                                path,
                                isDirectory
                            )
                        }.let {
                            withContext(Dispatchers.Main) { result.success(it) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocks the calling thread while it fills usbDevices, selects the first device, and then
     * either requests permission or initialises the device at once. With waitUsb false it polls
     * once, sleeping 200 ms if nothing is found; with true it repeats every 200 ms until a device
     * appears or 600000 ms pass.
     */
    @Throws(InterruptedException::class)
    private fun scanUsb(waitUsb: Boolean) {
        val usbManager = context.getSystemService(USB_SERVICE) as UsbManager
        val nowTs = System.currentTimeMillis()
        // Poll for devices; when waiting, keep polling for up to ten minutes until one shows up
        do {
            usbDevices = Device.getDevices(context)
            if (usbDevices != null) {
                if (usbDevices!!.isEmpty())
                    Thread.sleep(200)
            } else Thread.sleep(200)

            if (!waitUsb)
                break
            if (usbDevices != null && usbDevices!!.isNotEmpty())
                break
        } while (System.currentTimeMillis() < nowTs + 600000)

        // A null list from Device.getDevices throws here, and every caller catches and drops it.
        val devices = usbDevices!!
        val disk = UsbVentoyDisk.disk
        // An empty list clears device, blockDevice and entries, so nothing from an earlier drive
        // is reported.
        if (devices.isEmpty()) {
            disk.device = null
            disk.blockDevice = null
            disk.entries = null
            return
        } else {
            disk.device = devices[0]
        }


        // Without permission, init is left to usbReceiver, which runs when the user answers the
        // dialog.
        if (!usbManager.hasPermission(disk.device!!.usbDevice)) {
            val permissionIntent = PendingIntent.getBroadcast(
                context, 0,
                Intent(usbPermissionAction), 0
            )
            usbManager.requestPermission(disk.device!!.usbDevice, permissionIntent)
            Log.d(TAG, "Requested USB permission - USB-PERMISSION-REQUESTED")
        } else {
            Log.d(TAG, "USB permission already granted - USB-PERMISSION-GRANTED")

            if (UsbVentoyDisk.disk.device != null) {
                try {
                    // An init failure is ignored and the block-device lookup is still tried.
                    UsbVentoyDisk.disk.device!!.init()
                } catch (e: Exception) {
                }

                try {
                    // If indexing the first block device fails, the exception is swallowed and
                    // blockDevice keeps its earlier value.
                    disk.blockDevice = disk.device!!.blockDevices[0]
                    updateUsb()
                } catch (e: Exception) {
                }
            }
            // Sent even when the steps above failed, so Dart re-queries; on success Dart is
            // notified twice.
            updateUsb()
        }
    }

    /**
     * Called from configureFlutterEngine; the receiver is removed again in onDestroy.
     */
    private fun registerUsbReceiver() {
        usbManager = getSystemService(USB_SERVICE) as UsbManager
        permissionIntent = PendingIntent.getBroadcast(
            this, 0,
            Intent(usbPermissionAction), 0
        )
        val filter = IntentFilter()
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction(usbPermissionAction)
        registerReceiver(usbReceiver, filter)
        // Runs before the first scan, so it comes before any readPartitionTable call made through
        // the channel.
        UsbVentoyDisk.disk.registerPartitionTables()
    }

    /**
     * Passed as the progress callback of copyIsoImage, which runs on an IO thread; the hop to Main
     * is needed because Flutter channel calls must be made on the platform thread.
     */
    private fun updateISOProgress(map: Map<String, String>) {
        scope.launch {
            withContext(Dispatchers.Main) {
                val channel =
                    MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger, channelName)
                channel.invokeMethod("updateISOProgress", map)
            }
        }
    }

    /**
     * Carries no data; Dart answers by calling the "updateUsb" method, which reads and returns the
     * disk details.
     */
    fun updateUsb() {
        scope.launch {
            withContext(Dispatchers.Main) {
                val channel =
                    MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger, channelName)
                channel.invokeMethod("updateUsb", null)
            }
        }
    }

    /**
     * Answers the pending pickFile result with an empty srcUri for a cancelled or data-less pick,
     * otherwise with the URI string and the document's name and size.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are ignored and leave pendingResult untouched.
        if (resultCode != Activity.RESULT_OK && requestCode == 100) {
            if (pendingResult != null) {
                pendingResult!!.success(mapOf("srcUri" to ""))
                pendingResult = null
            }
            return
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            if (pendingResult != null) {
                if (data == null || data.data == null) {
                    pendingResult!!.success(mapOf("srcUri" to ""))
                    pendingResult = null
                    return
                }
                if (pendingResult != null) {
                    // The name may be null if the provider supplies none; it is passed on as it
                    // is.
                    val documentFile: DocumentFile? =
                        DocumentFile.fromSingleUri(context, data.data!!)
                    pendingResult!!.success(
                        mapOf(
                            "srcUri" to data.data.toString(),
                            "fileName" to documentFile?.name,
                            "fileSize" to documentFile?.length()
                        )
                    )
                }
                // Cleared so that a later activity result cannot answer the same call twice.
                pendingResult = null
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registerReceiver call in registerUsbReceiver.
        unregisterReceiver(usbReceiver)
    }
}

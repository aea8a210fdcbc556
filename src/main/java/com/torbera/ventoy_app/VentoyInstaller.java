/*
 * Runs the three whole-disk Ventoy operations (clean, install and update) through Manager. Each
 * one builds its Transactor over the device and its entire block device rather than over one
 * partition, and passes the block size along. copyAssets walks an asset path recursively,
 * mirroring directories under the data directory and streaming each leaf file through
 * copyAssetFile. install and update then hand Manager that data directory path with a trailing
 * separator.
 */
package com.torbera.ventoy_app;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.torbera.filesystems.Manager;
import com.torbera.filesystems.Transactor;

import usb.storage.driver.BlockDevice;
import usb.storage.driver.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unpacks the "boot" and "ventoy" assets into the data directory before each Manager call.
 * Failures are logged and passed on to the caller. Clear alone, which needs no assets, goes on when
 * they can't be copied.
 */
public final class VentoyInstaller {
    // copies an asset file or a whole asset directory into the app's data directory
    private void copyAssets(Context context, String assetPath) throws IOException {
        // AssetManager.list returns an empty array for a file, so an empty listing is copied as a
        // single file and a non-empty one is treated as a directory.
        AssetManager assetManager=context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(assetPath);
            if (files.length == 0) {
                copyAssetFile(context,assetPath);
            } else {
                String fullDirectoryPath= (context.getDataDir().getAbsolutePath().endsWith(File.separator) ? context.getDataDir().getAbsolutePath():context.getDataDir().getAbsolutePath()+"/")+assetPath;
                File path = new File(fullDirectoryPath);
                // mkdir creates one level only, which suffices because each parent directory is
                // created before recursing into its children.
                if (!path.exists())
                    path.mkdir();
                for (int i = 0; i < files.length; i++) {
                    copyAssets(context,assetPath + "/" + files[i]);
                }
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
            throw ex;
        }
    }
    /**
     * Writes the asset to the same relative path under the data directory, overwriting any
     * existing file; its parent directory must already exist, which copyAssets ensures.
     */
    private void copyAssetFile(Context context,String fileName) throws IOException {
        AssetManager assetManager=context.getAssets();
        try {
            InputStream in = assetManager.open(fileName);
            String fullFilePath= (context.getDataDir().getAbsolutePath().endsWith(File.separator) ? context.getDataDir().getAbsolutePath():context.getDataDir().getAbsolutePath()+"/")+fileName;
            FileOutputStream out = new FileOutputStream(fullFilePath);
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1 KiB pieces until read returns -1, writing only the bytes actually read
            // each time.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch(Exception ex){
            Log.e("tag", ex.getMessage());
            throw ex;
        }
    }
    public void cleanVentoy(Context context,Device device, BlockDevice blockDevice) throws IOException {
        try {
            copyAssets(context,"boot");
            copyAssets(context,"ventoy");
        } catch (IOException ex) {
        }
        Transactor transactor=new Transactor(device,blockDevice);
            Manager manager =Manager.getInstance();
            try{
                manager.cleanVentoy(transactor,blockDevice.getBlockSize());
            } catch (Exception ex) {
              Log.e("VentoyProcess", "installVentoy: "+ex.getMessage());
              throw ex;
            }

    }
    /**
     * Unlike cleanVentoy, an asset unpacking failure here propagates before any Transactor is
     * built or Manager is called.
     */
    public void installVentoy(Context context,Device device,BlockDevice blockDevice, String label, boolean gpt, boolean secureBoot) throws IOException {
        copyAssets(context,"boot");
        copyAssets(context,"ventoy");
        Transactor transactor=new Transactor(device,blockDevice);
            Manager manager =Manager.getInstance();
            try{
                // Uses the same trailing-separator rule as copyAssets, so this is the directory
                // the assets were just unpacked into.
                String dataDirectory=context.getDataDir().getAbsolutePath().endsWith(File.separator) ? context.getDataDir().getAbsolutePath():context.getDataDir().getAbsolutePath()+"/";
                manager.installVentoy(transactor,dataDirectory,blockDevice.getBlockSize(),label,true,gpt,secureBoot,0);
            } catch (Exception ex) {
                Log.e("VentoyProcess", "installVentoy: "+ex.getMessage());
                throw ex;
            }

    }
    /**
     * dataStart and secureBoot are passed through unchanged; asset unpacking failures abort before
     * Manager is called.
     */
    public void updateVentoy(Context context,Device device,BlockDevice blockDevice,long dataStart,boolean secureBoot) throws IOException {
        copyAssets(context,"boot");
        copyAssets(context,"ventoy");
        Transactor transactor=new Transactor(device,blockDevice);
            Manager manager =Manager.getInstance();
            try{
                manager.updateVentoy(transactor,context.getDataDir().getAbsolutePath().endsWith(File.separator) ? context.getDataDir().getAbsolutePath():context.getDataDir().getAbsolutePath()+"/",blockDevice.getBlockSize(),dataStart,secureBoot);
            } catch (Exception ex) {
                Log.e("VentoyProcess", "installVentoy: "+ex.getMessage());
                throw ex;
            }

    }

}

/*
 * Tracks one USB disk laid out by Ventoy and gives access to its exFAT data partition for listing,
 * deleting and copying ISO images onto it. Callers set the Device and BlockDevice first.
 * readPartitionTable then sorts the table entries by start LBA, taking the lowest as the data
 * partition and the next as the EFI partition. mount then mounts the data partition and reads the
 * version, Secure Boot state and sizes. Every file operation goes through Manager.getInstance()
 * with a Transactor bound to the device and the data partition. The mounted flag, the files map
 * and currentPath are shared state that mount, loadDirectory, deletePath and the reset paths
 * rewrite.
 */
package com.torbera.ventoy_app;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.torbera.filesystems.Manager;
import com.torbera.filesystems.Transactor;
import com.torbera.filesystems.exfat.ExfatNode;
import com.torbera.filesystems.pt.GuidPartitionTable;
import com.torbera.filesystems.pt.MbrPartitionTable;
import com.torbera.filesystems.pt.PartitionTable;

import androidx.documentfile.provider.DocumentFile;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import usb.storage.driver.BlockDevice;
import usb.storage.driver.Device;
import usb.storage.driver.Partition;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VentoyDisk {
    private Device device;
    private BlockDevice blockDevice;
    private Partition partition;
    private Partition efiPartition;
    /**
     * Partition table entries with a non-zero start LBA, sorted by LBA once readPartitionTable has
     * run; null before that or after reset.
     */
    private List<? extends PartitionTable.Entry> entries;
    /**
     * Maps each file name to the JSON of its ExfatNode for the last loaded directory; every load,
     * mount or reset swaps in a new map, so a map obtained earlier from getFiles goes stale rather
     * than changing.
     */
    private Map<String,String> files=new LinkedHashMap<String,String>();
    private String currentPath="/";
    private boolean gpt;
    private boolean secureBoot;
    private String ventoyVersion="";
    /**
     * Gates copyIsoImage and tryDelete; only mount ever sets it to true.
     */
    private boolean mounted;
    private long volumeSize,availableSpace,deviceSize;
    /**
     * Transactor over the data partition, built by readPartitionTable once that partition is
     * known; deletePath deletes through it.
     */
    private Transactor dataTransactor;

    /**
     * Streams the content at srcUri into a new exFAT file at destinationPath, reporting to
     * updateISOProgress with a map of destPath, progress, totalSize and isFinished strings. If a
     * precondition fails (not mounted, no single existing non-empty file, no stream), it returns
     * before creating a file or reporting anything.
     */
    public void copyIsoImage(Context context, Uri srcUri, String destinationPath, Function1<? super Map<String,String>, Unit> updateISOProgress) throws FileNotFoundException {
        if(!mounted)
            return;
        if(DocumentFile.fromSingleUri(context,srcUri)==null)
            return;
        if(!DocumentFile.fromSingleUri(context,srcUri).exists()||DocumentFile.fromSingleUri(context,srcUri).isDirectory())
            return;
        if(DocumentFile.fromSingleUri(context,srcUri).length()==0){
            return;
        }
        Transactor transactor=new Transactor(device,partition);
        InputStream inputStream=context.getContentResolver().openInputStream(srcUri);
        if(inputStream==null){
            return;
        }
        // The provider's length is the expected byte count; the loop stops once byteCount reaches
        // it, whatever the stream still holds.
        long totalByteCount =DocumentFile.fromSingleUri(context,srcUri).length();
        long byteCount=0;
        long progressStep=0;
        // A report goes out only after at least 512 KiB more has been written since the previous
        // one.
        long stepThreshold=1024*512;
        try {
            Manager.getInstance().exfatCreateFile(transactor,destinationPath);
            // copy in chunks of at most 512 KiB, reporting progress after every chunk
            while (totalByteCount-byteCount>0&&mounted){
                byte[] buffer;
                // The last chunk is sized to the remainder, e.g. 1,300,000 bytes gives chunks of
                // 524,288, 524,288 and 251,424.
                if((totalByteCount-byteCount)<512*1024)
                    buffer=new byte[(int)(totalByteCount-byteCount)];
                else
                    buffer=new byte[1024*512];
                // read() may return fewer bytes than requested, so fill the whole chunk
                int filled=0;
                while (filled<buffer.length){
                    int read=inputStream.read(buffer,filled,buffer.length-filled);
                    if(read==-1)
                        break;
                    filled+=read;
                }
                // Each chunk is written at offset byteCount, so chunks land back to back in the
                // file.
                Manager.getInstance().exfatWriteFile(transactor,destinationPath,buffer,buffer.length,byteCount);
                byteCount=byteCount+buffer.length;
                if((byteCount-progressStep)>=stepThreshold){
                    // Percent times 100 is rounded and then divided by 100.0, keeping two
                    // decimals: 1 MiB of 3 MiB gives 3333.33, which rounds to 3333 and is reported
                    // as 33.33.
                    double percentage=((double) byteCount/totalByteCount)*100*100;
                    updateISOProgress.invoke(MapsKt.mapOf(TuplesKt.to("destPath",destinationPath),TuplesKt.to("progress",String.valueOf((Math.round(percentage))/100.0)),TuplesKt.to("totalSize","100.00"),TuplesKt.to("isFinished","false")));
                    progressStep=byteCount;
                }
            }
            // The loop also ends early when mounted becomes false; the file is still flushed and
            // released, and the final report carries isFinished true with the percentage reached.
            Manager.getInstance().exfatFlushFile(transactor,destinationPath);
            Manager.getInstance().exfatReleaseFile(transactor,destinationPath);
            inputStream.close();
            double percentage=((double) byteCount/totalByteCount)*100*100;
            updateISOProgress.invoke(MapsKt.mapOf(TuplesKt.to("destPath",destinationPath),TuplesKt.to("progress",String.valueOf((Math.round(percentage))/100.0)),TuplesKt.to("totalSize","100.00"),TuplesKt.to("isFinished","true")));

        }catch(Exception ex){
            // On failure the file is still released and a final report with isFinished true and
            // the partial percentage goes out, so a receiver tells failure from success only by
            // the progress value.
            Log.e("TAG", "copyISOImage: "+ex.getMessage());
            // Close and flush are best effort; an error in either skips the rest of this block but
            // not the release and report below.
            try {
                inputStream.close();
                Manager.getInstance().exfatFlushFile(transactor,destinationPath);
            }catch(Exception e){
            }
            Manager.getInstance().exfatReleaseFile(transactor,destinationPath);
            double percentage=((double) byteCount/totalByteCount)*100*100;
            updateISOProgress.invoke(MapsKt.mapOf(TuplesKt.to("destPath",destinationPath),TuplesKt.to("progress",String.valueOf((Math.round(percentage))/100.0)),TuplesKt.to("totalSize","100.00"),TuplesKt.to("isFinished","true")));

        }
    }
    /**
     * Removes path and, when its listing has entries, everything below it depth first:
     * subdirectories recurse, files are deleted, then the path itself. Child paths are joined
     * without a doubled slash, so "/" with "a.iso" gives "/a.iso" and "/isos" with "a.iso" gives
     * "/isos/a.iso".
     */
    public void deletePath(String path){
        ExfatNode[] nodes=listFiles(path);
        boolean isDirEmpty=nodes==null||nodes.length == 0;
        if(!isDirEmpty) {
            for (ExfatNode node : nodes) {
                if (node.isDirectory) {
                    deletePath((path.endsWith("/")) ? path +node.name : path +"/"+node.name);
                } else {
                    Manager.getInstance().exfatDelete(getDataTransactor(), (path.endsWith("/")) ? path +node.name : path +"/"+node.name);
                }
            }
            // remount and reload the listing, keeping the current directory
            String prevPath=currentPath;
            // mount resets currentPath to "/" and reloads the root, which is why the previous path
            // is restored and reloaded afterwards.
            mount();
            currentPath=prevPath;
            loadDirectory(prevPath);
        }
        // The path itself is deleted last, once any children are gone; a null or empty listing
        // leads straight here.
        Manager.getInstance().exfatDelete(dataTransactor,path);
    }
    /**
     * Returns false when not mounted or on any exception. recursive selects deletePath, which empties
     * directories first.
     */
    public boolean tryDelete(String path,boolean recursive){
        try {
            if (!mounted)
                return false;
            // Only the non-recursive branch uses this transactor; deletePath works through
            // dataTransactor.
            Transactor transactor = new Transactor(device, partition);
            if (recursive) {
                deletePath(path);
            } else {
                Manager.getInstance().exfatDelete(transactor, path);
            }
            return true;
        }catch (Exception er){
            return false;
        }
    }


    public BlockDevice getBlockDevice() {
        return blockDevice;
    }
    public Map<String,String> getFiles(){
        return files;
    }
    public Device getDevice(){
        return device;
    }

    public long getDeviceSize() {
        return deviceSize;
    }

    /**
     * Null covers both a failed call and a result that is not an ExfatNode array, so callers must
     * treat null as nothing listed.
     */
    public ExfatNode[] listFiles(String path){
        try {
            Transactor transactor = new Transactor(device, partition);
            Object result=Manager.getInstance().exfatListFiles(transactor,path);
            if(result instanceof ExfatNode[])
                return (ExfatNode[])result;
            else
                return null;
        }catch (Exception er){
            return null;
        }
    }
    public Partition getEfiPartition() {
        return efiPartition;
    }

    public long getAvailableSpace() {
        return availableSpace;
    }

    public long getVolumeSize() {
        return volumeSize;
    }

    public Transactor getDataTransactor() {
        return dataTransactor;
    }

    public String getVentoyVersion() {
        return ventoyVersion;
    }

    public boolean isGpt() {
        return gpt;
    }
    public boolean isSecureBoot() {
        return secureBoot;
    }
    /**
     * True only after a mount that read a non-empty version from the EFI partition; failed mounts
     * and resets leave the version empty.
     */
    public boolean hasVentoyVersion(){
        return ventoyVersion.length()>0;
    }

    /**
     * Sets currentPath before listing, so it changes even when the listing fails; files is
     * replaced by a new map that stays empty on any exception or non-array result.
     */
    public void loadDirectory(String path) {
        try {
            currentPath = path;
            Transactor transactor = new Transactor(device, partition);
            ExfatNode[] nodes = null;
            files=new LinkedHashMap<String, String>();
            Object result = Manager.getInstance().exfatListFiles(transactor, path);
            if (result instanceof ExfatNode[])
                nodes = (ExfatNode[]) result;
            if (nodes==null)
                return;
            // file name -> node serialized as JSON
            for (ExfatNode node : nodes){
                // Insertion order follows the listing; a repeated name would overwrite the earlier
                // entry.
                getFiles().put(node.name,new Gson().toJson(node));
            }
        } catch (Exception ex) {
            files= new LinkedHashMap<String, String>();
        }
    }
    /**
     * Mounts the data partition's exFAT volume with the block size of the transactor's block
     * device, where a zero return from exfatMount means success. On success it reads the Ventoy
     * version and Secure Boot flag from the EFI partition and the volume and free sizes from the
     * data partition, then loads the root into files.
     */
    public boolean mount() {
        boolean ok;
        try {
            files= new LinkedHashMap<String, String>();
            currentPath ="/";
            Transactor transactor = new Transactor(device, partition);
            ok = Manager.getInstance().exfatMount(transactor, transactor.getBlockDevice().getBlockSize()) == 0;

            if (ok) {
                Transactor efiTransactor = new Transactor(device, efiPartition);
                ventoyVersion = Manager.getInstance().getVentoyVersion(efiTransactor);
                secureBoot = Manager.getInstance().isSecureBoot(efiTransactor);
                volumeSize = Manager.getInstance().exfatVolumeSize(new Transactor(device, partition));
                availableSpace = Manager.getInstance().exfatAvailableSpace(new Transactor(device, partition));
                loadDirectory("/");
            }
        } catch (Exception ex) {
            ok = false;
        }
        mounted = ok;
        // Any failure, including an exception from the follow-up reads, clears the derived state;
        // gpt is cleared too, so isGpt reports false after a failed mount even though
        // readPartitionTable set it.
        if (!ok) {
            ventoyVersion = "";
            gpt = false;
            secureBoot = false;
            volumeSize = 0;
            availableSpace = 0;
        }
        return ok;
    }

    /**
     * Orders entries by ascending start LBA, which readPartitionTable relies on to pick the data
     * partition before the EFI partition.
     */
    public static class LbaComparator<T extends PartitionTable.Entry> implements Comparator<T> {

        @Override
        public int compare(T p1, T p2) {
            return ComparisonsKt.compareValues(p1.getLba(),p2.getLba());
        }
    }

    /**
     * Clears all disk state except device and blockDevice, then, if a block device is set, records
     * its size and reads its partition table. At least two entries with a non-zero LBA are needed
     * to set partition, efiPartition and dataTransactor; with fewer, they stay null.
     */
    public void readPartitionTable() throws IOException {
        partition=null;
        efiPartition=null;
        entries=null;
        files=new LinkedHashMap<String,String>();
        currentPath="/";
        gpt=false;
        secureBoot=false;
        ventoyVersion="";
        mounted=false;
        volumeSize=0;
        availableSpace=0;
        deviceSize=0;
        dataTransactor=null;
        if(blockDevice==null)
            return;
        deviceSize=blockDevice.getSize();

        PartitionTable partitionTable=PartitionTable.Factory.read(blockDevice);
        Iterable<? extends PartitionTable.Entry> partitionTableEntries = partitionTable.getEntries();
        ArrayList<PartitionTable.Entry> usedEntries=new ArrayList<PartitionTable.Entry>();
        // skip entries that start at LBA 0
        for(PartitionTable.Entry partitionTableEntry:partitionTableEntries) {
            if (partitionTableEntry.getLba() != 0) {
                usedEntries.add(partitionTableEntry);
            }
        }
        entries=usedEntries;
        if(entries!=null&&!entries.isEmpty()){
            entries=CollectionsKt.sortedWith(entries,new LbaComparator());
        }
        // first partition holds the exFAT data, second one the EFI boot files
        if(entries!=null&&!entries.isEmpty()&&entries.size()>=2){
            // Example: entries starting at LBA 2048 and 4096 make the first the data partition and
            // the second the EFI partition, each sized by its own block count.
            partition = new Partition(blockDevice,
                    entries.get(0).getLba(),
                    entries.get(0).getBlocks());
            dataTransactor = new Transactor(device, partition);
            efiPartition = new Partition(blockDevice,
                    entries.get(1).getLba(),
                    entries.get(1).getBlocks());
        }
        // Set from the table type whatever the entry count, so gpt is known even when no
        // partitions were picked.
        gpt=(partitionTable instanceof GuidPartitionTable);

    }
    /**
     * Adds the MBR and GPT table types to the same PartitionTable.Factory that readPartitionTable
     * reads through.
     */
    public void registerPartitionTables(){
        PartitionTable.Factory.register(MbrPartitionTable.Companion);
        PartitionTable.Factory.register(GuidPartitionTable.Companion);

    }

    /**
     * Takes effect on the next readPartitionTable; partitions and transactors already built keep
     * the old block device.
     */
    public void setBlockDevice(BlockDevice blockDevice) {
        this.blockDevice = blockDevice;
    }

    public void setDevice(Device device) {
        this.device = device;
    }
    public List<? extends PartitionTable.Entry> getEntries() {
        return entries;
    }
    public void setEntries(List<? extends PartitionTable.Entry> entries) {
        this.entries = entries;
    }

    /**
     * Unlike readPartitionTable, this also drops device and blockDevice, so setDevice and
     * setBlockDevice are needed again before the next readPartitionTable.
     */
    public void reset(){
        device=null;
        blockDevice=null;
        partition=null;
        efiPartition=null;
        entries=null;
        files= new LinkedHashMap<String, String>();
        currentPath="/";
        gpt=false;
        secureBoot=false;
        ventoyVersion="";
        mounted=false;
        volumeSize=0;
        availableSpace=0;
        deviceSize=0;
        dataTransactor=null;
    }

}

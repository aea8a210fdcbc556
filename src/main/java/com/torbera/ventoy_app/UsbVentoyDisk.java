/*
 * Provides a single shared VentoyDisk instance, created in the static initializer when the class
 * loads.
 */
package com.torbera.ventoy_app;

public final class UsbVentoyDisk extends VentoyDisk {
    public static final UsbVentoyDisk disk;
    private UsbVentoyDisk(){
        super();
    }
    static {
        disk=new UsbVentoyDisk();
        System.out.println("Usb class invoked.");
    }
}

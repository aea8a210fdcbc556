package com.torbera.ventoy_app;

/**
 * One shared instance, created once when the class loads.
 */
public final class UsbVentoyDisk extends VentoyDisk {
    public static final UsbVentoyDisk INSTANCE;
    private UsbVentoyDisk(){
        super();
    }
    static {
        INSTANCE=new UsbVentoyDisk();
        System.out.println("Usb class invoked.");
    }
}

package es.lorlavan.paysys.ConnectionPinPad;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.Utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PinPad conectado por USB (modo host). Usa el primer dispositivo con permiso que tenga una
 * interfaz con endpoints bulk de entrada y salida (el de nombre getName() si está configurado). La
 * conexión en segundo plano, la lectura, el troceo y la confirmación de bloques son los de
 * RedCLSConnectionPinPadWifi; los endpoints se usan a través de un InputStream y un OutputStream.
 */
public class RedCLSConnectionPinPadUsb extends RedCLSConnectionPinPadWifi {

    public static final String TAG = RedCLSConnectionPinPadUsb.class.getName();

    // Espera máxima de cada bulkTransfer; la lectura repite la espera mientras siga conectado
    private static final int READ_TIMEOUT = 1000;
    /**
     * A write that does not finish within 5 s counts as incomplete and fails.
     */
    private static final int WRITE_TIMEOUT = 5000;

    /**
     * Set, together with the interface and endpoints, only when a device has been opened.
     */
    private UsbDevice usbDevice = null;
    // volatile: la cierra closeConnection mientras el hilo lector la usa
    private volatile UsbDeviceConnection usbConnection = null;
    private UsbInterface usbInterface = null;
    private UsbEndpoint endpointIn = null;
    private UsbEndpoint endpointOut = null;
    private RedCLSPinPadInterface pinPadListener;

    public RedCLSConnectionPinPadUsb(RedCLSPinPadInterface listener, RedCLSConfigurationPinPadData configPinPad) {
        super(listener, configPinPad);
        pinPadListener = listener;
    }

    @Override
    protected void openConnection() {
        UsbManager usbManager = (UsbManager) pinPadListener.getContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            // Without a USB service no connection is made, and isDeviceConnected() stays false.
            return;
        }

        String name = getConfigurationPinPad().getName();
        // Devices are tried in the map's iteration order. The first one that opens wins.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Con nombre configurado sólo vale ese dispositivo (nombre de dispositivo o de producto)
            if (name != null && !name.equals(device.getDeviceName()) && !name.equals(device.getProductName())) {
                continue;
            }
            // Sin permiso no se puede abrir el dispositivo; lo concede el usuario al conectarlo
            if (!usbManager.hasPermission(device)) {
                Log.w(TAG, "Sin permiso para el dispositivo USB " + device.getDeviceName());
                continue;
            }
            // A device without a suitable interface, or one that fails to open, is skipped and the
            // next is tried.
            if (openDevice(usbManager, device)) {
                return;
            }
        }
    }

    /**
     * Abre el dispositivo y reclama la primera interfaz con un endpoint bulk de entrada y otro de
     * salida.
     */
    private boolean openDevice(UsbManager usbManager, UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        // Only the first bulk IN and the first bulk OUT endpoint of the interface
                        // are kept.
                        if (in == null) in = endpoint;
                    } else if (out == null) {
                        out = endpoint;
                    }
                }
            }
            if (in == null || out == null) {
                continue;
            }

            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                // Other interfaces of this device are not tried once openDevice fails.
                return false;
            }
            // force = true detaches a kernel driver holding the interface.
            if (!connection.claimInterface(intf, true)) {
                Log.w(TAG, "No se ha podido reclamar la interfaz USB " + i);
                connection.close();
                return false;
            }
            usbDevice = device;
            usbInterface = intf;
            endpointIn = in;
            endpointOut = out;
            setStreams(new UsbInputStream(), new UsbOutputStream());
            // Written last. A thread that reads the volatile as non-null also sees the device,
            // interface, endpoints and streams set above.
            usbConnection = connection;
            return true;
        }
        return false;
    }

    @Override
    public boolean isDeviceConnected() {
        return usbConnection != null;
    }

    @Override
    public boolean isUsbConnected() {
        return isDeviceConnected();
    }

    @Override
    public String nameDeviceConnected() {
        // The product name is preferred; a device without one shows its device name.
        if (isDeviceConnected())
            return usbDevice.getProductName() != null ? usbDevice.getProductName() : usbDevice.getDeviceName();
        return null;

    }

    @Override
    public int closeConnection() {

        UsbDeviceConnection connection = usbConnection;
        // Se anula antes de cerrar para que la lectura en curso termine
        usbConnection = null;
        try {
            if (connection != null) {
                // The interface is released before the connection is closed.
                connection.releaseInterface(usbInterface);
                connection.close();
            }
        } catch (Exception ex) {
            Log.w(this.getClass().getName(), "CloseUsb:" + ex.getLocalizedMessage());
        }
        // Always 0, whether or not anything was open.
        return 0;
    }

    /**
     * Lee del endpoint bulk IN. bulkTransfer devuelve -1 tanto si vence la espera como si falla, así
     * que sólo es un error si no se ha agotado la espera o si la conexión se ha cerrado.
     */
    private class UsbInputStream extends InputStream {

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // Masked to 0–255. A failed read, or a zero-length transfer, gives -1.
            return read(b, 0, 1) == 1 ? (b[0] & 0xFF) : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (true) {
                // Re-read on every pass, so closeConnection ends the loop within one READ_TIMEOUT.
                UsbDeviceConnection connection = usbConnection;
                if (connection == null) {
                    throw new IOException("USB connection closed");
                }
                long start = System.currentTimeMillis();
                int count = connection.bulkTransfer(endpointIn, b, off, len, READ_TIMEOUT);
                if (count >= 0) {
                    return count;
                }
                // A -1 that comes back early is a failure; one that took the full wait is a
                // timeout. For example, -1 after 200 ms throws, while -1 after 1000 ms waits
                // again.
                if (System.currentTimeMillis() - start < READ_TIMEOUT) {
                    throw new IOException("USB bulk IN transfer failed");
                }
            }
        }
    }

    /**
     * Escribe en el endpoint bulk OUT; un envío incompleto es un error.
     */
    private class UsbOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            UsbDeviceConnection connection = usbConnection;
            if (connection == null) {
                throw new IOException("USB connection closed");
            }
            int count = connection.bulkTransfer(endpointOut, b, off, len, WRITE_TIMEOUT);
            // A partial write is an error. For example, 60 of 64 bytes throws.
            if (count != len) {
                throw new IOException("USB bulk OUT transfer failed (" + count + " of " + len + " bytes)");
            }
        }
    }
}

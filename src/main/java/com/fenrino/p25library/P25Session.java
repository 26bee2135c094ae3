/*
 * Keeps one Bluetooth RFCOMM session with a printer and turns the printer's replies into listener
 * callbacks. ConnectToPrinter opens the socket and posts a CONNECTED message one second later. The
 * handler then reports onConnected and starts DataReceiveThread, which cuts the incoming bytes
 * into packets running from 0xC0 to 0xC1 and posts each one back to the handler. The handler
 * unpacks each packet with PocketPos.FrameUnpack, reads its first byte, then clears whichever
 * GlobalVariable job flags are pending and calls their listeners. A connect failure or read error
 * goes through CONNECTED_FAILED to DisconnectFromPrinter, which closes the socket and streams and
 * reports onDisconnected.
 */
package com.fenrino.p25library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenrino.p25library.pockdata.PocketPos;
import com.fenrino.p25library.util.GlobalVariable;
import com.fenrino.p25library.util.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements the communication with the printer via Bluetooth session open/close
 * and Bluetooth communication.
 */
public class P25Session {
    /**
     * The well-known Serial Port Profile UUID, used for the service-record socket that
     * ConnectToPrinter builds and then replaces.
     */
    private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * Created lazily by getInstance; the constructor is private, so all callers share this one
     * session, its socket and its listeners.
     */
    private static P25Session instance = null;

    /**
     * Filled by ConnectToPrinter, where the streams come from the socket once connect() returns,
     * and closed by DisconnectFromPrinter; a later connect reassigns them.
     */
    private BluetoothAdapter btAdapter;
    private BluetoothSocket btSocket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Set only by the handler's CONNECTED case, just before the receive thread starts, and cleared
     * by DisconnectFromPrinter; it therefore turns true about one second after sessionOpened.
     */
    private boolean isReceiving = false;
    /**
     * Set once the socket has connected; it guards sendSocketMsg and makes a repeated
     * ConnectToPrinter return true without reconnecting.
     */
    private boolean sessionOpened = false;

    /**
     * Codes for handler messages: RECEIVED_DATA comes from the receive thread, CONNECTED from
     * ConnectToPrinter, and CONNECTED_FAILED from either.
     */
    private final int RECEIVED_DATA = 1;
    private final int CONNECTED_FAILED = 2;
    private final int CONNECTED = 3;

    private P25Session() {
        // Installs an MsrResponseForwarder built on this session as the MSR listener, so 0x90,
        // 0x48 and MSR failure replies have a receiver from the first connect;
        // setMsrResponseListener can replace it.
        setMsrResponseListener(new MsrResponseForwarder(this));
    }

    /**
     * @return the single instance
     */
    public static P25Session getInstance() {
        // The outer test skips the lock once the instance exists; the inner test stops two threads
        // that both saw null from building two sessions.
        if (instance == null) {
            synchronized (P25Session.class) {
                if (instance == null) {
                    instance = new P25Session();
                }
            }
        }
        return instance;
    }

    /**
     * Reports the receive-loop flag, not the socket state: it is still false inside onConnected,
     * because that callback runs before the CONNECTED case sets isReceiving.
     */
    public boolean isConnected() {
        return isReceiving;
    }

    /**
     * @param btAddress bluetooth hardware MAC address
     * @return whether it's successful
     */
    public boolean ConnectToPrinter(String btAddress) {
        try {
            if (this.sessionOpened) {
                Log.d("P25Library", "P25Session.openSession(..):Session is already opened");
                return true;
            } else {
                // A null address throws here; the catch below then posts CONNECTED_FAILED and
                // returns false.
                btAddress = btAddress.trim();
                boolean isCorrectAddress = BluetoothAdapter.checkBluetoothAddress(btAddress);
                if (!isCorrectAddress) {
                    Log.e("P25Library", "P25Session.openSession(..):Bluetooth address is invalid");
                    // The failure is reported through the handler a second later, and its
                    // CONNECTED_FAILED case also calls DisconnectFromPrinter, so the listener gets
                    // onConnectFailed followed by onDisconnected.
                    handler.sendEmptyMessageDelayed(CONNECTED_FAILED, 1000);
                    return false;
                }
                btAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = btAdapter.getRemoteDevice(btAddress);
                this.btSocket = null;
                // An unpaired device is first asked to bond through the reflected createBond
                // method; if that returns false no socket is made, btSocket stays null, and the
                // null check below reports failure.
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                    boolean returnValue = (Boolean) createBondMethod.invoke(device);
                    if (returnValue) {
                        // The service-record socket is overwritten at once by the one from the
                        // reflected createRfcommSocket on RFCOMM channel 1, so connect() runs on
                        // the channel-1 socket and blocks the calling thread until it succeeds or
                        // throws.
                        this.btSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                        Method method = device.getClass().getMethod("createRfcommSocket", int.class);
                        this.btSocket = (BluetoothSocket) method.invoke(device, 1);
                        this.btSocket.connect();
                    }
                } else {
                    // Same socket setup as the bonding branch, for devices that are already bonded
                    // or are bonding.
                    this.btSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                    Method method = device.getClass().getMethod("createRfcommSocket", int.class);
                    this.btSocket = (BluetoothSocket) method.invoke(device, 1);
                    this.btSocket.connect();
                }

                // btSocket is null here only when createBond returned false; a failed connect()
                // throws instead and ends in the catch.
                if (this.btSocket != null) {
                    this.inputStream = this.btSocket.getInputStream();
                    this.outputStream = this.btSocket.getOutputStream();
                    this.sessionOpened = true;
                    // sessionOpened is set before CONNECTED is posted, so sends work at once, but
                    // replies are read only after the handler starts the receive thread one second
                    // later.
                    handler.sendEmptyMessageDelayed(CONNECTED, 1000);
                    return true;
                } else {
                    handler.sendEmptyMessageDelayed(CONNECTED_FAILED, 1000);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("P25Library", "P25Session.openSession(..):Internal exception");
            // Closes a socket whose connect() or stream lookup threw, before failure is posted.
            if (this.btSocket != null) {
                try {
                    this.btSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            handler.sendEmptyMessageDelayed(CONNECTED_FAILED, 1000);
            return false;
        }
    }

    /**
     * @return whether it's successful
     */
    public boolean DisconnectFromPrinter() {
        // Clearing sessionOpened makes sendSocketMsg refuse writes from here on; the method can
        // also run with nothing open, in which case the null checks skip every close.
        this.sessionOpened = false;
        this.isReceiving = false;
        // A CONNECTED message still waiting out its one-second delay is dropped with the session.
        handler.removeMessages(CONNECTED);

        if (this.btSocket != null) {
            try {
                // Closing the socket makes a read blocked in the receive thread throw. That thread
                // then ends without posting CONNECTED_FAILED, as isReceiving is already false.
                this.btSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Called on every DisconnectFromPrinter call, including the one after a failed connect, so
        // onDisconnected can arrive without any earlier onConnected.
        if (sessionListener != null) {
            sessionListener.onDisconnected();
        }
        return true;
    }

    /**
     * Writes the whole buffer, flushes it and prints a Tracer.dump of it to standard output.
     * Returns false when no session is open or the write throws; a failed write leaves the session
     * open.
     */
    public boolean sendSocketMsg(byte[] dataBuf) {
        if (this.sessionOpened) {
            if (this.btSocket != null && this.outputStream != null) {
                try {
                    this.outputStream.write(dataBuf);
                    this.outputStream.flush();
                    System.out.println("---send message---\n" + Tracer.dump(dataBuf));
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("P25Library", "P25Session:send command internal exception");
                    return false;
                }
            }
            return true;
        } else {
            Log.e("P25Library", "P25Session:session is not opened,please open session first");
            return false;
        }
    }

    /**
     * Receive data from printer.
     */
    class DataReceiveThread extends Thread {
        /**
         * Kept in a field rather than in run(), so a packet split across reads is joined: reads AA
         * C0 01 02 and then 03 C1 BB post one packet, C0 01 02 03 C1, while AA and BB, outside any
         * packet, are dropped.
         */
        List<Byte> tempDataPack = null;

        public void run() {
            // The loop runs until isReceiving is cleared by DisconnectFromPrinter; a read error
            // ends it, and posts CONNECTED_FAILED once unless the disconnect was asked for.
            while (isReceiving) {
                if (inputStream != null) {
                    try {
                        // Takes up to 2048 bytes per read; read() blocks until data arrives, so
                        // isReceiving is checked again only between reads.
                        byte[] temp = new byte[2048];
                        int len = inputStream.read(temp);
                        if (len > 0) {
                            byte[] dataBuf = new byte[len];
                            System.arraycopy(temp, 0, dataBuf, 0, dataBuf.length);

                            for (int i = 0; i < dataBuf.length; i++) {
                                // A 0xC0 starts a new packet and discards any unfinished one, so
                                // C0 01 C0 02 C1 posts only C0 02 C1.
                                if (dataBuf[i] == (byte) 0xc0) {
                                    tempDataPack = new ArrayList<>();
                                }
                                if (tempDataPack != null) {
                                    tempDataPack.add(dataBuf[i]);
                                }
                                // The packet is posted with both markers for FrameUnpack. Several
                                // packets in one read become several RECEIVED_DATA messages, in
                                // stream order.
                                if (dataBuf[i] == (byte) 0xc1 && tempDataPack != null) {
                                    byte[] receivedPack = new byte[tempDataPack.size()];
                                    for (int j = 0; j < tempDataPack.size(); j++) {
                                        receivedPack[j] = tempDataPack.get(j);
                                    }
                                    tempDataPack = null;

                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putByteArray("data", receivedPack);
                                    msg.setData(bundle);
                                    msg.what = RECEIVED_DATA;
                                    // Hands the packet across to the handler's thread; listeners
                                    // are never called from this receive thread.
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (isReceiving) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(CONNECTED_FAILED);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Built with the no-argument constructor while the singleton is constructed, so it uses the
     * Looper of the thread that first calls getInstance. Every listener callback in this class
     * runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RECEIVED_DATA:
                    Bundle bundle = msg.getData();
                    byte[] dataBuf = bundle.getByteArray("data");

                    if (dataBuf != null) {
                        // The whole framed packet goes to PocketPos.FrameUnpack; a null result
                        // drops the message, and the first byte of its result picks the case
                        // below.
                        dataBuf = PocketPos.FrameUnpack(dataBuf, 0, dataBuf.length);
                    }
                    if (dataBuf != null) {
                        // First bytes other than these four are ignored. For 0x03 and 0x15 every
                        // job flag is checked, so with PRINTING and FEED_LINE both set, one reply
                        // ends both jobs; each flag is cleared before its listener runs, so a job
                        // the listener starts keeps its new flag.
                        switch (dataBuf[0]) {
                            case (byte) 0x03:
                                if (GlobalVariable.PRINTING) {
                                    GlobalVariable.PRINTING = false;
                                    if (printingResponseListener != null) {
                                        printingResponseListener.onFinishedResponse();
                                    }
                                }
                                if (GlobalVariable.LINEAR_BARCODE_PRINTING) {
                                    GlobalVariable.LINEAR_BARCODE_PRINTING = false;
                                    if (linearBarcodePrintingResponseListener != null) {
                                        linearBarcodePrintingResponseListener.onFinishedResponse();
                                    }
                                }
                                if (GlobalVariable.PDF47_BARCODE_PRINTING) {
                                    GlobalVariable.PDF47_BARCODE_PRINTING = false;
                                    if (pdf417BarcodePrintingResponseListener != null) {
                                        pdf417BarcodePrintingResponseListener.onFinishedResponse();
                                    }
                                }
                                if (GlobalVariable.FEED_LINE) {
                                    GlobalVariable.FEED_LINE = false;
                                    if (feedLineResponseListener != null) {
                                        feedLineResponseListener.onFinishedResponse();
                                    }
                                }
                                if (GlobalVariable.PRINTING_BMP) {
                                    GlobalVariable.PRINTING_BMP = false;
                                    if (bmpPrintingResponseListener != null) {
                                        bmpPrintingResponseListener.onFinishedResponse();
                                    }
                                }
                                break;
                            case (byte) 0x90:
                                // The MSR listener gets the frame, first byte included, whether or
                                // not the MSR flag is set; the flag is only cleared afterwards.
                                if (msrResponseListener != null) {
                                    msrResponseListener.onEncryptedResponse(dataBuf);
                                }
                                if (GlobalVariable.MSR) {
                                    GlobalVariable.MSR = false;
                                }
                                break;
                            case (byte) 0x48:
                                // As with 0x90, the frame reaches the listener regardless of the
                                // MSR flag.
                                if (msrResponseListener != null) {
                                    msrResponseListener.onFinishedResponse(dataBuf);
                                }
                                if (GlobalVariable.MSR) {
                                    GlobalVariable.MSR = false;
                                }
                                break;
                            case (byte) 0x15:
                                if (GlobalVariable.PRINTING) {
                                    GlobalVariable.PRINTING = false;
                                    if (printingResponseListener != null) {
                                        printingResponseListener.onFailedResponse();
                                    }
                                }
                                if (GlobalVariable.LINEAR_BARCODE_PRINTING) {
                                    GlobalVariable.LINEAR_BARCODE_PRINTING = false;
                                    if (linearBarcodePrintingResponseListener != null) {
                                        linearBarcodePrintingResponseListener.onFailedResponse();
                                    }
                                }
                                if (GlobalVariable.PDF47_BARCODE_PRINTING) {
                                    GlobalVariable.PDF47_BARCODE_PRINTING = false;
                                    if (pdf417BarcodePrintingResponseListener != null) {
                                        pdf417BarcodePrintingResponseListener.onFailedResponse();
                                    }
                                }
                                if (GlobalVariable.FEED_LINE) {
                                    GlobalVariable.FEED_LINE = false;
                                    if (feedLineResponseListener != null) {
                                        feedLineResponseListener.onFailedResponse();
                                    }
                                }
                                if (GlobalVariable.PRINTING_BMP) {
                                    GlobalVariable.PRINTING_BMP = false;
                                    if (bmpPrintingResponseListener != null) {
                                        bmpPrintingResponseListener.onFailedResponse();
                                    }
                                }
                                // Unlike the success replies, an MSR failure is reported only when
                                // the MSR flag was set.
                                if (GlobalVariable.MSR) {
                                    GlobalVariable.MSR = false;
                                    if (msrResponseListener != null) {
                                        msrResponseListener.onFailedResponse();
                                    }
                                }
                                break;
                        }
                    }
                    break;

                case CONNECTED_FAILED:
                    // onConnectFailed runs before the disconnect, so listeners see onConnectFailed
                    // and then onDisconnected, both on the handler's thread.
                    if (sessionListener != null) {
                        sessionListener.onConnectFailed();
                    }
                    DisconnectFromPrinter();
                    break;

                case CONNECTED:
                    if (sessionListener != null) {
                        sessionListener.onConnected();
                    }
                    // isReceiving is set before start(), so the new thread's loop runs instead of
                    // ending at once; each CONNECTED message starts a new thread.
                    isReceiving = true;
                    DataReceiveThread thread = new DataReceiveThread();
                    thread.start();
                    break;
            }
        }
    };

    /**
     * Shape shared by the job listeners: onFinishedResponse on a 0x03 reply and onFailedResponse
     * on a 0x15 reply, called only for jobs whose GlobalVariable flag was set.
     */
    public interface ResponseListener {
        void onFinishedResponse();
        void onFailedResponse();
    }

    /**
     * One listener; each setSessionListener call replaces it, and null silences session events.
     */
    private SessionListener sessionListener;

    public interface SessionListener {
        void onConnected();

        void onDisconnected();

        void onConnectFailed();
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    private PrintingResponseListener printingResponseListener;

    /**
     * The empty sub-interfaces give each job kind its own listener slot; this one answers the
     * PRINTING flag.
     */
    public interface PrintingResponseListener extends ResponseListener {

    }

    public void setPrintingResponseListener(PrintingResponseListener printingResponseListener) {
        this.printingResponseListener = printingResponseListener;
    }

    private LinearBarcodePrintingResponseListener linearBarcodePrintingResponseListener;

    /**
     * Answers the LINEAR_BARCODE_PRINTING flag.
     */
    public interface LinearBarcodePrintingResponseListener extends ResponseListener {

    }

    public void setLinearBarcodePrintingResponseListener(LinearBarcodePrintingResponseListener linearBarcodePrintingResponseListener) {
        this.linearBarcodePrintingResponseListener = linearBarcodePrintingResponseListener;
    }

    private PDF417BarcodePrintingResponseListener pdf417BarcodePrintingResponseListener;

    /**
     * Answers the PDF47_BARCODE_PRINTING flag.
     */
    public interface PDF417BarcodePrintingResponseListener extends ResponseListener {

    }

    public void setPDF417BarcodePrintingResponseListener(PDF417BarcodePrintingResponseListener pdf417BarcodePrintingResponseListener) {
        this.pdf417BarcodePrintingResponseListener = pdf417BarcodePrintingResponseListener;
    }

    private FeedLineResponseListener feedLineResponseListener;

    /**
     * Answers the FEED_LINE flag; its getter lets other code read the current listener back.
     */
    public interface FeedLineResponseListener extends ResponseListener {

    }

    public void setFeedLineResponseListener(FeedLineResponseListener feedLineResponseListener) {
        this.feedLineResponseListener = feedLineResponseListener;
    }

    public FeedLineResponseListener getFeedLineResponseListener() {
        return feedLineResponseListener;
    }

    private BmpPrintingResponseListener bmpPrintingResponseListener;

    /**
     * Answers the PRINTING_BMP flag.
     */
    public interface BmpPrintingResponseListener extends ResponseListener {

    }

    public void setBmpPrintingResponseListener(BmpPrintingResponseListener bmpPrintingResponseListener) {
        this.bmpPrintingResponseListener = bmpPrintingResponseListener;
    }

    /**
     * Package-private. A 0x48 reply goes to onFinishedResponse and a 0x90 reply to
     * onEncryptedResponse, each with the unpacked frame; onFailedResponse is called on a 0x15
     * reply while MSR is pending.
     */
    interface MsrResponseListener {
        void onFinishedResponse(byte[] data);

        void onEncryptedResponse(byte[] data);

        void onFailedResponse();
    }

    private MsrResponseListener msrResponseListener;

    void setMsrResponseListener(MsrResponseListener msrResponseListener) {
        this.msrResponseListener = msrResponseListener;
    }

    /**
     * This class only stores it; other code reads it back through getMagneticCardResponseListener.
     */
    private MagneticCardResponseListener magneticCardResponseListener;

    public interface MagneticCardResponseListener {
        void onReadPlainTextCardRecord(MagneticCardRecord mcr);

        void onReadEncryptedCardRecord(MagneticCardRecord mcr);

        void onReadFailedResponse();
    }

    public void setMagneticCardResponseListener(MagneticCardResponseListener magneticCardResponseListener) {
        this.magneticCardResponseListener = magneticCardResponseListener;
    }

    public MagneticCardResponseListener getMagneticCardResponseListener() {
        return magneticCardResponseListener;
    }
}

/*
 * Walks through one print job from the app's side: pair, register listeners, connect, set the
 * PRINTING flag, send text and wait for the finished reply. The test thread also acts as the
 * printer, reading the command from the socket's output sink and writing a c0 03 c1 pack into its
 * input. Nothing is asserted, and each step prints its result to standard output.
 */
package com.fenrino.p25library;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.fenrino.p25library.util.GlobalVariable;
import com.fenrino.p25library.util.Tracer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Prints one job as an app would, while it plays the printer's end of the link through
 * Robolectric's Bluetooth socket. Run it with: mvn -B test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    private static final String PRINTER = "00:11:22:33:44:55";

    @Test
    public void printOneJob() throws Exception {
        // The printer is already paired with this phone.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(PRINTER)).setBondState(BluetoothDevice.BOND_BONDED);

        P25Session session = P25Session.getInstance();
        session.setSessionListener(new P25Session.SessionListener() {
            public void onConnected() {
                System.out.println("event: connected");
            }

            public void onDisconnected() {
                System.out.println("event: disconnected");
            }

            public void onConnectFailed() {
                System.out.println("event: connect failed");
            }
        });
        session.setPrintingResponseListener(new P25Session.PrintingResponseListener() {
            public void onFinishedResponse() {
                System.out.println("event: printing finished");
            }

            public void onFailedResponse() {
                System.out.println("event: printing failed");
            }
        });

        System.out.println("ConnectToPrinter: " + session.ConnectToPrinter(PRINTER));
        // Lets the one-second delayed connect complete before anything is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        byte[] command = "Hello from P25Session\n".getBytes(StandardCharsets.US_ASCII);
        // The flag is set before sending so that the reply that follows goes to the printing
        // listener.
        GlobalVariable.PRINTING = true;
        System.out.println("sendSocketMsg: " + session.sendSocketMsg(command));

        // The printer's end: read the command, then answer that the job is finished.
        ShadowBluetoothSocket printer = shadowOf(P25SessionTest.socket(session));
        byte[] received = new byte[command.length];
        // Blocks until every byte of the command has arrived.
        new DataInputStream(printer.getOutputStreamSink()).readFully(received);
        System.out.println("printer got: " + Tracer.dump(received));
        // A pack with reply code 0x03 tells the session the job finished.
        printer.getInputStreamFeeder().write(new byte[]{(byte) 0xc0, 0x03, (byte) 0xc1});
        printer.getInputStreamFeeder().flush();

        // Polls for up to about five seconds until the session clears PRINTING, idling the main
        // looper so the finished callback runs and prints.
        for (int i = 0; i < 500 && GlobalVariable.PRINTING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Disconnects so the shared session is not left connected.
        session.DisconnectFromPrinter();
    }
}

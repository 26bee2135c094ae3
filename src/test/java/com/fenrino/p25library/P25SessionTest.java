/*
 * Drives the shared P25Session against Robolectric's shadow Bluetooth, with the test acting as the
 * printer by feeding bytes into the socket's input and reading its output sink. Recorder turns
 * each listener callback into a string in events, and each test compares that list in order.
 * Callbacks run only once the main looper is idled, and replies are parsed on a separate receive
 * thread, so tests poll and idle in loops. Because the session is shared, setUp registers a fresh
 * recorder and tearDown disconnects and clears the job flags.
 */
package com.fenrino.p25library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.fenrino.p25library.util.GlobalVariable;
import com.fenrino.p25library.util.Tracer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class P25SessionTest {
    /**
     * Only BONDED is marked bonded in setUp, so a connect to UNBONDED has to go through bonding.
     */
    private static final String BONDED = "00:11:22:33:44:55";
    private static final String UNBONDED = "00:11:22:33:44:66";

    private final P25Session session = P25Session.getInstance();
    private final List<String> events = new ArrayList<>();

    /** The session's socket, whose shadow plays the printer's end of the link. */
    static BluetoothSocket socket(P25Session session) throws Exception {
        // Reads the private btSocket field by reflection, so renaming that field breaks this
        // helper.
        Field field = P25Session.class.getDeclaredField("btSocket");
        field.setAccessible(true);
        return (BluetoothSocket) field.get(session);
    }

    @Before
    public void setUp() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must report enabled and the device bonded before ConnectToPrinter is called.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(BONDED)).setBondState(BluetoothDevice.BOND_BONDED);
        Recorder recorder = new Recorder();
        session.setSessionListener(recorder);
        session.setPrintingResponseListener(recorder);
        session.setFeedLineResponseListener(recorder);
        session.setMagneticCardResponseListener(recorder);
    }

    @After
    public void tearDown() {
        // Session and flags outlive each test, so they are reset here to keep one test's state out
        // of the next.
        session.DisconnectFromPrinter();
        GlobalVariable.PRINTING = false;
        GlobalVariable.FEED_LINE = false;
        GlobalVariable.MSR = false;
    }

    @Test
    public void connectOpensSessionOneSecondLater() {
        // The padded address is accepted, and the connected state only appears after one second on
        // the main looper.
        assertTrue(session.ConnectToPrinter(" " + BONDED + " "));
        assertFalse(session.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(session.isConnected());
        // A second connect while connected returns true but adds no second connected event.
        assertTrue(session.ConnectToPrinter(BONDED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("connected"), events);
    }

    @Test
    public void connectBondsUnbondedPrinter() {
        // setCreatedBond(true) makes the bond request succeed, so the unbonded device still
        // connects.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(UNBONDED)).setCreatedBond(true);
        assertTrue(session.ConnectToPrinter(UNBONDED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("connected"), events);
    }

    @Test
    public void connectFailsOnceForInvalidAddress() {
        // An invalid address fails at once and reports connectFailed then disconnected exactly
        // once, even after two more seconds.
        assertFalse(session.ConnectToPrinter("not-a-mac"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("connectFailed", "disconnected"), events);
    }

    @Test
    public void refusedBondDoesNotReuseLastSocket() {
        connect();
        session.DisconnectFromPrinter();
        events.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(UNBONDED)).setCreatedBond(false);
        assertFalse(session.ConnectToPrinter(UNBONDED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("connectFailed", "disconnected"), events);
    }

    @Test
    public void sendReachesPrinterWhole() throws Exception {
        // Sending before any connect returns false.
        assertFalse(session.sendSocketMsg(new byte[]{0x1b, 0x40}));
        connect();
        assertTrue(session.sendSocketMsg(new byte[]{0x1b, 0x40, 0x41, 0x0a}));
        byte[] received = new byte[4];
        // readFully blocks until all four bytes reach the printer's end.
        new DataInputStream(shadowOf(socket(session)).getOutputStreamSink()).readFully(received);
        assertEquals("1b 40 41 0a", Tracer.dump(received));
    }

    @Test
    public void repliesReachPendingJobsListenerOnce() throws Exception {
        connect();
        reply(0xc0, 0x03, 0xc1);
        // With no flag set, that reply is handled and calls no listener.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        GlobalVariable.PRINTING = true;
        // The next pack arrives in two writes, the start byte alone and then the rest, so the
        // session must join partial reads.
        reply(0xc0);
        // Waits until the lone c0 has been read from the stream, so the rest comes as a separate
        // read.
        for (int i = 0; i < 500 && socket(session).getInputStream().available() > 0; i++) {
            Thread.sleep(10);
        }
        reply(0x03, 0xc1);
        awaitEvents(1);
        assertEquals(List.of("finished"), events);
        // The finished reply also clears PRINTING, so the second job must set it again.
        assertFalse(GlobalVariable.PRINTING);

        GlobalVariable.PRINTING = true;
        // Reply code 0x15 reports failure, where 0x03 reports success.
        reply(0xc0, 0x15, 0xc1);
        awaitEvents(2);
        assertEquals(List.of("finished", "failed"), events);
    }

    @Test
    public void strayEndByteIsDiscarded() throws Exception {
        connect();
        GlobalVariable.FEED_LINE = true;
        // Bytes before the first c0, including the stray c1, and the trailing 0x33 are dropped;
        // only c0 03 c1 forms a pack, and the link stays up.
        reply(0x11, 0xc1, 0x22, 0xc0, 0x03, 0xc1, 0x33);
        awaitEvents(1);
        assertEquals(List.of("finished"), events);
        assertTrue(session.isConnected());
    }

    @Test
    public void magneticCardRepliesReachCardListener() throws Exception {
        connect();
        // Reply code 0x48 yields a plain-text record and 0x90 an encrypted one, with MSR unset;
        // each record holds only the bytes after the code.
        reply(0xc0, 0x48, 0x25, 0x42, 0x31, 0x3f, 0xc1);
        reply(0xc0, 0x90, 0x01, 0x02, 0x03, 0xc1);
        awaitEvents(2);
        GlobalVariable.MSR = true;
        // With MSR set, 0x15 reports a failed read and clears the flag.
        reply(0xc0, 0x15, 0xc1);
        awaitEvents(3);
        assertEquals(List.of("plain 25 42 31 3f", "encrypted 01 02 03", "readFailed"), events);
        assertFalse(GlobalVariable.MSR);
    }

    @Test
    public void brokenLinkReportsOneFailure() throws Exception {
        connect();
        // The writer thread ends, so every later read of the session's end throws.
        Thread printer = new Thread(() -> {
            try {
                reply(0x00);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        printer.start();
        printer.join();
        // awaitEvents waits for both events, then the sleep and a second idle show that no further
        // failure follows.
        awaitEvents(2);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connectFailed", "disconnected"), events);
        assertFalse(session.isConnected());
    }

    @Test
    public void disconnectAskedForIsNoFailure() throws Exception {
        connect();
        // After disconnecting, the session reports not connected and refuses to send.
        assertTrue(session.DisconnectFromPrinter());
        assertFalse(session.isConnected());
        assertFalse(session.sendSocketMsg(new byte[]{0x0a}));
        // A real socket's close makes the blocked read throw; Robolectric's does not, an interrupt does.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof P25Session.DataReceiveThread) {
                thread.interrupt();
                thread.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A disconnect the app asked for reports only disconnected, with no connectFailed, even
        // after the receive thread ends.
        assertEquals(List.of("disconnected"), events);
    }

    /**
     * Connects to BONDED, lets the delayed connect finish, and clears its event so each test sees
     * only its own.
     */
    private void connect() {
        assertTrue(session.ConnectToPrinter(BONDED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        events.clear();
    }

    /**
     * Takes ints so values above 0x7f need no casts; flush makes the bytes readable by the session
     * at once.
     */
    private void reply(int... values) throws Exception {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        OutputStream feeder = shadowOf(socket(session)).getInputStreamFeeder();
        feeder.write(bytes);
        feeder.flush();
    }

    /**
     * Polls for up to about five seconds, idling the main looper each time so posted callbacks
     * run; on timeout it returns quietly and leaves the assertion to fail.
     */
    private void awaitEvents(int count) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Appends a short tag per callback, with card data as hex, so one list comparison checks both
     * order and content.
     */
    private class Recorder implements P25Session.SessionListener, P25Session.PrintingResponseListener,
            P25Session.FeedLineResponseListener, P25Session.MagneticCardResponseListener {
        public void onConnected() { events.add("connected"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onConnectFailed() { events.add("connectFailed"); }
        public void onFinishedResponse() { events.add("finished"); }
        public void onFailedResponse() { events.add("failed"); }
        public void onReadPlainTextCardRecord(MagneticCardRecord mcr) { events.add("plain " + Tracer.dump(mcr.getData())); }
        public void onReadEncryptedCardRecord(MagneticCardRecord mcr) { events.add("encrypted " + Tracer.dump(mcr.getData())); }
        public void onReadFailedResponse() { events.add("readFailed"); }
    }
}

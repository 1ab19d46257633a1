/*
 * JUnit tests for UxParserThread, which takes byte arrays, decodes them on its own worker thread
 * and reports through a UxParserEvent listener. Each test gets a fresh thread for an SHC_U7D
 * device, registers a RecordingListener and starts it in startThread. stop asks the thread to end
 * and waits up to five seconds. Assertions take event lines from the listener's queue with a
 * five-second wait, because decoding runs on the worker rather than on the test thread.
 */
package com.dalnevel.bluetoothlibrary.common;

import static com.dalnevel.uxprotocol.RecordingListener.hex;
import static com.dalnevel.uxprotocol.RecordingListener.masked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalnevel.uxprotocol.BatteryInfo;
import com.dalnevel.uxprotocol.HeaderPacket;
import com.dalnevel.uxprotocol.RecordingListener;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UxParserThreadTest {

    private final RecordingListener listener = new RecordingListener();
    private final UxParserThread thread = new UxParserThread(BTDataDefine.DeviceType.SHC_U7D);

    @Before
    public void startThread()
    {
        thread.registerParserEventHandler(listener);
        thread.start();
    }

    @After
    public void stop() throws InterruptedException
    {
        thread.stopThread();
        thread.join(5000);
        // A worker still alive after the five-second join fails the test, so a test that leaves it
        // stuck shows up here.
        assertFalse(thread.isAlive());
    }

    @Test
    public void splitArraysDecodeAndBadPairResynchronises() throws InterruptedException
    {
        // Arrays of three bytes split every other pair.
        thread.inputDataArray(hex("33 55 77"));
        // The thread carries the leftover byte of an odd-length array into the next one. The pairs
        // formed are therefore 33 55, 77 85, 2A 25 and 00 0D, one complete battery answer.
        thread.inputDataArray(hex("85 2A 25"));
        thread.inputDataArray(hex("00 0D"));
        assertEquals("header 85", listener.next());
        BatteryInfo battery = listener.headers.poll().getBatteryInfo();
        assertEquals(4.2f, battery.getMaximumVoltage(), 1e-6);
        assertEquals(3.7f, battery.getCurrentVoltage(), 1e-6);

        // This DAQ header sets ECG subtype C0 and key row 0, which the masked frames below rely
        // on.
        thread.inputDataArray(hex("33 55 77 A0 C0 00 00 0D"));
        assertEquals("header A0", listener.next());
        // A stray byte spoils one pair; its second byte starts the next, so the frame decodes.
        thread.inputDataArray(hex("11"));
        // Under row 0, masked gives 01 F5 21 F3. After the stray 11, the pair 11 01 fails, then 01
        // F5 and 21 F3 unmask to 00 85 and 20 83, the two ECG channels.
        thread.inputDataArray(masked(0, 0x00, 0x85, 0x20, 0x83));
        assertEquals("parsing error: 11 01", listener.next());
        assertEquals("ECG [-80]", listener.next());
    }

    @Test
    public void deviceTypeScalesAndDerivesEcg() throws InterruptedException
    {
        byte[] frame = masked(0, 0x00, 0x85, 0x20, 0x83);
        thread.inputDataArray(hex("33 55 77 A0 C0 00 00 0D"));
        thread.inputDataArray(frame);
        assertEquals("header A0", listener.next());
        assertEquals("ECG [-80]", listener.next());

        // Changing the device type alters decoding without a new header. The DAQ mode and key row
        // set at the top of the test still apply to the same frame.
        thread.setDeviceType(BTDataDefine.DeviceType.SHC_U8);
        assertEquals(BTDataDefine.DeviceType.SHC_U8, thread.getDeviceType());
        thread.inputDataArray(frame);
        assertEquals("ECG [-5, -2, 3, 3, -4, 0]", listener.next());

        thread.setDeviceType(BTDataDefine.DeviceType.SHC_U9);
        thread.inputDataArray(frame);
        assertEquals("ECG [-5]", listener.next());
    }

    @Test
    public void stopJustAfterRunningCheckEndsThread() throws Exception
    {
        // The listener holds the worker inside an array until the test owns the thread's lock.
        CountDownLatch parsing = new CountDownLatch(1);
        Semaphore release = new Semaphore(0);
        thread.registerParserEventHandler(new RecordingListener() {
            @Override
            public void onParserHeaderPacket(HeaderPacket header)
            {
                parsing.countDown();
                // acquireUninterruptibly keeps the worker parked, even if it is interrupted, until
                // the test releases it.
                release.acquireUninterruptibly();
            }
        });
        // The private lock field is read by reflection so the test can hold the same monitor the
        // worker waits on.
        Field field = UxParserThread.class.getDeclaredField("lock");
        field.setAccessible(true);
        Object lock = field.get(thread);
        thread.inputDataArray(hex("33 55 77 85 2A 25 00 0D"));
        parsing.await();
        synchronized (lock)
        {
            release.release();
            // The worker has seen running and now waits for the lock.
            while( thread.getState() != Thread.State.BLOCKED )
            {
                Thread.sleep(1);
            }
            // stopThread is called while the worker is still blocked on the lock. Leaving the
            // synchronized block then lets the worker in with the stop already requested.
            thread.stopThread();
        }
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}

/*
 * JUnit tests that drive UxParser directly on the calling thread, so each event is in the
 * RecordingListener by the time putData returns and can be drained at once. Frames are written as
 * hex text or built with masked, then fed two bytes at a time through feed. answer feeds one
 * device reply, checks that it produced exactly one HeaderPacket and returns it. The tests cover
 * header answers, length and terminator limits, DAQ frames by subtype and key row, step counts,
 * refused pairs and reset.
 */
package com.dalnevel.uxprotocol;

import static com.dalnevel.uxprotocol.RecordingListener.hex;
import static com.dalnevel.uxprotocol.RecordingListener.masked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class UxParserTest {

    private final UxParser parser = new UxParser();
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void register()
    {
        parser.registerParserEventHandler(listener);
    }

    /** Hands the bytes over in pairs; true only if every pair was taken. */
    private boolean feed(byte[] bytes)
    {
        boolean ok = true;
        // The loop stops before the last index, so an odd trailing byte is left out. Because of
        // &=, feeding goes on after a refused pair, so later pairs still reach the parser.
        for( int i = 0; i + 1 < bytes.length; i += 2 )
        {
            ok &= parser.putData(bytes[i], bytes[i + 1]);
        }
        return ok;
    }

    private HeaderPacket answer(String bytes)
    {
        feed(hex(bytes));
        // Exactly one header must be queued. Polling it empties the header queue for the next
        // call, but the matching event line stays queued.
        assertEquals(1, listener.headers.size());
        return listener.headers.poll();
    }

    @Test
    public void deviceAnswersArriveAsHeaders()
    {
        // Payload bytes 2A (42) and 25 (37) are expected back as 4.2 V and 3.7 V.
        BatteryInfo battery = answer("33 55 77 85 2A 25 00 0D").getBatteryInfo();
        assertEquals(4.2f, battery.getMaximumVoltage(), 1e-6);
        assertEquals(3.7f, battery.getCurrentVoltage(), 1e-6);

        DeviceInfo version = answer("33 55 77 81 01 02 03 0D").getDeviceInfo();
        assertEquals(Arrays.asList(1, 2, 3),
            Arrays.asList(version.getMajorVersion(), version.getMinorVersion(), version.getBuildVersion()));

        assertEquals(3, answer("33 55 77 94 03 0D").getECGSignalScale());

        TimeInfo date = answer("33 55 77 9E 09 0C 11 0D").getTimeInfo();
        assertEquals(Arrays.asList(2026, 12, 17), Arrays.asList(date.getYear(), date.getMonth(), date.getDay()));
        TimeInfo time = answer("33 55 77 9F 0A 1E 2D 0D").getTimeInfo();
        assertEquals(Arrays.asList(10, 30, 45), Arrays.asList(time.getHour(), time.getMinute(), time.getSecond()));

        // 1A 80 is expected as 26.5, with 1A (26) as the whole part.
        assertEquals(26.5f, answer("33 55 77 A2 1A 80 00 0D").getTemperature(), 1e-6);
        // 0x62 is 98.
        assertEquals(98, answer("33 55 77 A3 00 62 00 0D").getSpO2());

        // Answers with a single 00 payload byte, and DAQ headers with three, still arrive as
        // headers of their own type.
        assertEquals(UxProtocol.RES_DEV_INFO, answer("33 55 77 80 00 0D").getPacketType());
        assertEquals(UxProtocol.RES_DAQ_STOP, answer("33 55 77 FF 00 0D").getPacketType());
        assertEquals(UxProtocol.RES_DAQ, answer("33 55 77 A0 C0 00 00 0D").getPacketType());
        assertEquals(UxProtocol.RES_DAQ_TEST, answer("33 55 77 B0 C0 00 00 0D").getPacketType());
    }

    @Test
    public void syncAndSettingAnswersArriveAsHeaders()
    {
        HeaderPacket syncDate = answer("33 55 77 8E 09 0C 11 0D");
        assertEquals(UxProtocol.RES_SYNC_INFO_DATE, syncDate.getPacketType());
        assertEquals(Arrays.asList(2026, 12, 17), Arrays.asList(syncDate.getTimeInfo().getYear(),
            syncDate.getTimeInfo().getMonth(), syncDate.getTimeInfo().getDay()));
        HeaderPacket syncTime = answer("33 55 77 8F 0A 1E 2D 0D");
        assertEquals(UxProtocol.RES_SYNC_INFO_TIME, syncTime.getPacketType());
        assertEquals(Arrays.asList(10, 30, 45), Arrays.asList(syncTime.getTimeInfo().getHour(),
            syncTime.getTimeInfo().getMinute(), syncTime.getTimeInfo().getSecond()));

        feed(hex("33 55 77 82 01 02 03 04 05 06 00 0D 33 55 77 83 00 0D 33 55 77 84 00 0D 33 55 77 90 00 0D"
            + " 33 55 77 91 00 0D 33 55 77 92 00 0D 33 55 77 93 00 0D"));
        // drain also returns the 8E and 8F lines, because answer removes headers but leaves their
        // event lines queued.
        assertEquals(Arrays.asList("header 8E", "header 8F", "header 82", "header 83", "header 84", "header 90",
            "header 91", "header 92", "header 93"), listener.drain());
    }

    @Test
    public void shortOrUnendedHeadersGiveNoEvent()
    {
        // Firmware needs three payload bytes.
        feed(hex("33 55 77 81 01 0D"));
        // No EOC within 8 bytes: the header is dropped, so the later 0D ends nothing.
        feed(hex("33 55 77 85 2A 25 00 00 01 0D"));
        assertEquals(Collections.emptyList(), listener.drain());

        // A complete answer still decodes after both dropped headers, so neither failure left the
        // parser stuck.
        feed(hex("33 55 77 85 2A 25 00 0D"));
        assertEquals(Arrays.asList("header 85"), listener.drain());
    }

    @Test
    public void daqFramesDecodeBySubType()
    {
        // ECG two channels (U7D reports channel 0 times 16), ACC and GYRO three axes, special packet.
        feed(hex("33 55 77 A0 C0 02 00 0D"));
        // The third header byte picks the key row, so these pairs are masked with row 2. F3 F2
        // comes out as special packet 3 2.
        assertTrue(feed(masked(2, 0x00, 0x85, 0x20, 0x83,
            0x40, 0x81, 0x48, 0x82, 0x57, 0xFF,
            0x60, 0x84, 0x68, 0x85, 0x70, 0x86,
            0xF3, 0xF2)));
        assertEquals(Arrays.asList("header A0", "ECG [-80]", "ACC [1, 2, -1]", "GYRO [4, 5, 6]", "special 3 2"),
            listener.drain());

        // F0 through a DAQ test header: one ECG channel, ACC, GYRO and MAGNETO.
        feed(hex("33 55 77 B0 F0 05 00 0D"));
        // Under F0, the 20, 28 and 30 pairs become MAGNETO, whereas under C0 a 20 pair completed
        // the ECG frame.
        assertTrue(feed(masked(5, 0x00, 0x85,
            0x40, 0x81, 0x48, 0x82, 0x50, 0x83,
            0x60, 0x84, 0x68, 0x85, 0x70, 0x86,
            0x20, 0x87, 0x28, 0x88, 0x30, 0x89)));
        assertEquals(Arrays.asList("header B0", "ECG [-80]", "ACC [1, 2, 3]", "GYRO [4, 5, 6]", "MAGNETO [7, 8, 9]"),
            listener.drain());

        // PPG passes the first of its two values on.
        feed(hex("33 55 77 A0 08 01 00 0D"));
        assertTrue(feed(masked(1, 0x00, 0x85, 0x20, 0x83)));
        // PPG -80 comes from the 00 85 pair, the same value U7D gives for ECG channel 0. The 20 83
        // pair adds no event.
        assertEquals(Arrays.asList("header A0", "PPG -80"), listener.drain());

        // Pet band: TEMP, ACC and ECG one value each, ECG without sign flip or scaling.
        feed(hex("33 55 77 A0 A0 03 00 0D"));
        assertTrue(feed(masked(3, 0x61, 0x80, 0x47, 0xFF, 0x00, 0x85)));
        // The same 00 85 pair gives ECG 5 here, so the -80 seen elsewhere is 5 after a sign flip
        // and a factor of 16.
        assertEquals(Arrays.asList("header A0", "TEMP 512", "ACC [-1]", "ECG [5]"), listener.drain());
    }

    @Test
    public void badPairOrKeyRowFailsAndDropsSamples()
    {
        feed(hex("33 55 77 A0 C0 00 00 0D"));
        assertTrue(feed(masked(0, 0x00, 0x85)));
        // The pair 00 05 is refused.
        assertFalse(feed(masked(0, 0x00, 0x05)));
        // Channel 0 was dropped, so channel 1 alone gives nothing until a whole frame follows.
        assertTrue(feed(masked(0, 0x20, 0x83, 0x00, 0x85, 0x20, 0x83)));
        assertEquals(Arrays.asList("header A0", "ECG [-80]"), listener.drain());

        // Key byte 08 lies past the eight mask rows known to RecordingListener. Every pair that
        // follows, the special packet included, is refused.
        feed(hex("33 55 77 A0 C0 08 00 0D"));
        assertFalse(feed(masked(0, 0x00, 0x85)));
        assertFalse(feed(masked(0, 0xF3, 0xF2)));
        assertEquals(Arrays.asList("header A0"), listener.drain());
    }

    @Test
    public void stepHeadersAndCounts()
    {
        // In real-time mode (01), 0D ends the header, and each following unmasked pair is a 16-bit
        // big-endian count: 01 20 is 288 and 01 90 is 400.
        feed(hex("33 55 77 A1 01 0D 00 2A 01 20 00 C8 01 90"));
        assertEquals(Arrays.asList("header A1", "step 42", "step 288", "step 200", "step 400"), listener.drain());
        assertEquals(UxProtocol.STEP_MODE_RT, listener.headers.poll().getStepHeaderInfo().getStepMode());

        // After mode 02 and start flag 01, the bytes 01 2C give a load size of 300, followed by
        // the last sync date and time.
        StepHeaderInfo start = answer("33 55 77 A1 02 01 01 2C 09 0C 11 0A 1E 2D 00 0D").getStepHeaderInfo();
        assertEquals(UxProtocol.STEP_MODE_ML, start.getStepMode());
        assertEquals(UxProtocol.STEP_MODE_ML_START, start.getStepLoadFlag());
        assertEquals(300, start.getLoadStepSize());
        assertEquals(Arrays.asList(2026, 12, 17, 10, 30, 45), Arrays.asList(start.getLastSyncYear(),
            start.getLastSyncMonth(), start.getLastSyncDay(), start.getLastSyncHour(),
            start.getLastSyncMinute(), start.getLastSyncSecond()));

        // Flag FF marks the finish and carries no load size or sync stamp.
        StepHeaderInfo finish = answer("33 55 77 A1 02 FF 00 0D").getStepHeaderInfo();
        assertEquals(UxProtocol.STEP_MODE_ML, finish.getStepMode());
        assertEquals(UxProtocol.STEP_MODE_ML_FINISH, finish.getStepLoadFlag());
    }

    @Test
    public void resetDropsHalfHeaderAndHalfFrame()
    {
        feed(hex("33 55 77 85"));
        // reset drops the partial header, so the remaining 2A 25 00 0D is not taken as its tail.
        parser.reset();
        feed(hex("2A 25 00 0D"));
        assertEquals(Collections.emptyList(), listener.drain());

        feed(hex("33 55 77 A0 C0 03 00 0D"));
        feed(masked(3, 0x00, 0x85));
        parser.reset();
        // Still DAQ mode, now under key row 0, and the held channel 0 is gone.
        assertTrue(feed(masked(0, 0x20, 0x83)));
        // Channel 1 alone gave nothing. The full row-0 frame that follows yields one ECG event.
        assertTrue(feed(masked(0, 0x00, 0x85, 0x20, 0x83)));
        assertEquals(Arrays.asList("header A0", "ECG [-80]"), listener.drain());
    }
}

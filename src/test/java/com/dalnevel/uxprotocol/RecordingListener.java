package com.dalnevel.uxprotocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test listener: records each event as a line and each header as it came, and builds masked
 * frame pairs from the device's mask rows.
 */
public class RecordingListener implements UxParserEvent {

    private static final int[] MASK_HIGH = {0x01, 0x12, 0x33, 0x42, 0x56, 0x60, 0x74, 0x27};
    private static final int[] MASK_LOW = {0x70, 0x63, 0x5F, 0x41, 0x3C, 0x2D, 0x14, 0x0A};

    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    public final BlockingQueue<HeaderPacket> headers = new LinkedBlockingQueue<>();

    /** Bytes written as hex separated by spaces, e.g. "33 55 77 85". */
    public static byte[] hex(String text)
    {
        String[] parts = text.split(" ");
        byte[] bytes = new byte[parts.length];
        for( int i = 0; i < parts.length; i++ )
        {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /** The pairs as sent under key row key, for the unmasked high and low bytes that alternate. */
    public static byte[] masked(int key, int... unmasked)
    {
        byte[] bytes = new byte[unmasked.length];
        for( int i = 0; i < unmasked.length; i++ )
        {
            bytes[i] = (byte) (unmasked[i] ^ (i % 2 == 0 ? MASK_HIGH[key] : MASK_LOW[key]));
        }
        return bytes;
    }

    /** Takes the recorded lines so far. */
    public List<String> drain()
    {
        List<String> lines = new ArrayList<>();
        events.drainTo(lines);
        return lines;
    }

    /** Waits up to five seconds for the next line. */
    public String next() throws InterruptedException
    {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void onParserHeaderPacket(HeaderPacket header)
    {
        headers.add(header);
        events.add(String.format("header %02X", header.getPacketType()));
    }

    @Override
    public void onParserSpecialPacket(byte type, byte value)
    {
        events.add("special " + type + " " + value);
    }

    @Override
    public void onParserECG(int[] samples)
    {
        events.add("ECG " + Arrays.toString(samples));
    }

    @Override
    public void onParserACC(int[] samples)
    {
        events.add("ACC " + Arrays.toString(samples));
    }

    @Override
    public void onParserGYRO(int[] samples)
    {
        events.add("GYRO " + Arrays.toString(samples));
    }

    @Override
    public void onParserMAGNETO(int[] samples)
    {
        events.add("MAGNETO " + Arrays.toString(samples));
    }

    @Override
    public void onParserTEMP(int temperature)
    {
        events.add("TEMP " + temperature);
    }

    @Override
    public void onParserPPG(int count)
    {
        events.add("PPG " + count);
    }

    @Override
    public void onParserStep(int count)
    {
        events.add("step " + count);
    }

    @Override
    public void onError(String code)
    {
        events.add(code);
    }
}

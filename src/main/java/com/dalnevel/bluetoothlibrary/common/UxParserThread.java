/*
 * Runs a background thread that splits incoming byte arrays into packets and passes each one to a
 * UxParser. Callers start the thread, push chunks through inputDataArray, which queues a copy and
 * wakes the worker through a shared lock, and end it with stopThread. The worker takes one array
 * per pass and fills pairBuffer byte by byte. When the parser rejects a packet, the worker reports
 * it to the registered handler and shifts the buffer by one byte. reset and the parsing loop share
 * the parser's monitor, and setDeviceType maps the enum onto the parser's protocol constants.
 */
package com.dalnevel.bluetoothlibrary.common;

import com.dalnevel.uxprotocol.UxParser;
import com.dalnevel.uxprotocol.UxParserEvent;
import com.dalnevel.uxprotocol.UxProtocol;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class UxParserThread extends Thread {

    private final String tag = UxParserThread.class.getSimpleName();
    private UxParserEvent parserEventHandler = null;

    /**
     * Holds copies of received arrays in arrival order; inputDataArray adds them and run takes
     * them.
     */
    protected Queue<byte[]> dataQueue = new LinkedBlockingQueue<>();
    /**
     * start sets this and stopThread clears it; after it is cleared, the worker finishes its
     * current pass, which may still parse one array, and then exits.
     */
    protected boolean running = false;
    protected BTDataDefine.DeviceType deviceType = BTDataDefine.DeviceType.SHC_U7D;
    protected byte securityCode = 0;
    private Object lock = null;
    private UxParser parser = null;
    /**
     * Fills until it holds BASIC_PKT_SIZE bytes, and putData receives its first two. bufferIndex
     * is the next free slot and carries across arrays, so a packet split between two chunks is
     * still put together.
     */
    private byte[] pairBuffer = null;
    private int bufferIndex = 0;

    public UxParserThread( BTDataDefine.DeviceType deviceType)
    {
        super.setName(UxParserThread.class.getSimpleName());
        lock = new Object();
        parser = new UxParser();
        // The parser must already exist here, because setDeviceType passes the mapped type on to
        // it.
        setDeviceType(deviceType);
        pairBuffer = new byte[UxProtocol.BASIC_PKT_SIZE];
    }

    @Override
    public void run()
    {
        byte[] data = null;

        while (running)
        {
            // The running and emptiness checks and the wait share the monitor that inputDataArray
            // and stopThread notify under, so a notify cannot slip in between them and be lost.
            synchronized (lock)
            {
                // The running check avoids waiting after stopThread has already notified. The
                // emptiness check skips the wait when arrays are already queued.
                if( running && dataQueue.isEmpty() )
                {
                    try
                    {
                        lock.wait();
                    }
                    catch (InterruptedException ex)
                    {
                        // An interrupt is only printed; the pass continues, poll may return null,
                        // and the loop checks running again.
                        ex.printStackTrace();
                    }
                }
            }

            synchronized (dataQueue)
            {
                // poll returns null when the worker was woken with nothing queued, for example by
                // stopThread; the null check below handles that.
                data = dataQueue.poll();
            }

            // reset takes the parser's monitor too, so it never lands inside an array.
            synchronized (parser)
            {
                if( data != null )
                {
                    for(byte value : data)
                    {
                        pairBuffer[bufferIndex] = value;
                        bufferIndex++;

                        // For a two-byte packet size: if bytes A B C arrive with bufferIndex 0, A
                        // and B go to the parser, and C waits in slot 0 with bufferIndex 1 until
                        // the next array supplies its partner.
                        if( bufferIndex == UxProtocol.BASIC_PKT_SIZE )
                        {
                            bufferIndex = 0;
                            if( !parser.putData( pairBuffer[0], pairBuffer[1]) ) {
                                if( parserEventHandler != null ) {
                                    parserEventHandler.onError( String.format("parsing error: %02X %02X", pairBuffer[0], pairBuffer[1]) );
                                }
                                // Resynchronise: the second byte becomes the first of the next pair
                                pairBuffer[0] = pairBuffer[1];
                                // Example: if pair X Y is rejected, the buffer becomes Y with
                                // index 1, so the next byte Z forms the pair Y Z.
                                bufferIndex = 1;


                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public synchronized void start()
    {
        // running must be true before the thread starts, or the loop's first check would end the
        // thread at once.
        running = true;
        super.start();
    }

    public void stopThread()
    {
        synchronized (lock)
        {
            this.running = false;
            // This notify wakes a worker blocked in wait, so it can see running as false.
            lock.notify();
        }
    }

    public void registerParserEventHandler(UxParserEvent parserEventHandler)
    {
        // Kept here so run can report rejected packets, and also handed to the parser for its own
        // events.
        this.parserEventHandler = parserEventHandler;
        parser.registerParserEventHandler(parserEventHandler);
    }

    public void inputDataArray( byte[] dataArray )
    {
        synchronized (lock)
        {
            // The queue gets a copy, so later changes to the caller's array do not affect queued
            // data; a null array throws here.
            dataQueue.offer( Arrays.copyOf(dataArray, dataArray.length) );
            lock.notify();
        }
    }

    /**
     * Waits for the array being parsed, then drops any half-received pair along with the
     * parser's own state.
     */
    public void reset() {
        synchronized (parser) {
            Arrays.fill(pairBuffer, (byte)0);
            bufferIndex = 0;
            parser.reset();
        }
    }

    public void setDeviceType( BTDataDefine.DeviceType deviceType )
    {
        this.deviceType = deviceType;

        // Constants without a case, such as SHC_M1R or SHC_U6, leave the parser's type unchanged,
        // even though the deviceType field now records the new value.
        switch (this.deviceType)
        {
            case SHC_U4:
                parser.setDeviceType(UxProtocol.SHC_U4);
                break;
            case SHC_U7B:
                parser.setDeviceType(UxProtocol.SHC_U7B);
                break;
            case SHC_U7D:
                parser.setDeviceType(UxProtocol.SHC_U7D);
                break;
            case SHC_U8:
                parser.setDeviceType(UxProtocol.SHC_U8);
                break;
            case SHC_U9:
                parser.setDeviceType(UxProtocol.SHC_U9);
                break;
            case SHC_P1:
                parser.setDeviceType(UxProtocol.SHC_P1);
                break;
            case SHC_U8A:
                parser.setDeviceType(UxProtocol.SHC_U8A);
                break;
            case SHC_U9A:
                parser.setDeviceType(UxProtocol.SHC_U9A);
                break;
            case SHC_PET_BAND:
                parser.setDeviceType(UxProtocol.SHC_PET_BAND);
                break;
            case SHC_PPG:
                parser.setDeviceType(UxProtocol.SHC_PPG);
                break;
        }
    }

    public BTDataDefine.DeviceType getDeviceType()
    {
        return deviceType;
    }

    public byte getSecurityCode()
    {
        // Returns 0 unless a subclass sets the protected field, since nothing in this class
        // assigns it.
        return securityCode;
    }
}

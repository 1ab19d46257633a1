/*
 * Command-line decoder that reads hex text from standard input, runs it through a UxParser and
 * prints what the parser reports. main builds one parser, may set its device type from the first
 * argument and registers a DecodeHex instance as its event handler. It then feeds the tokens in
 * pairs through putData. The parser calls back into the on* methods, and each of them prints one
 * line. Pairs the parser refuses are reported by main itself, while onError prints whatever text
 * the parser hands over.
 */
import com.dalnevel.uxprotocol.HeaderPacket;
import com.dalnevel.uxprotocol.StepHeaderInfo;
import com.dalnevel.uxprotocol.TimeInfo;
import com.dalnevel.uxprotocol.UxParser;
import com.dalnevel.uxprotocol.UxParserEvent;
import com.dalnevel.uxprotocol.UxProtocol;

import java.util.Arrays;
import java.util.Scanner;

/**
 * Reads hex bytes from standard input, hands them to a UxParser two at a time and prints one line
 * per event. An optional first argument is the device code (UxProtocol.SHC_*).
 */
public class DecodeHex implements UxParserEvent {

    public static void main(String[] args)
    {
        UxParser parser = new UxParser();
        if( args.length > 0 )
        {
            // Byte.parseByte reads the argument as signed decimal, so a code must lie in
            // -128..127. A bad argument throws NumberFormatException before any input is read.
            parser.setDeviceType(Byte.parseByte(args[0]));
        }
        parser.registerParserEventHandler(new DecodeHex());

        // Tokens are split on any whitespace, so the hex may span lines. Each token is parsed base
        // 16 and narrowed to a byte, so "FF" becomes -1. A token that is not hex throws and ends
        // the program.
        Scanner in = new Scanner(System.in);
        while( in.hasNext() )
        {
            byte high = (byte) Integer.parseInt(in.next(), 16);
            // With an odd token count, the last high byte has no partner and is dropped instead of
            // being passed on.
            if( !in.hasNext() )
            {
                break;
            }
            byte low = (byte) Integer.parseInt(in.next(), 16);
            if( !parser.putData(high, low) )
            {
                // %02X on a Byte prints its unsigned value, so a byte of -123 shows as 85, not as
                // a sign-extended int.
                System.out.println(String.format("parsing error: %02X %02X", high, low));
            }
        }
    }

    @Override
    public void onParserHeaderPacket(HeaderPacket header)
    {
        byte type = header.getPacketType();
        StringBuilder line = new StringBuilder(String.format("header %02X", type));
        // Sub-objects are null unless the answer carries them.
        if( header.getBatteryInfo() != null )
        {
            line.append(" battery max ").append(header.getBatteryInfo().getMaximumVoltage())
                .append(" V, current ").append(header.getBatteryInfo().getCurrentVoltage()).append(" V");
        }
        if( header.getDeviceInfo() != null )
        {
            line.append(" version ").append(header.getDeviceInfo().getMajorVersion()).append('.')
                .append(header.getDeviceInfo().getMinorVersion()).append('.')
                .append(header.getDeviceInfo().getBuildVersion());
        }
        TimeInfo time = header.getTimeInfo();
        if( time != null )
        {
            // Date and time answers share TimeInfo. Only the date-set and sync-date types print
            // year, month and day; every other type carrying TimeInfo prints hour, minute and
            // second.
            if( type == UxProtocol.RES_DATE_SET || type == UxProtocol.RES_SYNC_INFO_DATE )
            {
                line.append(String.format(" date %04d-%02d-%02d", time.getYear(), time.getMonth(), time.getDay()));
            }
            else
            {
                line.append(String.format(" time %02d:%02d:%02d", time.getHour(), time.getMinute(), time.getSecond()));
            }
        }
        StepHeaderInfo step = header.getStepHeaderInfo();
        if( step != null )
        {
            line.append(" step mode ").append(step.getStepMode())
                .append(String.format(" flag %02X", step.getStepLoadFlag()));
            // Load size and last-sync stamp are printed only for the start flag. Any other flag
            // gets just mode and flag.
            if( step.getStepLoadFlag() == UxProtocol.STEP_MODE_ML_START )
            {
                line.append(" load size ").append(step.getLoadStepSize())
                    .append(String.format(" last sync %04d-%02d-%02d %02d:%02d:%02d",
                        step.getLastSyncYear(), step.getLastSyncMonth(), step.getLastSyncDay(),
                        step.getLastSyncHour(), step.getLastSyncMinute(), step.getLastSyncSecond()));
            }
        }
        // Scale, temperature and SpO2 have no null check, so the packet type alone decides which
        // of them is printed.
        if( type == UxProtocol.RES_SCALE_SET )
        {
            line.append(" scale ").append(header.getECGSignalScale());
        }
        else if( type == UxProtocol.RES_DAQ_TEMP )
        {
            line.append(" temperature ").append(header.getTemperature());
        }
        else if( type == UxProtocol.RES_DAQ_SPO2 )
        {
            line.append(" SpO2 ").append(header.getSpO2());
        }
        System.out.println(line);
    }

    @Override
    public void onParserSpecialPacket(byte type, byte value)
    {
        // type and value are signed bytes joined as decimal, so a byte above 7F prints as
        // negative.
        System.out.println("special " + type + " " + value);
    }

    @Override
    public void onParserECG(int[] samples)
    {
        System.out.println("ECG " + Arrays.toString(samples));
    }

    @Override
    public void onParserACC(int[] samples)
    {
        System.out.println("ACC " + Arrays.toString(samples));
    }

    @Override
    public void onParserGYRO(int[] samples)
    {
        System.out.println("GYRO " + Arrays.toString(samples));
    }

    @Override
    public void onParserMAGNETO(int[] samples)
    {
        System.out.println("MAGNETO " + Arrays.toString(samples));
    }

    @Override
    public void onParserTEMP(int temperature)
    {
        System.out.println("TEMP " + temperature);
    }

    @Override
    public void onParserPPG(int count)
    {
        System.out.println("PPG " + count);
    }

    @Override
    public void onParserStep(int count)
    {
        System.out.println("step " + count);
    }

    @Override
    public void onError(String code)
    {
        // The code text is printed unchanged, with no prefix, unlike the other event lines.
        System.out.println(code);
    }
}

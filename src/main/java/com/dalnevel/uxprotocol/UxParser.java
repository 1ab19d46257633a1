/*
 * Turns a stream of byte pairs from a sensor device into listener callbacks. putData takes one
 * header/data pair per call. A STX1/STX2 pair opens a packet, and the following pairs are buffered
 * until a data byte equals EOC. dispatchHeader then decodes the answer type at buffer index 3 into
 * a HeaderPacket. Pairs outside a packet are read as samples or step counts, depending on
 * packetType, which only DAQ, DAQ test and step answers set. DAQ samples are unmasked with the key
 * row and sub-type from the last DAQ header, collected per channel in pending bit masks, and
 * delivered once a set is complete. All state sits in unsynchronized instance fields, so one
 * parser serves one stream.
 */
package com.dalnevel.uxprotocol;

import java.util.ArrayList;
import java.util.Arrays;

public class UxParser {
	
	/**
	 * parseFrame XORs row keyIndex of MASK_HIGH into the high byte of each DAQ pair and the same
	 * row of MASK_LOW into the low byte; it accepts keyIndex only when it fits both tables.
	 */
	private final byte MASK_HIGH[] = {
			(byte)0x01, (byte)0x12, (byte)0x33, (byte)0x42, (byte)0x56, (byte)0x60, (byte)0x74, (byte)0x27
	};
	private final byte MASK_LOW[] = {
			(byte)0x70, (byte)0x63, (byte)0x5F, (byte)0x41, (byte)0x3C, (byte)0x2D, (byte)0x14, (byte)0x0A
	};
	
	/**
	 * Collection states: NONE until the answer type is known, then SHORT or LONG, which cap the
	 * buffer at 8 or 16 bytes.
	 */
	private final int STATE_NONE = 0;
	private final int STATE_SHORT = 1;
	private final int STATE_LONG = 2;
	
	/**
	 * Receives every decoded result. Each callback is guarded by a null check, so with no listener
	 * input is still parsed and state still advances.
	 */
	private UxParserEvent listener = null;
	
	/**
	 * receiving stays true from a STX pair until EOC or the length cap. Meanwhile buffer holds
	 * every pair of the packet, header byte first, so the answer type sits at index 3 and payload
	 * starts at index 4.
	 */
	private int state = STATE_NONE;
	private ArrayList<Byte> buffer = new ArrayList<Byte>();
	private boolean receiving = false;
	
	/**
	 * Set from byte 5 of a DAQ or DAQ test header. Because it is a signed byte, values of 0x80 and
	 * up are negative, and any out-of-range value makes parseFrame reject every pair.
	 */
	private byte keyIndex = 0;
	
	/**
	 * Each pending mask has one bit per channel already seen in the current set. The matching
	 * array keeps those values until the set is emitted, or until reset or a rejected pair clears
	 * them.
	 */
	private byte samplePendingMask = 0;
	private int samples[] = new int[2];
	private byte accPendingMask = 0;
	private int accSamples[] = new int[3];
	private byte gyroPendingMask = 0;
	private int gyroSamples[] = new int[3];
	private byte magnetoPendingMask = 0;
	private int magnetoSamples[] = new int[3];
	
	/**
	 * Defaults to SHC_U7D. setDeviceType also sets ecgOnly, which decides whether a two-channel
	 * ECG frame is reported as one value or as six derived values.
	 */
	private byte deviceType = UxProtocol.SHC_U7D;
	private boolean ecgOnly = true;
	
	/**
	 * packetType decides how putData treats pairs outside a packet. subType, written by DAQ, DAQ
	 * test and step headers, picks the frame decoder. reset clears neither.
	 */
	private byte packetType = 0;
	private byte subType = 0;
	
	public UxParser() {
	}
	
	/**
	 * Drops any partial packet and pending samples and sets keyIndex back to 0. packetType,
	 * subType, device type and listener are kept, so later non-packet pairs are still routed by
	 * the last header.
	 */
	public void reset() {
		state = STATE_NONE;
		buffer.clear();
		receiving = false;
		keyIndex = 0;
		samplePendingMask = 0;
		Arrays.fill(samples, 0);
		accPendingMask = 0;
		Arrays.fill(accSamples, 0);
		gyroPendingMask = 0;
		Arrays.fill(gyroSamples, 0);
		magnetoPendingMask = 0;
		Arrays.fill(magnetoSamples, 0);
	}
	
	/**
	 * Returns false only when a DAQ pair fails to decode; packet bytes, step counts and ignored
	 * pairs all return true.
	 */
	public boolean putData(byte header, byte data) {
		boolean ret = true;
		
		if(receiving) {
			// EOC is checked only in the data byte. Decoding starts from the buffer at this point,
			// so a payload data byte equal to EOC ends the packet there.
			if(data == UxProtocol.EOC) {
				buffer.add(header);
				buffer.add(data);
				state = STATE_NONE;
				receiving = false;
				dispatchHeader();
			} else {
				buffer.add(header);
				buffer.add(data);
				// Once the type is known the buffer is capped. A packet still open when it reaches
				// 8 (short) or 16 (long) bytes is dropped without dispatch, and the pairs after it
				// are read as stream data.
				switch(state) {
				case STATE_NONE:
					// On its first run the buffer holds 4 bytes, so index 3 is the type. An
					// unknown type leaves state NONE, so each later pair rereads the same byte and
					// the packet stays open, with no cap, until EOC.
					classifyPacket();
					break;
				case STATE_SHORT:
					// Example for a short answer: the STX pair, type pair, one payload pair and
					// the EOC pair make 8 bytes. Short payloads therefore span indices 4 to 6,
					// where index 6 is the EOC pair's header byte.
					if(buffer.size() >= 8) {
						state = STATE_NONE;
						receiving = false;
					}
					break;
				case STATE_LONG:
					// Long answers can reach 16 bytes, so their payload spans indices 4 to 14,
					// enough for the 14-byte step start header.
					if(buffer.size() >= 16) {
						state = STATE_NONE;
						receiving = false;
					}
					break;
				}
			}
		} else {
			// A STX1/STX2 pair starts a packet even in the middle of a stream, so a sample pair
			// with these raw bytes is also taken as a packet start.
			if(header == UxProtocol.STX1 && data == UxProtocol.STX2) {
				receiving = true;
				state = STATE_NONE;
				buffer.clear();
				buffer.add(header);
				buffer.add(data);
			} else if(packetType == UxProtocol.RES_DAQ) {
				ret = parseFrame(header, data);
			} else if(packetType == UxProtocol.RES_DAQ_STEP) {
				ret = dispatchStep(header, data);
			}
		}
		
		return ret;
	}
	
	private boolean dispatchStep(byte high, byte low) {
		// Unsigned high byte times 256 plus unsigned low byte, e.g. 0x01, 0x20 gives 288.
		int step = (high & 0xFF)*256 + (low & 0xFF);
		if(listener != null) {
			listener.onParserStep(step);
		}
		return true;
	}
	
	// Each sample pair is XOR-scrambled with the mask row selected by the DAQ header.
	private boolean parseFrame(byte high, byte low) {
		boolean ret = true;
		byte highDec = 0;
		byte lowDec = 0;
		
		// A negative keyIndex and one past either table end both leave validKey false.
		boolean validKey = keyIndex >= 0 && keyIndex < MASK_HIGH.length && keyIndex < MASK_LOW.length;
		if(validKey) {
			highDec = (byte)(high ^ MASK_HIGH[keyIndex]);
			lowDec = (byte)(low ^ MASK_LOW[keyIndex]);
		}
		
		// A sample has bit 7 clear in the unmasked high byte and bit 7 set in the low byte; the
		// decoders drop that marker bit with their 0x7F masks. Any sub-type other than pet band,
		// PPG or the full set goes to the ECG/ACC/GYRO decoder.
		if(validKey && (highDec & 0x80) == 0 && (lowDec & 0x80) == 0x80) {
			if(subType == UxProtocol.DAQ_PET_BAND){
				parseSingleSample(highDec, lowDec);
			} else if (subType == UxProtocol.DAQ_PPG_SET) {
				parsePpgFrame(highDec,lowDec);
			} else if (subType == UxProtocol.DAQ_ECG_ACC_GYRO_MAGNETO_SET) {
				parseFullFrame(highDec, lowDec);
			} else {
				parseEcgAccGyroFrame(highDec, lowDec);
			}
		} else if(validKey && (highDec & 0xF0) == 0xF0 && (lowDec & 0xF0) == 0xF0) {
			dispatchSpecialPacket(highDec, lowDec);
		} else {
			// Any other pair breaks the stream. All half-filled sets are discarded, so no set is
			// completed across a bad pair.
			ret = false;
			samplePendingMask = 0;
			Arrays.fill(samples, 0);
			accPendingMask = 0;
			Arrays.fill(accSamples, 0);
			gyroPendingMask = 0;
			Arrays.fill(gyroSamples, 0);
			magnetoPendingMask = 0;
			Arrays.fill(magnetoSamples, 0);
		}
		return ret;
	}
	
	private void dispatchSpecialPacket(byte high, byte low) {
		if(listener != null) {
			byte type = (byte)(high & 0x0F);
			byte value = (byte)(low & 0x0F);
			listener.onParserSpecialPacket(type, value);
		} 
	}

	private void parseFullFrame(byte high, byte low) {
		// Bits 6-5 of the unmasked high byte give the sensor: 0x60 gyro, 0x40 accelerometer, 0x20
		// magnetometer, 0x00 ECG. Bits 4-3 give the axis, and axis 3 is ignored. ECG has only one
		// channel here, so it is stored and emitted in the same call.
		byte type = (byte)(high & 0x60);
		byte channel = (byte)((high & 0x18) >> 3);
		
		if(type == 0x60) {
			switch(channel) {
			case 0:
				gyroPendingMask |= 0x1;
				gyroSamples[0] = decodeAccValue(high, low);
				break;
			case 1:
				gyroPendingMask |= 0x2;
				gyroSamples[1] = decodeAccValue(high, low);
				break;
			case 2:
				gyroPendingMask |= 0x4;
				gyroSamples[2] = decodeAccValue(high, low);
				break;
			}
		} else if(type == 0x40) {
			switch(channel) {
			case 0:
				accPendingMask |= 0x1;
				accSamples[0] = decodeAccValue(high, low);
				break;
			case 1:
				accPendingMask |= 0x2;
				accSamples[1] = decodeAccValue(high, low);
				break;
			case 2:
				accPendingMask |= 0x4;
				accSamples[2] = decodeAccValue(high, low);
				break;
			}
		} else if(type == 0x20) {
			switch(channel) {
			case 0:
				magnetoPendingMask |= 0x1;
				magnetoSamples[0] = decodeAccValue(high, low);
				break;
			case 1:
				magnetoPendingMask |= 0x2;
				magnetoSamples[1] = decodeAccValue(high, low);
				break;
			case 2:
				magnetoPendingMask |= 0x4;
				magnetoSamples[2] = decodeAccValue(high, low);
				break;
			}
		} else {
			if(samplePendingMask == 0) {
				samplePendingMask |= 0x1;
				samples[0] = decodeEcgValue(high, low);
			}
		}
		// A set is emitted once all its bits are in. Arrays are cloned so later pairs do not
		// overwrite the listener's copy. A repeated axis before completion just replaces the
		// stored value.
		if(samplePendingMask == 0x1) {
			samplePendingMask = 0;
			if(listener != null) {
				listener.onParserECG(new int[]{samples[0]});
			}
		}
		if(accPendingMask == 0x7) {
			accPendingMask = 0;
			if(listener != null) {
				listener.onParserACC(accSamples.clone());
			}
		}
		if(gyroPendingMask == 0x7) {
			gyroPendingMask = 0;
			if(listener != null) {
				listener.onParserGYRO(gyroSamples.clone());
			}
		}
		if(magnetoPendingMask == 0x7) {
			magnetoPendingMask = 0;
			if(listener != null) {
				listener.onParserMAGNETO(magnetoSamples.clone());
			}
		}
		
	}
	
	private void parsePpgFrame(byte high, byte low) {
		// The two channels must arrive in order. Type 0x20 is taken only after a first-channel
		// value, and a repeated first-channel value is dropped until the pair completes.
		byte type = (byte)(high & 0x60);
		
		if(type == 0x20) {			
			if(samplePendingMask == 0x1) {
				samplePendingMask |= 0x2;
				samples[1] = decodeEcgValue(high, low);
			}
		} else {			
			if(samplePendingMask == 0) {
				samplePendingMask |= 0x1;
				samples[0] = decodeEcgValue(high, low);
			}
		}
		// Only samples[0] is reported; the second channel only completes the pair.
		if(samplePendingMask == 0x3) {
			samplePendingMask = 0;
			if(listener != null) {
				listener.onParserPPG(samples[0]);
			}
		}
	}
	
	
	private void parseEcgAccGyroFrame(byte high, byte low) {
		// Same layout as the full frame, but with two ECG channels (0x00 first, 0x20 second, in
		// that order) and no magnetometer.
		byte type = (byte)(high & 0x60);
		byte channel = (byte)((high & 0x18) >> 3);
		
		if(type == 0x60) {
			switch(channel) {
			case 0:
				gyroPendingMask |= 0x1;
				gyroSamples[0] = decodeAccValue(high, low);
				break;
			case 1:
				gyroPendingMask |= 0x2;
				gyroSamples[1] = decodeAccValue(high, low);
				break;
			case 2:
				gyroPendingMask |= 0x4;
				gyroSamples[2] = decodeAccValue(high, low);
				break;
			}
		} else if(type == 0x40) {
			switch(channel) {
			case 0:
				accPendingMask |= 0x1;
				accSamples[0] = decodeAccValue(high, low);
				break;
			case 1:
				accPendingMask |= 0x2;
				accSamples[1] = decodeAccValue(high, low);
				break;
			case 2:
				accPendingMask |= 0x4;
				accSamples[2] = decodeAccValue(high, low);
				break;
			}
		} else if(type == 0x20) {
			if(samplePendingMask == 0x1) {
				samplePendingMask |= 0x2;
				samples[1] = decodeEcgValue(high, low);
			}
		} else {
			if(samplePendingMask == 0) {
				samplePendingMask |= 0x1;
				samples[0] = decodeEcgValue(high, low);
			}
		}
		// With ecgOnly a single value is sent; otherwise deriveLeads expands both channels into
		// six values.
		if(samplePendingMask == 0x3) {			
			samplePendingMask = 0;
			if(listener != null) {
				if(ecgOnly) {
					listener.onParserECG(new int[]{samples[0]});
				} else {
					deriveLeads(samples[0], samples[1]);
				}
			}
		}
		if(accPendingMask == 0x7) {
			accPendingMask = 0;
			if(listener != null) {
				listener.onParserACC(accSamples.clone());
			}
		}
		if(gyroPendingMask == 0x7) {
			gyroPendingMask = 0;
			if(listener != null) {
				listener.onParserGYRO(gyroSamples.clone());
			}
		}
	}
	
	private void parseSingleSample(byte high, byte low) {
		// Each pair is emitted at once, with no pending set. Temperature places 5 high bits at bit
		// 9 and 7 low bits at bit 2; for example high 0x61, low 0x81 gives (1<<9)|(1<<2) = 516.
		byte type = (byte)(high & 0x60);
		short value = 0;
		
		if(type == 0x60) {
			value = (short)(((high & 0x1F) << 9) | ((low & 0x7F) << 2));
			if(listener != null) {
				listener.onParserTEMP(value);
			}
		} else if(type == 0x40) {
			value = (short)(((high & 0x07) << 7) | (low & 0x7F));
			if((value & 0x200) != 0x0) {
				value = (short)((~value & 0x01FF) + 1);
				value = (short)(value & 0x1FF);
				value = (short)(0 - value);
			} else {
				value = (short)(value & 0x1FF);
			}
			if(listener != null) {
				listener.onParserACC(new int[]{value});
			}
		} else if(type == 0x00) {
			value = (short)(((high & 0x1F) << 7) | (low & 0x7F));
			if((value & 0x800) != 0x0) {
				value = (short)((~value & 0x07FF) + 1);
				value = (short)(value & 0x7FF);
				value = (short)(0 - value);
			} else {
				value = (short)(value & 0x7FF);
			}
			if(listener != null) {
				listener.onParserECG(new int[]{value});
			}
		}
	}
	
	// Builds six leads from the two measured channels.
	private void deriveLeads(int sample1, int sample2) {
		// Example: sample1 100 and sample2 40 give 100, 60, -40, -80, 70, 10, and the divisions
		// truncate toward zero. listener is not checked here because its one caller checks it.
		int sampleValue[] = new int[6];
		sampleValue[0] = sample1;
		sampleValue[2] = 0 - sample2;
		sampleValue[1] = sampleValue[0] + sampleValue[2];
		sampleValue[3] = -(sampleValue[0] + sampleValue[1]) / 2;
		sampleValue[4] = sampleValue[0] - sampleValue[1] / 2;
		sampleValue[5] = sampleValue[1] - sampleValue[0] / 2;
		listener.onParserECG(sampleValue);
	}
	
	private int decodeEcgValue(byte high, byte low) {
		// Builds a 12-bit two's complement value from 5 high and 7 low bits. Example: high 0x1F,
		// low 0xFF gives 0xFFF, which maps to -1.
		int value = ((high & 0x1F) << 7) | (low & 0x7F);
		if((value & 0x800) != 0x0) {
			value = ((~value & 0x07FF) + 1);
			value = (value & 0x7FF);
			value = (0 - value);
		} else {
			value = (value & 0x7FF);
		}
		// Every value is sign-flipped, and U7D and P1 values are also multiplied by 16. Example:
		// 130 becomes -2080 on those devices and -130 on others.
		if(deviceType == UxProtocol.SHC_U7D || deviceType == UxProtocol.SHC_P1) {
			value = (-(value << 4));
		} else {
			value = (-value);
		}
		return value;
	}
	
	private int decodeAccValue(byte high, byte low) {
		// Builds a 10-bit two's complement value from 3 high and 7 low bits; for example 0x3FF
		// gives -1 and 0x1FF gives 511. The type and axis bits of high are masked off.
		int value = ((high & 0x07) << 7) | (low & 0x7F);
		if((value & 0x200) != 0x0) {
			value = ((~value & 0x01FF) + 1);
			value = (value & 0x1FF);
			value = (0 - value);
		} else {
			value = (value & 0x1FF);
		}
		return value;
	}
	
	private void classifyPacket() {
		// Only the length cap is set here; decoding waits for EOC in dispatchHeader. The cap must
		// hold each answer's payload, e.g. the step start header reads up to index 13, beyond a
		// short packet.
		byte type = buffer.get(3);
		switch(type) {
		case UxProtocol.RES_DEV_INFO:
		case UxProtocol.RES_FIRM_INFO:
		case UxProtocol.RES_ACC_INFO:
		case UxProtocol.RES_GYRO_INFO:
		case UxProtocol.RES_BATT_INFO:
		case UxProtocol.RES_DAQ_TEST:
		case UxProtocol.RES_DAQ_STOP:
		case UxProtocol.RES_DEV_SET:
		case UxProtocol.RES_ACC_SET:
		case UxProtocol.RES_GYRO_SET:
		case UxProtocol.RES_SCALE_SET:
		case UxProtocol.RES_SYNC_INFO_TIME:
		case UxProtocol.RES_TIME_SET:
		case UxProtocol.RES_SYNC_INFO_DATE:
		case UxProtocol.RES_DATE_SET:
		case UxProtocol.RES_DAQ:
		case UxProtocol.RES_DAQ_SPO2:
		case UxProtocol.RES_DAQ_TEMP:
			state = STATE_SHORT;
			break;
		case UxProtocol.RES_SENSOR_INFO:
		case UxProtocol.RES_SENSOR_SET:
		case UxProtocol.RES_DAQ_STEP:
			state = STATE_LONG;
			break;
		}
	}
	
	private void dispatchHeader() {
		// Runs once per completed packet. Only DAQ, DAQ test and step answers change packetType,
		// so other answers leave stream decoding as it was. DAQ test is stored as RES_DAQ so its
		// pairs also go through parseFrame.
		byte type = buffer.get(3);
		switch(type) {
		case UxProtocol.RES_DEV_INFO:
			emitDeviceHeader();
			break;
		case UxProtocol.RES_FIRM_INFO:
			emitFirmwareHeader();
			break;
		case UxProtocol.RES_SENSOR_INFO:
			handleSensorInfo();
			break;
		case UxProtocol.RES_ACC_INFO:
			handleAccInfo();
			break;
		case UxProtocol.RES_GYRO_INFO:
			handleGyroInfo();
			break;
		case UxProtocol.RES_BATT_INFO:
			emitBatteryHeader();
			break;
		case UxProtocol.RES_DEV_SET:
			handleDevSet();
			break;
		case UxProtocol.RES_SENSOR_SET:
			handleSensorSet();
			break;
		case UxProtocol.RES_ACC_SET:
			handleAccSet();
			break;
		case UxProtocol.RES_GYRO_SET:
			handleGyroSet();
			break;
		case UxProtocol.RES_SCALE_SET:
			emitScaleHeader();
			break;
		case UxProtocol.RES_DATE_SET:
			emitDateHeader(UxProtocol.RES_DATE_SET);
			break;
		case UxProtocol.RES_TIME_SET:
			emitTimeHeader(UxProtocol.RES_TIME_SET);
			break;
		case UxProtocol.RES_DAQ:
			packetType = type;
			emitDaqHeader();
			break;
		case UxProtocol.RES_DAQ_STEP:
			packetType = type;
			emitStepHeader();
			break;
		case UxProtocol.RES_DAQ_TEMP:
			emitTempHeader();
			break;
		case UxProtocol.RES_DAQ_SPO2:
			emitSpo2Header();
			break;
		case UxProtocol.RES_DAQ_TEST:
			packetType = UxProtocol.RES_DAQ; 
			emitDaqTestHeader();
			break;
		case UxProtocol.RES_DAQ_STOP:
			emitStopHeader();
			break;
		case UxProtocol.RES_SYNC_INFO_DATE:
			handleSyncDate();
			break;
		case UxProtocol.RES_SYNC_INFO_TIME:
			handleSyncTime();
			break;
		}
	}
	
	private void emitStopHeader() {
		if(listener != null) {
			HeaderPacket header = new HeaderPacket(UxProtocol.RES_DAQ_STOP);
			listener.onParserHeaderPacket(header);
		}
	}
	
	private void emitDaqTestHeader() {
		// Like emitDaqHeader, byte 4 becomes subType and byte 5 becomes keyIndex. With fewer than
		// 6 bytes both keep their old values, though packetType is already set.
		if(buffer.size() < 6) {
			return;
		}
		int index = 4;
		subType = buffer.get(index++);
		keyIndex = buffer.get(index++);
		
		if(listener != null) {
			HeaderPacket header = new HeaderPacket(UxProtocol.RES_DAQ_TEST);
			listener.onParserHeaderPacket(header);
		}
	}
	
	private void emitSpo2Header() {
		if(buffer.size() < 6) {
			return;
		}
		int index = 4;
		
		if(listener != null) {
			HeaderPacket header = new HeaderPacket(UxProtocol.RES_DAQ_SPO2);
			// Big-endian 16-bit value from bytes 4 and 5; for example 0x00, 0x62 gives 98.
			header.setSpO2(((buffer.get(index++) & 0xFF) << 8) | (buffer.get(index++) & 0xFF));
			listener.onParserHeaderPacket(header);
		}
	}
	
	private void emitTempHeader() {
		if(buffer.size() < 6) {
			return;
		}
		int index = 4;
		
		if(listener != null) {
			HeaderPacket header = new HeaderPacket(UxProtocol.RES_DAQ_TEMP);
			// Big-endian 16-bit value scaled by 1/256; for example 0x19, 0x80 gives 6528/256 =
			// 25.5.
			header.setTemperature((((buffer.get(index++) & 0xFF) << 8) | (buffer.get(index++) & 0xFF))*0.00390625f);
			listener.onParserHeaderPacket(header);
		}
	}
	
	private void emitStepHeader() {
		// Byte 4 is the step mode. It is stored in subType, the same field DAQ headers use.
		if(buffer.size() < 5) {
			return;
		}
		int index = 4;
		subType = buffer.get(index++);
		if(subType == UxProtocol.STEP_MODE_RT) {
			if(listener != null) {
				StepHeaderInfo info = new StepHeaderInfo();
				info.setStepMode(UxProtocol.STEP_MODE_RT);
				HeaderPacket header = new HeaderPacket(UxProtocol.RES_DAQ_STEP);
				header.setStepHeaderInfo(info);
				listener.onParserHeaderPacket(header);
			}
		} else if(subType == UxProtocol.STEP_MODE_ML && buffer.size() >= 6) {
			byte flag = buffer.get(index++);
			if(flag == UxProtocol.STEP_MODE_ML_START && buffer.size() >= 14) {
				if(listener != null) {
					StepHeaderInfo info = new StepHeaderInfo();
					info.setStepMode(UxProtocol.STEP_MODE_ML);
					info.setStepLoadFlag(UxProtocol.STEP_MODE_ML_START);
					info.setLoadStepSize(buffer.get(index++), buffer.get(index++));
					info.setLastSyncYear(buffer.get(index++));
					info.setLastSyncMonth(buffer.get(index++));
					info.setLastSyncDay(buffer.get(index++));
					info.setLastSyncHour(buffer.get(index++));
					info.setLastSyncMinute(buffer.get(index++));
					info.setLastSyncSecond(buffer.get(index++));
					HeaderPacket header = new HeaderPacket(UxProtocol.RES_DAQ_STEP);
					header.setStepHeaderInfo(info);
					listener.onParserHeaderPacket(header);
				}
			} else if(flag == UxProtocol.STEP_MODE_ML_FINISH) {
				if(listener != null) {
					StepHeaderInfo info = new StepHeaderInfo();
					info.setStepMode(UxProtocol.STEP_MODE_ML);
					info.setStepLoadFlag(UxProtocol.STEP_MODE_ML_FINISH);
					HeaderPacket header = new HeaderPacket(UxProtocol.RES_DAQ_STEP);
					header.setStepHeaderInfo(info);
					listener.onParserHeaderPacket(header);
				}
			}
		}
	}
	
	private void emitDaqHeader() {
		// Needs bytes 4 and 5. subType picks the frame decoder and keyIndex the mask row for every
		// following pair until the next DAQ header; with fewer bytes the old values stay.
		if(buffer.size() < 6) {
			return;
		}
		int index = 4;
		subType = buffer.get(index++);
		keyIndex = buffer.get(index++);
		
		if(listener != null) {
			HeaderPacket header = new HeaderPacket(UxProtocol.RES_DAQ);
			listener.onParserHeaderPacket(header);
		}
	}
	
	private void emitTimeHeader(byte type) {
		// Shared by the time-set and sync-time answers, which pass their own type; bytes 4 to 6
		// must be present.
		if(buffer.size() < 7) {
			return;
		}
		int index = 4;
		
		if(listener != null) {
			TimeInfo info = new TimeInfo();
			info.setHour(buffer.get(index++));
			info.setMinute(buffer.get(index++));
			info.setSecond(buffer.get(index++));
			HeaderPacket header = new HeaderPacket(type);
			header.setTimeInfo(info);
			listener.onParserHeaderPacket(header);
		}
	}
	
	private void emitDateHeader(byte type) {
		// Shared by the date-set and sync-date answers; bytes 4 to 6 must be present.
		if(buffer.size() < 7) {
			return;
		}
		int index = 4;
		
		if(listener != null) {
			TimeInfo info = new TimeInfo();
			info.setYear(buffer.get(index++));
			info.setMonth(buffer.get(index++));
			info.setDay(buffer.get(index++));
			HeaderPacket header = new HeaderPacket(type);
			header.setTimeInfo(info);
			listener.onParserHeaderPacket(header);
		}
	}
	
	private void emitScaleHeader() {
		if(buffer.size() < 5) {
			return;
		}
		int index = 4;
		
		if(listener != null) {
			HeaderPacket header = new HeaderPacket(UxProtocol.RES_SCALE_SET);
			// Byte 4 is passed on unchanged as the ECG scale code.
			header.setECGSignalScale(buffer.get(index++));
			listener.onParserHeaderPacket(header);
		}
	}
	
	private void handleGyroSet() {
		emitTypeHeader(UxProtocol.RES_GYRO_SET);
	}
	
	private void handleAccSet() {
		emitTypeHeader(UxProtocol.RES_ACC_SET);
	}
	
	private void handleSensorSet() {
		emitTypeHeader(UxProtocol.RES_SENSOR_SET);
	}
	
	private void handleDevSet() {
		emitTypeHeader(UxProtocol.RES_DEV_SET);
	}
	
	private void handleSyncTime() {
		emitTimeHeader(UxProtocol.RES_SYNC_INFO_TIME);
	}
	
	private void handleSyncDate() {
		emitDateHeader(UxProtocol.RES_SYNC_INFO_DATE);
	}
	
	private void emitBatteryHeader() {
		if(buffer.size() < 6) {
			return;
		}
		int index = 4;
		
		if(listener != null) {
			BatteryInfo info = new BatteryInfo();
			// Each byte counts tenths of a volt; for example 42 gives 4.2.
			info.setMaximumVoltage(buffer.get(index++) / 10.0f);
			info.setCurrentVoltage(buffer.get(index++) / 10.0f);
			HeaderPacket header = new HeaderPacket(UxProtocol.RES_BATT_INFO);
			header.setBatteryInfo(info);
			listener.onParserHeaderPacket(header);
		}
	}
	
	private void handleGyroInfo() {
		emitTypeHeader(UxProtocol.RES_GYRO_INFO);
	}
	
	private void handleAccInfo() {
		emitTypeHeader(UxProtocol.RES_ACC_INFO);
	}
	
	private void handleSensorInfo() {
		emitTypeHeader(UxProtocol.RES_SENSOR_INFO);
	}
	
	private void emitFirmwareHeader() {
		if(buffer.size() < 7) {
			return;
		}
		int index = 4;
		
		if(listener != null) {
			DeviceInfo info = new DeviceInfo();
			info.setMajorVersion(buffer.get(index++));
			info.setMinorVersion(buffer.get(index++));
			info.setBuildVersion(buffer.get(index++));
			HeaderPacket header = new HeaderPacket(UxProtocol.RES_FIRM_INFO);
			header.setDeviceInfo(info);
			listener.onParserHeaderPacket(header);
		}
	}
	
	/**
	 * A header of the given answer type with no sub-object; its payload is not decoded.
	 */
	private void emitTypeHeader(byte type) {
		if(listener != null) {
			listener.onParserHeaderPacket(new HeaderPacket(type));
		}
	}
	
	private void emitDeviceHeader() {
		if(listener != null) {
			HeaderPacket header = new HeaderPacket(UxProtocol.RES_DEV_INFO);
			listener.onParserHeaderPacket(header);
		}
	}
	
	/**
	 * Replaces any earlier listener. Passing null stops all callbacks while parsing continues.
	 */
	public void registerParserEventHandler(UxParserEvent listener) {
		this.listener = listener;
	}
	
	/**
	 * Only U8 and U8A clear ecgOnly, which gives six derived ECG values. Unknown codes keep the
	 * old ecgOnly but still change deviceType, which also controls the times-16 ECG scaling.
	 */
	public void setDeviceType(byte deviceType) {
		this.deviceType = deviceType;
		switch(this.deviceType) {
		case UxProtocol.SHC_U7B:
			ecgOnly = true;
			break;
		case UxProtocol.SHC_U7D:
			ecgOnly = true;
			break;
		case UxProtocol.SHC_U8:
			ecgOnly = false;
			break;
		case UxProtocol.SHC_U9:
			ecgOnly = true;
			break;
		case UxProtocol.SHC_P1:
			ecgOnly = true;
			break;
		case UxProtocol.SHC_U8A:
			ecgOnly = false;
			break;
		case UxProtocol.SHC_U9A:
			ecgOnly = true;
			break;
		case UxProtocol.SHC_PET_BAND:
			ecgOnly = true;
			break;
		case UxProtocol.SHC_PPG:
			ecgOnly = true;
			break;
		case UxProtocol.SHC_U4:
			ecgOnly = true;
			break;
		}
	}
	
	public byte getDeviceType() {
		return deviceType;
	}
	
}

/*
 * Byte codes of the device protocol: packet framing, device models, request and answer types, DAQ
 * sub-types, step modes and setting values, held as public constants with no behavior.
 */
package com.dalnevel.uxprotocol;

public class UxProtocol {

	public static final int BASIC_PKT_SIZE = 2;

	/**
	 * UxParser takes a header/data pair equal to STX1, STX2 as a packet start and a data byte
	 * equal to EOC as its end.
	 */
	public static final byte STX1 = 0x33;
	public static final byte STX2 = 0x55;
	public static final byte STX3 = 0x77;

	public static final byte EOC = 0x0D;

	/**
	 * UxParser.setDeviceType maps these codes: U8 and U8A get six derived ECG values, while U7D
	 * and P1 get ECG values scaled by 16.
	 */
	public static final byte SHC_U7B = 0x01;
	public static final byte SHC_U7D = 0x02;
	public static final byte SHC_U8 = 0x03;
	public static final byte SHC_U9 = 0x04;
	public static final byte SHC_P1 = 0x05;
	public static final byte SHC_U8A = 0x06;
	public static final byte SHC_U9A = 0x07;
	public static final byte SHC_PET_BAND = 0x08;
	public static final byte SHC_PPG = 0x09;
	public static final byte SHC_U4 = 0x0A;

	public static final byte RUNTIME_CONTINUES = 0x0;
	public static final byte RUNTIME_15 = 0x01;
	public static final byte RUNTIME_30 = 0x02;
	public static final byte RUNTIME_60 = 0x03;
	public static final byte RUNTIME_180 = 0x4;
	public static final byte RUNTIME_360 = 0x5;

	/**
	 * By name, code 1 is 125 and code 0 is 250, so the codes are not ordered by rate.
	 */
	public static final byte SAMPLINGRATE_250 = 0x0;
	public static final byte SAMPLINGRATE_125 = 0x1;
	public static final byte SAMPLINGRATE_200 = 0x2;
	public static final byte SAMPLINGRATE_500 = 0x3;
	public static final byte SAMPLINGRATE_1000 = 0x4;

	/**
	 * Each value equals the range number in its name.
	 */
	public static final byte G_SENSOR_RANE_2G = 0x02;
	public static final byte G_SENSOR_RANE_4G = 0x04;
	public static final byte G_SENSOR_RANE_8G = 0x08;
	public static final byte G_SENSOR_RANE_16G = 0x10;

	/**
	 * Each answer code is its request code with bit 7 set; for example 0x05 gives 0x85 and stop
	 * 0x7F gives 0xFF. The sync request has two answers, date 0x8E and time 0x8F.
	 */
	public static final byte REQ_DEV_INFO = 0x00;
	public static final byte RES_DEV_INFO = (byte) 0x80;
	public static final byte REQ_FIRM_INFO = 0x01;
	public static final byte RES_FIRM_INFO = (byte) 0x81;
	public static final byte REQ_SENSOR_INFO = 0x02;
	public static final byte RES_SENSOR_INFO = (byte) 0x82;
	public static final byte REQ_ACC_INFO = 0x03;
	public static final byte RES_ACC_INFO = (byte) 0x83;
	public static final byte REQ_GYRO_INFO = 0x04;
	public static final byte RES_GYRO_INFO = (byte) 0x84;
	public static final byte REQ_BATT_INFO = 0x05;
	public static final byte RES_BATT_INFO = (byte) 0x85;
	public static final byte REQ_SYNC_INFO = 0x0E;
	public static final byte RES_SYNC_INFO_DATE = (byte) 0x8E;
	public static final byte RES_SYNC_INFO_TIME = (byte) 0x8F;

	public static final byte REQ_DEV_SET = 0x10;
	public static final byte RES_DEV_SET = (byte) 0x90;
	public static final byte REQ_SENSOR_SET = 0x11;
	public static final byte RES_SENSOR_SET = (byte) 0x91;
	public static final byte REQ_ACC_SET = 0x12;
	public static final byte RES_ACC_SET = (byte) 0x92;
	public static final byte REQ_GYRO_SET = 0x13;
	public static final byte RES_GYRO_SET = (byte) 0x93;
	public static final byte REQ_SCALE_SET = 0x14;
	public static final byte RES_SCALE_SET = (byte) 0x94;
	public static final byte REQ_DATE_SET = 0x1E;
	public static final byte RES_DATE_SET = (byte) 0x9E;
	public static final byte REQ_TIME_SET = 0x1F;
	public static final byte RES_TIME_SET = (byte) 0x9F;

	/**
	 * DAQ and step answers set how UxParser reads pairs outside packets; DAQ test answers are
	 * treated as RES_DAQ.
	 */
	public static final byte REQ_DAQ = 0x20;
	public static final byte RES_DAQ = (byte) 0xA0;
	public static final byte REQ_DAQ_STEP = 0x21;
	public static final byte RES_DAQ_STEP = (byte) 0xA1;
	public static final byte REQ_DAQ_TEMP = 0x22;
	public static final byte RES_DAQ_TEMP = (byte) 0xA2;
	public static final byte REQ_DAQ_SPO2 = 0x23;
	public static final byte RES_DAQ_SPO2 = (byte) 0xA3;
	public static final byte REQ_DAQ_TEST = 0x30;
	public static final byte RES_DAQ_TEST = (byte) 0xB0;

	public static final byte REQ_DAQ_STOP = 0x7F;
	public static final byte RES_DAQ_STOP = (byte) 0xFF;
	/**
	 * DAQ sub-types come from byte 4 of a DAQ header. UxParser has separate decoders for PET_BAND,
	 * PPG_SET and ECG_ACC_GYRO_MAGNETO_SET, and sends every other value to its ECG, accelerometer
	 * and gyro decoder.
	 */
	public static final byte DAQ_ECG_SET = (byte) 0x80;
	public static final byte DAQ_ACC_SET = 0x40;
	public static final byte DAQ_GYRO_SET = 0x20;
	public static final byte DAQ_EMG_SET = 0x10;
	public static final byte DAQ_PPG_SET = 0x08;
	public static final byte DAQ_ECG_ACC_SET = (byte)0xC0;
	public static final byte DAQ_PET_BAND = (byte)0xA0;
	public static final byte DAQ_ECG_ACC_GYRO_MAGNETO_SET = (byte)0xF0;
	
	/**
	 * The step mode is byte 4 of a step answer; the machine-log start and finish flags are byte 5.
	 */
	public static final byte STEP_MODE_RT = 0x1;
	public static final byte STEP_MODE_ML = 0x2;
	
	public static final byte STEP_MODE_ML_START = 0x1;
	public static final byte STEP_MODE_ML_FINISH = (byte)0xFF;
	
	public static final byte SCALE_1X = 0x1;
	public static final byte SCALE_2X = 0x2;
	public static final byte SCALE_4X = 0x3;
		
	public static final byte SPECIAL_HARDWARE_EVENT = (byte)0xFF;
	
	public static final byte ERROR_BATTERY_SENSING = (byte)0xF0;
	public static final byte ERROR_AFE_SEND = (byte)0xF1; 
	public static final byte ERROR_AFE_WRITE = (byte)0xF2;
	public static final byte ERROR_AFE_INTERRUPT = (byte)0xF3;
}

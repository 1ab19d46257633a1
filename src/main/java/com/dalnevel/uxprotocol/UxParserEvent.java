/*
 * Callbacks through which UxParser reports decoded header packets, special packets and sensor
 * samples; every sample array passed is newly built or cloned for that call.
 */
package com.dalnevel.uxprotocol;

public interface UxParserEvent {
	void onParserHeaderPacket(HeaderPacket header);
	
	void onParserSpecialPacket(byte type, byte value);
	
	void onParserECG(int samples[]);
	
	void onParserACC(int samples[]);
	
	void onParserGYRO(int samples[]);
	
	void onParserMAGNETO(int samples[]);
	
	void onParserTEMP(int temperature);
	
	void onParserPPG(int count);
	
	void onParserStep(int count);
	
	void onError(String code);
	
}

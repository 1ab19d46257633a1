/*
 * Holds shared definitions for the Bluetooth library; the nested enum lists the device models a
 * parser thread can be set up for.
 */
package com.dalnevel.bluetoothlibrary.common;

public class BTDataDefine {

    public enum DeviceType {
        SHC_M1R,
        SHC_M1F,
        SHC_U4,
        SHC_U6,
        SHC_U6B,
        SHC_U6D,
        SHC_U7,
        SHC_U7A,
        SHC_U7B,
        SHC_U7D,
        SHC_U8,
        SHC_U9,
        SHC_P1,
        SHC_U8A,
        SHC_U9A,
        SHC_PET_BAND,
        SHC_PPG
    }



}

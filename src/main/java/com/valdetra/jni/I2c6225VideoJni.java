/*
 * Declares native I2C register read and write calls, loading the jni_6225video_i2c library once
 * when the class is initialized.
 */
package com.valdetra.jni;

public class I2c6225VideoJni {
	public native int lsecVideoI2cWrite(byte addr, byte dat,int flag);
	public native int lsecVideoI2cRead(byte addr, byte[] data,int flag);
    
    static{
    	System.loadLibrary("jni_6225video_i2c");
    }
    
    public static final int CSI_2815 = 1;
    public static final int CSI_9963 = 2;
}

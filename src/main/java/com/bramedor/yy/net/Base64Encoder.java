/*
 * Encodes a byte array as standard Base64 and returns ASCII bytes: each group of 3 input bytes
 * becomes four 6-bit values, each value is mapped onto A-Z, a-z, 0-9, '+' and '/', and the unused
 * tail is then overwritten with '='.
 */
package com.bramedor.yy.net;

public class Base64Encoder {

	public static final byte[] encode(byte [] src)
	{
		if(src==null)
		{
			return null;
		}
		// Two zero bytes of slack let the last group read srcIndex+1 and srcIndex+2 safely; 5
		// input bytes give (7/3)*4 = 8 output bytes.
		byte[] buf = new byte[src.length+2];
		System.arraycopy(src, 0, buf, 0, src.length);		
		byte[] distBuf = new byte[(buf.length/3)*4];

		int srcIndex = 0;
		int distIndex = 0;
        while(srcIndex<src.length)
        {
            distBuf[distIndex] = (byte)((buf[srcIndex]>>>2)&0x3f);
            distBuf[distIndex + 1] = (byte)((buf[srcIndex+1]>>>4)&0x0f|(buf[srcIndex]<<4)&0x3f);
            distBuf[distIndex + 2] = (byte)((buf[srcIndex+2]>>>6)&0x03|(buf[srcIndex+1]<<2)&0x3f);
            distBuf[distIndex + 3] = (byte)(buf[srcIndex+2]&0x3f);
            
            distIndex+=4;
            srcIndex+=3;
        }
        
        
        //encode
        for(int i =0;i<distBuf.length;i++)
        {
        	if(distBuf[i]<26)
        	{
        		distBuf[i] += 'A';
        	}
        	else if(distBuf[i]<52)
        	{
        		distBuf[i] =(byte)(distBuf[i]+'a'-26);
        	}
        	else if(distBuf[i]<62)
        	{
        		distBuf[i] =(byte)(distBuf[i]+'0'-52);
        	}
        	else if(distBuf[i]<63)
        	{
        		distBuf[i] ='+';
        	}
        	else
        	{
        		distBuf[i] ='/';
        	}
        }
        
        //pad the tail with '='
        
        for(int i = distBuf.length-1; i>4*src.length/3;i--)
        {
        	// For 1 input byte the bound 4*1/3 is 1, so positions 3 and 2 become '='; for 3 bytes
        	// the bound is 4 and nothing is padded.
        	distBuf[i] = '=';
        }
        
		return distBuf;
	}
}

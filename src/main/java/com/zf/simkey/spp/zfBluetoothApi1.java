/*
 * Opens SPP (RFCOMM) links to Bluetooth devices, keyed by address, and exchanges length-prefixed
 * request and reply packets over them. initialize must run first: it fetches the default adapter
 * and creates the two parallel lists that SMK_Connect, SMK_Disconnect and CommandApi use to map an
 * address to its socket. SMK_Connect appends a connected socket and SMK_Disconnect closes one and
 * removes it by the same index. CommandApi sends a request with a 2-byte big-endian length in
 * front and has ReadFromBT rebuild the reply in a shared static buffer. All state is static, so
 * every caller shares the same connections and connect flag.
 */
package com.zf.simkey.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class zfBluetoothApi1
{
	public static final int ACTION_CONNECTED = 0X64;
	public static final int ACTION_CONNECT_FAIL = 0X65;
	public static final int ACTION_DISCONNECTED = 0X66;
	
    private final static String TAG = "ZFBluetoothManage";
    /**
     * Holds the address most recently passed to SMK_Connect.
     */
    private static String m_ZFBluetoothAddress = "";   
    /**
     * Set true on each successful connect and recomputed in SMK_Disconnect from how many addresses
     * remain.
     */
    private static boolean m_ZFBluetoothConnectState = false;
    private static BluetoothAdapter m_ZFBluetoothAdapter;
    /**
     * The socket from the latest successful connect, returned by getSocket; SMK_Disconnect does
     * not clear it.
     */
    private static BluetoothSocket mzfSocket = null;
    /**
     * Reassembly area that ReadFromBT fills with reply payload, 2+0x800 bytes, shared by every
     * call.
     */
    private static byte[] revbuffer = new byte[2+0x800];
  
    /**
     * Parallel lists: entry i of DeviceAddress goes with entry i of DeviceSocket, so both are
     * always added to and removed from together to keep indexes aligned.
     */
    private static ArrayList<String> DeviceAddress;
    private static ArrayList<BluetoothSocket> DeviceSocket;
    

    //bluetooth socket
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");// SPP
    											  
	 /**
	  * Returns the shared static flag, not any per-instance state.
	  */
	 public synchronized boolean GetZFBluetoothConnectState()
	 {
	   return m_ZFBluetoothConnectState;
	 }

    /**
     * 
     * @return Return true if Bluetooth is initialized successfully.
     */
	
    public static boolean initialize() 
    {
    	//无法获取蓝牙时返回null
        m_ZFBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The lists are created before the adapter check, so they exist even when false is
        // returned; the other methods use them and fail if initialize was never called.
        DeviceAddress = new ArrayList<String>();
        DeviceSocket = new ArrayList<BluetoothSocket>();
        if (m_ZFBluetoothAdapter == null)
        {
            return false;
        }
        return true;
    }
    
    public static BluetoothSocket getSocket()
    {
    	return mzfSocket;
    }

    /**
     * Opens an RFCOMM (SPP) connection to the device and stores its socket.
     *
     * @param Address The device address of the destination device.
     *
     * @return 0 on success, 1 if the connection failed.
     */
    public static int SMK_Connect(String Address)
    {
    	m_ZFBluetoothAddress = Address;
    	int ret =0;///0,success 1.bluetooth connect failed
    	BluetoothSocket mBluetoothSocket = null;
    	BluetoothDevice mBluetoothDevice = null;
    	
        mBluetoothDevice = m_ZFBluetoothAdapter.getRemoteDevice(m_ZFBluetoothAddress);

        try {
       	  mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID);
         } catch (IOException e1) { 
        	e1.printStackTrace();
        	ret = 1;
        	return ret;
         }
        // Discovery is cancelled before connecting because an ongoing discovery scan slows a
        // connect attempt.
        m_ZFBluetoothAdapter.cancelDiscovery();  //connect bluetooth
        	 
        try {
       	  mBluetoothSocket.connect();
       	  // The older entry is removed before the new one is appended, so each address appears at
       	  // most once; the flag SMK_Disconnect sets is then overwritten to true.
       	  if(DeviceAddress.contains(Address))//close and forget this address's earlier socket
       	  {
       	  	SMK_Disconnect(Address);
       	  }
       	  m_ZFBluetoothConnectState = true;
       	  mzfSocket = mBluetoothSocket;
       	  ret = 0;
       	  DeviceAddress.add(Address);
       	  DeviceSocket.add(mBluetoothSocket);
       	  Log.e(TAG,"connect device address is "+Address);
       	  Log.e(TAG,"connect device socket is "+mBluetoothSocket.toString());
         } catch 
         (IOException e) {
       	  // On failure the new socket is closed and 1 is returned, leaving the lists, mzfSocket
       	  // and the flag unchanged.
       	  Log.e(TAG,"connect Failed!");       	  
           try {
        	    mBluetoothSocket.close();
        	    Log.e(TAG, "socket connect err", e);
        	    ret = 1;
          } catch (IOException e2) {
        	    Log.e(TAG, "unable to close() socket during connection failure", e2);
        	    ret = 1;
        	    return ret;
          }     	  
        }
        
       return ret;
    }
    
    /**
     * Looks up a public no-argument method named "removeBond" on btClass by reflection and invokes
     * it on btDevice; lookup or invocation errors propagate to the caller.
     */
    public static boolean removeBond(Class btClass, BluetoothDevice btDevice)throws Exception
	{
	    Method removeBondMethod = btClass.getMethod("removeBond");
	    Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
	    return returnValue.booleanValue();
	}

	/**
     * Disconnects an established connection
     *
     * @param Address The device address of the destination device.
     *
     * @return 0:连接关闭正常 1.失败 2.蓝牙连接的不是该地址
     */
    public static int SMK_Disconnect(String Address)
    {
    	int ret = 0;
        Log.e(TAG,"disconnect address is"+Address);
    	// Unknown address returns 2 without touching any socket.
    	if(!DeviceAddress.contains(Address))
        {
        	ret = 2;
        	return ret;
        }
    	else
    	{
    		int index = DeviceAddress.indexOf(Address);
    		BluetoothSocket mSocket = DeviceSocket.get(index);
            try 
    	    {
               if(mSocket != null)
               {
                 mSocket.close();
               }
               // The size is read before removal, so with two stored addresses the flag stays
               // true, and with one it becomes false.
               m_ZFBluetoothConnectState = DeviceAddress.size() > 1;//true while other addresses stay connected
               mSocket = null;
               DeviceAddress.remove(index);
               DeviceSocket.remove(index);
    	    } 
            catch (Exception e2) 
            {
               // If close throws, the entry stays in both lists and 1 is returned.
               Log.e(TAG, "close() of connect socket failed", e2);
               ret = 1;
               return ret;
    	    }    		
    	}
          
        return ret;
    }
   
    /**
     * Formats the first len bytes as uppercase hex, two digits each, e.g. 0x0A becomes "0A".
     */
    private static String bytesToHexString(byte[] bArray,int len)
    {
      StringBuffer sb = new StringBuffer(len);
      String sTemp;
      for (int i = 0; i < len; i++) 
      {
       sTemp = Integer.toHexString(0xFF & bArray[i]);
       if (sTemp.length() < 2)
         sb.append(0);
       sb.append(sTemp.toUpperCase());
      }
      return sb.toString();
    }
    
    
    /**
     * Return codes: 0 success, 6 address not connected, 1 stored socket null, 2 streams
     * unavailable, 3 exception while writing or copying, 4 read failure from ReadFromBT, 5 Outbuf
     * too small; Outlen[0] is set only on success.
     */
    public static int CommandApi(String Address,byte[] inbuf,int inlen, byte[] Outbuf, int[] Outlen)
    {
    	OutputStream mmOutStream = null;
    	InputStream mmInStream = null;
    	
    	byte[] writebuf = new byte[inlen+2];
    	byte[] moutbuf = new byte[1024];
    	int[] moutbufLen = new int[]{1024};
    	int ret=0;
    	
        //look up the socket stored for this address
        if(!DeviceAddress.contains(Address))
        {
        	Log.e(TAG,"input address is "+Address);
        	Log.e(TAG,"address list number is" + DeviceAddress.size());
        	for(int i =0 ;i < DeviceAddress.size();i++)
        	{
        		Log.e(TAG,"saved address is "+DeviceAddress.get(i));        		
        	}        	
        	return 6;
        }
        else
        {
        	int index = DeviceAddress.indexOf(Address);        	
        	BluetoothSocket mSocket = DeviceSocket.get(index);
            if (mSocket == null) 
            {
        	    Log.e(TAG, " mSimkeySocket==null");
        	    return 1;
            }
            else
            {
            	try {
               	  mmInStream = mSocket.getInputStream();
               	  mmOutStream = mSocket.getOutputStream();
                 } catch (IOException e) { 
               	  Log.e(TAG, "temp sockets not created", e);
               	  return 2;
                 }
            }        	
        }
        
    	try {  //write data: 2-byte big-endian length prefix, sent in chunks of 0x7D bytes
    		
    		// Length is split big-endian, e.g. inlen 300 gives 0x01 then 0x2C.
    		writebuf[0] = (byte) (inlen/0x100 & 0x00FF);
    		writebuf[1] = (byte) (inlen%0x100 & 0x00FF);
    		System.arraycopy(inbuf, 0, writebuf, 2, inlen);
    		Log.e(TAG,"send data is " + bytesToHexString(writebuf,inlen+2));
    		
    		// Writes at most 0x7D bytes per call; for inlen 250 the 252-byte frame goes as 0..125,
    		// 125..250 and 250..252.
    		for(int i=0;i<inlen+2; i+=0x7D)
    		{
    			if((i+0x7D) > (inlen+2))
    			{
    				mmOutStream.write(Arrays.copyOfRange(writebuf,i,inlen+2));
    			}
    			else
    			{
    				mmOutStream.write(Arrays.copyOfRange(writebuf,i,i+0x7D));
    			}    			
    		}
    		//read data
    		ret = ReadFromBT(mmInStream,moutbuf,moutbufLen);
            if(ret != 0)
            {
            	return ret;
            }             
    		// Outbuf must hold the whole reply, otherwise 5 is returned and nothing is copied.
    		if(Outbuf.length < moutbufLen[0])
    		{
    			return 5;
    		}
    		System.arraycopy(moutbuf, 0, Outbuf, 0, moutbufLen[0]);
            Outlen[0] = moutbufLen[0];
        	} catch
        	(Exception e) 
        	{
        		Log.e(TAG, "Exception during write", e);
                return 3;
        	}
    	return 0;      
    }
    
    /**
     * The first read must hold the 2-byte length header; further reads continue until at least
     * that many payload bytes have arrived.
     */
    public static int ReadFromBT(InputStream mmInStream, byte[] outData,int[] outLen)//读取返回数据包函数
    {
		int recbytelen = 0;
		int packetlen = 0;
		int tmprecbytelen = 0;        		
		byte[] buffer = new byte[2+0x800];
        try
        {
        	recbytelen = mmInStream.read(buffer);
        	// Java bytes are signed, so a low byte like 0xC8 reads as -56 and is shifted by 256
        	// back to 200.
        	int lengthHigh = buffer[0];
        	int lengthLow = buffer[1];
        	if(lengthLow < 0)
        	{
        		lengthLow = lengthLow +256;
        	}
        	packetlen = lengthHigh*0x100 + lengthLow;
        	System.arraycopy(buffer,2,revbuffer,0,recbytelen-2);
        	tmprecbytelen = recbytelen-2;
        	// Stops once the running total reaches packetlen; a read that overshoots keeps the
        	// extra bytes in the count.
        	while(tmprecbytelen<packetlen)
	    	{
        		recbytelen = mmInStream.read(buffer);
        		System.arraycopy(buffer,0,revbuffer,tmprecbytelen,recbytelen);
        		tmprecbytelen += recbytelen;
	    	}
        	// Copies the payload without its header out of the shared buffer into the caller's
        	// array.
        	System.arraycopy(revbuffer, 0, outData, 0, tmprecbytelen);
        	outLen[0] = tmprecbytelen;
        	Log.e(TAG,"receive data is " + bytesToHexString(outData,outLen[0]));
         } 
        catch (Exception e) 
        {
        	Log.e(TAG, "disconnected", e);
        	return 4;
        }	
        return 0;
    }
}

// Stand-in for the SimKey device on the far end of the SPP socket, under Robolectric; not the device.
// It reads each command frame as CommandApi writes it (2-byte big-endian length, then the bytes)
// and answers with one frame of the same form holding the same bytes (an echo).
package com.zf.simkey.spp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SimKeyDeviceStub implements Runnable
{
	private final DataInputStream commands;
	private final OutputStream answers;

	private SimKeyDeviceStub(BluetoothSocket socket)
	{
		commands = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		answers = shadowOf(socket).getInputStreamFeeder();
	}

	/** Serves the far end of the socket on a daemon thread until its stream ends. */
	public static void attach(BluetoothSocket socket)
	{
		Thread device = new Thread(new SimKeyDeviceStub(socket), "SimKeyDeviceStub");
		device.setDaemon(true);
		device.start();
	}

	public void run()
	{
		try
		{
			while (true)
			{
				int length = commands.readUnsignedShort();
				byte[] frame = new byte[2 + length];
				frame[0] = (byte) (length >> 8);
				frame[1] = (byte) length;
				commands.readFully(frame, 2, length);
				answers.write(frame);
				answers.flush();
			}
		}
		catch (IOException e)
		{
			// the stream ended: the device is gone
		}
	}
}

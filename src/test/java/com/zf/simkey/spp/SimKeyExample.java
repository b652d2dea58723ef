package com.zf.simkey.spp;

import android.bluetooth.BluetoothAdapter;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** What an app does, run with: mvn -B test -Dtest=SimKeyExample */
@RunWith(RobolectricTestRunner.class)
public class SimKeyExample
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		String address = "00:11:22:33:44:55";
		System.out.println("initialize: " + zfBluetoothApi1.initialize());
		SimKeyDeviceStub.attach(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
			.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		System.out.println("SMK_Connect: " + zfBluetoothApi1.SMK_Connect(address));
		System.out.println("connected: " + new zfBluetoothApi1().GetZFBluetoothConnectState());
		byte[] command = {0x00, (byte) 0xA4, 0x04, 0x00};
		byte[] answer = new byte[512];
		int[] answerLength = new int[1];
		System.out.println("CommandApi: " + zfBluetoothApi1.CommandApi(address, command, command.length, answer, answerLength));
		System.out.println("answer: " + Arrays.toString(Arrays.copyOf(answer, answerLength[0])));
		System.out.println("SMK_Disconnect: " + zfBluetoothApi1.SMK_Disconnect(address));
	}
}

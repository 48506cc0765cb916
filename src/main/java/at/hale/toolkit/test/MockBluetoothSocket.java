/*
 * Stands in for a Bluetooth socket in tests: connect and close only flip a flag, and every
 * instance builds its two streams on one static command queue. The test setters forward to the
 * input stream to change which replies it gives.
 */
package at.hale.toolkit.test;

import at.hale.toolkit.BluetoothSocketProvider;
import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class MockBluetoothSocket implements BluetoothSocketProvider {

	/**
	 * Static, so all instances and their streams share one queue; the input stream answers from
	 * its head and removes each command once its last character has been read.
	 */
	private static final LinkedList<String> sCommandQueue = new LinkedList<String>();
	private final MockOutputStream sMos;
	private final MockInputStream sMis;
	private boolean mConnected;

	public MockBluetoothSocket(MockInputStream.OnEchoChangeListener el, MockInputStream.OnPowerChangeListener pl) {
		mConnected = false;
		sMis = new MockInputStream(sCommandQueue);
		sMis.elistener = el;
		sMis.pListener = pl;
		sMos = new MockOutputStream(sCommandQueue);
	}

	@Override
	public void connect() throws IOException {
		Log.d("Bluetooth socket connected.");
		mConnected = true;
	}

	@Override
	public boolean isConnected() {
		Log.d("Bluetooth socket connection check: " + ((mConnected) ? "connected" : "disconnected"));
		return mConnected;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return sMis;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return sMos;
	}

	@Override
	public void close() throws IOException {
		Log.d("Bluetooth socket closed.");
		mConnected = false;
	}

	@Override
	protected void finalize() {
		sMis.elistener = null;
	}

	public void setOldFirmware(boolean oldFw) {
		sMis.setOldFirmware(oldFw);
	}

	public void setPower(String p) {
		sMis.setPower(p);
	}

	public void setTaxiStatus(HaleDevice.Status status) {
		sMis.setTaxiStatus(status);
	}

	/**
	 * Stores the string and queues a marker, so later reads return its characters as if the device
	 * had sent them; the text is read only when answered, so a second call before then makes both
	 * markers answer with the newer string.
	 */
	public void mockData(String seq) {
		Log.d("Send \"%s\".", seq.replaceAll("", "."));
		sMis.rawData = seq;
		sCommandQueue.add(MockInputStream.SEND_DATA);
	}

	public void setStoredTrip(String trip) {
		sMis.setStoredTrip(trip);
	}

	public void setPrinterCharset(String charsetName) {
		sMis.setPrinterCharset(charsetName);
	}

	public void setEcho(boolean echo) {
		sMis.setEcho(echo);
	}

	public void setOutOfPaper(boolean outOfPaper) {
		sMis.setOutOfPaper(outOfPaper);
	}
}

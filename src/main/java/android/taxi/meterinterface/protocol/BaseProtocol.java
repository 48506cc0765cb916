/*
 * Defines the shape of a meter protocol. Subclasses supply the start, end and ack frames and parse
 * incoming bytes in processTraffic. The shared record methods hand finished trip and shift records
 * on to the static TaxiMeterInterface.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.service.NetCabService;

public abstract class BaseProtocol {

	// "Is our message only going in one direction, or both?"
	public static final int DIRECTION_ONEWAY = 0;
	public static final int DIRECTION_TWOWAY = 1;
	
	// Synchronous or asynchronous traffic.
	public static final int CONNECTION_SYNC = 0;
	public static final int CONNECTION_ASYNC = 1;
	
	/**
	 * Every subclass starts as one-way and asynchronous unless it reassigns these fields.
	 */
	protected int protocolDirection = DIRECTION_ONEWAY;
	protected int connectionType = CONNECTION_ASYNC;
	
	public interface BaseProtocolInterface {
		public void sendCommand(byte[] bytes);
		public void sendAck(byte[] bytes);
	}
	
	// Some protocols start by telling the other end to start.
	public boolean hasStartCommand() { return false; }
	public abstract byte[] startComm();
	public abstract byte[] endComm();
	public abstract byte[] sendAck();
	public abstract void processTraffic(byte[] trafficBytes, int length);
	
	public abstract void sendCommand(byte[] command);
	
	public int getProtocolDirection() {
		return this.protocolDirection;
	}
	
	public int getConnectionType() {
		return this.connectionType;
	}
	
	/**
	 * Forwards straight to the server path, unlike tripRecordReceived, which has a guard.
	 */
	public void sendTripRecord(TripRecord tr)
	{
		TaxiMeterInterface.sendTripRecordToServer(tr);
	}
	public void sendShiftRecord(ShiftRecord sr)
	{
		TaxiMeterInterface.sendShiftRecordToServer(sr);
	}
	public void tripRecordReceived(TripRecord tr)
	{
		// A received trip record is dropped without notice when the service holds no current
		// taximeter trip record.
		if (NetCabService.currentTaximeterTripRecord != null)
			TaxiMeterInterface.tripRecordReceived(tr);
	}
	public void shiftRecordReceived(ShiftRecord sr)
	{
		TaxiMeterInterface.shiftRecordReceived(sr);		
	}
	
}

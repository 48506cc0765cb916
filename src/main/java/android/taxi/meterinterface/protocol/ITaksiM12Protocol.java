/*
 * Turns a meter byte stream into recognized frames. Bytes from each processTraffic call are
 * appended to a static buffer shared by every instance, and the buffer is then scanned from the
 * start for known lead bytes. Single-byte tariff-start and fare-change codes are logged and
 * dropped. The two multi-byte frames are logged, acknowledged through the callback with the byte
 * from sendAck, and cut off the buffer. A frame whose tail has not yet arrived stops the scan, so
 * the next call can finish it; startComm supplies the two-byte opening command that
 * hasStartCommand reports.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.TaxiMeterInterface;

import java.nio.ByteBuffer;

public class ITaksiM12Protocol extends BaseProtocol{

	private BaseProtocolInterface callback;
	
	/**
	 * Static, so a partial frame carries over to the next call; it grows only by appends in
	 * processTraffic and shrinks only through rearrangeBuffer.
	 */
	private static byte[] messageBuffer = new byte[0];
	
	public ITaksiM12Protocol(BaseProtocolInterface callback){
		super();
		this.protocolDirection = 0;
		this.connectionType = 1;
		this.callback = callback;
	}	
	
	@Override
	public void sendCommand(byte[] command){

	}
	
	@Override
	public byte[] startComm(){
		byte[] startCommand = new byte[2];		
		startCommand[0] = (byte)0x02;
		startCommand[1] = (byte)0x03;
		return startCommand;
	}	

	@Override
	public byte[] endComm(){
		return null;
	}	
	
	@Override
	public byte[] sendAck(){
		byte[] ackCommand = new byte[1];
		ackCommand[0] = (byte)0x06;
		return ackCommand;
	}
	
	@Override
	public void processTraffic(byte[] traffic,int length){
		try{
			// The new array is the old length plus length, with the leftover copied first so byte
			// order across reads is kept; for example, 3 leftover bytes and a 5-byte read give an
			// 8-byte buffer.
			ByteBuffer bb = ByteBuffer.wrap(new byte[messageBuffer.length + length]);			
			bb.put(messageBuffer,0,messageBuffer.length);
			bb.put(traffic,0,length);				
			messageBuffer = bb.array();	
			
			String debugStr = "Received start MESSAGE BUFFER:";
			for (int i = 0; i < messageBuffer.length; i++) {
				// Each byte is masked to 0..255 and zero-padded to two uppercase hex digits, so
				// 0x0A logs as 0A.
				debugStr += String.format("%2s",Integer.toHexString(messageBuffer[i] & 0xFF)).replace(' ', '0').toUpperCase()+" ";
			}
			TaxiMeterInterface.log(debugStr);
						
			// After a frame is consumed, i goes back to 0 because the buffer has been replaced by
			// its tail; unknown bytes only advance i and stay buffered.
			int i = 0;
			while(i < messageBuffer.length){				
				if (messageBuffer[i] == (byte)0xd5){	
					//PRINT FEE
					TaxiMeterInterface.log("Received message PRINTER STUFF");	
					// 0xD5 starts a frame only when 0xBA follows it; otherwise this byte is
					// stepped over.
					if ((messageBuffer[i+1] & 0xFF) != 0xba){
						i++;
					}
					else if(messageBuffer.length >= (i+18)){	
						ByteBuffer bb2 = ByteBuffer.wrap(new byte[19]);	
						bb2.put(messageBuffer,i,18);
						byte[] temp = bb2.array();
						
						String debugStr2 = "Received PRINTER STUFF: ";
						for (int j = 0; j < temp.length; j++) {
							debugStr2 += String.format("%2s",Integer.toHexString(temp[j] & 0xFF)).replace(' ', '0').toUpperCase()+" ";
						}
						TaxiMeterInterface.log(debugStr2);	
						
						//send callback
						callback.sendAck(sendAck());
						
						// Drops the frame together with any unrecognized bytes that came before i.
						messageBuffer = rearrangeBuffer(messageBuffer,i + 18);
						//rearrange buffer
						i = 0;
					}
					else{
						// Incomplete frame: ends the scan and leaves the bytes buffered for the
						// next read.
						i = messageBuffer.length;
					}
				}				
				else if (messageBuffer[i] == (byte)0x54){
					//START FEE TARIFF 1
					TaxiMeterInterface.log("Received message START Tariff 1");	
					// Removes the code and everything before it.
					messageBuffer = rearrangeBuffer(messageBuffer,i + 1);
					i = 0;
				}				
				else if (messageBuffer[i] == (byte)0x55){
					//START FEE TARIFF 2
					TaxiMeterInterface.log("Received message START Tariff 2");	
					messageBuffer = rearrangeBuffer(messageBuffer,i + 1);
					i = 0;
				}				
				else if (messageBuffer[i] == (byte)0x56){
					//START FEE TARIFF 3
					TaxiMeterInterface.log("Received message START Tariff 3");	
					messageBuffer = rearrangeBuffer(messageBuffer,i + 1);
					i = 0;
				}			
				else if (messageBuffer[i] == (byte)0x57){
					//START FEE TARIFF 4
					TaxiMeterInterface.log("Received message START Tariff 4");	
					messageBuffer = rearrangeBuffer(messageBuffer,i + 1);
					i = 0;
				}			
				else if (messageBuffer[i] == (byte)0x64){
					//FARE CHANGE
					TaxiMeterInterface.log("Received message FARE CHANGE");	
					messageBuffer = rearrangeBuffer(messageBuffer,i + 1);
					i = 0;
				}			
				else if (messageBuffer[i] == (byte)0x02){
					//TRIP REPORT
					TaxiMeterInterface.log("Received message TRIP REPORT");				
					// 0x02 followed by 0x89 marks a 19-byte frame; any other follower just moves
					// the scan on.
					if ((messageBuffer[i+1] & 0xFF) != 0x89){
						i++;
					}
					else if(messageBuffer.length >= (i+19)){	
						ByteBuffer bb2 = ByteBuffer.wrap(new byte[19]);	
						bb2.put(messageBuffer,i,19);
						byte[] temp = bb2.array();
						
						String debugStr4 = "Received TRIP COMMAND: ";
						for (int j = 0; j < temp.length; j++) {
							debugStr4 += String.format("%2s",Integer.toHexString(temp[j] & 0xFF)).replace(' ', '0').toUpperCase()+" ";
						}
						TaxiMeterInterface.log(debugStr4);	
						
						//send callback
						callback.sendAck(sendAck());
						
						messageBuffer = rearrangeBuffer(messageBuffer,i + 19);
						//rearrange buffer
						i = 0;
					}
					else{
						i = messageBuffer.length;
					}
				}				
				else{
					i++;
				}				
			}			
			
			
			// Logs the index where the scan stopped and whatever is still buffered.
			String debugStr3 = "Received while MESSAGE BUFFER: "+i+":";
			for (int j = 0; j < messageBuffer.length; j++) {
				debugStr3 += String.format("%2s",Integer.toHexString(messageBuffer[j] & 0xFF)).replace(' ', '0').toUpperCase()+" ";
			}
			TaxiMeterInterface.log(debugStr3);	
			
		}
		catch(Exception e){
			// An exception is printed, and the buffer stays as it was when the failure happened.
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a new array holding array[from..end]; from equal to array.length gives an empty
	 * array.
	 */
	private byte[] rearrangeBuffer(byte[] array,int from){
		ByteBuffer bb = ByteBuffer.wrap(new byte[array.length - from]);	
		bb.put(array,from,array.length - from);
		return bb.array();
	}	
	
	@Override
	public boolean hasStartCommand(){
		return true;
	}
	
}

package at.hale.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import at.hale.toolkit.exceptions.InvalidTripDataException;
import at.hale.toolkit.exceptions.PrinterOutOfPaperException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A HALE printer, played by HalePrinterStandIn behind Robolectric's Bluetooth socket, driven
 * through Printer as HALEConnection, HaleMCT06Protocol and PrintServiceHaleMCT06 use it.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

	private static final String ADDRESS = "00:06:66:12:34:56";

	private HalePrinterStandIn device;
	private Printer printer;
	private final List<Object> events = new CopyOnWriteArrayList<Object>();

	@Before
	public void connect() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		device = plugIn();

		printer = new Printer(app, ADDRESS);
		printer.addOnConnectListener(d -> events.add("connect"));
		printer.addOnCloseListener(d -> events.add("close"));
		printer.addOnStatusChangeListener((d, status) -> events.add(status));
		printer.addOnTripListener((d, trip) -> events.add(trip));
		printer.addOnErrorListener((d, e) -> events.add(e));
		printer.addOnFinishedListener((d, jobId) -> events.add("finished " + jobId));
		printer.connect(true);
		await(() -> events.contains(HaleDevice.Status.FOR_HIRE));
	}

	@After
	public void close() {
		printer.close();
		device.interrupt();
	}

	@Test
	public void staysConnectedToThePairedPrinterAndReconnectsWhenTheLinkDrops() throws Exception {
		assertTrue(printer.isConnected());
		assertEquals(Commands.GREET_PRINTER, device.received.get(0));
		await(() -> count(device.received, Commands.GET_TAXI_STATUS_VIA_PRINTER) >= 4);
		assertEquals(Arrays.asList("connect", HaleDevice.Status.FOR_HIRE), events);

		// The link drops: the watch thread connects a new socket and greets the printer again.
		ShadowBluetoothDevice.reset();
		HalePrinterStandIn first = device;
		device = plugIn();
		first.interrupt();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)));
		await(() -> count(events, "connect") == 2 && events.get(events.size() - 1) == HaleDevice.Status.FOR_HIRE);

		assertTrue(events.containsAll(Arrays.asList(HaleDevice.Status.UNKNOWN, "close")));
		assertEquals(Commands.GREET_PRINTER, device.received.get(0));
		assertTrue(printer.isConnected());
	}

	@Test
	public void followsTheTaximetersStatusThroughThePrinter() throws Exception {
		device.answers.put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "2");
		await(() -> printer.getTaxiStatus() == HaleDevice.Status.HIRED);
		device.answers.put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "3");
		await(() -> printer.getTaxiStatus() == HaleDevice.Status.STOPPED);

		assertEquals(Arrays.asList("connect", HaleDevice.Status.FOR_HIRE, HaleDevice.Status.HIRED, HaleDevice.Status.STOPPED), events);
		assertFalse(device.received.contains(Commands.GET_STORED_TRIP));
	}

	@Test
	public void readsTheStoredTripWhenTheRideEnds() throws Exception {
		// Trip 7, 10:15 to 10:40, odometer 1234.5 to 1254.5 km, revenue 100.00, extras 1.00,
		// fare 10.00, in euro.
		String record = record(7, 10, 15, 0x00, 0x30, 0x39, 10, 40, 0x00, 0x31, 0x01, 0x00, 0x27, 0x10, 0x00, 0x64, 0x03, 0xe8, 0x80);
		device.answers.put(Commands.GET_STORED_TRIP, record.substring(2));
		device.answers.put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "3");
		await(() -> printer.getTaxiStatus() == HaleDevice.Status.STOPPED);
		device.answers.put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "1");
		await(() -> events.get(events.size() - 1) instanceof Trip);

		Trip trip = (Trip) events.get(events.size() - 1);
		assertEquals(7, trip.getNumber());
		assertEquals(40, trip.getTimeEnd().get(Calendar.MINUTE));
		assertEquals(20.0, trip.getDistance(), 0.001);
		assertEquals(10.0, trip.getFare(), 0.001);
		assertEquals(1.0, trip.getExtras(), 0.001);
		assertEquals(1, count(device.received, Commands.GET_STORED_TRIP));
	}

	@Test
	public void printsAJobInChunksAfterCheckingPaperAndBuffer() throws Exception {
		// the printer's charset (ISO-8859-2, from its version) carries the Slovenian letters
		String text = "Taxi 42, Vzor\u010dna cesta 1, 10.00 EUR, thank you";
		printer.print(new PrintJob("5").append(text));
		await(() -> events.contains("finished 5"));

		assertTrue(device.printed.toString().contains(new String(text.getBytes("ISO-8859-2"), HalePrinterStandIn.BYTES)));
		// The printer takes 80% of the 20 free bytes it reports at a time.
		assertTrue(count(device.received, Commands.CHECK_PAPER) > text.length() / 16);
		assertEquals(count(device.received, Commands.CHECK_PAPER), count(device.received, Commands.GET_BUFFER_SIZE));
		for (String burst : device.received) {
			assertTrue(burst.length() <= 16);
		}
	}

	@Test
	public void refusesToPrintWithoutPaper() throws Exception {
		device.answers.put(Commands.CHECK_PAPER, "\u0008");
		printer.print(new PrintJob("6").append("Receipt"));
		await(() -> events.contains("finished null"));

		assertTrue(events.get(events.size() - 2) instanceof PrinterOutOfPaperException);
		assertTrue(device.received.contains(Commands.CLEAR_RX_BUFFER));
		assertEquals("", device.printed.toString());
	}

	@Test
	public void readsTheFirmwareInfo() throws Exception {
		printer.addOnFirmwareInfoListener((d, name, charset, releaseDate) -> events.add(name + " " + charset + " " + releaseDate.get(Calendar.YEAR)
				+ "-" + (releaseDate.get(Calendar.MONTH) + 1) + "-" + releaseDate.get(Calendar.DAY_OF_MONTH)));
		printer.fetchFirmwareInfo();
		await(() -> events.contains("CZ0MCT06A " + Charset.forName("ISO-8859-2") + " 2017-2-11"));
	}

	@Test
	public void configuresTheBluetoothModuleInCommandMode() throws Exception {
		printer.addOnBluetoothVersionListener((d, version) -> events.add(version));
		printer.addOnPowerListener((d, power, dB) -> events.add(power + " " + dB));
		printer.fetchBluetoothVersion();
		printer.fetchTransmitPower();
		await(() -> events.contains("HIGH 16"));
		assertTrue(events.contains("Ver 6.25 RN-42 08/01/12\r\r(c) Roving Networks"));

		printer.fixBluetoothModuleConf();
		await(() -> device.received.contains("R,1\r"));
		List<String> settings = new CopyOnWriteArrayList<String>(device.received);
		settings.retainAll(Arrays.asList("ST,255\r", "U,1200,N\r", "SY,0008\r", "R,1\r"));
		assertEquals(Arrays.asList("ST,255\r", "U,1200,N\r", "SY,0008\r", "R,1\r"), settings);
	}

	@Test
	public void refusesTripRecordsThatFailTheirChecks() {
		String good = record(7, 10, 15, 0, 0, 1, 10, 40, 0, 0, 2, 0, 0, 3, 0, 0, 0, 9, 0);
		char[] badXor = good.toCharArray();
		badXor[18] ^= 1;
		assertThrows(InvalidTripDataException.class, () -> new Trip(new String(badXor)));
		assertThrows(InvalidTripDataException.class, () -> new Trip(record(7, 24, 15, 0, 0, 1, 10, 40, 0, 0, 2, 0, 0, 3, 0, 0, 0, 9, 0)));
	}

	/** The printer on the far end of the socket that the paired device gives. */
	private static HalePrinterStandIn plugIn() throws Exception {
		HalePrinterStandIn device = new HalePrinterStandIn(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		device.start();
		return device;
	}

	/** The 22-byte trip record: header, the given bytes and the XOR of all of them. */
	private static String record(int... body) {
		StringBuilder record = new StringBuilder(Trip.TRIP_HEADER);
		int lrc = 0x04 ^ 0x0b;
		for (int b : body) {
			record.append((char) b);
			lrc ^= b;
		}
		return record.append((char) lrc).toString();
	}

	private static long count(List<?> list, Object item) {
		return list.stream().filter(item::equals).count();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}
}

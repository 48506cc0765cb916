/*
 * Feeds raw meter bytes to each protocol's processTraffic and records, through a proxy put in
 * place of TaxiMeterInterface's static callback, every call the protocol makes to the service. The
 * tests check that incomplete or foreign frames produce nothing, that frames split across reads
 * are joined, and what record strings are handed on, field by field. The NetCab test also captures
 * the replies written back to the meter. Each test starts from a Disabled meter status and an
 * empty record.
 */
package android.taxi.meterinterface.protocol;

import static org.junit.Assert.assertEquals;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The rules by which the taximeter protocols read a meter's messages: what each hands to the service, and what not. */
@RunWith(RobolectricTestRunner.class)
public class MeterProtocolsTest {

    /**
     * Each callback call except writeLogInfo, as its method name and first argument, in call
     * order.
     */
    private final List<String> toService = new ArrayList<String>();

    @Before
    public void service() {
        // A dynamic proxy implements the whole callback interface with one handler, so every
        // method lands in the list without being listed.
        TaxiMeterInterface.callback = (TaxiMeterInterface.TaxiMeterInterfaceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TaxiMeterInterface.TaxiMeterInterfaceCallback.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("writeLogInfo")) toService.add(method.getName() + " " + args[0]);
                    return null;
                });
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Disabled); // as a phone starts, whatever a test before left
        // The reset may itself report a status change, which would otherwise open every expected
        // list.
        toService.clear();
    }

    private static void read(BaseProtocol protocol, String bytes) {
        // ISO-8859-1 maps each char to the single byte of the same value, so the strings are the
        // exact bytes a meter sends.
        byte[] traffic = bytes.getBytes(StandardCharsets.ISO_8859_1);
        protocol.processTraffic(traffic, traffic.length);
    }

    @Test
    public void miniTaxV5TakesABillOfNineFieldsOnlyWithItsTotalAsTheFare() {
        MiniTaxV5Protocol protocol = new MiniTaxV5Protocol(null);
        // An R line of eight fields and an S line hand nothing on.
        read(protocol, "R;1;42;5.2;1.00;0.50;12.30;1.00\rS;\r");
        assertEquals(new ArrayList<String>(), toService);
        read(protocol, "R;1;42;5.2;1.00;0.50;12.30;1.00;13.80\r");
        // The ninth field, 13.80, leads the record, and the other fields fill fixed slots of 22
        // joined by "||". Slots with no value hold "-", and the record ends in "*".
        assertEquals("[sendTripRecordToServer 13.80||-||-||-||1||-||-||0.50||-||-||-||5.2||-||1.00||42||-||-||-||-||-||-||-*]", toService.toString());
        toService.clear();
        read(protocol, "R;1;42;5.2;1.00;0.50;12.30;1.00;1"); // a bill that comes in two reads
        read(protocol, "3.80\r");
        assertEquals("[sendTripRecordToServer 13.80||-||-||-||1||-||-||0.50||-||-||-||5.2||-||1.00||42||-||-||-||-||-||-||-*]", toService.toString());
    }

    @Test
    public void interElektronikPaysTheFareItReadsBackFromItsDigitsAndDots() {
        InterElektronik protocol = new InterElektronik(null);
        // "P;1" alone hands nothing on. "P;2;12.50" first sets PaymentInProgress, then sends 12.50
        // as the fare with 2 in the fifth slot.
        read(protocol, "P;1");
        assertEquals(new ArrayList<String>(), toService);
        read(protocol, "P;2;12.50");
        assertEquals("[updateTaxiMeterStatus PaymentInProgress, sendTripRecordToServer 12.50||-||-||-||2||-||-||-||-||-||-||-||-||-||-||-||-||-||-||-||-||-*]", toService.toString());
    }

    @Test
    public void miniTaxV5EnglishReadsTheDayTotalAsTheShiftRecordAndOnlyLogsTheOther() {
        MiniTaxV5EnglishProtocol protocol = new MiniTaxV5EnglishProtocol(null);
        // The U line reaches only writeLogInfo, which the proxy drops. The D line's four values
        // fill slots six to nine in the order 12, 120.50, 300, 150.
        read(protocol, "U;120.50;300;150;12\rD;120.50;300;150;12\r");
        assertEquals("[sendShiftRecordToServer -||-||-||-||-||12||120.50||300||150||-||-||-||-||-||-||-||-||-||-||-||-*]", toService.toString());
    }

    @Test
    public void typBT04ReadsTheEndOfADriveFromAFrameThatComesInTwoReads() {
        TypBT04Protocol protocol = new TypBT04Protocol(null);
        // The first read ends inside the start time, which the second read completes. The start
        // reads "101530171226" as 10:15:30 on 17.12.26, and the end reads "104000171226" as
        // 10:40:00, traced into the two date slots of the record.
        read(protocol, "$TE\r1:1015301712");
        assertEquals(new ArrayList<String>(), toService);
        read(protocol, "26\r2:42\r3:5.2\r4:0\r5:12.30\r104000171226\r#\r");
        assertEquals("[sendTripRecordToServer 12.30||-||-||-||-||-||-||-||-||5.2||-||-||-||-||42||0||2026-12-17 10:15:30||2026-12-17 10:40:00||-||-||-||-*, "
                + "updateTaxiMeterStatus PaymentInProgress]", toService.toString());
    }

    @Test
    public void netCabReadsStatusesOfThirteenCharactersAcrossReadsWithoutTheMetersOksAndAcksEach() {
        List<String> toMeter = new ArrayList<String>();
        NetCabProtocol protocol = new NetCabProtocol(new BaseProtocol.BaseProtocolInterface() {
            @Override
            public void sendCommand(byte[] bytes) {
                toMeter.add(new String(bytes, StandardCharsets.US_ASCII));
            }

            @Override
            public void sendAck(byte[] bytes) {
                toMeter.add(new String(bytes, StandardCharsets.US_ASCII));
            }
        });
        // The first status arrives split as "AT1200" plus "0000000 ". The meter's own "AT12 OK" in
        // the next read is not taken as a status, and the second status follows in that same read.
        // Each of the two statuses is answered with OK.
        read(protocol, "AT1200");
        read(protocol, "0000000 AT12 OKAT12001000000 ");
        assertEquals("[updateTaxiMeterStatus Hired, updateTaxiMeterStatus ForHire]", toService.toString());
        assertEquals("[OK, OK]", toMeter.toString());
    }
}

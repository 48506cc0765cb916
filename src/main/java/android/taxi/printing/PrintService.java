/*
 * Routes print jobs to one of four printer back ends chosen at initialization.
 * InitializePrintService creates and initializes the back end for the requested type, stores that
 * type in an instance field and a static field, and marks the printer connected. Every print
 * method then switches on the stored type and forwards to the matching back end, passing the
 * fiscal register fetched from Model on each call. The back-end fields start as null and only the
 * one for the chosen type is created, so initialization must come before printing.
 */
package android.taxi.printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.taxi.fiscal.Invoice;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.protocol.BaseProtocol;
import android.taxi.model.Model;

import at.hale.toolkit.Printer;

import java.util.ArrayList;

public class PrintService {
    public static String TAG_PRINTSERVICE = "PrintService";
    public PrintServiceMPT58 psMPT58;
    public PrintServiceITaksiIPrint psITaksiIPrint;
    public PrintServiceHaleMCT06 psHaleMCT06;
    public PrintServiceBlueToothPrinter psBlueToothPrinter;
    public boolean isPrinterConnected;
    public PrinterType activePrinterType;
    /**
     * Static copy of the type from the last InitializePrintService call on any instance;
     * activePrinterType holds the same value for this object only.
     */
    public static PrinterType _activePrinterType;

    /**
     * Leaves activePrinterType null, so calling any print method before InitializePrintService
     * throws NullPointerException at its switch.
     */
    public PrintService() {
        psMPT58 = null;
        psITaksiIPrint = null;
        psHaleMCT06 = null;
        psBlueToothPrinter = null;

        isPrinterConnected=false;
    }

    /**
     * Only the argument matching the requested type is used: btDevice for MPT58 and
     * BlueToothPrinter, protocolInterface for ITaksiIPrint, printer for HaleMCT06. Back ends
     * created by an earlier call with a different type are kept, not cleared.
     */
    public void InitializePrintService(PrinterType activePrinterType, BaseProtocol.BaseProtocolInterface protocolInterface, BluetoothDevice btDevice, Printer printer) {
        isPrinterConnected=false;   //no printer connected at start set if the connection is established
        switch (activePrinterType) {
            case MPT58:
                psMPT58 = new PrintServiceMPT58();
                psMPT58.Initialize(btDevice);
                break;
            case ITaksiIPrint:
                psITaksiIPrint = new PrintServiceITaksiIPrint();
                psITaksiIPrint.Initialize(protocolInterface);
                break;
            case HaleMCT06:
                psHaleMCT06 = new PrintServiceHaleMCT06();
                psHaleMCT06.Initialize(printer);
                break;
            case BlueToothPrinter:
                psBlueToothPrinter = new PrintServiceBlueToothPrinter();
                psBlueToothPrinter.Initialize(btDevice);
                break;
            default:
                break;

        }

        // The type is stored only after the back end is built. If a back end's Initialize throws,
        // the previous type is kept and isPrinterConnected stays false from the reset above.
        this.activePrinterType = activePrinterType;
        _activePrinterType = activePrinterType;
        // Set once the switch completes, for every type, without checking any result from the back
        // end's Initialize.
        isPrinterConnected =true;
    }

    /**
     * Forwards to the back end for the stored type together with the current fiscal register. The
     * print methods below follow the same pattern.
     */
    public void PrintInvoice(Context context, Invoice invoice) {
        switch (this.activePrinterType) {
            case MPT58:
                psMPT58.PrintInvoice(context, invoice, Model.getFiscalRegister());
                break;
            case ITaksiIPrint:
                psITaksiIPrint.PrintInvoice(context, invoice, Model.getFiscalRegister());
                break;
            case HaleMCT06:
                psHaleMCT06.PrintInvoice(context, invoice, Model.getFiscalRegister());
                break;
            case BlueToothPrinter:
                psBlueToothPrinter.PrintInvoice(context, invoice, Model.getFiscalRegister());
                break;
            default:
                break;
        }
    }

    public void PrintOrderForm(Context context, Invoice invoice) {
        switch (this.activePrinterType) {
            case MPT58:
                psMPT58.PrintOrderForm(context, invoice, Model.getFiscalRegister());
                break;
            case ITaksiIPrint:
                psITaksiIPrint.PrintOrderForm(context, invoice, Model.getFiscalRegister());
                break;
            case HaleMCT06:
                psHaleMCT06.PrintOrderForm(context, invoice, Model.getFiscalRegister());
                break;
            case BlueToothPrinter:
                psBlueToothPrinter.PrintOrderForm(context, invoice, Model.getFiscalRegister());
                break;
            default:
                break;
        }
    }

    /**
     * invoiceHistory and registrationDayOfMonth are passed through unchanged; which invoices are
     * counted is left to the back end.
     */
    public void PrintDailyStatistics(Context context, ArrayList<Invoice> invoiceHistory, int registrationDayOfMonth) {
        switch (this.activePrinterType) {
            case MPT58:
                psMPT58.PrintDailyStatistics(context, invoiceHistory, Model.getFiscalRegister(), registrationDayOfMonth);
                break;
            case ITaksiIPrint:
                psITaksiIPrint.PrintDailyStatistics(context, invoiceHistory, Model.getFiscalRegister(), registrationDayOfMonth);
                break;
            case HaleMCT06:
                psHaleMCT06.PrintDailyStatistics(context, invoiceHistory, Model.getFiscalRegister(), registrationDayOfMonth);
                break;
            case BlueToothPrinter:
                psBlueToothPrinter.PrintDailyStatistics(context, invoiceHistory, Model.getFiscalRegister(), registrationDayOfMonth);
                break;
            default:
                break;
        }
    }

    /**
     * The shift record is forwarded as given, with the fiscal register fetched at call time.
     */
    public void PrintShiftReport(Context context, ShiftRecord shiftRecord) {
        switch (this.activePrinterType) {
            case MPT58:
                psMPT58.PrintShiftReport(context, shiftRecord, Model.getFiscalRegister());
                break;
            case ITaksiIPrint:
                psITaksiIPrint.PrintShiftReport(context, shiftRecord, Model.getFiscalRegister());
                break;
            case HaleMCT06:
                psHaleMCT06.PrintShiftReport(context, shiftRecord, Model.getFiscalRegister());
                break;
            case BlueToothPrinter:
                psBlueToothPrinter.PrintShiftReport(context, shiftRecord, Model.getFiscalRegister());
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the other print methods, this one passes only the context, with no fiscal register.
     */
    public void TestPrint(Context context){
        switch (this.activePrinterType) {
            case MPT58:
                psMPT58.TestPrint(context);
                break;
            case ITaksiIPrint:
                psITaksiIPrint.TestPrint(context);
                break;
            case HaleMCT06:
                psHaleMCT06.TestPrint(context);
                break;
            case BlueToothPrinter:
                psBlueToothPrinter.TestPrint(context);
                break;
            default:
                break;
        }
    }

    /**
     * Adding a constant needs a back-end field, a case in InitializePrintService and a case in
     * each print method. Without them, the default branches make those calls do nothing.
     */
    public enum PrinterType {
        MPT58,
        ITaksiIPrint,
        HaleMCT06,
        BlueToothPrinter
    }
}

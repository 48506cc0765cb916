package android.taxi.dialog;

import static org.junit.Assert.assertEquals;

import android.os.Message;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * E8: the fare of a job whose client has an e-mail goes to the iPay gateway; the stand-in declines,
 * the answer is logged at the web service, and the fare goes to the service as paid in cash.
 */
@RunWith(RobolectricTestRunner.class)
public class IPayDialogTest {

    @Test
    public void aDeclinedPaymentIsLoggedAndTheFareIsTakenInCash() throws Exception {
        BlockingQueue<String> logged = new LinkedBlockingQueue<>();
        HttpServer webService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webService.createContext("/NetCabAppServer.asmx/WritePaymentGatewayDriverLog", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "{\"d\":{\"d\":1}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            logged.add(request);
        });
        webService.start();
        String serviceHost = NetCabSettings.serviceHost;
        boolean enableIPayRs = NetCabSettings.enableIPayRs;
        try {
            NetCabSettings.serviceHost = "127.0.0.1:" + webService.getAddress().getPort();
            NetCabSettings.enableIPayRs = true;
            Model.setIPayGatewayCode("GW1");
            Model.setUnitId("17");
            Target target = new Target();
            target.setIdTarget("42");
            target.setIdClient(5);
            target.setCustomerEmail("client@localhost");
            List<Message> toService = new ArrayList<>();
            AndroidTaxiActivity activity = TaxiActivityMessages.build(toService);
            Field job = AndroidTaxiActivity.class.getDeclaredField("target");
            job.setAccessible(true);
            job.set(activity, target);

            activity.onTaxiFare(null);
            IPayDialog dialog = (IPayDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.etIPayFare)).setText("12,50");
            dialog.findViewById(R.id.btnIPayPay).performClick();

            JSONObject log = new JSONObject(logged.poll(10, TimeUnit.SECONDS)).getJSONObject("paymentGatewayDriver");
            assertEquals("17", log.getString("UnitId"));
            assertEquals(42, log.getInt("IdTarget"));
            assertEquals(12.5, log.getDouble("PaymentAmount"), 0);
            assertEquals("05", log.getString("ResponseCode"));
            assertEquals("Payment declined (05)", ((TextView) dialog.findViewById(R.id.tvIPayStatus)).getText().toString());

            dialog.findViewById(R.id.btnIPayCash).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(1, toService.size());
            assertEquals(21, toService.get(0).what);
            assertEquals(2, toService.get(0).arg1);
            assertEquals(1250, toService.get(0).arg2);
        } finally {
            NetCabSettings.serviceHost = serviceHost;
            NetCabSettings.enableIPayRs = enableIPayRs;
            webService.stop(0);
        }
    }
}

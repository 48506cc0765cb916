/*
 * Drives the app's messaging, calling, panic, push-to-talk, SIP and spoken-address features
 * through the on-duty phone inherited from OnDuty. Each test feeds server frames and UI commands,
 * then checks the frames the app sends, the screen, or Robolectric's shadowed Android services.
 * Frames start with '$' and end with '*'. The push-to-talk tests redirect standard output into a
 * shared buffer, and the @After method puts it back. Both SIP tests open the same way: a $CF
 * frame, then a wait for registration before an incoming call.
 */
package android.taxi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.taxi.model.Model;
import android.telephony.SmsManager;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Messages, calls, panic and the spoken address, from the start. */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest extends OnDuty {

    /**
     * Keeps the System.out that was current when the test instance was built, before
     * watchPushToTalkApp can replace it, so that restoreStandardOutput can put it back.
     */
    private final PrintStream out = System.out;
    /**
     * Collects everything printed once watchPushToTalkApp redirects output here; tests search the
     * whole accumulated text with contains, so a line is found wherever and whenever it appeared.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Test
    public void aDispatcherMessageShowsWithItsSentTime() throws Exception {
        // On screen, "#NL" in the body becomes a line break and the text after "||" becomes the
        // sent time, as the expected screen text shows.
        type("$MTake the east exit#NLthank you||10:15*");
        shows("[tvMessageDialogBody] Take the east exit\nthank you\n[tvMessageDialogSentDateTime] 10:15");
    }

    @Test
    public void aMessageToTheCallCentreGoesToTheServer() throws Exception {
        phone.command("menu action_message_to_call_center");
        enter("actvSMS", "Running late, \"Trg 1\"");
        phone.command("tap btnSend");
        // The expected frame escapes the typed quotes, so "Trg 1" inside the text field becomes
        // \"Trg 1\" in the JSON.
        sent("$J{msg:\"SmsToCallCenter\",imei:\"" + DEVICE + "\",text:\"Running late, \\\"Trg 1\\\"\"}*");
    }

    @Test
    public void aMessageToTheClientGoesToTheServer() throws Exception {
        phone.command("menu action_message_to_call_center");
        // Waits for the client tab to be shown before tapping it; after the tap, the same send
        // button produces SmsToClient instead of SmsToCallCenter.
        shows("[tvSmsTabClient]");
        phone.command("tap tvSmsTabClient");
        enter("actvSMS", "At the door");
        phone.command("tap btnSend");
        sent("$J{msg:\"SmsToClient\",imei:\"" + DEVICE + "\",text:\"At the door\"}*");
    }

    @Test
    public void theDispatcherHasThePhoneSendAnSmsAndHearsItWent() throws Exception {
        type("$J{\"msg\":\"SendSMSOnDemand\",\"list\":[{\"phoneNumber\":\"040111222\",\"textMessage\":\"Your cab is here\",\"imei\":\"" + DEVICE + "\",\"idMessage\":5}]}*");
        // The request carries idMessage as the number 5, but the confirmation is matched with it
        // as the quoted string "5"; startsWith ignores any further fields.
        await(() -> fromApp.stream().anyMatch(m -> m.startsWith("$J{msg:\"SMSOnDemandWasSent\",idMessage:\"5\"")));
        // Robolectric's SmsManager shadow records the last text message sent, so its destination
        // and text can be checked without a radio.
        assertEquals("040111222", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Your cab is here", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void theDriverCallsTheCallCentre() throws Exception {
        phone.command("menu action_trigger_gsm_call");
        // The call is checked through the next activity the application started, as recorded by
        // Robolectric's application shadow.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:00000000", call.getDataString());
    }

    @Test
    public void panicGoesToTheServerWhichTurnsItOnAndOff() throws Exception {
        phone.command("menu action_panic");
        // The panic frame is $SO followed by the device id; the server's $SO1 then turns the panic
        // state on, and $SO2 later turns it off.
        sent("$SO" + DEVICE + "*");
        type("$SO1*");
        await(Model::getPanicState);
        type("$BP77*"); // the alarm, and its clearing: the SOS call gives the voice back
        type("$BP*");
        await(() -> !Model.isVoiceFlag(Model.VOICE_PRIORITY_SOS));
        type("$SO2*");
        await(() -> !Model.getPanicState());
    }

    @Test
    public void pushToTalkGoesThroughThePushToTalkApp() throws Exception {
        watchPushToTalkApp();
        phone.command("menu action_ptt");
        // The menu action toggles: the first press prints "PTT pressed", and the second prints
        // "PTT released".
        await(() -> printed.toString().contains("push-to-talk: PTT pressed"));
        phone.command("menu action_ptt"); // the driver talks, then lets go
        await(() -> printed.toString().contains("push-to-talk: PTT released"));
    }

    @Test
    public void aSipCallKeepsPushToTalkSilentUntilItEnds() throws Exception {
        watchPushToTalkApp();
        // $CF carries host, port and secret, separated by '|'. The await checks for a null engine
        // first, so isStarted and isRegistered are never called on null.
        type("$CF127.0.0.1|621|secret*");
        await(() -> NgnEngine.getInstance() != null && NgnEngine.getInstance().isStarted() && NgnEngine.getInstance().getSipService().isRegistered());
        NgnAVSession call = NgnAVSession.incomingCall();
        await(() -> call.getState() == NgnInviteSession.InviteState.INCALL);
        phone.command("menu action_ptt");
        // While the SIP call holds the voice, the press only raises the IMR priority flag; the
        // next assertion confirms that nothing reached the push-to-talk app.
        await(() -> Model.isVoiceFlag(Model.VOICE_PRIORITY_IMR));
        assertFalse(printed.toString().contains("push-to-talk: PTT pressed"));
        call.hangUpCall();
        // Once the SIP flag clears after hang-up, the next press reaches the push-to-talk app
        // again.
        await(() -> !Model.isVoiceFlag(Model.VOICE_PRIORITY_SIP));
        phone.command("menu action_ptt");
        await(() -> printed.toString().contains("push-to-talk: PTT pressed"));
    }

    /** From now on, what the push-to-talk stand-in prints; once the app has connected to it as unit 77. */
    private void watchPushToTalkApp() throws Exception {
        // With autoflush on, each println lands in printed at once, so the awaits see output as
        // soon as it is printed.
        System.setOut(new PrintStream(printed, true));
        // Blocks until the connection line appears, so that no press in the test happens before
        // the app is connected.
        await(() -> printed.toString().contains("push-to-talk: connection state 3 as 77"));
    }

    @After
    public void restoreStandardOutput() {
        // Runs after every test, including tests that never redirected output; those simply get
        // the same stream set again.
        System.setOut(out);
    }

    @Test
    public void aNewJobsAddressIsSpoken() throws Exception {
        // commit writes the preference synchronously, so text-to-speech is on before the job frame
        // arrives.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tts_switch", true).commit();
        // The first '||'-separated field of the $Y frame is the address; the text expected to be
        // spoken is that address in lower case.
        type("$YSlovenska cesta 5||Taxi||-||46.05||14.5||-||-||5||-||-||0||false||-||-||gotovina||-||-||-||1001||0||0||1||1||false||-||null||12.50*");
        // The instance check comes first because getLastTextToSpeechInstance is null until the app
        // creates a TextToSpeech.
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                && "slovenska cesta 5".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
    }

    @Test
    public void theServersSipAccountRegistersAndACallIsAnswered() throws Exception {
        type("$CF127.0.0.1|621|secret*");
        await(() -> NgnEngine.getInstance() != null && NgnEngine.getInstance().isStarted() && NgnEngine.getInstance().getSipService().isRegistered());
        NgnAVSession call = NgnAVSession.incomingCall();
        await(() -> call.getState() == NgnInviteSession.InviteState.INCALL);
        call.hangUpCall(); // the caller hangs up: the call gives the voice back
        await(() -> !Model.isVoiceFlag(Model.VOICE_PRIORITY_SIP));
    }
}

/*
 * Keeps Android speech recognition running for clients bound through a Messenger. Incoming
 * commands arrive on IncomingHandler, which flips the listening flag and starts or cancels the
 * recognizer. When a session ends, the recognizer's listener forwards the best text to every
 * registered client. It then calls listenAgain, which starts a new session only while the flag is
 * still set. So one start command yields a chain of sessions: results, no-match errors and speech
 * timeouts all restart it. Any other error ends the chain until another start arrives.
 */
package android.taxi.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

/**
 * Listens for the driver's voice commands with Android's SpeechRecognizer and sends each recognised
 * text ("str1") to the registered clients. Clients talk to it through a Messenger: 1 starts
 * listening (until 2 stops it), 3 and 4 register and unregister the replyTo messenger, 5 carries a
 * result.
 */
public class VoiceCommandService extends Service {

    private static final String TAG = "VoiceCommandService";

    /**
     * Clients must use these same msg.what values; MSG_RECOGNISED is only ever sent by this
     * service.
     */
    static final int MSG_START_LISTENING = 1;
    static final int MSG_STOP_LISTENING = 2;
    static final int MSG_REGISTER_CLIENT = 3;
    static final int MSG_UNREGISTER_CLIENT = 4;
    static final int MSG_RECOGNISED = 5;

    /**
     * Holds one entry per registration, and every bound client shares this list because onBind
     * hands out the same Messenger.
     */
    private final ArrayList<Messenger> mClients = new ArrayList<>();
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private SpeechRecognizer mRecognizer;
    private Intent mRecognizerIntent;
    /**
     * Set by a start command and cleared by a stop command; listenAgain restarts only while it is
     * true, so a result that lands after a stop does not start a new session.
     */
    private boolean mListening;

    /**
     * Handles codes 1 to 4; any other code, including MSG_RECOGNISED, goes to the base Handler,
     * whose handleMessage does nothing.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_LISTENING:
                    mListening = true;
                    mRecognizer.startListening(mRecognizerIntent);
                    break;
                case MSG_STOP_LISTENING:
                    mListening = false;
                    // cancel ends the current session, and with the flag already cleared,
                    // listenAgain will not begin another.
                    mRecognizer.cancel();
                    break;
                case MSG_REGISTER_CLIENT:
                    // Registering the same messenger twice adds it twice, so it receives each
                    // result twice; MSG_UNREGISTER_CLIENT removes only one occurrence.
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Free-form language model; the calling-package extra identifies this app to the
        // recognition service.
        mRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                // The list is ordered by confidence, and only its first entry goes to clients; a
                // null or empty list sends nothing but still restarts listening.
                ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (texts != null && !texts.isEmpty())
                    sendToClients(texts.get(0));
                listenAgain();
            }

            @Override
            public void onError(int error) {
                Log.d(TAG, "Recognition error " + error);
                // Only no-match and speech timeout restart listening. Other errors stop
                // recognition while mListening stays true, so a fresh MSG_START_LISTENING is
                // needed.
                if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                    listenAgain();
            }

            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onPartialResults(Bundle partialResults) {}
            @Override public void onEvent(int eventType, Bundle params) {}
        });
    }

    private void listenAgain() {
        if (mListening)
            mRecognizer.startListening(mRecognizerIntent);
    }

    private void sendToClients(String text) {
        // Walks backwards so that removing index i after a failed send does not skip the next
        // client; a new Message is built for each client because a sent Message cannot be reused.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            Message msg = Message.obtain(null, MSG_RECOGNISED);
            Bundle data = new Bundle();
            data.putString("str1", text);
            msg.setData(data);
            try {
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is gone.
                mClients.remove(i);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Releases the recognizer; after this its listener gets no further callbacks.
        mRecognizer.destroy();
        super.onDestroy();
    }
}

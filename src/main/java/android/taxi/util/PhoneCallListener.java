/*
 * Turns telephony call-state transitions into call events. onCallStateChanged compares each new
 * state with the last one seen and calls one of five abstract hooks that subclasses implement.
 * savedNumber, isIncoming and callStartTime carry a call across transitions. The outgoing number
 * must come from setOutgoingNumber, because the state change does not carry it. writeLog is a
 * separate static helper that logs through this class's logger.
 */
package android.taxi.util;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public abstract class PhoneCallListener extends PhoneStateListener {

  public static final Logger log               = LoggerFactory.getLogger(PhoneCallListener.class);

  int lastState = TelephonyManager.CALL_STATE_IDLE;
  Date callStartTime;
  boolean isIncoming;
  String savedNumber;

  public void setOutgoingNumber(String number) {
    savedNumber = number;
  }

  public void onCallStateChanged(int state, String incomingNumber) {
    super.onCallStateChanged(state, incomingNumber);
    // Repeated states are ignored. Since lastState starts at IDLE, an initial IDLE report fires
    // nothing.
    if (lastState == state)
      return;

    switch (state) {
      case TelephonyManager.CALL_STATE_IDLE: {
        // Going from RINGING straight to IDLE means the call was never answered.
        if (lastState == TelephonyManager.CALL_STATE_RINGING)
          onMissedCall(savedNumber, callStartTime);
          // incoming or outgoing call ended.
        else {
          if (isIncoming)
            onIncomingCallEnded(savedNumber, callStartTime, new Date());
          else
            onOutgoingCallEnded(savedNumber, callStartTime, new Date());
        }

        break;
      }
      case TelephonyManager.CALL_STATE_OFFHOOK: {
        // OFFHOOK after RINGING is an answered incoming call, so isIncoming and the ringing start
        // time are kept. Coming from IDLE, it is an outgoing call that uses the number saved by
        // setOutgoingNumber.
        if (lastState != TelephonyManager.CALL_STATE_RINGING) {
          isIncoming = false;
          callStartTime = new Date();
          onOutgoingCallStarted(savedNumber, callStartTime);
        }
        break;
      }
      case TelephonyManager.CALL_STATE_RINGING: {
        isIncoming = true;
        callStartTime = new Date();
        savedNumber = incomingNumber;
        onIncomingCallStarted(incomingNumber, callStartTime);
        break;
      }
    }
    // Updated only after dispatch, so each branch above compares against the previous state.
    lastState = state;
  }
  
  /**
   * Only DEBUG, ERROR and INFO are written; any other level is dropped. The exception is logged
   * only with ERROR.
   */
  public static void writeLog(org.slf4j.event.Level level, String message, Exception e) {
		switch (level) {
		case DEBUG:
			log.debug(message);
			break;
		case ERROR:
			log.error(message, e);
			break;
		case INFO:
			log.info(message);
			break;
		default:
			break;
	  }
	}

  // Derived classes should override these to respond to specific events
  // of interest
  public abstract void onIncomingCallStarted(String ctx, Date start);

  public abstract void onOutgoingCallStarted(String ctx, Date start);

  public abstract void onIncomingCallEnded(String ctx, Date start, Date end);

  public abstract void onOutgoingCallEnded(String ctx, Date start, Date end);

  public abstract void onMissedCall(String ctx, Date start);
}

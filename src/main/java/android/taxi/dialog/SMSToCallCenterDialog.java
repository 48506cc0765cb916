/*
 * Lets the driver write SMS messages to the call centre or to a client and read earlier ones,
 * using two tabs backed by two RecyclerViews. idShowingtab is the shared state: setView and
 * setViewClient set it, the send button reads it to choose the service message, and the list
 * builders read it to choose which RecyclerView gets the adapter. Sending goes to the service
 * through the mService Messenger, with replies routed to mServiceResponse, and the sent text is
 * also saved locally as a driver message. The history list comes from local SmsMessage storage,
 * while onDriverClientMessageListResponse fills the list from a JSON array in a service response.
 */
package android.taxi.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.model.SmsMessage;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.util.NetCabSettings;
import android.taxi.service.NetCabService;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMSToCallCenterDialog extends TaxiDialog {

    private static final String TAG = "AddressSignupDialog";
    private final Logger logger = LoggerFactory.getLogger("SMSToCallCenterDialog");
    private Context ctx;
    /**
     * Target of every send; each outgoing Message gets mServiceResponse as replyTo so the
     * service's answer comes back through it.
     */
    private Messenger mService;
    private Messenger mServiceResponse;
    private AutoCompleteTextView autoCompView;
    private ProgressBar loading;
    /**
     * Both flags are re-read from NetCabSettings on each setView call: editable shows the text
     * field and predefined shows the canned-message button.
     */
    private boolean editable = false;
    private boolean predefined = false;
    /**
     * True only for the length of one setView call made from the predefined button, so that call
     * shows the canned list instead of reloading history.
     */
    private boolean displayPredefined = false;
    /**
     * Canned messages taken from Model.predefinedSms; the predefined adapter reads them by
     * position and uses their length as its count.
     */
    private String[] resultList;
    private String result = "";
    private Button btnPredefined;
    private RecyclerView scrollViewClient;
    private RecyclerView scrollView1;
    private LinearLayout llSmsTabButtons;
    private Button tvSmsTabCallCenter;
    private Button tvSmsTabClient;
    /**
     * 0 selects the call-centre tab and scrollView1, 1 selects the client tab and
     * scrollViewClient; any other value makes both sending and list filling do nothing.
     */
    private int idShowingtab = 0;

    LayoutInflater inflater;

    public SMSToCallCenterDialog(Context ctx, int themeResId, boolean isCancelable, Messenger mService, Messenger mServiceResponse, boolean isClient) {
        super(ctx, themeResId, R.layout.dialog_sms_to_call_center, isCancelable, TaxiDialogType.SendSMS);

        this.ctx = ctx;
        this.mService = mService;
        this.mServiceResponse = mServiceResponse;
        this.inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // isClient opens the client tab straight away; otherwise setView is called only when
        // llSmsTabButtons is already set.
        if(!isClient) {
            if(this.llSmsTabButtons != null) this.setView();
        } else {
            this.setViewClient();
        }


    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        autoCompView = (AutoCompleteTextView) findViewById(R.id.actvSMS);

        scrollView1 = (RecyclerView) findViewById(R.id.scrollView1);
        scrollViewClient = (RecyclerView) findViewById(R.id.scrollViewClient);
        // The client list starts hidden; the tab buttons swap which of the two lists is visible.
        this.scrollViewClient.setVisibility(View.GONE);
        // Both lists get their layout manager and divider here, before any adapter is attached.
        this.setUpRecyclerView(this.scrollView1);
        this.setUpRecyclerView(this.scrollViewClient);

        loading = (ProgressBar) findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        Button btnSend = (Button) findViewById(R.id.btnSend);
        //when send button is pressed, pass the message to the service and store it locally
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try {
                    // Text shorter than two characters is ignored and the dialog stays open, so an
                    // empty or one-letter send does nothing.
                    result = autoCompView.getText().toString();

                    if (result.length() < 2) {
                        return;
                    }

                    // The current tab picks the message: 0 sends MSG_SEND_SMS_TO_CALL_CENTER and 1
                    // sends MSG_SEND_SMS_TO_CLIENT, both carrying the text as obj.
                    if(idShowingtab == 0) {
                        Message msg = Message.obtain(null, NetCabService.MSG_SEND_SMS_TO_CALL_CENTER, result);
                        msg.replyTo = mServiceResponse;
                        mService.send(msg);
                        if (NetCabSettings.getCompanyId() == 640)
                            Toast.makeText(getContext(), "Poruka poslana", Toast.LENGTH_LONG).show();
                    } else if(idShowingtab == 1) {
                        Message msgDriverClient = Message.obtain(null, NetCabService.MSG_SEND_SMS_TO_CLIENT, result);
                        msgDriverClient.replyTo = mServiceResponse;
                        mService.send(msgDriverClient);
                    }


                    // The text is stored locally as a driver message whichever tab it went to, and
                    // the dialog then closes. If send throws RemoteException, the message is not
                    // saved and the dialog stays open.
                    SmsMessage sms = new SmsMessage(result, SmsMessage.SenderType.Driver);
                    sms.saveNewMessage();

                    dismiss();

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        // setSmsTabOnClickEvents uses these views, so both setView and setViewClient need them
        // found here first.
        this.llSmsTabButtons = (LinearLayout) findViewById(R.id.llSmsTabButtons);
        this.tvSmsTabCallCenter = (Button) findViewById(R.id.tvSmsTabCallCenter);
        this.tvSmsTabClient = (Button) findViewById(R.id.tvSmsTabClient);

        btnPredefined = (Button) findViewById(R.id.btnPredefined);
        // displayPredefined is raised only around this one setView call, so it shows the canned
        // messages. It is lowered again so that later tab switches reload history.
        btnPredefined.setOnClickListener(v -> {
            displayPredefined = true;
            setView();
            displayPredefined = false;
        });

        findViewById(R.id.btnClose).setOnClickListener(view -> {
            // Closing marks all messages as read; a failure is only logged and the dialog still
            // closes.
            if(!SmsMessage.markAllMessagesAsRead()) logger.warn("Messages could not be marked as read");
           dismiss();
        });

        Log.d(TAG, "onCreate() finished");
    }

    /**
     * Gives rv a new vertical LinearLayoutManager and exactly one divider. The loop removes
     * earlier decorations so that the repeated calls made on each list refresh do not stack
     * dividers.
     */
    private void setUpRecyclerView(RecyclerView rv) {
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(rv.getContext());
        rv.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rv.getContext(), ((LinearLayoutManager) mLayoutManager).getOrientation());
        while (rv.getItemDecorationCount() > 0) rv.removeItemDecorationAt(0);
        rv.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Sets up the call-centre tab. It applies the editable and predefined settings, fills
     * scrollView1 with canned messages when the predefined button asked for them, and otherwise
     * reloads stored history into it.
     */
    private void setView() {
        Log.d(TAG, "setView() started");

        // If the inflater is missing it is fetched and setView starts again, so the rest of the
        // method always runs with an inflater set.
        if(inflater == null) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setView();
            return;
        }

        setSmsTabOnClickEvents();

        editable = NetCabSettings.getEditableSms();
        predefined = NetCabSettings.getPredefinedSms();

        if (editable) {
            autoCompView.setVisibility(View.VISIBLE);
        } else {
            autoCompView.setVisibility(View.GONE);
        }
        Log.d(TAG, "editable: " + editable + ", predefined: " + predefined);

        btnPredefined.setVisibility(View.GONE);
        if (predefined) {
            btnPredefined.setVisibility(View.VISIBLE);
        }

        // The canned list is shown only when the setting allows it and the button triggered this
        // call. A null Model.predefinedSms leaves the current adapter in place.
        if (predefined && displayPredefined) {
            resultList = Model.predefinedSms;
            if(this.resultList != null) {
                this.setUpRecyclerView(this.scrollView1);
            this.scrollView1.setAdapter(new RecyclerView.Adapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                    return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_list_item, parent, false)) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    LinearLayout layout = (LinearLayout) holder.itemView.findViewById(R.id.parentLinearlayout);
                    TextView textView = (TextView) holder.itemView.findViewById(R.id.tvAddress);
                    // Each canned row is styled and aligned like an outgoing driver message.
                    textView.setPadding(40, 40, 40, 40);
                    textView.setTextColor(Color.BLACK);
                    if (Build.VERSION.SDK_INT >= 26) {
                        textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                    }

                    textView.setText(resultList[position]);
                    layout.setGravity(Gravity.END);
                    textView.setBackgroundColor(SMSToCallCenterDialog.this.getContext().getResources().getColor(R.color.colorPrimary));
                    textView.setBackgroundResource(R.drawable.message_rounded_corners2);

                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a canned message copies it into the text field to edit or
                            // send; it is not sent by the tap.
                            autoCompView.setText(resultList[position]);
                        }
                    });
                }

                @Override
                public int getItemCount() {
                    return resultList.length;
                }
            });
            }
        }

        // The text field gets focus and the keyboard only when typing is allowed and no canned
        // messages are offered. The keyboard request is posted 100 ms later rather than made at
        // once.
        if (editable && !predefined) {
            autoCompView.requestFocus();
            autoCompView.postDelayed(() -> {
                InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(autoCompView, InputMethodManager.SHOW_IMPLICIT);
            }, 100);
        }
        // Switches to the call-centre tab, so a later send goes to the call centre and the history
        // reload that follows picks scrollView1.
        this.idShowingtab = 0;
        if(!displayPredefined) this.onDriverClientMessageListRequest();
    }

    /**
     * Sets up the client tab: it hides the predefined button, sets idShowingtab to 1 and loads
     * history into scrollViewClient. The editable and predefined settings are not re-applied here.
     */
    private void setViewClient() {
        Log.d(TAG, "setViewClient() started");

        if(inflater == null) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setViewClient();
            return;
        }

        setSmsTabOnClickEvents();

        btnPredefined.setVisibility(View.GONE);

        this.idShowingtab = 1;
        this.onDriverClientMessageListRequest();
    }

    /**
     * The tab bar is shown only when SMS to the client and SMS to the call centre are both
     * enabled. With either one off the bar is hidden, no listeners are set and the tab stays
     * whatever the caller chose.
     */
    private void setSmsTabOnClickEvents() {
        if(!NetCabSettings.getEnableSmsToClient() || !NetCabSettings.getEnableSmsToCallCenter()) {
            this.llSmsTabButtons.setVisibility(View.GONE);
            return;
        }

        this.llSmsTabButtons.setVisibility(View.VISIBLE);
        // Each tap shows its own list and hides the other before re-running the matching setup.
        // The listeners are assigned again on every call, replacing the earlier ones.
        this.tvSmsTabCallCenter.setOnClickListener(v -> {
            this.scrollViewClient.setVisibility(View.GONE);
            this.scrollView1.setVisibility(View.VISIBLE);
            this.setView();
        });
        this.tvSmsTabClient.setOnClickListener(v -> {
            this.scrollViewClient.setVisibility(View.VISIBLE);
            this.scrollView1.setVisibility(View.GONE);
            this.setViewClient();
        });
    }

    /**
     * Builds an adapter over every locally stored message, attaches it to the current tab's list
     * and scrolls to the newest entry. Both tabs read the same stored list; nothing here filters
     * by tab.
     */
    private void onDriverClientMessageListRequest() {
        ArrayList messages = SmsMessage.getAllMessages();

        RecyclerView.Adapter mAdapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_list_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                LinearLayout layout = (LinearLayout) holder.itemView.findViewById(R.id.parentLinearlayout);
                TextView textView = (TextView) holder.itemView.findViewById(R.id.tvAddress);
                textView.setPadding(40, 40, 40, 40);
                textView.setTextColor(Color.BLACK);
                if (Build.VERSION.SDK_INT >= 26) {
                    textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                }

                try {
                    // Each row shows the message text, then six newlines in a tiny font as
                    // spacing, then the received time in a small font. Each span covers its whole
                    // string so every part keeps its own size.
                    SmsMessage message = (SmsMessage) messages.get(position);
                    String msg = message.Text;
                    String timestamp = message.ReceivedAtDateTime;
                    SpannableString msgSpannable = new SpannableString(msg);
                    int textSize = (int) SMSToCallCenterDialog.this.getContext().getResources().getDimension(R.dimen.textsize30);
                    msgSpannable.setSpan(new android.text.style.AbsoluteSizeSpan(textSize), 0, msg.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    SpannableString timestampSpannable = new SpannableString(timestamp);
                    timestampSpannable.setSpan(new AbsoluteSizeSpan((int) SMSToCallCenterDialog.this.getContext().getResources().getDimension(R.dimen.textsize15)), 0, timestamp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    SpannableString line = new SpannableString("\n\n\n\n\n\n");
                    // The span ends at 6, the length of the six-newline string.
                    line.setSpan(new AbsoluteSizeSpan((int) SMSToCallCenterDialog.this.getContext().getResources().getDimension(R.dimen.textsize2)), 0, 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    textView.setText(TextUtils.concat(
                            msgSpannable,
                            line,
                            timestampSpannable
                    ));
                    // Driver messages sit at the end and others at the start. An unread incoming
                    // message is highlighted and its Unread flag is then cleared on this object,
                    // so binding the row again shows it as read.
                    if(message.Sender == SmsMessage.SenderType.Driver) {
                        layout.setGravity(Gravity.END);
                        textView.setBackgroundColor(SMSToCallCenterDialog.this.getContext().getResources().getColor(R.color.colorPrimary));
                        textView.setBackgroundResource(R.drawable.message_rounded_corners2);
                    } else {
                        layout.setGravity(Gravity.START);
                        if(message.Unread) {
                            textView.setBackgroundColor(SMSToCallCenterDialog.this.getContext().getResources().getColor(R.color.colorAccent));
                            textView.setBackgroundResource(R.drawable.message_rounded_corners);
                            message.Unread = false;
                        } else {
                            textView.setBackgroundColor(SMSToCallCenterDialog.this.getContext().getResources().getColor(R.color.colorPrimary));
                            textView.setBackgroundResource(R.drawable.message_rounded_corners3);
                        }
                    }

                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            autoCompView.setText(message.Text);
                        }
                    });

                } catch (Exception e) {
                    // Any failure while binding, such as a null text or timestamp, is printed and
                    // the row keeps what it showed before.
                    e.printStackTrace();
                }
            }

            @Override
            public int getItemCount() {
                return messages.size();
            }
        };
        if(this.idShowingtab == 1) {
            this.setUpRecyclerView(this.scrollViewClient);
            this.scrollViewClient.setAdapter(mAdapter);
            // The scroll is posted so that it runs after the new adapter is attached. With no
            // messages it goes to 0, otherwise to the last index; for example, five messages give
            // position 4.
            this.scrollViewClient.post(() -> {
                this.scrollViewClient.scrollToPosition(messages.size() == 0 ? 0 : messages.size() - 1);
            });
        } else if(this.idShowingtab == 0) {
            this.setUpRecyclerView(this.scrollView1);
            this.scrollView1.setAdapter(mAdapter);
            this.scrollView1.post(() -> {
                this.scrollView1.scrollToPosition(messages.size() == 0 ? 0 : messages.size() - 1);
            });
        }

    }

    /**
     * Replaces the current tab's list with the entries of the JSON array in the response; an empty
     * array leaves the list unchanged. Each entry needs SmsType and SmsMessage. Type 4 aligns to
     * the end, type 3 to the start, and any other type gets the view's original gravity back.
     */
    public void onDriverClientMessageListResponse(DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse msg) {
        if(msg.messages.length() <= 0) return;

        if(this.idShowingtab == 1) {
            this.setUpRecyclerView(this.scrollViewClient);
            this.scrollViewClient.setAdapter(new RecyclerView.Adapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                    return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_list_item, parent, false)) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    TextView textView = (TextView) holder.itemView.findViewById(R.id.tvAddress);

                    try {
                        // OVO PUNI LISTU
                        JSONObject obj = msg.messages.getJSONObject(position);

                        int smsType = obj.getInt("SmsType");
                        String smsMsg = obj.getString("SmsMessage");

                        textView.setText(smsMsg);

                        // The first gravity a recycled TextView had is kept in its tag, so rows of
                        // other types can restore it after reuse. For example, a view first bound
                        // as type 4 saves the layout default, and if it is later bound as type 1
                        // it gets that default back.
                        if (textView.getTag() == null) textView.setTag(textView.getGravity());
                        if (smsType == 4)
                            textView.setGravity(Gravity.END);
                        else if (smsType == 3)
                            textView.setGravity(Gravity.START);
                        else
                            textView.setGravity((Integer) textView.getTag());

                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                autoCompView.setText(smsMsg);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public int getItemCount() {
                    // The count is read from the response array on each call, so it always matches
                    // the entries bound by position.
                    return msg.messages.length();
                }
            });
        } else if(this.idShowingtab == 0) {
            // Same adapter as the client branch, attached to the call-centre list.
            this.setUpRecyclerView(this.scrollView1);
            this.scrollView1.setAdapter(new RecyclerView.Adapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                    return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_list_item, parent, false)) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    TextView textView = (TextView) holder.itemView.findViewById(R.id.tvAddress);

                    try {
                        // OVO PUNI LISTU
                        JSONObject obj = msg.messages.getJSONObject(position);

                        int smsType = obj.getInt("SmsType");
                        String smsMsg = obj.getString("SmsMessage");

                        textView.setText(smsMsg);

                        if (textView.getTag() == null) textView.setTag(textView.getGravity());
                        if (smsType == 4)
                            textView.setGravity(Gravity.END);
                        else if (smsType == 3)
                            textView.setGravity(Gravity.START);
                        else
                            textView.setGravity((Integer) textView.getTag());

                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                autoCompView.setText(smsMsg);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public int getItemCount() {
                    return msg.messages.length();
                }
            });
        }
    }

}

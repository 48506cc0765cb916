package android.taxi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.taxi.database.DataManager;
import android.taxi.dialog.AuctionDetailDialog;
import android.taxi.dialog.BreakdownDialog;
import android.taxi.dialog.CabOrderDialog;
import android.taxi.dialog.CancelCustomerDialog;
import android.taxi.dialog.ConfirmPaymentDialog;
import android.taxi.dialog.CustomerHandledDialog;
import android.taxi.dialog.DriverArrayAdapter;
import android.taxi.dialog.EndPauseDialog;
import android.taxi.dialog.EndRideDialog;
import android.taxi.dialog.FiscalUnlockDialog;
import android.taxi.dialog.InterventionDialog;
import android.taxi.dialog.JobAcceptDialog;
import android.taxi.dialog.JobDeleteDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.LogoutDialog;
import android.taxi.dialog.MasterDialog;
import android.taxi.dialog.NoCustomerDialog;
import android.taxi.dialog.SOSClearDialog;
import android.taxi.dialog.SettingsDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.dialog.TargetDetailDialog;
import android.taxi.dialog.TaxiDialog;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.BlacklistedApp;
import android.taxi.model.Model;
import android.taxi.model.SmsMessage;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.permission.PermissionManager;
import android.taxi.service.NetCabService;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.request.GetBlacklistedApps;
import android.taxi.uifragments.AdvertisementFragmentInterface;
import android.taxi.uifragments.AvailableFragmentInterface;
import android.taxi.uifragments.BluetoothConnectingFragment;
import android.taxi.uifragments.CallCenterTabFragment;
import android.taxi.uifragments.DrivingFragmentInterface;
import android.taxi.uifragments.DrivingMultipleCustomersFragment;
import android.taxi.uifragments.DrivingToTargetFragment;
import android.taxi.uifragments.FragmentActionBarTop;
import android.taxi.uifragments.GpsOffFragment;
import android.taxi.uifragments.HandlePhonecall;
import android.taxi.uifragments.LoginFragment;
import android.taxi.uifragments.MapFragment;
import android.taxi.uifragments.OnPauseFragment;
import android.taxi.uifragments.TargetPendingFragment;
import android.taxi.util.CrashReporting;
import android.taxi.util.NetCabSettings;
import android.taxi.util.WifiAccessPointmanager;
import android.taxi.util.settings.SettingsFactory;
import android.text.Html;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.List;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidTaxiActivity extends AppCompatActivity implements CancelCustomerDialog.CancelCustomerDialogListener, CustomerHandledDialog.CustomerHandledDialogListener, LoginDialog.LoginDialogListener, NoCustomerDialog.NoCustomerDialogListener, BreakdownDialog.BreakdownDialogListener, AdvertisementFragmentInterface, LoginFragment.LoginFragmentInterface, TargetPendingFragment.TargetPendingFragmentInterface, DrivingToTargetFragment.DrivingToTargetInterface, AvailableFragmentInterface, DrivingFragmentInterface, LogoutDialog.LogoutDialogListener, DownloadVersionUpgradeInterface, GpsOffFragment.GPSOffInterface, BluetoothConnectingFragment.BluetoothFragmentInterface, TargetAcceptanceTimer.TargetAcceptanceTimerListener, UpdateMonitoring.UpdateMonitoringListener, Model.ModelInterface, AuctionArrayInterface, AuctionDetailInterface, HandlePhonecall.HandlePhonecallInterface, CabOrderDialog.CabOrderDialogListener, DriverArrayAdapter.DriverArrayAdapterInterface, FragmentActionBarTop.ActionBarFragmentInterface, MasterDialog.MasterDialogListener, SOSClearDialog.SOSClearDialogListener, JobDeleteDialog.JobDeleteDialogListener, StartPauseDialog.StartPauseDialogListener, EndPauseDialog.EndPauseDialogListener, OnPauseFragment.OnPauseFragmentInterface, EndRideDialog.EndRideDialogListener, JobAcceptDialog.JobAcceptDialogListener, CallCenterTabFragment.HandleCallCenterTabFragment, SendLogZip.OnSendLogZipListener, MapFragment.MapFragmentInterface, FiscalUnlockDialog.FiscalUnlockDialogListener, DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface, ConfirmPaymentDialog.ConfirmPaymentDialogListener, ActivityInterface
{
	public enum UpdateState
	{
		Current, Downloading, Ready
	}
	private static final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);
	public static boolean canCommitFragments = true;

	public static int selectedTheme;

	private SettingsDialog settingsDialog = null;
	private TaxiDialog currentShowingDialog = null;


	private UpdateState uState;
	private String unitId;
	// Data Service

	// Messenger for sending to the bound service.
	Messenger mService = null;
	// Indicates whether the Data Service is bound or not
	boolean mIsBound;
	// Used to receive message's from the Data Service.
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	public static boolean streetPickup = false;

	// Audio Service
	private Messenger mServiceMessenger;
	final Messenger mVoiceMessenger = new Messenger(new IncomingVoiceHandler());

	private static long ADVERTISEMENT_TIMEOUT = 7000;
	private DataManager dataManager;

	// Audio
	private SoundPool soundPool;
	private int soundID;
	private int soundID2;
	private MediaPlayer mpNotification;
	boolean loaded = false;
	float volume;

	private TextToSpeech tts;

	private Target target = null;


	private boolean settings_noCustomerTimer = false;

	private boolean keepAuctionDialogOpen = false;


	private StringBuilder blacklistedAppNames;

	private boolean isBlacklistedAppPresent = false;

	private int zoneEstimationTimeSelected = 5;
	TaxiDialog auctionDialog = null;
	AuctionDetailDialog auctionDetailDialog = null;
	boolean auctionDisplayType = false;

	// Sets the speech language to the current locale once the engine is ready
	private TextToSpeech.OnInitListener ttsListener = status ->
	{
		if(status == TextToSpeech.SUCCESS)
		{
			int result = 0;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				result = tts.setLanguage(getResources().getConfiguration().getLocales().get(0));
			}
			// Below Android N setLanguage is never called, so result stays 0. That matches neither
			// failure code, so the engine keeps its default language and the success branch logs.
			if(result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED)
			{
				Log.d("TTS", "Can speak");
			} else
			{
				Log.e("TTS", "This Language is not supported");
			}
		} else
		{
			Log.e("TTS", "Initilization Failed!");
		}
	};

	@Override
	public void showStandInfoDialog()
	{
		log.info("showStandInfoDialog");
		showStandInfo();
	}

	@Override
	public void showTargetInformation(Target target)
	{
		log.info("showTargetInformation " + target.getIdTargetInt());
		// A reference is kept so that onInterventionSelected can dismiss this dialog.
		currentShowingDialog = new TargetDetailDialog(this, selectedTheme, target,this);
	}

	@Override
	public void onInterventionSelected(int idRequestReason)
	{
		log.info("onInterventionSelected " + idRequestReason);
		// Only a target detail dialog is closed. Any other dialog held in currentShowingDialog
		// stays open.
		if(currentShowingDialog != null && currentShowingDialog.dialogType == TaxiDialog.TaxiDialogType.TargetDetail)
		{
			currentShowingDialog.dismiss();
			currentShowingDialog = null;
		}
		// show InterventionDialog here
		new InterventionDialog(this, selectedTheme, getAndroidId(), target, idRequestReason, request ->
		{
			// The preference defaults to false, so without the setting the request is sent at once
			// with no confirmation.
			if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("intervention_request_confirm_dialog_enabled", false))
			{
				sendMessageToServer(request.ToJsonString());
			} else
			{
				// Ask the driver to confirm the request first
				Target requestTarget = request.Target;
				// With no target or a blank address the message stays empty, and the dialog shows
				// only the title and buttons.
				String address = requestTarget != null ? requestTarget.getAddress() : "";
				StringBuilder message = new StringBuilder();
				if(address != null && address.length() > 0)
				{
					// The address is wrapped in an h3 tag because the message is rendered through
					// Html.fromHtml.
					message.append(String.format(Locale.UK, getResources().getString(R.string.acceptInterventionDialogMessage), "<h3>" + address + "</h3>"));
				}
				new AlertDialog.Builder(this, selectedTheme)
						.setTitle(R.string.btnInterventionText)
						.setMessage(Html.fromHtml(message.toString()))
						.setPositiveButton(R.string.btnAccept, (dialog, which) -> sendMessageToServer(request.ToJsonString()))
						.setNegativeButton(R.string.btnCancel, (dialog, which) -> {})
						.create()
						.show();
			}
		});
	}

	@Override
	public void setKeepAuctionDialogOpen(boolean value)
	{
		keepAuctionDialogOpen = value;
	}

	@Override
	public void onCancelCustomerInReservationSelected(String SingleReservationId)
	{
		showOnCancelCustomerReasonDialog(SingleReservationId);
	}



	void doBindService()
	{
		if(isMyServiceRunning())
		{
			Log.d("AndroidTaxiActivity", "service was running, refreshing location monitoring");
		}
		else
		{
			// The service is started explicitly as well as bound, so it keeps running after
			// unbind. A service that is only bound stops when its last client unbinds.
			Intent locationService = new Intent(AndroidTaxiActivity.this, NetCabService.class);
			locationService.setAction(NetCabService.START_FOREGROUND_ACTION);
			startService(locationService);
		}
		bindService(new Intent(this, NetCabService.class), mConnection, Context.BIND_AUTO_CREATE);
		// This is set right after the bind request, before the connection callback arrives, so
		// doUnbindService will unbind even if mService is still null.
		mIsBound = true;
	}


	@Override
	public void onFiscalUnlockPositiveClick(DialogFragment dialog, String password)
	{
		// The password must match exactly, case included. The static flag is set before the
		// invoice dialog opens so that the dialog can see it.
		if(password.compareTo(Model.fiscalUnlockPassword) != 0)
		{
			Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.loginFailed), Toast.LENGTH_LONG).show();
		} else
		{
			Model.invoiceDialogOpenedWithPassword = true;
			openInvoiceDialog(null, true);
		}
	}

	void doUnbindService()
	{
		if(mIsBound)
		{
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if(mService != null)
			{
				try
				{
					// The service is sent message 2 with our messenger as replyTo. It goes out
					// before unbindService, while the binder is still usable.
					Message msg = Message.obtain(null, 2);
					msg.replyTo = mMessenger;
					mService.send(msg);

				} catch(RemoteException e)
				{
					// There is nothing special we need to do if the service has crashed.
				}
			}
			// Detach existing connection.
			unbindService(mConnection);
			// Clearing the flag makes a second call skip unbindService, which throws if the
			// connection is no longer bound.
			mIsBound = false;
		}
		if(mServiceMessenger != null)
		{
			try
			{
				// The voice service gets message 4 with the voice messenger. Setting
				// mServiceMessenger to null afterwards keeps later calls from unbinding it twice.
				Message msg = Message.obtain(null, 4);
				msg.replyTo = mVoiceMessenger;
				mServiceMessenger.send(msg);
			} catch(RemoteException e)
			{

			}
			unbindService(mServiceConnection);
			mServiceMessenger = null;
		}
	}

	/**
	 * @param sPickup the streetPickup to set
	 */
	public static void setStreetPickup(boolean sPickup)
	{
		streetPickup = sPickup;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme and font scale are applied before super.onCreate so they are in place before
		// any view or restored fragment inflates.
		setTheme();
		adjustFontScale(false);
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		log.debug("AndroidTaxiActivity onCreate()");

		try {
			new PermissionManager(this);
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage(),ex);
		}

		Model.initialize(this);
		SettingsFactory.getInstance(this);
		SmsMessage.initialize(this);

		CrashReporting crashReporting = new CrashReporting(this);
		crashReporting.initCrashReporting(getApplication(), getAndroidId());

		// This is static and is reset on every create. The settings dialog below is shown only
		// while it is true.
		canCommitFragments = true;

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// -1 leaves the window to the system brightness preference instead of a fixed value.
		lp.screenBrightness = -1f;
		getWindow().setAttributes(lp);

		// Main Activity must be root; a launcher start on top of an existing task finishes this activity.
		if(!isTaskRoot())
		{
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if(intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& intentAction != null
					&& intentAction.equals(Intent.ACTION_MAIN))
			{
				log.info("Main Activity is not the root.  Finishing Main Activity instead of launching.");
				finish();
				return;
			}
		}
		// Use the larger of the target acceptance timer and the advertisement timeout
		ADVERTISEMENT_TIMEOUT = NetCabSettings.getTargetAcceptanceTimer() < NetCabSettings.getAdvertisementTimeout() ? NetCabSettings.getAdvertisementTimeout() : NetCabSettings.getTargetAcceptanceTimer();
		setUpAudio();
		int screenOrientation = NetCabSettings.getAllowedScreenOrientation();
		// Any value not listed falls back to sensor landscape, the same as case 6.
		switch(screenOrientation)
		{
			case 4:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case 6:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case 7:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
		}

		settings_noCustomerTimer = NetCabSettings.getEnableNoCustomerButtonDelay();

		if(isMyServiceRunning())
		{
			Log.d("AndroidTaxiActivity", "service was running, refreshing location monitoring");
		}
		else
		{
			Intent locationService = new Intent(AndroidTaxiActivity.this, NetCabService.class);
			locationService.setAction(NetCabService.START_FOREGROUND_ACTION);
			startService(locationService);
		}

		dataManager = new DataManager(getApplicationContext());
		mpNotification = MediaPlayer.create(this, R.raw.ptt_release);
		mpNotification.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The player loops on the music stream, so once started it plays until it is stopped.
		mpNotification.setLooping(true);

		setUpUi();
		setUpFragments();
		setUpUiAfterFragmentInitialization();

		if(NetCabSettings.getCheckForIncompatibleApps())
		{
			startCheckingForBlacklistedApps();
		}


		// Start this activity in an unavailable state.
		Model.setDriverState(Model.DriverState.Unavailable);

		settingsDialog = null;
		uState = UpdateState.Current;

		unitId = "";
		Model.setUnitId(unitId);
		setUpWakeLock();
		startCheckingForUpdates();
		createWakeLocks();
		// The dialog appears only when the notification setting is on, the access point is off and
		// fragments can still be committed.
		if(NetCabSettings.getEnableAccessPointDisabledNotification() && !WifiAccessPointmanager.isWifiAPEnabled(this) && canCommitFragments)
		{
			settingsDialog = new SettingsDialog();
			settingsDialog.wSetting = 6;
			settingsDialog.show(getSupportFragmentManager(), "SettingsDialogFragment");
		}
		tts = new TextToSpeech(this, ttsListener);

		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(task -> {
					if (!task.isSuccessful()) {
						Log.w("FirebaseMessaging", "getInstanceId failed", task.getException());
						return;
					}

					Log.d("FirebaseMessaging", task.getResult().getToken());
				});
		// The topic name is the company id written as a decimal string.
		FirebaseMessaging.getInstance().subscribeToTopic(String.valueOf(NetCabSettings.getCompanyId()))
				.addOnCompleteListener(task -> {
					String msg = "Subscribed to topic " + NetCabSettings.getCompanyId();
					if (!task.isSuccessful()) {
						msg = "Subscribe failed!";
					}
					Log.d("FirebaseMessaging", msg);
				});
	}

	public void startCheckingForBlacklistedApps()
	{
		Handler startHandler = new Handler();
		// The first check runs after 1 s. Each run then reposts the same Runnable on the same
		// handler, so checks repeat every 30 s.
		startHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final Handler checkHandler = startHandler;
				checkBlacklistedApps();
				checkHandler.postDelayed(this, 30000);
			}
		}, 1000);
	}

	public void checkBlacklistedApps()
	{
		try
		{
			// The names are rebuilt from scratch on each check. isBlacklistedAppPresent changes
			// only when the reply is a GetBlacklistedApps. On an error or any other reply it keeps
			// its previous value.
			blacklistedAppNames = new StringBuilder();
			GetBlacklistedApps request = new GetBlacklistedApps();

			new SendMessageTask((message, error) ->
			{
				if(message instanceof GetBlacklistedApps)
				{
					GetBlacklistedApps response = (GetBlacklistedApps) message;
					// A null or empty list from the server clears the flag, even if apps were
					// found on an earlier check.
					if(response.BlacklistedApps != null && !response.BlacklistedApps.isEmpty())
					{
						for(BlacklistedApp app : (List<BlacklistedApp>) response.BlacklistedApps)
						{
							try
							{
								// Apps that are installed but disabled are skipped. Apps that are
								// not installed throw NameNotFoundException and are only logged.
								// Names are comma-joined, so two hits give "A, B".
								if (getPackageManager().getApplicationInfo(app.blacklistedAppIdentifier, 0).enabled)
								{
									if (blacklistedAppNames.length() >= 1)
									{
										blacklistedAppNames.append(", ");
									}
									blacklistedAppNames.append((String) getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(app.blacklistedAppIdentifier, PackageManager.GET_META_DATA)));
								}
							} catch (PackageManager.NameNotFoundException e)
							{
								Log.d("AndroidTaxiActivity", app.blacklistedAppIdentifier + " is not installed");
							}
						}
						isBlacklistedAppPresent = blacklistedAppNames.length() > 0;
					} else
					{
						isBlacklistedAppPresent = false;
					}
				}
			}, this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		}
		catch(Exception ex)
		{
			Log.d("AndroidTaxiActivity", "Checking for blacklisted apps failed");
		}
	}

	private void setUpAudio()
	{
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (NetCabSettings.getCompanyId() == 180)
		{
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		}

		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (NetCabSettings.getForceSoundToMax() && audioManager != null)
		{
			// From Android M on, stream volumes are forced only when notification policy access is
			// granted. Without it every stream keeps its current level.
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()))
			{
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0); // Voice call
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0); // Media
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0); // Alarm
				audioManager.setStreamVolume(AudioManager.STREAM_DTMF, audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF), 0); // Dtmf
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0); // Notification
				audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0); // Ring
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0); // Sound effects
			}

			try
			{
				// The Model volume is set to the music stream maximum even when the streams above
				// were not changed.
				Model.setVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

				volume = Model.getVolume();
				log.debug("Volume is set to " + String.valueOf(volume));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// This runs in every case, so volume always reflects the Model value, whether or not it
		// was just forced.
		volume = Model.getVolume();
		log.debug("Volume is set to " + String.valueOf(volume));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
					.build();
			// At most 10 sounds can play at the same time. The pre-Lollipop constructor below uses
			// the same limit on the music stream.
			soundPool = new SoundPool.Builder()
					.setMaxStreams(10)
					.setAudioAttributes(attributes)
					.build();
		} else
		{
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		}
		// The first completed load of any sample sets loaded, and its status is ignored. Later
		// loads cannot set it back to false.
		soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> loaded = true);

		// Load the sound
		if(NetCabSettings.getCompanyId() == 350)
		{
			soundID = soundPool.load(this, R.raw.walkie, 1);
		} else
		{
			soundID = soundPool.load(this, R.raw.ptt_release, 1);
			soundID2 = soundPool.load(this, R.raw.target_second_1, 1);
		}
	}
}

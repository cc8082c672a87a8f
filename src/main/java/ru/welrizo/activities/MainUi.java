/*
 * Shows the tracker's main status screen and keeps it current while it is in the foreground.
 * onResume starts a one-second timer task and a GPS status monitor, and onPause stops both again.
 * updateStatusPanels turns the status state plus the stored settings into the sync button image
 * and label, the buffer count, the work-mode text and the error panels. The screen also redirects:
 * to the demo tour when it has not been completed, and to an activation screen chosen by the
 * activation_type property when the state says registration is required. A long press on the SOS
 * image either opens an external SOS viewer or sends an SOS through SosSender.
 */
package ru.welrizo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import ru.welrizo.core.Application;
import ru.welrizo.datalog_status.EventReceiverNetwork;
import ru.welrizo.datalog_status.GpsMonitor;
import ru.welrizo.datalog_status.GpsState;
import ru.welrizo.network.DataLogPoller;
import ru.welrizo.network.HttpApiPoller;
import ru.welrizo.tracker.R;

public class MainUi extends Activity {

  /**
   * Set for every new instance. onCreate uses it to run one manual sync, without the network check
   * of the button handler, and then clears it.
   */
  private boolean initialSyncPending = true;
  /**
   * Kept so showSOSHint can cancel the previous hint before showing a new one.
   */
  private Toast mSosHelpToast = null;
  /**
   * Created together with statusSubscription in startStatusRefresh and cleared together with it in
   * stopStatusRefresh. A non-null timer is the sign that both are running.
   */
  private Timer refreshTimer = null;
  private GpsMonitor statusSubscription = null;
  /**
   * Wraps the sync button and its label. It is created in onCreate, and updateStatusPanels calls
   * it without a null check.
   */
  private MainUiStatusView syncButton = null;

  /**
   * Posts the SOS button change to the UI thread, so callers on background threads can use it.
   */
  final void postStatusUpdate(int imgId, boolean pulsing, boolean sent) {
      runOnUiThread(new SosButtonAnimator(this, imgId, pulsing, sent));
  }

  private void applyCommonFonts() {
      ru.welrizo.util.FontLoader.applyFontByKey(
          this, "font.common.family", ru.welrizo.activities.MainUi.FIELDS_TO_FONTIFY);
  }

  final void updateStatusPanels() {
    final View layoutPanelGpsError = findViewById(R.id.layoutPanelGpsError);
    final View layoutPanelNetworkError =
        findViewById(R.id.layoutPanelNetworkError);

    // The state is fetched once through copyState, and that one object answers every check below.
    GpsState state =
        ru.welrizo.datalog_status.GpsStatusController.copyState();
    ru.welrizo.core.SettingsStore settings =
        Application.getSettings(this);
    int workMode = settings.getMode();
    
    // A device that must register hides both error panels and switches to the activation screen;
    // nothing else on this screen is updated.
    if (state.isRegistrationRequired()) {
    	layoutPanelNetworkError.setVisibility(View.GONE);
    	layoutPanelGpsError.setVisibility(View.GONE);
    	openActivationScreen();
    	return;
    }

    // Display sync buffer used (bytes counter)
    final TextView tvSyncBufferUsed =
                   (TextView) findViewById(R.id.tvSyncBufferUsed);
    final long recordCount = Application.getTotalCount(this);

    // A count of zero or below shows the separate empty text instead of a formatted number.
    if (recordCount > 0) {
        tvSyncBufferUsed.setText(
                getString(R.string.sync_buffer_size, recordCount));
    } else {
        tvSyncBufferUsed.setText(
                getString(R.string.sync_buffer_size_empty));
    }

    // Background priority: a sync in progress gives the animation. Otherwise sync result 1 gives
    // disabled or normal depending on the work mode, and anything else gives the error image.
    if (state.isSyncing()) {
      syncButton.setAnimatedBackgroundResource(R.drawable.sync_anim,
          true);
    } else if (state.getSyncResult() == 1) {
        if (workMode == 0) {
            syncButton.setBackgroundResource(R.drawable.sync_disabled);
        } else {
            syncButton.setBackgroundResource(R.drawable.sync_normal);
        }
    } else {
      syncButton.setBackgroundResource(R.drawable.sync_error);
    }

    // Work mode 0 labels the button as disabled and shows only the application-disabled panel. Any
    // other mode shows the sync and mode panels and a time-since-last-sync label.
    if (workMode == 0) {
        syncButton.setLabelText(getString(R.string.sync_disabled));
        findViewById(R.id.layoutPanelSyncInfo).setVisibility(View.GONE);
        findViewById(R.id.layoutPanelModeInfo).setVisibility(View.GONE);
        findViewById(R.id.layoutPanelApplicationDisabled).setVisibility(View.VISIBLE);
        
    } else {
        findViewById(R.id.layoutPanelSyncInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutPanelModeInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutPanelApplicationDisabled).setVisibility(View.GONE);
        // A last sync time of 0 is taken as no sync yet, which gives the awaiting label.
        if (state.getLastSyncTime() == 0) {
          syncButton.setLabelText(getString(R.string.sync_awaiting));
        } else {
          // The difference is taken against elapsedRealtime, so the stored time must be in
          // milliseconds on that same since-boot clock. It is cut to whole seconds, then split
          // into hours and leftover minutes. Example: 5,430,000 ms gives 5430 s, which is 1 hour
          // and 30 minutes, so the hours-and-minutes label is used.
          long tDiff = (SystemClock.elapsedRealtime() -
                        state.getLastSyncTime()) / 1000;
          long diffHours = tDiff / 3600;
          long diffMins = (tDiff % 3600) / 60;

          // Only more than 24 whole hours gives the far-ago label, so 24 h 59 m still shows hours
          // and minutes. Under one minute shows the now label.
          if (diffHours > 24) {
            syncButton.setLabelText(getString(R.string.sync_time_far_ago));
          } else if (diffHours == 0 && diffMins == 0) {
            syncButton.setLabelText(getString(R.string.sync_time_ago_now));
          } else if (diffHours == 0) {
            syncButton.setLabelText(getString(R.string.sync_time_ago_mm,
                                              diffMins));
          } else {
            syncButton.setLabelText(
                getString(R.string.sync_time_ago_hh_mm, diffHours, diffMins));
          }
        }
    }
   
    final TextView tvEffectiveMode = (TextView) findViewById(R.id.tvEffectiveMode);
    int mode = settings.getEffectiveOperationMode(); 
    String[] workModes = getResources().getStringArray(R.array.work_modes_panel);
    
    // The effective mode indexes the work_modes_panel array. An index outside it hides both the
    // mode panel and the disabled panel and leaves the mode text unchanged.
    if (mode >= 0 && mode < workModes.length) {
        int attempts = state.getGpsErrorCount(this);
        
        // A positive GPS error count is appended to the mode name as a search-attempt count.
        if (attempts > 0) {
            tvEffectiveMode.setText(workModes[mode] + " " + 
                getString(R.string.gps_search_attempt_count, 
                                attempts));            
        } else {
            tvEffectiveMode.setText(workModes[mode]);
        }
        
        if (workMode != 0) {
            findViewById(R.id.layoutPanelModeInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutPanelApplicationDisabled).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layoutPanelModeInfo).setVisibility(View.GONE);
            findViewById(R.id.layoutPanelApplicationDisabled).setVisibility(View.VISIBLE);        
        }
        
        // Update schedule and charging notifications
        
        ImageView iconSchedule = (ImageView) findViewById(R.id.iconSchedule);
        ImageView iconCharging = (ImageView) findViewById(R.id.iconCharging);
        
        // The schedule and charging icons show only when the work mode is not 0 and the matching
        // setting is on.
        if (workMode != 0) {
            iconSchedule.setVisibility(settings.isScheduleEnabled() ? View.VISIBLE : View.GONE);
            iconCharging.setVisibility(settings.isWorkModeOnCharging() ? View.VISIBLE : View.GONE);
        } else {
            iconSchedule.setVisibility(View.GONE);
            iconCharging.setVisibility(View.GONE);        
        }
    } else {
        findViewById(R.id.layoutPanelModeInfo).setVisibility(View.GONE);
        findViewById(R.id.layoutPanelApplicationDisabled).setVisibility(View.GONE);        
    }
    
    if (state.isGpsProviderEnabled()) {
      layoutPanelGpsError.setVisibility(View.GONE);
    } else {
      layoutPanelGpsError.setVisibility(View.VISIBLE);
    }

    if (state.isNetworkEnabled()) {
      layoutPanelNetworkError.setVisibility(View.GONE);
    } else {
      layoutPanelNetworkError.setVisibility(View.VISIBLE);
    }
  }

  private void startStatusRefresh() {
    // Stopping first means a repeated call replaces the timer and monitor instead of leaving a
    // second pair running.
    stopStatusRefresh();

    refreshTimer = new Timer();
    TimerTask polltask = new MainUiPollTask(this);
    // The first run happens at once, then the task repeats every 1000 ms.
    refreshTimer.schedule(polltask,
                          0, 1 * 1000);
    statusSubscription = ru.welrizo.datalog_status.GpsStatusController
        .startMonitor(MainUi.this, new MainUiRefreshRunnable(this));
  }

  private void stopStatusRefresh() {
    if (refreshTimer != null) {
      refreshTimer.cancel();
      refreshTimer = null;

      // Stopped under the timer's null check, which works because both are set in the same call.
      statusSubscription.stop();
      statusSubscription = null;
    }
  }

  void openActivationScreen() {
    // The literal string null selects the default registration screen. Two known types pick their
    // own screens, and any other value is only logged, so no screen opens.
    String activationType = Application.getAppProperty(this, "activation_type");
    Intent intent;
    
    if (!activationType.equals("null")) {
        if (activationType.equals("tele2_b2c")) {
            intent = new Intent(this, RegisterB2CTele2Entry.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older systems get just
            // CLEAR_TOP and NEW_TASK. The same check repeats in the other branches.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            
            startActivity(intent);
        } else if (activationType.equals("tele2_b2b")) {
            intent = new Intent(this, RegisterB2BTele2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            
            startActivity(intent);
        } else {
            ru.welrizo.util.AppLogger.getInstance().error("Unknown activation type: " + activationType);
        }
    } else {
        intent = new Intent(this, RegisterEntry.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        
        startActivity(intent);
        // Only the default registration path adds the slide transition.
        overridePendingTransition(Application.getSlideOverlapRightIn(),
                                  Application.getSlideOverlapLeftOut());
    }
  }

  void onSosLongClick(View button) {

      // With an SOS viewer installed, the press opens it through an implicit intent whose type
      // extra is sos. Otherwise the SOS is sent from here, and MainUiSosCallback receives the
      // result.
      if (Application.hasSosViewer(MainUi.this)) {
          Intent intent = new Intent("com.wind.sos.VIEW");
          intent.putExtra("type", "sos");
          startActivity(intent);
      }
      else {
          ru.welrizo.network.SosSender.send(this, new MainUiSosCallback(this));
      }
  }

  void manualSync() {
    DataLogPoller.requestManualSync(MainUi.this);
  }

  /**
   * The button handler acts only when the status reports the network as enabled, and it asks for
   * an auth check before the sync request. The overload above skips that check.
   */
  public void manualSync(View button ) {
      if(ru.welrizo.datalog_status.GpsStatusController.copyState().isNetworkEnabled()) {
          HttpApiPoller.requestAuthCheck(getApplicationContext());
          manualSync();
      }
  }

  // Override methods

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // An intent carrying FORCE_ACTIVITY_EXIT as true closes the screen before tracking starts or
      // a layout is set, so nothing else in onCreate runs.
      if (getIntent().getBooleanExtra("FORCE_ACTIVITY_EXIT", false)) {
          finish();
          return;
      }

      Application.startTracking(this);
      setContentView(R.layout.activity_main_ui);
      final ImageView imgSOSButton = (ImageView)
              findViewById(R.id.imageViewSOSButton);
      imgSOSButton.setOnLongClickListener(new MainUiLongClickListener(
          this, imgSOSButton
      ));
      applyCommonFonts();
      syncButton = new MainUiStatusView(this, this, R.id.buttonSync, R.id.tvSync);

      EventReceiverNetwork.register(MainUi.this);

      if (initialSyncPending) {
          manualSync();
          initialSyncPending = false;
      }
  }

  @Override
  protected void onPause() {
    // The refresh timer and monitor run only between onResume and onPause.
    stopStatusRefresh();

    Application.removeActiveTag("MainActivity");
    super.onPause();
  }

  @Override
  protected void onResume() {

    super.onResume();
    // The MainActivity tag marks this screen as active until onPause removes it.
    Application.addActiveTag("MainActivity");
    startStatusRefresh();

    ru.welrizo.core.SettingsStore settings = Application.getSettings(this);
    // An uncompleted tour replaces this screen with Demo. Otherwise an auth check is requested
    // when the network is reported enabled.
    if (!settings.isDemoTourCompleted()) {
        Intent intent = new Intent(this, Demo.class);
        startActivity(intent);
        finish();
        overridePendingTransition(Application.getSlideOverlapRightIn(),
                                  Application.getSlideOverlapLeftOut());
    } else {
        if(ru.welrizo.datalog_status.GpsStatusController.copyState().isNetworkEnabled()) {
            HttpApiPoller.requestAuthCheck(getApplicationContext());
        }
    }
  }

  public void showGpsSettings(View button) {
    Intent iSettings = new Intent(
        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    startActivity(iSettings);
    overridePendingTransition(Application.getSlideOverlapRightIn(),
                              Application.getSlideOverlapLeftOut());
  }

  public void showNetworkSettings(View button) {
    Intent iSettings;
    // API 11 and later open the general settings screen, and older systems open the wireless
    // settings.
    if (android.os.Build.VERSION.SDK_INT >=
        android.os.Build.VERSION_CODES.HONEYCOMB) {
        iSettings =
          new Intent(android.provider.Settings.ACTION_SETTINGS);
    } else {
      iSettings = new Intent(android.provider.Settings.
          ACTION_WIRELESS_SETTINGS);
    }
    startActivity(iSettings);
    overridePendingTransition(Application.getSlideOverlapRightIn(),
                              Application.getSlideOverlapLeftOut());
  }

  public void showSOSHint(View button) {
    // Let us cancel a prior visible Toast message (if any),
    // and let us immediately present the newest one.

    if (mSosHelpToast != null) {
      mSosHelpToast.cancel();
    }

    mSosHelpToast = Toast.makeText(this,
        getString(R.string.toast_sos_hint),
        Toast.LENGTH_SHORT);
    mSosHelpToast.show();
  }

  public void startActivityHelp(View button) {
    Intent iActHelp = new Intent(this, Demo.class);
    startActivity(iActHelp);

    overridePendingTransition(Application.getSlideOverlapRightIn(),
                              Application.getSlideOverlapLeftOut());
  }

  public void startActivitySettings(View button) {
      // Open the settings view
      Intent iActSettings = new Intent(this, Settings.class);
      startActivity(iActSettings);

    overridePendingTransition(Application.getSlideOverlapRightIn(),
                              Application.getSlideOverlapLeftOut());
  }

  // View identifiers

  private static final int[] FIELDS_TO_FONTIFY = new int[] {
      R.id.tvSyncNotice,
      R.id.tvSync,
      R.id.tvSyncBufferUsed,
      R.id.tvGpsErrorHeader,
      R.id.tvGpsErrorText,
      R.id.tvNetworkErrorHeader,
      R.id.tvNetworkErrorText,
      R.id.tvEffectiveMode,
      R.id.tvApplicationDisabled
  };
}

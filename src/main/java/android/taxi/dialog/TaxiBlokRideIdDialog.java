/*
 * Shows a dialog with a ride id string and a close button, sized to the shorter side of the
 * screen. Constructing it builds the content in onCreate and shows it at once, so callers need no
 * separate show call.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.content.Context;
import android.taxi.R;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

public class TaxiBlokRideIdDialog extends TaxiDialog {
    //region - Local variables
    TextView idTarget;
    ImageButton btnClose;
    private Context mCtx;
    View view;
    private int mSelectedTheme;
    Activity activity;
    String id;
    //endregion

    public TaxiBlokRideIdDialog(Context context, int theme, int layoutResID, boolean cancelable, Activity ac, String id) {
        super(context, theme, layoutResID, cancelable, TaxiDialogType.TaxiBlokDialog);

        mCtx = context;
        view = findViewById(layoutResID);
        mSelectedTheme = theme;
        this.activity = ac;
        this.id = id;
        // This onCreate takes no Bundle, so it is not the Dialog lifecycle callback and is invoked
        // here by hand before show.
        this.onCreate();
        this.show();
    }

    public void onCreate() {
        //<editor-fold, description="Layout Params">

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Use the shorter side of the display as dialog width
        int width;
        // Taking the smaller dimension gives the same width in either orientation: 1080x1920 and
        // 1920x1080 both give 1080 pixels.
        if (displaymetrics.widthPixels < displaymetrics.heightPixels) {
            width = displaymetrics.widthPixels;
        } else {
            width = displaymetrics.heightPixels;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setLayout(params.width, params.height);

        //</editor-fold>

        //<editor-fold, description="UI">
        view = activity.getLayoutInflater().inflate(R.layout.dialog_taxi_blok_ride_id, null);
        // The inflated view replaces the one fetched in the constructor and becomes the content
        // that idTarget and btnClose are looked up in.
        setContentView(view);
        idTarget = findViewById(R.id.idTarget);
        idTarget.setText(id);

        //region Close button
        btnClose = (ImageButton) findViewById(R.id.btnClose);

        // The null check lets the layout omit the close button without a crash.
        if (btnClose != null) {
            btnClose.setOnClickListener(view -> dismiss());
        }
        //</editor-fold>
    }
}

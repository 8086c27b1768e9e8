/*
 * Runs the start screen: a three-step banner cycles under two buttons, one opening a video link
 * and one starting the connection flow. The banner uses two stacked layers. A Handler timer loads
 * the next step into the second layer and animates it, and the animation end copies that step into
 * the first layer, hides the second and schedules the next tick; mStep is shared between them.
 * Connecting runs a chain of Bluetooth and location checks, and permission and activation
 * callbacks re-enter that chain until it reaches the scan screen. The chosen device goes to the
 * connect screen, and a successful connection opens the main screen.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Starter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Classes.ScanDevice;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Connect.ConnectActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Scan.ScanActivity;
import com.valrinia.android.potagerconnecte.veritable.Managers.GardenManager;
import com.valrinia.android.potagerconnecte.veritable.R;

/**
 * Activity that allow user to connect to the potager
 *
 */
public class StarterActivity extends AppCompatActivity {

    /**
     * Request codes tell apart the results arriving in onActivityResult and
     * onRequestPermissionsResult; REQUEST_SCAN is also sent to the scan screen as its "request"
     * extra.
     */
    private static final int REQUEST_SCAN = 1;
    private static final int REQUEST_CONNECT = 2;
    private static final int REQUEST_BLUETOOTH_ACTIVIATION = 21;
    private static final int REQUEST_BT_PERMS= 56;

    /**
     * Shared fade from transparent to opaque over 2000 ms, started on the second banner layer at
     * each timer tick; its listener advances the cycle.
     */
    private AlphaAnimation alphaAnimation;

    /**
     * Button row, brought to front after each layer change so the banner layers stay beneath it.
     */
    private LinearLayout buttons;

    /**
     * First banner layer, which keeps showing the current step between animations.
     */
    private LinearLayout background1;
    private TextView text1;
    private ImageView icon1;

    /**
     * Second banner layer, loaded with the next step and animated above the first.
     */
    private LinearLayout background2;
    private TextView text2;
    private ImageView icon2;
    /**
     * Index of the step to show at the next tick, cycling 0, 1, 2; onCreate shows step 0 and
     * leaves it at 1.
     */
    private int mStep = 0;

    private Button mFirstStepButton;
    private Button mConnectPotagerButton;

    /**
     *
     * @param context
     * @return intent to starter screen
     */
    static public Intent newInstance(Context context)
    {
        return new Intent(context, StarterActivity.class);
    }

    /**
     * Show this activity
     *
     * @param context
     */
    static public void show(Context context)
    {
        context.startActivity(newInstance(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w("TOKOM", "Starter onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starter);

        buttons = findViewById(R.id.buttons);

        background1 = findViewById(R.id.background1);
        text1 = findViewById(R.id.text1);
        icon1 = findViewById(R.id.icon1);

        background2 = findViewById(R.id.background2);
        text2 = findViewById(R.id.text2);
        icon2 = findViewById(R.id.icon2);

        // Post-increment: step 0 fills the first layer and mStep moves to 1, so the first tick
        // shows step 1.
        loadInformationsFromStep(1, mStep++);
        background2.setVisibility(View.INVISIBLE);

        this.alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        this.alphaAnimation.setDuration(2000);
        this.alphaAnimation.setStartOffset(0);

        this.alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Copy the step just animated into the first layer, so the first layer already
                // shows it when the second is hidden.
                loadInformationsFromStep(1, mStep);
                background2.setVisibility(View.INVISIBLE);
                // Wrap after the last step: from 2 the increment gives 3, which resets to 0.
                if( ++mStep > 2) mStep = 0;
                // Next tick after 4000 ms; with the 2000 ms fade, one step lasts about six
                // seconds.
                mTimerHandler.postDelayed(mTimerRunnable, 4000);
            }
        });

        mFirstStepButton = findViewById(R.id.starter_first_step_button);
        mFirstStepButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Tools.openUrl(StarterActivity.this, Global.videoUrl);
            }
        });

        mConnectPotagerButton = findViewById(R.id.starter_connect_button);
        mConnectPotagerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                checkServicesAndAuthBeforeScanning();
            }
        });

        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                updateForCurrentStep();
            }
        };

        // Handler bound to the thread running onCreate, so each tick touches the views on that
        // thread; onDestroy removes pending runs.
        mTimerHandler = new Handler();
        // First tick comes one second after creation.
        mTimerHandler.postDelayed(mTimerRunnable, 1000);
    }

    /**
     * Checks run in a fixed order and stop at the first that fails: BLE permissions, Bluetooth on,
     * location service, location permission. Only when all pass is the scan screen started for a
     * result. A failing check either asks the system, whose answer comes back through
     * onRequestPermissionsResult or onActivityResult and calls this again, or shows a message and
     * ends the chain.
     */
    protected void checkServicesAndAuthBeforeScanning(){
        // check BLE permissions
        if (!Tools.checkPermissionBLE(StarterActivity.this)) {

            Log.i("BLE", "requesting BLE permissions");
            // request permissions ble check
            ActivityCompat.requestPermissions(StarterActivity.this,
                    new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                    REQUEST_BT_PERMS);
        } else if (Tools.isBluetoothNeedActivation(StarterActivity.this, true, REQUEST_BLUETOOTH_ACTIVIATION)) {

            Log.w("BLE", "BT activation requested");
        }
        // check location service is enabled
        else if(!Tools.accessServiceIsEnabled(StarterActivity.this)) {

            Tools.showServiceLocalisationDisabled(StarterActivity.this, null, getString(R.string.common_gps_no_service), null);
        }
        // check location permission
        else if(!Tools.accessLocationIsAllowed(StarterActivity.this)) {

            Tools.showMissingPermission(StarterActivity.this, null, getString(R.string.common_gps_no_authorization), null);
        }
        else {

            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra("request", REQUEST_SCAN);
            startActivityForResult(intent, REQUEST_SCAN);
        }
    }

    /**
     * Set only by onBackPressed and read in onDestroy, to tell leaving with back apart from
     * finishing after a connection.
     */
    private boolean finishFromBack;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.w("TOKOM", "Starter onDestroy");
        // Drop any pending tick so no timer run reaches this activity after destruction.
        mTimerHandler.removeCallbacks(mTimerRunnable);

        // when leaving with back, disconnect and close the app
        if (finishFromBack) {

            GardenManager.getInstance().disconnect();
            // if back was used we kill all
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        Log.d("BLE", "onRequestPermissionsResult " + requestCode);
        // Only the BLE request is handled here. The grant is judged by asking Tools again rather
        // than by reading grantResults; if it is still missing, a message is shown and the chain
        // stops.
        if (requestCode == StarterActivity.REQUEST_BT_PERMS) {

            // check for user is not allowed
            if (!Tools.checkPermissionBLE(StarterActivity.this)) {

                Tools.showMissingPermission(StarterActivity.this, null, getString(R.string.common_ble_no_authorization), null);
            }
            // user allowed !
            else {

                // Granted: rerun the whole chain from the start, which now goes on to the
                // Bluetooth check.
                checkServicesAndAuthBeforeScanning();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Set the flag before super, because super finishes the activity and onDestroy reads the
        // flag.
        finishFromBack = true;
        super.onBackPressed();
    }

    /**
     * Fills one banner layer with a step's icon, text and gradient. A position below 2 targets the
     * first layer, and any other position targets the second. Steps 0 and 1 each pick their own
     * set; 2 and any other value fall to the third set.
     */
    private void loadInformationsFromStep(int position, int step) {

        Drawable icon;
        String str;
        Drawable background;

        switch (step) {

            case 0:

                icon = getDrawable(R.drawable.starter_first_step);
                str = getString(R.string.screen_starter_red_message);
                background = getDrawable(R.drawable.gradient_orange_to_red);
                break;

            case 1:

                icon = getDrawable(R.drawable.starter_second_step);
                str = getString(R.string.screen_starter_blue_message);
                background = getDrawable(R.drawable.gradient_blue_to_purple);
                break;

            case 2:
            default:

                icon = getDrawable(R.drawable.starter_third_step);
                str = getString(R.string.screen_starter_green_message);
                background = getDrawable(R.drawable.gradient_teal_to_green);
                break;
        }

        if( position < 2 ) {

            background1.setBackground(background);
            text1.setText(str);
            icon1.setImageDrawable(icon);
        }
        else {

            background2.setBackground(background);
            text2.setText(str);
            icon2.setImageDrawable(icon);
        }
    }

    /**
     * Timer pair created in onCreate; each run calls updateForCurrentStep once, and the animation
     * end posts the next run.
     */
    private Handler mTimerHandler;
    private Runnable mTimerRunnable;

    /**
     * One tick: load mStep into the second layer, raise it above the first, then raise the buttons
     * above it and start the fade. The order of the raises keeps the buttons on top.
     */
    private void updateForCurrentStep(){

        loadInformationsFromStep(2, mStep);
        background2.bringToFront();
        buttons.bringToFront();
        background2.startAnimation(alphaAnimation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("TOKOM", "onActivityResult "+requestCode);

        // Bluetooth activation: a cancel shows a message and stops; any other result reruns the
        // checks.
        if (requestCode == REQUEST_BLUETOOTH_ACTIVIATION) {

            // ble not activated
            if( resultCode == RESULT_CANCELED ) {

                Log.w("BLE", "BLUETOOTH NOT ACTIVATED");
                // display not autorised message
                Tools.showMissingPermission(StarterActivity.this, null, getString(R.string.common_ble_no_service), null);
            } else {

                // call back to check all again
                checkServicesAndAuthBeforeScanning();
            }
        }
        else if (requestCode == REQUEST_SCAN) {

            // A scan result carrying a device starts a direct connect to it; a result without one,
            // or a cancel, leaves the user on this screen.
            if (resultCode == RESULT_OK) {

                ScanDevice device = data.getParcelableExtra("device");
                if (device != null) {

                    Intent intent = new Intent(StarterActivity.this, ConnectActivity.class);
                    intent.putExtra("request", ConnectActivity.REQUEST_DIRECT_CONNECT);
                    intent.putExtra("device", device);
                    startActivityForResult(intent, REQUEST_CONNECT);
                }
            }
        }
        else if (requestCode == REQUEST_CONNECT) {

            // Only a successful connection moves on. finish removes this screen, and because
            // finishFromBack stays false, onDestroy neither disconnects nor kills the process.
            if (resultCode == RESULT_OK) {

                MainActivity.show(StarterActivity.this);
                finish();
            }
        }
    }
}

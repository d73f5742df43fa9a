/*
 * Settings screen whose buttons each call into the running MainActivity, fetched through its
 * static getmInstanceActivity at click time. Most of them pass this screen as the Activity, so the
 * dialogs and Play's purchase sheet open over settings.
 */
package com.torladex.watchflashcard_us;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings screen: each button hands on to the main screen's MainActivity.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.buttonSelect).setOnClickListener(v -> {
            MainActivity.getmInstanceActivity().onClickSelect(this);
        });
        findViewById(R.id.buttonAddTXT).setOnClickListener(v -> {
            MainActivity mainActivity = MainActivity.getmInstanceActivity();
            // Set before getTXT so that MainActivity handles the coming file-pick result as an
            // import; the import clears it again.
            mainActivity.isWaitingTXT = true;
            mainActivity.getTXT();
            // The title dialog that follows the pick opens on the main screen.
            finish();
        });
        findViewById(R.id.buttonDelete).setOnClickListener(v -> {
            MainActivity.getmInstanceActivity().deleteData(this);
        });
        findViewById(R.id.buttonHelpFormat).setOnClickListener(v -> {
            MainActivity.getmInstanceActivity().onHelpCustomFlashcard(this);
        });
        findViewById(R.id.buttonHelpSync).setOnClickListener(v -> {
            MainActivity.getmInstanceActivity().onHelpSync(this);
        });
        findViewById(R.id.buttonHelpOrder).setOnClickListener(v -> {
            MainActivity.getmInstanceActivity().onHelpMechanism(this);
        });
        findViewById(R.id.buttonPremium).setOnClickListener(v -> {
            MainActivity.getmInstanceActivity().billing.purchase(this);
        });
    }
}

/*
 * About screen: it fills in the app name and the version from the package manager, opens the
 * privacy policy URI from AppConfig in a viewing app, and opens the instruction screen; Up closes
 * it.
 */
package com.rallerix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pl.rallerix.wicar.R;

/**
 * "About": the app name and version, the privacy policy and the slide instructions.
 */
public class OAplikacjiActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_o_aplikacji);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.nazwaAplikacji)).setText(R.string.nazwa_aplikacji);
        ((TextView) findViewById(R.id.wersjaAplikacji)).setText(getString(R.string.o_aplikacji_wersja, getVersionName()));

        findViewById(R.id.politykaPrywatnosciButton).setOnClickListener(this::onPrivacyPolicyClick);
        findViewById(R.id.instrukcjaButton).setOnClickListener(this::onInstructionsClick);
    }

    private String getVersionName() {
        try {
            // Reads the installed version name; the catch returns "", so the version line is still
            // filled in, just without a number.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private void onPrivacyPolicyClick(View v) {
        // ACTION_VIEW lets the system pick an app, such as a browser, to show the policy address.
        startActivity(new Intent(Intent.ACTION_VIEW, AppConfig.getInstance(this).getPrivacyPolicyUri()));
    }

    private void onInstructionsClick(View v) {
        startActivity(new Intent(this, InstrukcjaActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate arrives here; finish returns to the screen below
        // instead of starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Intermediate screen holding a URL taken from its intent; when the user confirms, it closes
 * itself and opens WebActivity with that URL, and Up navigation simply closes it.
 */
package com.rallerix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import pl.rallerix.wicar.R;

public class PrzedDodaniemActivity extends AppCompatActivity {
    private String url;

    /**
     * The URL is stored under "parUrl", the key that onCreate reads back.
     */
    public static Intent createIntent(Activity activity, String url) {
        Intent i = new Intent(activity, PrzedDodaniemActivity.class);
        i.putExtra("parUrl", url);
        return i;
    }

    public static void launch(Activity activity, String url) {
        activity.startActivity(createIntent(activity, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_przed_dodaniem);
        url = getIntent().getStringExtra("parUrl");
    }

    public void onDajeClick(View view) {
        // finish only marks this screen to close, so WebActivity still starts, and this screen
        // does not stay behind it in the back stack.
        finish();
        WebActivity.start(this, url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

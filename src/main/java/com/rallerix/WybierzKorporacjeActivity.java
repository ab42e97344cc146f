/*
 * Lets the user pick one taxi corporation for an order and passes the choice on to the
 * confirmation screen. The order arrives as JSON in the launch extras; its matching corporations,
 * drawn from the stored corporation list, fill a single-choice list whose taps set selectedIndex.
 * Confirming wraps the order and the chosen corporation into a corporate order and starts the
 * confirmation screen for a result, which this screen hands back to its own caller before closing.
 */
package com.rallerix;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.rallerix.booking.CorporateOrder;
import com.rallerix.booking.Order;
import com.rallerix.booking.TaxiCompany;
import com.rallerix.tools.SnackbarUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.rallerix.wicar.R;

public class WybierzKorporacjeActivity extends AppCompatActivity {
    private static final String TAG = AppUtils.getSimpleClassName( WybierzKorporacjeActivity.class );
    ListView listView;
    Order order;
    /**
     * Index into corporations of the tapped row; -1 means nothing chosen yet, which wybierz
     * rejects with a snackbar.
     */
    int selectedIndex = -1;
    /**
     * Kept in the same order as the adapter's names, so a list position indexes straight into it.
     */
    ArrayList<TaxiCompany> corporations;

    private void onCorporationSelected( AdapterView<?> parent, View view, int position, long id ) {
        selectedIndex = position;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
        super.onActivityResult( requestCode, resultCode, intent );
        // Whatever the confirmation screen returns, code and data, is forwarded unchanged to this
        // screen's caller, so this screen never stays on top after confirmation.
        setResult( resultCode, intent );
        finish();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_wybierz_korporacje );
        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        listView = (ListView) findViewById( R.id.lista_korporacji );
        listView.setEmptyView( findViewById( R.id.info_brak ) );

        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            String zamowienieDoPotwierdzeniaJson = extras.getString( "zamowienieDoPotwierdzenia" );
            try {
                order = Order.fromJson( new JSONObject( zamowienieDoPotwierdzeniaJson ) );
            } catch ( JSONException e ) {
                e.printStackTrace();
            }

            AppPreferences p = new AppPreferences( this );
            Log.i( TAG, zamowienieDoPotwierdzeniaJson );
            // Only corporations from the stored list that the order's getCorporations keeps are
            // offered, and their names fill the adapter in the same order.
            corporations = order.getCorporations( TaxiCompany.parseByRealId( p.getCorporationList(), true ) );
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>( this,
                            android.R.layout.simple_list_item_single_choice, TaxiCompany.namesOf( corporations ) );
            listView.setAdapter( adapter );
            listView.setOnItemClickListener( ( parent, view, position, id ) -> onCorporationSelected( parent, view, position, id ) );
            listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void wroc( View view ) {
        finish();
    }

    @SuppressWarnings("UnusedParameters")
    public void wybierz( View v ) {
        if ( selectedIndex == -1 ) {
            new SnackbarUtils.SnackbarBuilder( Snackbar.make( findViewById( R.id.rootLayout ), R.string.nie_wybrales_korporacji, Snackbar.LENGTH_LONG ) ).applyDefaultStyle( this ).show();
        } else {
            Intent intent = new Intent( this, PotwierdzenieZamowieniaActivity.class );
            // Uptime in milliseconds at the moment of choosing, sent under the key the
            // confirmation screen reads.
            intent.putExtra( "kiedyBylaOdpowiedz", SystemClock.uptimeMillis() );

            TaxiCompany selectedCorporation = corporations.get( selectedIndex );
            // The order is rebuilt around the chosen corporation's real id and name and sent on as
            // JSON under the same key this screen received it with.
            CorporateOrder selectedCorporateOrder = new CorporateOrder( order, selectedCorporation.getRealId(), -1, selectedCorporation.getName() );

            try {
                intent.putExtra( "zamowienieDoPotwierdzenia", selectedCorporateOrder.toCorporateJson().toString() );
            } catch ( JSONException e ) {
                e.printStackTrace();
            }

            startActivityForResult( intent, 0 );
        }
    }
}

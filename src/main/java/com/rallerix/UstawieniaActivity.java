/*
 * Hosts the settings screen, a preference fragment that opens the favorites list and turns an
 * edited phone number into an SMS registration request. A change to the number preference starts
 * at most one background task at a time; the task posts the number to a server picked by that
 * number, then on the main thread either opens the SMS confirmation screen or maps the server's
 * error to a snackbar. The fragment's task field is the shared state: it is set when a request
 * starts and cleared when it finishes, which is what blocks parallel requests. A touch listener on
 * the list also lets disabled preferences react to taps.
 */
package com.rallerix;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import timber.log.Timber;

import com.google.android.material.snackbar.Snackbar;
import com.rallerix.booking.Credentials;
import com.rallerix.tools.AppCompatPreferenceActivity;
import com.rallerix.tools.DialogPhoneNumber;
import com.rallerix.tools.HttpUtils;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.SnackbarUtils;
import com.rallerix.tools.TextHelper;

import java.util.HashMap;

import org.json.JSONObject;

import pl.rallerix.wicar.R;

public class UstawieniaActivity extends AppCompatPreferenceActivity {
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Replacing the content view each time means the fragment, not this activity, owns every
        // preference and menu action.
        getFragmentManager().beginTransaction().replace( android.R.id.content, new SettingsFragment() )
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Holds the running registration, or null when none is in flight; it is cleared in
         * onPostExecute so a later change can start a new one.
         */
        private PhoneRegistrationTask registrationTask;

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onCreate( Bundle savedInstanceState ) {
            super.onCreate( savedInstanceState );
            addPreferencesFromResource( R.xml.pref_general );
            setHasOptionsMenu( true );

            // The number already stored is only shown as the preference summary; the edited value
            // reaches the server through onPhoneNumberChanged.
            AppPreferences sp = new AppPreferences( getActivity() );
            String nrtel = sp.getPhoneNumber();

            findPreference( "key_ulubione" ).setOnPreferenceClickListener( this::openFavorites );

            DialogPhoneNumber nrTelPreference = (DialogPhoneNumber) findPreference( "key_nr_tel" );
            nrTelPreference.setOnPreferenceChangeListener( ( preference, obj ) -> onPhoneNumberChanged( preference, obj ) );
            nrTelPreference.setSummary( nrtel );

        }

        private boolean openFavorites( Preference preference ) {
            startActivity( new Intent( getActivity(), UlubioneActivity.class ) );
            return true;
        }

        // Starts the SMS registration for the new number; the stored value is not changed here.
        private boolean onPhoneNumberChanged( Preference preference, Object newValue ) {
            // A second edit while a request is pending is dropped rather than queued, so only one
            // SMS request is ever sent at a time.
            if ( registrationTask == null ) {
                registrationTask = new PhoneRegistrationTask( newValue.toString() );
                registrationTask.execute();
            }

            // Returning false tells the preference framework to reject the new value, so the shown
            // number stays as before until registration is confirmed elsewhere.
            return false;
        }

        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState ) {
            View view = super.onCreateView( inflater, container, savedInstanceState );

            ListView listView = view.findViewById( android.R.id.list );
            // Lets disabled preferences still deliver clicks to their listener.
            listView.setOnTouchListener( new View.OnTouchListener() {

                // Position under the last ACTION_DOWN; -1 until the first press.
                private int lastTouchedPosition = -1;

                @Override
                public boolean onTouch( View v, MotionEvent event ) {
                    int touchedPosition = listView.pointToPosition( (int) event.getX(), (int) event.getY() );
                    if ( event.getAction() == MotionEvent.ACTION_UP ) {
                        // A press and release on the same row counts as a tap; moving to another
                        // row between down and up fires nothing.
                        if ( touchedPosition == lastTouchedPosition ) {
                            Preference clickedItem = (Preference) listView.getAdapter().getItem( touchedPosition );
                            // Enabled rows are skipped because the list already delivers their
                            // clicks, so only disabled rows with a listener are invoked here.
                            if ( clickedItem != null && !clickedItem.isEnabled() && clickedItem.getOnPreferenceClickListener() != null )
                                clickedItem.getOnPreferenceClickListener().onPreferenceClick( clickedItem );
                        }
                    } else if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                        lastTouchedPosition = touchedPosition;
                    }
                    // Returning false leaves the event unconsumed, so normal scrolling and clicks
                    // still work.
                    return false;
                }
            } );

            return view;
        }

        @Override
        public boolean onOptionsItemSelected( MenuItem item ) {
            int id = item.getItemId();
            if ( id == android.R.id.home ) {
                Intent intent = new Intent( getActivity(), GlownaActivity.class );
                // CLEAR_TOP with SINGLE_TOP closes this screen and goes back to the main screen
                // below it instead of stacking a second copy.
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                startActivity( intent );
                return true;
            }
            return super.onOptionsItemSelected( item );
        }

        /**
         * Runs the SMS registration request off the main thread and handles its outcome on the
         * main thread, where the fragment may already be detached.
         */
        public class PhoneRegistrationTask extends AsyncTask<Void, Void, JSONObject> {
            private final String phoneNumber;


            PhoneRegistrationTask( String phoneNumber ) {
                this.phoneNumber = phoneNumber;
            }

            /**
             * Called from doInBackground, so the key generation and corporation lookup run on the
             * worker thread.
             */
            private HashMap<String, Object> buildRequestParams() {
                HashMap<String, Object> params = new HashMap<>();
                String wygenerowanyKlucz = Integer.toString(TextHelper.generateRandomCode());
                // The corporation id is derived from the phone number through the app
                // configuration, so the number alone decides which corporation the request names.
                int idGlownejKorporacji = AppConfig.getInstance(getActivity()).findCorporationId(phoneNumber);

                params.put( "klucz", wygenerowanyKlucz );

                params.put( "idGlownejKorporacji", idGlownejKorporacji );
                params.put( "rodzajAplikacji", 1 );
                params.put( "wersjaKonfiguracji", 0 );
                params.put( "numerTelefonu", phoneNumber );
                return params;
            }

            @Override
            protected JSONObject doInBackground( Void... params ) {
                // For a number matching the master code no request is sent; the empty object has
                // no "konfig" and no "error", so onPostExecute goes straight to the confirmation
                // screen.
                if ( Credentials.matchesMasterCode( phoneNumber ) ) {
                    return new JSONObject();
                }

                // The base address also depends on the phone number, so different numbers may
                // reach different servers.
                String url = AppUtils.getBaseUrlForPhone( phoneNumber ) + "mobile/v2/" + "wyslijSMS";
                String reply = HttpUtils.httpPost( url, HttpUtils.buildQueryMap( buildRequestParams() ) );
                return JsonUtils.parseJsonObject( reply );
            }

            void applyConfig( JSONObject serverReply ) {
                JSONObject konfig = serverReply.optJSONObject( "konfig" );
                long lastModified = serverReply.optLong( "ostatniaModyfikacja" );
                Timber.d( "konfigAnaliza: %s %d", konfig.toString(), lastModified );
                AppConfig.getInstance( getActivity() )
                        .saveConfig( konfig, lastModified );
            }

            @Override
            protected void onPostExecute( JSONObject odpowiedzSerwera ) {
                // Cleared before the isAdded check so the fragment can start a new request even if
                // this result is thrown away.
                registrationTask = null;
                // A detached fragment has no activity or view for toasts, snackbars or new
                // screens, so the result is ignored.
                if ( !isAdded() ) {
                    return;
                }
                // A null reply is treated as a connection failure and reported with a toast
                // instead of a snackbar.
                if ( odpowiedzSerwera == null ) {
                    Timber.e( "onPostExecute: blad: noInternet" );
                    Toast.makeText( getActivity(), R.string.error_internet_conneciton, Toast.LENGTH_LONG ).show();
                } else {

                    if ( !odpowiedzSerwera.isNull( "konfig" ) ) {
                        applyConfig( odpowiedzSerwera.optJSONObject( "konfig" ) );
                    }

                    // A missing or null "error" means success: the number travels to the
                    // confirmation screen under the same key the preference uses.
                    if ( odpowiedzSerwera.isNull( "error" ) ) {
                        Timber.d( "done login" );
                        Intent intent = new Intent( getActivity(), RejestracjaTelefonuActivity.class );
                        intent.putExtra( "key_nr_tel", phoneNumber );
                        startActivity( intent );
                    } else {
                        String blad = odpowiedzSerwera.optString( "error" );
                        Timber.e( "onPostExecute: blad: %s", blad );
                        int messageId;
                        // Two steps: the server's error string is first turned into a message
                        // index, then the index picks the snackbar; any unlisted string becomes -1
                        // and shows the generic server error.
                        switch ( blad ) {
                            case "BRAKKONFIGURACJI":
                                messageId = 3;
                                break;
                            case "BRAKDANYCH":
                                messageId = 0;
                                break;
                            case "20":
                                messageId = 1;
                                break;
                            case "30":
                                messageId = 2;
                                break;
                            default:
                                messageId = -1;
                        }
                        switch ( messageId ) {
                            case 0: //nie wypelnione pole z numerem telefonu
                                new SnackbarUtils.SnackbarBuilder( Snackbar.make( getView(), R.string.error_field_required, Snackbar.LENGTH_LONG ) ).applyDefaultStyle( getActivity() ).show();
                                break;
                            case 3:
                                // Only this error also wipes the stored configuration before
                                // telling the user it is missing.
                                AppConfig.getInstance( getActivity() ).clearConfig();
                                new SnackbarUtils.SnackbarBuilder( Snackbar.make( getView(), R.string.error_brak_konfiguracji, Snackbar.LENGTH_LONG ) ).applyDefaultStyle( getActivity() ).show();
                                break;
                            case 1: //nieprawidlowy numer telefony
                                new SnackbarUtils.SnackbarBuilder( Snackbar.make( getView(), R.string.error_bad_phone_number, Snackbar.LENGTH_LONG ) ).applyDefaultStyle( getActivity() ).show();
                                break;
                            case 2: //za duzo prob rejestracji telefonu
                                new SnackbarUtils.SnackbarBuilder( Snackbar.make( getView(), R.string.error_too_many_sms, Snackbar.LENGTH_LONG ) ).applyDefaultStyle( getActivity() ).show();
                                break;
                            default: //nieznany blad
                                new SnackbarUtils.SnackbarBuilder( Snackbar.make( getView(), R.string.error_server, Snackbar.LENGTH_LONG ) ).applyDefaultStyle( getActivity() ).show();
                                break;
                        }
                    }
                }
            }

        }

    }
}

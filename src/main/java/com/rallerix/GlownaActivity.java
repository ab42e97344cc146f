/*
 * Main drawer screen: builds the navigation menu from AppConfig flags, creates one instance of
 * each screen fragment and swaps them into R.id.frame without a back stack, so onBackPressed walks
 * its own screen hierarchy. Two AsyncTasks post to the server: on a plain launch one checks the
 * configuration and may show a server message, and until a download has finished the other syncs
 * city and corporation lists into AppPreferences, then refreshes the call and favorites screens.
 * MonitorService is started and bound in onResume and released in onPause, and while bound it
 * feeds assignment lists to updateMonitorItems. onSaveInstanceState stores the visible screen as
 * an index from 0 to 7, which onCreate restores.
 */
package com.rallerix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.rallerix.booking.Assignment;
import com.rallerix.booking.Credentials;
import com.rallerix.booking.Order;
import com.rallerix.booking.StreetAddress;
import com.rallerix.booking.TaxiCompany;
import com.rallerix.booking.TripDestination;
import com.rallerix.tools.HttpUtils;
import com.rallerix.tools.JsonUtils;
import com.rallerix.tools.SnackbarUtils;
import com.rallerix.tools.TextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.rallerix.wicar.R;

import timber.log.Timber;

/**
 * Uzywane so dwa zrodla danych, jedno z serwera, z ktoreego korzystaja AsyncTaski (
 * {@link ConfigFetchTask} i
 * {@link CorporationsFetchTask})
 *
 * <p>
 * A drugie to {@link MonitorService}.
 * <p>
 * {@link #onResume()} bindService-uje serwis, a {@link #onPause()} odbindowuje go
 * <p>
 * Podstawowe ekrany wysiwetlane w ramach {@link FragmentTransaction} to {@link #homeFragment} , {@link #tripFragment},
 * {@link #orderFragment}, {@link #callFragment}, {@link #historyFragment}
 */
public class GlownaActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener {

  private static final String LOG_TAG = AppUtils.getSimpleClassName(GlownaActivity.class);
  //ekrany co na pasku

  private ActiveRideFragment tripFragment;

  /**
   * Reassigned by showOrderForTrip, showOrderAt and showOrderFor, so showOrder and state saving
   * use the most recently built order screen rather than the one made in onCreate.
   */
  private OrderFragment orderFragment;
  /**
   * Rebuilt by showTripInfo; onBackPressed asks the shown instance for its price request so it can
   * go back to the order screen.
   */
  private TargetAddressFragment targetAddressFragment;
  private TripHistoryFragment historyFragment;
  private CallFragment callFragment;
  private FavoritesFragment favoritesFragment;
  /**
   * Rebuilt by showCorporation with the pricing data it needs; onBackPressed reads that data back
   * to return to the address screen.
   */
  private PriceListFragment corporationFragment;

  //znikąd dostępne, widoczne np. na mapie
  private MainMapFragment homeFragment;


  private AppPreferences prefs;
  //referencja do taska, ktory pobiera dane z serwera
  private CorporationsFetchTask corporationsTask;
  private DrawerLayout drawerLayout;
  /**
   * Set by showFavoritesFromMenu; while true, Back on the favorites screen goes to the order
   * screen and clears the flag instead of going home.
   */
  private boolean openedFromMenu = false;
  boolean registered = false;
  /**
   * Becomes true once CorporationsFetchTask has finished, whether it succeeded or not, and
   * survives recreation under the key czyPobrano so onCreate does not start the download again.
   */
  private boolean dataDownloaded = false;

  /**
   * Reloaded from preferences on every onResume so that edits made on other screens show up.
   */
  ArrayList<StreetAddress> favoriteAddresses;
  private NavigationView navigationView;
  private MenuItem activeTripItem;
  private MenuItem callItem;
  private MenuItem cardsItem;
  private MenuItem favoritesItem;
  private MenuItem extraButtonItem;

  /**
   * Needs prefs to be set already, because the header shows the stored phone number. The menu
   * items kept in fields are reused by onResume and setActiveTripVisible to change visibility
   * without looking them up again. A favoriteCount above zero puts the "!" badge on the favorites
   * entry.
   */
  private void setupNavigation(int favoriteCount) {
    navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    TextView navHeaderTextView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_nr_tel);
    navHeaderTextView.setText(prefs.getPhoneNumber());

    setNavigationBadge(R.id.nav_ulubione_korporacje, favoriteCount > 0 ? "!" : null);
    activeTripItem = navigationView.getMenu().findItem(R.id.nav_aktywny_przejazd);
    favoritesItem = navigationView.getMenu().findItem(R.id.nav_ulubione_korporacje);
    // Favorites are hidden when the configuration names a main corporation; onResume re-applies
    // this flag and the next two.
    favoritesItem.setVisible(!AppConfig.getInstance(this).hasMainCorporation());
    callItem = navigationView.getMenu().findItem(R.id.nav_zadzwon);
    callItem.setVisible(AppConfig.getInstance(this).showCallButton);
    cardsItem = navigationView.getMenu().findItem(R.id.nav_karty);
    cardsItem.setVisible(AppConfig.getInstance(this).cardsEnabled);

    final AppConfig appConfig = AppConfig.getInstance(this);
    extraButtonItem = navigationView.getMenu().findItem(R.id.nav_dodatkowy_przycisk);
    // The extra entry takes its visibility, title and icon from the configuration, and tapping it
    // opens the URI from getNavUri.
    extraButtonItem.setVisible(appConfig.hasNavButton());
    extraButtonItem.setTitle(appConfig.navButtonName);
    extraButtonItem.setIcon(appConfig.getNavIconRes());
  }

  /**
   * Posts the app and configuration versions to mobile/v2/wersja; the reply may carry
   * configuration to store, an error code, or a result object holding a message for the user.
   */
  private class ConfigFetchTask extends AsyncTask<Void, Void, JSONObject> {

    private Credentials serverInfo;

    /**
     * Credentials are read once here, on the UI thread, so the URL and the parameters built on the
     * background thread come from the same snapshot.
     */
    ConfigFetchTask() {
      serverInfo = prefs.getCredentials();
    }

    /**
     * An empty or missing komunikat shows nothing; otherwise the text is linkified, and the
     * dialog's OK button exits the app when czyWylaczyc is true.
     */
    void showServerMessage(JSONObject result) {
      final String message = JsonUtils.optString(result, "komunikat", "");
      final boolean shouldExitApp = result.optBoolean("czyWylaczyc", false);
      Timber.d("analizaKomunikatu: %s, %b", message, shouldExitApp);
      if (!message.isEmpty()) {
        AlertDialog.Builder builder = new AlertDialog.Builder(GlownaActivity.this)
            .setMessage(TextHelper.linkify(message))
            .setTitle(R.string.nazwa_aplikacji)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
              onMessageDismissed(shouldExitApp, dialog, which);
            });

        // The builder is passed on to TextHelper.createLinkableDialog rather than shown here.
        TextHelper.createLinkableDialog(builder);
      }
    }

    /**
     * Dismisses first, then finishes every activity of the task and stops the service, but only
     * when the server asked for it.
     */
    private void onMessageDismissed(boolean shouldExitApp, DialogInterface dialog, int which) {
      dialog.dismiss();
      if (shouldExitApp) {
        exitApp();
      }
      //neutralna wiadomosc, zamkniecie dialogu
    }

    /**
     * Looks up a nested konfig object and the ostatniaModyfikacja timestamp in the given JSON and
     * stores both; optLong gives 0 when the timestamp is missing.
     */
    void applyConfig(JSONObject response) {
      JSONObject object = response.optJSONObject("konfig");
      long lastUpdate = response.optLong("ostatniaModyfikacja");
      Timber.d("konfigAnaliza: %s %d", object.toString(), lastUpdate);
      AppConfig appConfig = AppConfig.getInstance(getApplicationContext());
      appConfig.saveConfig(object, lastUpdate);
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
      String url = AppUtils.getApiBaseUrl(serverInfo) + "mobile/v2/wersja";
      // A null result reaches onPostExecute, which only logs it.
      JSONObject result = JsonUtils.parseJsonObject(HttpUtils.httpPost(url, HttpUtils.buildQueryMap(buildConfigParams())));
      return result;
    }

    /**
     * Every request carries a fresh random key, the main corporation id matched to the stored
     * credentials, fixed app kind and version values, the stored configuration version, and the
     * credentials code as the phone number.
     */
    private HashMap<String, Object> buildConfigParams() {
      HashMap<String, Object> parametry = new HashMap<>();
      parametry.put("klucz", TextHelper.generateRandomCode());
      parametry.put("idGlownejKorporacji", AppConfig.getInstance(GlownaActivity.this).findCorporationIdFor(serverInfo));
      parametry.put("rodzajAplikacji", 1);
      parametry.put("wersjaAplikacji", 360);
      parametry.put("wersjaKonfiguracji", prefs.getConfigVersion());
      parametry.put("numerTelefonu", serverInfo.getCode());
      return parametry;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
      if (result == null) {
        Timber.e("onPostExecute: blad: noInternet");
        //TODO blad tutaj obslugiwac?
      } else {
        // isNull is true both for a missing key and for JSON null, so configuration is applied
        // only when a value is present.
        if (!result.isNull("konfig")) {
          applyConfig(result.optJSONObject("konfig"));
        }

        // An error suppresses the message: BRAKKONFIGURACJI wipes the stored configuration and any
        // other code is only logged. Without an error, the dialog appears only if a result object
        // came back.
        if (!result.isNull("error")) {
          final String blad = result.optString("error");
          Timber.e("onPostExecute: blad: %s", blad);

          if ("BRAKKONFIGURACJI".equals(blad)) {
            AppConfig appConfig = AppConfig.getInstance(getApplicationContext());
            appConfig.clearConfig();
          }
          //TODO inny error odbierany

        } else {
          JSONObject wynik = result.optJSONObject("result");
          if (wynik != null) showServerMessage(wynik);
        }
      }
    }
  }

  /**
   * onPreExecute snapshots the stored versions and the cached corporation list on the UI thread,
   * doInBackground sends those versions to mobile/korporacje, and onPostExecute stores whatever
   * changed and then refreshes the call and favorites screens. It must be started with execute so
   * that onPreExecute runs before buildParams reads the versions.
   */
  private class CorporationsFetchTask extends AsyncTask<Void, Void, JSONObject> {

    private ArrayList<TaxiCompany> corporationCache;
    private String corporationsVersion;
    private String citiesVersion;
    /**
     * The list passed in from onCreate; it is changed in place and written back with setIdsToShow.
     */
    private ArrayList<Integer> favoriteIds;

    CorporationsFetchTask(ArrayList<Integer> favoriteIds) {
      this.favoriteIds = favoriteIds;
    }

    /**
     * Appends the id of each fetched company that is neither in the cached list nor already in
     * favoriteIds. Example: cache ids 1 and 2, fetched ids 1, 2 and 3, and an empty favoriteIds
     * give favoriteIds [3].
     */
    private void addMissingCorporations(ArrayList<TaxiCompany> fetchedList) {
      for (TaxiCompany company : fetchedList) {
        boolean found = false;
        for (TaxiCompany co : corporationCache) {
          if (co.getCompanyId() == company.getCompanyId()) {
            found = true;
            break;
          }
        }
        //nie ma korporacji w cache i nie ma jeszcze na liscie
        if (!found && !favoriteIds.contains(company.getCompanyId())) {
          favoriteIds.add(company.getCompanyId());
        }
      }
    }

    /**
     * citiesVersion and corporationsVersion come from onPreExecute, so the request reports the
     * versions stored before it was sent.
     */
    private HashMap<String, Object> buildParams() {
      HashMap<String, Object> parametry = new HashMap<>();
      parametry.put("klucz", Integer.toString(TextHelper.generateRandomCode()));
      parametry.put("time", AppUtils.getRequestDiagnostics(GlownaActivity.this));
      parametry.put("versionMiast", citiesVersion);
      parametry.put("versionKorporacje", corporationsVersion);
      return parametry;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
      String url = AppUtils.getApiBaseUrl(prefs.getCredentials()) + "mobile/korporacje";
      JSONObject result = JsonUtils.parseJsonObject(
          HttpUtils.httpPost(url, HttpUtils.buildQueryMap(buildParams())));
      return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
      // No response at all: a snackbar is shown and nothing stored changes.
      if (result == null) {
        new SnackbarUtils.SnackbarBuilder(
            Snackbar.make(
                navigationView,
                R.string.error_internet_conneciton,
                Snackbar.LENGTH_LONG))
            .applyDefaultStyle(GlownaActivity.this)
            .show();
      } else {
        if (result.isNull("error")) {
          // optString returns an empty string for a missing version, so the comparisons below
          // never call equals on null.
          final String newCityVersion = result.optString("versionMiast");
          final String newCorpVersion = result.optString("versionKorporacje");

          JSONArray newCities = result.optJSONArray("listaMiast");
          JSONArray newCorps = result.optJSONArray("listaKorporacji");


          AppPreferences.PreferencesEditor editor = prefs.edit();
          // A list is replaced only when its version changed and the array is present. For
          // example, stored 5 and received 6 with listaMiast missing keeps the old city list but
          // still records 6 below.
          if (!newCityVersion.equals(citiesVersion)) {
            if (newCities != null) {
              // synchronizacja
              editor.setCityList(newCities);
            }
          }

          if (!newCorpVersion.equals(corporationsVersion)) {
            if (newCorps != null) {
              editor.setCorporationList(newCorps);

              // New corporations are detected against the cache read in onPreExecute; the badge
              // then reflects the whole favoriteIds list, not only the ids added now.
              ArrayList<TaxiCompany> fetchedList = TaxiCompany.parseByRealId(newCorps, true);
              addMissingCorporations(fetchedList);
              setNavigationBadge(R.id.nav_ulubione_korporacje, favoriteIds.size() > 0 ? "!" : null);

            }
          }

          // Both versions and the id list go into one editor and are committed together.
          editor.setCityVersion(newCityVersion);
          editor.setCorporationVersion(newCorpVersion);
          editor.setIdsToShow(favoriteIds);
          editor.commit();
        } else {
          //error do update-tu zrobic
          new SnackbarUtils.SnackbarBuilder(
              Snackbar.make(
                  navigationView,
                  R.string.error_internet_conneciton,
                  Snackbar.LENGTH_LONG))
              .applyDefaultStyle(GlownaActivity.this)
              .show();

          // A server error shows the same connection snackbar and leaves the stored lists and
          // versions as they were.
          Timber.e("pobieranie listy error: %s", result.optString("error"));
        }
      }
      // Reached on every outcome, including no response and an error, so the download counts as
      // done and onCreate will not start it again for this activity or a restored one.
      corporationsTask = null;
      dataDownloaded = true;

      //update fragmentow, ktory tego potrzebuja

      callFragment.refresh();
      // Both dependent screens are told to reload after every attempt, successful or not.
      favoritesFragment.reloadData();
    }

    @Override
    protected void onPreExecute() {
      this.corporationsVersion = prefs.getCorporationVersion();
      citiesVersion = prefs.getCityVersion();
      corporationCache = TaxiCompany.parseByRealId(prefs.getCorporationList(), true);
    }
  }

  /**
   * Touches views, so it must run on the UI thread; updateActiveTripVisibility posts it with
   * runOnUiThread.
   */
  private void setActiveTripVisible(boolean visible) {
    //TODO to ma byc zoptymalizowane xD
    homeFragment.setActiveTripVisible(visible);
    activeTripItem.setVisible(visible);
  }

  private void updateTrips(List list) {
    tripFragment.setRides(list);
  }

  /**
   * Returns at once if the activity is already finishing, so repeated calls do nothing. Otherwise
   * it finishes every activity in the task, brings up the home screen in a new task and stops
   * MonitorService, which onResume had started in the foreground.
   */
  public static void exitApp(Activity activity) {
    if (activity.isFinishing()) return;

    activity.finishAffinity();

    Intent startMain = new Intent(Intent.ACTION_MAIN);
    startMain.addCategory(Intent.CATEGORY_HOME);
    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(startMain);

    activity.stopService(new Intent(activity, MonitorService.class));
  }

  /**
   * Opens the configured URI with whichever app handles ACTION_VIEW.
   */
  private void openExtraLink() {
    startActivity(new Intent(Intent.ACTION_VIEW, AppConfig.getInstance(this).getNavUri()));
  }

  private void updateActiveTripVisibility(final boolean visible) {
    //TODO a to czemu nie dziala?
    runOnUiThread(() -> setActiveTripVisible(visible));
  }

  public boolean isDataDownloaded() {
    return dataDownloaded;
  }

  /**
   * Null before the service connects and after onPause.
   */
  public MonitorService getMonitorService() {
    return monitorService;
  }

  /**
   * Compares by type: true when the argument is an instance of the class of the fragment in
   * R.id.frame, so a rebuilt instance of the same screen also counts as shown.
   */
  boolean isFragmentShown(Fragment pFragment) {
    return getSupportFragmentManager().findFragmentById(R.id.frame).getClass().isInstance(pFragment);
  }

  public void exitApp() {
    exitApp(this);
  }

  /**
   * The cards screen uses request code 101, which onActivityResult checks. Every selection closes
   * the drawer and returns true so the item is shown as selected.
   */
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    if (id == R.id.nav_ekran_glowny) {
      showHome();
    } else if (id == R.id.nav_aktywny_przejazd) {
      showTripSearch();
    } else if (id == R.id.nav_zamow_i_wycen) {
      showOrder();
    } else if (id == R.id.nav_historia_przejazdow) {
      showHistory();
    } else if (id == R.id.nav_ulubione_korporacje) {
      showFavorites();
    } else if (id == R.id.nav_zadzwon) {
      dialDriver();
    } else if (id == R.id.nav_karty) {
      Intent intent = new Intent(GlownaActivity.this, KartyIKonfiguracjaActivity.class);
      startActivityForResult(intent, 101);
    } else if (id == R.id.nav_ustawienia) {
      startActivity(new Intent(this, UstawieniaActivity.class));
    } else if (id == R.id.nav_o_aplikacji) {
      startActivity(new Intent(this, OAplikacjiActivity.class));
    } else if (id == R.id.nav_dodatkowy_przycisk) {
      openExtraLink();
    } else if (id == R.id.nav_wylacz_aplikacje) {
      exitApp();
    }

    drawerLayout.closeDrawer(Gravity.START);
    return true;
  }

  /**
   * A null text hides the badge view and any other text shows it; items without an action view are
   * left unchanged.
   */
  public void setNavigationBadge(int menuItemId, String text) {
    MenuItem item = navigationView.getMenu().findItem(menuItemId);
    View view = item.getActionView();
    if (view != null) {
      view.setVisibility(text == null ? View.GONE : View.VISIBLE);
      TextView tv = view.findViewById(R.id.text);
      tv.setText(text);
    }
  }

  public void showTripInfo(TripDestination infoDanePonownegoPrzejazdu) {
    targetAddressFragment = TargetAddressFragment.newInstance(infoDanePonownegoPrzejazdu);
    showFragment(targetAddressFragment);
  }

  public void showTripSearch() {
    showFragment(tripFragment);
  }

  void showFragment(Fragment pFragment) {
    showFragmentAnimated(pFragment, true);
  }

  /**
   * replace is committed without addToBackStack, so the fragment manager keeps no history and
   * onBackPressed decides where Back goes. Restores pass animate false so the screen appears
   * without sliding.
   */
  void showFragmentAnimated(Fragment f, boolean animate) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

    if (animate)
      transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

    transaction.replace(R.id.frame, f)
        .commit();
  }

  public void showHome() {
    showFragment(homeFragment);
  }

  public void showHistory() {
    showFragment(historyFragment);
  }

  /**
   * Clears openedFromMenu, so Back from favorites opened this way goes home.
   */
  public void showFavorites() {
    showFavoritesFromMenu(false);
  }

  /**
   * onActivityResult() z {@link KartyIKonfiguracjaActivity}
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a cancelled return from the cards screen shows the snackbar.
    if (resultCode == Activity.RESULT_CANCELED && requestCode == 101) {
      if (data != null && data.hasExtra("ERROR_FIELD")) {

        new SnackbarUtils.SnackbarBuilder(
            Snackbar.make(drawerLayout,
                R.string.error_internet_conneciton,
                Snackbar.LENGTH_LONG))
            .applyDefaultStyle(GlownaActivity.this)
            .show();

      } else {
        new SnackbarUtils.SnackbarBuilder(
            Snackbar.make(
                drawerLayout,
                R.string.error_internet_conneciton,
                Snackbar.LENGTH_LONG))
            .applyDefaultStyle(GlownaActivity.this)
            .show();
      }
    }
  }

  /**
   * The checks run in order and by fragment type: address screen to order, price list to address
   * screen, trip map to trip list, favorites opened from the menu to order, any other non-home
   * screen to home. Only the home screen leaves the activity.
   */
  @Override
  public void onBackPressed() {
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(Gravity.START)) {
      drawer.closeDrawer(Gravity.START);
    } else {
      if (isFragmentShown(targetAddressFragment)) {

        showOrderForTrip(targetAddressFragment.getPriceRequest());
      } else if (isFragmentShown(corporationFragment)) {
        showTripInfo(corporationFragment.getPricingData());
      } else if (isFragmentShown(tripFragment) && tripFragment.isMapShown()) {
        tripFragment.showList();
      } else if (isFragmentShown(favoritesFragment) && openedFromMenu) {

        openedFromMenu = false;
        showOrder();
      } else if (!isFragmentShown(homeFragment)) {
        showHome();
      } else {
        super.onBackPressed();
      }
    }
  }

  private MonitorService monitorService;

  /**
   * Holds the result of bindService, so unbindService is called only after a successful bind.
   */
  private boolean serviceBound = false;
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      MonitorService.LocalBinder binder = (MonitorService.LocalBinder) service;
      monitorService = binder.getService();
      // The activity is handed to the service here and taken back in onServiceDisconnected.
      monitorService.setActivity(GlownaActivity.this);
      // The current orders are applied right away instead of waiting for the next change.
      updateMonitorItems(monitorService.getOrders());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Timber.i("rozloczono z serwisem");
      if (monitorService != null) {
        monitorService.setActivity(null);
      }
      monitorService = null;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the soft keyboard hidden when the screen opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    setContentView(R.layout.activity_glowna);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    Mapbox.getInstance(this, getString(R.string.mapbox_access_token));

    prefs = new AppPreferences(this);
    registered = prefs.isRegistered();

    drawerLayout = findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    this.drawerLayout.addDrawerListener(toggle);
    toggle.syncState();

    //TODO metoda dodajaca, mozna by sprawdzac aktualny stan czy juz dodany i czy gora tip1 to ostatnio otwarty fragment.
    // dodawanie watku i taka implementacja nie jest potrzebna

    final ArrayList<Integer> favoriteIds = prefs.getIdsToShow();
    // The stored id list sets the initial badge and is later handed to CorporationsFetchTask,
    // which may extend it.
    setupNavigation(favoriteIds.size());

    //UWAGA - poniewaz mozna to edytowac w zaleznosci od konfiguracji, zrobic to dopiero po jej uzyskaniu

    homeFragment = new MainMapFragment();
    // Every screen gets a fresh instance; on restore, the one that was visible is replaced by the
    // copy the fragment manager saved.
    tripFragment = new ActiveRideFragment();
    orderFragment = new OrderFragment();
    targetAddressFragment = new TargetAddressFragment();
    historyFragment = new TripHistoryFragment();
    callFragment = new CallFragment();
    favoritesFragment = new FavoritesFragment();
    corporationFragment = new PriceListFragment();


    // Restores the index written by onSaveInstanceState: 0 home, 1 trip, 2 order, 3 history, 4
    // call, 5 favorites, 6 address, 7 price list. A missing index falls back to 0, and this path
    // sends no configuration request.
    if (savedInstanceState != null) {
      //restore
      dataDownloaded = savedInstanceState.getBoolean("czyPobrano", false);

      int id = savedInstanceState.getInt("otwartyFragment", 0);
      switch (id) {
        case 0:
          homeFragment =
              (MainMapFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragment0");

          showFragmentAnimated(homeFragment, false);
          break;
        case 1:
          tripFragment =
              (ActiveRideFragment)
                  getSupportFragmentManager().getFragment(savedInstanceState, "fragment1");
          showFragmentAnimated(tripFragment, false);
          break;
        case 2:
          orderFragment =
              (OrderFragment)
                  getSupportFragmentManager().getFragment(savedInstanceState, "fragment2");
          showFragmentAnimated(orderFragment, false);
          break;
        case 3:
          historyFragment =
              (TripHistoryFragment)
                  getSupportFragmentManager().getFragment(savedInstanceState, "fragment3");
          showFragmentAnimated(historyFragment, false);
          break;
        case 4:
          callFragment =
              (CallFragment)
                  getSupportFragmentManager().getFragment(savedInstanceState, "fragment4");
          showFragmentAnimated(callFragment, false);
          break;
        case 5:
          favoritesFragment = (FavoritesFragment)
              getSupportFragmentManager().getFragment(savedInstanceState, "fragment5");
          showFragmentAnimated(favoritesFragment, false);
          break;
        case 6:
          targetAddressFragment =
              (TargetAddressFragment)
                  getSupportFragmentManager().getFragment(savedInstanceState, "fragment6");
          showFragmentAnimated(targetAddressFragment, false);
          break;
        case 7:
          corporationFragment =
              (PriceListFragment)
                  getSupportFragmentManager().getFragment(savedInstanceState, "fragment7");

          showFragmentAnimated(corporationFragment, false);
          break;
      }
    } else {
      // jesli uruchomiona z intencja
      if (getIntent().hasExtra("action")) {
        // A launch with an action extra opens the trip screen for przejazd or the order screen for
        // zamow, shows nothing for other values, and skips the configuration request that a plain
        // launch sends before showing the map screen.
        if (getIntent().getStringExtra("action").equals("przejazd")) {
          showFragmentAnimated(tripFragment, false);
        } else if (getIntent().getStringExtra("action").equals("zamow")) {
          showFragmentAnimated(orderFragment, false);
        }
      } else {
        // pobranie konfiguracji z serwera
        new ConfigFetchTask().execute();

        showFragmentAnimated(homeFragment, false);
      }

      //tu wylacza
      updateActiveTripVisibility(false);
    }

    // Starts the list download only if none is running and none has finished, including in an
    // earlier instance whose czyPobrano flag was restored.
    if (corporationsTask == null && !dataDownloaded) {
      corporationsTask = new CorporationsFetchTask(favoriteIds);
      corporationsTask.execute();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    Timber.i("onPause: ");
    // unbindService does not trigger onServiceDisconnected, so it is called by hand to drop the
    // service's reference to this activity before unbinding.
    serviceConnection.onServiceDisconnected(new ComponentName(getPackageName(), MonitorService.class.getName()));
    if (serviceBound) unbindService(serviceConnection);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(LOG_TAG, "onResume() called");

    //update listy ulubionych
    favoriteAddresses = prefs.getFavorites();

    // Starting the service as well as binding it keeps it running after onPause unbinds; the bind
    // result decides whether onPause unbinds at all.
    Intent intent = new Intent(this, MonitorService.class);
    //odpalenie serwisu w tle
    ContextCompat.startForegroundService(this, intent);
    serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    // Drawer visibility is read again from AppConfig because the configuration may have been saved
    // since onCreate.
    favoritesItem.setVisible(!AppConfig.getInstance(this).hasMainCorporation());
    callItem.setVisible(AppConfig.getInstance(this).showCallButton);
    cardsItem.setVisible(AppConfig.getInstance(this).cardsEnabled);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Checked in a fixed order by type, with the address screen tested before history. Only the
    // visible fragment is stored, under the key matching its index, and the download flag is added
    // in every case.
    if (isFragmentShown(homeFragment)) {
      //wychodzi na mainmap
      savedInstanceState.putInt("otwartyFragment", 0);
      getSupportFragmentManager().putFragment(savedInstanceState, "fragment0", homeFragment);
    } else if (isFragmentShown(tripFragment)) {
      //wychodzi na tripfragment
      savedInstanceState.putInt("otwartyFragment", 1);
      getSupportFragmentManager().putFragment(savedInstanceState, "fragment1", tripFragment);
    } else if (isFragmentShown(orderFragment)) {
      savedInstanceState.putInt("otwartyFragment", 2);
      getSupportFragmentManager().putFragment(savedInstanceState, "fragment2", orderFragment);
    } else if (isFragmentShown(targetAddressFragment)) {
      savedInstanceState.putInt("otwartyFragment", 6);
      getSupportFragmentManager().putFragment(savedInstanceState, "fragment6", targetAddressFragment);
    } else if (isFragmentShown(historyFragment)) {
      savedInstanceState.putInt("otwartyFragment", 3);
      getSupportFragmentManager().putFragment(savedInstanceState, "fragment3", historyFragment);
    } else if (isFragmentShown(callFragment)) {
      savedInstanceState.putInt("otwartyFragment", 4);
      getSupportFragmentManager().putFragment(savedInstanceState, "fragment4", callFragment);
    } else if (isFragmentShown(favoritesFragment)) {
      savedInstanceState.putInt("otwartyFragment", 5);
      getSupportFragmentManager().putFragment(savedInstanceState, "fragment5", favoritesFragment);
    } else if (isFragmentShown(corporationFragment)) {
      savedInstanceState.putInt("otwartyFragment", 7);
      getSupportFragmentManager().putFragment(savedInstanceState, "fragment7", corporationFragment);
    }
    savedInstanceState.putBoolean("czyPobrano", dataDownloaded);
    super.onSaveInstanceState(savedInstanceState);
  }

  public void showFavoritesFromMenu(boolean cameFromMenu) {
    openedFromMenu = cameFromMenu;
    showFragment(favoritesFragment);
  }

  /**
   * Builds a new price list from the previous trip data and the corporation array, replacing the
   * field that onBackPressed reads.
   */
  public void showCorporation(TripDestination poprzednieDane, JSONArray korpoObiekt) {
    corporationFragment = PriceListFragment.newInstance(poprzednieDane, korpoObiekt);

    showFragment(corporationFragment);
  }

  /**
   * A configured number with non-blank content is trimmed and opened in the dialer as a tel URI; a
   * blank number opens the call screen instead.
   */
  public void dialDriver() {
    String nrTelefonu = AppConfig.getInstance(this).phoneNumber;
    if (nrTelefonu.trim().length() > 0) {
      startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", nrTelefonu.trim(), null)));
    } else
      showFragment(callFragment);
  }

  public void showOrder() {
    showFragment(orderFragment);
  }

  /**
   * These three builders each replace orderFragment with a new instance set up from their
   * argument.
   */
  public void showOrderForTrip(TripDestination target) {
    orderFragment = OrderFragment.forSavedQuote(target);

    showFragment(orderFragment);
  }

  public void showOrderAt(StreetAddress streetAddress, LatLng position) {
    orderFragment = OrderFragment.forFavoriteAddress(streetAddress, position);

    showFragment(orderFragment);
  }

  public void showOrderFor(Order order) {
    orderFragment = OrderFragment.forPreviousOrder(order);

    showFragment(orderFragment);
  }

  /**
   * Synchronized so that concurrent callers apply lists one at a time. An empty or null list hides
   * the active trip entry and, if the trip screen is shown, returns home. A null list stops there;
   * otherwise the rides are handed to the trip screen on the UI thread.
   */
  public synchronized void updateMonitorItems(List<Assignment> list) {
    updateActiveTripVisibility(list != null && list.size() > 0);

    if (isFragmentShown(tripFragment)) {
      if (list == null || list.size() == 0) {
        showHome();
      }
    }

    if (list == null) return;

    runOnUiThread(() -> updateTrips(list));
  }

}

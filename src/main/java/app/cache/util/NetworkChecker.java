package app.cache.util;

import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_VPN;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import app.cache.model.Settings;

import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;

/**
 * Classe di gestione della verifica del collegamento di rete
 */
public class NetworkChecker {

    /**
     * L'oggetto di gestione delle impostazioni
     */
    private final Settings settings;

    /**
     * L'oggetto di gestione del wifi
     */
    private final WifiManager wifiManager;

    /**
     * L'oggetto di gestione della connettività
     */
    private final ConnectivityManager connectivityManager;

    /**
     * The application must be a MainApplication. A missing system service is later treated as no
     * connectivity.
     */
    public NetworkChecker(final Activity activity) {

        settings = ((MainApplication) activity.getApplication()).getSettings();
        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetworkChecker(final MainService service) {

        settings = service.getMainApplication().getSettings();
        wifiManager = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetworkChecker(final MainApplication application) {

        settings = application.getSettings();
        wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    /**
     * Verifica se c'è collegamento di rete
     *
     * @param mustWifi Indica se è richiesta la rete wifi
     * @return true se c'è connessione
     */
    private boolean hasNetwork(final boolean mustWifi) {

        // local variables
        final NetworkCapabilities capabilities;
        boolean isConnected;
        final Network activeNetwork;

        // With mustWifi only Wi-Fi counts; otherwise Wi-Fi, cellular, ethernet or VPN all count.
        // No active network or no capabilities means not connected.
        if (connectivityManager != null) {
            // recupera la mappa di rete
            activeNetwork = connectivityManager.getActiveNetwork();

            // se non riesce ad ottenere alcuna rete
            if (activeNetwork == null) return false;

            // altrimenti recupera le capacità della rete
            capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);

            // e verifica se c'è connessione
            isConnected = capabilities != null && capabilities.hasTransport(TRANSPORT_WIFI);

            // se è consentita la rete dall'utente
            if (!mustWifi) {
                isConnected = capabilities != null
                        && (capabilities.hasTransport(TRANSPORT_WIFI)
                            || capabilities.hasTransport(TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(TRANSPORT_ETHERNET)
                            || capabilities.hasTransport(TRANSPORT_VPN));
            }

            return isConnected;
        }

        return false;
    }


    /**
     * Verifica se esiste una connessione
     *
     * @param loopWhileNetwork Indica se attendere una connessione in caso non sia stata restituita
     * @return true se esiste una connessione
     */
    public boolean waitForNetwork(final boolean loopWhileNetwork) {

        // 10 retries at about one second each.
        return waitForNetworkRetries(loopWhileNetwork, 10);
    }

    /**
     * Verifica se esiste una connessione
     *
     * @param loopWhileNetwork Indica se attendere una connessione in caso non sia stata restituita
     * @param maxRetries Il numero massimo di tentativi (usato solo se è richiesto il wifi)
     * @return true se esiste una connessione
     */
    public boolean waitForNetworkRetries(final boolean loopWhileNetwork, final int maxRetries) {

        // Without loopWhileNetwork there is one check. With it, each retry waits a second, and
        // retries-- <= 0 allows maxRetries + 1 waits, so 10 means about 11 seconds before false.
        // The non-Wi-Fi path always uses 10, whatever maxRetries is.
        int retries;

        // se è richiesto wifi
        if (settings.isWifiRequired()) {

            // se non viene restituito l'oggetto di gestione allora non c'è connettività
            if (wifiManager == null) return false;

            // inizializza il numero di tentativi
            retries = maxRetries;

            // verifica se c'è connettività wifi
            while (!hasNetwork(true)) {

                // se non esiste connettività e non si deve attendere prima di uscire da qui
                if (!loopWhileNetwork) return false;

                // attende un secondo
                ThreadUtil.sleep(1000);

                // decrementa il numero di tentativi effettuati
                if (retries-- <= 0) return false;
            }

            // esce da qui perché il collegamento wifi è attivo
            return true;
        }

        // se non viene restituito l'oggetto di gestione allora non c'è connettività
        if (connectivityManager == null) return false;

        // inizializza il numero di tentativi
        retries = 10;

        // verifica se c'è connettività
        while (!hasNetwork(false)) {

            // se non esiste connettività e non si deve attendere prima di uscire da qui
            if (!loopWhileNetwork) return false;

            // attende un secondo
            ThreadUtil.sleep(1000);

            // decrementa il numero di tentativi effettuati
            if (retries-- <= 0) return false;
        }

        // esce da qui perché il collegamento connettività è attivo
        return true;
    }

    /**
     * Restituisce true se c'è connessione
     *
     * @return true se c'è connessione
     */
    public boolean isWifiConnected() {

        // Only Wi-Fi counts here, so a cellular, ethernet or VPN link returns false.
        return hasNetwork(true);
    }

}

package app.cache.util;

import android.content.Context;
import android.content.res.Configuration;

import app.cache.model.Geocache;
import app.cache.model.Settings;
import app.cache.model.Waypoint;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Classe per la gestione di localizzazioni
 */
public class LocaleHelper {

    /**
     * Il riferimento debole all'oggetto di gestione delle impostazioni utente
     */
    private static WeakReference<Settings> settingsRef;

    /**
     * Restituisce un context localizzato
     *
     * @param baseContext Il context base
     * @return Il context localizzato
     */
    public static Context wrapContext(final Context baseContext) {

        // If the settings have been collected, the base context is returned unchanged.
        final Settings settings = settingsRef.get();
        if (settings == null) {
            return baseContext;
        }
        final String langOverride = settings.getLanguage();

        return applyLocaleTag(baseContext, settings, langOverride);
    }

    /**
     * Esegue l'override di un locale
     *
     * @param context Il context di partenza
     * @param settings Le impostazioni utente
     * @param localeTag Il tag col nome del locale
     * @return Il context aggiornato
     */
    private static Context applyLocaleTag(final Context context, final Settings settings, final String localeTag) {

        // "en_US" gives language "en" and region "US". A tag without "_", such as "en", falls back
        // to the default locale. Tokens after the second are ignored.
        final String[] tokens = localeTag.split("_");
        if (tokens.length >= 2) {
            return applyLocale(context, settings, tokens[0], tokens[1]);
        }
        return applyLocale(context, settings,"", "");
    }

    /**
     * Esegue l'override di un locale
     *
     * @param context Il context di partenza
     * @param settings Le impostazioni utente
     * @param language Il nome del linguaggio
     * @param region Il nome della regione
     * @return Il context aggiornato
     */
    private static Context applyLocale(final Context context, final Settings settings, final String language, final String region) {

        final Configuration config = context.getResources().getConfiguration();
        final Locale locale;
        if (language.length() > 0) {
            locale = new Locale(language, region);
        }
        else {
            // After an earlier override this is the locale that override set, because setDefault
            // changes the default for the whole process.
            locale = Locale.getDefault();
        }
        Locale.setDefault(locale);
        config.setLocale(locale);
        config.updateFrom(config);

        final Context overriddenContext = context.createConfigurationContext(config);

        // These reload locale-dependent units and labels from the new context and settings, so
        // they must run after the override.
        DateUtils.setFormat(settings.getDateUnit(), settings.isTimeUnit24());
        GeoUtils.loadBearings(overriddenContext);
        Geocache.loadUnits(settings);
        Waypoint.setDistanceUnit(settings);
        return overriddenContext;
    }

    /**
     * Imposta il riferimento alle impostazioni utente
     *
     * @param setting Le impostazioni utente
     */
    public static void setSettings(final Settings setting) {

        // Only a weak reference is kept, so the caller must keep the Settings alive for overrides
        // to apply.
        settingsRef = new WeakReference<>(setting);
    }
}

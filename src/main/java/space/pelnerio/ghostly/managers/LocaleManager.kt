/*
 * Chooses the app language, saves it in default shared preferences, and applies it to a Context.
 * onAttach reads the saved code, falling back to the system language, and passes it to setLocale.
 * setLocale saves the code again, then builds a Context with that locale. The remaining functions
 * convert between two-letter codes and the display names in string resources.
 */
package space.pelnerio.ghostly.managers

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import android.preference.PreferenceManager
import android.util.Log
import java.util.Locale
import space.pelnerio.ghostly.R

object LocaleManager {
    /**
     * Preference key under which the language code is saved.
     */
    private const val prefSelectedLanguage = "Language"

    /**
     * Returns the saved code, or defaultLanguage if nothing has been saved yet.
     */
    private fun getPersistedData(context: Context, defaultLanguage: String): String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        Log.d("lang", defaultLanguage)
        return preferences.getString(prefSelectedLanguage, defaultLanguage)
    }

    private fun persist(context: Context, language: String?) {
        val store = PreferenceManager.getDefaultSharedPreferences(context).edit()
        store.putString(prefSelectedLanguage, language)
        // apply writes the change in the background, so persist returns before the value reaches
        // storage.
        store.apply()
    }

    /**
     * Also sets the JVM default locale. The context's existing configuration is changed in place,
     * and a new Context is built from it.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private fun updateResources(context: Context, language: String?): Context {
        Log.d("updateLang", language ?: "undefined")
        val locale = Locale(language)
        Locale.setDefault(locale)

        val configuration: Configuration

        // Only on API 24 is a LocaleList also set, both as the default list and on the
        // configuration; other levels set the single locale only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            configuration = context.resources.configuration
            configuration.setLocale(locale)

            val localeList = LocaleList(locale)
            LocaleList.setDefault(localeList)
            configuration.setLocales(localeList)
        } else {
            configuration = context.resources.configuration
            configuration.setLocale(locale)
        }

        return context.createConfigurationContext(configuration)
    }

    /**
     * Any code other than be, ru and pl, empty included, is shown as English.
     */
    fun getCodeLanguage(context: Context, code: String): String =
            when (code) {
                "be" -> context.resources.getString(R.string.belorussian)
                "ru" -> context.resources.getString(R.string.russian)
                "pl" -> context.resources.getString(R.string.polish)
                else -> context.resources.getString(R.string.english)
            }

    /**
     * Yields the saved code, or the current default locale's language when none is saved.
     */
    fun getLanguage(context: Context): String? {
        val language = Locale.getDefault()
        val lang = language.language

        Log.d("lang", lang)

        return getPersistedData(context, lang)
    }

    /**
     * Reverses getCodeLanguage for the three named languages; the English name and any unknown
     * name give an empty string.
     */
    fun getLanguageCode(context: Context, name: String): String =
            when (name) {
                context.resources.getString(R.string.russian) -> "ru"
                context.resources.getString(R.string.belorussian) -> "be"
                context.resources.getString(R.string.polish) -> "pl"
                else -> ""
            }

    /**
     * Display names listed in this order: English, Belarusian, Russian, Polish.
     */
    fun getLanguages(context: Context): Array<String> =
            arrayOf(
                    context.resources.getString(R.string.english),
                    context.resources.getString(R.string.belorussian),
                    context.resources.getString(R.string.russian),
                    context.resources.getString(R.string.polish)
            )

    /**
     * Runs on each attach. Because it goes through setLocale, the saved or default code is written
     * back every time.
     */
    fun onAttach(context: Context): Context {
        val lang = Locale.getDefault().language
        return setLocale(context, getPersistedData(context, lang))
    }

    fun setLocale(context: Context, language: String?): Context {
        persist(context, language)
        return updateResources(context, language)
    }
}

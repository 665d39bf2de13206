package ralleren.bsd.backseat.classes;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class ChangeLanguageHelper {

    /** A context whose resources resolve in the given language ("en", "es"). */
    public static Context onAttach(Context base, String language) {
        // A copy, so the base context's configuration is untouched and only the returned context
        // uses the language.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return base.createConfigurationContext(configuration);
    }
}

package com.fenralio.android.allways.Url;

public class allways {

    public static final String BASE_URL = "https://service-host.example/m/index.php";

    /**
     * Not final, yet the URLs below are built from it once at class load; reassigning it later
     * leaves them unchanged. The system property "allways.domain" points it, and them, at another
     * host.
     */
    public static String DOMAIN = System.getProperty("allways.domain", "https://service-host.example/");

    public static final String HELP_DESK = "tel://000-0000-0000";

    public static boolean AppFinishState = false;

    public static final String SCHEME_PREFIX = "allways";


    public static final String PUSHSETTING_URL = DOMAIN + "api/pushsetting.php";

    public static final String ETIQUETTE_URL = DOMAIN + "api/etiquette.php";


    public static final String PUSHLIST_URL = DOMAIN + "m/arimlist.php";

    public static final String PROVISION_URL = DOMAIN + "m/policy.php";

    public static final String POLICY_URL = DOMAIN + "m/agreement.php";
}

/*
 * Static configuration tables, each holding two parallel entries. The same position across these
 * arrays gives one matching set of service, image, time zone, update, privacy and ad settings.
 */
package com.nordezo.tvguide;

class Utils {

    static String serviceURL[] = new String[] {
            "https://guide-one.example/tvguide_mservice.php",
            "https://guide-two.example/tvguide_mservice.php"};
    static String imagesURL[] = new String[] {
            "https://guide-one.example/images/",
            "https://guide-two.example/images/"};
    /**
     * Time zone IDs in the java.util.TimeZone region form.
     */
    static String timezone[] = new String[] {
            "Europe/Athens",
            "Europe/Madrid"};
    static String updateUrlString[] = new String[] {
            "https://guide-one.example/app.json",
            ""};
    static String privacyUrlString[] = new String[] {
            "https://guide-one.example/privacy.php",
            ""};
    static String consentPublisherId[] = new String[] {"YOUR_CONSENT_PUBLISHER_ID",""};
    static String admobAppID[] = new String[] {"YOUR_ADMOB_APP_ID",""};
    static String admobID[] = new String[] {"YOUR_ADMOB_BANNER_ID",""};
    static String admobInterID[] = new String[] {"YOUR_ADMOB_INTERSTITIAL_ID",""};
    static String dfpID[] = new String[] {"YOUR_DFP_AD_UNIT_ID", "YOUR_DFP_AD_UNIT_ID_2"};

    /**
     * Holds 0. Only 0 or 1 would address an entry in the two-element arrays above.
     */
    static int appType = 0;
}

/*
 * Static settings shared by the app: a version string, and service URLs. appUrl appends that
 * version as its query parameter when the class is initialized.
 */
package it.obtero.obtero;

public class AppConfig {
    static String version = "1.9";

    static String appUrl = "http://www.draw-results.example/apps/android/obtero/?version="+version;
    static String archiveBaseUrl = "https://www.ticket-archive.example/webapp/android/";
    public static String defaultAdvUrl = "http://www.draw-results.example/apps/android/obtero/default_adv.asp";
    static String ticketServiceUrl = "http://www.draw-results.example/apps/android/obtero/verifica_schedina.asp";


}

/*
 * Two static string keys, naming the home page and its dialog.
 */
package it.obtero.obtero;

public class PageKeys {
    static String homePageKey = "home_page";
    static String dialogHomePageKey = "dialog_home_page";
}

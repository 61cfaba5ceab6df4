/*
 * verifyTicket puts the URL-encoded code and game into the query string and sends a GET with a 15
 * s connect timeout and a 10 s read timeout. It then joins the body's lines into one string.
 * verifyElottoTicket makes the same call with the game fixed to ELOTTO.
 */
package it.obtero.obtero;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a scanned ticket code, with its game type, to the ticket-verification service at
 * AppConfig.ticketServiceUrl and returns the JSON body. Throws IOException on connection failure,
 * on timeout or on an HTTP error status.
 */
public class TicketService {

    public static String verifyTicket(String ticket, String gioco) throws IOException {
        InputStream is = null;

        try {
            // Encoding keeps an & or = inside a scanned code from splitting the query or adding
            // parameters to it.
            URL url = new URL(AppConfig.ticketServiceUrl + "?codice=" + URLEncoder.encode(ticket, "UTF-8")
                    + "&gioco=" + URLEncoder.encode(gioco, "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");

            is = conn.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so a JSON body spread over several lines comes back
            // joined without them.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();

        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public static String verifyElottoTicket(String ticket) throws IOException {
        return verifyTicket(ticket, "ELOTTO");
    }
}

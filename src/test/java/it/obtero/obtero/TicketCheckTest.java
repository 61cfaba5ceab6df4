/*
 * Robolectric tests of ticket checking: a scanned code goes from the page bridge to MainActivity,
 * which asks the operator server's ticket endpoint. It then loads the archive's result page with
 * the answer as query parameters. The file also checks CurrencyFormatter on amounts given in
 * cents.
 */
package it.obtero.obtero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.Intents;

import org.junit.Test;

public class TicketCheckTest extends AppTestBase {

    /** Scans a code from the home page, as the page's bridge and the scanner hand it on, and returns the URL shown. */
    private static String scan(String code) {
        MainActivity main = launch(MainActivity.class);
        shadowOf(main).receiveResult(startScan(main), Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        idle();
        // The idle delivers the result of the ticket request before the URL is read.
        return lastUrl(page(main));
    }

    private static String result(String params) {
        return AppConfig.archiveBaseUrl + "visualizza-esito-verifica.php?" + params;
    }

    @Test
    public void tenELottoTicketsLoadTheirResult() {
        assertEquals(result("esito=OK&tipo=10ELOTTO&messaggio=VINCENTE&ricevitoria=RM0427&importoVincita=12.345,67"
                + "&numeri=5-12-33-47-61-78&scontrino=0427-1133&importoGiocata=2,00"), scan("10EL0000000000001"));
        // Fields the ticket lacks are left out of the query, and values stay unencoded, as the
        // space in NON VINCENTE shows.
        assertEquals(result("esito=OK&tipo=10ELOTTO&messaggio=NON VINCENTE"
                + "&numeri=2-9-18-40&scontrino=0427-1134&importoGiocata=1,00"), scan("10EL0000000000002"));
    }

    @Test
    public void winningElottoTicketLoadsItsResult() {
        assertEquals(result("esito=OK&tipo=ELOTTO&messaggio=VINCENTE&ricevitoria=MI0815&importoVincita=500,00"
                + "&numeri=7-21-56&scontrino=0815-0042"), scan("l8i.it/?P=1234567890ABCDED07777X"));
    }

    @Test
    public void unknownTicketOrServiceFailureGivesThePartialResult() {
        // The server's not-found answer echoes the game it was sent, so this shows that 10EL codes
        // are sent as DIECI_LOTTO.
        assertEquals(result("esito=KO&tipo=DIECI_LOTTO&messaggio=SCHEDINA NON TROVATA"), scan("10EL9999999999999"));
        AppConfig.ticketServiceUrl = operator.base + "/assente";
        // With the service unreachable, the result page is still loaded, but with no parameters.
        assertEquals(result(""), scan("10EL0000000000001"));
    }

    @Test
    public void amountsInCentsAreFormattedWithCommaAndThousandsDots() {
        assertEquals("0", CurrencyFormatter.format(0));
        // Values are in cents: 5 gives 0,05 and zero gives a bare 0. 123456 splits into 1234 euros
        // and 56 cents, with a dot every three digits: 1.234,56.
        assertEquals("0,05", CurrencyFormatter.format(5));
        assertEquals("0,99", CurrencyFormatter.format(99));
        assertEquals("123,45", CurrencyFormatter.format(12345));
        assertEquals("1.234,56", CurrencyFormatter.format(123456));
        assertEquals("1.234.567,89", CurrencyFormatter.format(123456789));
        assertEquals("1.234.567.890,12", CurrencyFormatter.format(123456789012L));
    }
}

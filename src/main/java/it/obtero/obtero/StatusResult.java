package it.obtero.obtero;

/**
 * Classe che definisce il risultato di un'operazione di controllo
 */
public class StatusResult {

    public static String NOK_STATUS    = "NOK";
    public static String CRASH_STATUS  = "CRASH";


    /**
     * Defaults to NOK, so a result that is never set reads as not OK.
     */
    public String status        = NOK_STATUS;

    public String detail        = "";
    public String extra         = "";

    @Override
    public String toString() {
        return "stato :"+status+" "+detail+" "+extra;
    }

}

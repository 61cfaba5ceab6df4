package it.obtero.obtero;

/**
 * Codici di esito delle chiamate al servizio
 */
public class ResultCodes {

    /**
     * The fields are static but not final, so any code can reassign them.
     */
    public static  String statusOk = "OK";
    public static  String statusError = "ERROR";

}

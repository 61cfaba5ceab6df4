/*
 * Verifies a 10eLotto ticket off the UI thread. onPreExecute shows a blocking progress dialog.
 * doInBackground sends the ticket to TicketService as DIECI_LOTTO and flattens the JSON reply into
 * key=value pairs joined by '&'. onPostExecute closes the dialog and passes that text to
 * MainActivity.loadVerificationResult. Amounts arrive in cents and are turned into display strings
 * by CurrencyFormatter.
 */
package it.obtero.obtero;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

public class DieciLottoResultTask extends AsyncTask<String, Void, String> {

    ProgressDialog progressDialog;
    String tag = DieciLottoResultTask.class.getSimpleName();
    String ticket;
    Context context;

    /**
     * Takes a MainActivity because onPostExecute casts the context back to it. The dialog built
     * here is replaced in onPreExecute.
     */
    public DieciLottoResultTask(MainActivity context, String ticket){
        this.ticket = ticket;
        this.context  = context;
        Log.d(tag,"EsitoVerificaVincitaTask");
        progressDialog = new ProgressDialog(this.context);
    }

    /**
     * params are never read; the ticket comes from the constructor. esito, tipo and messaggio are
     * always appended first, in that order.
     */
    protected String doInBackground(String... params) {

        String result = "";
        try{
            String response = TicketService.verifyTicket(ticket,"DIECI_LOTTO");
            Log.d(tag," Result "+response);

            JSONObject obj = new JSONObject(response);

            String esito = obj.getString("esito");
            result = "esito="+esito;

            String tipo = obj.getString("tipo");
            result += "&tipo="+tipo;

            String messaggio = obj.getString("messaggio");
            result += "&messaggio="+messaggio;
            Log.d(tag," messaggio "+messaggio);

            // Only a winning reply is read for a vincita object. Its amount is in cents, so
            // "150000" becomes "1.500,00".
            if (messaggio.equals("VINCENTE"))
            {
                JSONObject vincita = obj.getJSONObject("vincita");
                String ricevitoria = vincita.getString("ricevitoria");
                String importoVincita = vincita.getString("importoVincita");
                result += "&ricevitoria="+ricevitoria;
                importoVincita = CurrencyFormatter.format(Long.parseLong(importoVincita));
                Log.d(tag," vincita "+vincita.toString());
                Log.d(tag," ricevitoria "+ricevitoria);
                Log.d(tag," importoVincita "+importoVincita);
                result += "&importoVincita="+importoVincita;
            }

            // The 10ELOTTO block is read for every reply, win or not. getJSONObject throws if the
            // block is absent, which ends the method with the pairs built so far.
            JSONObject montepremi = obj.getJSONObject("10ELOTTO");

            if (montepremi!=null)
            {

                String numeri = montepremi.getString("numeri");
                String scontrino = montepremi.getString("scontrino");
                // The stake also arrives in cents and is formatted the same way as the win amount.
                String importoMontePremi = CurrencyFormatter.format(Long.parseLong(montepremi.getString("importoGiocata")));

                Log.d(tag," numeri "+numeri);
                Log.d(tag," scontrino "+scontrino);

                result += "&numeri="+numeri;
                result += "&scontrino="+scontrino;
                result += "&importoGiocata="+importoMontePremi;

            }
        }
        catch (Exception ex)
        {

            // The exception is swallowed, so the activity receives a partial or empty string
            // instead of an error.
            Log.d(tag, ex.getMessage());
        }


        return result;
    }

    protected void onPostExecute(String result) {
        Log.d(tag, "onPreExecute");
        progressDialog.cancel();
        ((MainActivity)context).loadVerificationResult(result);

    }

    @Override
    protected void onPreExecute() {
        Log.d(tag, "onPreExecute");
        // An indeterminate dialog is shown on the UI thread before the background work starts;
        // onPostExecute cancels it.
        progressDialog = ProgressDialog.show(context, "VerificaVincite",
                "Dati in caricamento", true);

    }


}

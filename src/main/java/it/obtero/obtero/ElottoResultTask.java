/*
 * Verifies an eLotto ticket off the UI thread with TicketService.verifyElottoTicket. The reply's
 * fields are flattened into '&'-joined key=value pairs, shown behind a progress dialog and handed
 * to MainActivity.loadVerificationResult. Unlike the 10eLotto check, it reads the 10ELOTTO block
 * only for winning tickets and carries no stake amount.
 */
package it.obtero.obtero;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

public class ElottoResultTask extends AsyncTask<String, Void, String> {

    ProgressDialog progressDialog;
    String tag = ElottoResultTask.class.getSimpleName();
    String ticket;
    Context context;

    public ElottoResultTask(MainActivity context, String ticket){
        this.ticket = ticket;
        this.context  = context;
        Log.d(tag,"EsitoVerificaVincitaTask");
        progressDialog = new ProgressDialog(this.context);
    }

    /**
     * params are unused; the ticket comes from the constructor.
     */
    protected String doInBackground(String... params) {

        String result = "";
        try{

            String response = TicketService.verifyElottoTicket(ticket);

            Log.d(tag," Result "+response);

            JSONObject obj = new JSONObject(response);

            String esito = obj.getString("esito");
            result = "esito="+esito;

            String tipo = obj.getString("tipo");
            result += "&tipo="+tipo;

            String messaggio = obj.getString("messaggio");
            result += "&messaggio="+messaggio;
            Log.d(tag," messaggio "+messaggio);

            // Only for a winning reply are the vincita and 10ELOTTO objects read. A losing reply
            // returns just esito, tipo and messaggio.
            if (messaggio.equals("VINCENTE"))
            {
                JSONObject vincita = obj.getJSONObject("vincita");
                String ricevitoria = vincita.getString("ricevitoria");
                String importoVincita = vincita.getString("importoVincita");
                result += "&ricevitoria="+ricevitoria;
                // The win amount arrives in cents, e.g. "5" becomes "0,05".
                importoVincita = CurrencyFormatter.format(Long.parseLong(importoVincita));
                Log.d(tag," vincita "+vincita.toString());
                Log.d(tag," ricevitoria "+ricevitoria);
                Log.d(tag," importoVincita "+importoVincita);
                result += "&importoVincita="+importoVincita;

                JSONObject montepremi = obj.getJSONObject("10ELOTTO");

                String numeri = montepremi.getString("numeri");
                String scontrino = montepremi.getString("scontrino");

                Log.d(tag," numeri "+numeri);
                Log.d(tag," scontrino "+scontrino);

                result += "&numeri="+numeri;
                result += "&scontrino="+scontrino;


            }


        }
        catch (Exception ex)
        {

            // Parse or network failures are only logged, so the activity gets whatever pairs were
            // appended before the error.
            Log.d(tag, ex.getMessage());
        }


        return result;
    }

    /**
     * Runs on the UI thread after doInBackground. The cast holds because the constructor only
     * accepts a MainActivity.
     */
    protected void onPostExecute(String result) {
        Log.d(tag, "onPreExecute");
        progressDialog.cancel();
        ((MainActivity)context).loadVerificationResult(result);

    }

    @Override
    protected void onPreExecute() {
        Log.d(tag, "onPreExecute");
        progressDialog = ProgressDialog.show(context, "VerificaVincite",
                "Dati in caricamento", true);

    }


}

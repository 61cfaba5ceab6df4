/*
 * Keeps the age confirmation as one boolean in a private SharedPreferences file, with file and key
 * both named MAGGIORE_18_ANNI; ActivityChech18Years writes it and Splash reads it.
 */
package it.obtero.obtero;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AgeVerificationStore {

    public String tag = AgeVerificationStore.class.getSimpleName();

    public static final Boolean trueValue = true;
    public static final Boolean falseValue = false;


    public boolean  isOfAge(Context context)
    {
        int mode = Context.MODE_PRIVATE;
        SharedPreferences sharedPref = context.getSharedPreferences("MAGGIORE_18_ANNI",mode);
        // Before any write the default false is returned, so a first launch goes to the age
        // screen.
        boolean isOfAge18 = sharedPref.getBoolean("MAGGIORE_18_ANNI", false);
        return isOfAge18;
    }

    public void setOfAge(Context context, boolean value)
    {
        int mode = Context.MODE_PRIVATE;
        SharedPreferences sharedPref = context.getSharedPreferences("MAGGIORE_18_ANNI",mode);
        SharedPreferences.Editor sharedEditor = sharedPref.edit();

        sharedEditor.putBoolean("MAGGIORE_18_ANNI", value);
        // commit() writes before returning, so a read right after sees the new value.
        sharedEditor.commit();

        Log.d(tag, "MAGGIORE_18_ANNI impostato a  " + value);
    }

}

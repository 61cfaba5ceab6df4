package it.obtero.obtero;

/**
 * Gestisce la formattazione della moneta
 *
 */
public class CurrencyFormatter
{

    /**
     * @param importo importo in centesimi
     * @return formatted monetary string
     */
    public static String format(long importo)
    {
        String stringVal;
        String result        = "";
        char c               = '.';
        int digitPosition    = 1;
        int integerDigits    = 1;

        if (importo != 0)
        {
            stringVal = String.valueOf(importo);


            // Less than a euro is padded to three digits: 5 gives "0,05" and 99 gives "0,99".
            while (stringVal.length() < 3)
                stringVal = "0" + stringVal;

            char[] chars = stringVal.toCharArray();

            // Scans digits right to left, prepending each one, so separators are counted from the
            // cents end.
            for (int i = chars.length - 1; i >= 0; i--)
            {
                result = chars[i] + result;

                // Puts the decimal comma before the two rightmost digits, the cents.
                if (digitPosition == 2)
                {
                    result = ","+result;
                }
                // From the second integer digit on, integerDigits counts those written, so a dot
                // goes before every third one.
                if (digitPosition > 3)
                    integerDigits++;

                if (integerDigits % 3 == 0)
                {
                    result  = c + result;
                }
                digitPosition++;
            }
            // A dot is prepended when the integer digit count is a multiple of three: 12345 gives
            // ".123,45", which becomes "123,45".
            if (result.startsWith("."))
                return result.substring(1, result.length() );

            return result;

        }
        else
            return "0";

    }

}

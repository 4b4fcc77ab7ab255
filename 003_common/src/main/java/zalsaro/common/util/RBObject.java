/*
 * Looks up message strings in one resource bundle and, when arguments are passed, fills their
 * placeholders through MessageFormat in the bundle's locale.
 */
package zalsaro.common.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class RBObject {
    private ResourceBundle bundle;

    public RBObject(String bundleName) {
        bundle  = ResourceBundle.getBundle(bundleName);
    }

    public String msg(String key, Object... arguments) {
        String result = key;

        try {
            result = bundle.getString(result);
        } catch (MissingResourceException mre) {
            // A missing key is reported on stderr, and the key itself then serves as the message,
            // so callers still get text back.
            System.err.println("'" + result + "' <-- string not found");
        }

        // Without arguments the string is returned raw, so quotes and braces in it are not treated
        // as MessageFormat syntax.
        if(arguments.length == 0)
            return result;

        /*
         * 示例:
         *
         * "{0}は{1}年{2}月{3}日です。"
         * → "今日は2009年6月5日です。"
         *
         * → "{0,date,long}"
         * → "2009年6月5日"
         *
         * → "WHT{0}"
         * → "WHT30"
         */
        MessageFormat formatter = new MessageFormat(result, bundle.getLocale());

        return formatter.format(arguments, new StringBuffer(), null).toString();
    }


}

package zalsaro.zalsaro.messages;

import zalsaro.common.util.RBObject;

/**
 * The message bundle.
 */
public class Messages
{
   /**
    * The resource bundle to be used.
    */
   private static RBObject bundle = null;

   /**
    * Get a formatted message from the resource bundle, loading the bundle on
    * first use.
    * 
    * @param key
    *            resource key
    * @param params
    *            message parameters
    * @return String the message
    */
   public static String getMessage(String key, Object... params)
   {
      // The bundle is created on the first call and reused for every later lookup.
      if (bundle == null)
         bundle = new RBObject("zalsaro/zalsaro/resources/RB");  //$NON-NLS-1$
      return bundle.msg(key, params);
   }

}

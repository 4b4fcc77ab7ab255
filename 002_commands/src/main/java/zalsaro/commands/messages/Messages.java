package zalsaro.commands.messages;

import zalsaro.common.util.RBObject;

/**Provides the localized messages of the commands
 * from the resource bundle "zalsaro/commands/resources/RB".
 */

public class Messages {

	/**Returns the given message from the resource bundle,
	 * which is loaded when the first message is requested.
	 * @param id key of the message
	 * @param o arguments, which have to comply with the message format 
	 * @return formatted message
	 */
	public static String getMessage ( String id, Object... o ) {
		//the bundle is loaded on first use
		if (bundle==null) bundle = new RBObject("zalsaro/commands/resources/RB");
		return bundle.msg(id,o);
	}

	/**
	 * Stays null until the first getMessage call loads it; every later call then reuses this one
	 * bundle.
	 */
	private static RBObject bundle = null; 		

}

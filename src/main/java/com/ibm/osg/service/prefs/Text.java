package com.ibm.osg.service.prefs;

/**
 * This class implements a simpkle message formatting scheme. It takes a *dynamic*
 * 	message and inserts parameters. Parameters are specified with '{X}' where X is
 * 	a digit between 0 and 9 corresponding to an array of objects. A message can
 * 	not have more than 10 parameters. To have actual brackets appear in the output
 * 	message, make them a parameter.
 */
public class Text {
	
	public static final String NAMES_READ_EXCEPTION = Msg.formatter.getString("Prefs.Names_Read_Exception");//$NON-NLS-1$
	public static final String REMOVE_NODE_ERROR_EXCEPTION = Msg.formatter.getString("Prefs.Remove_Node_Error_Exception");//$NON-NLS-1$
	public static final String REMOVE_ROOT_NODE_EXCEPTION = "Can not remove root node";
	public static final String PREFS_UNREGISTERED_EXCEPTION = "The preferences service has been unregistered";

	/**
	 * Return a formatted string.
	 */
	public static String format(String message, Object[] params) {
		// Text without '{' has no placeholders and is returned unchanged.
		if(message.indexOf('{') == -1) {
			//this is a fast exit - a string with no {?} is not going to be
			//	be formatted, just a preformatted message
			return message;
		}
		char[] chars = message.toCharArray();
		int length = chars.length;
		StringBuffer buffer = new StringBuffer(length << 1);
		int i = 0;
		int cur = 0;
		while (i < length) {
			// Only {0} to {9} are placeholders; anything else is copied literally.
			if (chars[i] == '{' && i + 2 < length && chars[i + 2] == '}' && Character.isDigit(chars[i + 1])) {
				buffer.append(chars, cur, i - cur);
				int n = Character.digit(chars[i + 1], 10);
				// An index beyond params drops the placeholder, so "a{1}b" with one param gives
				// "ab".
				if (n < params.length)
					buffer.append(params[n]);
				// i lands on '}' and the i++ below steps past it; copying resumes after '}'.
				i = i + 2;
				cur = i + 1;
			}
			i++;
		}
		buffer.append(chars, cur, i - cur);
		return buffer.toString();
	}
}

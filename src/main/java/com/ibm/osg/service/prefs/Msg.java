/*
 * Holds one shared message formatter for this package's localized strings, set up with the default
 * locale.
 */
package com.ibm.osg.service.prefs;

import com.ibm.pvc.msg.MessageFormat;

import java.util.Locale;

public class Msg {

	public static MessageFormat formatter = new MessageFormat("com.ibm.osg.service.prefs.nls.ExternalMessages", Locale.getDefault(), MsgObject.class);

}

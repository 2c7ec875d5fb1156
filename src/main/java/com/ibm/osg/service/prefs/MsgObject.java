package com.ibm.osg.service.prefs;

/**
 * This class is used for message internalization.
 */


class MsgObject {

}

package com.landenia.jumeiyi;

public final class Manifest {
	public static final class permission {
		/**
		The permission key to get the message.
		**/
		public static final String JPUSH_MESSAGE="com.landenia.jumeiyi.permission.JPUSH_MESSAGE";
	}
}

package us.dorvobex.cc;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	/**
	 * Custom permission name used for cloud push messages.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "us.dorvobex.cc.permission.C2D_MESSAGE";
	}
}

/*
 * Names each numeric result code, so methods can return and compare enum values while the number
 * itself stays available.
 */
package id.co.raltatec.android.common;

/**
 * Error codes shared by the SDK and its server. The numbers are the ones the server sends back in
 * the "error" field of its replies, so KErrNone (0) means success.
 */
public enum TError {
	KErrNone(0),
	KErrNotFound(-1),
	KErrGeneral(-2),
	KErrCancel(-3),
	KErrNotSupported(-5),
	KErrArgument(-6),
	KErrBadHandle(-8),
	KErrAlreadyExists(-11),
	KErrInUse(-14),
	KErrCompletion(-17),
	KErrNotReady(-18),
	KErrUnknown(-19),
	KErrCorrupt(-20),
	KErrAccessDenied(-21),
	KErrLocked(-22),
	KErrBadName(-28),
	KErrCouldNotConnect(-34),
	KErrBadDescriptor(-38),
	KErrAbort(-39),
	KErrPermissionDenied(-46),
	KErrHostUnreach(-191);

	private final int mNumber;

	TError(int aNumber) {
		mNumber = aNumber;
	}

	/**
	 * Returns the number fixed at construction, for example -2 for KErrGeneral; ordinal() would
	 * not match it.
	 */
	public int Number() {
		return mNumber;
	}
}

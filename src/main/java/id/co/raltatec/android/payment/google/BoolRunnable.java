/*
 * Runnable that captures one boolean when constructed and passes it to onRun when run.
 */
package id.co.raltatec.android.payment.google;

public abstract class BoolRunnable implements Runnable {
	private final boolean mBool;

	public BoolRunnable(boolean bool) {
		this.mBool = bool;
	}

	public final void run() {
		onRun(this.mBool);
	}

	public abstract void onRun(boolean bool);
}

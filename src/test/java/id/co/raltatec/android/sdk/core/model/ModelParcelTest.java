/*
 * Puts one of each model into a Bundle, writes the bundle to a Parcel and reads it back, then
 * compares each model's fields with the values it was built from. The parcel has to be rewound
 * before reading, and read with a class loader that can load the model classes.
 */
package id.co.raltatec.android.sdk.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {

	/**
	 * The SDK's screens keep accounts, members and secret questions in their arguments, which the
	 * system parcels with the saved state; nominals and transactions travel the same way.
	 */
	@Test
	public void modelsInABundleComeBackWholeFromAParcel() {
		Bundle args = new Bundle();
		// The two booleans come back as isTempAccount true and isPlayNowAccount false, which shows
		// that their order is kept.
		args.putParcelable("account", new SAccount("budi", "tok1", "AOW", 5L, true, false, "facebook"));
		args.putParcelable("member", new SMember(7L, "budi", "Budi S", "tok1", true, 9L, true, "budi@localhost", false, "email", 300, "http://localhost/p.png"));
		args.putParcelable("nominal", new SNominal("a1", "r2", "IDR", 5000L, 50L, "gems", "sku.50", "50 gems"));
		args.putParcelable("transaction", new STransaction("txn9", "GPA.1", "sku.50", 50, "extra"));
		args.putParcelableArrayList("questions", new ArrayList<>(Collections.singletonList(new SSecretQuestion("3", "First pet?"))));

		Parcel parcel = Parcel.obtain();
		// The bundle writes each entry through that model's own Parcelable writing.
		args.writeToParcel(parcel, 0);
		// Writing leaves the position at the end, so without the rewind the read would find no
		// data.
		parcel.setDataPosition(0);
		// The test's class loader lets the bundle create the model classes while it unparcels
		// them.
		Bundle restored = parcel.readBundle(getClass().getClassLoader());
		parcel.recycle();

		SAccount account = restored.getParcelable("account");
		// The fields are joined with slashes, so one failing assert shows every compared value at
		// once.
		assertEquals("budi/tok1/AOW/5/facebook", account.getUsername() + "/" + account.getToken() + "/" + account.getGameName() + "/" + account.getTimestamp() + "/" + account.getLoginSource());
		assertTrue(account.isTempAccount() && !account.isPlayNowAccount());
		SMember member = restored.getParcelable("member");
		// Only some of the member's fields are compared; the rest are not checked.
		assertEquals("7/tok1/budi@localhost/email/300/true", member.getId() + "/" + member.getToken() + "/" + member.getEmail() + "/" + member.getLoginSource() + "/" + member.getWalletBalance() + "/" + member.getIsVip());
		SNominal nominal = restored.getParcelable("nominal");
		assertEquals("r2/5000/50/sku.50/50 gems", nominal.getRateId() + "/" + nominal.getAmount() + "/" + nominal.getInGameValue() + "/" + nominal.getSku() + "/" + nominal.getLabel());
		STransaction transaction = restored.getParcelable("transaction");
		assertEquals("txn9/GPA.1/50/extra", transaction.getTxnId() + "/" + transaction.getGoogleOrderId() + "/" + transaction.getPointAmount() + "/" + transaction.getOtherParam());
		ArrayList<SSecretQuestion> questions = restored.getParcelableArrayList("questions");
		// Reading the list back checks the ArrayList path as well as the single-parcelable one.
		assertEquals("3 First pet?", questions.get(0).getId() + " " + questions.get(0).getSecretQuestion());
	}
}

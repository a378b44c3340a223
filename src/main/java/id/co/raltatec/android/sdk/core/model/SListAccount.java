/*
 * Gson wrapper around an accounts array of SAccount. The single-account constructor builds a new
 * one-element ArrayList, so callers can later add to the list returned by getAccounts.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SListAccount {

	@SerializedName("accounts")
	private List<SAccount> mAccounts;

	public SListAccount(List<SAccount> accounts) {
		this.mAccounts = accounts;
	}

	public SListAccount(SAccount account) {
		List<SAccount> accounts = new ArrayList<SAccount>();
		accounts.add(account);
		this.mAccounts = accounts;
	}

	public List<SAccount> getAccounts() {
		return mAccounts;
	}

	public void setAccounts(List<SAccount> accounts) {
		this.mAccounts = accounts;
	}

}

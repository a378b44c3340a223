/*
 * Gson wrapper for the transactions array of STransaction items. A single transaction is wrapped
 * in a fresh, mutable one-element ArrayList; a list passed in or set later is stored as given,
 * without copying.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SListTransaction {

	@SerializedName("transactions")
	private List<STransaction> mTransactions;

	public SListTransaction(List<STransaction> transactions) {
		this.mTransactions = transactions;
	}

	public SListTransaction(STransaction transaction) {
		List<STransaction> transactions = new ArrayList<STransaction>();
		transactions.add(transaction);
		this.mTransactions = transactions;
	}

	public List<STransaction> getTransactions() {
		return mTransactions;
	}

	public void setTransactions(List<STransaction> transactions) {
		this.mTransactions = transactions;
	}

}

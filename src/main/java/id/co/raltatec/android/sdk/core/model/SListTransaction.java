package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SListTransaction {

	@SerializedName("transactions")
	private List<STransaction> mTransactions;

	public SListTransaction(List<STransaction> products) {
		this.mTransactions = products;
	}

	/**
	 * The single-item form wraps the transaction in a new mutable ArrayList, so "transactions" is
	 * still written as a one-element array.
	 */
	public SListTransaction(STransaction transaction) {
		List<STransaction> products = new ArrayList<STransaction>();
		products.add(transaction);
		this.mTransactions = products;
	}

	public List<STransaction> getTransactions() {
		return mTransactions;
	}

	public void setTransactions(List<STransaction> transactions) {
		this.mTransactions = transactions;
	}

}

/*
 * Per-product game setting from Gson, holding a product_id and a done_invites flag. The product id
 * is a boxed Long, so it is null when the reply omits it, and unboxing it then throws.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

public class SGameSetting {

	@SerializedName("product_id")
	private Long mProductId;
	@SerializedName("done_invites")
	private boolean mDoneInvites;

	public SGameSetting(Long productId, boolean doneInvites) {
		mProductId = productId;
		mDoneInvites = doneInvites;
	}

	public Long getProductId() {
		return mProductId;
	}

	public void setProductId(Long productId) {
		mProductId = productId;
	}

	public boolean hasDoneInvites() {
		return mDoneInvites;
	}

	public void setDoneInvites(boolean hasDoneInvites) {
		mDoneInvites = hasDoneInvites;
	}
}

/*
 * Adds the channels array as SSupportedChannel objects, whose transient ready, index and icon
 * fields start at their defaults after parsing.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SSupportedChannel;

import java.util.List;

public class SupportedChannelListResponse extends MgBaseResponse {

	@SerializedName("channels")
	private List<SSupportedChannel> mChannels;

	public List<SSupportedChannel> getChannels() {
		return mChannels;
	}
}

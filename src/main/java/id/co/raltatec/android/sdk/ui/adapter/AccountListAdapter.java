/*
 * Supplies rows for a list of saved accounts, each showing a username, game name and formatted
 * timestamp. The constructor looks up the row layout and child view ids by name once. getView
 * inflates a row only when no recycled view is offered, and otherwise reuses the holder kept in
 * the view's tag. Each holder is the click listener for both its row and its remove button, and
 * forwards clicks to the listener given to setAccountListAdapterListener. onClick uses that
 * listener directly, so it has to be set before any row is clicked.
 */
package id.co.raltatec.android.sdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SAccount;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AccountListAdapter extends BaseAdapter{

	/**
	 * Kept by reference, not copied, so clear() also empties the caller's list.
	 */
	private List<SAccount> mListItem;
	private Context mContext;
	
	private int layoutId;
	private int txtAccountUsernameId;
	private int txtAccountGameNameId;
	private int txtTimestampId;
	private int btnRemoveAccountId;

    private AccountListAdapterListener mListener;
	
	/**
	 * doDeleteAccount receives this adapter along with the account; doLoginAccount receives only
	 * the account.
	 */
	public interface AccountListAdapterListener{
		public void doDeleteAccount(AccountListAdapter adapter, SAccount acc);
		public void doLoginAccount(SAccount acc);
	}
	
	public AccountListAdapter(Context context, List<SAccount> listItem){
		mContext = context;
		mListItem = listItem;
		
		layoutId = ViewUtil.getLayoutId(mContext, "item_account");
		txtAccountUsernameId = ViewUtil.getId("txtAccountUsername");
		txtAccountGameNameId = ViewUtil.getId("txtAccountGameName");
		txtTimestampId = ViewUtil.getId("txtTimestamp");
		btnRemoveAccountId = ViewUtil.getId("btnRemoveAccount");
	}
	
	@Override
	public int getCount() {
		return mListItem.size();
	}

	@Override
	public SAccount getItem(int position) {
		return mListItem.get(position);
	}

	/**
	 * Ids are plain positions, so an item's id shifts when an earlier item is removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	SViewHolder holder;
        final SAccount item = getItem(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if (convertView==null) {
            convertView = inflater.inflate(layoutId, null);
            
            holder = new SViewHolder();
            holder.txtAccountUsername = (TextView) convertView.findViewById(txtAccountUsernameId);
            holder.txtAccountGameName = (TextView) convertView.findViewById(txtAccountGameNameId);
            holder.txtTimestamp = (TextView) convertView.findViewById(txtTimestampId);
            holder.btnRemoveAccount = (FrameLayout) convertView.findViewById(btnRemoveAccountId);
            // The remove button and the row share one holder as listener; onClick tells them apart
            // by the view passed in.
            holder.btnRemoveAccount.setOnClickListener(holder); 
            convertView.setTag(holder);
        }else{
        	holder = (SViewHolder) convertView.getTag();
        }

        // Set on every bind because a recycled holder still points at the account its row last
        // showed, and onClick reads acc at click time.
        holder.acc = item;
        holder.txtAccountUsername.setText(item.getUsername());
        holder.txtAccountGameName.setText(item.getGameName());
        
        // getTimestamp is read as milliseconds since the epoch and shown in the default locale and
        // time zone, for example "Mar 5, 14:07".
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, HH:mm");
        holder.txtTimestamp.setText(sdf.format(new Date(item.getTimestamp())));

        // Reattached on each bind, though it is the same holder object that was stored when the
        // row was first inflated.
        convertView.setOnClickListener(holder);

        return convertView;
    }
	
	/**
	 * Does not call notifyDataSetChanged, so a visible list changes only after the caller notifies
	 * it.
	 */
	public void clear(){
		mListItem.clear();
	}
	
	public void setAccountListAdapterListener(AccountListAdapterListener listener){
		mListener = listener;
	}
	
	private class SViewHolder implements View.OnClickListener{
		TextView txtAccountUsername;
		TextView txtAccountGameName;
		TextView txtTimestamp;
		FrameLayout btnRemoveAccount;
		
		SAccount acc;

		@Override
		public void onClick(View v) {
			NLog.d("SViewHolder", "username: "+acc.getUsername());
			// Identity check: only the remove button is the same object as btnRemoveAccount; a row
			// click passes the row's root view, which leads to the login path.
			if(v==btnRemoveAccount){
				NLog.d("SViewHolder", acc.getUsername()+" is going to be removed!");
				mListener.doDeleteAccount(AccountListAdapter.this, acc);
			}else{
				NLog.d("SViewHolder", "going to log in with username "+acc.getUsername()+"!");
				mListener.doLoginAccount(acc);
			}
		}
	}
}

/*
 * Lists top-up denominations as rows with pack name, description and price. The constructor looks
 * up the layout and view ids by name and builds a number format for the locale of the current
 * configuration. getView recycles rows through a holder kept in the view tag and gets the price
 * text from each item's toDenominationString, using that same configuration locale. clear()
 * empties the list that was passed in.
 */
package id.co.raltatec.android.sdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;

import java.text.DecimalFormat;
import java.util.List;

public class TopupDenominationAdapter extends BaseAdapter{

	private List<STopUpDenomination> mListItem;
	private Context mContext;
	
	private int layoutId;
	private int txtPackNameId;
	private int txtPackDescriptionId;
	private int txtPriceId;
	
	private DecimalFormat currencyFormat;
	
	public TopupDenominationAdapter(Context context, List<STopUpDenomination> listItem){
		mContext = context;
		mListItem = listItem;
		
		layoutId = ViewUtil.getLayoutId(mContext, "item_topup_denomination");
		txtPackNameId = ViewUtil.getId("txtDenominationPackName");
		txtPackDescriptionId = ViewUtil.getId("txtDenominationPackDesc");
		txtPriceId = ViewUtil.getId("txtDenominationPrice");
		
		// The cast assumes the locale's number instance is a DecimalFormat. With at most two
		// fraction digits, 1234.567 would come out as "1,234.57" in an English locale.
		currencyFormat = (DecimalFormat) DecimalFormat.getInstance(mContext.getResources().getConfiguration().locale);
		currencyFormat.setMaximumFractionDigits(2);
	}
	
	@Override
	public int getCount() {
		return mListItem.size();
	}

	@Override
	public STopUpDenomination getItem(int position) {
		return mListItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so they do not stay with an item when the list changes.
		return position;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	SViewHolder holder;
        final STopUpDenomination item = getItem(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if (convertView==null) {
            convertView = inflater.inflate(layoutId, null);
            
            holder = new SViewHolder();
            holder.txtPackName = (TextView) convertView.findViewById(txtPackNameId);
            holder.txtPackDescription = (TextView) convertView.findViewById(txtPackDescriptionId);
            holder.txtPrice = (TextView) convertView.findViewById(txtPriceId);
    
            convertView.setTag(holder);
        }else{
        	holder = (SViewHolder) convertView.getTag();
        }

        holder.txtPackName.setText(item.getItem());
        holder.txtPackDescription.setText(item.getItem());
        // The locale is read again on each bind, so the text follows the configuration at bind
        // time.
        holder.txtPrice.setText(item.toDenominationString(mContext.getResources().getConfiguration().locale));
        
        return convertView;
    }
	
	/**
	 * Does not notify observers, so the caller has to refresh the list view itself.
	 */
	public void clear(){
		mListItem.clear();
	}
	
	private class SViewHolder{
		TextView txtPackName;
		TextView txtPackDescription;
		TextView txtPrice;
	}
}

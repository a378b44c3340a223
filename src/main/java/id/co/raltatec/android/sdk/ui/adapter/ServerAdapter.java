/*
 * Binds game servers into list rows showing number, name and an on/off status icon. The
 * constructor looks up the layout, view and drawable ids by name. getView reuses rows through a
 * holder kept in the view tag. isEnabled reads the same maintenance flag that picks the icon, so a
 * row shown with the off icon cannot be clicked.
 */
package id.co.raltatec.android.sdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SGameServer;

import java.util.List;

public class ServerAdapter extends BaseAdapter{

	private List<SGameServer> mListItem;
	private Context mContext;
	
	private int layoutId;
	private int serverNoId;
	private int serverNameId;
	private int serverStatusId;
	private int imageStatusOnId;
	private int imageStatusOffId;
	
	
	public ServerAdapter(Context context, List<SGameServer> listItem){
		mContext = context;
		mListItem = listItem;
		
		layoutId = ViewUtil.getLayoutId(mContext, "item_server");
		serverNoId = ViewUtil.getId("txtServerNumber");
		serverNameId = ViewUtil.getId("txtServer");
		serverStatusId = ViewUtil.getId("imgStatus");
		imageStatusOnId = ViewUtil.getDrawableId("ic_server_on");
		imageStatusOffId = ViewUtil.getDrawableId("ic_server_off");
	}
	
	@Override
	public int getCount() {
		return mListItem.size();
	}

	@Override
	public SGameServer getItem(int position) {
		return mListItem.get(position);
	}

	/**
	 * Ids come from the server objects, so they follow the server rather than its position in the
	 * list.
	 */
	@Override
	public long getItemId(int position) {
		return mListItem.get(position).getId();
	}
	
	/**
	 * ListView asks this for each row; false makes a server under maintenance neither selectable
	 * nor clickable.
	 */
	@Override
	public boolean isEnabled(int index){
		if(mListItem.get(index).isUnderMaintenance()){
			return false;
		}else{
			return true;
		}
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	SViewHolder holder;
        final SGameServer item = getItem(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if (convertView==null) {
            convertView = inflater.inflate(layoutId, null);
            
            holder = new SViewHolder();
            holder.no = (TextView) convertView.findViewById(serverNoId);
            holder.name = (TextView) convertView.findViewById(serverNameId);
            holder.status = (ImageView) convertView.findViewById(serverStatusId);
            convertView.setTag(holder);
        }else{
        	holder = (SViewHolder) convertView.getTag();
        }

        // Concatenating with an empty string turns the number into text; an int passed straight to
        // setText would be taken as a string resource id.
        holder.no.setText(""+item.getNumber());
        // A null name shows as an empty string instead of reaching setText as null.
        holder.name.setText(item.getName()==null?"":item.getName());
        
        // Both branches set the icon because a recycled row may still show the other one.
        if(!item.isUnderMaintenance()){
        	holder.status.setImageResource(imageStatusOnId);
        }else{
        	holder.status.setImageResource(imageStatusOffId);
        }
        
        return convertView;
    }
	
	private class SViewHolder{
		TextView no;
		TextView name;
		ImageView status;
	}
}

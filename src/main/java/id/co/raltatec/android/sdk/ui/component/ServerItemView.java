/*
 * Builds a single server row as a standalone view instead of through an adapter. The constructor
 * inflates the item_server layout that ServerAdapter also uses, fills in number, name and status
 * icon, and disables itself for servers under maintenance. It then stores the server in its tag
 * and attaches the given click listener.
 */
package id.co.raltatec.android.sdk.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SGameServer;

public class ServerItemView extends FrameLayout{



	public ServerItemView(Context context, SGameServer server, View.OnClickListener clickListener) {
		super(context);
		
		//extract asset's resource id
		int layoutId = ViewUtil.getLayoutId(context, "item_server");

		int serverNoId = ViewUtil.getId("txtServerNumber");
		int serverNameId = ViewUtil.getId("txtServer");
		int serverStatusId = ViewUtil.getId("imgStatus");
		int imageStatusOnId = ViewUtil.getDrawableId("ic_server_on");
		int imageStatusOffId = ViewUtil.getDrawableId("ic_server_off");
		
		
		//inflate
		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as parent with attachToRoot false gives the child layout params for a
		// FrameLayout without adding it yet; addView at the end attaches it. The cast needs the
		// layout root to be a LinearLayout.
		LinearLayout visualComponent = (LinearLayout)inflater.inflate(layoutId, this, false);
		
		//assign value
		TextView txtNo = (TextView) visualComponent.findViewById(serverNoId);
		TextView txtServer = (TextView) visualComponent.findViewById(serverNameId);
		ImageView imgStatus = (ImageView) visualComponent.findViewById(serverStatusId); 
		
		// Concatenation turns the int into text, so setText does not treat it as a resource id.
		txtNo.setText(""+server.getNumber());
        txtServer.setText(server.getName()==null?"":server.getName());

        if(!server.isUnderMaintenance()){
        	imgStatus.setImageResource(imageStatusOnId);
        	setEnabled(true);
        }else{
        	imgStatus.setImageResource(imageStatusOffId);
        	// A disabled view does not perform clicks, so the listener is not called for servers
        	// under maintenance.
        	setEnabled(false);
        }
        
        // A listener shared by many rows can get the clicked server back with getTag() on the view
        // it receives.
        this.setTag(server);
        this.setOnClickListener(clickListener);

		this.addView(visualComponent);
	}

}

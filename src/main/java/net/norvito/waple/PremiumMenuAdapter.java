/*
 * Binds a two-level menu to an expandable list: each group row shows a heading from menu_list, and
 * its child rows show item names and prices from the list at the same index in menu_arr. Child
 * text travels as one "name#price" string built in getChild and split again in getChildView. Both
 * row kinds inflate the same layout and keep its views in a ViewHolder stored as the row's tag, so
 * recycled rows skip the view lookups.
 */
package net.norvito.waple;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class PremiumMenuAdapter extends BaseExpandableListAdapter {
	Context context;
	/**
	 * Indexed by group position in parallel with menu_list: getChildrenCount and getChild read the
	 * entry at the group's index, so it needs at least as many entries as menu_list has.
	 */
	ArrayList<ArrayList<MenuChild>> menu_arr  = null;
    ArrayList<Menu> menu_list = null;
    
    private LayoutInflater inflater = null;
    /**
     * Shared scratch field: each view call reassigns it to the holder of the row being bound.
     */
    private ViewHolder viewHolder = null;

	
	public PremiumMenuAdapter(Context context, ArrayList<Menu> menu_list, ArrayList<ArrayList<MenuChild>> menu_arr) {
		super();
		inflater = LayoutInflater.from(context);
	
		this.menu_list = menu_list;
		this.menu_arr = menu_arr;
		
		this.context = context;
	}
	
	@Override
	public String getGroup(int groupPosition) {
		 return this.menu_list.get(groupPosition).menu;
	}

	@Override
	public int getGroupCount() {
		 return this.menu_list.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		 return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,	ViewGroup parent) {
		
		
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate( 
										   R.layout.premium_reserve_rayout,
										   parent, false);
			viewHolder.menu_textview 	= (TextView)convertView.findViewById(R.id.menu_name);
			viewHolder.price 			= (TextView)convertView.findViewById(R.id.price);
			
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (PremiumMenuAdapter.ViewHolder)convertView.getTag();
		}
		
		viewHolder.menu_textview.setText(this.getGroup(groupPosition));
		viewHolder.menu_textview.setTextColor(context.getResources().getColor(R.color.menu_header_text_color));
		// Group rows carry no price, so the layout's price view is blanked on every bind.
		viewHolder.price.setText("");
		
		 return convertView;
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		// Joins the child's name and price with "#": name "Latte" and price "4000" give
		// "Latte#4000".
		return menu_arr.get(groupPosition).get(childPosition).name +"#"+ menu_arr.get(groupPosition).get(childPosition).price;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<MenuChild> arr = menu_arr.get(groupPosition);
		return arr.size();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		  return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		
		
		if (convertView == null) {
		viewHolder = new ViewHolder();
		convertView = inflater.inflate(R.layout.premium_reserve_rayout, null);
		
		viewHolder.menu_textview 	= (TextView)convertView.findViewById(R.id.menu_name);
		viewHolder.price 			= (TextView)convertView.findViewById(R.id.price);
		viewHolder.top				= (ImageView)convertView.findViewById(R.id.top);
		viewHolder.bottom			= (ImageView)convertView.findViewById(R.id.bottom);

		convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Child rows keep the top and bottom images hidden on every bind, recycled rows included.
		viewHolder.top.setVisibility(View.INVISIBLE);
		viewHolder.bottom.setVisibility(View.INVISIBLE);
		
		// "name#price"
		String str = getChild(groupPosition, childPosition);
		// Trailing empty parts are dropped by split, so "Coffee#" gives a single element: the name
		// is set and the price cleared.
		String [] price_array = str.split("#");
	
		// A string of only "#" splits into zero parts, and more than two parts appear when the
		// name or price holds "#"; in both cases the texts keep what they showed before.
		if(price_array.length == 0 ){
			
		}else if(price_array.length == 1 ){
			viewHolder.menu_textview.setText(price_array[0]);
			viewHolder.price.setText("");
		}else if(price_array.length == 2 ){
			viewHolder.menu_textview.setText(price_array[0]);
			viewHolder.price.setText(price_array[1]);
		}
			
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		 return true;
	}

	@Override
	public boolean isChildSelectable(int groupPostion, int childPostion) {
		
		 return true;
	}
	
	class ViewHolder {
		public TextView menu_textview;
		public TextView price; 
		public ImageView top;
		public ImageView bottom; 
		
	}

}

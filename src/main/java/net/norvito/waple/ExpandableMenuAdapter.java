/*
 * Feeds an ExpandableListView from a list of StringHolder group labels and a parallel list of
 * StringPair child lists, where children.get(g) holds the rows under group g. Group and child rows
 * both inflate R.layout.list_row and keep its views in a MenuViewHolder set as the row's tag, so
 * reused rows skip findViewById. Child rows pass through getChild, which joins a pair as
 * first#second, and getChildView splits that string again to fill the name and price fields. The
 * holder field is scratch state that each getGroupView and getChildView call overwrites.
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

public class ExpandableMenuAdapter extends BaseExpandableListAdapter {
	
	Context context;
	ArrayList<StringHolder> groups = null;
	/**
	 * Indexed in step with groups: children.get(g) must exist for every group position g, or
	 * getChildrenCount and getChild throw.
	 */
	ArrayList<ArrayList<StringPair>> children;
	private LayoutInflater inflater = null;
	private MenuViewHolder holder = null;

	//Constructor
	public ExpandableMenuAdapter(Context context, ArrayList<StringHolder> groups, ArrayList<ArrayList<StringPair>> children)
	{
		inflater = LayoutInflater.from(context);
		this.groups = groups;
		this.children = children;
		this.context = context;
	}

	public String getGroup(int groupPosition) {
		// Returns only the label text of the StringHolder, which getGroupView then shows.
		return groups.get(groupPosition).value;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new MenuViewHolder();
			convertView = inflater.inflate(R.layout.list_row, parent, false);
			holder.menu_textview = (TextView)convertView.findViewById(R.id.menu_textview);
			holder.price = (TextView)convertView.findViewById(R.id.price);

			convertView.setTag(holder);
		}
		else {
			holder = (MenuViewHolder)convertView.getTag();
		}
		holder.menu_textview.setText(getGroup(groupPosition));
		holder.menu_textview.setTextColor(context.getResources().getColor(R.color.waple_color_2));
		// Group rows carry no price, so the price view is blanked on every bind.
		holder.price.setText("");
		return convertView;

	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions; with hasStableIds true, the list treats a position as the same
		// item across data changes.
		return groupPosition;
	}

	public String getChild(int groupPosition, int childPosition) {
		// Joins the pair with '#'; first "Latte" and second "4.5" give "Latte#4.5".
		return children.get(groupPosition).get(childPosition).first+"#"+children.get(groupPosition).get(childPosition).second;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new MenuViewHolder();
			convertView = inflater.inflate(R.layout.list_row, null);
			holder.menu_textview = (TextView)convertView.findViewById(R.id.menu_textview);
			holder.price = (TextView)convertView.findViewById(R.id.price);
			holder.bottom = (ImageView)convertView.findViewById(R.id.bottom);

			convertView.setTag(holder);
		}
		else {
			holder = (MenuViewHolder)convertView.getTag();
		}
		// The bottom image is hidden on every child row.
		holder.bottom.setVisibility(View.INVISIBLE);
		// split drops trailing empty strings, so "Latte#" gives one piece and only the name is
		// set, "#" gives none, and three or more pieces match no branch and leave both text views
		// as they were.
		String[] splitted = getChild(groupPosition, childPosition).split("#");
		if(splitted.length != 0){
			if(splitted.length == 1){
				holder.menu_textview.setText(splitted[0]);
			}else if(splitted.length == 2){
				holder.menu_textview.setText(splitted[0]);
				holder.price.setText(splitted[1]);

			}
		}
		return convertView;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	class MenuViewHolder {
		public TextView menu_textview;
		public TextView price;
		public ImageView bottom;
	}

}

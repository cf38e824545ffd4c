/*
 * Builds an expandable menu screen from the "total_menu" string extra. Each "#" section after the
 * first becomes a group, each "/" item inside a section becomes a child name, and the item's "?"
 * price is formatted with locale digit grouping. Groups and children are kept as parallel lists
 * and handed to ExpandableMenuAdapter.
 */
package net.norvito.waple;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.github.ppamorim.dragger.DraggerActivity;
import com.github.ppamorim.dragger.DraggerPosition;

import java.text.NumberFormat;
import java.util.ArrayList;

public class MenuActivity extends DraggerActivity {
    /**
     * Parallel lists in which children.get(i) holds the items of groups.get(i). Both are filled
     * once in onCreate.
     */
    private ArrayList<StringHolder> groups = new ArrayList<StringHolder>();
    private ArrayList<ArrayList<StringPair>> children = new ArrayList<ArrayList<StringPair>>();

	@Override
	    protected void onCreate(Bundle savedInstanceState) {
		// Zero enter and exit animations replace the default window transition.
		overridePendingTransition(0,0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_activity); 

		setDraggerPosition(DraggerPosition.RIGHT);
		// Dragging to dismiss is turned off, so the Back_btn handler below closes the screen
		// through closeActivity.
		setSlideEnabled(false);

        Intent intent = getIntent();

        String totalMenuStr = intent.getStringExtra("total_menu");
        // "total_menu" must be present. Format: "prefix#Group/name?price/name?price#Group...". For
        // example, "x#A/a?1200/b?5#B" gives group A with a = "1,200" and b = "5" (grouping depends
        // on the locale), and group B with no children.
        String[] totalMenuArray = totalMenuStr.split("#");

        // 첫 부분 제외
        for(int i=1; i<totalMenuArray.length; i++) {
            // A section with no "/" becomes a group with no children.
            String[] menuChildrenArray = totalMenuArray[i].split("\\/");

            StringHolder group = new StringHolder();
            group.value = menuChildrenArray[0];
            groups.add(group);

            ArrayList<StringPair> childList = new ArrayList<StringPair>();
            for(int j=1; j<menuChildrenArray.length; j++) {
                // The "?" is escaped because split takes a regular expression.
                String[] menuChild = menuChildrenArray[j].split("\\?");

                StringPair child = new StringPair();
                child.first = menuChild[0];
                // An item without "?" makes menuChild[1] throw, and a price that is not an integer
                // makes parseInt throw.
                child.second = NumberFormat.getNumberInstance().format(Integer.parseInt(menuChild[1]));

                childList.add(child);
            }
            children.add(childList);
        }

        String location = "";
        for(int i=0; i<groups.size(); i++) {
            if(i == 0) {
                location += groups.get(i).value;
            } else {
                location += "/" + groups.get(i).value;
            }
        }

        ExpandableMenuAdapter adapter = new ExpandableMenuAdapter(this, groups, children);

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.scroll);
        listView.setAdapter(adapter);

        // Opens the first group when the screen appears.
        listView.expandGroup(0);

        findViewById(R.id.Back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });
    }
}

/*
 * Shows a swipeable tutorial, then hands off to MainActivity. A FragmentPagerAdapter builds one
 * PageFragment per position from the parallel pageImages and pageTexts arrays, and a
 * CirclePageIndicator follows the pager. On the last page, the Next and Skip buttons are swapped
 * for Start. Start, Skip and back all open MainActivity.
 */
package net.norvito.waple;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.norvito.waplesdk.CommonUtils;
import net.norvito.waplesdk.SharedPrefs;

public class TutorialActivity extends FragmentActivity implements View.OnClickListener {
    CirclePageIndicator pageIndicator;

    /**
     * The page count comes from this array. pageTexts must have at least as many entries, as both
     * are indexed by the same position.
     */
    static int[] pageImages = new int[] {
            R.drawable.tutorial_01,
            R.drawable.tutorial_02,
            R.drawable.tutorial_03,
            R.drawable.tutorial_04,
    };

    static int[] pageTexts = new int[] {
            R.string.tutorial1_text,
            R.string.tutorial2_text,
            R.string.tutorial3_text,
            R.string.tutorial4_text
    };

    @Override
    public void onBackPressed() {
        // MainActivity is started before super.onBackPressed finishes this activity.
        startActivity(new Intent(this, MainActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Set as soon as the screen opens, so SplashActivity skips the tutorial on later starts
        // even if this screen is left early.
        SharedPrefs.putbooleanSharedPreference(this, "Tutorial", true);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);

        pager.setAdapter(new android.support.v4.app.FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Each call makes a new fragment and stores the position in its arguments.
                PageFragment fragment = new PageFragment();
                fragment.setPosition(position);

                return fragment;
            }

            @Override
            public int getCount() {
                return pageImages.length;
            }
        });

        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        pageIndicator.setFillColor(getResources().getColor(R.color.waple_color_0));
        pageIndicator.setPageColor(Color.GRAY);
        pageIndicator.setStrokeWidth(CommonUtils.dpToPx(TutorialActivity.this, 0));
        pageIndicator.setRadius(CommonUtils.dpToPx(TutorialActivity.this, 4));

        pageIndicator.setViewPager(pager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Example: with four images the last index is 3, and reaching it shows Start and
                // hides Next and Skip. Before the first page change, the buttons' visibility comes
                // from the layout.
                if(i == pageImages.length - 1) {
                    findViewById(R.id.Next_btn).setVisibility(View.GONE);
                    findViewById(R.id.Start_btn).setVisibility(View.VISIBLE);
                    findViewById(R.id.Skip_btn).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.Next_btn).setVisibility(View.VISIBLE);
                    findViewById(R.id.Start_btn).setVisibility(View.GONE);
                    findViewById(R.id.Skip_btn).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        findViewById(R.id.Start_btn).setOnClickListener(this);
        findViewById(R.id.Skip_btn).setOnClickListener(this);
        findViewById(R.id.Next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next does nothing on the last page, so it never moves past index 3.
                if(pager.getCurrentItem() != pageImages.length - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            }
        });
    }

    /**
     * Handles both Start and Skip, which registered this activity as their listener.
     */
    @Override
    public void onClick(View view) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public static class PageFragment extends Fragment {
        // Kept in the arguments, which a fragment restored after recreation gets back.
        public void setPosition(int position) {
            Bundle args = new Bundle();
            args.putInt("position", position);
            setArguments(args);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // getArguments is set only because setPosition ran before the adapter handed the
            // fragment to the pager.
            int position = getArguments().getInt("position");
            View rootView = View.inflate(getActivity(), R.layout.tutorial_layout, null);
            ImageView mainImage = (ImageView) rootView.findViewById(R.id.Main_img);
            TextView titleText = (TextView) rootView.findViewById(R.id.Title_txt);


            if(position == pageImages.length - 1) {
                mainImage.setImageResource(pageImages[position]);
                titleText.setText(pageTexts[position]);
            } else {
                mainImage.setImageResource(pageImages[position]);
                titleText.setText(pageTexts[position]);
            }

            return rootView;
        }
    }
}

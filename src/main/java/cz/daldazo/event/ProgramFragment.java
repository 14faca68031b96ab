/*
 * Shows the event schedule as a two-page ViewPager with one tab button above each page. Page 0
 * lists talks and catering events by start time, and page 1 lists evening events by their position
 * field. onCreateView loads all events through MainActivity's database helper, reads the second
 * tab's label and the catering flag, and wires the tab buttons and page swipes to selectProgram or
 * selectEvening, which colour the buttons and record lastSelected. onResume sorts both lists and
 * installs a new pager adapter, and ProgramAdapter draws the rows and marks the event that is
 * running now. Tapping a row opens a detail screen chosen by the event's entity type.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import cz.daldazo.event.entity.CateringEvent;
import cz.daldazo.event.entity.EveningEvent;
import cz.daldazo.event.entity.Event;
import cz.daldazo.event.entity.TalkEvent;
import cz.daldazo.event.entity.TextEntity;
import cz.daldazo.event.entity.excluded.Module;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProgramFragment extends Fragment {

    /**
     * Parses the timeFrom and timeTo strings, written as year-month-day then hour:minute on a
     * 24-hour clock. Both the sort and the running-now check use it.
     */
    public static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private LinearLayout programLayout;
    private LinearLayout nightFunLayout;
    private ImageView nightFunImage;
    private TextView nightFunText;
    private ImageView programImage;
    private TextView programText;
    private ViewPager pager;
    private Dao<TalkEvent, Long> talkDao = null;
    private Dao<EveningEvent, Long> eveningDao = null;
    private Dao<CateringEvent, Long> cateringDao = null;
    private Dao<TextEntity, Long> textsDao = null;
    /**
     * This feeds page 0, and eveningEvents feeds page 1. If a query throws, a list keeps whatever
     * was added before the failure, or stays null if the failure came earlier, and instantiateItem
     * then leaves that page without an adapter.
     */
    private List<Event> talkAndCateringEvents = null;
    private List<Event> eveningEvents = null;

    private String buttonText = "";

    /**
     * Holds 0 for the program tab and 1 for the evening tab. It lives on the fragment instance, so
     * a view rebuilt after returning from a detail screen reopens the same tab.
     */
    private int lastSelected = 0;

    /**
     * When false, tapping a catering row does nothing. It is set from the favoriteMeal module
     * flag.
     */
    private boolean isCateringAllowed = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_program, container, false);

        try {
            talkDao = ((MainActivity) getActivity()).getDatabaseHelper().getTalksDao();
            eveningDao = ((MainActivity) getActivity()).getDatabaseHelper().getEveningDao();
            cateringDao = ((MainActivity) getActivity()).getDatabaseHelper().getCateringDao();
            textsDao = ((MainActivity) getActivity()).getDatabaseHelper().getTextDao();

            // Talks are added first and catering second. Collections.sort is stable, so in
            // onResume a talk and a catering event with the same start time keep that order.
            talkAndCateringEvents = new ArrayList<>();
            talkAndCateringEvents.addAll(talkDao.queryForAll());
            talkAndCateringEvents.addAll(cateringDao.queryForAll());
            eveningEvents = new ArrayList<>();
            eveningEvents.addAll(eveningDao.queryForAll());

            // Uses the first text row with this slug as the label of the second tab button; without
            // one the label stays null.
            List<TextEntity> texts = textsDao.queryForEq("slug", "schedule.secondButton.text");
            buttonText = texts.size() > 0 ? texts.get(0).getText() : null;
        } catch (SQLException e) {
            e.printStackTrace();
        }


        // If the stored string is empty or does not parse, the exception is caught and the
        // no-argument Module supplies isFavoriteMeal.
        String allowedModulesString = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(IntroFragment.KEY_ALLOWED_MODULES,"");
        JSONObject allowedModulesJSON = null;
        try {
            allowedModulesJSON = new JSONObject(new JSONTokener(allowedModulesString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Module module = new Module();

        if (allowedModulesJSON != null) {
            module = new Module(allowedModulesJSON);
        }

        isCateringAllowed = module.isFavoriteMeal();

        pager = (ViewPager) view.findViewById(R.id.program_pager);
        // Swiping between pages updates the tab highlight through the same two methods the buttons
        // use.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0)
                    selectProgram();
                else
                    selectEvening();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        programLayout = (LinearLayout) view.findViewById(R.id.program_layout);
        programImage = (ImageView) view.findViewById(R.id.program_image);
        programText = (TextView) view.findViewById(R.id.program_text);

        nightFunLayout = (LinearLayout) view.findViewById(R.id.night_fun);
        nightFunImage = (ImageView) view.findViewById(R.id.night_fun_image);
        nightFunText = (TextView) view.findViewById(R.id.night_fun_text);

        // A null label leaves the text set in the layout.
        if (buttonText != null) {
            nightFunText.setText(buttonText);
        }

        // Both tab buttons move the pager and then set the highlight directly. onPageSelected may
        // call the same method again, which gives the same colours.
        programLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(0, true);
                selectProgram();
            }
        });

        nightFunLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(1, true);
                selectEvening();
            }
        });

        // The pager has no adapter yet at this point, so this mainly restores the highlight and
        // lastSelected. onResume later installs the adapter and moves to lastSelected.
        if (lastSelected == 0) {
            programLayout.callOnClick();
        } else {
            nightFunLayout.callOnClick();
        }

        return view;
    }

    /**
     * Greys out the evening button and paints the program button in background_blue with white
     * text. selectEvening does the mirror image, and each keeps lastSelected in step.
     */
    private void selectProgram () {
        lastSelected = 0;
        nightFunLayout.setBackgroundColor(getResources().getColor(R.color.list_divider));
        nightFunImage.setBackgroundColor(getResources().getColor(R.color.list_divider));
        nightFunImage.setImageResource(R.drawable.doprovodny_grey);
        nightFunText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color));

        programLayout.setBackgroundColor(getResources().getColor(R.color.background_blue));
        programImage.setImageResource(R.drawable.ic_program_active);
        programImage.setBackgroundColor(getResources().getColor(R.color.background_blue));
        programText.setTextColor(getResources().getColor(android.R.color.white));
    }

    private void selectEvening () {
        lastSelected = 1;
        programLayout.setBackgroundColor(getResources().getColor(R.color.list_divider));
        programImage.setBackgroundColor(getResources().getColor(R.color.list_divider));
        programImage.setImageResource(R.drawable.ic_program_inactive);
        programText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color));

        nightFunLayout.setBackgroundColor(getResources().getColor(R.color.background_blue));
        nightFunImage.setImageResource(R.drawable.doprovodny_white);
        nightFunImage.setBackgroundColor(getResources().getColor(R.color.background_blue));
        nightFunText.setTextColor(getResources().getColor(android.R.color.white));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitleOrLogo(0, "Program", true);
        // Runs on every resume. It re-sorts both lists and installs a fresh pager adapter, so the
        // rows and the running-now highlight are rebuilt, and turns back to the selected tab.
        deleteOldAndSortActual();
    }

    /**
     * Sorts the lists in place and rebuilds the pages. No entries are removed.
     */
    private void deleteOldAndSortActual() {

        // Nothing is sorted when the list is null or empty. The pager adapter is still replaced
        // below.
        boolean hasTalkAndCateringEvents = talkAndCateringEvents != null && talkAndCateringEvents.size() > 0;
        if (hasTalkAndCateringEvents) {
            Collections.sort(talkAndCateringEvents, new Comparator<Event>() {
                @Override
                public int compare(Event o1, Event o2) {
                    try {
                        // Ascending by start time. If either time is missing or fails to parse,
                        // the pair counts as equal and keeps its relative order.
                        if (o1.getTimeFrom() == null || o2.getTimeFrom() == null) return 0;
                        return format.parse(o1.getTimeFrom()).compareTo(format.parse(o2.getTimeFrom()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
        }
        if (eveningEvents != null && eveningEvents.size() > 0) {
            Collections.sort(eveningEvents, new Comparator<Event>() {
                @Override
                public int compare(Event lhs, Event rhs) {
                    // Ascending by position: positions 3 and 1 give 2, so the event at position 1
                    // comes first. The cast holds because this list is filled only from the
                    // evening DAO.
                    return ((EveningEvent)lhs).getPosition() - ((EveningEvent)rhs).getPosition();
                }
            });
        }
        // A new adapter makes the pager inflate both pages again. This redraws the rows and the
        // running-now point against the current time.
        pager.setAdapter(new ProgramViewPagerAdapter(getActivity()));
        pager.setCurrentItem(lastSelected);
    }

    private class ProgramViewPagerAdapter extends PagerAdapter {

        private Context context;

        public ProgramViewPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Always two pages: 0 for program and 1 for evening.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page is identified by its root view, which instantiateItem adds to the
            // container and returns.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.pager_program_item, container, false);
            final ListView programList = (ListView) view.findViewById(R.id.program_list_view);

            // A null list leaves the ListView without an adapter, so that page shows nothing.
            if (position == 0) {
                if (talkAndCateringEvents != null)
                    programList.setAdapter(new ProgramAdapter(getActivity(), talkAndCateringEvents, position));
            } else {
                if (eveningEvents != null)
                    programList.setAdapter(new ProgramAdapter(getActivity(), eveningEvents, position));
            }
            programList.setDivider(null);
            programList.setDividerHeight(0);
            programList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The row object comes from the page's own adapter. The instanceof checks
                    // below choose the detail screen by entity type.
                    Object event = programList.getAdapter().getItem(position);
                    if (event instanceof TalkEvent) { // priednaska
                        PresentationFragment presentationFragment = new PresentationFragment();
                        presentationFragment.setEvent((TalkEvent)event);
                        ((MainActivity)getActivity()).replaceFragment(presentationFragment,true, true);
                    } else if (event instanceof CateringEvent){ // catering
                        // The catering detail opens only when the flag is true. When it is false,
                        // the tap does nothing.
                        if (isCateringAllowed) {
                            ((MainActivity) getActivity()).goToFoodEventDetail((CateringEvent) event);
                        }
                    } else if (event instanceof EveningEvent) { // doprovodny
                        EveningEventFragment eveningEventFragment = new EveningEventFragment();
                        eveningEventFragment.setEvent((EveningEvent)event);
                        ((MainActivity)getActivity()).replaceFragment(eveningEventFragment,true, true);
                    }
                }
            });
            // The view must be added here and also returned, because destroyItem removes it by
            // that same object and isViewFromObject compares against it.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private class ProgramAdapter extends BaseAdapter {
        private Context context;
        private List<Event> data;
        private Typeface light;
        private Typeface bold;
        /**
         * Page 1, the evening page, draws its rows without the first and last connector drops.
         */
        private int page;

        public ProgramAdapter(Context context, List<Event> data, int page) {
            this.context = context;
            this.data = data;
            this.light = Typeface.createFromAsset(context.getAssets(), "fonts/text_light.ttf");
            this.bold = Typeface.createFromAsset(context.getAssets(), "fonts/text_regular.ttf");
            this.page = page;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Each row has drops above and below its point. The first row hides the top drop, and the
         * last row hides the bottom drop and both dividers. With 3 rows, row 0 loses first_drop,
         * row 2 loses final_drop and its dividers, and row 1 keeps everything.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.program_list_item, parent, false);
            if (position == 0) {
                View firstDrop = convertView.findViewById(R.id.first_drop);
                firstDrop.setVisibility(View.INVISIBLE);

            } else if (position == data.size() - 1) {
                View finalDrop = convertView.findViewById(R.id.final_drop);
                finalDrop.setVisibility(View.INVISIBLE);
                View lastDivider = convertView.findViewById(R.id.program_list_divider);
                lastDivider.setVisibility(View.GONE);
                View lastDividerFix = convertView.findViewById(R.id.program_list_divider_fix);
                lastDividerFix.setVisibility(View.GONE);
            }


            // On the evening page, or when a list has a single row, every row hides both drops and
            // the divider fix.
            if (page == 1 || getCount() == 1) {
                convertView.findViewById(R.id.final_drop).setVisibility(View.INVISIBLE);
                convertView.findViewById(R.id.first_drop).setVisibility(View.INVISIBLE);
                convertView.findViewById(R.id.program_list_divider_fix).setVisibility(View.GONE);
            }

            try {
                String timeFromTxt = data.get(position).getTimeFrom();
                String timeToTxt = data.get(position).getTimeTo();
                if (timeFromTxt != null && timeToTxt != null) {
                    Date currentDate = new Date();
                    // Date.compareTo returns exactly -1, 0 or 1, so the check below is a strict
                    // between. An event from 10:00 to 11:00 is marked at 10:30 but not at exactly
                    // 10:00 or 11:00.
                    Date timeFrom = format.parse(timeFromTxt);
                    Date timeTo = format.parse(timeToTxt);

                    // highlight the event that is running right now
                    if (currentDate.compareTo(timeFrom) == 1 && currentDate.compareTo(timeTo) == -1) {
                        ((ImageView) convertView.findViewById(R.id.program_list_item_point)).setImageResource(R.drawable.ic_point_active);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            TextView time = (TextView) convertView.findViewById(R.id.program_item_time);
            TextView title = (TextView) convertView.findViewById(R.id.program_item_title);
            TextView description = (TextView) convertView.findViewById(R.id.program_item_description);

            time.setTypeface(light);
            title.setTypeface(bold);
            description.setTypeface(light);

            time.setText(data.get(position).getTime());
            title.setText(data.get(position).getTitle());

            // An empty or literal "null" time hides the time view. The title then gets
            // wrap-content params with zero margins and no font padding, so it sits at the top of
            // the row.
            if (time.getText() == null || time.getText().equals("") || time.getText().equals("null")) {
                time.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                title.setLayoutParams(params);
                title.setIncludeFontPadding(false);
            }

            // The description is hidden when it is null or empty.
            if (data.get(position).getDescription() != null && data.get(position).getDescription().length() > 0) {
                description.setText(data.get(position).getDescription());
            } else {
                description.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}

/*
 * Lists the stored notifications, newest first, and turns a tap on an item into navigation to the
 * related screen. Notifications are loaded from the database when the view is built and again when
 * notifyDataChanged is called. Both paths sort by parsed date, latest first, and set a new adapter
 * over the same list field that the click listener reads. Each item's type string chooses the
 * target screen on a tap and, in the adapter, whether the go indicator is shown.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import cz.daldazo.event.entity.CateringEvent;
import cz.daldazo.event.entity.EveningEvent;
import cz.daldazo.event.entity.NotificationEntity;
import cz.daldazo.event.entity.TalkEvent;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationFragment extends Fragment {

    private Dao<NotificationEntity, Long> notificationEntityDao;
    /**
     * Read by the click listener and wrapped by the adapter, and reassigned by notifyDataChanged.
     */
    private List<NotificationEntity> notifications;
    private ListView notificationList;
    private Dao<CateringEvent, Long> cateringDao;
    private Dao<EveningEvent, Long> eveningDao;
    private Dao<TalkEvent, Long> talkDao;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notification, container, false);

        // If any lookup throws, the assignments after it are skipped, the message is only logged,
        // and those fields stay null.
        try {
            notificationEntityDao = ((MainActivity) getActivity()).getDatabaseHelper()
                    .getNotificationDao();
            notifications = notificationEntityDao.queryForAll();
            cateringDao = ((MainActivity) getActivity()).getDatabaseHelper()
                    .getCateringDao();
            eveningDao = ((MainActivity) getActivity()).getDatabaseHelper()
                    .getEveningDao();
            talkDao = ((MainActivity) getActivity()).getDatabaseHelper()
                    .getTalksDao();
        } catch (SQLException e) {
            Log.e("Notificaiton DAO: ", e.getMessage());
        }
        notificationList = (ListView) v.findViewById(R.id.notifications_list);

        notificationList.setDividerHeight(0);
        notificationList.setDivider(null);

        notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // The position indexes the notifications field directly. It matches the rows
                // because the adapter is built over that same list after sorting.
                String type = notifications.get(position).getType();

                try {
                    // A "group" item opens the group chooser whatever its object id. For other
                    // types an object id of -1 means there is no linked object, so nothing
                    // happens. Types other than talk, catering and evening are also ignored.
                    if (type.equals("group")) {
                        ((MainActivity) getActivity()).replaceFragment(new GroupChooserFragment(), true, true);
                    } else {
                        long aid = notifications.get(position).getObjectId();
                        if (aid != -1) {
                            if (type.equals("talk")) {
                                // Talks and evening events are looked up by their aid column, but
                                // catering by id. In each case get(0) takes the first matching
                                // row.
                                TalkEvent talk = talkDao.queryForEq("aid", aid).get(0);
                                PresentationFragment presentationFragment = new PresentationFragment();
                                presentationFragment.setEvent(talk);
                                ((MainActivity) getActivity()).replaceFragment(presentationFragment, true, true);
                            } else if (type.equals("catering")) {
                                CateringEvent eventCatering = cateringDao.queryForEq("id", aid).get(0);
                                ((MainActivity) getActivity()).goToFoodEventDetail(eventCatering);
                            } else if (type.equals("evening")) {
                                EveningEvent eventEvening = eveningDao.queryForEq("aid", aid).get(0);
                                EveningEventFragment eventEveningFragment = new EveningEventFragment();
                                eventEveningFragment.setEvent(eventEvening);
                                ((MainActivity) getActivity()).replaceFragment(eventEveningFragment, true, true);
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });

        // Sorting and the adapter are set only for a non-null, non-empty list. Otherwise the list
        // view has no adapter and shows nothing.
        if (notifications != null && !notifications.isEmpty()) {

            Collections.sort(notifications, new Comparator<NotificationEntity>() {
                @Override
                public int compare(NotificationEntity lhs, NotificationEntity rhs) {
                    int result = 0;
                    try {
                        // Comparing rhs to lhs reverses the natural order, so later dates come
                        // first. If either date fails to parse, the pair compares as equal.
                        result = ProgramFragment.format.parse(rhs.getDate()).compareTo(ProgramFragment.format.parse(lhs.getDate()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return result;
                }
            });


            NotificationAdapter adapter = new NotificationAdapter(notifications, getActivity());
            notificationList.setAdapter(adapter);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitleOrLogo(0, "Notifikace", true);

    }

    /**
     * Repeats the load and sort from onCreateView and replaces the adapter. If the reload is
     * empty, the previous adapter stays on screen. It uses notificationList, so onCreateView must
     * have run first.
     */
    public void notifyDataChanged() {
        try {
            notificationEntityDao = ((MainActivity) getActivity()).getDatabaseHelper()
                    .getNotificationDao();
            notifications = notificationEntityDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (notifications != null && !notifications.isEmpty()) {

            Collections.sort(notifications, new Comparator<NotificationEntity>() {
                @Override
                public int compare(NotificationEntity lhs, NotificationEntity rhs) {
                    int result = 0;
                    try {
                        result = ProgramFragment.format.parse(rhs.getDate()).compareTo(ProgramFragment.format.parse(lhs.getDate()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return result;
                }
            });


            NotificationAdapter adapter = new NotificationAdapter(notifications, getActivity());
            notificationList.setAdapter(adapter);
        }
    }

    /**
     * Both typefaces are loaded from assets once per adapter. getView inflates a new row on every
     * call and does not reuse convertView, so each row starts from the layout defaults.
     */
    private class NotificationAdapter extends BaseAdapter {
        private List<NotificationEntity> data;
        private Context context;
        private Typeface light;
        private Typeface regular;

        private NotificationAdapter(List<NotificationEntity> data, Context context) {
            this.data = data;
            this.context = context;
            light = Typeface.createFromAsset(context.getAssets(), "fonts/text_light.ttf");
            regular = Typeface.createFromAsset(context.getAssets(), "fonts/text_regular.ttf");
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0. The click handler uses only the position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.notification_list_item, parent, false);

            TextView date = (TextView) v.findViewById(R.id.notification_date);
            TextView title = (TextView) v.findViewById(R.id.notification_title);
            TextView description = (TextView) v.findViewById(R.id.notification_description);

            date.setTypeface(light);
            title.setTypeface(regular);
            description.setTypeface(light);

            date.setText(dateToFormatedString(data.get(position).getDate()));
            title.setText(data.get(position).getTitle());
            // The description line is hidden when the text is null or empty, so short
            // notifications collapse to a date and a title.
            if (data.get(position).getDescription() != null && data.get(position).getDescription().length() > 0) {
                description.setText(data.get(position).getDescription());
            } else {
                description.setVisibility(View.GONE);
            }

            // The go indicator appears only for "group" items, the one type that opens a screen
            // regardless of object id.
            if(data.get(position).getType().equals( "group")){
                v.findViewById(R.id.notification_go).setVisibility(View.VISIBLE);
            }

            return v;
        }
    }

    /**
     * Expects "date time" with a hyphen-separated year-month-day date. For input "Y-M-D T" it
     * returns "T, D. <month> Y", with the month written as its long Czech name. The month comes
     * from parsing with ProgramFragment.format. If parsing fails, cal keeps the current time, so
     * the current month is shown while the day and year still come from the string.
     */
    private String dateToFormatedString(String s) {
        Calendar cal = Calendar.getInstance();


        try {
            Date notificationDate = ProgramFragment.format.parse(s);
            cal.setTime(notificationDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return  s.split(" ")[1] + ", " + s.split(" ")[0].split("-")[2]
                + ". " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG,
                new Locale("cs", "CZ"))
                + " " + s.split(" ")[0].split("-")[0];
    }
}

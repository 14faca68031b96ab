/*
 * Shows one talk event as a list: row 0 is a header with the talk's title, description, photo and
 * the labels above the speakers, and each later row is one speaker. The questions flag is read
 * from the allowed-modules JSON in the default shared preferences, and it decides whether the
 * question label and each speaker's question icon are shown. Tapping a speaker row opens
 * EveningEventFragment for that speaker, and the question icon sends the event and the speaker's
 * index to MainActivity.goToSendQuestion. setEvent has to be called before the view is created,
 * because onCreateView, onResume and the adapter all read the event field.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.daldazo.event.entity.Speaker;
import cz.daldazo.event.entity.TalkEvent;
import cz.daldazo.event.entity.excluded.Module;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import timber.log.Timber;

public class PresentationFragment extends Fragment {

    private boolean isQuestionsAllowed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_presentation,container,false);

        // If the stored string is empty or does not parse, the JSONException is caught and
        // allowedModulesJSON stays null. The flags then come from the no-argument Module.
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

        // This is read once per view creation, before the adapter is built. Both the header row
        // and the speaker rows read this field when they are drawn.
        isQuestionsAllowed = module.isQuestions();

        final ListView speakersList = (ListView) view.findViewById(R.id.presentation_event_detail_list);
        speakersList.setDivider(null);
        speakersList.setDividerHeight(0);
        // The adapter wraps the event's own speaker list. Its row count and the click handler's
        // index both come from that same list.
        SpeakersAdapter adapter = new SpeakersAdapter(getActivity(), event.getSpeakerList());
        speakersList.setAdapter(adapter);
        speakersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // With no speakers the list holds only the header, so the tap is ignored.
                // Otherwise position 2 maps to index 1, the same mapping getItem uses.
                if (event.getSpeakerList().size() > 0) {
                    // row 0 is the header, speakers start at row 1
                    int index = position-1;
                    // Position 0 is the header, and tapping it does nothing.
                    if (index < 0) {
                       return;
                    }
                    Speaker speaker = event.getSpeakerList().get(index);
                    // A null entry in the speaker list opens nothing.
                    if (speaker != null) {
                        EveningEventFragment eveningEventFragment = new EveningEventFragment();
                        eveningEventFragment.setSpeaker(speaker);
                        ((MainActivity)getActivity()).replaceFragment(eveningEventFragment,true,true);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // The title bar shows the event's time string, and it is set again on every resume, for
        // example when coming back from a speaker screen.
        super.onResume();
        ((MainActivity)getActivity()).setTitleOrLogo(0, event.getTime(), true);
    }

    /**
     * The event is kept only in this field and not in the arguments Bundle. MainActivity lets the
     * system restore none of its screens, so the fragment is never recreated without it.
     */
    private TalkEvent event;
    /**
     * Must be called before the fragment is shown. Without it, onCreateView fails on the null
     * event.
     */
    public void setEvent (TalkEvent event) {
        this.event = event;
    }

    /**
     * Adds one extra header row in front of the speakers, so list position p shows speaker p - 1.
     */
    private class SpeakersAdapter extends BaseAdapter {

        private List<Speaker> speakerList;
        private Context context;
        private Typeface font;



        public SpeakersAdapter (Context context, List<Speaker> speakerList) {

            this.context = context;
            this.speakerList = speakerList;

            // Loaded once per adapter and used for every speaker name. The header row loads its
            // own typefaces instead.
            font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_regular.ttf");
        }

        @Override
        public int getCount() {
            // With 3 speakers this gives 4 rows: the header and then speakers 0 to 2.
            return speakerList.size()+1;
        }

        @Override
        public Object getItem (int position) {
            // The header has no backing object, so null stands for it.
            if (position == 0) return null;
            return speakerList.get(position-1);
        }

        @Override
        public long getItemId (int position) {
            // Every row reports id 0, so the click handler relies on position rather than id.
            return 0;
        }

        @Override
        public View getView (final int position, View convertView, final ViewGroup parent) {

            // convertView is never reused, because each call inflates a new row. This means a
            // header view can never be handed to a speaker position, or the reverse.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (position == 0) {
                convertView = inflater.inflate(R.layout.presentation_event_detail_list_zero, parent, false);

                Typeface regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_regular.ttf");
                Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_light.ttf");

                TextView title = (TextView) convertView.findViewById(R.id.presentation_event_detail_name);
                final TextView txt15 = (TextView) convertView.findViewById(R.id.txt15);
                final TextView description = (TextView) convertView.findViewById(R.id.presentation_event_detail_description);
                final TextView speakersHeading = (TextView) convertView.findViewById(R.id.catering_food_event);

                title.setTypeface(regular);
                txt15.setTypeface(light);
                description.setTypeface(light);
                speakersHeading.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/head_bold.ttf"));

                // When questions are off, the label above the speakers is hidden. The no-speakers
                // check below may hide it as well.
                if (!isQuestionsAllowed) {
                    txt15.setVisibility(View.GONE);
                }
                title.setText(event.getTitle());

                if (event.getDescription() != null && event.getDescription().length() > 0)
                    description.setText(event.getDescription());
                else {
                    description.setVisibility(View.GONE);
                }

                // With no speakers, txt15 and speakersHeading are hidden whatever the
                // questions flag says.
                if (speakerList.size() == 0) {
                    txt15.setVisibility(View.GONE);
                    speakersHeading.setVisibility(View.GONE);

                }




                final ImageView imageView = (ImageView) convertView.findViewById(R.id.talk_image_view);

                // The photo is shown only when the string is non-null, non-empty and not the
                // literal text "null". Otherwise the image view is removed from the layout.
                if (event.getPhoto() != null && !event.getPhoto().isEmpty() && !event.getPhoto().equals("null")) {
                    imageView.setVisibility(View.VISIBLE);
                    final String url = event.getPhoto();
                    // Any string containing "http" is loaded by Picasso as a URL. Any other string
                    // is treated as a local file path, and an exception thrown while starting that
                    // load is caught and printed.
                    if (url.contains("http")) {
                        Picasso.with(getActivity()).load(url).into(imageView);
                    } else if (!url.contains("null")) {
                        try {
                            Picasso.with(getActivity()).load(new File(event.getPhoto())).into(imageView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    imageView.setVisibility(View.GONE);
                }
            } else {
                convertView = inflater.inflate(R.layout.presentation_event_detail_list_item,parent,false);
                // The speaker photo goes through MainActivity.loadCircleImage, which is also given
                // R.drawable.ic_defaullt_foto.
                final CircleImageView imageView = (CircleImageView) convertView.findViewById(R.id.profile_image);
                ((MainActivity)context).loadCircleImage(imageView, speakerList.get(position-1).getPhoto(), R.drawable.ic_defaullt_foto);
                ImageView ivAddQuestion = (ImageView) convertView.findViewById(R.id.speaker_list_item_question);

                // Each speaker's question icon follows the same flag as the header label.
                if (!isQuestionsAllowed) {
                    ivAddQuestion.setVisibility(View.GONE);
                }

                TextView textView = (TextView) convertView.findViewById(R.id.speaker_list_item_name);
                textView.setTypeface(font);
                textView.setText(speakerList.get(position-1).getFullName());
                Timber.d("Speaker id: %d",speakerList.get(position-1).getId());

                // position is final and captured, so row 1 always sends speaker index 0 to the
                // question screen.
                ivAddQuestion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity)getActivity()).goToSendQuestion(event, position-1);
                    }
                });
            }
            return convertView;
        }
    }
}

/*
 * Detail screen that shows either an evening event or a speaker, chosen by which setter was called
 * before the view was created. An event shows its description and, when present, a photo; a
 * speaker shows its description and a circular portrait. onResume makes the same choice to set the
 * title to the event name or the speaker's full name.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.daldazo.event.entity.EveningEvent;
import cz.daldazo.event.entity.Speaker;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class EveningEventFragment extends Fragment {

    private EveningEvent event;
    private Speaker speaker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_evening_event, container, false);
        CircleImageView image = (CircleImageView) v.findViewById(R.id.profile_image);
        Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_light.ttf" );
        TextView des = (TextView) v.findViewById(R.id.evening_detail_text);
        des.setTypeface(light);
        ImageView img = (ImageView) v.findViewById(R.id.evening_event_image);
        // The event takes precedence when both were set; the speaker branch relies on setSpeaker
        // having been called.
        if (event != null) {
            des.setText(event.getDescription());
            // Values containing "null" count as no photo; those containing "http" load as a URL
            // through Picasso, others as a local file path, and only then is the image made
            // visible.
            if (event.getPhoto() != null && !event.getPhoto().contains("null")) {
                if (event.getPhoto().contains("http")) Picasso.with(getActivity()).load(event.getPhoto()).into(img);
                else Picasso.with(getActivity()).load(new File(event.getPhoto())).into(img);
                img.setVisibility(View.VISIBLE);
            }
        }
        else {
            des.setText(speaker.getDescription());
            ((MainActivity) getActivity()).loadCircleImage(image,speaker.getPhoto(),R.drawable.recnik_detail_placeholder);
            image.setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.event != null) {
            ((MainActivity)getActivity()).setTitleOrLogo(0, event.getName(), true);
        }
        else {
            ((MainActivity)getActivity()).setTitleOrLogo(0, speaker.getFullName(), true);
        }
    }

    /**
     * Must be called before the view is created, since the fields are read only in onCreateView
     * and onResume.
     */
    public void setEvent(EveningEvent event) {
        this.event = event;
    }

    public void setSpeaker(Speaker speaker) {
        this.speaker = speaker;
    }
}

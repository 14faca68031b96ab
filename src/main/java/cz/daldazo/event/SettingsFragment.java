/*
 * Shows which group is chosen and lets the user switch it. The group name from preferences is
 * shown when one is stored, otherwise the numeric group id. Tapping the row opens
 * GroupChooserFragment, but only while the network is up.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsFragment extends Fragment {

    /**
     * Preference key read below for the group's display name. It is public, so code outside this
     * class can share the same key.
     */
    public static final String KEY_GROUP_NAME = "cz.daldazo.event.SETTINGS_GROUP_NAME";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        int groupId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(IntroFragment.KEY_CHOSEN_GROUP_ID,-1);
        String groupNameStr = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(KEY_GROUP_NAME,"");

        TextView group = (TextView) view.findViewById(R.id.settings_group);
        TextView groupName = (TextView) view.findViewById(R.id.group_name);

        Typeface reg = Typeface.createFromAsset(getActivity().getAssets(),"fonts/head_regular.ttf");
        Typeface light = Typeface.createFromAsset(getActivity().getAssets(),"fonts/text_light.ttf");

        group.setTypeface(reg);
        groupName.setTypeface(light);

        // With no stored name the id is shown instead. If no group id is stored either, the
        // default -1 makes the text "-1".
        if (groupNameStr.equals("")) {
            groupName.setText("" + groupId);
        } else {
            groupName.setText(groupNameStr);
        }

        LinearLayout clickable = (LinearLayout) view.findViewById(R.id.clickable_layout);
        clickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a group needs the network, so offline the tap only shows a toast and
                // the user stays on this screen.
                if (((MainActivity)getActivity()).isNetworkAvailable()){
                    ((MainActivity)getActivity()).replaceFragment(new GroupChooserFragment(),true,true);
                } else {
                    Toast.makeText(getActivity(),"Operace vyžaduje internetové připojení.",Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setTitleOrLogo(0,"Nastavení",true);
    }
}

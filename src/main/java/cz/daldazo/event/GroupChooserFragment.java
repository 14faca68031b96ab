/*
 * Lets the user choose a group within the chosen event. onCreateView reads the chosen group and
 * event ids from preferences, attaches the adapter and calls getAllGroups. getAllGroups fetches
 * the event's groups and fills groupsList from the "data" array of id and name objects. Tapping a
 * group saves its id, its name and a chosen flag to preferences, shows the loading view and asks
 * MainActivity to reload all data; notifyDownloadFinished brings the list back. The adapter reads
 * groupsList and chosenGroupId directly, so the request callback and the click handler change what
 * it shows.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.daldazo.event.api.ApiRequest;
import cz.daldazo.event.helpers.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GroupChooserFragment extends Fragment {

	private ListView mGroupsList;
	private FrameLayout mLoadingView;
	private GroupAdapter mAdapter;
	/**
	 * Id of the group that gets the tick, or -1 when preferences hold no choice.
	 */
	private int chosenGroupId;

	public GroupChooserFragment(){

	}

	/**
	 * Pairs of group id and name, in server order. Replacing this field is seen by the adapter,
	 * because it reads the field at every call.
	 */
	private List<Pair<Integer, String>> groupsList;

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_group_chooser, container, false);

		chosenGroupId = PreferenceManager.getDefaultSharedPreferences(getActivity())
							           .getInt(IntroFragment.KEY_CHOSEN_GROUP_ID, -1);
		
		long eid = PreferenceManager.getDefaultSharedPreferences(getActivity())
		           .getLong(IntroFragment.KEY_CHOSEN_EVENT_ID, -1);

		mLoadingView = (FrameLayout) rootView.findViewById(R.id.loading_view);
		mGroupsList = (ListView) rootView.findViewById(R.id.groups);
		
		groupsList = new ArrayList<Pair<Integer,String>>();
		mAdapter = new GroupAdapter(getActivity());
		mGroupsList.setAdapter(mAdapter);

		mGroupsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list stays hidden behind the loading view until notifyDownloadFinished runs.
				mLoadingView.setVisibility(View.VISIBLE);
				mGroupsList.setVisibility(View.GONE);
				
				// There is no header row, so the position indexes groupsList directly.
				chosenGroupId = groupsList.get(position).first;
				// apply updates the preferences in memory at once and writes them to disk later.
				PreferenceManager.getDefaultSharedPreferences(getActivity())
				.edit().putInt(IntroFragment.KEY_CHOSEN_GROUP_ID, chosenGroupId)
				.putString(SettingsFragment.KEY_GROUP_NAME, groupsList.get(position).second)
				.putBoolean(IntroFragment.KEY_GROUP_CHOSEN, true)
				.apply();	
				
				((MainActivity) getActivity()).loadAllData(null, true);
			}
		});
		
		getAllGroups(eid);

		return rootView;
	}

	/**
	 * Shows the loading view, then requests the event's groups, sending the device id and the
	 * stored event password as headers. Only a successful, fully parsed answer shows the list
	 * again. A failed request or bad JSON leaves the loading view up.
	 */
	public void getAllGroups(long eid){
		mLoadingView.setVisibility(View.VISIBLE);
		mGroupsList.setVisibility(View.GONE);
		
		groupsList = new ArrayList<Pair<Integer,String>>();
		ApiRequest request = new ApiRequest("event/"+eid+"/group", ApiRequest.ApiMethodType.GET);

		List<Pair<String,String>> headers = new ArrayList<Pair<String, String>>();
		headers.add(new Pair<String, String>(MainActivity.NOTIFICATION_DEVICE_ID, ((MainActivity) getActivity()).getAndroidId()));
		headers.add(new Pair<String, String>(getActivity().getString(R.string.password_keyword), PreferencesHelper.getPassword(getActivity(), eid, PreferencesHelper.PasswordType.eventPassword)));
		request.setHeaders(headers);

		request.setFinishListener(new ApiRequest.OnRequestFinishListener(){
			@Override
			public void onBackgroundFinish(ApiRequest request, String output) {
				
			}
			
			@Override
			public void onMainFinish(ApiRequest request, String output) {
				if(request.requestIsOK()){
					try {
						JSONObject main = new JSONObject(new JSONTokener(output));

						JSONArray groups = main.getJSONArray("data");
						// Clearing first means a repeated answer replaces the groups instead of
						// adding duplicates.
						groupsList.clear();
						for(int j = 0; j < groups.length(); j++){
							JSONObject data = groups.getJSONObject(j);

							// Each element needs an int "id" and a "name". For example,
							// {"data":[{"id":3,"name":"A"}]} gives the single pair (3, "A"). A
							// missing key throws JSONException, which stops the loop with the list
							// only partly filled.
							groupsList.add(new Pair<Integer, String>(data.getInt("id"), data.getString("name")));
						}
						
						mLoadingView.setVisibility(View.GONE);
						mGroupsList.setVisibility(View.VISIBLE);
						mAdapter.notifyDataSetChanged();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		request.setLogEnabled(true);
		request.execute();
	}

	/**
	 * Shows one row per group, with a tick on the chosen one.
	 */
	private class GroupAdapter extends BaseAdapter {

		private Context mContext;

		public GroupAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return groupsList.size();
		}

		@Override
		public Object getItem(int position) {
			return groupsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the group id from the server.
			return groupsList.get(position).first;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the tick visibility is set in both branches below; otherwise a
			// reused row could keep an old tick.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.group_item, null);
			}

			TextView text = (TextView) convertView.findViewById(R.id.group_name);
			ImageView tick = (ImageView) convertView.findViewById(R.id.group_tick);

			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/head_regular.ttf");

			text.setTypeface(tf);
			text.setText(groupsList.get(position).second);
			
			if(groupsList.get(position).first == chosenGroupId){
				tick.setVisibility(View.VISIBLE);
			}
			else{
				tick.setVisibility(View.GONE);
			}

			return convertView;
		}
	}
	
	/**
	 * Runs once the reload started by a tap is done. The redraw moves the tick to the newly saved
	 * chosenGroupId.
	 */
	public void notifyDownloadFinished(){
		mLoadingView.setVisibility(View.GONE);
		mGroupsList.setVisibility(View.VISIBLE);
		mAdapter.notifyDataSetChanged();
		
		Toast.makeText(getActivity(), "Skupina úspěšně změněna", Toast.LENGTH_SHORT).show();
	}

}

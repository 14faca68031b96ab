/*
 * Shows the foods of one catering event as a list with a header row, and lets the user pick one
 * favorite and send it to the server as a vote. onCreateView loads any earlier vote from the
 * database and reads the allowed modules from preferences to decide whether the voting controls
 * show. It then sorts the foods and wires the row clicks and the send button. Tapping a row stores
 * that food's id in internalRated, and the adapter draws the filled heart for it. Sending goes
 * through handleCateringPassword, then an optional password dialog, then handleConfirmDialog,
 * which posts the vote and, on success, records it in the event and the database. setEvent must be
 * called before the view is built, because onCreateView, onResume and the adapter all read event.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import cz.daldazo.event.api.ApiRequest;
import cz.daldazo.event.dialogs.PasswordDialog;
import cz.daldazo.event.entity.CateringEvent;
import cz.daldazo.event.entity.Food;
import cz.daldazo.event.entity.excluded.Module;
import cz.daldazo.event.helpers.PreferencesHelper;
import cz.daldazo.event.layout.CateringConfirmDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import timber.log.Timber;

@SuppressWarnings("unchecked")
public class FoodEventDetailFragment extends Fragment {

	/**
	 * Set only through setEvent and read without a null check.
	 */
	private CateringEvent event;
	private Dao<CateringEvent, Long> cateringDao = null;
	private Dao<Food, Long> foodDao = null;
	/**
	 * Id of the food currently picked, or -1 when none is picked. It starts from the stored vote,
	 * changes on row clicks until a vote exists, and goes into the request URL when the vote is
	 * sent.
	 */
	private long internalRated = -1;
	/**
	 * Stored favorite loaded from the database, or the food just voted for. It stays null when
	 * nothing is rated, when no row matches the id, or when the query fails.
	 */
	private Food ratedFood = null;
	/**
	 * Taken from the allowed modules. When false, it hides the send button, the header caption and
	 * every heart icon.
	 */
	private boolean isFavoriteAllowed;
	/**
	 * Kept as a field so the request callback can reach the list after the vote succeeds.
	 */
	private ListView foodList;

	public FoodEventDetailFragment(){

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_food_event_detail, container, false);

		//--- DB Helper init
		try {
			// Both DAOs come from the host, which is cast to MainActivity. On SQLException the
			// rest of this block is skipped, so ratedFood stays null.
			cateringDao = ((MainActivity) getActivity()).getDatabaseHelper().getCateringDao();
			foodDao = ((MainActivity) getActivity()).getDatabaseHelper().getFoodDao();			

			internalRated = event.getRated();
			// -1 is the "not voted yet" marker used throughout this class.
			if(internalRated != -1){
				ratedFood = foodDao.queryForId(internalRated);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		
		String moduleString = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(IntroFragment.KEY_ALLOWED_MODULES, "");

		//--- parse excluded modules
		JSONObject moduleJSON = null;
		try {
			moduleJSON = new JSONObject(new JSONTokener(moduleString));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Module m = new Module();
		// When the stored text fails to parse, moduleJSON stays null and the no-argument Module
		// decides isFavoriteAllowed.
		if(moduleJSON != null){
			m = new Module(moduleJSON);
		}
		isFavoriteAllowed = m.isFavoriteMeal();
		
		foodList = ((ListView) v.findViewById(R.id.food_event_detail_list));
		
		List<Food> foods = event.getFoodsList();
		
		// Sorts ascending by position. The click handler indexes this sorted list, the same one
		// the adapter shows.
		Collections.sort(foods, new Comparator<Food>() {

			@Override
			public int compare(Food lhs, Food rhs) {
				return (int)(lhs.getPosition() - rhs.getPosition());
			}

		});
		final FoodAdapter adapter = new FoodAdapter(getActivity(), foods);
		foodList.setAdapter(adapter);
		foodList.setDivider(null);
		foodList.setDividerHeight(0);

		foodList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is the header row, so position p maps to foods index p-1. For
				// example, tapping position 3 selects foods.get(2).
				if(position-1 >= 0){
					// A new pick is accepted only while no vote exists, either stored in the event
					// or loaded as ratedFood.
					if(ratedFood == null && event.getRated() == -1){
						internalRated = foods.get(position-1).getId();
						// Redraws the rows so the filled heart moves to the new pick.
						adapter.notifyDataSetChanged();
					}
				}
			}
		});

		if(event.getRated() != -1 && ratedFood != null){
			foodList.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
		
		TextView txt14 = (TextView) v.findViewById(R.id.txt14);
		txt14.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/head_bold.ttf"));
		

		final LinearLayout sendVote = (LinearLayout) v.findViewById(R.id.food_event_send_vote_button);
		// Only the visibility changes. The click listener below is still attached.
		if(!isFavoriteAllowed){
			sendVote.setVisibility(View.GONE);
		}

		sendVote.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				// The checks run in this order: already voted, then nothing picked, then no
				// network. So a password is never asked for when the vote can't be sent.
				if (!(event.getRated() == -1) && ratedFood != null) {
					Toast.makeText(getActivity(), "Hlasovat je možné pouze jednou", Toast.LENGTH_SHORT).show();
					return;
				}
				if (internalRated == -1) {
					Toast.makeText(getActivity(), R.string.choose_favorite, Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(((MainActivity) getActivity()).isNetworkAvailable()){
					handleCateringPassword();
				}
				else{
					Toast.makeText(getActivity(), "Zkontrolujte své internetové připojení", Toast.LENGTH_SHORT).show();
				}

			}			
		});

		return v;
	}

	/**
	 * Must be called before the fragment's view is created.
	 */
	public void setEvent(CateringEvent e){
		this.event = e;
	}

	@Override
	public void onResume (){
		super.onResume();
		((MainActivity) getActivity()).setTitleOrLogo(0, event.getTime(), true);
	}

	/**
	 * Reads the chosen event id from preferences, and with the default -1 only logs an error. For
	 * a locked private zone it uses the stored password when one exists and otherwise asks for it.
	 * An unlocked zone goes on with a null password.
	 */
	protected void handleCateringPassword() {
		long eid = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(IntroFragment.KEY_CHOSEN_EVENT_ID, -1);
		if (eid > -1) {
			boolean privateZoneLocked = PreferencesHelper.isPrivateZoneLocked(getActivity(), eid);

			if (privateZoneLocked) {

				String password = PreferencesHelper.getPassword(getActivity(), eid, PreferencesHelper.PasswordType.privateZonePassword);

				if (!TextUtils.isEmpty(password)) {
					Timber.i("Right password was stored, continue");
					handleConfirmDialog(eid, password);
				} else {
					showPasswordDialog(eid);
				}
			} else {
				handleConfirmDialog(eid, null);
			}

		} else {
			Timber.e("Missing eid");
		}	
	}

	/**
	 * Opens the confirmation dialog. The vote request is built only when its send button is
	 * tapped, so it uses internalRated as it is at that moment; for example, id 42 gives
	 * "catering/favorite?item=42".
	 */
	protected void handleConfirmDialog (final long eid, final String password){
		final CateringConfirmDialog dialog = new CateringConfirmDialog((MainActivity) getActivity());

		dialog.show();
		dialog.setSendOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.showLoading();
				ApiRequest favourite = new ApiRequest("catering/favorite?item="+internalRated, ApiRequest.ApiMethodType.POST);

				List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();		
				// The password header is added only for a non-empty password, so the unlocked path
				// with null sends no header.
				if (!TextUtils.isEmpty(password)) {
					headers.add(new Pair<String, String>(getString(R.string.password_keyword), password));
				}
				favourite.setHeaders(headers);
				
				favourite.setFinishListener(new ApiRequest.OnRequestFinishListener(){
					@Override
					public void onBackgroundFinish(ApiRequest request,
							String output) {

					}

					@Override
					public void onMainFinish(ApiRequest request, String output) {
						// All handling is done here on the main thread; the background callback
						// above does nothing.
						if(request.requestIsOK()){					
							// The password is saved only after the server accepts it, so a wrong
							// entry from the dialog is never stored. It is null when the zone is
							// unlocked. The dialog's context stays when the screen was left
							// before the answer came.
							PreferencesHelper.savePassword(dialog.getContext(), eid, password, PreferencesHelper.PasswordType.privateZonePassword);
							
							Toast.makeText(dialog.getContext(), "Odesláno. Váš hlas byl úspěšně odeslán.", Toast.LENGTH_SHORT).show();
							foodList.setOnTouchListener(new View.OnTouchListener()
							{
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									return false;
								}
							});

							// Persisting rated and keeping the voted food make the checks in the
							// click handlers block further votes, here and after the screen is
							// reopened.
							FoodEventDetailFragment.this.event.setRated(internalRated);
							try {
								cateringDao.update(FoodEventDetailFragment.this.event);
								ratedFood = foodDao.queryForId(internalRated);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
						else{
							// On 401 or 404 this branch only logs; the error listener below is
							// what shows the wrong-password message for those codes. Any other
							// failure shows a generic server error.
							if(request.getResponseCode() == 404 || request.getResponseCode() == 401){
								Timber.e("onMainFinish error 401/404");
							}
							else{
								Toast.makeText(dialog.getContext(), "Server error", Toast.LENGTH_SHORT).show();
							}
						}
						// The dialog closes after every finished answer, whether or not it
						// succeeded.
						dialog.cancel();
					}
				});
				favourite.setOnErrorListener(new ApiRequest.onErrorListener(){
					@Override
					public void onError(ApiRequest request, String output) {
						if(request.getResponseCode() == 404 || request.getResponseCode() == 401){
							Timber.e("Catering 404/401 error");

							Toast.makeText(dialog.getContext(), R.string.wrong_password, Toast.LENGTH_LONG).show();
						}

					}
				});
				favourite.setLogEnabled(true);
				favourite.execute();
			}
		});
	}
	
	/**
	 * Asks for the catering password. A password from the dialog goes straight to the confirmation
	 * step, and a wrong one only shows a message, so the user must tap send again. The name
	 * callback does nothing here.
	 */
	private void showPasswordDialog (final long eid) {

		PasswordDialog p = new PasswordDialog(getActivity())
		.setCaption(getString(R.string.password_caption_catering))
		.setType(PasswordDialog.PasswordDialogType.catering)
		.setListener(new PasswordDialog.PasswordListener() {
			@Override
			public void onPasswordSet(String password) {
				handleConfirmDialog(eid, password);
			}

			@Override
			public void onPasswordWrong() {
				Toast.makeText(getActivity(), R.string.wrong_password, Toast.LENGTH_LONG).show();
				
			}

			@Override
			public void onNameSet(String name) {
				
			}
		});
		p.show();

	}

	/**
	 * Adds one header row in front of the foods. Every position p greater than 0 maps to foodList
	 * index p-1, the same mapping the click handler uses.
	 */
	private class FoodAdapter extends BaseAdapter {

		private Context context;
		private List<Food> foodList;
		/**
		 * Font for the food rows, loaded once per adapter.
		 */
		private Typeface tf;

		public FoodAdapter(Context c, List<Food> foods) {
			this.context = c;
			this.foodList = foods;
			tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_regular.ttf");
		}

		public int getCount() {
			// One extra row for the header. Three foods give four rows, and an empty list still
			// shows the header.
			return foodList.size() + 1;
		}

		public Object getItem(int position) {
			if (position == 0){
				// The header row has no food behind it.
				return null;
			}
			else{
				return foodList.get(position-1);
			}
		}

		public long getItemId(int position) {
			// Every row reports id 0. Clicks rely on the position, not this id.
			return 0;
		}

		// Row 0 is the header with the event name, the rest are the foods
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v;

			if (position == 0){
				v = inflater.inflate(R.layout.food_event_detail_list_zero, parent, false);

				Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_regular.ttf");
				Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_light.ttf");

				TextView name = (TextView) v.findViewById(R.id.food_event_detail_name);
				TextView favorite = (TextView) v.findViewById(R.id.txt13);

				name.setTypeface(tf);
				favorite.setTypeface(light);
				// The header's favorite caption is hidden together with the rest of the voting
				// controls.
				if(!isFavoriteAllowed){
					favorite.setVisibility(View.GONE);
				}

				name.setText(event.getName());
			}
			else{
				v = inflater.inflate(R.layout.food_event_detail_list_item, parent, false);

				TextView foodName = (TextView) v.findViewById(R.id.food_item_name);
				foodName.setTypeface(tf);
				foodName.setText(foodList.get(position-1).getName());

				ImageView hearth = (ImageView) v.findViewById(R.id.food_item_hearth);
				if(!isFavoriteAllowed){
					hearth.setVisibility(View.GONE);
				}
				
				// Only the row whose food id equals internalRated gets the filled heart. Each row
				// is inflated anew, so the other rows keep the layout's default image without a
				// reset.
				if(internalRated == foodList.get(position-1).getId()){
					hearth.setImageResource(R.drawable.ic_filled_hearth);
				}
			}
			
			return v;
		}
	}
}

/*
 * Shows a map image with an optional caption, both read from text entries in the database by slug.
 * The image text is loaded through Picasso either as a URL or as a local file path. Zooming up to
 * five times is attached only after the image has loaded.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import cz.daldazo.event.entity.TextEntity;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends Fragment {

	public ImageFragment(){

	}

	private Dao<TextEntity, Long> mTextsDao;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image, container, false);

		String name = "";
		String imageUrl = "";

		try {
			mTextsDao = ((MainActivity) getActivity()).getDatabaseHelper().getTextDao();
			// Only the first row with each slug is used. With no row, name stays empty and the
			// caption view keeps its layout visibility.
			List<TextEntity> texts = mTextsDao.queryForEq("slug", "locality.map.description");
			if(texts.size() > 0){
				name = texts.get(0).getText();
			}
			texts = mTextsDao.queryForEq("slug", "locality.map.image");
			if(texts.size() > 0){
				imageUrl = texts.get(0).getText();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} 

		TextView nameV = (TextView) rootView.findViewById(R.id.detail_name);
		if(!name.equals("")){
			nameV.setText(name);
			nameV.setVisibility(View.VISIBLE);
		}


		final ImageView img = (ImageView) rootView.findViewById(R.id.detail_image2);
		//if image from URL
		if(imageUrl.contains("http")){
			Picasso.with(getActivity())
			.load(imageUrl)
			.into(img, new Callback() {

				@Override
				public void onError() {
				}

				@Override
				public void onSuccess() {
					// The zoom attacher is created after Picasso has set the image, so it works on
					// the loaded picture. On error the view gets no zoom.
					PhotoViewAttacher mAttacher = new PhotoViewAttacher(img);
					mAttacher.setMaximumScale(5);
				}
			});
		}
		else{ //if loaded from storage			 
			Picasso.with(getActivity())
			.load(new File(imageUrl))
			.into(img, new Callback() {

				@Override
				public void onError() {
				}

				@Override
				public void onSuccess() {
					PhotoViewAttacher mAttacher = new PhotoViewAttacher(img);
					mAttacher.setMaximumScale(5);
				}
			});
		}

		return rootView;
	}

}

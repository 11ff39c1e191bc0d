/*
 * Hosts the news list and the side menu in a drawer and acts as the menu's listener, turning each
 * menu row into an edition switch, a new screen or a dialog. Screens whose outcome matters are
 * started for a result, and onActivityResult uses the request code to tell the fragments what to
 * reload. The camera writes into one fixed file in the app's external pictures folder, which is
 * then handed to the snapshot screen.
 */
package com.gt.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.gt.dialog.StockDialogFragment;
import com.gt.dialog.WeatherDialogFragment;
import com.gt.fragment.MenuFragment;
import com.gt.fragment.NewsFragment;
import com.gt.globaltimes.R;
import com.gt.model.Preferences;
import com.gt.model.WeatherInfo;
import com.gt.model.YahooStock;
import com.gt.utility.Downloader;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher: the news by channel, with the side menu and what its rows lead to.
 */
public class MainActivity extends FragmentActivity implements MenuFragment.MenuListener {
	/**
	 * These request codes must differ from each other and from NewsFragment.channel_reqeust_code,
	 * because onActivityResult checks that code first.
	 */
	private static final int REQUEST_SETTING = 1;
	private static final int REQUEST_LOGIN = 2;
	private static final int REQUEST_PHOTO = 3;

	private NewsFragment newsFragment;
	private MenuFragment menuFragment;
	private DrawerLayout drawer;
	private File photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		drawer = (DrawerLayout) findViewById(R.id.drawer);
		findViewById(R.id.menuBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawer.openDrawer(Gravity.LEFT);
				// the widget row shows the latest weather and stock
				menuFragment.refresh();
			}
		});
		newsFragment = new NewsFragment();
		menuFragment = new MenuFragment();
		menuFragment.setMenuListener(this);
		getSupportFragmentManager().beginTransaction().add(R.id.content, newsFragment)
				.add(R.id.menu, menuFragment).commit();
		// Every capture overwrites this same file.
		photo = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "snapshot.jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The channel and setting branches run whatever the result code is; the login and photo
		// branches act only on RESULT_OK, so a cancelled login or camera does nothing.
		if (requestCode == NewsFragment.channel_reqeust_code) {
			newsFragment.refreshChannels(data);
		} else if (requestCode == REQUEST_SETTING) {
			menuFragment.refresh();
			newsFragment.refreshNews();
		} else if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
			menuFragment.refreshLogin();
			newsFragment.setupChannel();
		} else if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, SnapshotActivity.class);
			intent.putExtra("path", photo.getPath());
			startActivity(intent);
		}
	}

	@Override
	public void onBreakingNewClick() {
		// Breaking news and print edition only switch the news list's edition and close the
		// drawer; they start no new screen.
		newsFragment.setPrintEdtion(false);
		drawer.closeDrawers();
	}

	@Override
	public void onPrintEditonClick() {
		newsFragment.setPrintEdtion(true);
		drawer.closeDrawers();
	}

	@Override
	public void onSearchClick() {
		startActivity(new Intent(this, SearchActivity.class));
	}

	@Override
	public void onFavorClick() {
		startActivity(new Intent(this, FavoritesActivity.class));
	}

	@Override
	public void onSettingClick() {
		startActivityForResult(new Intent(this, SettingActivity.class), REQUEST_SETTING);
	}

	@Override
	public void onWeatherClick(ArrayList<WeatherInfo> weathers) {
		WeatherDialogFragment dialog = new WeatherDialogFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("infos", weathers);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "weather");
	}

	@Override
	public void onStockClick(ArrayList<YahooStock> stocks) {
		StockDialogFragment dialog = new StockDialogFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("stocks", stocks);
		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "stock");
	}

	@Override
	public void onLoginClick() {
		startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
	}

	@Override
	public void onPhotoClick() {
		// the upload carries the user's id
		if (Preferences.getInstance(this).getLoginUser() == null) {
			// Without a logged-in user the login screen opens instead, and the camera is not
			// started when the login returns, so the user has to tap again.
			onLoginClick();
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the picture to the file, so the result carries no
		// image and only the file path is passed on.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		startActivityForResult(intent, REQUEST_PHOTO);
	}

	@Override
	public void onDownloadClick() {
		drawer.closeDrawers();
		Downloader.shareDownloader(this).startCache();
	}
}

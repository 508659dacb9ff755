/*
 * A full-screen Android player that browses Session's content lists, plays the chosen item through
 * LibVLC and shows programme or film details beside it. onCreate builds the views, key and touch
 * handlers and the info groups, then restores the last item from preferences into the browsing
 * indexes (mode, categoryIndex, selectedChannelIndex). Each onStart creates a new LibVLC and
 * MediaPlayer and calls playChannel, which turns browsing indexes into playing indexes
 * (playingMode, playingCategoryIndex, playingChannelIndex). playChannel starts the stream and
 * launches an EPG or VOD task. Player events keep the controls, seek bar and EPG progress current,
 * and onStop saves the playing indexes and releases the player.
 */
package com.Velvifen.code;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Velvifen.adapter.CategoryAdapter;
import com.Velvifen.adapter.ChannelAdapter;
import com.Velvifen.data.Channel;
import com.Velvifen.data.ChannelGroup;
import com.Velvifen.data.Session;
import com.Velvifen.net.HttpUtil;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

/**
 * Implements View.OnKeyListener so that key events on the seek bar, which is given this activity
 * as its listener, pass through onKey.
 */
public class PlayerActivity extends Activity implements View.OnKeyListener {

	private SurfaceView videoSurface;
	private SurfaceHolder surfaceHolder;
	private LibVLC libVlc;
	ImageView playButton;
	TextView positionText, durationText;
	SeekBar seekBar;
	private ImageView prevButton, nextButton;
	ProgressBar loadingBar;
	LinearLayout controlsBar;
	private GestureDetector gestureDetector;
	SimpleDateFormat timeFormat;
	private ImageView operationBg, operationPercent;
	private View operationOverlay;
	LinearLayout popupWindow;
	private LinearLayout channelsPopup;
	private RadioGroup mainList;
	private ListView categoryList, channelList;
	private RadioButton liveButton, movieButton, seriesArButton, seriesFrButton, infoButton;
	private ImageView channelIcon;
	private TextView channelName, groupTitle, clockText;
	private TextView epgCurrent, epgNext, epgStartCurrent, epgStartNext;
	LinearLayout epgBar;
	ProgressBar epgProgress;
	private TextView yearText, genreText, actorText;
	private LinearLayout vodBar;
	/**
	 * currentCategory is the category shown in the menu and playingCategory the one whose item is
	 * playing. They differ once the user browses without picking anything.
	 */
	public ChannelGroup playingCategory, currentCategory;
	/**
	 * Both lists back the adapters and are cleared and refilled in place, so the adapters keep the
	 * same list objects and only need notifyDataSetChanged.
	 */
	private List<ChannelGroup> categories = new ArrayList<ChannelGroup>();
	private List<Channel> channels = new ArrayList<Channel>();
	public Channel currentChannel;
	private CategoryAdapter categoryAdapter;
	private ChannelAdapter channelAdapter;
	private AudioManager audioManager;
	/**
	 * Starts at -1 and is read from the music stream in onCreate. The volume gesture then moves it
	 * in steps, held between 0 and maxVolume.
	 */
	private int maxVolume, volume = -1;
	/**
	 * Set to 0.5 in onCreate whatever the window's real brightness is. The brightness gesture
	 * moves it in 0.01 steps between 0.01 and 1.0.
	 */
	private float brightness = -1f;
	/**
	 * mode selects the list shown: 0 live groups, 1 movies, 2 seriesArList, 3 seriesFrList, 4 info
	 * groups. categoryIndex and selectedChannelIndex point into that list.
	 */
	int mode, categoryIndex, selectedChannelIndex;
	/**
	 * resumeTime is a position in ms to seek to once non-live playback starts. durationSeconds is
	 * the media length, 0 while unknown. hideControlsTime is the playback time in ms at which the
	 * controls' 5 s auto-hide countdown began; 0 makes the next position event restart it.
	 */
	long resumeTime = 0, durationSeconds = 0, hideControlsTime = 0;
	/**
	 * These indexes describe what is playing. They are saved to preferences in onStop and restored
	 * as the browsing indexes in onCreate.
	 */
	public int playingMode, playingCategoryIndex, playingChannelIndex;
	/**
	 * True while the user drags the seek bar or holds fast forward, so position events do not
	 * overwrite the seek bar or the position text.
	 */
	boolean seeking = false;
	private TextView logText;
	/**
	 * Created in each onStart and released in onStop; null until the first onStart.
	 */
	MediaPlayer mediaPlayer = null;
	/**
	 * Drops the first 10 characters of Session.encodedServer, Base64-decodes the rest, drops 10
	 * characters again and decodes once more. The result prefixes every image, stream and info
	 * request. It is computed when the activity object is constructed, so Session.encodedServer
	 * must already be set.
	 */
	String baseUrl = new String(Base64.decode((new String(Base64.decode(Session.encodedServer.substring(10), 0))).substring(10), 0));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		logText = (TextView)findViewById(R.id.textlog);

		// Fed from onTouchEvent; GestureHandler turns scrolls into volume or brightness changes
		// and taps into menu or controls toggles.
		gestureDetector = new GestureDetector(this, new GestureHandler());

		timeFormat = new SimpleDateFormat("HH:mm");
		operationOverlay = findViewById(R.id.operation_volume_brightness);
		operationPercent = (ImageView)findViewById(R.id.operation_percent);
		operationBg = (ImageView)findViewById(R.id.operation_bg);
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// Reads the range and current level of the music stream, which the volume gesture steps
		// through.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		brightness = 0.5f;

		popupWindow = (LinearLayout) findViewById(R.id.popupwin);
		popupWindow.setVisibility(View.GONE);
		channelsPopup = (LinearLayout) findViewById(R.id.pop_channels);
		mainList = (RadioGroup) findViewById(R.id.main_list);
		categoryList = (ListView) findViewById(R.id.cat_list);
		channelList = (ListView) findViewById(R.id.chn_list);
		channelsPopup.setVisibility(View.VISIBLE);

		channelIcon = (ImageView) findViewById(R.id.channel_icon);
		channelName = (TextView) findViewById(R.id.channel_name);
		groupTitle = (TextView) findViewById(R.id.package_name);
		clockText = (TextView) findViewById(R.id.current_time);

		epgBar = (LinearLayout) findViewById(R.id.epg_bar);
		epgProgress = (ProgressBar) findViewById(R.id.epg_progressbar);
		epgStartCurrent = (TextView) findViewById(R.id.epg_start_current);
		epgStartNext = (TextView) findViewById(R.id.epg_start_next);
		epgCurrent = (TextView) findViewById(R.id.epg_current);
		epgNext = (TextView) findViewById(R.id.epg_next);

		vodBar = (LinearLayout) findViewById(R.id.vod_bar);
		yearText = (TextView) findViewById(R.id.vod_year);
		genreText = (TextView) findViewById(R.id.vod_genre);
		actorText = (TextView) findViewById(R.id.vod_actors);

		controlsBar = (LinearLayout) findViewById(R.id.rlPlayerContorls);
		positionText = (TextView) findViewById(R.id.tvVideoCurrent);
		durationText = (TextView) findViewById(R.id.tvVideoDuration);
		seekBar = (SeekBar) findViewById(R.id.sbPlayerProgress);
		playButton = (ImageView) findViewById(R.id.btnPlay);
		prevButton = (ImageView) findViewById(R.id.btnPrev);
		nextButton = (ImageView) findViewById(R.id.btnNext);
		loadingBar = (ProgressBar) findViewById(R.id.pbLoading);

		controlsBar.setVisibility(View.GONE);

		// Touching the bar resets hideControlsTime to 0, so the next position event restarts the 5
		// s countdown. Returning true consumes the touch.
		controlsBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideControlsTime = 0;
				return true;
			}
		});

		// Chooses by player state: playing pauses, paused resumes, and any other state replays the
		// item at the playing indexes.
		playButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mediaPlayer.isPlaying()) {
						pausePlayback();
					} else if (mediaPlayer.getPlayerState() == Media.State.Paused) {
						resumePlayback();
					} else {
						playChannel(false);
					}
				}

				return true;
			}
		});

		prevButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Acts only while the menu is closed; at index 0 nothing happens. The controls
					// are shown and the hide countdown starts from the new playback time.
					if (popupWindow.getVisibility() != View.VISIBLE) {
						// Switch channel
						if (playingChannelIndex > 0) {
							playingChannelIndex--;
							playChannel(false);
							controlsBar.setVisibility(View.VISIBLE);
							hideControlsTime = getPlaybackTime();
						}
					}
				}

				return true;
			}
		});

		nextButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (popupWindow.getVisibility() != View.VISIBLE) {
						// Switch channel
						if (playingChannelIndex+1 < playingCategory.channels.size()) {
							playingChannelIndex++;
							playChannel(false);
							controlsBar.setVisibility(View.VISIBLE);
							hideControlsTime = getPlaybackTime();
						}
					}
				}

				return true;
			}
		});

		// The seek bar works in percent of durationSeconds.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seeking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Turns the percent into seconds, then ms. For example, duration 5400 s at
				// progress 25 gives 1350 s, sent to seekTo as 1350000 ms.
				int progress = seekBar.getProgress();

				long position = durationSeconds * progress / 100;
				seekBar.setProgress(progress);
				seekTo(position * 1000);

				seeking = false;
			}
		});

		seekBar.setOnKeyListener(this);

		videoSurface = (SurfaceView) findViewById(R.id.sfVideoPlayer);

		liveButton = (RadioButton) findViewById(R.id.btnLive);
		// Live button handler. It rebinds the normal list listeners, because the info button swaps
		// in its own, then shows the first live group.
		liveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				categoryList.setOnItemClickListener(categoryClickListener);
				channelList.setOnItemClickListener(channelClickListener);
				channelsPopup.setVisibility(View.VISIBLE);
				mode = 0;
				categories.clear();
				categories.addAll(Session.channelGroups);
				categoryAdapter.notifyDataSetChanged();
				categoryIndex = 0;
				channels.clear();
				if (Session.channelGroups.size() > 0) {
					currentCategory = Session.channelGroups.get(categoryIndex);
					channels.addAll(currentCategory.channels);
				} else {
					currentCategory = null;
				}
				channelAdapter.notifyDataSetChanged();
				selectedChannelIndex = 0;

				categoryList.setItemChecked(categoryIndex, true);
				// A row is checked only when the shown list and category are the ones playing;
				// otherwise -1 clears the check.
				channelList.setItemChecked((playingMode == mode && playingCategoryIndex == categoryIndex) ? playingChannelIndex : -1, true);
				categoryList.smoothScrollToPositionFromTop(categoryIndex, 0, 100);
				categoryList.setSelection(categoryIndex);
				categoryList.requestFocus();
			}
		});
		// A content button is hidden when its list is empty. The info button is always shown.
		if (Session.channelGroups.isEmpty())
			liveButton.setVisibility(View.GONE);

		movieButton = (RadioButton) findViewById(R.id.btnMovie);
		movieButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				categoryList.setOnItemClickListener(categoryClickListener);
				channelList.setOnItemClickListener(channelClickListener);
				// An empty movie list leaves the menu as it is, apart from the listeners just
				// rebound.
				if (Session.movies.size() == 0)
					return;

				channelsPopup.setVisibility(View.VISIBLE);
				mode = 1;
				categories.clear();
				categories.addAll(Session.movies);
				categoryAdapter.notifyDataSetChanged();
				categoryIndex = 0;
				channels.clear();
				if (Session.movies.size() > 0) {
					currentCategory = Session.movies.get(categoryIndex);
					channels.addAll(currentCategory.channels);
				} else {
					currentCategory = null;
				}
				channelAdapter.notifyDataSetChanged();
				selectedChannelIndex = 0;

				categoryList.setItemChecked(categoryIndex, true);
				channelList.setItemChecked((playingMode == mode && playingCategoryIndex == categoryIndex) ? playingChannelIndex : -1, true);
				categoryList.smoothScrollToPositionFromTop(categoryIndex, 0, 100);
				categoryList.setSelection(categoryIndex);
				categoryList.requestFocus();
			}
		});
		if (Session.movies.isEmpty())
			movieButton.setVisibility(View.GONE);

		seriesArButton = (RadioButton) findViewById(R.id.btnSerieAr);
		// Same flow as the movie button, for seriesArList as mode 2.
		seriesArButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				categoryList.setOnItemClickListener(categoryClickListener);
				channelList.setOnItemClickListener(channelClickListener);
				if (Session.seriesArList.size() == 0)
					return;

				channelsPopup.setVisibility(View.VISIBLE);
				mode = 2;
				categories.clear();
				categories.addAll(Session.seriesArList);
				categoryAdapter.notifyDataSetChanged();
				categoryIndex = 0;
				channels.clear();
				if (Session.seriesArList.size() > 0) {
					currentCategory = Session.seriesArList.get(categoryIndex);
					channels.addAll(currentCategory.channels);
				} else {
					currentCategory = null;
				}
				channelAdapter.notifyDataSetChanged();
				selectedChannelIndex = 0;

				categoryList.setItemChecked(categoryIndex, true);
				channelList.setItemChecked((playingMode == mode && playingCategoryIndex == categoryIndex) ? playingChannelIndex : -1, true);
				categoryList.smoothScrollToPositionFromTop(categoryIndex, 0, 100);
				categoryList.setSelection(categoryIndex);
				categoryList.requestFocus();
			}
		});
		if (Session.seriesArList.isEmpty())
			seriesArButton.setVisibility(View.GONE);

		seriesFrButton = (RadioButton) findViewById(R.id.btnSerieFr);
		// Same flow again, for seriesFrList as mode 3.
		seriesFrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				categoryList.setOnItemClickListener(categoryClickListener);
				channelList.setOnItemClickListener(channelClickListener);
				if (Session.seriesFrList.size() == 0)
					return;

				channelsPopup.setVisibility(View.VISIBLE);
				mode = 3;
				categories.clear();
				categories.addAll(Session.seriesFrList);
				categoryAdapter.notifyDataSetChanged();
				categoryIndex = 0;
				channels.clear();
				if (Session.seriesFrList.size() > 0) {
					currentCategory = Session.seriesFrList.get(categoryIndex);
					channels.addAll(currentCategory.channels);
				} else {
					currentCategory = null;
				}
				channelAdapter.notifyDataSetChanged();
				selectedChannelIndex = 0;

				categoryList.setItemChecked(categoryIndex, true);
				channelList.setItemChecked((playingMode == mode && playingCategoryIndex == categoryIndex) ? playingChannelIndex : -1, true);
				categoryList.smoothScrollToPositionFromTop(categoryIndex, 0, 100);
				categoryList.setSelection(categoryIndex);
				categoryList.requestFocus();
			}
		});
		if (Session.seriesFrList.isEmpty())
			seriesFrButton.setVisibility(View.GONE);

		// Cleared first so that a second onCreate rebuilds the info groups instead of appending
		// duplicates.
		Session.infoGroups.clear();

		// Active code
		Resources res = getResources();
		// Info groups reuse ChannelGroup and Channel. Each row's label goes in title and its value
		// in description, with number 0.
		ChannelGroup infoGroup = new ChannelGroup();
		infoGroup.id = 0;
		infoGroup.name = "Infos Code";
		Channel c = new Channel();
		c.number = 0;
		c.title = "Active Code";
		c.description = Session.activeCode;
		infoGroup.channels.add(c);
		c = new Channel();
		c.number = 0;
		c.title = res.getString(R.string.edate);
		c.description = Session.expireTime;
		infoGroup.channels.add(c);
		c = new Channel();
		c.number = 0;
		c.title = res.getString(R.string.nchn);
		// The counts come from Session and are turned into text for the description.
		c.description = String.valueOf(Session.channelCount);
		infoGroup.channels.add(c);
		c = new Channel();
		c.number = 0;
		c.title = res.getString(R.string.nmovie);
		c.description = String.valueOf(Session.movieCount);
		infoGroup.channels.add(c);
		c = new Channel();
		c.number = 0;
		c.title = res.getString(R.string.nserie);
		c.description = String.valueOf(Session.seriesCount);
		infoGroup.channels.add(c);
		Session.infoGroups.add(infoGroup);

		// Device information
		infoGroup = new ChannelGroup();
		infoGroup.id = 0;
		infoGroup.name = "Infos Device";
		c = new Channel();
		c.number = 0;
		c.title = "Manufacturer";
		c.description = Build.MANUFACTURER.toUpperCase();
		infoGroup.channels.add(c);
		c = new Channel();
		c.number = 0;
		c.title = "Model";
		c.description = Session.deviceModel;
		infoGroup.channels.add(c);
		c = new Channel();
		c.number = 0;
		c.title = "MAC";
		c.description = Session.mac;
		infoGroup.channels.add(c);
		c = new Channel();
		c.number = 0;
		c.title = "Display Density";
		c.description = String.valueOf(getResources().getDisplayMetrics().density);
		infoGroup.channels.add(c);
		Session.infoGroups.add(infoGroup);

		// App information
		infoGroup = new ChannelGroup();
		infoGroup.id = 0;
		infoGroup.name = "Infos App";
		c = new Channel();
		c.number = 0;
		c.title = "App ID";
		c.description = "com.Velvifen.code";
		infoGroup.channels.add(c);
		c = new Channel();
		c.number = 0;
		c.title = "Version";
		c.description = "2.7.6";
		infoGroup.channels.add(c);
		Session.infoGroups.add(infoGroup);

		// Erase code
		infoGroup = new ChannelGroup();
		infoGroup.id = 0;
		infoGroup.name = res.getString(R.string.erase);
		c = new Channel();
		c.number = 0;
		c.title = res.getString(R.string.no);
		infoGroup.channels.add(c);
		c = new Channel();
		c.number = 0;
		c.title = res.getString(R.string.yes);
		c.description = res.getString(R.string.message);
		infoGroup.channels.add(c);
		Session.infoGroups.add(infoGroup);

		infoButton = (RadioButton) findViewById(R.id.btnInfo);
		// Swaps in the info listeners and shows mode 4. infoGroups was filled just above, so
		// get(0) has a group to return.
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				categoryList.setOnItemClickListener(infoCategoryClickListener);
				channelList.setOnItemClickListener(infoChannelClickListener);
				channelsPopup.setVisibility(View.VISIBLE);
				mode = 4;
				categories.clear();
				categories.addAll(Session.infoGroups);
				categoryAdapter.notifyDataSetChanged();
				categoryIndex = 0;
				channels.clear();
				currentCategory = Session.infoGroups.get(categoryIndex);
				channels.addAll(currentCategory.channels);
				channelAdapter.notifyDataSetChanged();
				selectedChannelIndex = 0;

				categoryList.setItemChecked(categoryIndex, true);
				channelList.setItemChecked(-1, true);
				categoryList.smoothScrollToPositionFromTop(categoryIndex, 0, 100);
				categoryList.setSelection(selectedChannelIndex);
				categoryList.requestFocus();
			}
		});

		categoryList.setOnItemClickListener(categoryClickListener);
		// Left moves focus back to the radio button of the current mode, with any other mode taken
		// as the info button. Right is consumed so focus stays in the category list.
		categoryList.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						RadioButton btn = (mode == 0) ? liveButton : (mode == 1) ? movieButton : (mode == 2) ? seriesArButton : ((mode == 3) ? seriesFrButton : infoButton);
						btn.requestFocus();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						return true;
					}
				}

				return false;
			}
		});

		channelList.setOnItemClickListener(channelClickListener);
		// Left or right both return focus from the channel list to the category list.
		channelList.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						categoryList.clearFocus();
						categoryList.requestFocus();
						categoryList.requestFocusFromTouch();

						return true;
					}
				}

				return false;
			}
		});

		loadingBar.setVisibility(View.GONE);
		popupWindow.setVisibility(View.GONE);
		controlsBar.setVisibility(View.GONE);

		categoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		channelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Get playing settings
		mode = Session.prefs.getInt("player_mode", 0);
		categoryIndex = Session.prefs.getInt("player_cat", 0);
		selectedChannelIndex = Session.prefs.getInt("player_chn", 0);
		resumeTime = Session.prefs.getLong("player_time", 0);

		// Fill category list
		currentCategory = getCategory(mode, categoryIndex);
		// If the saved category no longer exists, fall back to the first non-empty list.
		// seriesFrList is taken even when empty, in which case currentCategory stays null and the
		// null checks below skip the list fill.
		if (currentCategory == null) {
			if (!Session.channelGroups.isEmpty())
				mode = 0;
			else if (!Session.movies.isEmpty())
				mode = 1;
			else if (!Session.seriesArList.isEmpty())
				mode = 2;
			else // seriesFrList
				mode = 3;
			categoryIndex = 0;
			selectedChannelIndex = 0;

			currentCategory = getCategory(mode, categoryIndex);
		}

		// Only live groups start a CategoryEpgTask, which fills programme titles for the shown
		// group.
		categories.clear();
		if (mode == 0) {
			liveButton.setChecked(true);
			categories.addAll(Session.channelGroups);
			if (currentCategory != null)
				new CategoryEpgTask().execute();
		} else if (mode == 1) {
			movieButton.setChecked(true);
			categories.addAll(Session.movies);
		} else if (mode == 2) {
			seriesArButton.setChecked(true);
			categories.addAll(Session.seriesArList);
		} else if (mode == 3) {
			seriesFrButton.setChecked(true);
			categories.addAll(Session.seriesFrList);
		}

		// The adapters are created only here. Every handler that calls notifyDataSetChanged
		// depends on onCreate having run.
		categoryAdapter = new CategoryAdapter(this, categories);
		categoryList.setAdapter(categoryAdapter);

		// Fill channel list
		channels.clear();
		if (currentCategory != null)
			channels.addAll(currentCategory.channels);
		channelAdapter = new ChannelAdapter(this, channels);
		channelList.setAdapter(channelAdapter);

		// Shows whatever text Session.message holds.
		Toast.makeText(this, Session.message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Key-down events go to onKeyDown. On key-up, fast forward commits the position previewed
		// by the preceding key-downs.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			return onKeyDown(keyCode, event);
		else if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
				if (durationSeconds > 0) {
					seeking = false;
					int progress = seekBar.getProgress();
					// For example, progress 40 of a 3000 s item gives 1200 s, sent as 1200000 ms.
					// hideControlsTime 0 restarts the hide countdown.
					long position = durationSeconds * progress / 100;
					seekTo(position * 1000);
					controlsBar.setVisibility(View.VISIBLE);
					hideControlsTime = 0;
				}
			}
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to onBackPressed, which closes layers one at a time.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			// Left and right step the volume through the system, with its feedback sound, instead
			// of through the gesture's volume field.
			audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
			// Each press moves the seek bar on by 1 % and shows the target time without seeking.
			// The seek happens on key-up in onKey, which the seek bar's listener receives.
			int percent;

			// Ignored unless the media is playing, seekable and of known length.
			if (!mediaPlayer.isPlaying() || !mediaPlayer.isSeekable() || durationSeconds <= 0)
				return false;

			seeking = true;
			controlsBar.setVisibility(View.VISIBLE);
			// Set 1 s ahead of now, so position events wait before starting the hide countdown.
			hideControlsTime = getPlaybackTime() + 1000;

			percent = seekBar.getProgress() + 1;
			long position = durationSeconds * percent / 100;
			seekBar.setProgress(percent);
			// Times of an hour or more use h:mm:ss, others mm:ss. For example, 3725 s gives
			// "1:02:05" and 125 s gives "02:05".
			if (position >= 3600) {
				positionText.setText(String.format("%d:%02d:%02d", position / 3600, (position % 3600) / 60, (position % 60)));
			} else {
				positionText.setText(String.format("%02d:%02d", position / 60, (position % 60)));
			}

			return false;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
			// Acts only when not already playing: a paused player resumes, anything else replays
			// the playing item.
			if (!mediaPlayer.isPlaying()) {
				if (mediaPlayer.getPlayerState() == Media.State.Paused) {
					resumePlayback();
				} else {
					playChannel(false);
				}
				controlsBar.setVisibility(View.VISIBLE);
				hideControlsTime = getPlaybackTime();
			}

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			if (mediaPlayer.getPlayerState() == Media.State.Playing) {
				pausePlayback();
				controlsBar.setVisibility(View.VISIBLE);
				hideControlsTime = getPlaybackTime();
			}

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
			// With the menu open this branch handles nothing and the method returns false, so the
			// lists receive up and down for navigation.
			if (popupWindow.getVisibility() != View.VISIBLE) {
				if (playingChannelIndex > 0) {
					playingChannelIndex--;

					// Switch channel
					playChannel(false);
					controlsBar.setVisibility(View.VISIBLE);
					hideControlsTime = getPlaybackTime();
				}

				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
			if (popupWindow.getVisibility() != View.VISIBLE) {
				// Points the browsed category back at the playing one and refills the channel list
				// before moving to the next channel.
				categoryIndex = playingCategoryIndex;
				currentCategory = getCategory(playingMode, categoryIndex);
				channels.clear();
				channels.addAll(currentCategory.channels);
				channelAdapter.notifyDataSetChanged();
				if (playingChannelIndex + 1 < playingCategory.channels.size()) {
					playingChannelIndex++;

					// Switch channel
					playChannel(false);
					controlsBar.setVisibility(View.VISIBLE);
					hideControlsTime = getPlaybackTime();
				}
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			// Switch play/pause mode
			if (mediaPlayer.isPlaying()) {
				pausePlayback();
			} else if (mediaPlayer.getPlayerState() == Media.State.Paused) {
				resumePlayback();
			} else {
				playChannel(false);
			}
			controlsBar.setVisibility(View.VISIBLE);
			hideControlsTime = getPlaybackTime();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
			// Stops only a playing player; a paused one is left as it is.
			if (mediaPlayer.isPlaying()) {
				stopPlayback();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			// Centre opens the channel menu when it is closed and is consumed either way.
			if (popupWindow.getVisibility() != View.VISIBLE) {
				showChannelMenu();
			}
			return true;
		}

		return false;
	}

	AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A new category refills the channels and resets the selection to 0. Clicking the
			// current one keeps the selection. Either way focus moves to the channel list.
			if (categoryIndex != position) {
				categoryIndex = position;
				currentCategory = getCategory(mode, categoryIndex);
				if (currentCategory != null && mode == 0)
					new CategoryEpgTask().execute();
				channels.clear();
				channels.addAll(currentCategory.channels);
				channelAdapter.notifyDataSetChanged();
				selectedChannelIndex = 0;
			}
			channelList.smoothScrollToPositionFromTop(selectedChannelIndex, 0, 100);
			channelList.setSelection(selectedChannelIndex);

			channelList.setItemChecked((playingMode == mode && playingCategoryIndex == categoryIndex) ? playingChannelIndex : -1, true);
			channelList.requestFocus();
		}
	};

	AdapterView.OnItemClickListener channelClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectedChannelIndex = position;
			currentCategory = getCategory(mode, categoryIndex);

			// Clicking the item already playing just closes the menu and shows the controls. Any
			// other item becomes the playing one through playChannel(true), and the menu is left
			// open.
			if (playingMode == mode && playingCategoryIndex == categoryIndex && playingChannelIndex == selectedChannelIndex) {
				popupWindow.setVisibility(View.GONE);
				controlsBar.setVisibility(View.VISIBLE);
				hideControlsTime = getPlaybackTime();
				return;
			}

			playChannel(true);
			controlsBar.setVisibility(View.GONE);
		}
	};

	AdapterView.OnItemClickListener infoCategoryClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Shows the rows of the clicked info group. For the erase group, row 0 ("no") is
			// checked and focused, so it is the default answer.
			categoryIndex = position;
			channels.clear();
			channels.addAll(Session.infoGroups.get(categoryIndex).channels);
			channelAdapter.notifyDataSetChanged();
			if (position == 3) {
				channelList.setItemChecked(0, true);
				channelList.requestFocus();
			} else {
				channelList.setItemChecked(-1, true);
			}
		}
	};

	AdapterView.OnItemClickListener infoChannelClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Choosing "yes" in the erase group clears the saved active code and opens
			// LoginActivity. The playing indexes are zeroed before finish, so onStop, which
			// follows, saves 0, 0, 0.
			if (categoryIndex == 3 && position == 1) {
				Session.prefsEditor.putString("active_code", "").commit();

				startActivity(new Intent(PlayerActivity.this, LoginActivity.class));
				playingMode = 0;
				playingCategoryIndex = 0;
				playingChannelIndex = 0;
				finish();
			}
			// Info rows are not meant to stay marked, so the row is deactivated and focus goes
			// back to the categories.
			view.setActivated(false);
			categoryList.requestFocus();
		}
	};

	// ****** Begin of Playback Methods
	private void playChannel(boolean selection) {
		// With selection true, the browsed indexes become the playing ones; with false, the saved
		// playing indexes are replayed. Playback is stopped first. A missing category or an
		// out-of-range index then returns with nothing playing.
		String url;

		stopPlayback();
		if (selection) {
			currentCategory = getCategory(mode, categoryIndex);
			if (currentCategory == null)
				return;
			playingCategory = currentCategory;
			playingMode = mode;
			playingCategoryIndex = categoryIndex;
			playingChannelIndex = selectedChannelIndex;
		} else {
			playingCategory = getCategory(playingMode, playingCategoryIndex);
			if (playingCategory == null)
				return;
		}

		if (playingCategory.channels.size() <= playingChannelIndex)
			return;
		currentChannel = playingCategory.channels.get(playingChannelIndex);

		groupTitle.setText(playingCategory.name);
		channelName.setText(currentChannel.title);
		seekBar.setProgress(0);
		positionText.setText("00:00");
		durationText.setText("00:00");

		// A category of type 0 is live: the icon comes from the channel image path and the stream
		// from getchn. Other types use the vod paths. Every stream request carries the active
		// code, MAC and hash.
		if (playingCategory.type == 0) {
			url = baseUrl + "/image/chn?id=" + currentChannel.number;
		} else {
			url = baseUrl + "/image/vod?id=" + currentChannel.number;
		}

		String mrl;
		if (playingCategory.type == 0) {
			mrl = baseUrl + "/android/getchn?id=" + currentChannel.number + "&code=" + Session.activeCode + "&mac=" + Session.mac + "&hash=" + Session.hash;
		} else {
			mrl = baseUrl + "/android/getvod?id=" + currentChannel.number + "&code=" + Session.activeCode + "&mac=" + Session.mac + "&hash=" + Session.hash;
		}
		// A failure to build or start the media is printed and ignored, and the titles and icon
		// are still updated.
		try {
			Media m = new Media(libVlc, Uri.parse(mrl));
			mediaPlayer.setMedia(m);
			mediaPlayer.play();
		} catch (Exception e) {
			e.printStackTrace();
		}


		// Glide ties the icon load to this activity's lifecycle.
		Glide.with(this).load(url).into(channelIcon);

		// The bar for the other content type is removed. The matching bar is kept invisible and
		// its texts are cleared until its task fills it.
		if (playingCategory.type == 0) {
			vodBar.setVisibility(View.GONE);
			epgBar.setVisibility(View.INVISIBLE);
			epgCurrent.setText("");
			epgNext.setText("");
			epgStartCurrent.setText("");
			epgStartNext.setText("");
			// Clearing epgFetchTime bypasses ChannelEpgTask's throttle, so switching channel always
			// fetches.
			currentChannel.epgFetchTime = 0L;
			new ChannelEpgTask().execute();
		} else {
			epgBar.setVisibility(View.GONE);
			vodBar.setVisibility(View.INVISIBLE);
			yearText.setText("");
			genreText.setText("");
			actorText.setText("");
			// Fetches year, genre and actors for the new item.
			new VodInfoTask().execute();
		}
	}

	/**
	 * Returns the position in ms, or 0 whenever the player is not playing, paused included.
	 * Callers that store this in hideControlsTime then get a restart of the countdown.
	 */
	private long getPlaybackTime() {
		long time = 0;

		if (mediaPlayer.isPlaying())
			time = mediaPlayer.getTime();

		return time;
	}

	/**
	 * Takes ms, as the player's setTime does.
	 */
	private void seekTo(long value) {
		mediaPlayer.setTime(value);
	}

	/**
	 * Pauses the playback
	 */
	private void pausePlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Resumes the playback
	 */
	private void resumePlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.play();
		}
	}

	/**
	 * Stops the playback
	 */
	private void stopPlayback() {
		if (mediaPlayer != null) {
			// Paused, then stopped.
			mediaPlayer.pause();
			mediaPlayer.stop();
		}
	}
	// ****** End of Playback Methods

	private ChannelGroup getCategory(int listMode, int index) {
		// Maps a mode from 0 to 3 to its Session list. An index past the end, or any other mode
		// such as the info mode 4, gives null.
		if (listMode == 0) {
			if (Session.channelGroups.size() <= index)
				return null;
			return Session.channelGroups.get(index);
		} else if (listMode == 1) {
			if (Session.movies.size() <= index)
				return null;
			return Session.movies.get(index);
		} else if (listMode == 2) {
			if (Session.seriesArList.size() <= index)
				return null;
			return Session.seriesArList.get(index);
		} else if (listMode == 3) {
			if (Session.seriesFrList.size() <= index)
				return null;
			return Session.seriesFrList.get(index);
		}

		return null;
	}

	/**
	 * Syncs the menu to the playing item before showing it. If the mode matches and the category
	 * differs, only the channels are reloaded. If only the channel differs, just the selection
	 * moves. For another mode, the whole category list is refilled. For example, playing mode 1,
	 * category 2, channel 5 while browsing live groups switches the menu to movies at 2 and 5.
	 */
	private void showChannelMenu() {
		controlsBar.setVisibility(View.GONE);

		if (mode == playingMode) {
			if (categoryIndex != playingCategoryIndex) {
				categoryIndex = playingCategoryIndex;
				channels.clear();
				currentCategory = getCategory(mode, categoryIndex);
				if (currentCategory != null)
					channels.addAll(currentCategory.channels);
				selectedChannelIndex = playingChannelIndex;
				categoryList.setSelection(categoryIndex);
				channelList.smoothScrollToPositionFromTop(selectedChannelIndex, 0, 100);
				channelList.setSelection(selectedChannelIndex);
			} else if (selectedChannelIndex != playingChannelIndex) {
				selectedChannelIndex = playingChannelIndex;
				channelList.smoothScrollToPosition(selectedChannelIndex);
				channelList.setSelection(selectedChannelIndex);
			}
		} else {
			mode = playingMode;
			categoryIndex = playingCategoryIndex;
			selectedChannelIndex = playingChannelIndex;
			// The info listeners may still be bound from mode 4, so the normal ones are restored.
			categoryList.setOnItemClickListener(categoryClickListener);
			channelList.setOnItemClickListener(channelClickListener);
			if (mode == 0) {
				channelsPopup.setVisibility(View.VISIBLE);
				mainList.requestFocus();
				liveButton.setChecked(true);

				categories.clear();
				categories.addAll(Session.channelGroups);
				categoryAdapter.notifyDataSetChanged();
				channels.clear();
				if (Session.channelGroups.size() > categoryIndex) {
					currentCategory = Session.channelGroups.get(categoryIndex);
					channels.addAll(currentCategory.channels);
				} else {
					currentCategory = null;
				}
			} else if (mode == 1) {
				channelsPopup.setVisibility(View.VISIBLE);
				mainList.requestFocus();
				movieButton.setChecked(true);

				categories.clear();
				categories.addAll(Session.movies);
				categoryAdapter.notifyDataSetChanged();
				channels.clear();
				if (Session.movies.size() > categoryIndex) {
					currentCategory = Session.movies.get(categoryIndex);
					channels.addAll(currentCategory.channels);
				} else {
					currentCategory = null;
				}
			} else if (mode == 2) {
				channelsPopup.setVisibility(View.VISIBLE);
				mainList.requestFocus();
				seriesArButton.setChecked(true);

				categories.clear();
				categories.addAll(Session.seriesArList);
				categoryAdapter.notifyDataSetChanged();
				channels.clear();
				if (Session.seriesArList.size() > categoryIndex) {
					currentCategory = Session.seriesArList.get(categoryIndex);
					channels.addAll(currentCategory.channels);
				} else {
					currentCategory = null;
				}
			} else if (mode == 3) {
				channelsPopup.setVisibility(View.VISIBLE);
				mainList.requestFocus();
				seriesFrButton.setChecked(true);

				categories.clear();
				categories.addAll(Session.seriesFrList);
				categoryAdapter.notifyDataSetChanged();
				channels.clear();
				if (Session.seriesFrList.size() > categoryIndex) {
					currentCategory = Session.seriesFrList.get(categoryIndex);
					channels.addAll(currentCategory.channels);
				} else {
					currentCategory = null;
				}
			}
			categoryList.smoothScrollToPositionFromTop(categoryIndex, 0, 100);
			categoryList.setSelection(categoryIndex);

			channelList.smoothScrollToPositionFromTop(selectedChannelIndex, 0, 100);
			channelList.setSelection(selectedChannelIndex);
		}

		// Runs after every branch, so the channel adapter sees whichever refill happened.
		channelAdapter.notifyDataSetChanged();
		categoryList.setItemChecked(categoryIndex, true);
		channelList.setItemChecked(selectedChannelIndex, true);
		popupWindow.setVisibility(View.VISIBLE);
		channelList.requestFocus();
	}

	@Override
	public void onBackPressed() {
		// Back works in layers: an open menu closes and the controls show. While playing, visible
		// controls are hidden, and with the controls already hidden playback stops. With nothing
		// playing, onStop is called directly to save state and release the player, then the
		// activity finishes and the process exits.
		if (popupWindow.getVisibility() == View.VISIBLE) {
			controlsBar.setVisibility(View.VISIBLE);
			popupWindow.setVisibility(View.GONE);
		} else if (mediaPlayer.isPlaying()) {
			if (controlsBar.getVisibility() == View.VISIBLE) {
				controlsBar.setVisibility(View.INVISIBLE);
				popupWindow.setVisibility(View.GONE);
			} else {
				stopPlayback();
			}
		} else {
			onStop();

			finish();
			System.exit(0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// LibVLC and MediaPlayer are built anew on every start and released in onStop. The options
		// set OpenSL ES audio output, 400 ms network caching, verbose logging and any hardware
		// decoder.
		try {
			ArrayList<String> options = new ArrayList<String>();
			options.add("--aout=opensles");
			options.add("--audio-time-stretch");
			options.add("--no-sub-autodetect-file");
			options.add("--swscale-mode=0");
			options.add("--network-caching=400");
			options.add("--no-drop-late-frames");
			options.add("--no-skip-frames");
			options.add("--avcodec-skip-frame");
			options.add("--avcodec-hw=any");
			options.add("-vvv");
			Resources res = getResources();
			libVlc = new LibVLC(this, options);
			// The same string is passed as both user-agent arguments. It is made of the app name,
			// version, device model and Android release.
			String userAgent = res.getString(R.string.app_name) + "/2.7.6 ( " + Build.MODEL + " / Android " + Build.VERSION.RELEASE + " )";
			libVlc.setUserAgent(userAgent, userAgent);
			surfaceHolder = videoSurface.getHolder();
			// Keeps the screen on while the video surface is shown.
			surfaceHolder.setKeepScreenOn(true);
			mediaPlayer = new MediaPlayer(libVlc);
			mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
				@Override
				public void onEvent(VLCEvent event) {
					handleEvent((MediaPlayer.Event) event);
				}

				public void handleEvent(MediaPlayer.Event event) {
					switch (event.type) {
						// Opening resets the shown times, durationSeconds and seeking for the new
						// media.
						case MediaPlayer.Event.Opening:
							loadingBar.setVisibility(View.VISIBLE);
							positionText.setText("00:00");
							durationText.setText("00:00");
							seekBar.setProgress(0);
							seeking = false;
							durationSeconds = 0;
							playButton.setImageResource(R.drawable.player_pause);
							break;
						case MediaPlayer.Event.EndReached:
							playButton.setImageResource(R.drawable.player_play);
							// At the end, the item at the browsed indexes plays. That is the same
							// item unless the menu has been browsed elsewhere.
							playChannel(true);
							break;
						case MediaPlayer.Event.Playing:
							// A saved position is applied only to non-live, seekable media.
							// resumeTime is cleared afterwards, so later Playing events, such as
							// after a resume, do not seek again.
							if (resumeTime > 0 && playingMode != 0 && mediaPlayer.isSeekable()) {
								seekTo(resumeTime);
							}
							loadingBar.setVisibility(View.GONE);
							playButton.setImageResource(R.drawable.player_pause);
							seekBar.setEnabled(true);
							// getLength is in ms, so 5400000 gives 5400 s and "1:30:00".
							durationSeconds = mediaPlayer.getLength() / 1000;
							if (durationSeconds >= 3600) {
								durationText.setText(String.format("%d:%02d:%02d", durationSeconds / 3600, (durationSeconds % 3600) / 60, (durationSeconds % 60)));
							} else {
								durationText.setText(String.format("%02d:%02d", durationSeconds / 60, (durationSeconds % 60)));
							}
							resumeTime = 0;
							break;
						case MediaPlayer.Event.Paused:
							playButton.setImageResource(R.drawable.player_play);
							break;
						case MediaPlayer.Event.Stopped:
							loadingBar.setVisibility(View.GONE);
							// With the menu closed, a stop shows the controls. For live mode the
							// loading bar appears as well.
							if (popupWindow.getVisibility() != View.VISIBLE) {
								controlsBar.setVisibility(View.VISIBLE);
								if (mode == 0)
									loadingBar.setVisibility(View.VISIBLE);
							}
							break;
						case MediaPlayer.Event.EncounteredError:
							// On error, the item at the browsed indexes is started again.
							loadingBar.setVisibility(View.VISIBLE);
							playChannel(true);
							break;
						case MediaPlayer.Event.PositionChanged:
							// All updates below run only while the controls are visible.
							if (controlsBar.getVisibility() == View.VISIBLE) {
								clockText.setText(timeFormat.format(new Date(System.currentTimeMillis())));

								if (mediaPlayer == null || !mediaPlayer.isPlaying())
									break;

								// Hide countdown: a 0 stamp takes the current time, and the
								// controls hide once playback is more than 5000 ms past it. For
								// example, a stamp of 10000 hides them at 15001. A stamp ahead of
								// the time, as fast forward sets, does nothing.
								if (hideControlsTime < mediaPlayer.getTime()) {
									if (hideControlsTime == 0)
										hideControlsTime = mediaPlayer.getTime();
									else if (hideControlsTime + 5000 < mediaPlayer.getTime()) {
										controlsBar.setVisibility(View.GONE);
										break;
									}
								}

								// Live EPG progress is drawn only while the bar is visible and
								// both programme times are known. Once the programme has ended,
								// the bar resets and a fresh ChannelEpgTask runs, which its
								// throttle allows because the end has passed.
								if (epgBar.getVisibility() == View.VISIBLE && playingCategory.type == 0 && currentChannel.currentStart > 0 && currentChannel.currentEnd > 0) {
									long currentTime = System.currentTimeMillis() / 1000;
									int progress = epgProgress.getProgress();

									if (currentTime <= currentChannel.currentStart) {
										if (progress != 0)
											epgProgress.setProgress(0);
									} else if (currentTime >= currentChannel.currentEnd) {
										if (progress != 0)
											epgProgress.setProgress(0);
										new ChannelEpgTask().execute();
									} else {
										long duration = currentChannel.currentEnd - currentChannel.currentStart;
										if (duration > 0) {
											duration = (currentTime - currentChannel.currentStart) * 100 / duration;
											if (progress != duration)
												epgProgress.setProgress((int)duration);
										}
									}
								}

								// While seeking, the bar and text keep the user's target instead
								// of the playing position.
								if (!seeking) {
									long position = mediaPlayer.getTime() / 1000;
									if (position >= 3600) {
										positionText.setText(String.format("%d:%02d:%02d", position / 3600, (position % 3600) / 60, (position % 60)));
									} else {
										positionText.setText(String.format("%02d:%02d", position / 60, (position % 60)));
									}
									if (durationSeconds > 0)
										seekBar.setProgress((int)(position * 100 / durationSeconds));
								}
							}
							break;
					}
				}
			});
			// The video output draws into the SurfaceView. When its surfaces exist, it is sized to
			// the decor view, the full window.
			final IVLCVout vlcVout = mediaPlayer.getVLCVout();
			vlcVout.setVideoView(videoSurface);
			vlcVout.addCallback(new IVLCVout.Callback() {
				@Override
				public void onSurfacesCreated(IVLCVout vout) {
					vlcVout.setWindowSize(getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight());
				}

				@Override
				public void onSurfacesDestroyed(IVLCVout vout) {
				}
			});
			vlcVout.attachViews();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The first start plays the menu set that onCreate restored; a later one plays what was
		// playing, whatever the menu was browsed to.
		playChannel(playingCategory == null);
	}

	@Override
	protected void onStop() {
		// resumeTime is the position in ms, or 0 if not playing. Only the playing indexes are
		// saved, not what the menu was browsing. apply writes them in the background.
		super.onStop();

		resumeTime = getPlaybackTime();
		// Save playing settings
		Session.prefsEditor.putInt("player_mode", playingMode);
		Session.prefsEditor.putInt("player_cat", playingCategoryIndex);
		Session.prefsEditor.putInt("player_chn", playingChannelIndex);
		Session.prefsEditor.putLong("player_time", resumeTime);
		Session.prefsEditor.apply();

		// Stop playback before exit
		stopPlayback();
		// The player and its LibVLC instance are released here because onStart creates new ones.
		if (mediaPlayer != null) {
			stopPlayback();
			mediaPlayer.getVLCVout().detachViews();
			mediaPlayer.release();
			libVlc.release();
		}
	}

	/**
	 * A vertical drag starting in the right quarter of the screen sets the volume, and one in the
	 * left quarter sets the brightness. Drags elsewhere fall through to the default.
	 */
	class GestureHandler extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			float startX = e1.getX();
			DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
			int windowWidth = dm.widthPixels, windowHeight = dm.heightPixels;
			if (startX > windowWidth * 3.0 / 4.0) {
				// Half the screen height spans the full volume range. For example, a height of
				// 1080 and a maximum of 15 give 72 px per step.
				int pixelsPerStep = windowHeight / 2 / maxVolume;

				float yDelta = e2.getY() - e1.getY();
				// Two step counts are taken: the whole vertical drag, and the drag minus the
				// latest scroll distances (distanceY minus distanceX). When they differ, the
				// volume moves by their difference. For example, at 72 px per step, a drag of -70
				// px with distanceY 30 and distanceX 0 gives -100/72 = -1 and -70/72 = 0, so the
				// volume rises by 1.
				int newVolume = (int)((yDelta - (distanceY - distanceX)) / pixelsPerStep);
				int oldVolume = (int)(yDelta / pixelsPerStep);
				if (newVolume != oldVolume) {
					volume += (oldVolume - newVolume);

					if (volume > maxVolume) {
						volume = maxVolume;
					} else if (volume < 0) {
						volume = 0;
					}
					operationBg.setImageResource(R.drawable.video_volumn_bg);
					operationOverlay.setVisibility(View.VISIBLE);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
					ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
					// The bar's width follows the volume: full width × volume / maxVolume.
					lp.width = findViewById(R.id.operation_full).getLayoutParams().width * volume / maxVolume;
					operationPercent.setLayoutParams(lp);
				}

				return true;
			}

			if (startX < windowWidth * 1.0 / 4.0) {
				float yDelta = e2.getY() - e1.getY();
				// Same scheme with 200 units per screen height, each worth 0.01 brightness.
				int newBrightness = (int)((yDelta - (distanceY - distanceX)) * 200.0f / windowHeight);
				int oldBrightness = (int)(yDelta * 200.0f / windowHeight);
				if (newBrightness != oldBrightness) {
					brightness += (oldBrightness - newBrightness) * 0.01f;

					if (brightness > 1.0f) {
						brightness = 1.0f;
					} else if (brightness < 0.01f) {
						brightness = 0.01f;
					}
					operationBg.setImageResource(R.drawable.video_brightness_bg);
					operationOverlay.setVisibility(View.VISIBLE);
					WindowManager.LayoutParams lpa = getWindow().getAttributes();
					// Sets screenBrightness on this window's attributes only.
					lpa.screenBrightness = brightness;
					getWindow().setAttributes(lpa);
					ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
					lp.width = (int)(findViewById(R.id.operation_full).getLayoutParams().width * brightness);
					operationPercent.setLayoutParams(lp);
				}

				return true;
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Left two thirds toggle the channel menu, the rest toggles the controls
			float x = e.getX();

			DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
			int windowWidth = dm.widthPixels;
			// Closing the menu, or tapping the right side with the controls hidden, falls through
			// to show the controls and restart the hide countdown.
			if (x < windowWidth * 2 / 3) {
				if (popupWindow.getVisibility() != View.VISIBLE) {
					showChannelMenu();
					return false;
				} else {
					popupWindow.setVisibility(View.GONE);
				}
			} else {
				if (popupWindow.getVisibility() != View.VISIBLE) {
					if (controlsBar.getVisibility() == View.VISIBLE) {
						controlsBar.setVisibility(View.GONE);
						return false;
					}
				} else {
					popupWindow.setVisibility(View.GONE);
				}
			}

			controlsBar.setVisibility(View.VISIBLE);
			hideControlsTime = getPlaybackTime();

			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hides the volume or brightness overlay on finger up, then feeds the gesture detector.
		if (event.getAction() == MotionEvent.ACTION_UP)
			operationOverlay.setVisibility(View.INVISIBLE);
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive sticky full screen is reapplied each time the window regains focus.
		if (hasFocus) {
			this.getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Fetches current and next programme for one live channel. The channel is captured on the UI
	 * thread in onPreExecute, and the result is shown only if that channel is still current. Times
	 * are in seconds.
	 */
	class ChannelEpgTask extends AsyncTask<String, Void, Boolean> {
		Channel channel;
		JSONObject response;

		@Override
		protected Boolean doInBackground(String... params) {
			long currentTime = System.currentTimeMillis() / 1000;

			// Throttle. channel.epgFetchTime is the second of the last fetch. While the current
			// programme's end (currentEnd) is still ahead, no fetch is made. If no end is known,
			// fetches are at least 300 s apart, e.g. epgFetchTime 1000 skips until second 1300. Once
			// the end has passed, every call fetches.
			if (channel.epgFetchTime > 0) {
				if (channel.currentEnd > 0) {
					if (channel.currentEnd > currentTime)
						return true;
				} else if (channel.epgFetchTime + 300 > currentTime) {
					return true;
				}
			}
			// Stamped before the request, so a failed or unparseable response still counts as a
			// fetch for the throttle.
			channel.epgFetchTime = currentTime;

			String result = HttpUtil.httpGet(baseUrl + "/android/epg?chn=" + channel.number + "&code=" + Session.activeCode + "&mac=" + Session.mac + "&hash=" + Session.hash);
			try {
				// A response that is not a JSON object throws here and makes the task return
				// false, leaving the bar as playChannel set it.
				response = new JSONObject(result);
				// Without "tC", currentStart and nextStart are zeroed so onPostExecute hides the
				// bar. With "tC" but no "tN", only nextStart is cleared and the next-programme texts
				// keep what playChannel set.
				if (response.has("tC")) {
					channel.description = response.getString("tC");
					channel.currentStart = response.getLong("sC");
					channel.currentEnd = response.getLong("eC");
					channel.currentSummary = response.getString("dC");

					if (response.has("tN")) {
						channel.nextTitle = response.getString("tN");
						channel.nextStart = response.getLong("sN");
						channel.nextEnd = response.getLong("eN");
						channel.nextSummary = response.getString("dN");
					} else {
						channel.nextStart = 0L;
					}
				} else {
					channel.currentStart = 0L;
					channel.nextStart = 0L;
				}
			} catch (Exception e) {
				return false;
			}

			return true;
		}

		@Override
		protected void onPreExecute() {
			channel = currentChannel;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A different currentChannel means the user switched during the fetch, so the result
			// is dropped.
			if (!result || channel != currentChannel)
				return;
			clockText.setText(timeFormat.format(new Date(System.currentTimeMillis())));

			// The bar is shown only when a current programme start is known; otherwise it stays
			// invisible.
			if (channel.currentStart > 0) {
				epgCurrent.setText(channel.description);
				// Programme times are seconds and Date needs ms, hence × 1000.
				epgStartCurrent.setText(timeFormat.format(new Date(channel.currentStart * 1000)));

				if (channel.nextStart > 0) {
					epgNext.setText(channel.nextTitle);
					epgStartNext.setText(timeFormat.format(new Date(channel.nextStart * 1000)));
				}

				long currentTime = System.currentTimeMillis() / 1000;
				if (channel.currentStart > 0 && channel.currentEnd > 0) {
					if (currentTime <= channel.currentStart) {
						epgProgress.setProgress(0);
					} else if (currentTime >= channel.currentEnd) {
						// Here a programme already over shows 100 %, whereas position events reset
						// to 0 and refetch.
						epgProgress.setProgress(100);
					} else {
						// currentStart and currentEnd are in seconds. For example, start 1000, end
						// 4600 and now 2800 give 1800 * 100 / 3600 = 50 %.
						long duration = channel.currentEnd - channel.currentStart;
						if (duration > 0) {
							duration = (currentTime - channel.currentStart) * 100 / duration;
							epgProgress.setProgress((int)duration);
						}
					}
				}

				epgBar.setVisibility(View.VISIBLE);
			} else {
				epgBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Fetches film details for the item playing when the task is constructed. The field
	 * initializer runs in playChannel on the UI thread.
	 */
	class VodInfoTask extends AsyncTask<String, Void, Boolean> {
		Channel channel = currentChannel;
		JSONObject response;

		@Override
		protected Boolean doInBackground(String... params) {
			String result = HttpUtil.httpGet(baseUrl + "/android/vod?id=" + channel.number + "&code=" + Session.activeCode + "&mac=" + Session.mac + "&hash=" + Session.hash);
			try {
				response = new JSONObject(result);
			} catch (Exception e) {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result && channel == currentChannel) {
				try {
					clockText.setText(timeFormat.format(new Date(System.currentTimeMillis())));

					Resources res = getResources();
					// A response with "year" fills all three texts. A missing "genre" or "actor"
					// throws and is printed, and the bar stays invisible.
					if (response.has("year")) {
						yearText.setText(res.getString(R.string.year) + ": " + response.getString("year"));
						genreText.setText(res.getString(R.string.genre) + ": " + response.getString("genre"));
						actorText.setText(res.getString(R.string.actors) + ": " + response.getString("actor"));
						vodBar.setVisibility(View.VISIBLE);
					} else {
						vodBar.setVisibility(View.INVISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The category is chosen on the UI thread in onPreExecute. Fetches for a category are at least
	 * 300000 ms (5 min) apart, measured by category.epgFetchTime in ms, which is stamped before the
	 * request.
	 */
	class CategoryEpgTask extends AsyncTask<String, Void, Boolean> {
		ChannelGroup category;

		@Override
		protected Boolean doInBackground(String... params) {
			// Null when not in live mode or the index is past the group list.
			if (category == null)
				return false;

			long currentTime = System.currentTimeMillis();
			// For example, a fetch stamped at 1000000 ms blocks the next one until 1300000 ms.
			if (category.epgFetchTime + 300000 > currentTime)
				return false;
			category.epgFetchTime = currentTime;

			String result = HttpUtil.httpGet(baseUrl + "/android/epg?cat=" + category.id + "&code=" + Session.activeCode + "&mac=" + Session.mac + "&hash=" + Session.hash);
			try {
				JSONArray responseArray = new JSONArray(result);
				// Channels are matched in order, so the search goes on from the last match
				int j = 0;
				for (int i = 0; i < responseArray.length(); i++) {
					JSONObject response = responseArray.getJSONObject(i);
					// Entries without a current programme title are skipped and leave j unchanged.
					if (!response.has("tC"))
						continue;

					int channelNumber = response.getInt("id");
					// The response must list channels in the same order as category.channels. An
					// id with no match runs j to the end, after which later entries find nothing.
					while (j < category.channels.size()) {
						Channel channel = category.channels.get(j);
						j++;
						if (channel.number != channelNumber)
							continue;

						channel.description = response.getString("tC");
						channel.currentStart = response.getLong("sC");
						channel.currentEnd = response.getLong("eC");
						break;
					}
				}
			} catch (Exception e) {
				return false;
			}

			return true;
		}

		@Override
		protected void onPreExecute() {
			// Reset on every run, so only the live group shown at start time is updated.
			category = null;

			if (mode == 0 && Session.channelGroups.size() > categoryIndex)
				category = Session.channelGroups.get(categoryIndex);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result)
				return;
			// Redraws the channel list after channel fields were updated on the background thread.
			channelAdapter.notifyDataSetChanged();
		}
	}
}

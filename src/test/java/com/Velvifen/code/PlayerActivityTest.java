/*
 * Drives PlayerActivity under Robolectric with the LibVLC stub and the server replacement, after
 * login() fills the static Session from the catalog file as a login would. Each test calls
 * start(), which builds the activity and waits until the stub player plays. The test then acts
 * through keys, item clicks, touches and seek bar callbacks, idling the main looper so posted work
 * and delayed timers run. The server's request log, read through count(), shows which stream,
 * image and EPG URLs the activity asked for. The qualifiers fix a 960 by 540 dp screen, and the
 * touch gestures scale from it.
 */
package com.Velvifen.code;

import static com.Velvifen.code.TestUtil.startServer;
import static com.Velvifen.code.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;


import com.Velvifen.data.Channel;
import com.Velvifen.data.ChannelGroup;
import com.Velvifen.data.Session;
import com.Velvifen.net.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import provider.ProviderServer;

/** The player, tried behind the login: Session is filled as a successful login fills it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class PlayerActivityTest {
    /**
     * The query tail expected on stream requests, built from the code, mac and hash that login()
     * puts in Session; if any of them changed, count() would miss those requests.
     */
    static final String KEYS = "&code=123456&mac=02:FC:00:00:00:01&hash=h1";
    ProviderServer server;
    ActivityController<PlayerActivity> controller;
    PlayerActivity a;

    @Before
    public void login() throws Exception {
        server = startServer(null);
        // The same user_info preferences that the login test writes active_code into; tests later
        // read saved playback keys from here.
        Session.prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        Session.prefsEditor = Session.prefs.edit();
        Session.prefsEditor.putString("active_code", "123456").commit();
        Session.activeCode = "123456";
        Session.mac = "02:FC:00:00:00:01";
        Session.hash = "h1";
        Session.expireTime = "2027-06-30";
        Session.deviceModel = Build.MODEL;
        Session.message = "Welcome";
        // Read relative to the working directory the tests run in; the names the tests expect,
        // such as Night Chase or Family Trip, come from this file.
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/provider/catalog.json")), "UTF-8"));
        Session.channelGroups.clear();
        Session.movies.clear();
        Session.seriesArList.clear();
        Session.seriesFrList.clear();
        JSONArray live = catalog.getJSONArray("live"), vod = catalog.getJSONArray("vod");
        // Live groups get type 0 and take their items from "channels"; vod groups below get type 1
        // and take theirs from "entries".
        for (int i = 0; i < live.length(); i++)
            Session.channelGroups.add(group(live.getJSONObject(i), "channels", 0));
        for (int i = 0; i < vod.length(); i++) {
            // The vod type picks the list by bits: with bit 0 clear it is a movie group; with bit
            // 0 set, bit 1 clear means French series and bit 1 set Arabic series. For example,
            // type 0 goes to movies, 1 to seriesFrList and 3 to seriesArList.
            int type = vod.getJSONObject(i).getInt("type");
            ((type & 1) == 0 ? Session.movies : (type & 2) == 0 ? Session.seriesFrList : Session.seriesArList)
                .add(group(vod.getJSONObject(i), "entries", 1));
        }
    }

    /**
     * Builds a group with the given type; of each item only id and name are copied, into number
     * and title.
     */
    static ChannelGroup group(JSONObject json, String list, int type) throws Exception {
        ChannelGroup g = new ChannelGroup();
        g.type = type;
        g.id = json.getInt("id");
        g.name = json.getString("name");
        JSONArray items = json.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            Channel c = new Channel();
            c.number = items.getJSONObject(i).getInt("id");
            c.title = items.getJSONObject(i).getString("name");
            g.channels.add(c);
        }
        return g;
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds a new activity through all its start-up steps and waits for the first stream to play.
     * A second call in one test builds another activity over the same Session and preferences,
     * which is how a fresh start is tried.
     */
    void start() throws Exception {
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        a = controller.get();
        waitFor(() -> a.mediaPlayer.isPlaying());
    }

    <T extends View> T view(int id) {
        return a.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Asks the adapter for a new row view instead of the one on screen, so it works even when
     * Robolectric has not laid the list out; textId picks text1 or text2.
     */
    static String row(ListView list, int position, int textId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    void click(int listId, int position) {
        ListView list = view(listId);
        // performItemClick needs a row view, so a new one from the adapter is passed, with the
        // position also given as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Calls onKeyDown directly, without focus dispatch, then drains the main looper so work posted
     * by the key runs before the next assertion.
     */
    void key(int code) {
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View v) {
        // Sends only a down event at the view's origin, with no matching up, and then runs what it
        // posted.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long ms) {
        // Moves Robolectric's clock forward by ms and runs what became due; this is how the stub
        // player's 500 ms tick and the activity's timeouts are reached without waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void playing(String title) throws Exception {
        // Both must hold at once, so a title shown before the new stream has opened does not count
        // as playing.
        waitFor(() -> a.mediaPlayer.isPlaying() && title.equals(text(R.id.channel_name)));
    }

    void playMovie(int category, int entry, String title) throws Exception {
        view(R.id.btnMovie).performClick();
        click(R.id.cat_list, category);
        click(R.id.chn_list, entry);
        playing(title);
    }

    long count(String request) {
        // Counts logged requests that start with the given path and query, so a check can ignore
        // what follows, as "/image/vod?id=502" does.
        return server.requests.stream().filter(r -> r.startsWith(request)).count();
    }

    @Test
    public void menuButtonsFillTheLists() throws Exception {
        // Leaving touch mode lets views take focus as with a remote; the DPAD_LEFT focus check
        // below relies on it.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        start();
        // DPAD_CENTER opens the menu whose lists are read below.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        ListView categories = view(R.id.cat_list), channels = view(R.id.chn_list);
        int[] buttons = {R.id.btnLive, R.id.btnMovie, R.id.btnSerieAr, R.id.btnSerieFr};
        // Kept in the same order as buttons, so button i must fill the category list from
        // lists[i].
        List<?>[] lists = {Session.channelGroups, Session.movies, Session.seriesArList, Session.seriesFrList};
        for (int i = 0; i < buttons.length; i++) {
            view(buttons[i]).performClick();
            ChannelGroup first = (ChannelGroup) lists[i].get(0);
            assertEquals(lists[i].size(), categories.getCount());
            assertEquals(first.name, row(categories, 0, android.R.id.text1));
            assertEquals(first.channels.get(0).title, row(channels, 0, android.R.id.text1));
        }
        view(R.id.btnMovie).performClick();
        // Movie category 1 is Comedy in the catalog file; its first entry is Family Trip.
        click(R.id.cat_list, 1);
        assertEquals(Session.movies.get(1).channels.size(), channels.getCount());
        assertEquals("Family Trip", row(channels, 0, android.R.id.text1));

        categories.requestFocus();
        // LEFT from the category list must send focus back to the button of the list shown, here
        // the movie button.
        categories.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(view(R.id.btnMovie).isFocused());

        // With no Arabic series, a newly started activity hides that button and keeps the French
        // one.
        Session.seriesArList.clear();
        start();
        assertEquals(View.GONE, view(R.id.btnSerieAr).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnSerieFr).getVisibility());
    }

    @Test
    public void playsTheChosenEntryAndAgainAfterEndOrError() throws Exception {
        start();
        assertEquals("News", text(R.id.package_name));
        assertEquals("Info 24", text(R.id.channel_name));
        // The first start plays live group 0, channel 0, id 101, and asks for its stream exactly
        // once with the session keys.
        assertEquals(1, count("/android/getchn?id=101" + KEYS));
        ImageView icon = view(R.id.channel_icon);
        waitFor(() -> icon.getDrawable() != null);
        assertEquals(1, count("/image/chn?id=101"));

        // Movie category 0, entry 1 is Night Chase, id 502.
        playMovie(0, 1, "Night Chase");
        assertEquals("Action", text(R.id.package_name));
        assertEquals(1, count("/android/getvod?id=502" + KEYS));
        waitFor(() -> count("/image/vod?id=502") == 1);

        // The stub's clock is set 100 ms before the end. Its 500 ms tick comes within 500 ms, and
        // if too early then the next one does, so 600 ms always reaches EndReached. The app must
        // then request the same entry again and play it from near zero.
        a.mediaPlayer.setTime(a.mediaPlayer.getLength() - 100);
        idleFor(600);
        waitFor(() -> count("/android/getvod?id=502") == 2 && a.mediaPlayer.isPlaying());
        assertTrue(a.mediaPlayer.getTime() < 1000);

        // An id the catalog lacks is expected to make the stream fail; the test counts on the app
        // asking again after the error, so there are at least two requests.
        Session.movies.get(0).channels.get(0).number = 999;
        click(R.id.chn_list, 0);
        waitFor(() -> count("/android/getvod?id=999") >= 2);
    }

    @Test
    public void liveEpgShowsNowAndNextAndIsFetchedAgainAtTheEnd() throws Exception {
        start();
        waitFor(() -> view(R.id.epg_bar).getVisibility() == View.VISIBLE);
        // The same EPG is fetched directly so the expected texts come from the server; sC, sN and
        // eC are seconds since the epoch, hence the multiplication by 1000 for Date.
        JSONObject epg = new JSONObject(HttpUtil.httpGet(server.url() + "/android/epg?chn=101"));
        assertEquals(epg.getString("tC"), text(R.id.epg_current));
        assertEquals(epg.getString("tN"), text(R.id.epg_next));
        assertEquals(a.timeFormat.format(new Date(epg.getLong("sC") * 1000)), text(R.id.epg_start_current));
        assertEquals(a.timeFormat.format(new Date(epg.getLong("sN") * 1000)), text(R.id.epg_start_next));
        long now = System.currentTimeMillis() / 1000, start = epg.getLong("sC"), end = epg.getLong("eC");
        // Progress is the elapsed part of the programme in percent. For example, a start 1800 s
        // ago in a 3600 s programme gives 50. The delta of 1 allows for a second passing between
        // the app's reading and this one.
        assertEquals((now - start) * 100 / (end - start), a.epgProgress.getProgress(), 1);

        long fetched = count("/android/epg?chn=101");
        // The current programme is marked as ended a second ago, with the controls shown. After
        // 600 ms the app must have fetched the EPG again and taken eC back from the answer.
        a.currentChannel.currentEnd = now - 1;
        a.controlsBar.setVisibility(View.VISIBLE);
        idleFor(600);
        waitFor(() -> count("/android/epg?chn=101") > fetched && a.currentChannel.currentEnd == end);
    }

    @Test
    public void categoryEpgShowsEachLiveChannelsProgramme() throws Exception {
        start();
        ListView channels = view(R.id.chn_list);
        // One object per channel of category 1, in list order; row i's second line must show
        // object i's current title tC. The second row is awaited because the answer arrives in the
        // background.
        JSONArray epg = new JSONArray(HttpUtil.httpGet(server.url() + "/android/epg?cat=1"));
        String first = epg.getJSONObject(0).getString("tC"), second = epg.getJSONObject(1).getString("tC");
        waitFor(() -> second.equals(row(channels, 1, android.R.id.text2)));
        assertEquals(first, row(channels, 0, android.R.id.text2));
    }

    @Test
    public void vodInfoShowsYearGenreAndActors() throws Exception {
        start();
        playMovie(0, 0, "Desert Run");
        waitFor(() -> view(R.id.vod_bar).getVisibility() == View.VISIBLE);
        // These texts come from the server's info for Desert Run, each with its label prefix.
        assertEquals("Year: 2019", text(R.id.vod_year));
        assertEquals("Genre: Action", text(R.id.vod_genre));
        assertEquals("Actors: Ana Lima, Omar Haddad", text(R.id.vod_actors));
        assertEquals(View.GONE, view(R.id.epg_bar).getVisibility());

        // The next entry gets an id the catalog lacks. After its info request and a real pause for
        // the background thread, the info bar of the previous film must not stay visible.
        Session.movies.get(0).channels.get(1).number = 998;
        click(R.id.chn_list, 1);
        waitFor(() -> count("/android/vod?id=998") > 0);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(View.VISIBLE, view(R.id.vod_bar).getVisibility());
    }

    @Test
    public void transportPausesStopsMovesAndSeeks() throws Exception {
        start();
        playMovie(1, 0, "Family Trip");
        // The duration shown is the stream's length from the stub, 5 700 s, written as 1:35:00.
        assertEquals("1:35:00", text(R.id.tvVideoDuration));
        ImageView play = view(R.id.btnPlay);
        // Touching the play button pauses, and its icon turns to play; touching again resumes with
        // the pause icon.
        touch(play);
        waitFor(() -> a.mediaPlayer.getPlayerState() == Media.State.Paused);
        assertEquals(R.drawable.player_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        touch(play);
        waitFor(() -> a.mediaPlayer.isPlaying());
        assertEquals(R.drawable.player_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(Media.State.Paused, a.mediaPlayer.getPlayerState());
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(a.mediaPlayer.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(Media.State.Paused, a.mediaPlayer.getPlayerState());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(a.mediaPlayer.isPlaying());
        // STOP then PLAY: the stub has dropped to stopped, so play opens the stream again and the
        // same entry plays.
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(a.mediaPlayer.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        playing("Family Trip");

        // Comedy is the second movie category, an index that the live list lacks; the menu, browsed
        // to Action meanwhile, follows the playing category.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        click(R.id.cat_list, 0);
        key(KeyEvent.KEYCODE_BACK);
        // With the menu closed, UP moves to the following entry of the playing list, Family Trip
        // to Office Party, and DOWN goes back.
        key(KeyEvent.KEYCODE_DPAD_UP);
        playing("Office Party");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Office Party", row(view(R.id.chn_list), 1, android.R.id.text1));
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        playing("Family Trip");
        // The next and previous buttons step through the same list by touch.
        touch(view(R.id.btnNext));
        playing("Office Party");
        touch(view(R.id.btnPrev));
        playing("Family Trip");

        SeekBar bar = view(R.id.sbPlayerProgress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The drag is replayed through the bar's listener. Progress 50 seeks to half of 5 700 000
        // ms, which is 2 850 000 ms, shown as 47:30 once the next tick has run.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(50);
        drag.onStopTrackingTouch(bar);
        assertEquals(2850000, a.mediaPlayer.getTime());
        idleFor(500);
        assertEquals("47:30", text(R.id.tvVideoCurrent));
        // A fast-forward key down moves the shown time by 57 s, 1% of 5 700 s, from 47:30 to
        // 48:27. After the key up the player is at 2 850 000 + 57 000 = 2 907 000 ms.
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals("48:27", text(R.id.tvVideoCurrent));
        a.onKey(bar, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals(2907000, a.mediaPlayer.getTime());

        assertEquals(View.VISIBLE, a.controlsBar.getVisibility());
        // With no input, the controls hide by themselves within 7 s of clock and end GONE.
        idleFor(7000);
        assertEquals(View.GONE, a.controlsBar.getVisibility());
    }

    /**
     * A drag when toY differs from y (a down, then a move 20 ms later, with no up), otherwise a
     * tap (a down and an up). Both are sent to the activity, so its own touch handling sees them.
     */
    void gesture(float x, float y, float toY) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (toY != y)
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, toY, 0));
        else
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void touchSetsVolumeAndBrightnessAndTapsOpenMenuOrControls() throws Exception {
        start();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels, full = view(R.id.operation_full).getLayoutParams().width;
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        ImageView bg = view(R.id.operation_bg);
        // Dragging up the right side from 90% to 10% of the height sets music volume to its
        // maximum and shows the volume image, with the bar at full width.
        gesture(w * 0.9f, h * 0.9f, h * 0.1f);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, view(R.id.operation_volume_brightness).getVisibility());
        assertEquals(R.drawable.video_volumn_bg, shadowOf(bg.getDrawable()).getCreatedFromResId());
        assertEquals(full, view(R.id.operation_percent).getLayoutParams().width);

        // Dragging down the left side from 20% to 60% sets the window brightness to its floor of
        // 0.01 and the bar to 1% of full width.
        gesture(w * 0.1f, h * 0.2f, h * 0.6f);
        assertEquals(0.01f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(R.drawable.video_brightness_bg, shadowOf(bg.getDrawable()).getCreatedFromResId());
        assertEquals((int) (full * 0.01f), view(R.id.operation_percent).getLayoutParams().width);

        // After 500 ms a tap on the left hides the overlay and opens the menu; a tap on the right
        // closes the menu and shows the controls; one more tap hides them.
        idleFor(500);
        gesture(w * 0.1f, h * 0.3f, h * 0.3f);
        assertEquals(View.INVISIBLE, view(R.id.operation_volume_brightness).getVisibility());
        assertEquals(View.VISIBLE, a.popupWindow.getVisibility());
        idleFor(500);
        gesture(w * 0.9f, h * 0.3f, h * 0.3f);
        assertEquals(View.GONE, a.popupWindow.getVisibility());
        assertEquals(View.VISIBLE, a.controlsBar.getVisibility());
        idleFor(500);
        gesture(w * 0.9f, h * 0.3f, h * 0.3f);
        assertEquals(View.GONE, a.controlsBar.getVisibility());
    }

    @Test
    public void infoListsTheGroupsAndEraseReturnsToLogin() throws Exception {
        start();
        // Info is opened and left once before anything else is chosen; then live channel 1, World
        // Desk, is played from the menu.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        view(R.id.btnInfo).performClick();
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        click(R.id.chn_list, 1);
        playing("World Desk");

        view(R.id.btnInfo).performClick();
        ListView categories = view(R.id.cat_list), channels = view(R.id.chn_list);
        // Info lists four groups; the first holds the code and the expiry date from Session, and
        // group 1 shows the mac in its third row.
        assertEquals(4, categories.getCount());
        assertEquals("Active Code", row(channels, 0, android.R.id.text1));
        assertEquals("123456", row(channels, 0, android.R.id.text2));
        assertEquals("2027-06-30", row(channels, 1, android.R.id.text2));
        click(R.id.cat_list, 1);
        assertEquals("02:FC:00:00:00:01", row(channels, 2, android.R.id.text2));
        click(R.id.cat_list, 3);
        // In group 3, row 0 is preselected and clicking it keeps the activity. Row 1 erases the
        // saved code, storing an empty string rather than removing the key, and returns to
        // LoginActivity.
        assertEquals(0, channels.getCheckedItemPosition());
        click(R.id.chn_list, 0);
        assertFalse(a.isFinishing());
        click(R.id.chn_list, 1);
        assertEquals("", Session.prefs.getString("active_code", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void stoppingSavesThePlayingEntryAndTheNextStartResumesIt() throws Exception {
        start();
        playMovie(0, 1, "Night Chase");
        // Another category is browsed after Night Chase starts, so the saved values must follow
        // the playing entry: mode 1, category 0, entry 1, time 600 000 ms.
        click(R.id.cat_list, 1);
        a.mediaPlayer.setTime(600000);
        MediaPlayer player = a.mediaPlayer;
        // onPause and onStop must save the position, detach the video views and release the engine
        // that the activity keeps as libVlc.
        controller.pause().stop();
        assertEquals(1, Session.prefs.getInt("player_mode", -1));
        assertEquals(0, Session.prefs.getInt("player_cat", -1));
        assertEquals(1, Session.prefs.getInt("player_chn", -1));
        assertEquals(600000, Session.prefs.getLong("player_time", -1));
        assertFalse(player.getVLCVout().areViewsAttached());
        assertTrue(ReflectionHelpers.<LibVLC>getField(a, "libVlc").isReleased());

        // The same screen started again plays the entry that was playing, not the browsed one.
        controller.restart().resume();
        playing("Night Chase");
        assertTrue(a.mediaPlayer.getTime() >= 600000);

        // A new activity, with Session still filled, restores from the preferences: the movie
        // button checked, the movie categories listed, and play from at least the saved time.
        start();
        assertEquals("Night Chase", text(R.id.channel_name));
        assertTrue(((RadioButton) view(R.id.btnMovie)).isChecked());
        assertEquals(Session.movies.size(), ((ListView) view(R.id.cat_list)).getCount());
        assertTrue(a.mediaPlayer.getTime() >= 600000);
    }

    @Test
    public void backClosesTheMenuThenHidesTheControlsThenStops() throws Exception {
        start();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, a.popupWindow.getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, a.popupWindow.getVisibility());
        assertEquals(View.VISIBLE, a.controlsBar.getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        // A second BACK leaves the controls INVISIBLE, unlike the timeout in the transport test,
        // which leaves them GONE; a third stops playback.
        assertEquals(View.INVISIBLE, a.controlsBar.getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(a.mediaPlayer.isPlaying());
    }
}

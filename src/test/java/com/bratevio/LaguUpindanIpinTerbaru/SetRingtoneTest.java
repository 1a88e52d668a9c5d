/*
 * Robolectric tests that pick the ringtone, notification and alarm items from a track row's
 * context menu and check what follows: a system setting that points at a media store row holding
 * the asset's bytes, the permission dialogs and settings screen in between, or a refusal toast or
 * ERROR broadcast. Each test launches the screen through Host and collects the service's local
 * broadcasts in answers. rowItem and select drive the menu, and assertSet reads the result back
 * through the setting. Groups 1, 2 and 3 are paired with ringtone, notification and alarm
 * throughout, as the assertions show.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	/**
	 * Ends in a dot so each action is this prefix plus RINGTONE_SET or ERROR.
	 */
	private static final String SERVICE= "com.bratevio.LaguUpindanIpinTerbaru.SetRingtoneService.";
	private final Host host= new Host();
	/**
	 * Every broadcast the receiver got, in arrival order; assertSet checks only the last one, so
	 * tests that set several sounds check each one right after its selection.
	 */
	private final List<Intent> answers= new ArrayList<>();
	private Audio570534 screen;

	/**
	 * Launches the screen with storage mounted and collects the service's answers.
	 */
	private void launch() {
		// Mounted storage is the state every test starts from; refusesOrReportsTheError later
		// removes it to see the refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen= host.launch();
		IntentFilter filter= new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		// A filter with categories still matches intents that carry none, and adding DEFAULT also
		// lets broadcasts carrying CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered only after the launch, so answers holds replies to the test's own selections.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);
	}

	/** The item of a menu group in a row's menu, as the screen builds it; null when not offered. */
	private MenuItem rowItem(int row, int group) {
		// A fresh menu each call, so it reflects the current state; refusesOrReportsTheError
		// relies on this to see the ringtone item vanish after the phone type changes.
		ContextMenuBuilder menu= new ContextMenuBuilder(screen);
		// The screen's two-argument overload takes the row index directly.
		screen.onCreateContextMenu(menu, row);
		for(int i= 0; i < menu.size(); ++i)
			if(menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		// Null when the screen left that group out of this row's menu.
		return null;
	}

	private void select(MenuItem item) {
		screen.onContextItemSelected(item);
		// Pairs each selection with host.settle(), so the checks after it see what the selection
		// led to.
		host.settle();
	}

	/** The user's switch for "modify system settings". */
	private void canWrite(boolean allowed) {
		// Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED is used for
		// the switch turned off.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void clickOk() {
		// Fails with a ClassCastException if the latest dialog is not a support AlertDialog.
		AlertDialog dialog= (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	/**
	 * Follows the type's default to its media store row: the asset's audio, in the type's public
	 * folder, flagged as that kind of sound only; and the service answered RINGTONE_SET.
	 */
	private void assertSet(String setting, String directory, String flag) throws Exception {
		ContentResolver resolver= host.app.getContentResolver();
		// The setting holds the sound's content uri as text; if it was never set, getString gives
		// null and Uri.parse throws, which fails the test.
		Uri sound= Uri.parse(Settings.System.getString(resolver, setting));
		// Order matters: index 0 is the folder, and indexes 1 to 3 are the three flags the loop
		// below walks.
		String[] columns= {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		try(InputStream asset= host.app.getAssets().open("Audio570534/track_1.wav"); InputStream copy= resolver.openInputStream(sound); Cursor row= resolver.query(sound, columns, null, null, null)) {
			// The media store copy must match the asset byte for byte.
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
			assertTrue(row.moveToFirst());
			assertEquals(directory, row.getString(0));
			// Exactly one flag is 1. For flag IS_ALARM the loop expects 0 for IS_RINGTONE, 0 for
			// IS_NOTIFICATION and 1 for IS_ALARM.
			for(int i= 1; i < columns.length; ++i)
				assertEquals(columns[i].equals(flag) ? 1 : 0, row.getInt(i));
		}
		assertEquals(SERVICE + "RINGTONE_SET", answers.get(answers.size() - 1).getAction());
	}

	@Test
	public void setsEachSoundTypeWhenGranted() throws Exception {
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		launch();
		// Storage is granted and write settings is left as the shadow has it, so each selection
		// goes straight to the service.
		select(rowItem(0, 1));
		assertSet(Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
		select(rowItem(0, 2));
		assertSet(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
		select(rowItem(0, 3));
		assertSet(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
		// Three selections and three answers: no extra or ERROR broadcast was sent.
		assertEquals(3, answers.size());
	}

	/**
	 * The settings screen's result resumes the alarm at the storage request, whose grant sets it;
	 * the storage rationale's OK resumes the notification sound the same way.
	 */
	@Test
	public void resumesAfterEachPermissionStep() throws Exception {
		// Write settings off, so the alarm selection first shows an explanation dialog whose OK
		// opens the system settings screen.
		canWrite(false);
		launch();
		select(rowItem(0, 3));
		clickOk();
		ShadowActivity.IntentForResult settings= shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The screen must recognise request code 50 when the settings result comes back.
		assertEquals(50, settings.requestCode);
		// Turned on before the result is delivered, as the user would do in settings, so the
		// screen finds it allowed when it resumes.
		canWrite(true);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// After settings, the screen still lacks storage and asks for it; the grant completes the
		// alarm.
		grantStorage();
		assertSet(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);

		// Write settings stays allowed from the first half; only storage is taken away, with a
		// rationale due.
		shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		select(rowItem(0, 2));
		// OK on the storage rationale dialog leads to the permission request that grantStorage
		// answers.
		clickOk();
		grantStorage();
		assertSet(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
	}

	/**
	 * The system's permission screen answers the storage request with a grant.
	 */
	private void grantStorage() {
		ShadowActivity.IntentForResult request= shadowOf(screen).getNextStartedActivityForResult();
		// The permission request arrives as a started activity whose extra names the permissions
		// asked for.
		String[] asked= request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, asked);
		// The shadow is granted too, so a later permission check agrees with the result array.
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		Intent answer= new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
		// receiveResult finds the request by its intent, so the answer reaches the screen as the
		// result of its own permission request.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, answer);
		host.settle();
	}

	/**
	 * A live stream, a ringtone without telephony and missing storage are refused with a toast and
	 * start nothing; an asset that can't be read comes back as ERROR with its message.
	 */
	@Test
	public void refusesOrReportsTheError() throws Exception {
		String name= "Audio570534/playlist_1010466_702704_570534";
		// Row 0 is a stream on a local port and row 1 an asset that the app's assets do not
		// contain.
		Playlist playlist= new Playlist.PlaylistBuilder(name, name).addTracks(new String[] {"http://127.0.0.1:9/live", "missing.wav"}, new String[] {"Live", "Missing"}, new String[] {"", ""}, new String[] {"stream", "asset"}).build();
		// Written before launch so the screen starts on these two rows.
		new Playlist.PlaylistFile(playlist).write(host.app, "Audio570534_playlist.json");
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		launch();

		select(rowItem(0, 2));
		assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());

		// Taken while the phone type still allows it; afterwards the menu omits it, yet selecting
		// this item must still be refused.
		MenuItem ringtone= rowItem(1, 1);
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(rowItem(1, 1));
		select(ringtone);
		assertEquals("A ringtone can only be set on a phone.", ShadowToast.getTextOfLatestToast());

		// With storage removed the alarm is refused before anything is started, which the empty
		// answers confirms.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(rowItem(1, 3));
		assertEquals("No external storage is available to save the alarm sound.", ShadowToast.getTextOfLatestToast());
		assertTrue(answers.isEmpty());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is back, so the service runs and fails on the unreadable asset, naming it in the
		// ERROR message.
		select(rowItem(1, 3));
		assertEquals(SERVICE + "ERROR", answers.get(0).getAction());
		assertTrue(answers.get(0).getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.ERROR_MESSAGE").contains("missing.wav"));
		// The failed attempt leaves the alarm setting unset.
		assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
	}
}

/*
 * Walks the app from VideoOfficeIntro through each activity it starts. For the current screen it
 * prints the visible texts and the dialogs still showing. It then waits for the next started
 * intent, builds that activity and repeats. The walk stops when nothing new starts within the
 * timeout.
 */
package com.selvevo.VideoOffice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program under Robolectric as a host would: VideoOfficeIntro with the launch link of
 * -Dlink (if any), the permissions granted, and prints what each screen shows as the app hands on.
 * Not part of the test suite; run it with -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start() throws Exception
	{
		// An empty -Dlink means an ACTION_MAIN start with no data and a 2 s wait per screen; any
		// other value gives an ACTION_VIEW start with the parsed link and a 5 s wait.
		String strLink = System.getProperty("link", "");
		TestUtil.grantPermissions();
		Intent pIntent = new Intent(strLink.isEmpty() ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
		if (!strLink.isEmpty())
			pIntent.setData(Uri.parse(strLink));
		Activity pActivity = Robolectric.buildActivity(VideoOfficeIntro.class, pIntent).setup().get();
		while (true)
		{
			Print(pActivity);
			// A one-element array and the copy in pFrom let the lambda store and read values,
			// because a lambda can only capture effectively final locals.
			Intent[] arrNext = new Intent[1];
			Activity pFrom = pActivity;
			// waitUntil idles the main looper about 10 ms at a time until pFrom starts another
			// activity; false after the timeout ends the walk.
			if (!TestUtil.waitUntil(() -> (arrNext[0] = shadowOf(pFrom).getNextStartedActivity()) != null, strLink.isEmpty() ? 2000 : 5000))
				break;
			System.out.println("-> " + arrNext[0]);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> pClass = (Class<? extends Activity>) Class.forName(arrNext[0].getComponent().getClassName());
			pActivity = Robolectric.buildActivity(pClass, arrNext[0]).setup().get();
		}
		if (!strLink.isEmpty())
		{
			System.out.println("(5 s later)");
			// The walk ended because no activity started within 5 s, so this shows the last screen
			// as it stands after that wait.
			Print(pActivity);
		}
		if (Global.g_pVOMain != null)
			Global.g_pVOMain.PreFinish();
	}

	private static void Print(Activity pActivity)
	{
		System.out.println("== " + pActivity.getClass().getSimpleName() + (pActivity.isFinishing() ? " (finishing)" : ""));
		PrintTexts(pActivity.getWindow().getDecorView(), "   ");
		// Only dialogs that are still showing and have a window are printed; dismissed ones stay
		// out.
		for (Dialog pDialog : ShadowDialog.getShownDialogs())
			if (pDialog.isShowing() && pDialog.getWindow() != null)
			{
				System.out.println("   [dialog " + pDialog.getClass().getSimpleName() + "]");
				PrintTexts(pDialog.getWindow().getDecorView(), "      ");
			}
	}

	private static void PrintTexts(View pView, String strIndent)
	{
		// Returning here skips the view together with all its children, whether it is INVISIBLE or
		// GONE.
		if (pView.getVisibility() != View.VISIBLE)
			return;
		if (pView instanceof TextView && ((TextView) pView).getText().length() > 0)
			System.out.println(strIndent + (pView instanceof android.widget.Button ? "[" + ((TextView) pView).getText() + "]" : ((TextView) pView).getText()));
		if (pView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
				PrintTexts(((ViewGroup) pView).getChildAt(i), strIndent);
	}
}

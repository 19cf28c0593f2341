package com.selvevo.VideoOffice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.ConferenceServer;

/** Shared by the tests: the server stand-in on free loopback ports, launch links and the main screen. */
public class TestUtil
{
	public static ConferenceServer startServer() throws Exception
	{
		ConferenceServer pServer = new ConferenceServer(0, 0);
		pServer.start();
		return pServer;
	}

	public static String link(ConferenceServer pServer, String strUser, String strRoomNo)
	{
		return "com.selvevo.videooffice://start?mwAddress=127.0.0.1:" + pServer.getConfPort()
				+ "&userName=" + strUser + (strRoomNo == null ? "" : "&roomNo=" + strRoomNo);
	}

	public static void grantPermissions()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
	}

	/** Starts VideoOfficeMain as PermissionCheckActivity hands it on: the launch link (or none) as data. */
	public static ActivityController<VideoOfficeMain> launchMain(String strLink)
	{
		grantPermissions();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoOfficeMain.class);
		if (strLink != null)
			intent.setData(Uri.parse(strLink));
		return Robolectric.buildActivity(VideoOfficeMain.class, intent).setup();
	}

	/** Runs the main looper (its clock following the real one) until the condition holds; false on timeout. */
	public static boolean waitUntil(BooleanSupplier pCondition, long lTimeoutMs)
	{
		long lEnd = System.currentTimeMillis() + lTimeoutMs;
		while (System.currentTimeMillis() < lEnd)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (pCondition.getAsBoolean())
				return true;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return pCondition.getAsBoolean();
	}

	/** waitUntil with a 10 s timeout that fails the test. */
	public static void waitFor(BooleanSupplier pCondition)
	{
		assertTrue(waitUntil(pCondition, 10000));
	}
}

/*
 * Runs the main screen, which either lists saved channels or hosts a conference. The channel list
 * lives as JSON in the shared preferences, and picking an entry either opens the web login or
 * writes a launch link into the intent and goes through StartFromLink. StartClient replaces the
 * network manager and shows the conference area. StopClient tears down the running parts, and
 * PreFinish or a lost connection call it before finishing. ChangeView keeps the shared-view mode
 * in Global fields, and the file and screen-capture results route picked files to the board, the
 * file share or the media capture.
 */
package com.selvevo.VideoOffice;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevo.VideoOffice.Common.StorageInfo;
import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.DesktopShare.MyDesktopSharing;
import com.selvevo.VideoOffice.MediaEngine.AudioDeviceManager;
import com.selvevo.VideoOffice.MediaEngine.MediaCapture;
import com.selvevo.VideoOffice.MediaEngine.ScreenRecorder;
import com.selvevo.VideoOffice.Network.VONetManager;
import com.selvevo.VideoOffice.UI.Dialog.AuthoritySettingDialog;
import com.selvevo.VideoOffice.UI.Dialog.ChannelLoginDialog;
import com.selvevo.VideoOffice.UI.Dialog.ChannelRegisterDialog;
import com.selvevo.VideoOffice.UI.Dialog.ChannelRegisterSiteDialog;
import com.selvevo.VideoOffice.UI.Dialog.DebugDialog;
import com.selvevo.VideoOffice.UI.Dialog.NetworkStatusDialog;
import com.selvevo.VideoOffice.UI.Dialog.PasswordInputDialog;
import com.selvevo.VideoOffice.UI.Dialog.QuitDialog;
import com.selvevo.VideoOffice.UI.Dialog.SipCallDialog;
import com.selvevo.VideoOffice.UI.Dialog.UserInfoDialog;
import com.selvevo.VideoOffice.UI.ChannelInfo;
import com.selvevo.VideoOffice.UI.VideoConfMain;
import com.selvevo.VideoOffice_3_6.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The main screen and the start of the program. With a launch link it parses the parameters and
 * starts the client; without one it shows the registered channels.
 */
public class VideoOfficeMain extends VideoOfficeActivity
{
	/**
	 * While true, onBackPressed, and so the quit button, does nothing.
	 */
	public boolean m_bOpenQuitDialog = false;
	/**
	 * Set by ChangeView with its original case; OnFileSelected checks it against DOCMIN and
	 * DOCMAX.
	 */
	public String m_strWBState = "";
	public SurfaceView m_CameraSurfaceView = null;

	private ViewGroup m_MainLayout = null;
	private View m_HomeLayout = null;
	private ViewGroup m_ConfLayout = null;
	private ViewGroup m_ConfAreaLayout = null;
	private ListView m_ChannelListView = null;
	private Button m_AuthorityButton = null;
	private Button m_SipCallButton = null;

	/**
	 * Mirrors the "ChannelList" preference; list positions index straight into it.
	 */
	private ArrayList<ChannelItem> m_ArrChannel = new ArrayList<ChannelItem>();
	private ChannelListAdapter m_ChannelAdapter = null;
	private ChannelRegisterDialog m_ChannelRegisterDialog = null;
	private ChannelRegisterSiteDialog m_ChannelRegisterSiteDialog = null;
	private ChannelLoginDialog m_ChannelLoginDialog = null;

	/**
	 * what 0: connect to g_pStartupParam.mwAddress and log in. what 1: join the 1:1 room of the
	 * last lobby chat ("P" + the requester's text socket handle).
	 */
	public Handler m_hStartClient = new Handler(new Handler.Callback()
	{
		// Built without a looper, this handler and the two below use the looper of the thread that
		// constructs the activity.
		@Override
		public boolean handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				StartClient();
			}
			else if (msg.what == 1)
			{
				// Without a manager or a recorded requester, what 1 does nothing.
				if (Global.g_pVOManager != null && Global.g_strLastReqTextSockH != null)
				{
					// For example a requester handle "12" joins room "P12", with an empty second
					// argument.
					String strRoomNo = "P" + Global.g_strLastReqTextSockH;
					VOALogger.info("VideoOfficeMain", "m_hStartClient", "join 1:1 room " + strRoomNo);
					Global.g_pVOManager.Send_CJOIN(strRoomNo, "");
				}
			}
			return true;
		}
	});

	/**
	 * Shows what the current right allows: the authority settings only for the captain, the SIP
	 * call only with that right.
	 */
	public Handler m_hChangeMyRight = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// The button checks guard against a layout that lacks them; onCreate sends the first
			// message only after the lookups.
			if (m_AuthorityButton != null)
				m_AuthorityButton.setVisibility(Global.g_bIsCaptain ? View.VISIBLE : View.GONE);

			if (m_SipCallButton != null)
			{
				// All three must hold: the startup SIP flag, a known authority, and its
				// bCallPolycom right.
				boolean bSipCall = StartupParam.m_bUseSIPCall && Global.g_MyAuthority != null && Global.g_MyAuthority.bCallPolycom;
				m_SipCallButton.setVisibility(bSipCall ? View.VISIBLE : View.GONE);
			}

			// A user who stops being captain loses an authority dialog left open.
			if (!Global.g_bIsCaptain && Global.g_pAuthoritySettingDialog != null && Global.g_pAuthoritySettingDialog.IsOpen())
				Global.g_pAuthoritySettingDialog.CloseDialog();
			return true;
		}
	});

	/**
	 * Offers a restart with the launch link after the server connection is lost, and closes this
	 * screen.
	 */
	public Handler m_hShowNetworkCrashRestartDialog = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			VOALogger.error("VideoOfficeMain", "m_hShowNetworkCrashRestartDialog", "connection lost");

			// The prompt is started first, while the intent still holds the launch link that
			// StartRestartPrompt copies.
			StartRestartPrompt(NetworkDisconnectRestartPromtDialog.class);

			// The close is marked as wanted before the client parts are stopped.
			Global.g_bWantClose = true;
			StopClient();
			finish();
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// super.onCreate has by now set the preferences and SDK version that Global.Init reads.
		Global.Init();
		Global.g_pVOMain = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		m_MainLayout = (ViewGroup)findViewById(R.id.layout_main);
		m_HomeLayout = findViewById(R.id.layout_home);
		m_ConfLayout = (ViewGroup)findViewById(R.id.layout_conference);
		m_ConfAreaLayout = (ViewGroup)findViewById(R.id.layout_conf_area);
		m_CameraSurfaceView = (SurfaceView)findViewById(R.id.camera_surface_view);
		m_ChannelListView = (ListView)findViewById(R.id.list_channel);
		m_AuthorityButton = (Button)findViewById(R.id.btn_authority);
		m_SipCallButton = (Button)findViewById(R.id.btn_sip_call);

		// The startup parameters must exist before StartFromLink parses into them.
		Global.g_pStartupParam = new StartupParam();
		Global.g_pProgressManager = new ProgressDialogManager(this, android.R.style.Theme_Holo);

		Global.g_pAudioDeviceManager = new AudioDeviceManager(this);
		setVolumeControlStream(Global.g_nOutputStreamType);

		// Each of these dialogs is built over the main layout and reached later through Global.
		Global.g_pNetworkStatusDialog = new NetworkStatusDialog(m_MainLayout);
		Global.g_pDebugDialog = new DebugDialog(m_MainLayout);
		Global.g_pUserInfoDialog = new UserInfoDialog(m_MainLayout);
		Global.g_pAuthoritySettingDialog = new AuthoritySettingDialog(m_MainLayout);
		Global.g_pQuitDialog = new QuitDialog(m_MainLayout);
		Global.g_pPasswordInputDialog = new PasswordInputDialog(m_MainLayout);

		Global.g_pScreenRecorder = new ScreenRecorder();
		Global.g_pMyDesktopSharing = new MyDesktopSharing();

		SetButtonListeners();
		// ChangeLocale just below loads its string table through this handler, so it must exist
		// first.
		Global.g_pResourceHandler = new ResourceHandler(getApplicationContext());
		ChangeLocale(true);
		m_hChangeMyRight.sendEmptyMessage(0);

		// A launch link goes straight to the client, and without one the channel list is shown.
		Uri pUri = getIntent().getData();
		if (pUri != null)
		{
			VOALogger.info("VideoOfficeMain", "onCreate", "launch link " + pUri);
			StartFromLink(true);
		}
		else
		{
			ShowHome();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Global.g_bAppPaused = false;
		Global.g_bOpenOtherActivity = false;
	}

	@Override
	protected void onPause()
	{
		Global.g_bAppPaused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// StopClient runs on every destroy, but the shared references are cleared only while
		// Global still points at this screen.
		StopClient();
		if (Global.g_pVOMain == this)
		{
			// The lobby and the web login hold this screen's context: the next screen makes its own.
			if (Global.g_pVideoOfficeLobby != null)
				Global.g_pVideoOfficeLobby.CloseDialog();
			if (Global.g_pVideoOfficeWebLogin != null)
				Global.g_pVideoOfficeWebLogin.CloseDialog();
			Global.g_pVideoOfficeLobby = null;
			Global.g_pVideoOfficeWebLogin = null;
			// The conference area is this screen's too.
			Global.g_pVideoMain = null;
			Global.g_pVOMain = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume keys are always consumed, even without an audio manager, so the system volume
		// panel never handles them here.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if (Global.g_pAudioDeviceManager != null)
				Global.g_pAudioDeviceManager.onKeyVolume(keyCode, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The captain with others in the room chooses how to leave; everyone else leaves at once.
	 */
	@Override
	public void onBackPressed()
	{
		if (m_bOpenQuitDialog)
			return;

		// Captain hand-over is offered only when more than one channel is in the room and the
		// conference area exists.
		if (Global.g_bIsCaptain && Global.g_nCurrChannelNum > 1 && Global.g_pVideoMain != null)
		{
			// The captain can be handed to the others only.
			ArrayList<ChannelInfo> arrOthers = Global.g_pVideoMain.GetChannelInfoArrayList();
			// The own entry is found by the user's socket handle and removed, so the quit dialog
			// never offers the user to themself.
			arrOthers.remove(Global.g_pVideoMain.GetChannel(Global.g_nMySocketH));
			Global.g_pQuitDialog.OpenDialog(arrOthers);
		}
		else
		{
			PreFinish();
		}
	}

	/**
	 * Parses the intent's launch link and starts the client, or tells what is wrong in a notice
	 * that closes the screen when bFinish.
	 */
	private void StartFromLink(boolean bFinish)
	{
		// A failed parse shows the parameter error appended to the title text.
		if (!Global.g_pStartupParam.Parse(true))
			showNotice(R.string.MLMSG_ERROR, Utility.getString(R.string.err_msg_invalid_web_parameters_title) + Global.g_pStartupParam.getParamsError(), bFinish);
		else if (Global.g_strAPKVersion == null || Global.g_pStartupParam.apkVersion == null
				|| Utility.compareVersions(Global.g_strAPKVersion, Global.g_pStartupParam.apkVersion) >= 0)
			m_hStartClient.sendEmptyMessage(0);
		else
			showNotice(R.string.MLMSG_ERROR, Utility.getString(R.string.err_msg_not_match_version), bFinish);
	}

	//=========================================================================================
	// Home: the channel list

	private void ShowHome()
	{
		// Home and conference share the screen, and only one is visible at a time.
		m_ConfLayout.setVisibility(View.GONE);
		m_HomeLayout.setVisibility(View.VISIBLE);

		LoadChannelList();
		// A new adapter is built on each call over the same list, which LoadChannelList has just
		// refilled.
		m_ChannelAdapter = new ChannelListAdapter();
		m_ChannelListView.setAdapter(m_ChannelAdapter);
		m_ChannelListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				OnChannelSelected(m_ArrChannel.get(position));
			}
		});
	}

	/**
	 * A site opens the web login on its URL; a direct address starts the client on it.
	 */
	private void OnChannelSelected(ChannelItem pItem)
	{
		VOALogger.info("VideoOfficeMain", "OnChannelSelected", pItem.m_strChannelName + " " + pItem.m_strChannelURL);
		// A direct entry is turned into a launch link with the entry's URL as mwAddress and the
		// device model as userName, so it follows the same path as an external link.
		if (pItem.m_bDirectConnect)
		{
			Uri pUri = new Uri.Builder().scheme("com.selvevo.videooffice").authority("start")
					.appendQueryParameter("mwAddress", pItem.m_strChannelURL)
					.appendQueryParameter("userName", Build.MODEL)
					.build();
			// Written into the intent so the parse and a later restart prompt both see it; bFinish
			// false keeps the screen open when the link fails.
			getIntent().setData(pUri);
			StartFromLink(false);
		}
		else
		{
			String strURL = pItem.m_strChannelURL;
			// webParam is appended as is, with no separator added.
			if (pItem.m_strWebParam != null)
				strURL += pItem.m_strWebParam;

			// The web login is made once and reused; StartClient and onDestroy drop it.
			if (Global.g_pVideoOfficeWebLogin == null)
				Global.g_pVideoOfficeWebLogin = new VideoOfficeWebLogin(m_MainLayout);
			Global.g_pVideoOfficeWebLogin.OpenDialog(pItem.m_strChannelName, strURL);
		}
	}

	private void LoadChannelList()
	{
		m_ArrChannel.clear();
		try
		{
			// A missing preference reads as "[]", which gives an empty list.
			JSONArray pArray = new JSONArray(Global.g_Preferences.getString("ChannelList", "[]"));
			for (int i = 0; i < pArray.length(); i++)
			{
				JSONObject pObject = pArray.getJSONObject(i);
				// "direct", "name" and "url" are required: a missing one throws, the catch below
				// ends the loop, and only the entries read before it stay.
				m_ArrChannel.add(new ChannelItem(pObject.getBoolean("direct"), pObject.getString("name"), pObject.getString("url"),
						pObject.optString("webParam", ""), pObject.optString("iconURL", null), R.drawable.icon_chrome));
			}
		}
		catch (Exception e)
		{
			VOALogger.error("VideoOfficeMain", "LoadChannelList", e.toString());
		}
	}

	private void SaveChannelList()
	{
		try
		{
			JSONArray pArray = new JSONArray();
			for (ChannelItem pItem : m_ArrChannel)
			{
				JSONObject pObject = new JSONObject();
				pObject.put("direct", pItem.m_bDirectConnect);
				pObject.put("name", pItem.m_strChannelName);
				pObject.put("url", pItem.m_strChannelURL);
				pObject.put("webParam", pItem.m_strWebParam);
				// iconURL is written only when set, matching the optString default of null on
				// load.
				if (pItem.m_strIconURL != null)
					pObject.put("iconURL", pItem.m_strIconURL);
				pArray.put(pObject);
			}
			// apply writes in the background and the whole list is replaced each time.
			Global.g_Preferences.edit().putString("ChannelList", pArray.toString()).apply();
		}
		catch (Exception e)
		{
			VOALogger.error("VideoOfficeMain", "SaveChannelList", e.toString());
		}
	}

	private void AddChannel(ChannelItem pItem)
	{
		m_ArrChannel.add(pItem);
		SaveChannelList();
		// The adapter exists only once the home view has been shown.
		if (m_ChannelAdapter != null)
			m_ChannelAdapter.notifyDataSetChanged();
	}

	private class ChannelListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_ArrChannel.size();
		}

		@Override
		public Object getItem(int position)
		{
			return m_ArrChannel.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View pView = convertView;
			// Recycled rows are reused, so both texts are set on every call.
			if (pView == null)
				pView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);

			ChannelItem pItem = m_ArrChannel.get(position);
			((TextView)pView.findViewById(android.R.id.text1)).setText(pItem.m_strChannelName);
			((TextView)pView.findViewById(android.R.id.text2)).setText(pItem.m_strChannelURL);
			return pView;
		}
	}

	private void SetButtonListeners()
	{
		View.OnClickListener pListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OnButtonClicked(v.getId());
			}
		};

		// Each id must exist in the layout, or findViewById returns null and setting the listener
		// throws.
		int[] arrButtons = { R.id.btn_register_address, R.id.btn_register_site, R.id.btn_login, R.id.btn_authority,
				R.id.btn_userinfo, R.id.btn_sip_call, R.id.btn_network_status, R.id.btn_debug, R.id.btn_quit };
		for (int nID : arrButtons)
			findViewById(nID).setOnClickListener(pListener);
	}

	private void OnButtonClicked(int nID)
	{
		if (nID == R.id.btn_register_address)
		{
			if (m_ChannelRegisterDialog == null)
				m_ChannelRegisterDialog = new ChannelRegisterDialog(m_MainLayout);
			m_ChannelRegisterDialog.OpenDialog(new ChannelRegisterDialog.OnResultListener()
			{
				@Override
				public void onOK(String szAddress)
				{
					// Without http(s):// the address is a server's "host:port".
					boolean bDirect = !szAddress.contains("http://") && !szAddress.contains("https://");
					AddChannel(new ChannelItem(bDirect, szAddress, szAddress, "", null, R.drawable.icon_chrome));
				}

				@Override
				public void onCancel()
				{
				}
			});
		}
		else if (nID == R.id.btn_register_site)
		{
			if (m_ChannelRegisterSiteDialog == null)
				m_ChannelRegisterSiteDialog = new ChannelRegisterSiteDialog(m_MainLayout);
			m_ChannelRegisterSiteDialog.OpenDialog(new ChannelRegisterSiteDialog.OnSiteResultListener()
			{
				@Override
				public void onOK(String szName, String szAddress)
				{
					String strURL = szAddress;
					if (!strURL.contains("://"))
						strURL = "http://" + strURL;
					AddChannel(new ChannelItem(false, szName, strURL, "", null, R.drawable.icon_chrome));
				}

				@Override
				public void onCancel()
				{
				}
			});
		}
		else if (nID == R.id.btn_login)
		{
			if (m_ChannelLoginDialog == null)
				m_ChannelLoginDialog = new ChannelLoginDialog(m_MainLayout);
			m_ChannelLoginDialog.OpenDialog(new ChannelLoginDialog.OnResultListener()
			{
				@Override
				public void onOK(String filePath, String fileName)
				{
				}

				@Override
				public void onCancel()
				{
				}
			});
		}
		else if (nID == R.id.btn_authority)
		{
			Global.g_pAuthoritySettingDialog.OpenDialog();
		}
		else if (nID == R.id.btn_userinfo)
		{
			Global.g_pUserInfoDialog.OpenDialog();
		}
		else if (nID == R.id.btn_sip_call)
		{
			// The SIP call dialog exists only after a StartClient.
			if (Global.g_pSipCallDialog != null)
				Global.g_pSipCallDialog.OpenDialog();
		}
		else if (nID == R.id.btn_network_status)
		{
			// The same button opens and closes the network status.
			if (Global.g_pNetworkStatusDialog.IsOpen())
				Global.g_pNetworkStatusDialog.CloseDialog();
			else
				Global.g_pNetworkStatusDialog.OpenDialog();
		}
		else if (nID == R.id.btn_debug)
		{
			Global.g_pDebugDialog.OpenDialog();
		}
		else if (nID == R.id.btn_quit)
		{
			// Quit follows the back-key rules, including the captain hand-over.
			onBackPressed();
		}
	}

	//=========================================================================================
	// Client

	private void StartClient()
	{
		VOALogger.info("VideoOfficeMain", "StartClient", "connect " + Global.g_pStartupParam.mwAddress);

		// A new start clears any close mark left by an earlier session.
		Global.g_bWantClose = false;
		m_HomeLayout.setVisibility(View.GONE);
		m_ConfLayout.setVisibility(View.VISIBLE);
		if (Global.g_pVideoOfficeWebLogin != null)
		{
			Global.g_pVideoOfficeWebLogin.CloseDialog();
			Global.g_pVideoOfficeWebLogin = null;
		}

		// The conference area is kept across starts, and only onDestroy drops it.
		if (Global.g_pVideoMain == null)
			Global.g_pVideoMain = new VideoConfMain(m_ConfAreaLayout);
		// The SIP call dialog takes its device list link from the parameters of this start.
		if (Global.g_pSipCallDialog != null)
			Global.g_pSipCallDialog.CloseDialog();
		Global.g_pSipCallDialog = new SipCallDialog(m_MainLayout);

		// An earlier manager is stopped before it is replaced, so only one runs.
		if (Global.g_pVOManager != null)
			Global.g_pVOManager.Stop();
		Global.g_pVOManager = new VONetManager();

		// The wait dialog goes up before Start, with the socket timeout as its limit.
		Global.g_pProgressManager.showWaitDialog(R.string.main_msg_connecting, Define.DEFAULT_SOCKET_TIMEOUT, false);
		Global.g_pVOManager.Start();
	}

	/**
	 * Stops what the client started. The objects the screen itself made stay.
	 */
	private void StopClient()
	{
		// Each part is stopped only when present and is then nulled, so a second call, as from
		// onDestroy after PreFinish, does nothing more; the network manager goes last.
		if (Global.g_pScreenRecorder != null && Global.g_pScreenRecorder.IsRecording())
			Global.g_pScreenRecorder.Stop();
		if (Global.g_pMyDesktopSharing != null && Global.g_pMyDesktopSharing.IsRunning())
			Global.g_pMyDesktopSharing.StopDesktopShare();

		if (Global.g_pSocketFSThread != null)
		{
			Global.g_pSocketFSThread.Stop();
			Global.g_pSocketFSThread = null;
		}
		if (Global.g_pMediaNetManager != null)
		{
			Global.g_pMediaNetManager.Stop();
			Global.g_pMediaNetManager = null;
		}
		if (Global.g_pCameraCapture != null)
		{
			Global.g_pCameraCapture.Close();
			Global.g_pCameraCapture = null;
		}
		if (Global.g_pMediaCapture != null)
		{
			Global.g_pMediaCapture.Stop();
			Global.g_pMediaCapture = null;
		}
		if (Global.g_pVOManager != null)
		{
			Global.g_pVOManager.Stop();
			Global.g_pVOManager = null;
		}
		if (Global.g_pProgressManager != null)
			Global.g_pProgressManager.hideWaitDialog(true);
	}

	public void PreFinish()
	{
		// Plain leave: type "0" and no reason.
		PreFinish("0", "");
	}

	/**
	 * Leaves the conference: COA tells the server how (0 plain, 1 hand the captain to the text
	 * socket handle strReason, 2 close the room), then everything stops and the screen closes.
	 */
	public void PreFinish(String strType, String strReason)
	{
		VOALogger.info("VideoOfficeMain", "PreFinish", "type " + strType + " reason " + strReason);
		Global.g_bWantClose = true;

		// COA must go out before StopClient, which stops the manager and drops it.
		if (Global.g_bQuitSendCOA && Global.g_pVOManager != null)
			Global.g_pVOManager.Send_COA(strType, strReason);

		if (Global.g_pQuitDialog != null && Global.g_pQuitDialog.IsOpen())
			Global.g_pQuitDialog.CloseDialog();
		if (Global.g_pNetworkStatusDialog != null && Global.g_pNetworkStatusDialog.IsOpen())
			Global.g_pNetworkStatusDialog.CloseDialog();

		StopClient();
		finish();
	}

	/**
	 * Switches the shared view (state from CWS/SWS: VIDEO, DOCMIN, DOCMAX, WEB..., MEDIA...) and
	 * the video modes. bSend also tells the others through CWS.
	 */
	public void ChangeView(String strWBState, String strVideoModeM, String strVideoMode, boolean bSend)
	{
		VOALogger.info("VideoOfficeMain", "ChangeView", strWBState + " " + strVideoModeM + " " + strVideoMode);

		// Matching ignores case, so "docmax" counts as the whiteboard; a null state becomes "" and
		// so selects video.
		String strState = (strWBState != null) ? strWBState.toUpperCase(Locale.US) : "";
		byte nViewMode;
		if (strState.startsWith("DOC"))
			nViewMode = Define.VIEW_MODE_WHITEBOARD;
		else if (strState.startsWith("WEB"))
			nViewMode = Define.VIEW_MODE_WEBSHARE;
		else if (strState.startsWith("MEDIA"))
			nViewMode = Define.VIEW_MODE_MEDIAPLAYER;
		else
			nViewMode = Define.VIEW_MODE_VIDEO;

		m_strWBState = (strWBState != null) ? strWBState : "";

		// The previous mode is kept and the change flag set only when the mode differs: DOCMIN to
		// DOCMAX stays whiteboard, so g_bModeChange is false.
		Global.g_nOrgViewMode = Global.g_nViewMode;
		Global.g_bModeChange = (Global.g_nViewMode != nViewMode);
		Global.g_nViewMode = nViewMode;
		Global.g_strViewMode = m_strWBState;

		// A null or empty video mode keeps the one set before.
		if (strVideoModeM != null && !strVideoModeM.isEmpty())
			Global.g_strVideoModeM = strVideoModeM;
		if (strVideoMode != null && !strVideoMode.isEmpty())
		{
			Global.g_strVideoMode = strVideoMode;
			Global.g_strVideoModeOrg = strVideoMode;
			// Case-insensitive: "mhd_p1" sets both the HD and the PIP flag, while "MHD" alone sets
			// only HD.
			Global.g_bVideoHDMode = strVideoMode.toUpperCase(Locale.US).startsWith("MHD");
			Global.g_bVideoPIPMode = strVideoMode.toUpperCase(Locale.US).endsWith("P1");
		}

		if (bSend && Global.g_pVOManager != null)
			Global.g_pVOManager.Send_CWS(m_strWBState, Global.g_strVideoModeM);

		// Only the video view refreshes the tiles.
		if (nViewMode == Define.VIEW_MODE_VIDEO && Global.g_pVideoMain != null)
			Global.g_pVideoMain.m_hUpdateAllChannelView.sendEmptyMessage(0);
	}

	//=========================================================================================
	// Language

	/**
	 * Applies StartupParam.m_strLanguage/m_strCountry to the app's configuration, loads the
	 * string table of that display language and re-applies the screen's texts. bInit is true for
	 * the screen's own start.
	 */
	@SuppressWarnings("deprecation")
	public void ChangeLocale(boolean bInit)
	{
		// With no language set the default is "ko", and a null country counts as empty.
		String strLanguage = (StartupParam.m_strLanguage != null && !StartupParam.m_strLanguage.isEmpty()) ? StartupParam.m_strLanguage : "ko";
		String strCountry = (StartupParam.m_strCountry != null) ? StartupParam.m_strCountry : "";

		Locale pLocale = strCountry.isEmpty() ? new Locale(strLanguage) : new Locale(strLanguage, strCountry);
		// This changes the process-wide default locale as well as the app resources.
		Locale.setDefault(pLocale);
		Configuration pConfig = new Configuration(getResources().getConfiguration());
		pConfig.setLocale(pLocale);
		getResources().updateConfiguration(pConfig, getResources().getDisplayMetrics());

		// Only zh with TW becomes "zhTW"; any other country is dropped, so "en" with "US" gives
		// "en".
		Global.g_strDispLanguage = (strLanguage.equals("zh") && strCountry.equals("TW")) ? "zhTW" : strLanguage;

		Global.g_pResourceHandler.LoadStringTable(Global.g_strDispLanguage);

		VOALogger.info("VideoOfficeMain", "ChangeLocale", (bInit ? "start, " : "") + "display language " + Global.g_strDispLanguage);
		// The texts are applied after the string table loads so they use the new language.
		ApplyTexts();
	}

	private void ApplyTexts()
	{
		Utility.TextView_SetText(m_MainLayout, R.id.text_home_title, R.string.main_home_title);
		Utility.Button_SetText(m_MainLayout, R.id.btn_register_address, R.string.main_btn_register_address);
		Utility.Button_SetText(m_MainLayout, R.id.btn_register_site, R.string.main_btn_register_site);
		Utility.Button_SetText(m_MainLayout, R.id.btn_login, R.string.main_btn_login);
		Utility.Button_SetText(m_MainLayout, R.id.btn_authority, R.string.main_btn_authority);
		Utility.Button_SetText(m_MainLayout, R.id.btn_userinfo, R.string.main_btn_userinfo);
		Utility.Button_SetText(m_MainLayout, R.id.btn_sip_call, R.string.main_btn_sip_call);
		Utility.Button_SetText(m_MainLayout, R.id.btn_network_status, R.string.main_btn_network_status);
		Utility.Button_SetText(m_MainLayout, R.id.btn_debug, R.string.main_btn_debug);
		Utility.Button_SetText(m_MainLayout, R.id.btn_quit, R.string.main_btn_quit);
	}

	//=========================================================================================
	// Pickers, screen capture

	/**
	 * Scales the image to Define.DOCSERVERPAGE_WIDTH wide into the temp directory under
	 * strFileName. True on success.
	 */
	public boolean doImageResizeProcess(File pImageFile, String strFileName)
	{
		try
		{
			Bitmap pSource = BitmapFactory.decodeFile(pImageFile.getAbsolutePath());
			// decodeFile returns null for an unreadable or non-image file.
			if (pSource == null || pSource.getWidth() <= 0)
			{
				VOALogger.error("VideoOfficeMain", "doImageResizeProcess", "cannot decode " + pImageFile);
				return false;
			}

			int nWidth = (int)Define.DOCSERVERPAGE_WIDTH;
			// The height keeps the aspect ratio, rounded and at least 1: a 2000×1500 source scaled
			// to half its width gets 750.
			int nHeight = Math.max(1, (int)Math.round((double)pSource.getHeight() * nWidth / pSource.getWidth()));
			Bitmap pScaled = Bitmap.createScaledBitmap(pSource, nWidth, nHeight, true);

			// A ".png" name keeps PNG and any other name is written as JPEG at quality 90, a value
			// PNG ignores.
			boolean bPNG = strFileName.toLowerCase(Locale.US).endsWith(".png");
			File pOutFile = new File(StorageInfo.GetTempDirectory(true), strFileName);
			boolean bResult;
			// The stream is closed before the bitmaps are recycled.
			try (FileOutputStream pOut = new FileOutputStream(pOutFile))
			{
				bResult = pScaled.compress(bPNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, pOut);
			}
			// createScaledBitmap can return the source itself when the size already matches, so it
			// is recycled only once.
			if (pScaled != pSource)
				pScaled.recycle();
			pSource.recycle();
			return bResult;
		}
		catch (Exception e)
		{
			VOALogger.error("VideoOfficeMain", "doImageResizeProcess", e.toString());
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result means the other activity has returned.
		Global.g_bOpenOtherActivity = false;

		if (requestCode == REQ_CODE_PICK_FILE || requestCode == REQ_CODE_PICK_FILE_VIDEO)
		{
			if (resultCode != RESULT_OK || data == null || data.getData() == null)
				return;

			// The result URI's path is used directly as a file path, and the name is its last
			// segment.
			File pFile = new File(data.getData().getPath());
			String strPath = pFile.getAbsolutePath();
			String strName = pFile.getName();
			VOALogger.info("VideoOfficeMain", "onActivityResult", "picked " + strPath);

			// The folder is remembered in memory and under "LastSelectedFilePath".
			Global.g_strLastFilePath = pFile.getParent();
			Global.g_Preferences.edit().putString("LastSelectedFilePath", Global.g_strLastFilePath).apply();

			if (requestCode == REQ_CODE_PICK_FILE)
				OnFileSelected(pFile, strPath, strName);
			else
				OnVideoFileSelected(strPath);
		}
		else
		{
			// Other request codes go to the screen recorder or the desktop share together with the
			// result code and data.
			if (Global.g_pScreenRecorder != null && requestCode == ScreenRecorder.REQ_CODE_SCREEN_RECORD)
				Global.g_pScreenRecorder.Start(this, resultCode, data);
			else if (Global.g_pMyDesktopSharing != null && requestCode == MyDesktopSharing.REQ_CODE_DESKTOP_SHARE)
				Global.g_pMyDesktopSharing.StartDesktopShare(this, resultCode, data);
		}
	}

	/**
	 * An image while the board is shown becomes a slide; every other file is shared.
	 */
	private void OnFileSelected(File pFile, String strPath, String strName)
	{
		String strType = Utility.getMimeType(strPath);
		// Images count as slides only while the board shows DOCMIN or DOCMAX, case ignored; a null
		// MIME type falls through to the file share.
		boolean bDocView = m_strWBState.equalsIgnoreCase("DOCMIN") || m_strWBState.equalsIgnoreCase("DOCMAX");
		if (bDocView && strType != null && strType.startsWith("image/"))
		{
			if (doImageResizeProcess(pFile, strName))
			{
				// The slide is looked up under GetTempDirectory(false) and inserted only if the
				// file exists there and the whiteboard thread runs; otherwise nothing happens.
				File pSlideFile = new File(StorageInfo.GetTempDirectory(false), strName);
				if (pSlideFile.exists() && Global.g_pSocketWBThread != null)
					Global.g_pSocketWBThread.InsertSlide(pSlideFile);
			}
		}
		else if (Global.g_pSocketFSThread != null)
		{
			// Without a file share thread the file is dropped silently.
			Global.g_pSocketFSThread.OnUploadFileSelected(strPath, strName);
		}
	}

	/**
	 * An mp4 file becomes the video source in place of the camera.
	 */
	private void OnVideoFileSelected(String strPath)
	{
		// The flag is set and a MediaCapture is made even when no camera capture exists to take
		// the path.
		Global.g_bMediaCapture = true;
		if (Global.g_pMediaCapture == null)
			Global.g_pMediaCapture = new MediaCapture();
		if (Global.g_pCameraCapture != null)
			Global.g_pCameraCapture.SetMediaCapture(strPath);
		if (Global.g_pAudioInput != null)
		{
			Global.g_pAudioInput.SetMediaCapture(true);
			// Audio input switches to the file as well, with SetUseVRB turned off.
			Global.g_pAudioInput.SetUseVRB(false);
		}
	}
}

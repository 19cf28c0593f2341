/*
 * Builds the lobby as a full-screen, non-cancelable Dialog with two lists backed by m_ArrRooms and
 * m_ArrUsers; SetRooms and SetUsers replace that data and tell the adapters to redraw. Taps go
 * through OnRoomSelected, OnUserSelected and OnCreateMeeting to Global.g_pVOManager's Send_CJOIN,
 * Send_CPCR and Send_CCREATE. OpenDialog returns early while a dialog exists and CloseDialog
 * clears it, so each open must be paired with a close. m_hRestartClient closes the lobby before
 * asking the main object to start the client again. Volume keys go to the audio device manager,
 * and Back ends the program.
 */
package com.selvevo.VideoOffice.Lobby;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.StartupParam;
import com.selvevo.VideoOffice.UI.ChannelInfo;
import com.selvevo.VideoOffice.UI.Dialog.LobbyChatRequestDialog;
import com.selvevo.VideoOffice.UI.Dialog.MeetingCreateDialog;
import com.selvevo.VideoOffice.UI.Dialog.PasswordInputDialog;
import com.selvevo.VideoOffice.UI.Dialog.UserInfoListAdapter;
import com.selvevo.VideoOffice_3_6.R;

import java.util.ArrayList;

/**
 * Full-screen lobby shown while the server has us in the lobby: the rooms (a tap joins; a locked
 * room asks for its password first), the people in the lobby (a tap asks for a 1:1 chat) and a
 * button that creates a meeting, and one that opens the debug panel.
 */
public class VideoOfficeLobby
{
	private Context					m_Context;
	private Dialog					m_PopupDialog = null;
	private View					m_PopupWindowView = null;
	/**
	 * True only from the show() in OpenDialog until CloseDialog dismisses the dialog.
	 */
	private boolean					m_bIsOpen = false;

	/**
	 * SetRooms replaces this reference with the caller's list, so the room adapter reads whatever
	 * list was passed last.
	 */
	private ArrayList<String[]>		m_ArrRooms = new ArrayList<String[]>();		///< {roomNo, title, locked "1"/"0"}
	/**
	 * Kept as one final object and refilled in place by SetUsers, because this exact object is
	 * handed to UserInfoListAdapter in OpenDialog.
	 */
	private final ArrayList<ChannelInfo>	m_ArrUsers = new ArrayList<ChannelInfo>();
	private RoomListAdapter			m_RoomAdapter = null;
	private UserInfoListAdapter		m_UserAdapter = null;
	/**
	 * Created on the first OnCreateMeeting and reused after that; CloseDialog closes it along with
	 * the lobby.
	 */
	private MeetingCreateDialog		m_MeetingCreateDialog = null;

	/**
	 * Reconnects and logs in again with the current StartupParam.
	 */
	public Handler m_hRestartClient = new Handler(Looper.getMainLooper(), new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// Clearing m_PopupDialog first means a later OpenDialog builds a new dialog instead of
			// returning early on the old one.
			CloseDialog();
			if (Global.g_pVOMain != null)
				Global.g_pVOMain.m_hStartClient.sendEmptyMessage(0);
			return true;
		}
	});

	public VideoOfficeLobby(Context context)
	{
		m_Context = context;
	}

	public boolean IsOpen()
	{
		return m_bIsOpen;
	}

	/**
	 * StartupParam's lobbyMode, 0 by default.
	 */
	public int GetLobbyMode()
	{
		// With no StartupParam the mode is 0; otherwise the string field is parsed.
		if (Global.g_pStartupParam == null)
			return 0;
		return Utility.parseInt(Global.g_pStartupParam.lobbyMode);
	}

	public void CloseDialog()
	{
		// When nothing is open, only the meeting dialog's CloseDialog is forwarded.
		if (m_PopupDialog != null)
		{
			m_PopupDialog.dismiss();
			m_PopupDialog = null;
			m_bIsOpen = false;
		}
		if (m_MeetingCreateDialog != null)
			m_MeetingCreateDialog.CloseDialog();
	}

	public void OpenDialog()
	{
		// Only one lobby dialog exists at a time, so a second call while it is open does nothing.
		if (m_PopupDialog != null)
			return;

		m_PopupWindowView = LayoutInflater.from(m_Context).inflate(R.layout.dialog_lobby, null, false);

		ListView pRoomList = (ListView)m_PopupWindowView.findViewById(R.id.room_list);
		m_RoomAdapter = new RoomListAdapter();
		pRoomList.setAdapter(m_RoomAdapter);
		pRoomList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row position indexes m_ArrRooms directly, so the list and the adapter's
				// count must agree; SetRooms notifies the adapter after every replacement.
				OnRoomSelected(m_ArrRooms.get(position));
			}
		});

		ListView pUserList = (ListView)m_PopupWindowView.findViewById(R.id.lobby_user_list);
		m_UserAdapter = new UserInfoListAdapter(null, m_ArrUsers);
		pUserList.setAdapter(m_UserAdapter);
		pUserList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The user row position indexes the same list the adapter was given, which
				// SetUsers refills before notifying.
				OnUserSelected(m_ArrUsers.get(position));
			}
		});

		m_PopupWindowView.findViewById(R.id.btn_create_meeting).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OnCreateMeeting();
			}
		});
		// Observers get no create button; the click listener above stays attached but cannot be
		// reached.
		m_PopupWindowView.findViewById(R.id.btn_create_meeting).setVisibility(StartupParam.m_bObserverMode ? View.GONE : View.VISIBLE);
		m_PopupWindowView.findViewById(R.id.btn_debug).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (Global.g_pDebugDialog != null)
					Global.g_pDebugDialog.OpenDialog();
			}
		});

		m_PopupDialog = new Dialog(m_Context);
		m_PopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_PopupDialog.setContentView(m_PopupWindowView);
		m_PopupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		m_PopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		m_PopupDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Because the dialog is not cancelable, Back and outside taps do not dismiss it on their
		// own; the key listener below decides what Back does.
		m_PopupDialog.setCancelable(false);
		m_PopupDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Both press and release of a volume key are consumed so the dialog does not
				// handle them itself, but only ACTION_DOWN changes the volume, giving one step per
				// press.
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				{
					if (Global.g_pAudioDeviceManager != null && event.getAction() == KeyEvent.ACTION_DOWN)
						Global.g_pAudioDeviceManager.onKeyVolume(keyCode, event);
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
				{
					// Back leaves the lobby and the program, as on the main screen.
					CloseDialog();
					if (Global.g_pVOMain != null)
						Global.g_pVOMain.PreFinish();
					return true;
				}
				return false;
			}
		});
		m_PopupDialog.show();
		m_bIsOpen = true;
		// Makes the hardware volume keys act on the stream conference audio plays on while the
		// lobby has focus.
		m_PopupDialog.setVolumeControlStream(Global.g_nOutputStreamType);

		// Fills every text once at open; a later language change calls SetLocaleChange again.
		SetLocaleChange();
	}

	/**
	 * Re-applies the lobby's texts in the current display language.
	 */
	public void SetLocaleChange()
	{
		// Before the first OpenDialog there are no views to update.
		if (m_PopupWindowView == null)
			return;
		Utility.TextView_SetText(m_PopupWindowView, R.id.popup_title, R.string.lobby_title);
		Utility.TextView_SetText(m_PopupWindowView, R.id.text_room_list, R.string.lobby_room_list);
		Utility.TextView_SetText(m_PopupWindowView, R.id.text_lobby_user_list, R.string.lobby_user_list);
		Utility.Button_SetText(m_PopupWindowView, R.id.btn_create_meeting, R.string.MLMSG_80);
		Utility.Button_SetText(m_PopupWindowView, R.id.btn_debug, R.string.main_btn_debug);
		if (m_RoomAdapter != null)
			m_RoomAdapter.notifyDataSetChanged();
		if (m_UserAdapter != null)
			m_UserAdapter.notifyDataSetChanged();
	}

	/**
	 * {roomNo, title, locked "1"/"0"} per room (SROOMS).
	 */
	public void SetRooms(ArrayList<String[]> arrRooms)
	{
		m_ArrRooms = arrRooms;
		if (m_RoomAdapter != null)
			m_RoomAdapter.notifyDataSetChanged();
	}

	/**
	 * The people in the lobby (SUSERS while in the lobby).
	 */
	public void SetUsers(ArrayList<ChannelInfo> arrUsers)
	{
		m_ArrUsers.clear();
		m_ArrUsers.addAll(arrUsers);
		if (m_UserAdapter != null)
			m_UserAdapter.notifyDataSetChanged();
	}

	private void OnRoomSelected(String[] pRoom)
	{
		final String strRoomNo = pRoom[0];
		// Any third field other than "1" counts as unlocked, and the room is joined at once with
		// an empty password.
		if (!"1".equals(pRoom[2]))
		{
			if (Global.g_pVOManager != null)
				Global.g_pVOManager.Send_CJOIN(strRoomNo, "");
			return;
		}

		// The password dialog is global, created once and anchored to the lobby view; strRoomNo is
		// final so the listener sends the room that was tapped.
		if (Global.g_pPasswordInputDialog == null)
			Global.g_pPasswordInputDialog = new PasswordInputDialog(m_PopupWindowView);
		Global.g_pPasswordInputDialog.OpenDialog(new PasswordInputDialog.OnResultListener()
		{
			@Override
			public void onOK(String strPassword)
			{
				if (Global.g_pVOManager != null)
					Global.g_pVOManager.Send_CJOIN(strRoomNo, strPassword);
			}

			@Override
			public void onCancel()
			{
			}
		});
	}

	/**
	 * Asks that user for a 1:1 chat; the request dialog waits for the answer.
	 */
	private void OnUserSelected(ChannelInfo pUser)
	{
		String strToSockH = Integer.toString(pUser.m_nTextSockH);
		// Tapping your own entry, or having no manager, sends nothing.
		if (strToSockH.equals(Global.g_MyTSockH) || Global.g_pVOManager == null)
			return;

		// The arguments are own handle, own name, target handle, target name and the word
		// "Request".
		Global.g_pVOManager.Send_CPCR(Global.g_MyTSockH, Global.g_pStartupParam.userName, strToSockH, pUser.m_strName, "Request");
		// Any earlier request dialog is closed and replaced, so only the latest request shows a
		// waiting dialog.
		if (Global.g_pLobbyChatRequestDialog != null)
			Global.g_pLobbyChatRequestDialog.CloseDialog();
		Global.g_pLobbyChatRequestDialog = new LobbyChatRequestDialog();
		Global.g_pLobbyChatRequestDialog.OpenDialog(strToSockH, pUser.m_strName);
	}

	private void OnCreateMeeting()
	{
		if (m_MeetingCreateDialog == null)
			m_MeetingCreateDialog = new MeetingCreateDialog(m_PopupWindowView);
		m_MeetingCreateDialog.OpenDialog(new MeetingCreateDialog.OnResultListener()
		{
			@Override
			public void onOK(String title, String nummax, String password, String auto, String ModeSelect)
			{
				if (Global.g_pVOManager != null)
					Global.g_pVOManager.Send_CCREATE(title, nummax, password, auto, ModeSelect);
			}

			@Override
			public void onCancel()
			{
			}
		});
	}

	/**
	 * Rows of the room list (list_item_room).
	 */
	private class RoomListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_ArrRooms.size();
		}

		@Override
		public Object getItem(int position)
		{
			return m_ArrRooms.get(position);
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
			// Recycled rows are reused; every field is set again below so no old text remains.
			if (pView == null)
				pView = LayoutInflater.from(m_Context).inflate(R.layout.list_item_room, parent, false);
			String[] pRoom = m_ArrRooms.get(position);
			((TextView)pView.findViewById(R.id.item_room_title)).setText(pRoom[1]);
			String strInfo = pRoom[0];
			// For {"12", "Sales", "1"} the title is "Sales" and the info line is "12 · " followed
			// by the localized locked text; for "0" it is just "12".
			if ("1".equals(pRoom[2]))
				strInfo += " · " + Utility.getString(R.string.lobby_room_locked);
			((TextView)pView.findViewById(R.id.item_room_info)).setText(strInfo);
			return pView;
		}
	}
}

/*
 * Keeps the client's one text connection to the server. Each request is a line of tab-separated
 * fields ended by a newline, and each server line is split back into fields and dispatched on its
 * first field. Start runs a send thread that connects, writes CLOGIN, starts a receive thread and
 * then drains m_SendQueue, sending CPING whenever the queue stays empty for the ping period. Both
 * threads share m_bRunning and the queue, and STOP_MARK ends the send loop. Server lines, a failed
 * connect and a lost connection are posted to a main-thread handler, so Global and the UI change
 * only on the UI thread.
 */
package com.selvevo.VideoOffice.Network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice.FileShare.SocketFSThread;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.Lobby.VideoOfficeLobby;
import com.selvevo.VideoOffice.StartupParam;
import com.selvevo.VideoOffice.UI.ChannelInfo;
import com.selvevo.VideoOffice.UI.Dialog.FileShareDialog;
import com.selvevo.VideoOffice.UI.Dialog.LobbyChatResponseDialog;
import com.selvevo.VideoOffice_3_6.R;

import java.io.ByteArrayOutputStream;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The main connection to StartupParam.mwAddress. Start connects and logs in on a
 * thread of its own; lines to send are queued and written by that thread, which also pings every
 * few seconds. Each server line is handed to the code that handles it on the UI thread.
 */
public class VONetManager
{
	/**
	 * When set, every line sent or received is logged, with its tabs shown as spaces.
	 */
	public static boolean m_bShowDebugLog = false;

	/**
	 * Milliseconds of the last ping round trip.
	 */
	public int m_nLastDelayTime = 0;

	/**
	 * Built with new String so it is a distinct object. SendLoop compares by reference, so a
	 * queued protocol line whose text is "STOP" is still written rather than taken as the stop
	 * request.
	 */
	private static final String STOP_MARK = new String("STOP");

	private SocketChannel m_Socket = null;
	/**
	 * Written and read by the UI thread and by both socket threads; volatile so that a Stop on one
	 * thread is seen by the loops on the others.
	 */
	private volatile boolean m_bRunning = false;
	/**
	 * Unbounded, so offer never blocks the UI thread. Lines offered while the socket is still
	 * connecting wait here and go out after CLOGIN.
	 */
	private final LinkedBlockingQueue<String> m_SendQueue = new LinkedBlockingQueue<String>();
	private Thread m_SendThread = null;
	private Thread m_RecvThread = null;

	/**
	 * Runs on the main looper: what 0 carries one split server line, 1 reports a failed connect
	 * and 2 a lost connection.
	 */
	private final Handler m_hReceive = new Handler(Looper.getMainLooper(), new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			if (msg.what == 0)
				OnServerMessage((String[])msg.obj);
			else if (msg.what == 1)
				OnConnectFailed();
			else if (msg.what == 2)
				OnDisconnected();
			return true;
		}
	});

	/**
	 * Connects and sends CLOGIN with Global.g_pStartupParam. Returns at once; a failure shows a
	 * notice.
	 */
	public void Start()
	{
		// A second Start while the connection is live or still being made does nothing.
		if (m_bRunning)
			return;
		m_bRunning = true;

		final StartupParam pParam = Global.g_pStartupParam;
		m_SendThread = new Thread(new Runnable()
		{
			public void run()
			{
				// Blocking mode with Nagle off; this runs on the send thread because connect can
				// wait up to the timeout.
				SocketChannel pSocket = SocketUtility.Connect(pParam.mwAddress, Define.DEFAULT_SOCKET_TIMEOUT, false, true);
				// A Stop during the connect left STOP_MARK in the queue, so the new socket is
				// closed at once. The failure notice is posted only while m_bRunning is still set,
				// so a stopped manager shows nothing.
				if (pSocket == null || m_SendQueue.contains(STOP_MARK))
				{
					SocketUtility.Close(pSocket);
					if (m_bRunning)
						m_hReceive.sendEmptyMessage(1);
					m_bRunning = false;
					return;
				}
				m_Socket = pSocket;
				final SocketChannel pRecvSocket = pSocket;

				// Written directly, before the receive thread starts and before the queue is
				// drained, so CLOGIN is the first line on this socket.
				WriteLine(pSocket, Line("CLOGIN", pParam.userName, pParam.userType, pParam.userLevel, pParam.roomNo, pParam.password));
				m_RecvThread = new Thread(new Runnable()
				{
					public void run()
					{
						RecvLoop(pRecvSocket);
					}
				}, "VONetManager-recv");
				m_RecvThread.start();
				// From here on this thread is the only writer on the socket.
				SendLoop(pSocket);
			}
		}, "VONetManager-send");
		m_SendThread.start();
	}

	/**
	 * Closes the connection once the lines queued so far (e.g. COA) are written.
	 */
	public void Stop()
	{
		// Clearing the flag first makes Send drop later lines and stops either loop from reporting
		// a disconnect. The mark goes behind the lines already queued, so they are written before
		// SendLoop closes the socket.
		m_bRunning = false;
		m_SendQueue.offer(STOP_MARK);
	}

	//=========================================================================================
	// Sends

	public void Send_CCREATE(String strTitle, String strMaxPerson, String strPassword, String strAuto, String strVideoMode)
	{
		Send("CCREATE", strTitle, strMaxPerson, strPassword, strAuto, strVideoMode);
	}

	public void Send_CJOIN(String strRoomNo, String strPassword)
	{
		Send("CJOIN", strRoomNo, strPassword);
	}

	public void Send_COA(String strType, String strReason)
	{
		Send("COA", strType, strReason);
	}

	public void Send_CCRS(String strRightState)
	{
		Send("CCRS", strRightState);
	}

	public void Send_CWS(String strState, String strVideoModeM)
	{
		Send("CWS", strState, strVideoModeM);
	}

	public void Send_CAA(String strTextSockH, String strUserName)
	{
		Send("CAA", strTextSockH, strUserName);
	}

	public void Send_CPCR(String strFromSockH, String strFromName, String strToSockH, String strToName, String strResult)
	{
		Send("CPCR", strFromSockH, strFromName, strToSockH, strToName, strResult);
	}

	public void Send_CSIP_CONNECT(String strAddress)
	{
		Send("CSIP_CONNECT", strAddress);
	}

	public void Send_CFUS(String strFileName, int nLength)
	{
		Send("CFUS", strFileName, Integer.toString(nLength));
	}

	public void Send_CFDTS(String strFileName, int nLength)
	{
		Send("CFDTS", strFileName, Integer.toString(nLength));
	}

	/**
	 * When the manager is not running, lines are dropped rather than queued.
	 */
	private void Send(String... fields)
	{
		if (m_bRunning)
			m_SendQueue.offer(Line(fields));
	}

	/**
	 * A null field becomes empty, and tabs or newlines inside a field become spaces so they cannot
	 * split the line; e.g. fields CJOIN, 12 and "a\tb" give CJOIN, 12 and "a b" joined by two
	 * tabs.
	 */
	private static String Line(String... fields)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
		{
			if (i > 0)
				sb.append('\t');
			sb.append(fields[i] == null ? "" : fields[i].replace('\t', ' ').replace('\n', ' '));
		}
		return sb.toString();
	}

	private boolean WriteLine(SocketChannel pSocket, String strLine)
	{
		if (m_bShowDebugLog)
			VOALogger.debug("VONetManager", "Send", strLine.replace('\t', ' '));
		return SocketUtility.WriteLine(pSocket, strLine);
	}

	/**
	 * Writes queued lines until Stop's mark, then closes the socket; CPING with the current tick
	 * when nothing was sent for the ping period.
	 */
	private void SendLoop(SocketChannel pSocket)
	{
		try
		{
			while (true)
			{
				// Waits at most the ping period; null means nothing was queued in that time.
				String strLine = m_SendQueue.poll(Define.DEFAULT_PING_TIMEOUT, TimeUnit.MILLISECONDS);
				// Reference comparison, so only the object Stop or RecvLoop offered ends the loop.
				if (strLine == STOP_MARK)
					break;
				if (strLine == null)
				{
					// With the flag cleared but no mark queued yet, the loop ends instead of
					// pinging.
					if (!m_bRunning)
						break;
					// SPING's first field is later read back as this tick to measure the round
					// trip.
					strLine = Line("CPING", Long.toString(Global.GetTickCount()));
				}
				// A failed write ends the loop. Closing the socket below then makes the blocked
				// read in RecvLoop fail, and that path reports the disconnect.
				if (!WriteLine(pSocket, strLine))
					break;
			}
		}
		catch (InterruptedException e)
		{
		}
		SocketUtility.Close(pSocket);
		m_Socket = null;
	}

	private void RecvLoop(SocketChannel pSocket)
	{
		// Bytes are collected up to each '\n' and only then decoded as UTF-8, so a multibyte
		// character split between two reads still decodes whole.
		byte[] pBuffer = new byte[8192];
		ByteArrayOutputStream pLine = new ByteArrayOutputStream();
		while (m_bRunning)
		{
			// The channel is blocking, so this waits for data. It returns -1 when the peer closed,
			// when the read failed or when a close from the other thread broke it off.
			int nRead = SocketUtility.Read(pSocket, pBuffer, pBuffer.length);
			if (nRead < 0)
				break;
			for (int i = 0; i < nRead; i++)
			{
				if (pBuffer[i] != '\n')
				{
					pLine.write(pBuffer[i]);
					continue;
				}
				String strLine = new String(pLine.toByteArray(), StandardCharsets.UTF_8);
				pLine.reset();
				// A CR before the LF is dropped, so CRLF lines parse the same as LF lines.
				if (strLine.endsWith("\r"))
					strLine = strLine.substring(0, strLine.length() - 1);
				if (m_bShowDebugLog)
					VOALogger.debug("VONetManager", "Recv", strLine.replace('\t', ' '));
				// The -1 limit keeps trailing empty fields, e.g. "SERR\tx\t" gives SERR, x and "".
				// Split always returns at least one element, so f[0] exists.
				m_hReceive.obtainMessage(0, strLine.split("\t", -1)).sendToTarget();
			}
		}

		// Only a connection lost while running is reported. The mark also ends SendLoop, which
		// closes the socket.
		if (m_bRunning)
		{
			m_bRunning = false;
			m_SendQueue.offer(STOP_MARK);
			m_hReceive.sendEmptyMessage(2);
		}
	}

	//=========================================================================================
	// Receives (UI thread)

	private void OnConnectFailed()
	{
		HideWaitDialog();
		// No notice while the app is closing or when there is no main activity.
		if (Global.getMainActivity() != null && !Global.g_bWantClose)
			Global.getMainActivity().showNotice(R.string.MLMSG_ERROR, "Cannot connect to " + Global.g_pStartupParam.mwAddress, false);
	}

	private void OnDisconnected()
	{
		VOALogger.error("VONetManager", "OnDisconnected", "server connection lost");
		HideWaitDialog();
		// Only the current manager offers the restart dialog, and only when the app is not
		// closing.
		if (Global.g_pVOManager == this && !Global.g_bWantClose && Global.g_pVOMain != null)
			Global.g_pVOMain.m_hShowNetworkCrashRestartDialog.sendEmptyMessage(0);
	}

	private static void HideWaitDialog()
	{
		if (Global.g_pProgressManager != null)
			Global.g_pProgressManager.hideWaitDialog(true);
	}

	/**
	 * Missing trailing fields read as empty text, so short lines do not index past the array.
	 */
	private static String Arg(String[] f, int i)
	{
		return (i < f.length) ? f[i] : "";
	}

	private void OnServerMessage(String[] f)
	{
		// Lines that still arrive for a replaced manager, or while the app is closing, are
		// dropped.
		if (Global.g_pVOManager != this || Global.g_bWantClose)
			return;

		switch (f[0])
		{
		case "SLOGIN":
			// Field 1 is passed both parsed and as text, for the int and the string form of our
			// socket handle.
			OnLogin(Utility.parseInt(Arg(f, 1)), Arg(f, 1), Arg(f, 2), Arg(f, 3), Arg(f, 4), Arg(f, 5));
			break;
		case "SERR":
			HideWaitDialog();
			Global.getMainActivity().showNotice(R.string.MLMSG_ERROR, Arg(f, 1), false);
			break;
		case "SUSERS":
			OnUsers(f);
			break;
		case "SROOMS":
		{
			ArrayList<String[]> arrRooms = new ArrayList<String[]>();
			// Fields after the command come in triples, and an incomplete last group is ignored.
			// For example, 7 fields give rooms from fields 1 to 3 and 4 to 6, while 6 fields give
			// only the first.
			for (int i = 1; i + 2 < f.length; i += 3)
				arrRooms.add(new String[] { f[i], f[i + 1], f[i + 2] });
			if (Global.g_pVideoOfficeLobby != null)
				Global.g_pVideoOfficeLobby.SetRooms(arrRooms);
			break;
		}
		case "SRS":
			// The right state is stored in the startup parameters as well as parsed.
			Global.g_pStartupParam.rightState = Arg(f, 1);
			Global.parseAuthority(Arg(f, 1));
			if (Global.g_pVOMain != null)
				Global.g_pVOMain.m_hChangeMyRight.sendEmptyMessage(0);
			break;
		case "SMR":
			Global.SetMyRight(Arg(f, 1));
			break;
		case "SWS":
			if (Global.g_pVOMain != null)
				Global.g_pVOMain.ChangeView(Arg(f, 1), Arg(f, 2), Global.g_strVideoMode, false);
			break;
		case "SPCR":
			OnLobbyChat(Arg(f, 1), Arg(f, 2), Arg(f, 3), Arg(f, 4), Arg(f, 5));
			break;
		case "SFUS":
			if (Global.g_pSocketFSThread != null)
				Global.g_pSocketFSThread.StartFileUpload(Arg(f, 1));
			break;
		case "SFDS":
			if (Global.g_pSocketFSThread != null)
				Global.g_pSocketFSThread.StartFileDownload(Arg(f, 1), Utility.parseInt(Arg(f, 2)));
			break;
		case "SCLOSE":
			if (Global.g_pVOMain != null)
				Global.g_pVOMain.PreFinish();
			break;
		case "SPING":
			// Current tick minus the tick echoed from CPING; sent at 10000 and answered at 10045
			// gives 45 ms. An empty field is parsed as 0.
			m_nLastDelayTime = (int)(Global.GetTickCount() - Long.parseLong(Arg(f, 1).isEmpty() ? "0" : Arg(f, 1)));
			break;
		default:
			VOALogger.error("VONetManager", "OnServerMessage", "unknown line " + f[0]);
		}
	}

	/**
	 * An empty room number puts us in the lobby; otherwise the conference starts in that room.
	 */
	private void OnLogin(int nSocketH, String strSocketH, String strRight, String strRightState, String strRoomNo, String strVideoMode)
	{
		HideWaitDialog();

		// An empty room means the lobby. The null g_RoomNO set here is how OnUsers later tells the
		// lobby from a room.
		if (strRoomNo.isEmpty())
		{
			Global.g_nMySocketH = nSocketH;
			Global.g_MyTSockH = strSocketH;
			Global.g_RoomNO = null;
			Global.parseAuthority(strRightState);
			Global.SetMyRight(strRight);

			if (Global.g_pVideoOfficeLobby == null)
				Global.g_pVideoOfficeLobby = new VideoOfficeLobby(Global.getMainActivity());
			Global.g_pVideoOfficeLobby.OpenDialog();
			return;
		}

		// A new room (from the lobby or a 1:1 chat) ends what the previous room started.
		StopConference();

		Global.Clear();
		Global.g_nMySocketH = nSocketH;
		Global.g_MyTSockH = strSocketH;
		Global.g_RoomNO = strRoomNo;
		// AuthoritySettingDialog starts its rights string from the startup rights: the room's.
		Global.g_pStartupParam.rightState = strRightState;
		Global.parseAuthority(strRightState);
		Global.SetMyRight(strRight);

		// Entering a room from the lobby closes the lobby dialog.
		if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen())
			Global.g_pVideoOfficeLobby.CloseDialog();

		// The view switches to VIDEO, with the room's video mode given for both mode arguments.
		if (Global.g_pVOMain != null)
			Global.g_pVOMain.ChangeView("VIDEO", strVideoMode, strVideoMode, false);

		// StopConference above nulled g_pSocketFSThread, so this creates a fresh file-share thread
		// for the new room.
		StartConference();
	}

	/**
	 * Media sockets, then the file-share socket when file sharing is on.
	 */
	private void StartConference()
	{
		// One MediaNetManager is kept across rooms and started again for each.
		if (Global.g_pMediaNetManager == null)
			Global.g_pMediaNetManager = new MediaNetManager();
		Global.g_pMediaNetManager.Start();

		// Observers get no file-share socket, and one that already exists is not duplicated.
		if (StartupParam.m_bUseFileSharing && !StartupParam.m_bObserverMode && Global.g_pSocketFSThread == null)
		{
			if (Global.g_pFileShareDialog == null)
				Global.g_pFileShareDialog = new FileShareDialog(Global.getMainActivity());

			final SocketFSThread pFSThread = new SocketFSThread();
			// Published before it connects, so SFUS/SFDS lines and StopConference reach it even
			// during the connect. The connect runs on a thread of its own to keep it off the UI
			// thread.
			Global.g_pSocketFSThread = pFSThread;
			new Thread(new Runnable()
			{
				public void run()
				{
					if (pFSThread.Connect())
						pFSThread.Start();
					else
						VOALogger.error("VONetManager", "StartConference", "file share socket failed");
				}
			}, "VONetManager-fs").start();
		}
	}

	private void StopConference()
	{
		if (Global.g_pSocketFSThread != null)
		{
			// Stopped and forgotten, so the next StartConference builds a new one.
			Global.g_pSocketFSThread.Stop();
			Global.g_pSocketFSThread = null;
		}
		if (Global.g_pMediaNetManager != null)
			Global.g_pMediaNetManager.Stop();
	}

	/**
	 * Triples textSockH name right: the lobby's users while in the lobby, else the room's
	 * participants.
	 */
	private void OnUsers(String[] f)
	{
		ArrayList<ChannelInfo> arrUsers = new ArrayList<ChannelInfo>();
		// Same triple layout as SROOMS: text handle, name and right. A short last group is
		// dropped.
		for (int i = 1; i + 2 < f.length; i += 3)
			arrUsers.add(new ChannelInfo(Utility.parseInt(f[i]), f[i + 1], f[i + 2]));

		if (Global.g_RoomNO == null)
		{
			if (Global.g_pVideoOfficeLobby != null)
				Global.g_pVideoOfficeLobby.SetUsers(arrUsers);
			return;
		}

		// In a room, the participant count follows the size of the list.
		Global.g_nCurrChannelNum = arrUsers.size();
		if (Global.g_pVideoMain != null)
			Global.g_pVideoMain.SetChannelInfo(arrUsers);
		if (Global.g_pUserInfoDialog != null)
			Global.g_pUserInfoDialog.m_hRefreshUserInfo.sendEmptyMessage(0);
	}

	/**
	 * A request to us opens the response dialog; the answer to our own request closes the request
	 * dialog and, on OK, joins the 1:1 room "P" + our text socket handle.
	 */
	private void OnLobbyChat(String strFromSockH, String strFromName, String strToSockH, String strToName, String strResult)
	{
		// A line addressed to our text handle is a request to us or a follow-up to one. Any result
		// other than "Request" closes the response dialog.
		if (strToSockH.equals(Global.g_MyTSockH))
		{
			if (strResult.equals("Request"))
			{
				Global.g_strLastReqTextSockH = strFromSockH;
				Global.g_strLastReqUserName = strFromName;
				if (Global.g_pLobbyChatResponseDialog != null)
					Global.g_pLobbyChatResponseDialog.CloseDialog();
				// Any earlier response dialog was closed above, so only the latest request can be
				// answered.
				Global.g_pLobbyChatResponseDialog = new LobbyChatResponseDialog();
				Global.g_pLobbyChatResponseDialog.OpenDialog(strFromSockH, strFromName);
			}
			else if (Global.g_pLobbyChatResponseDialog != null)
			{
				Global.g_pLobbyChatResponseDialog.CloseDialog();
			}
			return;
		}

		// Otherwise the line answers our own request, and the request dialog closes whatever the
		// result.
		if (Global.g_pLobbyChatRequestDialog != null)
			Global.g_pLobbyChatRequestDialog.CloseDialog();

		// Accepting joins room "P" plus our own handle with no password; a handle of 17 gives P17.
		// Any other result is toasted with the other user's name.
		if (strResult.equals("OK"))
			Send_CJOIN("P" + Global.g_MyTSockH, "");
		else
			Global.getMainActivity().toastMsg(strToName + ": " + strResult, Define.TOAST_KIND_INFORMATION, false);
	}
}

/*
 * Stand-in for the product's conference server, not the real one. A plain loopback server written
 * from the client's callers and its wire format: it keeps real rooms, users and rights and relays
 * the text, file, audio/video, whiteboard and desktop-share sockets.
 * A second loopback port serves GET /update.apk for the update download.
 *
 * Rights: "Captain", "Speaker", "General", "Observer" (Define.RIGHT_*). The rights state is the
 * string Global.parseAuthority reads: 34 'T'/'F' chars, even positions Speaker flags, odd positions
 * General flags (last pair: pan-tilt).
 */
package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ConferenceServer
{
	/** Rights state of a new room: Speaker has every right, General none, like the client's initial table. */
	public static final String DEFAULT_RIGHT_STATE = "TFTFTFTFTFTFTFTFTFTFTFTFTFTFTFTFTF";
	/** Video mode of a room made by a first join (MeetingCreateDialog's own fallback). */
	public static final String DEFAULT_VIDEO_MODE = "M10";

	private static final int MAX_KEEP_PAYLOADS = 50;
	private static final int MAX_KEEP_HEADERS = 2000;
	private static final int MAX_KEEP_FRAMES = 50;
	private static final int MAX_AV_QUEUE = 200;
	private static final int MAX_DATA_SIZE = 64 * 1024 * 1024;
	private static final byte[] CLOSE_MARK = new byte[0];

	/** One received audio/video packet: the AVHeader fields and, for the last 50 of its socket, the payload. */
	public static class AVPacket
	{
		public final int nTextSockH, nWidth, nHeight, lTimeStamp, nDataSize, cFrameType;
		public volatile byte[] btPayload;

		AVPacket(ByteBuffer bb, byte[] btPayload)
		{
			nTextSockH = bb.getInt(0);
			nWidth = bb.getShort(4);
			nHeight = bb.getShort(6);
			lTimeStamp = bb.getInt(8);
			nDataSize = bb.getInt(12);
			cFrameType = bb.getShort(16);
			this.btPayload = btPayload;
		}
	}

	/** One received desktop-share frame. */
	public static class DSFrame
	{
		public final int nSocketH;
		public final String strRoomNo;
		public final int nWidth, nHeight;
		public final byte[] btData;

		DSFrame(int nSocketH, String strRoomNo, int nWidth, int nHeight, byte[] btData)
		{
			this.nSocketH = nSocketH;
			this.strRoomNo = strRoomNo;
			this.nWidth = nWidth;
			this.nHeight = nHeight;
			this.btData = btData;
		}
	}

	/** One accepted socket; a writer thread of its own sends what is queued, so relaying never blocks. */
	private class Conn
	{
		final Socket m_Socket;
		final InputStream m_In;
		final LinkedBlockingQueue<byte[]> m_Queue = new LinkedBlockingQueue<byte[]>();
		volatile boolean m_bClosed = false;

		Conn(Socket socket) throws IOException
		{
			m_Socket = socket;
			m_In = new BufferedInputStream(socket.getInputStream());
			final OutputStream out = socket.getOutputStream();
			startThread("standin-writer", () -> {
				try
				{
					while (true)
					{
						byte[] bt = m_Queue.take();
						if (bt == CLOSE_MARK)
							break;
						out.write(bt);
						if (m_Queue.isEmpty())
							out.flush();
					}
				}
				catch (Exception e)
				{
				}
				close();
			});
			m_AllConns.add(this);
		}

		void send(byte[] bt)
		{
			if (!m_bClosed)
				m_Queue.add(bt);
		}

		void sendDroppable(byte[] bt)
		{
			if (!m_bClosed && m_Queue.size() < MAX_AV_QUEUE)
				m_Queue.add(bt);
		}

		void sendLine(String... fields)
		{
			log("-> " + String.join(" ", fields));
			send((String.join("\t", fields) + "\n").getBytes(StandardCharsets.UTF_8));
		}

		void close()
		{
			m_bClosed = true;
			m_Queue.add(CLOSE_MARK);
			try
			{
				m_Socket.close();
			}
			catch (IOException e)
			{
			}
			m_AllConns.remove(this);
		}
	}

	private static class User
	{
		int nSockH;
		String strName = "", strUserType = "", strUserLevel = "", strRight = "General";
		Room room = null;
		boolean bLobby = false;
		boolean bSip = false;
		Conn main = null, fs = null;
		final Map<String, Conn> av = new HashMap<String, Conn>();
		final LinkedBlockingQueue<String[]> uploads = new LinkedBlockingQueue<String[]>();
		final List<String> pendingFS = new ArrayList<String>();		// SFUS lines waiting for the FS socket
		final List<String> pendingDownloads = new ArrayList<String>();	// files waiting for the FS socket

		boolean isObserver()
		{
			return "98".equals(strUserLevel);
		}
	}

	private static class Room
	{
		String strRoomNo, strTitle, strPassword, strRightState = DEFAULT_RIGHT_STATE, strVideoMode;
		int nMaxPerson;
		boolean bAuto;
		final List<User> users = new ArrayList<User>();
	}

	private final int m_nConfPortArg, m_nHttpPortArg;
	private ServerSocket m_ConfServer, m_HttpServer;
	private volatile boolean m_bRunning = false;
	private static volatile boolean m_bVerbose = false;
	private final Set<Conn> m_AllConns = ConcurrentHashMap.newKeySet();
	private final AtomicInteger m_nNextSockH = new AtomicInteger(1);
	private int m_nNextRoomNo = 1001;

	// All state below is guarded by this object's lock.
	private final Map<Integer, User> m_Users = new LinkedHashMap<Integer, User>();
	private final Map<String, Room> m_Rooms = new LinkedHashMap<String, Room>();
	private final Map<String, String[]> m_LastLogin = new HashMap<String, String[]>();
	private final Map<String, byte[]> m_Files = new LinkedHashMap<String, byte[]>();
	private final Map<String, List<AVPacket>> m_AVPackets = new HashMap<String, List<AVPacket>>();
	private final Map<String, Integer> m_AVCount = new HashMap<String, Integer>();
	private final Map<String, byte[]> m_Slides = new LinkedHashMap<String, byte[]>();
	private final List<DSFrame> m_DSFrames = new ArrayList<DSFrame>();
	private int m_nDSFrameCount = 0;
	private final Map<String, Integer> m_ConnCount = new HashMap<String, Integer>();
	private volatile byte[] m_btUpdateFile = null;

	public ConferenceServer(int nConfPort, int nHttpPort)
	{
		m_nConfPortArg = nConfPort;
		m_nHttpPortArg = nHttpPort;
	}

	public void start() throws IOException
	{
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		m_ConfServer = new ServerSocket(m_nConfPortArg, 50, loopback);
		m_HttpServer = new ServerSocket(m_nHttpPortArg, 50, loopback);
		m_bRunning = true;
		startThread("standin-conf-accept", () -> acceptLoop(m_ConfServer, false));
		startThread("standin-http-accept", () -> acceptLoop(m_HttpServer, true));
	}

	public void stop()
	{
		m_bRunning = false;
		closeQuietly(m_ConfServer);
		closeQuietly(m_HttpServer);
		for (Conn c : new ArrayList<Conn>(m_AllConns))
			c.close();
	}

	public int getConfPort()
	{
		return m_ConfServer.getLocalPort();
	}

	public int getHttpPort()
	{
		return m_HttpServer.getLocalPort();
	}

	public void setUpdateFile(byte[] btData)
	{
		m_btUpdateFile = btData;
	}

	// ---------------------------------------------------------------- inspection for tests

	public synchronized List<String> getRoomNos()
	{
		return new ArrayList<String>(m_Rooms.keySet());
	}

	/** The room's rights state, null when there is no such room. */
	public synchronized String getRoomRightState(String strRoomNo)
	{
		Room r = m_Rooms.get(strRoomNo);
		return r == null ? null : r.strRightState;
	}

	/** {title, maxPerson, password, auto "1"/"0", videoMode}, null when there is no such room. */
	public synchronized String[] getRoomInfo(String strRoomNo)
	{
		Room r = m_Rooms.get(strRoomNo);
		return r == null ? null : new String[] { r.strTitle, String.valueOf(r.nMaxPerson), r.strPassword, r.bAuto ? "1" : "0", r.strVideoMode };
	}

	/** Names of the room's participants (SIP ones too) in joining order, null when there is no such room. */
	public synchronized List<String> getRoomUsers(String strRoomNo)
	{
		Map<String, String> rights = getRoomRights(strRoomNo);
		return rights == null ? null : new ArrayList<String>(rights.keySet());
	}

	/** Name → right of the room's participants in joining order, null when there is no such room. */
	public synchronized Map<String, String> getRoomRights(String strRoomNo)
	{
		Room r = m_Rooms.get(strRoomNo);
		if (r == null)
			return null;
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (User u : r.users)
			map.put(u.strName, u.strRight);
		return map;
	}

	/** Name of the room's captain, null when it has none or there is no such room. */
	public synchronized String getRoomCaptain(String strRoomNo)
	{
		Room r = m_Rooms.get(strRoomNo);
		User u = (r == null) ? null : captainOf(r);
		return u == null ? null : u.strName;
	}

	/** {userType, userLevel, roomNo, password} of the last CLOGIN by that name, null if none. */
	public synchronized String[] getLastLogin(String strName)
	{
		String[] f = m_LastLogin.get(strName);
		return f == null ? null : f.clone();
	}

	/** textSockH of the connected user of that name (the latest one), -1 if none. */
	public synchronized int getUserSocketH(String strName)
	{
		int nSockH = -1;
		for (User u : m_Users.values())
			if (u.strName.equals(strName))
				nSockH = u.nSockH;
		return nSockH;
	}

	public synchronized Map<String, byte[]> getFiles()
	{
		return new LinkedHashMap<String, byte[]>(m_Files);
	}

	/** Packets received on AV sockets of kind "V" or "A" opened for socketH; older ones without payload. */
	public synchronized List<AVPacket> getAVPackets(String strKind, int nSockH)
	{
		List<AVPacket> list = m_AVPackets.get(strKind + nSockH);
		return list == null ? new ArrayList<AVPacket>() : new ArrayList<AVPacket>(list);
	}

	/** How many packets arrived on AV sockets of kind "V" or "A" opened for socketH. */
	public synchronized int getAVCount(String strKind, int nSockH)
	{
		Integer n = m_AVCount.get(strKind + nSockH);
		return n == null ? 0 : n;
	}

	public synchronized Map<String, byte[]> getSlides()
	{
		return new LinkedHashMap<String, byte[]>(m_Slides);
	}

	/** The last 50 desktop-share frames. */
	public synchronized List<DSFrame> getDSFrames()
	{
		return new ArrayList<DSFrame>(m_DSFrames);
	}

	public synchronized int getDSFrameCount()
	{
		return m_nDSFrameCount;
	}

	/** Sockets accepted so far of a kind: "CLOGIN", "FS1", "V", "A", "WB1", "DS1" or "HTTP". */
	public synchronized int getConnectionCount(String strKind)
	{
		Integer n = m_ConnCount.get(strKind);
		return n == null ? 0 : n;
	}

	// ---------------------------------------------------------------- sockets

	private void acceptLoop(ServerSocket server, boolean bHttp)
	{
		while (m_bRunning)
		{
			try
			{
				final Socket s = server.accept();
				s.setTcpNoDelay(true);
				startThread("standin-conn", () -> {
					if (bHttp)
						serveHttp(s);
					else
						serveConn(s);
				});
			}
			catch (IOException e)
			{
				if (m_bRunning)
					log("accept: " + e);
			}
		}
	}

	private void serveConn(Socket s)
	{
		Conn c = null;
		try
		{
			c = new Conn(s);
			String strFirst = readLine(c.m_In);
			if (strFirst == null)
				return;
			log("<- " + strFirst.replace('\t', ' '));
			String[] f = strFirst.split("\t", -1);
			switch (f[0])
			{
			case "CLOGIN":
				count("CLOGIN");
				serveMain(c, f);
				break;
			case "FS1":
				count("FS1");
				serveFS(c, parseInt(arg(f, 1)));
				break;
			case "AV1":
				count(arg(f, 1));
				serveAV(c, arg(f, 1), parseInt(arg(f, 2)));
				break;
			case "WB1":
				count("WB1");
				serveWB(c);
				break;
			case "DS1":
				count("DS1");
				serveDS(c, parseInt(arg(f, 1)), arg(f, 2));
				break;
			default:
				log("unknown socket kind: " + f[0]);
			}
		}
		catch (Exception e)
		{
			log("connection ended: " + e);
		}
		finally
		{
			if (c != null)
				c.close();
			else
				closeQuietly(s);
		}
	}

	private void serveMain(Conn c, String[] login) throws IOException
	{
		User u = new User();
		u.nSockH = m_nNextSockH.getAndIncrement();
		u.main = c;
		try
		{
			synchronized (this)
			{
				m_Users.put(u.nSockH, u);
				handle(u, login);
			}
			String strLine;
			while ((strLine = readLine(c.m_In)) != null)
			{
				log("<- [" + u.nSockH + "] " + strLine.replace('\t', ' '));
				synchronized (this)
				{
					handle(u, strLine.split("\t", -1));
				}
			}
		}
		finally
		{
			synchronized (this)
			{
				m_Users.remove(u.nSockH);
				leaveCurrent(u);
				u.main = null;
			}
		}
	}

	private void serveFS(Conn c, int nSockH) throws IOException, InterruptedException
	{
		User u;
		synchronized (this)
		{
			u = m_Users.get(nSockH);
			if (u == null)
				return;
			u.fs = c;
			for (String strLine : u.pendingFS)
				u.main.sendLine(strLine.split("\t", -1));
			u.pendingFS.clear();
			for (String strName : u.pendingDownloads)
				if (m_Files.containsKey(strName))
					c.send(m_Files.get(strName));
			u.pendingDownloads.clear();
		}
		try
		{
			int b;
			while ((b = c.m_In.read()) >= 0)
			{
				// The bytes of an upload follow the SFUS the client got; they belong to the oldest CFUS.
				String[] up = u.uploads.poll(10, TimeUnit.SECONDS);
				if (up == null)
					continue;
				byte[] data = new byte[parseInt(up[1])];
				data[0] = (byte) b;
				readFully(c.m_In, data, 1);
				synchronized (this)
				{
					storeFile(u, up[0], data);
				}
			}
		}
		finally
		{
			synchronized (this)
			{
				if (u.fs == c)
					u.fs = null;
			}
		}
	}

	private void serveAV(Conn c, String strKind, int nSockH) throws IOException
	{
		String strKey = strKind + nSockH;
		synchronized (this)
		{
			User u = m_Users.get(nSockH);
			if (u != null)
				u.av.put(strKind, c);
		}
		try
		{
			byte[] hdr = new byte[18];
			while (readFully(c.m_In, hdr, 0))
			{
				ByteBuffer bb = ByteBuffer.wrap(hdr);
				int nSize = bb.getInt(12);
				if (nSize < 0 || nSize > MAX_DATA_SIZE)
					break;
				byte[] payload = new byte[nSize];
				if (!readFully(c.m_In, payload, 0))
					break;
				byte[] packet = new byte[18 + nSize];
				System.arraycopy(hdr, 0, packet, 0, 18);
				System.arraycopy(payload, 0, packet, 18, nSize);
				synchronized (this)
				{
					List<AVPacket> list = m_AVPackets.computeIfAbsent(strKey, k -> new ArrayList<AVPacket>());
					list.add(new AVPacket(bb, payload));
					if (list.size() > MAX_KEEP_HEADERS)
						list.remove(0);
					if (list.size() > MAX_KEEP_PAYLOADS)
						list.get(list.size() - MAX_KEEP_PAYLOADS - 1).btPayload = null;
					m_AVCount.merge(strKey, 1, Integer::sum);
					User u = m_Users.get(nSockH);
					if (u != null && u.room != null)
					{
						for (User other : u.room.users)
						{
							Conn oc = (other == u) ? null : other.av.get(strKind);
							if (oc != null)
								oc.sendDroppable(packet);
						}
					}
				}
			}
		}
		finally
		{
			synchronized (this)
			{
				User u = m_Users.get(nSockH);
				if (u != null && u.av.get(strKind) == c)
					u.av.remove(strKind);
			}
		}
	}

	private void serveWB(Conn c) throws IOException
	{
		String strLine;
		while ((strLine = readLine(c.m_In)) != null)
		{
			String[] f = strLine.split("\t", -1);
			if (!"SLIDE".equals(f[0]))
				continue;
			byte[] data = new byte[parseInt(arg(f, 2))];
			if (!readFully(c.m_In, data, 0))
				break;
			synchronized (this)
			{
				m_Slides.put(arg(f, 1), data);
			}
		}
	}

	private void serveDS(Conn c, int nSockH, String strRoomNo) throws IOException
	{
		String strLine;
		while ((strLine = readLine(c.m_In)) != null)
		{
			String[] f = strLine.split("\t", -1);
			if (!"FRAME".equals(f[0]))
				continue;
			byte[] data = new byte[parseInt(arg(f, 3))];
			if (!readFully(c.m_In, data, 0))
				break;
			synchronized (this)
			{
				m_DSFrames.add(new DSFrame(nSockH, strRoomNo, parseInt(arg(f, 1)), parseInt(arg(f, 2)), data));
				if (m_DSFrames.size() > MAX_KEEP_FRAMES)
					m_DSFrames.remove(0);
				m_nDSFrameCount++;
			}
		}
	}

	private void serveHttp(Socket s)
	{
		try
		{
			count("HTTP");
			InputStream in = new BufferedInputStream(s.getInputStream());
			String strRequest = readLine(in);
			String strHeader;
			while ((strHeader = readLine(in)) != null && !strHeader.isEmpty())
			{
			}
			String[] p = (strRequest == null) ? new String[0] : strRequest.split(" ");
			String strPath = (p.length > 1) ? p[1].split("\\?")[0] : "";
			byte[] data = m_btUpdateFile;
			OutputStream out = s.getOutputStream();
			if (p.length > 1 && "GET".equals(p[0]) && "/update.apk".equals(strPath) && data != null)
			{
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/vnd.android.package-archive\r\nContent-Length: "
						+ data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(data);
			}
			else
			{
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			}
			out.flush();
		}
		catch (IOException e)
		{
			log("http: " + e);
		}
		finally
		{
			closeQuietly(s);
		}
	}

	// ---------------------------------------------------------------- commands (called under the lock)

	private void handle(User u, String[] f)
	{
		Room r = u.room;
		switch (f[0])
		{
		case "CLOGIN":
			u.strName = arg(f, 1);
			u.strUserType = arg(f, 2);
			u.strUserLevel = arg(f, 3);
			m_LastLogin.put(u.strName, new String[] { u.strUserType, u.strUserLevel, arg(f, 4), arg(f, 5) });
			if (arg(f, 4).isEmpty())
				enterLobby(u);
			else
				join(u, arg(f, 4), arg(f, 5));
			break;
		case "CJOIN":
			join(u, arg(f, 1), arg(f, 2));
			break;
		case "CCREATE":
		{
			while (m_Rooms.containsKey(String.valueOf(m_nNextRoomNo)))
				m_nNextRoomNo++;
			Room nr = newRoom(String.valueOf(m_nNextRoomNo++), arg(f, 1), arg(f, 3), arg(f, 5));
			nr.nMaxPerson = parseInt(arg(f, 2));
			nr.bAuto = "1".equals(arg(f, 4));
			join(u, nr.strRoomNo, nr.strPassword);
			break;
		}
		case "CCRS":
			if (r != null && isCaptain(u))
			{
				r.strRightState = arg(f, 1);
				sendRoom(r, null, "SRS", r.strRightState);
			}
			else
				u.main.sendLine("SERR", "Only the captain can change the rights");
			break;
		case "CWS":
			if (r != null)
				sendRoom(r, u, "SWS", arg(f, 1), arg(f, 2));
			break;
		case "CAA":
			if (r != null && !isCaptain(u))
			{
				User old = captainOf(r);
				if (old != null)
					setRight(old, "General");
				setRight(u, "Captain");
				sendUsers(r);
			}
			break;
		case "CPCR":
		{
			// A request goes to its receiver; an answer (sent by the receiver) back to the requester.
			int nTo = parseInt(arg(f, 3));
			User target = m_Users.get(nTo == u.nSockH ? parseInt(arg(f, 1)) : nTo);
			if (target != null && target.main != null)
				target.main.sendLine("SPCR", arg(f, 1), arg(f, 2), arg(f, 3), arg(f, 4), arg(f, 5));
			break;
		}
		case "CSIP_CONNECT":
			if (r != null)
			{
				User sip = new User();
				sip.nSockH = m_nNextSockH.getAndIncrement();
				sip.strName = arg(f, 1);
				sip.bSip = true;
				sip.room = r;
				r.users.add(sip);
				sendUsers(r);
			}
			break;
		case "CFUS":
		{
			String strLine = "SFUS\t" + arg(f, 1) + "\t" + parseInt(arg(f, 2));
			if (parseInt(arg(f, 2)) <= 0)
			{
				storeFile(u, arg(f, 1), new byte[0]);
				break;
			}
			u.uploads.add(new String[] { arg(f, 1), arg(f, 2) });
			if (u.fs != null)
				u.main.sendLine(strLine.split("\t"));
			else
				u.pendingFS.add(strLine);
			break;
		}
		case "CFDTS":
			if (!m_Files.containsKey(arg(f, 1)))
				u.main.sendLine("SERR", "No such file: " + arg(f, 1));
			else if (u.fs != null)
				u.fs.send(m_Files.get(arg(f, 1)));
			else
				u.pendingDownloads.add(arg(f, 1));
			break;
		case "COA":
			quit(u, parseInt(arg(f, 1)), parseInt(arg(f, 2)));
			break;
		case "CPING":
			u.main.sendLine("SPING", arg(f, 1));
			break;
		default:
			log("unknown command: " + f[0]);
		}
	}

	private void enterLobby(User u)
	{
		leaveCurrent(u);
		u.bLobby = true;
		u.strRight = u.isObserver() ? "Observer" : "General";
		u.main.sendLine("SLOGIN", String.valueOf(u.nSockH), u.strRight, DEFAULT_RIGHT_STATE, "", "");
		refreshLobby();
	}

	private Room newRoom(String strRoomNo, String strTitle, String strPassword, String strVideoMode)
	{
		Room r = new Room();
		r.strRoomNo = strRoomNo;
		r.strTitle = strTitle;
		r.strPassword = strPassword;
		r.strVideoMode = strVideoMode;
		m_Rooms.put(strRoomNo, r);
		return r;
	}

	private void join(User u, String strRoomNo, String strPassword)
	{
		Room r = m_Rooms.get(strRoomNo);
		if (r == null)
			r = newRoom(strRoomNo, strRoomNo, strPassword, DEFAULT_VIDEO_MODE);
		else if (!r.strPassword.isEmpty() && !r.strPassword.equals(strPassword))
		{
			u.main.sendLine("SERR", "Wrong password for room " + strRoomNo);
			return;
		}
		else if (r.nMaxPerson > 0 && r.users.size() >= r.nMaxPerson && !r.users.contains(u))
		{
			u.main.sendLine("SERR", "Room " + strRoomNo + " is full");
			return;
		}
		leaveCurrent(u);
		u.room = r;
		r.users.add(u);
		if (u.isObserver())
			u.strRight = "Observer";
		else if (captainOf(r) == null)
			u.strRight = "Captain";
		else
			u.strRight = r.bAuto ? "Speaker" : "General";
		u.main.sendLine("SLOGIN", String.valueOf(u.nSockH), u.strRight, r.strRightState, r.strRoomNo, r.strVideoMode);
		sendUsers(r);
		refreshLobby();
	}

	/** COA: type 0 leaves (a captain's right passes to the first one left), 1 hands the captain to textSockH nReason, 2 (captain only) closes the room. */
	private void quit(User u, int nType, int nReason)
	{
		Room r = u.room;
		if (r == null)
		{
			leaveCurrent(u);
			return;
		}
		boolean bCaptain = isCaptain(u);
		r.users.remove(u);
		u.room = null;
		if (bCaptain && nType <= 1)
		{
			for (User t : r.users)
				if ((nType == 0 || t.nSockH == nReason) && !t.bSip)
				{
					setRight(t, "Captain");
					break;
				}
		}
		if (bCaptain && nType == 2)
		{
			sendRoom(r, u, "SCLOSE");
			for (User t : r.users)
				t.room = null;
			r.users.clear();
			m_Rooms.remove(r.strRoomNo);
			refreshLobby();
			return;
		}
		sendUsers(r);
	}

	private void leaveCurrent(User u)
	{
		if (u.room != null)
		{
			Room r = u.room;
			r.users.remove(u);
			u.room = null;
			sendUsers(r);
		}
		if (u.bLobby)
		{
			u.bLobby = false;
			refreshLobby();
		}
	}

	private void storeFile(User u, String strName, byte[] data)
	{
		m_Files.put(strName, data);
		if (u.room != null)
			sendRoom(u.room, u, "SFDS", strName, String.valueOf(data.length));
	}

	private void setRight(User u, String strRight)
	{
		u.strRight = strRight;
		if (u.main != null)
			u.main.sendLine("SMR", strRight);
	}

	private boolean isCaptain(User u)
	{
		return "Captain".equals(u.strRight) && u.room != null;
	}

	private User captainOf(Room r)
	{
		for (User u : r.users)
			if ("Captain".equals(u.strRight))
				return u;
		return null;
	}

	private void sendUsers(Room r)
	{
		sendRoom(r, null, usersLine(r.users));
	}

	private String[] usersLine(List<User> users)
	{
		List<String> f = new ArrayList<String>();
		f.add("SUSERS");
		for (User u : users)
		{
			f.add(String.valueOf(u.nSockH));
			f.add(u.strName);
			f.add(u.strRight);
		}
		return f.toArray(new String[0]);
	}

	/** Sends a line to everyone in the room with a main socket, except `except`. */
	private void sendRoom(Room r, User except, String... fields)
	{
		for (User u : r.users)
			if (u != except && u.main != null)
				u.main.sendLine(fields);
	}

	private void refreshLobby()
	{
		List<User> lobby = new ArrayList<User>();
		for (User u : m_Users.values())
			if (u.bLobby)
				lobby.add(u);
		List<String> rooms = new ArrayList<String>();
		rooms.add("SROOMS");
		for (Room r : m_Rooms.values())
		{
			rooms.add(r.strRoomNo);
			rooms.add(r.strTitle);
			rooms.add(r.strPassword.isEmpty() ? "0" : "1");
		}
		String[] usersLine = usersLine(lobby);
		String[] roomsLine = rooms.toArray(new String[0]);
		for (User u : lobby)
		{
			u.main.sendLine(usersLine);
			u.main.sendLine(roomsLine);
		}
	}

	// ---------------------------------------------------------------- helpers

	private synchronized void count(String strKind)
	{
		m_ConnCount.merge(strKind, 1, Integer::sum);
	}

	private static String arg(String[] f, int i)
	{
		return (i < f.length) ? f[i] : "";
	}

	private static int parseInt(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** One '\n'-ended UTF-8 line without the ending ('\r' dropped too), null at end of stream. */
	private static String readLine(InputStream in) throws IOException
	{
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0 && b != '\n')
		{
			if (buf.size() > MAX_DATA_SIZE)
				throw new IOException("line too long");
			buf.write(b);
		}
		if (b < 0 && buf.size() == 0)
			return null;
		String s = buf.toString(StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** Fills data from nOffset on; false when the stream ends first. */
	private static boolean readFully(InputStream in, byte[] data, int nOffset) throws IOException
	{
		while (nOffset < data.length)
		{
			int n = in.read(data, nOffset, data.length - nOffset);
			if (n < 0)
				return false;
			nOffset += n;
		}
		return true;
	}

	private static void startThread(String strName, Runnable r)
	{
		Thread t = new Thread(r, strName);
		t.setDaemon(true);
		t.start();
	}

	private static void closeQuietly(java.io.Closeable c)
	{
		try
		{
			if (c != null)
				c.close();
		}
		catch (IOException e)
		{
		}
	}

	private static void log(String strMsg)
	{
		if (m_bVerbose)
			System.out.println("[standin] " + strMsg);
	}

	/** confPort httpPort [updateFile]: runs until killed, logging each line. */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: ConferenceServer confPort httpPort [updateFile]");
			System.exit(2);
		}
		m_bVerbose = true;
		ConferenceServer server = new ConferenceServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		if (args.length > 2)
			server.setUpdateFile(Files.readAllBytes(Paths.get(args[2])));
		server.start();
		System.out.println("ConferenceServer stand-in: conference 127.0.0.1:" + server.getConfPort()
				+ ", http 127.0.0.1:" + server.getHttpPort() + "/update.apk");
		Thread.currentThread().join();
	}
}

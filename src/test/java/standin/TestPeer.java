package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A raw protocol client for tests: "another participant" on the conference server stand-in.
 * Lines are kept in arrival order; waitFor takes the first one of a command and leaves the rest.
 */
public class TestPeer
{
	private Socket m_Socket;
	private OutputStream m_Out;
	private final List<String[]> m_Lines = new ArrayList<String[]>();
	private boolean m_bClosed = false;

	public TestPeer connect(String strHost, int nPort) throws IOException
	{
		m_Socket = new Socket(strHost, nPort);
		m_Socket.setTcpNoDelay(true);
		m_Out = m_Socket.getOutputStream();
		final BufferedReader in = new BufferedReader(new InputStreamReader(m_Socket.getInputStream(), StandardCharsets.UTF_8));
		Thread t = new Thread(() -> {
			try
			{
				String strLine;
				while ((strLine = in.readLine()) != null)
				{
					synchronized (m_Lines)
					{
						m_Lines.add(strLine.split("\t", -1));
						m_Lines.notifyAll();
					}
				}
			}
			catch (IOException e)
			{
			}
			synchronized (m_Lines)
			{
				m_bClosed = true;
				m_Lines.notifyAll();
			}
		}, "TestPeer-reader");
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** Sends CLOGIN; the answer (SLOGIN or SERR) is left for waitFor. */
	public TestPeer login(String strName, String strUserType, String strUserLevel, String strRoomNo, String strPassword) throws IOException
	{
		send("CLOGIN", strName, strUserType, strUserLevel, strRoomNo, strPassword);
		return this;
	}

	/** Sends one line: the fields joined by tabs, ended by '\n'. */
	public void send(String... fields) throws IOException
	{
		sendBytes((String.join("\t", fields) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** Writes raw bytes (file data, AV packets on a socket opened with send("AV1", ...)). */
	public synchronized void sendBytes(byte[] data) throws IOException
	{
		m_Out.write(data);
		m_Out.flush();
	}

	/**
	 * Takes the first received line whose first field is strCommand, waiting up to nTimeoutMs.
	 * Returns all its fields ([0] is the command), or null on timeout or when the socket closed.
	 */
	public String[] waitFor(String strCommand, long nTimeoutMs) throws InterruptedException
	{
		long nEnd = System.currentTimeMillis() + nTimeoutMs;
		synchronized (m_Lines)
		{
			while (true)
			{
				for (int i = 0; i < m_Lines.size(); i++)
				{
					if (m_Lines.get(i)[0].equals(strCommand))
						return m_Lines.remove(i);
				}
				long nLeft = nEnd - System.currentTimeMillis();
				if (nLeft <= 0 || m_bClosed)
					return null;
				m_Lines.wait(nLeft);
			}
		}
	}

	public void close() throws IOException
	{
		if (m_Socket != null)
			m_Socket.close();
	}
}

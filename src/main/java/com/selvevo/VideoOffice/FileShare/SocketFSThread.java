/*
 * Manages one file-sharing socket connection and moves whole files over it in either direction.
 * Connect opens the channel. Start creates a shared error counter and a send ring buffer and
 * launches the receive and send threads. Stop shuts the threads down and closes the channel, so
 * Connect must run again before another Start. Uploads begin when a chosen file passes the size
 * check and its name and length go to Send_CFUS; StartFileUpload then streams the file through the
 * send thread on an AsyncTask. Downloads read straight from the channel into a file under the
 * download directory whenever the receive thread's selector reports data, and the file and name
 * fields carry each transfer's state to the dialog or toast shown when it ends.
 */
package com.selvevo.VideoOffice.FileShare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ContextThemeWrapper;

import androidx.core.content.FileProvider;

import com.selvevo.VideoOffice.Common.StorageInfo;
import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.Network.SocketUtility;
import com.selvevo.VideoOffice.StartupParam;
import com.selvevo.VideoOffice_3_6.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;

public class SocketFSThread {

    private FSSendSocketThread		m_SendSocketThread = null;
    private FSRecvSocketThread		m_RecvSocketThread = null;
    private FSSocketRingBuffer		m_SendRingBuffer = null;
    private SocketChannel			m_Socket = null;
    /**
     * Created fresh by each Start and handed to both the receive and send threads, so both count
     * into one shared counter; Stop drops it.
     */
    private AtomicInteger			m_ErrorCount = null;
    private String					m_strUploadFileName = null;
    private String					m_strDownloadFileName = null;
    /**
     * Target of the current download; it outlives the transfer so the open prompt shown afterwards
     * can pass it to a viewer, and it is cleared when the user answers that prompt.
     */
    private File					m_DownloadFile = null;
    private File					m_UploadFile = null;
    /**
     * Byte count the download loop reads up to; it keeps the loop from taking socket data past the
     * end of the file.
     */
    private int						m_nDownloadFileLength = 0;
    /**
     * Set by Start and cleared by Stop; SendMsg forwards nothing while it is false.
     */
    private boolean					m_bRunning = false;
    /**
     * Both transfer flags are set in onPreExecute and cleared at the end of doInBackground, so
     * each is true while its task is running.
     */
    private boolean					m_bOnDownloadTask = false;
    private boolean					m_bOnUploadTask = false;


    /**
     * Returns true only when SocketUtility.Connect yields a channel; Start and both transfer tasks
     * use that stored channel.
     */
    public boolean Connect()
    {
        VOALogger.info("SocketFSThread", "Connect", "Connect filesharing...");

        m_Socket = SocketUtility.Connect(Global.g_pStartupParam.mwAddress, Define.DEFAULT_SOCKET_TIMEOUT, true, false);
        if (m_Socket != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean IsOnDownloading()
    {
        return m_bOnDownloadTask;
    }

    public boolean IsOnUploading() { return m_bOnUploadTask; }

    /**
     * Keeps the file at filePath as the pending upload and, when it fits within MAXSHAREFILE_SIZE,
     * passes its name and length to Send_CFUS; the transfer itself starts later through
     * StartFileUpload.
     */
    public void OnUploadFileSelected(String filePath, String fileName)
    {
        try
        {
            m_UploadFile = new File(filePath);
            if((m_UploadFile != null) && (m_UploadFile.exists() == true))
            {
                // The name that is sent comes from the path, not from the fileName argument.
                m_strUploadFileName = m_UploadFile.getName();

                long fileLength = m_UploadFile.length();
                // The length is compared as a long before the int cast, so a file over the limit
                // is turned away here and its length is never narrowed.
                if(fileLength <= StartupParam.MAXSHAREFILE_SIZE)
                {
                    Global.g_pVOManager.Send_CFUS(m_strUploadFileName, (int)fileLength);
                }
                else
                {
                    // The notice shows the limit divided by 1E07 and truncated to an int.
                    Global.getMainActivity().showNoticeHandler(
                            R.string.MLMSG_ERROR,
                            String.format(
                                    Utility.getString(R.string.MLMSG_581),
                                    (int) (StartupParam.MAXSHAREFILE_SIZE / 1E07)),
                            false);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Messages are dropped without notice when the session is not running or the send thread is
     * missing.
     */
    public void SendMsg(String strMsg)
    {
        if((m_SendSocketThread != null) && (strMsg != null) && (m_bRunning == true))
        {
            m_SendSocketThread.SendMsg(strMsg);
        }
    }

    public void SendPing()
    {

    }

    /**
     * Returns false with nothing changed when a session is already running or Connect has produced
     * no channel; Stop sets the channel to null, so each restart needs a new Connect.
     */
    public boolean Start()
    {
        VOALogger.info("SocketFSThread", "Start", "Start filesharing...");

        if(m_bRunning == true)
        {
            return false;
        }

        if(m_Socket == null)
        {
            return false;
        }

        try
        {
            m_SendRingBuffer = new FSSocketRingBuffer(16384, 2, 0);

            m_ErrorCount = new AtomicInteger(0);
            m_bRunning = true;
            // Both threads share the one channel and the error counter created just above.
            m_RecvSocketThread = new FSRecvSocketThread(m_Socket, 8192, m_ErrorCount);
            if(m_RecvSocketThread != null)
            {
                m_RecvSocketThread.Start();
            }

            m_SendSocketThread = new FSSendSocketThread(m_Socket, m_SendRingBuffer, m_ErrorCount);
            if(m_SendSocketThread != null)
            {
                m_SendSocketThread.Start();
            }

            // Send_FS1 is issued only after both threads have been started.
            if(Global.g_pMediaNetManager != null)
            {
                Global.g_pMediaNetManager.Send_FS1();
            }

            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true once the download task is queued. It returns false when the name would put the
     * file outside the download directory, when an older file of that name is still present after
     * the delete, or when any step throws.
     */
    public boolean StartFileDownload(String strFileName, int nFileLength)
    {
        try
        {
            m_strDownloadFileName = strFileName;
            m_nDownloadFileLength = nFileLength;

            String strDownloadDir = StorageInfo.GetDownloadDirectory(true);
            // The name is appended as given, so a name such as ../x.txt would point above the
            // download directory; the check below rejects that case.
            String strFilePath = strDownloadDir + m_strDownloadFileName;
            if(isInsideDirectory(strDownloadDir, strFilePath) == false)
            {
                return false;
            }

            // Any earlier file with this name is deleted first; if it still exists afterwards, the
            // method falls through and returns false.
            Utility.deleteFile(strFilePath);
            m_DownloadFile = new File(strFilePath);

            if((m_DownloadFile != null) && (m_DownloadFile.exists() == false))
            {
                if(Global.g_pVOManager != null)
                {
                    // The name and length go to Send_CFDTS before the task begins reading from the
                    // channel.
                    Global.g_pVOManager.Send_CFDTS(m_strDownloadFileName, m_nDownloadFileLength);
                }

                new FileDownloadTask().execute();
                return true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Both paths are made canonical, which resolves . and .. segments and symbolic links, and the
     * target must start with the base plus a trailing separator. For base /data/dl, the target
     * /data/dl/a.txt passes and /data/a.txt fails. /data/dlx/a.txt also fails because the prefix
     * is /data/dl/, and /data/dl itself fails as well. A null or empty base is treated as the
     * current directory.
     */
    private static boolean isInsideDirectory(String strBaseDir, String strFilePath) throws IOException
    {
        String strBase = new File((strBaseDir == null || strBaseDir.isEmpty()) ? "." : strBaseDir).getCanonicalPath();
        String strTarget = new File(strFilePath).getCanonicalPath();
        String strPrefix = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;
        return strTarget.startsWith(strPrefix);
    }

    /**
     * Needs a file chosen through OnUploadFileSelected and no upload in progress. execute runs
     * onPreExecute before it returns, so the busy flag is already set when a second call arrives.
     */
    public boolean StartFileUpload(String strPath)
    {
        try
        {
            if((m_bOnUploadTask == false) && (m_UploadFile != null))
            {
                new FileUploadTask().execute();
                return true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Clears the running flag first so SendMsg stops forwarding, stops both threads, and only then
     * closes the channel they use; a failed close is printed and the remaining fields are still
     * reset.
     */
    public void Stop()
    {
        VOALogger.info("SocketFSThread", "Stop", "Stop filesharing...");

        m_bRunning = false;

        if(m_RecvSocketThread != null)
        {
            m_RecvSocketThread.Stop();

            m_RecvSocketThread = null;
        }

        if(m_SendSocketThread != null)
        {
            m_SendSocketThread.Stop();

            m_SendSocketThread = null;
        }

        try
        {
            if(m_Socket != null)
            {
                m_Socket.close();
                m_Socket = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        m_SendRingBuffer = null;
        m_ErrorCount = null;
    }

    /**
     * Receives m_nDownloadFileLength bytes from the channel into m_DownloadFile on a background
     * thread, then asks the user whether to open the result.
     */
    class FileDownloadTask extends AsyncTask<Void, Integer, Integer>
    {
        @Override
        protected Integer doInBackground(Void... params)
        {
            // The stream is closed also when a write or read throws.
            try (FileOutputStream fos = new FileOutputStream(m_DownloadFile))
            {

                byte[] byteBuffer = new byte[8192 + 1];
                int nFileLength = m_nDownloadFileLength;
                int nReadSize = 0;
                int nTotalRead = 0;
                long prev_progress_tick = 0;
                long curr_tick = 0;
                // The transfer is abandoned once this many ticks pass without a read that returns
                // data; prev_tick is reset after each such read.
                long nClientTimeout = 10000;
                long prev_tick = Global.GetTickCount();

                while((nTotalRead < nFileLength) && (Global.g_bWantClose == false))
                {
                    curr_tick = Global.GetTickCount();

                    // Readiness is polled on the receive thread's selector, so Start must have run
                    // and that thread must still exist.
                    if(SocketUtility.IsSocketReadable(m_RecvSocketThread.GetSelector()))
                    {
                        // Reads are capped at what remains, so no bytes beyond the file are taken
                        // from the channel; a 20000-byte file is read as at most 8192, 8192 and
                        // 3616.
                        int nBufferLen = Math.min(nFileLength - nTotalRead, 8192);

                        nReadSize = SocketUtility.Read(m_Socket, byteBuffer, nBufferLen);
                        if(nReadSize > 0)
                        {
                            fos.write(byteBuffer, 0, nReadSize);

                            nTotalRead += nReadSize;

                            if (Global.g_pFileShareDialog != null)
                            {
                                // Progress is redrawn at most every 200 ticks, plus once on the
                                // final chunk so the bar ends at full; prev_progress_tick starts
                                // at 0, so the first chunk usually redraws at once.
                                if ((curr_tick - prev_progress_tick >= 200) || (nTotalRead >= nFileLength))
                                {
                                    Global.g_pFileShareDialog.setProgressValue(nTotalRead, nFileLength);
                                    prev_progress_tick = curr_tick;
                                }
                            }

                            prev_tick = curr_tick;
                        }
                        else
                        {
                            // Give up when no data has arrived within the timeout
                            if(curr_tick - prev_tick >= nClientTimeout)
                            {
                                break;
                            }
                        }
                    }
                    else
                    {
                        if(curr_tick - prev_tick >= nClientTimeout)
                        {
                            break;
                        }
                        else
                        {
                            // Sleeps briefly between polls while nothing is readable.
                            Utility.Sleep(1);
                        }
                    }
                }

                fos.flush();
                fos.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            // Reached whether the loop finished, timed out, was told to close or threw;
            // doInBackground returns null in every case, so onPostExecute cannot tell a short file
            // from a full one.
            m_bOnDownloadTask = false;

            return null;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Runs on the UI thread after the transfer and offers to open the downloaded file.
            ContextThemeWrapper pContextWrapper = new ContextThemeWrapper(Global.getMainActivity(),
                    android.R.style.Theme_Holo);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(pContextWrapper);

            alertDialogBuilder.setTitle(Utility.getString(R.string.MLMSG_CONFIRMATION));
            alertDialogBuilder
                    .setMessage(Utility.getString(R.string.MLMSG_120))
                    .setPositiveButton(Utility.getString(R.string.select_yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(Global.g_pFileShareDialog != null)
                            {
                                Global.g_pFileShareDialog.CloseDialog();
                            }

                            int nResult = 0;

                            try
                            {
                                Intent myIntent = new Intent();

                                myIntent.setAction(Intent.ACTION_VIEW);
                                String strType = Utility.getMimeType(m_DownloadFile.getAbsolutePath());
                                if (strType != null)
                                {
                                    Uri fileUri = null;
                                    if (Build.VERSION.SDK_INT >= 24)
                                    {
                                        fileUri = FileProvider.getUriForFile(Global.getMainActivity(), "com.selvevo.VideoOffice_3_6.fileprovider", m_DownloadFile);
                                    }
                                    else
                                    {
                                        fileUri = Uri.fromFile(m_DownloadFile);
                                    }

                                    if (fileUri != null)
                                    {
                                        myIntent.setDataAndType(fileUri, strType);
                                        // The grant lets the viewing app read the content URI.
                                        myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        Global.getMainActivity().startActivity(myIntent);
                                        nResult = 1;
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }

                            m_DownloadFile = null;

                            // The error notice appears when no MIME type is found, no URI is
                            // built, or starting the viewer throws.
                            if(nResult != 1)
                            {
                                Global.getMainActivity().showNoticeHandler(R.string.MLMSG_ERROR, Utility.getString(R.string.MLMSG_231), false);
                            }
                        }
                    });
            alertDialogBuilder.setNegativeButton(Utility.getString(R.string.select_no), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();

                    m_DownloadFile = null;
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

            // The name and length are cleared as soon as the prompt is shown; the button handlers
            // only use m_DownloadFile.
            m_strDownloadFileName = null;
            m_nDownloadFileLength = 0;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Set on the UI thread before the background work starts, so IsOnDownloading reports
            // true from the moment execute returns.
            m_bOnDownloadTask = true;

            if(Global.g_pFileShareDialog != null)
            {
                Global.g_pFileShareDialog.setProgressValue(0, m_nDownloadFileLength);
            }
        }
    }

    /**
     * Streams m_UploadFile in chunks through the send thread and reports the outcome with a toast.
     */
    class FileUploadTask extends AsyncTask<Void, Integer, Integer>
    {
        /**
         * Stays true unless a send returns no bytes or an exception is thrown; a file that ends
         * early stops the loop and leaves it true.
         */
        private boolean		m_bResult = true;

        @Override
        protected Integer doInBackground(Void... params)
        {
            // The stream is closed also when a read or send throws.
            try (FileInputStream fis = new FileInputStream(m_UploadFile))
            {

                byte[] byteBuffer = new byte[8192 + 1];
                // The length is read when the task starts, so the loop runs to the file's size at
                // that moment.
                int nFileLength = (int)m_UploadFile.length();
                int nReadSize = 0;
                int nSendSize = 0;
                int nTotalSend = 0;
                long prev_progress_tick = 0;
                long curr_tick = 0;

                while((nTotalSend < nFileLength) && (Global.g_bWantClose == false))
                {
                    curr_tick = Global.GetTickCount();

                    {
                        int nBufferLen = Math.min(nFileLength - nTotalSend, 8192);

                        nReadSize = fis.read(byteBuffer, 0, nBufferLen);
                        if(nReadSize > 0)
                        {
                            // The total counts bytes read from the file and grows before the send,
                            // so progress reflects bytes handed to the send thread.
                            nTotalSend += nReadSize;

                            if(m_SendSocketThread != null)
                            {
                                nSendSize = m_SendSocketThread.SendData(byteBuffer, nReadSize);
                            }

                            // A send that returns zero or less ends the upload as failed;
                            // nSendSize starts at 0, so a missing send thread on the first chunk
                            // also fails.
                            if(nSendSize > 0)
                            {
                                if (Global.g_pFileShareDialog != null)
                                {
                                    if ((curr_tick - prev_progress_tick >= 200) || (nTotalSend >= nFileLength))
                                    {
                                        Global.g_pFileShareDialog.setProgressValue(nTotalSend, nFileLength);
                                        prev_progress_tick = curr_tick;
                                    }
                                }
                            }
                            else
                            {
                                m_bResult = false;
                                break;
                            }
                        }
                        else
                        {
                            // A read of 0 or -1 means the file ran out before its recorded length;
                            // the loop ends and the result stays true.
                            break;
                        }
                    }

                    // Each pass ends with a short sleep, which paces how fast chunks are handed to
                    // the send thread.
                    Utility.Sleep(1);
                }

                fis.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();

                m_bResult = false;
            }

            m_bOnUploadTask = false;

            return null;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if (m_bResult == true)
            {
                Global.getMainActivity().toastMsg( String.format("File upload completed. (%s)", m_strUploadFileName), Define.TOAST_KIND_INFORMATION, false);
            }
            else
            {
                Global.getMainActivity().toastMsg( String.format("File upload failed. (%s)", m_strUploadFileName), Define.TOAST_KIND_ERROR, false);
            }

            // With the file cleared, the next StartFileUpload needs a new OnUploadFileSelected.
            m_strUploadFileName = null;
            m_UploadFile = null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Set on the UI thread during execute, before the background work, which keeps
            // StartFileUpload from starting a second task.
            m_bOnUploadTask = true;
        }
    }
}

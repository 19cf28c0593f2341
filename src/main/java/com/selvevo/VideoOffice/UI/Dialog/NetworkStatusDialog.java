/*
 * Shows a small floating, draggable overlay with live upload and download rates, Wi-Fi signal
 * strength and CPU usage, driven by two self-rescheduling one-second handlers. OpenDialog builds
 * the window, starts a CPUMonitor if none exists in Global, and arms both handlers. CloseDialog
 * reverses this. Each network tick reads the byte counters in SocketUtility, shows them, then
 * zeroes them, so each reading covers the bytes moved since the previous tick.
 * Global.g_bCheckNetwork is the shared flag that keeps the network loop alive.
 */
package com.selvevo.VideoOffice.UI.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevo.VideoOffice.Common.CPUMonitor;
import com.selvevo.VideoOffice.Common.VOALogger;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.Network.SocketUtility;
import com.selvevo.VideoOffice_3_6.R;

public class NetworkStatusDialog extends DialogBase {
	
	private ConnectivityManager m_ConnectivityManager = null;
	/**
	 * Set only in the constructor, and only if the active network is Wi-Fi at that moment.
	 * Otherwise the RSSI row is never updated for the life of this object.
	 */
	private WifiManager			m_WifiManager = null;
	
	private ViewGroup m_ParentView = null;
	
	/**
	 * Per-tick rates in whichever unit is currently displayed (KB/s, Mbps or Kbps), despite the
	 * field names.
	 */
	private double m_ulSentBytePerSec = 0;
	private double m_ulRecvBytePerSec = 0;
	/**
	 * Byte totals gathered over the logging window and cleared each time they are logged.
	 */
	private double m_ulSentBytePerMin = 0;
	private double m_ulRecvBytePerMin = 0;
	private int m_nCheckNetworkCount = 0;
	private TextView m_TxText = null;
	private TextView m_RxText = null;
	private TextView m_RssiText = null;
	private TextView m_CPUText = null;
	private ImageView m_RssiImage = null;
	/**
	 * Flipped by every touch on the overlay. True shows bits per second and false shows kilobytes
	 * per second.
	 */
	private boolean	m_bShowMbps = true;
	private boolean m_bIsOpen = false;
	
	/**
	 * Remembers the last Wi-Fi level drawn, so the icon is replaced only when the level changes.
	 * Because it starts at 0, a first reading of 0 leaves the layout's own image in place.
	 */
	private Handler m_hCheckNetwork = new Handler (new Handler.Callback() {
		int m_nLastWifiLevel = 0;
		public boolean handleMessage(Message msg) {
			
			// Runs before the counters are zeroed further down, so no bytes are lost from the
			// logged totals.
			m_ulSentBytePerMin += SocketUtility.m_ulSentDataSize;
			m_ulRecvBytePerMin += SocketUtility.m_ulRecvDataSize;
			
			++m_nCheckNetworkCount;
					
			// The count passes 60 on the 61st tick, so each log line covers the 61 samples taken
			// since the last reset. For example, 7,500,000 bytes sent logs as 60.00 Mb.
			if( m_nCheckNetworkCount > 60 ) {
				
				VOALogger.error("NetworkStatusDialog", "CheckNetwork", 
						String.format("Sent: %.2f Mb, Recv: %.2f Mb, Total %.2f Mb", 
								m_ulSentBytePerMin*8/1000000, m_ulRecvBytePerMin*8/1000000, (m_ulSentBytePerMin + m_ulRecvBytePerMin)*8/1000000));
				
				m_nCheckNetworkCount 	= 0;
				m_ulSentBytePerMin 		= 0;
				m_ulRecvBytePerMin 		= 0;
			}
			
			if( m_bShowMbps == false ) {
				
				// KByte
				m_ulSentBytePerSec = SocketUtility.m_ulSentDataSize / 1000.0;
				
				if( m_ulSentBytePerSec > 200 ) {
					m_TxText.setTextColor(Color.RED);
				} else {
					m_TxText.setTextColor(Color.WHITE);
				}
				m_TxText.setText(String.format("%.2f KB/s", m_ulSentBytePerSec));
				
				SocketUtility.m_ulSentDataSize = 0;
				
				// KByte
				m_ulRecvBytePerSec = SocketUtility.m_ulRecvDataSize / 1000.0;
				
				if( m_ulRecvBytePerSec > 200 ) {
					m_RxText.setTextColor(Color.RED);
				} else {
					m_RxText.setTextColor(Color.WHITE);
				}
				m_RxText.setText(String.format("%.2f KB/s", m_ulRecvBytePerSec));
				
				SocketUtility.m_ulRecvDataSize = 0;
				
			} else {
			
				// Mbps
				m_ulSentBytePerSec = SocketUtility.m_ulSentDataSize * 8.0 / 1000000.0;
						
				if( m_ulSentBytePerSec > 1 ) {
					
					if( m_ulSentBytePerSec > 1.6 ) {
						m_TxText.setTextColor(Color.RED);
					} else {
						m_TxText.setTextColor(Color.WHITE);
					}
					m_TxText.setText(String.format("%.3f Mbps", m_ulSentBytePerSec));
				} else {
					
					// Kbps
					m_ulSentBytePerSec = SocketUtility.m_ulSentDataSize * 8.0 / 1000.0;
					
					if( m_ulSentBytePerSec > 500 ) {
						m_TxText.setTextColor(Color.RED);
					} else {
						m_TxText.setTextColor(Color.WHITE);
					}
					m_TxText.setText(String.format("%.1f Kbps", m_ulSentBytePerSec));
				}
				
				// Zeroing after display makes the next tick measure a fresh interval. Any other
				// code that also adds to this shared counter feeds the next reading.
				SocketUtility.m_ulSentDataSize = 0;
				
				// Mbps
				m_ulRecvBytePerSec = SocketUtility.m_ulRecvDataSize * 8.0 / 1000000.0;
				
				if( m_ulRecvBytePerSec > 1 ) {
									
					if( m_ulRecvBytePerSec > 1.6 ) {
						m_RxText.setTextColor(Color.RED);
					} else {
						m_RxText.setTextColor(Color.WHITE);
					}
					m_RxText.setText(String.format("%.3f Mbps", m_ulRecvBytePerSec));
				} else {
					
					// Kbps
					m_ulRecvBytePerSec = SocketUtility.m_ulRecvDataSize * 8.0 / 1000.0;
					
					if( m_ulRecvBytePerSec > 500 ) {
						m_RxText.setTextColor(Color.RED);
					} else {
						m_RxText.setTextColor(Color.WHITE);
					}
					m_RxText.setText(String.format("%.1f Kbps", m_ulRecvBytePerSec));
				}
				
				SocketUtility.m_ulRecvDataSize = 0;
			}
			
			if(m_WifiManager != null) {
				int nState = 0;
				if(m_WifiManager != null) {
					nState = m_WifiManager.getWifiState();
				}
				
				if( nState == WifiManager.WIFI_STATE_ENABLED ) {		
						
					WifiManager manager = (WifiManager) Global.getMainActivity().getSystemService(Context.WIFI_SERVICE);

					if(manager != null) {
						WifiInfo info = manager.getConnectionInfo();

						if( info != null ) {
							int numberOfLevels = 5;
							int nRssi = info.getRssi();
							// With five levels the result is 0 to 4, and each value maps to one
							// icon below. Levels 0 and 1 are also shown in red.
							int level = WifiManager.calculateSignalLevel(nRssi, numberOfLevels);

							if( m_RssiImage != null && m_nLastWifiLevel != level ) {
								if( level == 4 ) {
									m_RssiImage.setImageResource(R.drawable.ic_signal_wifi_4);
								}
								else if( level == 3 ) {
									m_RssiImage.setImageResource(R.drawable.ic_signal_wifi_3);
								}
								else if( level == 2 ) {
									m_RssiImage.setImageResource(R.drawable.ic_signal_wifi_2);
								}
								else if( level == 1 ) {
									m_RssiImage.setImageResource(R.drawable.ic_signal_wifi_1);
								}
								else {
									m_RssiImage.setImageResource(R.drawable.ic_signal_wifi_0);
								}
								
								m_nLastWifiLevel = level;
							}
							
							if( level <= 1 ) {
								m_RssiText.setTextColor(Color.RED);
							}
							else {
								m_RssiText.setTextColor(Color.WHITE);
							}
							
							// Renders, for example, "-62 dBm [ 3 ]".
							m_RssiText.setText(String.format("%d dBm [ %d ]", nRssi, level));
						}
						else {
							m_RssiImage.setImageResource(R.drawable.ic_signal_wifi_0);
							m_RssiText.setText(String.format("%d dBm [ %d ]", 0, 0));
						}
					}
					else {
						m_RssiImage.setImageResource(R.drawable.ic_signal_wifi_0);
						m_RssiText.setText(String.format("%d dBm [ %d ]", 0, 0));
					}
				}
			}
			
			// Reschedules only while the flag is set. CloseDialog clears the flag and removes any
			// pending message, so the loop stops after at most the tick already running.
			if( Global.g_bCheckNetwork ) {
				m_hCheckNetwork.sendEmptyMessageDelayed(0, 1000);
			}
			
			return true;
		}
	});
	
	/**
	 * Refreshes the CPU label every second from values that CPUMonitor publishes in its static
	 * fields.
	 */
	private Handler m_hUpdateCPUUsage = new Handler (new Handler.Callback() {
		
		public boolean handleMessage(Message msg) {
			
			if( CPUMonitor.m_cPUVOA > 50 ) {
				m_CPUText.setTextColor(Color.RED);
			}
			else {
				m_CPUText.setTextColor(Color.WHITE);
			}
			
			// "%%" prints a literal percent sign. m_cPUVOA comes first and m_cPUTotalP in
			// parentheses, both truncated to int. Above 50 the text turns red.
			m_CPUText.setText(String.format("%d %% ( %d %% ) ", (int)CPUMonitor.m_cPUVOA, (int)CPUMonitor.m_cPUTotalP));
			// Reschedules unconditionally. Only removeMessages in CloseDialog ends this loop.
			m_hUpdateCPUUsage.sendEmptyMessageDelayed(0, 1000);
			
			return true;
		}
	});
	
	/**
	 * Connectivity is checked once here, so a later switch to Wi-Fi does not enable the signal
	 * display.
	 */
	public NetworkStatusDialog( ViewGroup view ) {
		
		m_ParentView = view;
		
		if( Global.getMainActivity() != null ) {
			m_ConnectivityManager = (ConnectivityManager)Global.getMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
			if(m_ConnectivityManager != null) {
				NetworkInfo activeInfo = m_ConnectivityManager.getActiveNetworkInfo();
				
				if(activeInfo != null) {
					int nType = activeInfo.getType();
					int nSubType = activeInfo.getSubtype();
					String strSubName = activeInfo.getSubtypeName();
					
					if( nType == ConnectivityManager.TYPE_WIFI ) {
						m_WifiManager = (WifiManager)Global.getMainActivity().getSystemService(Context.WIFI_SERVICE);
					}
				}
			}
		}
	}
	
	public void CloseDialog() {
		// Captured before g_pCPUMonitor is cleared, so the CPU handler's pending message is still
		// removed below. The monitor in Global is stopped even if this dialog did not create it.
		boolean bCPUMonitor = Global.g_pCPUMonitor != null;
		
		if( bCPUMonitor ) {
			Global.g_pCPUMonitor.Stop();
			Global.g_pCPUMonitor = null;
		}
		
		Global.g_bCheckNetwork = false;
		m_hCheckNetwork.removeMessages(0);
		
		if( bCPUMonitor ) {
			m_hUpdateCPUUsage.removeMessages(0);
		}
		
		// Resetting to null lets a later OpenDialog build a fresh window.
		if( m_PopupDialog != null ) {
			m_PopupDialog.dismiss();
			m_PopupDialog = null;
			m_bIsOpen = false;
		}
	}
	
	public boolean IsOpen() {
		return m_bIsOpen;
	}
	
	@SuppressLint("RtlHardcoded")
	public void OpenDialog() {
		
		// Runs on every call, even when the dialog already exists, so the shared monitor is always
		// running after this method returns.
		if( Global.g_pCPUMonitor == null ) {
			Global.g_pCPUMonitor = new CPUMonitor();
			Global.g_pCPUMonitor.Start();
		}
		
		// Guards against building a second window. Repeated calls while open only do the monitor
		// check above.
		if(m_PopupDialog == null) {
			
			LayoutInflater inflater = (LayoutInflater)m_ParentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_PopupWindowView = inflater.inflate(R.layout.dialog_network, m_ParentView, false);
			
			try {
				m_PopupWindowView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
				
				// Measuring with UNSPECIFIED gives the content's natural size, which later becomes
				// the window's width and height. If this throws, the trace is printed and the
				// dialog is still built.
				m_PopupWindowView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

				m_PopupWindowView.layout(0, 0, m_PopupWindowView.getMeasuredWidth(), m_PopupWindowView.getMeasuredHeight());
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			m_TxText = (TextView)m_PopupWindowView.findViewById(R.id.text_tx);
			m_RxText = (TextView)m_PopupWindowView.findViewById(R.id.text_rx);
			m_RssiText = (TextView)m_PopupWindowView.findViewById(R.id.text_rssi);
			m_CPUText = (TextView)m_PopupWindowView.findViewById(R.id.text_cpu);
			m_RssiImage = (ImageView)m_PopupWindowView.findViewById(R.id.image_rssi);
			
			m_PopupDialog = new Dialog(m_ParentView.getContext());
			m_PopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			m_PopupDialog.setContentView(m_PopupWindowView);
			m_PopupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			m_PopupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// NOT_TOUCH_MODAL passes touches outside the overlay to the window behind it. Together
			// with NOT_FOCUSABLE below, this keeps the underlying screen usable while the overlay
			// is shown.
			m_PopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			
			m_PopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			m_PopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			
			WindowManager.LayoutParams lpw = m_PopupDialog.getWindow().getAttributes();
			lpw.width 		= m_PopupWindowView.getMeasuredWidth();
			lpw.height 		= m_PopupWindowView.getMeasuredHeight();
			
			m_PopupDialog.getWindow().setAttributes(lpw);
			
			// With this set, the back key does not cancel the dialog. Back presses are forwarded
			// by the key listener instead.
			m_PopupDialog.setCancelable(false);
			m_PopupDialog.show();
			m_bIsOpen = true;
			Global.g_bCheckNetwork = true;
			m_hCheckNetwork.sendEmptyMessageDelayed(0, 1000);
			
			WindowManager.LayoutParams params = m_PopupDialog.getWindow().getAttributes();

			// Starts in the bottom-right corner. The first drag switches gravity to top-left, so x
			// and y become absolute offsets.
			params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			m_PopupDialog.getWindow().setAttributes(params);

			m_PopupWindowView.setOnTouchListener(new View.OnTouchListener() {
				private int dx = 0;
				private int dy = 0;

				@SuppressLint({ "ClickableViewAccessibility", "RtlHardcoded" })
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					
					switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Each touch flips the display mode once.
						m_bShowMbps = !m_bShowMbps;
						// Stores where inside the view the finger landed, so dragging keeps that
						// point under the finger.
						dx = (int) motionEvent.getX();
						dy = (int) motionEvent.getY();
						break;

					case MotionEvent.ACTION_MOVE:
						// Example: touching at (20,10) inside the view and moving to raw (500,300)
						// places the window's top-left corner at (480,290).
						int x = (int) motionEvent.getRawX();
						int y = (int) motionEvent.getRawY();
						int left = x - dx;
						int top = y - dy;

						WindowManager.LayoutParams params = m_PopupDialog.getWindow().getAttributes();

						params.gravity = Gravity.LEFT | Gravity.TOP;
						params.x = left;
						params.y = top;

						m_PopupDialog.getWindow().setAttributes(params);
					}
					// Consumes every touch event, so the overlay's child views receive no clicks.
					return true;
				}
			});
						
			m_PopupDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Routes any cancel through the same teardown, so handlers and the CPU monitor
					// stop too.
					CloseDialog();
				}
			});
			
			m_PopupDialog.setOnKeyListener(new Dialog.OnKeyListener() {  
				@Override  
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					
					// Volume keys are always consumed, even when no audio manager exists. Only the
					// key-down event is forwarded, which avoids a double adjustment per press.
					if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
						
						if( Global.g_pAudioDeviceManager != null && event.getAction() == KeyEvent.ACTION_DOWN ) {
							Global.g_pAudioDeviceManager.onKeyVolume(keyCode, event);
						}
						
						return true;
					}
					
					if( event.getAction() == KeyEvent.ACTION_DOWN ) {					
						if( keyCode == KeyEvent.KEYCODE_BACK ) {
							// Back is forwarded to the main activity, and false is returned so the
							// dialog does not treat the key as handled.
							Global.getMainActivity().onBackPressed();
						}
					}  

					return false;  
				}  
			});
			
			m_PopupDialog.setVolumeControlStream(Global.g_nOutputStreamType); 
			
			// Arms the CPU loop only when a monitor exists, which mirrors the condition
			// CloseDialog uses to remove it.
			if( Global.g_pCPUMonitor != null ) {
				m_hUpdateCPUUsage.sendEmptyMessageDelayed(0, 1000);
			}
		}
	}
	
	public void setVolumeControlStream(int nStreamType) {
		// Does nothing if the dialog is not open, and skips the call when the stream type is
		// already the requested one.
		if(m_PopupDialog != null && m_PopupDialog.getVolumeControlStream() != nStreamType) {
			m_PopupDialog.setVolumeControlStream(nStreamType);
		}
	}
}

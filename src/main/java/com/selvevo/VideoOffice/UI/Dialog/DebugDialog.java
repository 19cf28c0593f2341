/*
 * Builds and shows a popup of diagnostic switches and actions over a host view group. It reads and
 * writes the app's shared static state in Global and StartupParam. OpenDialog inflates the layout
 * and measures it at its natural size. It then binds every checkbox, button and radio button to a
 * handler and sets each control's initial checked, enabled and visible state from current global
 * state. Finally it shows a no-title dialog sized to that measurement. Every click handler closes
 * the dialog before acting, so each later OpenDialog rebuilds all controls from fresh state, and
 * IsOpen reports the flag that OpenDialog raises and CloseDialog clears.
 */
package com.selvevo.VideoOffice.UI.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.selvevo.VideoOffice.Common.StorageInfo;
import com.selvevo.VideoOffice.Common.UI.FilePickerActivity;
import com.selvevo.VideoOffice.Common.UpdateApp;
import com.selvevo.VideoOffice.Common.Utility;
import com.selvevo.VideoOffice.Define;
import com.selvevo.VideoOffice.Global;
import com.selvevo.VideoOffice.MediaEngine.HWVideoDecoder;
import com.selvevo.VideoOffice.Native;
import com.selvevo.VideoOffice.Network.VONetManager;
import com.selvevo.VideoOffice.StartupParam;
import com.selvevo.VideoOffice.VideoOfficeActivity;
import com.selvevo.VideoOffice.Whiteboard.SocketWBThread;
import com.selvevo.VideoOffice.Whiteboard.WBGlobal;
import com.selvevo.VideoOffice_3_6.R;

import java.io.File;

/**
 * Holds at most one dialog at a time; a non-null m_PopupDialog is what makes OpenDialog refuse to
 * build a second copy.
 */
public class DebugDialog {
	/**
	 * Null whenever the popup is not showing; CloseDialog resets it, so OpenDialog's null check
	 * lets the next call inflate and bind a fresh layout.
	 */
	private Dialog m_PopupDialog = null;
	/**
	 * Inflated content, measured once in OpenDialog; its measured width and height later become
	 * the dialog window's size.
	 */
	private View m_PopupWindowView = null;
	/**
	 * Supplies the Context for both the inflater and the Dialog, and resolves layout attributes
	 * during inflation without receiving the view as a child.
	 */
	private ViewGroup m_ParentView = null;

	/**
	 * These control references are reassigned on every OpenDialog and only point at live views
	 * while the dialog they came from is showing.
	 */
	private CheckBox m_chkToggleSystemInfo = null;
	private CheckBox m_chkShowFPS = null;
	private CheckBox m_chkUseHWEncoder = null;
	private CheckBox m_chkUseHWDecoder = null;
	private CheckBox m_chkUseAudioVBREncode = null;
	private CheckBox m_chkUseAGC = null;
	private CheckBox m_chkUseAEC = null;
	private CheckBox m_chkUseNoiseSuppressor = null;
	private Button m_btnShowFileList = null;
	private Button m_btnSelectFile = null;
	private Button m_btnDownloadAPKInstall = null;
	private Button m_btnGetHostAuthority = null;
	private Button m_btnScreenRecord = null;
	private Button m_btnDesktopSharing = null;
	private Button m_btnMediaSelect = null;
	private Button m_btnScreenCapture = null;
	private Button m_btnVideoReconnect = null;
	private Button m_btnAudioReconnect = null;
	private Button m_btnWhiteboardReconnect = null;
	private Button m_btnDesktopShareReconnect = null;
	private Button m_btnNetworkCrashTest = null;
	private Button m_btnCrashTest = null;
	private RadioButton m_RadioButtonUserTypeMobile = null;
	private RadioButton m_RadioButtonUserTypePC = null;
	private RadioButton m_RadioButtonUserLevelGeneral = null;
	private RadioButton m_RadioButtonUserLevelObserver = null;
	private RadioButton m_RadioButtonAudioCodecSPEEX = null;
	private RadioButton m_RadioButtonAudioCodecOPUS = null;
	private RadioButton m_RadioButtonAudioCodecAMRWB = null;
	private RadioButton m_RadioButtonLanguageEn = null;
	private RadioButton m_RadioButtonLanguageKo = null;
	private RadioButton m_RadioButtonLanguageJa = null;
	private RadioButton m_RadioButtonLanguageZh = null;
	private RadioButton m_RadioButtonLanguageZhTW = null;
	private RadioButton m_RadioButtonLanguageTr = null;
	private RadioButton m_RadioButtonLanguageTh = null;
	private RadioButton m_RadioButtonLanguageVi = null;
	private RadioButton m_RadioButtonLanguageMy = null;
	private RadioButton m_RadioButtonFixCameraNone = null;
	private RadioButton m_RadioButtonFixCameraVGA = null;
	private RadioButton m_RadioButtonFixCameraHD = null;
	/**
	 * Mirrors whether the dialog is showing; raised right after show() and cleared together with
	 * m_PopupDialog in CloseDialog.
	 */
	private boolean m_bIsOpen = false;

	public DebugDialog(ViewGroup v) {
		m_ParentView = v;
	}

	/**
	 * After the first call, repeated calls do nothing because of the null check; one close can
	 * reach here twice, for example from the back key and then the cancel listener.
	 */
	public void CloseDialog() {
		if (m_PopupDialog != null) {
			m_PopupDialog.dismiss();
			m_PopupDialog = null;
			m_bIsOpen = false;
		}
	}

	/**
	 * Reports the flag kept by OpenDialog and CloseDialog rather than querying the Dialog object
	 * itself.
	 */
	public boolean IsOpen() {
		return m_bIsOpen;
	}

	/**
	 * Silences lint's API-level warnings for this method; the version-dependent controls are
	 * guarded instead by explicit Build.VERSION.SDK_INT tests below.
	 */
	@SuppressLint("NewApi")
	public void OpenDialog() {
		// Calling this while a dialog exists does nothing, so a caller that wants current state
		// reflected must close first.
		if (m_PopupDialog == null) {
			LayoutInflater inflater = (LayoutInflater) m_ParentView.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false: the parent only supplies layout parameters, and the view is
			// placed later through setContentView on the dialog.
			m_PopupWindowView = inflater.inflate(R.layout.dialog_debug, m_ParentView, false);
			try {
				// Measuring with UNSPECIFIED on both axes lets the layout report its natural,
				// unconstrained size, and layout() fixes those bounds so getMeasuredWidth and
				// getMeasuredHeight are usable when the window is sized at the end. An exception
				// here is printed and construction carries on.
				m_PopupWindowView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
				m_PopupWindowView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				m_PopupWindowView.layout(0, 0, m_PopupWindowView.getMeasuredWidth(), m_PopupWindowView.getMeasuredHeight());
			} catch (Exception e) {
				e.printStackTrace();
			}

			LinearLayout layout_checkbox = (LinearLayout) m_PopupWindowView.findViewById(R.id.layout_checkbox);
			LinearLayout layout_checkbox2 = (LinearLayout) m_PopupWindowView.findViewById(R.id.layout_checkbox2);
			// Both checkbox groups are hidden while the lobby is open or in observer mode, and
			// shown otherwise.
			if ((Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) || StartupParam.m_bObserverMode) {
				layout_checkbox.setVisibility(View.GONE);
				layout_checkbox2.setVisibility(View.GONE);
			} else {
				layout_checkbox.setVisibility(View.VISIBLE);
				layout_checkbox2.setVisibility(View.VISIBLE);
			}

			// Runs after the branch above so that below API 16 the second group stays hidden even
			// when the first test chose VISIBLE; swapping the order would let it reappear.
			if (Build.VERSION.SDK_INT < 16) {
				layout_checkbox2.setVisibility(View.GONE);
			}

			m_chkToggleSystemInfo = (CheckBox) m_PopupWindowView.findViewById(R.id.show_system_status_window_checkbox);
			// Reflects the status dialog's live state rather than a stored flag; the click toggles
			// that dialog after this one has closed.
			m_chkToggleSystemInfo.setChecked(Global.g_pNetworkStatusDialog.IsOpen());
			m_chkToggleSystemInfo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					if (Global.g_pNetworkStatusDialog.IsOpen()) {
						Global.g_pNetworkStatusDialog.CloseDialog();
					} else {
						Global.g_pNetworkStatusDialog.OpenDialog();
					}
				}
			});

			m_chkShowFPS = (CheckBox) m_PopupWindowView.findViewById(R.id.show_video_fps_checkbox);
			m_chkShowFPS.setChecked(Global.g_bShowFPS);
			m_chkShowFPS.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					// A single flag drives both FPS drawing and the three debug-log switches set
					// below, so enabling FPS also turns on logging in the network manager, the
					// whiteboard socket thread and WBGlobal.
					Global.g_bShowFPS = !Global.g_bShowFPS;

					// The shared Paint is built lazily on the first toggle and kept afterwards,
					// even when FPS is switched off again; its text size converts 10 dip to pixels
					// for the device's density.
					if (Global.g_FPSPaint == null) {
						Global.g_FPSPaint = new Paint();
						Global.g_FPSPaint.setDither(true);
						Global.g_FPSPaint.setColor(Color.WHITE);
						Global.g_FPSPaint.setStyle(Paint.Style.FILL);
						Global.g_FPSPaint.setTextSize(Utility.dipToPixels(10.0f));
						Global.g_FPSPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
						Global.g_FPSPaint.setShadowLayer(2.0F, 2.0F, 2.0F, Color.BLACK);
					}

					VONetManager.m_bShowDebugLog = Global.g_bShowFPS;
					SocketWBThread.m_bShowDebugLog = Global.g_bShowFPS;
					WBGlobal.g_bDebug = Global.g_bShowFPS;
				}
			});

			m_chkUseHWEncoder = (CheckBox) m_PopupWindowView.findViewById(R.id.use_hw_encoder_checkbox);
			m_chkUseHWEncoder.setChecked(Global.g_bUseHWEncoder);
			m_chkUseHWEncoder.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					// After the encoder preference flips, message 99 goes to the camera capture's
					// facing handler; the camera-fix radio buttons below send the same message
					// after changing their mode.
					Global.g_bUseHWEncoder = !Global.g_bUseHWEncoder;

					if (Global.g_pCameraCapture != null) {
						Global.g_pCameraCapture.m_hSetCameraFacing.sendEmptyMessage(99);
					}
				}
			});

			m_chkUseHWDecoder = (CheckBox) m_PopupWindowView.findViewById(R.id.use_hw_decoder_checkbox);
			m_chkUseHWDecoder.setChecked(Global.g_bUseHWDecoder);
			m_chkUseHWDecoder.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					// The hardware decoder is created on demand before the flag flips, so turning
					// it on does not depend on any earlier creation.
					if (Global.g_pHWVideDecoder == null) {
						HWVideoDecoder.CreateHWDecoder();
					}

					Global.g_bUseHWDecoder = !Global.g_bUseHWDecoder;
				}
			});

			m_chkUseAudioVBREncode = (CheckBox) m_PopupWindowView.findViewById(R.id.use_audio_vbr_encode_checkbox);
			// The initial state comes from StartupParam.m_bUseAudioVBR, and the click passes that
			// value negated to the audio input; the checkbox's own checked state is never read.
			m_chkUseAudioVBREncode.setChecked(StartupParam.m_bUseAudioVBR);
			m_chkUseAudioVBREncode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					if (Global.g_pAudioInput != null) {
						Global.g_pAudioInput.SetUseVRB(!StartupParam.m_bUseAudioVBR);
					}
				}
			});
			
			m_chkUseAEC = (CheckBox) m_PopupWindowView.findViewById(R.id.use_aec_checkbox);
			// The checked state is read only when an audio input exists; otherwise the checkbox
			// keeps its layout default.
			if (Global.g_pAudioInput != null) {
				m_chkUseAEC.setChecked(Global.g_pAudioInput.GetEchoCancelerEnabled());
			}
			m_chkUseAEC.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					// This handler is reachable only when the checkbox was enabled below, which
					// needs an audio input at open time and API 16 or later; the new state is the
					// inverse of what the audio input reports.
					Global.g_pAudioInput.SetEchoCancelerEnabled(!Global.g_pAudioInput.GetEchoCancelerEnabled());
				}
			});			
			// The enabled state is decided before show(), so on unsupported setups the control is
			// already disabled when first seen.
			if (Global.g_pAudioInput == null || Build.VERSION.SDK_INT < 16) {
				m_chkUseAEC.setEnabled(false);
			} else {
				m_chkUseAEC.setEnabled(true);
			}
			
			// Same pattern as echo cancelling: the state comes from the audio input, the click
			// inverts it, and the control is disabled without an input or below API 16.
			m_chkUseAGC = (CheckBox) m_PopupWindowView.findViewById(R.id.use_agc_checkbox);
			if (Global.g_pAudioInput != null) {
				m_chkUseAGC.setChecked(Global.g_pAudioInput.GetGainControlEnabled());
			}
			m_chkUseAGC.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					Global.g_pAudioInput.SetGainControlEnabled(!Global.g_pAudioInput.GetGainControlEnabled());
				}
			});
			if (Global.g_pAudioInput == null || Build.VERSION.SDK_INT < 16) {
				m_chkUseAGC.setEnabled(false);
			} else {
				m_chkUseAGC.setEnabled(true);
			}
			
			// Same pattern as the two checkboxes above, applied to noise suppression.
			m_chkUseNoiseSuppressor = (CheckBox) m_PopupWindowView.findViewById(R.id.use_noise_suppressor_checkbox);
			if (Global.g_pAudioInput != null) {
				m_chkUseNoiseSuppressor.setChecked(Global.g_pAudioInput.GetNoiseSuppressorEnabled());
			}
			m_chkUseNoiseSuppressor.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					Global.g_pAudioInput.SetNoiseSuppressorEnabled(!Global.g_pAudioInput.GetNoiseSuppressorEnabled());
				}
			});
			if (Global.g_pAudioInput == null || Build.VERSION.SDK_INT < 16) {
				m_chkUseNoiseSuppressor.setEnabled(false);
			} else {
				m_chkUseNoiseSuppressor.setEnabled(true);
			}

			m_btnShowFileList = (Button) m_PopupWindowView.findViewById(R.id.btn_show_file_list);
			m_btnShowFileList.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					Intent chooseFile;
					// Opens the picker with no extension filter. g_bOpenOtherActivity is raised
					// before startActivityForResult, and overridePendingTransition(0, 0) removes
					// the transition animation. The result comes back to the main activity under
					// REQ_CODE_PICK_FILE.
					chooseFile = new Intent(Global.g_pVOMain.getBaseContext(), FilePickerActivity.class);
					chooseFile.putExtra("ViewType", 1);
					chooseFile.putExtra("OnlyOneItem", true);
					chooseFile.putExtra("DisableNewFolderButton", true);
					chooseFile.putExtra("DisableSortButton", true);
					chooseFile.putExtra("EnableCancelButton", true);

					// StartDirectory is passed only when a previous path is known.
					if (Global.g_strLastFilePath != null) {
						chooseFile.putExtra("StartDirectory", Global.g_strLastFilePath);
					}

					Global.g_bOpenOtherActivity = true;
					Global.g_pVOMain.startActivityForResult(chooseFile, VideoOfficeActivity.REQ_CODE_PICK_FILE);
					Global.g_pVOMain.overridePendingTransition(0, 0);
				}
			});
			// Observers never see this button; the same rule hides the image picker, desktop
			// sharing, media play and screen capture.
			if (StartupParam.m_bObserverMode) {
				m_btnShowFileList.setVisibility(View.GONE);
			}

			m_btnSelectFile = (Button) m_PopupWindowView.findViewById(R.id.btn_select_file);
			m_btnSelectFile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent chooseFile;

					CloseDialog();

					// Users allowed to change share mode are first moved to the DOCMIN whiteboard
					// view unless it is already DOCMAX or DOCMIN. The server is told through
					// Send_CWS when a manager exists, while the local ChangeView runs either way.
					if (Global.g_MyAuthority.bShareModeChange) {
						if (!Global.g_pVOMain.m_strWBState.equalsIgnoreCase("DOCMAX") && !Global.g_pVOMain.m_strWBState.equalsIgnoreCase("DOCMIN")) {
							if (Global.g_pVOManager != null) {
								Global.g_pVOManager.Send_CWS("DOCMIN", Global.g_strVideoModeM);
							}
							Global.g_pVOMain.ChangeView("DOCMIN", Global.g_strVideoModeM, Global.g_strVideoMode, false);
						}
					}

					chooseFile = new Intent(Global.g_pVOMain.getBaseContext(), FilePickerActivity.class);
					chooseFile.putExtra("ViewType", 1);
					chooseFile.putExtra("OnlyOneItem", true);
					chooseFile.putExtra("DisableNewFolderButton", true);
					chooseFile.putExtra("DisableSortButton", true);
					chooseFile.putExtra("EnableCancelButton", true);
					// Limits the listing to four image extensions; the result uses the same
					// request code as the unfiltered file list.
					String[] aryFilter = { "jpg", "png", "bmp", "gif" };
					chooseFile.putExtra("FilterListed", aryFilter);
					if (Global.g_strLastFilePath != null) {
						chooseFile.putExtra("StartDirectory", Global.g_strLastFilePath);
					}

					Global.g_bOpenOtherActivity = true;
					Global.g_pVOMain.startActivityForResult(chooseFile, VideoOfficeActivity.REQ_CODE_PICK_FILE);
					Global.g_pVOMain.overridePendingTransition(0, 0);
				}
			});
			if (StartupParam.m_bObserverMode) {
				m_btnSelectFile.setVisibility(View.GONE);
			}

			m_btnDownloadAPKInstall = (Button) m_PopupWindowView.findViewById(R.id.btn_download_install_apk);
			m_btnDownloadAPKInstall.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					// The update URL is checked again at click time, while the button is also
					// disabled below when the URL is missing at open time.
					if (Global.g_pStartupParam != null && Global.g_pStartupParam.updateURL != null) {
						UpdateApp downloadAPK = new UpdateApp(true);
						downloadAPK.execute(Global.g_pStartupParam.updateURL);
					}
				}
			});
			if (Global.g_pStartupParam != null && Global.g_pStartupParam.updateURL != null) {
				m_btnDownloadAPKInstall.setEnabled(true);
			} else {
				m_btnDownloadAPKInstall.setEnabled(false);
			}

			m_btnGetHostAuthority = (Button) m_PopupWindowView.findViewById(R.id.btn_get_host_authority);
			m_btnGetHostAuthority.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					// Only debug mode can request host authority. A user who is already captain
					// gets a toast instead, and the request itself needs both a manager and
					// startup parameters. Outside debug mode a no-authority toast is shown.
					if (StartupParam.m_bDebugMode) {
						if (Global.g_bIsCaptain) {
							Global.getMainActivity().toastMsg(Utility.getString(R.string.msg_authority_already_have),
									Toast.LENGTH_LONG, false);
						} else {
							if (Global.g_pVOManager != null && Global.g_pStartupParam != null) {
								Global.g_pVOManager.Send_CAA(Global.g_MyTSockH, Global.g_pStartupParam.userName);
							}
						}
					} else {
						Global.getMainActivity().toastMsg(Utility.getString(R.string.msg_authority_no_authority),
								Toast.LENGTH_LONG, false);
					}
				}
			});
			// Lobby visibility is decided first and observer mode overrides it afterwards;
			// reversing these two blocks would let the lobby branch re-show the button for
			// observers.
			if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
				m_btnGetHostAuthority.setVisibility(View.GONE);
			} else {
				m_btnGetHostAuthority.setVisibility(View.VISIBLE);
			}

			if (StartupParam.m_bObserverMode) {
				m_btnGetHostAuthority.setVisibility(View.GONE);
			}

			m_btnScreenRecord = (Button) m_PopupWindowView.findViewById(R.id.btn_screen_record);
			// Below API 21 or without a recorder the button is disabled and gets no listener. The
			// label is chosen once at open time from IsRecording, and the click checks IsRecording
			// again to either stop or call Prepare with the main activity.
			if (Build.VERSION.SDK_INT >= 21 && Global.g_pScreenRecorder != null) {
				if (Global.g_pScreenRecorder.IsRecording()) {
					m_btnScreenRecord.setText(Utility.getString(R.string.stop_screen_record));
				} else {
					m_btnScreenRecord.setText(Utility.getString(R.string.start_screen_record));
				}

				m_btnScreenRecord.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CloseDialog();
						if (Global.g_pScreenRecorder.IsRecording()) {
							Global.g_pScreenRecorder.Stop();
						} else {
							Global.g_pScreenRecorder.Prepare(Global.getMainActivity());
						}
					}
				});
			} else {
				m_btnScreenRecord.setEnabled(false);
			}

			// Unlike most actions here, screen recording stays visible in observer mode; only an
			// open lobby hides it.
			if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
				m_btnScreenRecord.setVisibility(View.GONE);
			} else {
				m_btnScreenRecord.setVisibility(View.VISIBLE);
			}

			m_btnDesktopSharing = (Button) m_PopupWindowView.findViewById(R.id.btn_desktop_share);
			// Mirrors the screen-record setup. Starting passes the room number parsed by
			// Utility.parseInt, and stopping calls StopDesktopShare; the label is fixed at open
			// time from IsRunning.
			if (Build.VERSION.SDK_INT >= 21 && Global.g_pMyDesktopSharing != null) {
				if (Global.g_pMyDesktopSharing.IsRunning()) {
					m_btnDesktopSharing.setText(Utility.getString(R.string.stop_desktop_sharing));
				} else {
					m_btnDesktopSharing.setText(Utility.getString(R.string.start_desktop_sharing));
				}

				m_btnDesktopSharing.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CloseDialog();

						if (Global.g_pMyDesktopSharing.IsRunning()) {
							Global.g_pMyDesktopSharing.StopDesktopShare();
						} else {
							Global.g_pMyDesktopSharing.PrepareDesktopShare(Utility.parseInt(Global.g_RoomNO), false);
						}
					}
				});
			} else {
				m_btnDesktopSharing.setEnabled(false);
			}
			
			if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
				m_btnDesktopSharing.setVisibility(View.GONE);
			} else {
				m_btnDesktopSharing.setVisibility(View.VISIBLE);
			}
			
			if (StartupParam.m_bObserverMode) {
				m_btnDesktopSharing.setVisibility(View.GONE);
			}

			m_btnMediaSelect = (Button) m_PopupWindowView.findViewById(R.id.btn_play_media_file);
			// The label is picked from g_bMediaCapture at open time, and the click branches on the
			// same flag.
			m_btnMediaSelect.setText(Utility.getString(Global.g_bMediaCapture ? R.string.stop_media_file_play : R.string.play_media_file));
			m_btnMediaSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					// Stopping media playback turns the hardware encoder off and resends the
					// camera's current facing to its handler. It also takes the audio input out of
					// media capture with SetUseVRB(true).
					if (Global.g_bMediaCapture) {
						Global.g_bUseHWEncoder = false;
						if (Global.g_pCameraCapture != null) {
							Global.g_pCameraCapture.m_hSetCameraFacing.sendEmptyMessage(Global.g_pCameraCapture.m_nCameraFacing);
						}

						if (Global.g_pAudioInput != null) {
							Global.g_pAudioInput.SetMediaCapture(false);
							Global.g_pAudioInput.SetUseVRB(true);
						}
					} else {
						// Unlike the two pickers above, this one sets no ViewType, filters to mp4
						// only and uses REQ_CODE_PICK_FILE_VIDEO, so the main activity can tell
						// this result apart from the image and file picks.
						Intent chooseFile;
						chooseFile = new Intent(Global.g_pVOMain.getBaseContext(), FilePickerActivity.class);
						chooseFile.putExtra("OnlyOneItem", true);
						chooseFile.putExtra("DisableNewFolderButton", true);
						chooseFile.putExtra("DisableSortButton", true);
						chooseFile.putExtra("EnableCancelButton", true);
						String[] arrFilter = { "mp4" };
						chooseFile.putExtra("FilterListed", arrFilter);
						if (Global.g_strLastFilePath != null) {
							chooseFile.putExtra("StartDirectory", Global.g_strLastFilePath);
						}
						
						Global.g_bOpenOtherActivity = true;
						Global.g_pVOMain.startActivityForResult(chooseFile, VideoOfficeActivity.REQ_CODE_PICK_FILE_VIDEO);
						Global.g_pVOMain.overridePendingTransition(0, 0);
					}
				}
			});

			if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
				m_btnMediaSelect.setVisibility(View.GONE);
			} else {
				m_btnMediaSelect.setVisibility(View.VISIBLE);
			}

			if (StartupParam.m_bObserverMode) {
				m_btnMediaSelect.setVisibility(View.GONE);
			}

			m_btnScreenCapture = (Button) m_PopupWindowView.findViewById(R.id.btn_screen_capture);
			m_btnScreenCapture.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					// A null file name from screenCapture ends the handler with nothing else done.
					String newFileName = Utility.screenCapture();
					if (newFileName != null) {
						// Same DOCMIN switch as the image picker, so the captured slide lands in a
						// document view.
						if (Global.g_MyAuthority.bShareModeChange) {
							if (!Global.g_pVOMain.m_strWBState.equalsIgnoreCase("DOCMAX") && !Global.g_pVOMain.m_strWBState.equalsIgnoreCase("DOCMIN")) {
								if (Global.g_pVOManager != null) {
									Global.g_pVOManager.Send_CWS("DOCMIN", Global.g_strVideoModeM);
								}
								Global.g_pVOMain.ChangeView("DOCMIN", Global.g_strVideoModeM, Global.g_strVideoMode, false);
							}
						}
						
						// Each step must succeed before the next runs. The capture must exist in
						// the record directory, and doImageResizeProcess must return true. Its
						// output is then looked up under the same name in the temp directory and
						// inserted as a whiteboard slide. Any failed step ends silently.
						File newImageFile = new File(StorageInfo.GetRecordDirectory(true), newFileName);
						if (newImageFile.exists()) {
							if (Global.g_pVOMain.doImageResizeProcess(newImageFile, newFileName)) {
								File slideFile = new File(StorageInfo.GetTempDirectory(false), newFileName);
								if (slideFile.exists()) {
									if (Global.g_pSocketWBThread != null) {
										Global.g_pSocketWBThread.InsertSlide(slideFile);
									}
								}
							}
						}
					}
				}
			});

			if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
				m_btnScreenCapture.setVisibility(View.GONE);
			} else {
				m_btnScreenCapture.setVisibility(View.VISIBLE);
			}
			
			if (StartupParam.m_bObserverMode) {
				m_btnScreenCapture.setVisibility(View.GONE);
			}
			
			m_btnVideoReconnect = (Button) m_PopupWindowView.findViewById(R.id.btn_video_reconnect);
			m_btnVideoReconnect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					
					if (Global.g_pMediaNetManager != null) {
						// Video and audio reconnects call the media net manager directly and do
						// nothing when it is absent.
						Global.g_pMediaNetManager.VideoSocketReconnect(true, 0, true);
					}
				}
			});

			if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
				m_btnVideoReconnect.setVisibility(View.GONE);
			} else {
				m_btnVideoReconnect.setVisibility(View.VISIBLE);
			}

			m_btnAudioReconnect = (Button) m_PopupWindowView.findViewById(R.id.btn_audio_reconnect);
			m_btnAudioReconnect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					if (Global.g_pMediaNetManager != null) {
						Global.g_pMediaNetManager.AudioSocketReconnect(true, 0, true);
					}
				}
			});

			if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
				m_btnAudioReconnect.setVisibility(View.GONE);
			} else {
				m_btnAudioReconnect.setVisibility(View.VISIBLE);
			}

			m_btnWhiteboardReconnect = (Button) m_PopupWindowView.findViewById(R.id.btn_whiteboard_reconnect);
			m_btnWhiteboardReconnect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					if (Global.g_pMediaNetManager != null) {
						// Whiteboard and desktop-share reconnects post message 0 to handlers, so
						// the work runs later on those handlers' threads rather than inside this
						// click.
						Global.g_pMediaNetManager.m_hBoardSocketReconnect.sendEmptyMessage(0);
					}
				}
			});

			if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
				m_btnWhiteboardReconnect.setVisibility(View.GONE);
			} else {
				m_btnWhiteboardReconnect.setVisibility(View.VISIBLE);
			}
			
			m_btnDesktopShareReconnect = (Button) m_PopupWindowView.findViewById(R.id.btn_desktopshare_reconnect);
			// Enabled only when a desktop-share sidebar exists at open time, and the click checks
			// for it again before posting.
			m_btnDesktopShareReconnect.setEnabled(Global.g_pDesktopShareSidebar != null);
			m_btnDesktopShareReconnect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					if (Global.g_pDesktopShareSidebar != null) {
						Global.g_pDesktopShareSidebar.m_hDSSocketReconnect.sendEmptyMessage(0);
					}
				}
			});

			if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
				m_btnDesktopShareReconnect.setVisibility(View.GONE);
			} else {
				m_btnDesktopShareReconnect.setVisibility(View.VISIBLE);
			}			

			m_btnNetworkCrashTest = (Button) m_PopupWindowView.findViewById(R.id.btn_network_crash_test);
			m_btnNetworkCrashTest.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					// Posts to the main activity's handler instead of showing the restart dialog
					// from here.
					Global.g_pVOMain.m_hShowNetworkCrashRestartDialog.sendEmptyMessage(0);
				}
			});

			m_btnCrashTest = (Button) m_PopupWindowView.findViewById(R.id.btn_crash_test);
			m_btnCrashTest.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					Native.CrashTest();
				}
			});
			
			// The three camera-fix choices store 0, 1 or 2 in g_nCameraFixMode and then send
			// message 99 to the camera capture handler when a capture exists.
			m_RadioButtonFixCameraNone = (RadioButton) m_PopupWindowView.findViewById(R.id.camera_fix_none);
			m_RadioButtonFixCameraNone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					Global.g_nCameraFixMode = 0;
					if (Global.g_pCameraCapture != null) {
						Global.g_pCameraCapture.m_hSetCameraFacing.sendEmptyMessage(99);
					}
				}
			});
			
			m_RadioButtonFixCameraVGA = (RadioButton) m_PopupWindowView.findViewById(R.id.camera_fix_vga);
			m_RadioButtonFixCameraVGA.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					Global.g_nCameraFixMode = 1;
					if (Global.g_pCameraCapture != null) {
						Global.g_pCameraCapture.m_hSetCameraFacing.sendEmptyMessage(99);
					}
				}
			});

			m_RadioButtonFixCameraHD = (RadioButton) m_PopupWindowView.findViewById(R.id.camera_fix_hd);
			m_RadioButtonFixCameraHD.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					Global.g_nCameraFixMode = 2;
					if (Global.g_pCameraCapture != null) {
						Global.g_pCameraCapture.m_hSetCameraFacing.sendEmptyMessage(99);
					}
				}
			});
			
			// A mode outside 0 to 2 leaves all three buttons unchecked.
			if (Global.g_nCameraFixMode == 0) {
				m_RadioButtonFixCameraNone.setChecked(true);
			} else if (Global.g_nCameraFixMode == 1) {
				m_RadioButtonFixCameraVGA.setChecked(true);
			} else if (Global.g_nCameraFixMode == 2) {
				m_RadioButtonFixCameraHD.setChecked(true);
			}
			
			LinearLayout layout_user_type = (LinearLayout) m_PopupWindowView.findViewById(R.id.layout_user_type);
			// The user type and user level groups appear only while the lobby is open in lobby
			// mode 0.
			if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen() && Global.g_pVideoOfficeLobby.GetLobbyMode() == 0) {
				layout_user_type.setVisibility(View.VISIBLE);
			} else {
				layout_user_type.setVisibility(View.GONE);
			}
			
			m_RadioButtonUserTypeMobile = (RadioButton) m_PopupWindowView.findViewById(R.id.user_type_mobile);
			m_RadioButtonUserTypeMobile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each type choice writes userType and then posts to the lobby's restart
					// handler. Without startup parameters the write is skipped but the restart is
					// still posted.
					CloseDialog();
					if (Global.g_pStartupParam != null) {
						Global.g_pStartupParam.userType = "2";	//mobile
					}
					
					if (Global.g_pVideoOfficeLobby != null) {
						Global.g_pVideoOfficeLobby.m_hRestartClient.sendEmptyMessage(0);
					}
				}
			});
			
			m_RadioButtonUserTypePC = (RadioButton) m_PopupWindowView.findViewById(R.id.user_type_pc);
			m_RadioButtonUserTypePC.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					if (Global.g_pStartupParam != null) {
						Global.g_pStartupParam.userType = "0";	//pc
					}
					
					if (Global.g_pVideoOfficeLobby != null) {
						Global.g_pVideoOfficeLobby.m_hRestartClient.sendEmptyMessage(0);
					}
				}
			});
			
			// Values other than "2" and "0" leave both type buttons unchecked.
			if (Global.g_pStartupParam != null) {
				if (Global.g_pStartupParam.userType.equals("2")) {
					m_RadioButtonUserTypeMobile.setChecked(true);
				} else if (Global.g_pStartupParam.userType.equals("0")) {
					m_RadioButtonUserTypePC.setChecked(true);
				}
			}
			
			LinearLayout layout_user_level = (LinearLayout) m_PopupWindowView.findViewById(R.id.layout_user_level);
			if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen() && Global.g_pVideoOfficeLobby.GetLobbyMode() == 0) {
				layout_user_level.setVisibility(View.VISIBLE);
			} else {
				layout_user_level.setVisibility(View.GONE);
			}
			
			m_RadioButtonUserLevelGeneral = (RadioButton) m_PopupWindowView.findViewById(R.id.user_level_general);
			m_RadioButtonUserLevelGeneral.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					if (Global.g_pStartupParam != null) {
						// The observer flag changes together with userLevel and only when startup
						// parameters exist, so the two stay consistent.
						Global.g_pStartupParam.userLevel = "1"; // GENERAL
						StartupParam.m_bObserverMode = false;
					}
					
					if (Global.g_pVideoOfficeLobby != null) {
						Global.g_pVideoOfficeLobby.m_hRestartClient.sendEmptyMessage(0);
					}
				}
			});
			
			m_RadioButtonUserLevelObserver = (RadioButton) m_PopupWindowView.findViewById(R.id.user_level_observer);
			m_RadioButtonUserLevelObserver.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					if (Global.g_pStartupParam != null) {
						Global.g_pStartupParam.userLevel = "98"; // OBSERVER
						StartupParam.m_bObserverMode = true;
					}
					
					if (Global.g_pVideoOfficeLobby != null) {
						Global.g_pVideoOfficeLobby.m_hRestartClient.sendEmptyMessage(0);
					}
				}
			});
			
			// Levels other than "1" and "98" leave both level buttons unchecked.
			if (Global.g_pStartupParam != null) {
				if (Global.g_pStartupParam.userLevel.equals("1")) {
					m_RadioButtonUserLevelGeneral.setChecked(true);
				} else if (Global.g_pStartupParam.userLevel.equals("98")) {
					m_RadioButtonUserLevelObserver.setChecked(true);
				}
			}
			
			LinearLayout layout_audio_codec = (LinearLayout) m_PopupWindowView.findViewById(R.id.layout_audio_codec);
			// Hidden under the same conditions as the checkbox groups: an open lobby or observer
			// mode.
			if ((Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) || StartupParam.m_bObserverMode) {
				layout_audio_codec.setVisibility(View.GONE);
			} else {
				layout_audio_codec.setVisibility(View.VISIBLE);
			}
			
			m_RadioButtonAudioCodecSPEEX = (RadioButton) m_PopupWindowView.findViewById(R.id.codec_speex);
			m_RadioButtonAudioCodecSPEEX.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					// The global codec is updated before it is pushed to native code, so Java and
					// native code hold the same value afterwards.
					Global.g_nAudioCodec = Define.CODEC_TYPE_SPEEX_WB;
					Native.setAudioCodec(Global.g_nAudioCodec);
				}
			});
			
			m_RadioButtonAudioCodecOPUS = (RadioButton) m_PopupWindowView.findViewById(R.id.codec_opus);
			m_RadioButtonAudioCodecOPUS.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					Global.g_nAudioCodec = Define.CODEC_TYPE_OPUS_WB;
					Native.setAudioCodec(Global.g_nAudioCodec);
				}
			});
			
			m_RadioButtonAudioCodecAMRWB = (RadioButton) m_PopupWindowView.findViewById(R.id.codec_amrwb);
			m_RadioButtonAudioCodecAMRWB.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					Global.g_nAudioCodec = Define.CODEC_TYPE_AMR_WB;
					Native.setAudioCodec(Global.g_nAudioCodec);
				}
			});
			
			// A codec value other than the three constants leaves no codec button checked.
			if (Global.g_nAudioCodec == Define.CODEC_TYPE_SPEEX_WB) {
				m_RadioButtonAudioCodecSPEEX.setChecked(true);
			} else if (Global.g_nAudioCodec == Define.CODEC_TYPE_OPUS_WB) {
				m_RadioButtonAudioCodecOPUS.setChecked(true);
			} else if (Global.g_nAudioCodec == Define.CODEC_TYPE_AMR_WB) {
				m_RadioButtonAudioCodecAMRWB.setChecked(true);
			}			
			
			m_RadioButtonLanguageEn = (RadioButton) m_PopupWindowView.findViewById(R.id.locale_en);
			m_RadioButtonLanguageEn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();
					// Every language choice follows the same order. It writes language and
					// country, applies them with ChangeLocale(false), and marks the resources as
					// manually changed. It then lets an open lobby refresh, and in video view
					// schedules a channel-view refresh 100 ms later.
					StartupParam.m_strLanguage = "en";
					StartupParam.m_strCountry = "";

					Global.g_pVOMain.ChangeLocale(false);
					Global.g_bResourceManualChange = true;
					if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
						Global.g_pVideoOfficeLobby.SetLocaleChange();
					}

					if (Global.g_nViewMode == Define.VIEW_MODE_VIDEO) {
						Global.g_pVideoMain.m_hUpdateAllChannelView.sendEmptyMessageDelayed(0, 100);
					}
				}
			});

			m_RadioButtonLanguageKo = (RadioButton) m_PopupWindowView.findViewById(R.id.locale_ko);
			m_RadioButtonLanguageKo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					StartupParam.m_strLanguage = "ko";
					StartupParam.m_strCountry = "";

					Global.g_pVOMain.ChangeLocale(false);
					Global.g_bResourceManualChange = true;
					if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
						Global.g_pVideoOfficeLobby.SetLocaleChange();
					}

					if (Global.g_nViewMode == Define.VIEW_MODE_VIDEO) {
						Global.g_pVideoMain.m_hUpdateAllChannelView.sendEmptyMessageDelayed(0, 100);
					}
				}
			});

			m_RadioButtonLanguageJa = (RadioButton) m_PopupWindowView.findViewById(R.id.locale_ja);
			m_RadioButtonLanguageJa.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					StartupParam.m_strLanguage = "ja";
					StartupParam.m_strCountry = "";

					Global.g_pVOMain.ChangeLocale(false);
					Global.g_bResourceManualChange = true;
					if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
						Global.g_pVideoOfficeLobby.SetLocaleChange();
					}

					if (Global.g_nViewMode == Define.VIEW_MODE_VIDEO) {
						Global.g_pVideoMain.m_hUpdateAllChannelView.sendEmptyMessageDelayed(0, 100);
					}
				}
			});

			m_RadioButtonLanguageZh = (RadioButton) m_PopupWindowView.findViewById(R.id.locale_zhcn);
			m_RadioButtonLanguageZh.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					StartupParam.m_strLanguage = "zh";
					StartupParam.m_strCountry = "";

					Global.g_pVOMain.ChangeLocale(false);
					Global.g_bResourceManualChange = true;
					if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
						Global.g_pVideoOfficeLobby.SetLocaleChange();
					}

					if (Global.g_nViewMode == Define.VIEW_MODE_VIDEO) {
						Global.g_pVideoMain.m_hUpdateAllChannelView.sendEmptyMessageDelayed(0, 100);
					}
				}
			});

			m_RadioButtonLanguageZhTW = (RadioButton) m_PopupWindowView.findViewById(R.id.locale_zhtw);
			m_RadioButtonLanguageZhTW.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					StartupParam.m_strLanguage = "zh";
					// The only choice with a country: language "zh" with country "TW", while the
					// plain Chinese choice clears the country.
					StartupParam.m_strCountry = "TW";

					Global.g_pVOMain.ChangeLocale(false);
					Global.g_bResourceManualChange = true;
					if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
						Global.g_pVideoOfficeLobby.SetLocaleChange();
					}

					if (Global.g_nViewMode == Define.VIEW_MODE_VIDEO) {
						Global.g_pVideoMain.m_hUpdateAllChannelView.sendEmptyMessageDelayed(0, 100);
					}
				}
			});

			m_RadioButtonLanguageTh = (RadioButton) m_PopupWindowView.findViewById(R.id.locale_th);
			m_RadioButtonLanguageTh.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					StartupParam.m_strLanguage = "th";
					StartupParam.m_strCountry = "";
					
					Global.g_pVOMain.ChangeLocale(false);
					Global.g_bResourceManualChange = true;
					if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
						Global.g_pVideoOfficeLobby.SetLocaleChange();
					}

					if (Global.g_nViewMode == Define.VIEW_MODE_VIDEO) {
						Global.g_pVideoMain.m_hUpdateAllChannelView.sendEmptyMessageDelayed(0, 100);
					}
				}
			});

			m_RadioButtonLanguageTr = (RadioButton) m_PopupWindowView.findViewById(R.id.locale_tr);
			m_RadioButtonLanguageTr.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					StartupParam.m_strLanguage = "tr";
					StartupParam.m_strCountry = "";

					Global.g_pVOMain.ChangeLocale(false);
					Global.g_bResourceManualChange = true;
					if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
						Global.g_pVideoOfficeLobby.SetLocaleChange();
					}

					if (Global.g_nViewMode == Define.VIEW_MODE_VIDEO) {
						Global.g_pVideoMain.m_hUpdateAllChannelView.sendEmptyMessageDelayed(0, 100);
					}
				}
			});

			m_RadioButtonLanguageVi = (RadioButton) m_PopupWindowView.findViewById(R.id.locale_vi);
			m_RadioButtonLanguageVi.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					StartupParam.m_strLanguage = "vi";
					StartupParam.m_strCountry = "";

					Global.g_pVOMain.ChangeLocale(false);
					Global.g_bResourceManualChange = true;
					if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
						Global.g_pVideoOfficeLobby.SetLocaleChange();
					}

					if (Global.g_nViewMode == Define.VIEW_MODE_VIDEO) {
						Global.g_pVideoMain.m_hUpdateAllChannelView.sendEmptyMessageDelayed(0, 100);
					}
				}
			});

			m_RadioButtonLanguageMy = (RadioButton) m_PopupWindowView.findViewById(R.id.locale_my);
			m_RadioButtonLanguageMy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CloseDialog();

					StartupParam.m_strLanguage = "my";
					StartupParam.m_strCountry = "";

					Global.g_pVOMain.ChangeLocale(false);
					Global.g_bResourceManualChange = true;
					if (Global.g_pVideoOfficeLobby != null && Global.g_pVideoOfficeLobby.IsOpen()) {
						Global.g_pVideoOfficeLobby.SetLocaleChange();
					}

					if (Global.g_nViewMode == Define.VIEW_MODE_VIDEO) {
						Global.g_pVideoMain.m_hUpdateAllChannelView.sendEmptyMessageDelayed(0, 100);
					}
				}
			});

			// Matching ignores case but needs the whole string, so "zh" and "zhTW" never both
			// match; an unlisted value leaves no language checked.
			if (Global.g_strDispLanguage.equalsIgnoreCase("en")) {
				m_RadioButtonLanguageEn.setChecked(true);
			} else if (Global.g_strDispLanguage.equalsIgnoreCase("ko")) {
				m_RadioButtonLanguageKo.setChecked(true);
			} else if (Global.g_strDispLanguage.equalsIgnoreCase("ja")) {
				m_RadioButtonLanguageJa.setChecked(true);
			} else if (Global.g_strDispLanguage.equalsIgnoreCase("zh")) {
				m_RadioButtonLanguageZh.setChecked(true);
			} else if (Global.g_strDispLanguage.equalsIgnoreCase("zhTW")) {
				m_RadioButtonLanguageZhTW.setChecked(true);
			} else if (Global.g_strDispLanguage.equalsIgnoreCase("th")) {
				m_RadioButtonLanguageTh.setChecked(true);
			} else if (Global.g_strDispLanguage.equalsIgnoreCase("tr")) {
				m_RadioButtonLanguageTr.setChecked(true);
			} else if (Global.g_strDispLanguage.equalsIgnoreCase("vi")) {
				m_RadioButtonLanguageVi.setChecked(true);
			} else if (Global.g_strDispLanguage.equalsIgnoreCase("my")) {
				m_RadioButtonLanguageMy.setChecked(true);
			}

			// Create and set popup dialog
			m_PopupDialog = new Dialog(m_ParentView.getContext());
			// requestWindowFeature has to come before setContentView, which Android enforces. The
			// transparent background leaves the layout's own drawables visible, and
			// FLAG_FULLSCREEN keeps the status bar hidden while the dialog is up.
			m_PopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_PopupDialog.setContentView(m_PopupWindowView);
			m_PopupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			m_PopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// The window size copies the measurement taken after inflation; a layout measuring 600
			// by 900 pixels, for example, gets a 600 by 900 window instead of the default dialog
			// width.
			WindowManager.LayoutParams layoutParams = m_PopupDialog.getWindow().getAttributes();
			layoutParams.width = m_PopupWindowView.getMeasuredWidth();
			layoutParams.height = m_PopupWindowView.getMeasuredHeight();
			m_PopupDialog.getWindow().setAttributes(layoutParams);
			m_PopupDialog.show();
			// Raised straight after show(), so IsOpen is already true when this method returns,
			// before the listeners below are attached.
			m_bIsOpen = true;

			// A cancel, such as a touch outside, goes through CloseDialog so m_PopupDialog and the
			// flag are cleared and the next open rebuilds.
			m_PopupDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CloseDialog();
				}
			});

			m_PopupDialog.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					// Volume keys are always consumed, but only ACTION_DOWN is forwarded to the
					// audio device manager. A single press, which delivers a down and an up event,
					// therefore changes the volume once.
					if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
						if (Global.g_pAudioDeviceManager != null) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								Global.g_pAudioDeviceManager.onKeyVolume(keyCode, event);
							}
						}
						
						return true;
					} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							CloseDialog();
							break;
						}
					}
					
					return false;
				}
			});
			
			// Routes volume changes to the app's output stream type while this dialog has focus.
			m_PopupDialog.setVolumeControlStream(Global.g_nOutputStreamType);
		}
	}
}

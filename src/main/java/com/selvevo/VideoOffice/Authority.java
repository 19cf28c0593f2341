/*
 * Holds a set of public per-feature permission flags for a session, covering sharing, whiteboard,
 * recording, chat, file upload, calls and pan-tilt control. The only constructor sets every flag
 * to one value, after which callers may flip single flags directly, since all are public and
 * mutable.
 */
package com.selvevo.VideoOffice;

public class Authority {
	
	public boolean  bShareModeChange = true;
	public boolean  bVideoModeChange = true;
	public boolean  bDocumentShare   = true;
	public boolean  bWhiteboardDraw  = true;
	public boolean  bWhiteboardSave  = true;
	public boolean  bWhiteboardPrint = true;
	public boolean  bShareWeb        = true;
	public boolean  bShareMedia 	 = true;
	public boolean  bMediaDesktop  	 = true;
	public boolean  bRemoteControl 	 = true;
	public boolean	bRecord			 = true;
	public boolean  bSendChat      	 = true;
	public boolean  bSendMessage     = true;
	public boolean  bFileUpload      = true;
	public boolean  bCallPolycom     = true;
	public boolean  bCallTelephone   = true;
	public boolean  bUsePantilt 	 = true;
	
	/**
	 * Sets bShareModeChange first and copies it into each other flag, so all seventeen end up
	 * equal to bAuthority; the true initializers above are therefore always overwritten.
	 */
	public Authority(boolean bAuthority)
	{
		this.bShareModeChange = bAuthority;
		this.bVideoModeChange = this.bShareModeChange;
		this.bDocumentShare   = this.bShareModeChange;
		this.bWhiteboardDraw  = this.bShareModeChange;
		this.bWhiteboardSave  = this.bShareModeChange;
		this.bWhiteboardPrint = this.bShareModeChange;
		this.bShareWeb        = this.bShareModeChange;
		this.bShareMedia 	  = this.bShareModeChange;
		this.bMediaDesktop    = this.bShareModeChange;
		this.bRemoteControl	  = this.bShareModeChange;
		this.bRecord		  = this.bShareModeChange;
		this.bSendChat 		  = this.bShareModeChange;
		this.bSendMessage 	  = this.bShareModeChange;
		this.bFileUpload	  = this.bShareModeChange;
		this.bCallPolycom 	  = this.bShareModeChange;
		this.bCallTelephone   = this.bShareModeChange;
		this.bUsePantilt      = this.bShareModeChange;
	}
}

/*
 * Drives the main remote-control screen: it binds the views of the activity_remote layout, turns
 * taps, holds and drags into key sends, volume steps and tone-setting updates, and shows status
 * pushed in through the overridden show and set methods. Settings, quit and navigation work
 * without a link; other clicks are dropped unless the connection reports STATE_CONNECTED. Held
 * volume buttons and seek-bar drags post handler messages instead of sending directly, while the
 * four tone bars are moved locally and then pushed with sendToneSettings. Views and bitmapHelper
 * exist only after onCreateView, so the setters below depend on it having run.
 */
package com.sz.easyway.ewaylink.view;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvotix.atomic.R;

import bluetooth.MusicPlayer;
import graphics.BitmapHelper;
import protocol.KeyCode;
import util.HexUtil;

public class RemoteControlView extends BaseRemoteView {

	private ImageView bandButton = null;

	private ImageView eqButton = null;
	
	private ImageView quitButton = null;

	private ImageView modeButton = null;

	private ImageView muteButton = null;

	private ImageView powerImageButton = null;
	
	private Button powerButton = null;

	private ImageView selButton = null;

	private ImageView settingButton = null;

	private ImageView settingButton2 = null;

	private ImageView addButton = null;

	private ImageView nextButton = null;

	private ImageView playButton = null;

	private ImageView preButton = null;

	private ImageView subtractButton = null;

	private ImageView selExitButton = null;

	private Button selOkButton = null;

	private Button selResetButton = null;

	private ImageView basNextButton = null;

	private ImageView basPreButton = null;

	private ImageView treNextButton = null;

	private ImageView trePreButton = null;

	private ImageView balNextButton = null;

	private ImageView balPreButton = null;

	private ImageView fadNextButton = null;

	private ImageView fadPreButton = null;

	private VerticalSeekBar basSeekBar = null;

	private VerticalSeekBar treSeekBar = null;

	private VerticalSeekBar balSeekBar = null;

	private VerticalSeekBar fadSeekBar = null;

	private SeekBar mainTimeSeekBar = null;

	private ImageView loudImage = null;

	private TextView titleText = null;

	private TextView subtitleText = null;

	private ImageView fadGraduation = null;

	private ImageView balGraduation = null;

	private ImageView basGraduation = null;

	private ImageView treGraduation = null;

	private ImageView basGraduationImage = null;

	private ImageView treGraduationImage = null;

	private ImageView fadGraduationImage = null;

	/**
	 * Receives the same volume and maximum as the main seek bar, and its spectrum is switched off
	 * for source modes 12 and 3.
	 */
	private MusicDanceView spectrumView = null;
	
	/**
	 * Created lazily in onCreateView and needed by setBassTrebleMax and setFadeBalanceMax to draw
	 * the scale bitmaps.
	 */
	private BitmapHelper bitmapHelper ;
	private Button naviButton;
	ImageView titleImage;

	/**
	 * One listener for every clickable control, told apart by view id; cases that break fall to a
	 * final sendToneSettings, and cases that return send nothing further.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			HexUtil.log( "on click :" + v.getId());
			if( v.getId() == R.id.btn_setting || v.getId() == R.id.btn_setting2 ){
				openSettings();
			}
			else if (v.getId() == R.id.btn_quit) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addCategory(Intent.CATEGORY_HOME);
				activity.startActivity(intent);
			}
			else if( v.getId() == R.id.bt_navi ){
				openNavigation();
				return;
			}
			// Settings and quit reach this check too, but their ids match no case below, so they
			// end at default whatever the link state; every other control is ignored without a
			// connected link.
			if( connection == null || connection.getState() != MusicPlayer.STATE_CONNECTED ) return;
			switch (v.getId()) {
			case R.id.sel_ok:
				sendToneSettings();
				// confirming also closes the panel
			case R.id.sel_exit:
				setSelectPanelHidden(true);
				return;
			case R.id.btn_power:
			case R.id.bt_power:
				sendKey( KeyCode.POWER );
				return;
			case R.id.btn_band:
				sendKey(KeyCode.BAND);
				return;
			case R.id.btn_mute:
				sendKey( KeyCode.MUTE );
				return;
			case R.id.btn_sel:
				setSelectPanelHidden(false);
				return;
			case R.id.btn_mode:
				sendKey( KeyCode.MODE );
				return;
			case R.id.iv_add:
				volumeUp();
				return;
			case R.id.iv_subtract:
				volumeDown();
				return;
			case R.id.iv_pre:
				sendKey( KeyCode.PREV );
				return;
			case R.id.iv_play:
				sendKey( KeyCode.PLAY );
				return;
			case R.id.iv_next:
				sendKey( KeyCode.NEXT );
				return;
			case R.id.btn_eq :
				sendKey( KeyCode.EQ );
				return;
			// Centres each tone bar at half its own max with integer division: a max of 14 gives
			// 7, and 15 also gives 7. The break then sends the four new values.
			case R.id.sel_reset:
				basSeekBar.setProgress(basSeekBar.getMax() / 2);
				treSeekBar.setProgress(treSeekBar.getMax() / 2);
				balSeekBar.setProgress(balSeekBar.getMax() / 2);
				fadSeekBar.setProgress(fadSeekBar.getMax() / 2);
				break;
			// Balance steps are capped by audioConfig's fade/balance max rather than the bar's own
			// max, with 0 as the floor; the break sends settings even when the bar was already at
			// a limit.
			case R.id.bal_next:
				if( balSeekBar.getProgress() < audioConfig.getFadeBalanceMax() ){
					balSeekBar.setProgress(balSeekBar.getProgress()+1);
				}
				break;
			case R.id.bal_pre:
				if (balSeekBar.getProgress() > 0)
					balSeekBar.setProgress(balSeekBar.getProgress() - 1);
				break;
			case R.id.fad_next:{
				// Without fader mode 1 the fader buttons return early, so nothing moves and
				// nothing is sent.
				if( audioConfig.getFaderMode() != 1 )
					return;
				if( fadSeekBar.getProgress() < audioConfig.getFadeBalanceMax() )
					fadSeekBar.setProgress(fadSeekBar.getProgress()+1);
			}
				break;
			case R.id.fad_pre:{
				if( audioConfig.getFaderMode() != 1 )
					return;
				if (fadSeekBar.getProgress() > 0)
					fadSeekBar.setProgress(fadSeekBar.getProgress() - 1);
			}
				break;
			case R.id.bas_next:
				// Bass and treble only step in tone mode 0, yet the break still sends the tone
				// settings in other modes.
				if (audioConfig.getToneMode() == 0 && basSeekBar.getProgress() < audioConfig.getToneMax())
					basSeekBar.setProgress(basSeekBar.getProgress() + 1);
				break;
			case R.id.bas_pre:
				if (audioConfig.getToneMode() == 0 && basSeekBar.getProgress() > 0)
					basSeekBar.setProgress(basSeekBar.getProgress() - 1);
				break;
			case R.id.tre_next:
				if (audioConfig.getToneMode() == 0 && treSeekBar.getProgress() < audioConfig.getToneMax())
					treSeekBar.setProgress(treSeekBar.getProgress() + 1);
				break;
			case R.id.tre_pre:
				if (audioConfig.getToneMode() == 0 && treSeekBar.getProgress() > 0)
					treSeekBar.setProgress(treSeekBar.getProgress() - 1);
				break;
			case R.id.image_loud:{
				// Loudness is sent only in fader mode 1; either way the click returns without
				// sending tone settings.
				if( audioConfig.getFaderMode() == 1 )
					sendKey( KeyCode.LOUD );
				return;
			}
			default:
				return;
			}
			// Reached only by reset and the balance, fader, bass and treble steps, which all break
			// out of the switch.
			sendToneSettings();
		}
	};
	/**
	 * Returns false so a long press is not consumed and the normal click still follows on release.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	};

	@Override
	protected void onCreateView() {
		super.onCreateView();
		bindViews();
		if(bitmapHelper == null){
			bitmapHelper = new BitmapHelper(activity);
		}
	}

	private ImageView roundBackground;
	/**
	 * Gives press feedback and starts held-volume repeat. It returns false, so the button still
	 * gets its normal click: a short tap on add or subtract steps volume once through the click
	 * listener.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch( event.getAction() ){
				case MotionEvent.ACTION_DOWN:
					switch( view.getId() ){
						case R.id.iv_add:
							HexUtil.log("vol add down");
							handler.removeMessages(11);
							// Message 11 fires only if the button is held past 500 ms; releasing
							// sooner removes it. volumeRepeatDelay is reset to 300 on each new
							// press.
							handler.sendEmptyMessageDelayed(11, 500L);
							volumeRepeatDelay = 300;
							break;
						case R.id.iv_subtract:
							HexUtil.log("vol sub down");
							handler.removeMessages(12);
							handler.sendEmptyMessageDelayed(12, 500L);
							volumeRepeatDelay = 300;
							break;
						case R.id.btn_band:
							// Each of the five round-pad buttons shows its own pressed background
							// while held; ACTION_UP or ACTION_CANCEL returns to background0.
							roundBackground.setImageResource(R.drawable.background1);
							break;
						case R.id.iv_pre:
							roundBackground.setImageResource(R.drawable.background2);
							break;
						case R.id.iv_next:
							roundBackground.setImageResource(R.drawable.background3);
							break;
						case R.id.btn_mode:
							roundBackground.setImageResource(R.drawable.background4);
							break;
						case R.id.iv_play:
							roundBackground.setImageResource(R.drawable.background5);
							break;
						default:
							break;
					}
					break;
				// ACTION_UP and ACTION_CANCEL restore the plain background and cancel both volume
				// repeats. The add and subtract buttons share this branch, so both message kinds are
				// cleared.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					roundBackground.setImageResource(R.drawable.background0);
					switch( view.getId() ){
						case R.id.iv_add:
						case R.id.iv_subtract:
							HexUtil.log("vol sub ADD UP");
							handler.removeMessages(12);
							handler.removeMessages(11);
							break;
						default:
							break;
					}
					break;
				default:
					break;

			}
			return false;
		}
	};
	/**
	 * Handles the main seek bar, which setMainVolume and setMainProgress also move from code.
	 */
	private SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags are forwarded; setProgress calls from code arrive with fromUser
			// false and are skipped.
			if( fromUser ){
				if( connection == null ){
					return;
				}
				// The latest value goes into pendingProgress and at most one message 13 is queued
				// at a time, so a fast drag queues one message rather than one per step while
				// later values overwrite pendingProgress.
				pendingProgress = progress;
				if(handler.hasMessages(13)==false){
					handler.removeMessages(13);
					handler.sendEmptyMessage(13);
				}
				// mainProgressDelay is 150 while dragging and becomes 100 once the touch ends.
				mainProgressDelay = 150;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mainProgressDelay = 100;
		}
	};

	/**
	 * Shared by all four tone bars; like the main bar, it queues message 14 only when none is
	 * already waiting, so rapid changes collapse into one queued message.
	 */
	private VerticalSeekBar.OnVerticalSeekBarChangeListener verticalSeekListener = new VerticalSeekBar.OnVerticalSeekBarChangeListener() {
		@Override
		public void onSeekBarChange(VerticalSeekBar seekBar, int progress) {
			HexUtil.logInfo("onSeekBarChange:" + progress);
			if(handler.hasMessages(14)==false){
				handler.removeMessages(14);
				handler.sendEmptyMessage(14);
			}
		}

		@Override
		public void onStopSeekBarChange(VerticalSeekBar seekBar) {
			HexUtil.logInfo("onstopSeekBarChange:");
		}
	};

	/**
	 * Only records the layout; views are looked up later in onCreateView.
	 */
	public RemoteControlView(Activity activity) {
		super(activity);
		setContentLayout(R.layout.activity_remote);
	}

	/**
	 * Null becomes an empty line, and the text panel is made visible on every call, even for empty
	 * text.
	 */
	@Override
	public void showLine1( String s ){
		if( s == null ){
			s = "";
		}
		line1Text.setText(s);
		textPanel.setVisibility(View.VISIBLE);
	}
	@Override
	public void showLine2( String s ){
		if( s == null ){
			s = "";
		}
		line2Text.setText(s);
		textPanel.setVisibility(View.VISIBLE);
	}
	@Override
	public void showScrollingText( String s ){
		if( s == null ){
			s = "";
		}
		scrollText.setText(s);
		textPanel.setVisibility(View.VISIBLE);
		scrollText.setSelected(true);
	}

	@Override
	public void setMainVolume( final int v ){
		mainTimeSeekBar.setProgress(v);
		spectrumView.setVolume( v );
	}

	@Override
	public void setLoudMode( boolean isOn ){
		if( isOn ){
			loudImage.setImageResource(R.drawable.loud_null);
			fadGraduationImage.setVisibility(View.VISIBLE);
			fadSeekBar.setVisibility(View.GONE);
		} else {
			loudImage.setImageResource(R.drawable.loud_image_source);
			fadGraduationImage.setVisibility(View.GONE);
			fadSeekBar.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void setMainMax( final int max ){
		// Bar and spectrum get the same max, so setMainVolume values are scaled against one range.
		mainTimeSeekBar.setMax(max);
		spectrumView.setMaxVolume(max);
	}

	@Override
	public int getMainProgress(){
		return mainTimeSeekBar.getProgress();
	}

	@Override
	public void setMainProgress( final int n ){
		mainTimeSeekBar.setProgress(n);
	}

	@Override
	public int getBalanceProgress(){

		return balSeekBar.getProgress();
	}

	@Override
	public void setBalanceProgress( int n ){
		balSeekBar.setProgress(n);
	}

	@Override
	public int getFadeProgress(){
		return fadSeekBar.getProgress();
	}

	@Override
	public void setFadeProgress( int n ){
		fadSeekBar.setProgress(n);
	}

	@Override
	public int getBassProgress(){
		return basSeekBar.getProgress();
	}

	@Override
	public void setBassProgress( int n ){
		basSeekBar.setProgress(n);
	}

	@Override
	public int getTrebleProgress(){
		return treSeekBar.getProgress();
	}

	@Override
	public void setTrebleProgress( int n ){
		treSeekBar.setProgress(n);
	}

	/**
	 * Needs bitmapHelper, so it fails if called before onCreateView; a separate scale bitmap is
	 * built for each of the two images from the same max.
	 */
	@Override
	public void setBassTrebleMax( final int max ){
		basSeekBar.setMax( max );
		treSeekBar.setMax( max );
		basGraduation.setImageBitmap(bitmapHelper.createGraduation( max ));
		treGraduation.setImageBitmap( bitmapHelper.createGraduation( max ) );
	}

	@Override
	public void setFadeBalanceMax( final int max ){
		fadSeekBar.setMax( max );
		balSeekBar.setMax( max );
		balGraduation.setImageBitmap( bitmapHelper.createGraduation( max ) );
		fadGraduation.setImageBitmap( bitmapHelper.createGraduation( max ) );
	}
	
	@Override
	public void setToneGraduation( boolean useGraduation ){
		if( useGraduation ){
			basGraduationImage.setVisibility( View.VISIBLE );
			basSeekBar.setVisibility( View.GONE );
			treGraduationImage.setVisibility( View.VISIBLE );
			treSeekBar.setVisibility( View.GONE );
		} else {
			basGraduationImage.setVisibility( View.GONE );
			basSeekBar.setVisibility( View.VISIBLE );
			treGraduationImage.setVisibility( View.GONE );
			treSeekBar.setVisibility( View.VISIBLE );
		}
	}
	
	@Override
	public void setSourceMode(int mode) {
		switch (mode) {
		case 4:
			titleImage.setImageResource(R.drawable.title_radio);
			applySourceMode( 4 );
			titleText.setText("");
			subtitleText.setText("");
			break;
		case 7:
			titleImage.setImageResource(R.drawable.title_disc);
			applySourceMode( 7 );
			titleText.setText("");
			subtitleText.setText("");
			break;
		case 2:
			titleImage.setImageResource(R.drawable.title_bt);
			applySourceMode( 2 );
			titleText.setText("");
			subtitleText.setText("");
			break;
		case 10:
			titleImage.setImageResource(R.drawable.title_ipod);
			applySourceMode( 10 );
			titleText.setText("");
			subtitleText.setText("");
			break;
		case 6:
			titleImage.setImageResource(R.drawable.title_usb);
			applySourceMode( 6 );
			titleText.setText("");
			subtitleText.setText("");
			break;
		case 1:
			titleImage.setImageResource(R.drawable.title_aux);
			applySourceMode(1);
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(R.string.mode_aux);
			subtitleText.setText("");
			subtitleText.setVisibility(View.GONE);
			break;
		case 8:
			titleImage.setImageResource(R.drawable.title_dab);
			applySourceMode( 8 );
			titleText.setText("");
			subtitleText.setText("");
			break;
		case 5:
			titleImage.setImageResource(R.drawable.title_sd);
			applySourceMode( 5 );
			titleText.setText("");
			subtitleText.setText("");
			break;
		case 9:
			titleImage.setImageResource(R.drawable.title_tv);
			applySourceMode( 9 );
			titleText.setText("");
			subtitleText.setText("");
			break;
		// Unlike case 3, the text views are cleared but their visibility is left as it was.
		case 12:
			titleImage.setImageResource(R.drawable.title_null);
			applySourceMode( 12 );
			titleText.setText("");
			subtitleText.setText("");
			spectrumView.setSpectrumSwitch(false);
			resetSourceInfo();
			break;
		case 3:
			titleImage.setImageResource(R.drawable.title_null);
			spectrumView.setSpectrumSwitch(false);
			applySourceMode( 3 );
			titleText.setText("");
			subtitleText.setText("");
			titleText.setVisibility(View.GONE);
			subtitleText.setVisibility(View.GONE);
			break;
		case 11:
			titleImage.setImageResource(R.drawable.title_phone);
			applySourceMode( 11 );
			titleText.setText("");
			subtitleText.setText("");
			break;
		// Codes 16 and 13 only change the mute button's background drawable and do not call
		// applySourceMode.
		case 16:
			muteButton
			.setBackgroundResource(R.drawable.mute_btm_source);
			break;
		case 13:
			muteButton
					.setBackgroundResource(R.drawable.unmute_btm_source);
			break;
		default:
			break;
		}
	}

	@Override
	public void setSpectrumEnabled( boolean isOn ){
		spectrumView.setSpectrumSwitch( isOn );
	}

	@Override
	public void setVolumeLevel( int n ){
		spectrumView.setVolume(n);
	}

	@Override
	public void showTimeInfo( String s, int d, int max, int totalTime, int maxExt ){
		subtitleText.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.VISIBLE);
		
		titleText.setText( s );
		String maxTimeStr = formatTime(maxExt);
		String totalTimeStr = formatTime(totalTime);
		HexUtil.log("setText:" + d + "/" + max + "   " + totalTimeStr + "/" + maxTimeStr);
		String text = d + "/" + max + "   ";
		text = text + totalTimeStr + "/"  + maxTimeStr; 
		subtitleText.setText(text);
	}

	@Override
	public void showTrackInfo( final String fileType, final String track, final String fileName ){
		titleText.setVisibility(View.VISIBLE);
		titleText.setText( fileType  + "  " + track );
		subtitleText.setVisibility(View.GONE);
	}

	@Override
	public String showTitle( final byte[] data ){
		String s = super.showTitle(data);
		if(s!=null){
			titleText.setVisibility(View.VISIBLE);
			titleText.setText( s );
		}
		return null;
	}

	@Override
	public void showBtTime( byte[] b ){
		if( b.length != 11 ) return;
		int total = bytesToInt( b[ 3 ] , b[ 4 ] , b[ 5 ] , b[ 6 ] );
		int current = bytesToInt( b[ 7 ] , b[ 8 ] , b[ 9 ] , b[ 10 ] );
		String curTime = formatTime(current);
		String totalTime = formatTime(total);
		HexUtil.logInfo("bt time:" + curTime + "/" + totalTime);
		subtitleText.setText(curTime + "/" + totalTime);
		subtitleText.setVisibility(View.VISIBLE);
	}

	@Override
	public void setMuteIcon(boolean isOn){
		if (isOn) {
			muteButton.setImageResource(R.drawable.mute_btm_source);
		} else {
			muteButton.setImageResource(R.drawable.unmute_btm_source);
		}

	}
	
	/**
	 * Must run before any setter here, since each field stays null until its view is looked up.
	 */
	private void bindViews(){
		powerImageButton = (ImageView) findView(R.id.btn_power);
		powerButton = (Button) findView(R.id.bt_power);

		powerButton.setOnClickListener(clickListener);
		powerImageButton.setOnClickListener(clickListener);
		powerImageButton.setOnLongClickListener(longClickListener);

		// Only mode, band, add, next, play, pre and subtract get touchListener, so only they show
		// pressed backgrounds or start volume repeat.
		modeButton = (ImageView) findView(R.id.btn_mode);
		modeButton.setOnClickListener(clickListener);
		modeButton.setOnTouchListener(touchListener);
		modeButton.setOnLongClickListener(longClickListener);

		selButton = (ImageView) findView(R.id.btn_sel);
		selButton.setOnClickListener(clickListener);

		bandButton = (ImageView) findView(R.id.btn_band);
		bandButton.setOnClickListener(clickListener);
		bandButton.setOnTouchListener(touchListener);
		bandButton.setOnLongClickListener(longClickListener);

		eqButton = (ImageView) findView(R.id.btn_eq);
		eqButton.setOnClickListener(clickListener);
		eqButton.setOnLongClickListener(longClickListener);

		muteButton = (ImageView) findView(R.id.btn_mute);
		muteButton.setOnClickListener(clickListener);
		muteButton.setOnLongClickListener(longClickListener);

		settingButton = (ImageView) findView(R.id.btn_setting);
		settingButton.setOnClickListener(clickListener);
		settingButton2 = (ImageView) findView(R.id.btn_setting2);
		settingButton2.setOnClickListener(clickListener);
		naviButton = (Button) findView(R.id.bt_navi);
		naviButton.setOnClickListener(clickListener);

		quitButton = (ImageView) findView(R.id.btn_quit);
		quitButton.setOnClickListener(clickListener);

		loudImage = (ImageView) findView(R.id.image_loud);
		loudImage.setOnClickListener(clickListener);
		addButton = (ImageView) findView(R.id.iv_add);
		addButton.setOnClickListener(clickListener);
		addButton.setOnTouchListener(touchListener);
		nextButton = (ImageView) findView(R.id.iv_next);
		nextButton.setOnClickListener(clickListener);
		nextButton.setOnTouchListener(touchListener);
		playButton = (ImageView) findView(R.id.iv_play);
		playButton.setOnClickListener(clickListener);
		playButton.setOnTouchListener(touchListener);
		preButton = (ImageView) findView(R.id.iv_pre);
		preButton.setOnClickListener(clickListener);
		preButton.setOnTouchListener(touchListener);
		subtractButton = (ImageView) findView(R.id.iv_subtract);
		subtractButton.setOnClickListener(clickListener);
		subtractButton.setOnTouchListener(touchListener);
		// touchListener uses it on every press and release.
		roundBackground = (ImageView) findView(R.id.round_background);

		selExitButton = (ImageView) findView(R.id.sel_exit);
		selExitButton.setOnClickListener(clickListener);
		selOkButton = (Button) findView(R.id.sel_ok);
		selOkButton.setOnClickListener(clickListener);
		selResetButton = (Button) findView(R.id.sel_reset);
		selResetButton.setOnClickListener(clickListener);

		basNextButton = (ImageView) findView(R.id.bas_next);
		basNextButton.setOnClickListener(clickListener);
		basPreButton = (ImageView) findView(R.id.bas_pre);
		basPreButton.setOnClickListener(clickListener);
		treNextButton = (ImageView) findView(R.id.tre_next);
		treNextButton.setOnClickListener(clickListener);
		trePreButton = (ImageView) findView(R.id.tre_pre);
		trePreButton.setOnClickListener(clickListener);
		balNextButton = (ImageView) findView(R.id.bal_next);
		balNextButton.setOnClickListener(clickListener);
		balPreButton = (ImageView) findView(R.id.bal_pre);
		balPreButton.setOnClickListener(clickListener);
		fadNextButton = (ImageView) findView(R.id.fad_next);
		fadNextButton.setOnClickListener(clickListener);
		fadPreButton = (ImageView) findView(R.id.fad_pre);
		fadPreButton.setOnClickListener(clickListener);

		// These bars report through verticalSeekListener, while their step buttons above go
		// through clickListener.
		basSeekBar = (VerticalSeekBar) findView(R.id.bas_progressbar);
		treSeekBar = (VerticalSeekBar) findView(R.id.tre_progressbar);
		balSeekBar = (VerticalSeekBar) findView(R.id.bal_progressbar);
		fadSeekBar = (VerticalSeekBar) findView(R.id.fad_progressbar);
		
		basSeekBar.setOnSeekBarChangeVertical(verticalSeekListener);
		treSeekBar.setOnSeekBarChangeVertical(verticalSeekListener);
		balSeekBar.setOnSeekBarChangeVertical(verticalSeekListener);
		fadSeekBar.setOnSeekBarChangeVertical(verticalSeekListener);
		
		// The only standard SeekBar here; it drives message 13 through progressListener.
		mainTimeSeekBar = (SeekBar) findView(R.id.main_time_seekbar);
		mainTimeSeekBar.setOnSeekBarChangeListener(progressListener);

		titleText = (TextView) findView(R.id.text_title_show_1);
		subtitleText = (TextView) findView(R.id.text_title_show_2);

		fadGraduation = (ImageView) findView(R.id.fad_graduation);
		balGraduation = (ImageView) findView(R.id.bal_graduation);
		basGraduation = (ImageView) findView(R.id.bas_graduation);
		treGraduation = (ImageView) findView(R.id.tre_graduation);
		basGraduationImage = (ImageView) findView(R.id.bas_graduation_image);
		treGraduationImage = (ImageView) findView(R.id.tre_graduation_image);
		fadGraduationImage = (ImageView) findView(R.id.fad_graduation_image);

		spectrumView = (MusicDanceView) findView(R.id.frequency_spectrum);
		titleImage = (ImageView) findView(R.id.btn_title);

	}

}

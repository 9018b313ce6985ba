/*
 * Shows a dialog that tracks four metadata stages: camera download, camera load, city download and
 * city load. Each stage has a progress bar, a status image and a label. The loader calls
 * setControls as each stage ends to advance the display. progressActive and imageActive always
 * point at the stage in progress, so showError can mark that stage failed and reveal the error
 * text and the row holding the ignore button, whose click dismisses the dialog.
 */
package com.drarebex.tclib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MetadataLoadDialog extends Dialog {
	
	// dialog controls
	private TextView metaTextCameraLoad;
	private TextView metaTextCityDownload;
	private TextView metaTextCityLoad;
	private ImageView metaImageCameraDownload;
	private ImageView metaImageCameraLoad;
	private ImageView metaImageCityDownload;
	private ImageView metaImageCityLoad;
	private ProgressBar metaProgressCameraDownload;
	private ProgressBar metaProgressCameraLoad;
	private ProgressBar metaProgressCityDownload;
	private ProgressBar metaProgressCityLoad;
	private LinearLayout metaLinearButtons;
	private Button metaButtonIgnore;
	
	/**
	 * These track the stage now running. They start at camera download and are moved by
	 * setControls, so showError knows which widgets to turn into the error mark.
	 */
	private ProgressBar progressActive=null;
	private ImageView imageActive=null;
	private TextView metaTextError;
	
	// logcat tag
	private static final String TAG="metadataloaddialog";
	
	// context
	private Context context;
	
	public MetadataLoadDialog(Context c) {
		super (c);
		context=c;
		
		setContentView(R.layout.load_metadata_dialog);
		setTitle (context.getResources().getString(R.string.load_metadata_title));
		// With cancel disabled, the back key cannot close the dialog while loading.
		setCancelable(false);
		metaTextCameraLoad = (TextView) findViewById(R.id.textCameraLoad);
		metaTextCityDownload = (TextView) findViewById(R.id.textCityDownload);
		metaTextCityLoad = (TextView) findViewById(R.id.textCityLoad);
		metaImageCameraDownload = (ImageView) findViewById(R.id.imageCameraDownload);
		metaImageCameraLoad = (ImageView) findViewById(R.id.imageCameraLoad);
		metaImageCityDownload = (ImageView) findViewById(R.id.imageCityDownload);
		metaImageCityLoad = (ImageView) findViewById(R.id.imageCityLoad);
		metaProgressCameraDownload = (ProgressBar) findViewById(R.id.progressCameraDownload);
		metaProgressCameraLoad = (ProgressBar) findViewById(R.id.progressCameraLoad);
		metaProgressCityDownload = (ProgressBar) findViewById(R.id.progressCityDownload);
		metaProgressCityLoad = (ProgressBar) findViewById(R.id.progressCityLoad);
		metaTextError = (TextView) findViewById(R.id.textError);
		metaLinearButtons = (LinearLayout) findViewById(R.id.linearButtons);
		metaButtonIgnore = (Button) findViewById(R.id.buttonIgnore);
		metaButtonIgnore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss ();		        	
			}
		});
		// Loading begins at the camera download stage, so an error before any setControls call
		// marks that stage.
		progressActive = metaProgressCameraDownload;
		imageActive = metaImageCameraDownload;
	}
	
	// function to set progression
	public void setControls (int state) { 
		// Each state finishes the previous stage and starts the next. The cities and parking states
		// share a branch. Unknown states change nothing.
		switch (state) {
		// Each case hides the finished stage's spinner, shows its image and whitens the next
		// label. It then starts the next spinner and points the active fields there.
		case Util.METADATA_LOAD_CAMERAS_DOWNLOAD:
			metaProgressCameraDownload.setVisibility(View.GONE);
			metaImageCameraDownload.setVisibility(View.VISIBLE);
			metaTextCameraLoad.setTextColor(Color.parseColor("#FFFFFF"));
			metaProgressCameraLoad.setVisibility(View.VISIBLE);
			progressActive = metaProgressCameraLoad;
			imageActive = metaImageCameraLoad;
			break;
		case Util.METADATA_LOAD_CAMERAS_LOAD:
			metaProgressCameraLoad.setVisibility(View.GONE);
			metaImageCameraLoad.setVisibility(View.VISIBLE);
			metaTextCityDownload.setTextColor(Color.parseColor("#FFFFFF"));
			metaProgressCityDownload.setVisibility(View.VISIBLE);
			progressActive = metaProgressCityDownload;
			imageActive = metaImageCityDownload;
			break;
		case Util.METADATA_LOAD_CITIES_DOWNLOAD:
		case Util.METADATA_LOAD_OTTAWA_PARKING_DOWNLOAD:
			metaProgressCityDownload.setVisibility(View.GONE);
			metaImageCityDownload.setVisibility(View.VISIBLE);
			metaTextCityLoad.setTextColor(Color.parseColor("#FFFFFF"));
			metaProgressCityLoad.setVisibility(View.VISIBLE);
			progressActive = metaProgressCityLoad;
			imageActive = metaImageCityLoad;
			break;
		// Nothing follows the city load stage, so the active fields stay on it and a later
		// showError still marks that stage.
		case Util.METADATA_LOAD_CITIES_LOAD:
		case Util.METADATA_LOAD_OTTAWA_PARKING_LOAD:
			metaProgressCityLoad.setVisibility(View.GONE);
			metaImageCityLoad.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	// function to show an error message
	public void showError (String error) {
		// hide the progress bar and display the error image
		if (null != progressActive) {
			progressActive.setVisibility(View.GONE);
		}
		if (null != imageActive) {
			imageActive.setVisibility(View.VISIBLE);
			imageActive.setImageResource(R.drawable.error);
		}

		// meta_load_error is a format string filled in with the error text through String.format.
		String errorMessage=context.getResources().getString(R.string.meta_load_error);
		errorMessage = String.format(errorMessage, error);
		metaTextError.setVisibility(View.VISIBLE);
		// Shows the row holding the ignore button, the dialog's own way to close after an error.
		metaLinearButtons.setVisibility(View.VISIBLE);
		metaTextError.setText(errorMessage);
	}
}

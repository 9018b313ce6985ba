/*
 * Shows one camera image. The cached file is shown at once, a download is queued through
 * LoadImageTask, and updateImage shows the new file when it is called. A Handler message keeps
 * reloading while the view is on screen and unpaused and refresh is on, with a delay taken from
 * the camera's refresh rate or the user's setting. Cached files are read under ImageCacheManager's
 * per-camera read-write lock. pause stops the cycle and clears the image, and resume or
 * setCameraInfoResume starts it again.
 */
package com.drarebex.tclib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TrafficImageView extends ImageView 
{
	private static final String TAG = "trafficimageview";
	public static int tag = 0;
	
	private CameraInfo ca;
    private Context context;
    /**
     * Runs each refresh and schedules the next one. The chain ends when the view is paused or
     * hidden or has no camera, and only loadNewImage starts it again.
     */
    private class ImageViewHandler extends Handler
    {
        public ImageViewHandler()
        {            
        }

        @Override
        public void handleMessage( Message msg )
        {
        	if( msg.what == MSG_LOAD_IMAGE )
        	{      
        		if( bPaused || ( ca == null ) || ( isShown() == false ) )
        			return;
        		
        		loadImage( LOAD_REFRESH, false ); 
        		if( refresh )
        		{        			
        			int refreshSettings = Util.getSettings().getAutoRefresh();   
        			if( refreshSettings != Settings.AUTO_REFRESH_DISABLED )
        			{
        				// refreshRate is in milliseconds and the setting is in seconds, and the
        				// larger value wins. A rate of 5000 with a setting of 10 gives 10000 ms,
        				// while a setting of 3 keeps 5000.
        				int refreshValue = Integer.parseInt( ca.refreshRate );       					
        				if( ( refreshSettings > 0 ) && ( ( refreshSettings * 1000 ) > refreshValue ) )
        					refreshValue = refreshSettings * 1000;
        				
        				mHandler.sendMessageDelayed( mHandler.obtainMessage( MSG_LOAD_IMAGE ), refreshValue );
        			}
        		}
        	}
        }
    }    	
    
    private ImageViewHandler mHandler = new ImageViewHandler();    
	private int MSG_LOAD_IMAGE = 1;
	public final static int LOAD_FORCED = 1;
	public final static int LOAD_NEW = 2;
	public final static int LOAD_REFRESH = 3;
	/**
	 * When true, a camera found in the cache is still downloaded once when it is set.
	 */
	private boolean loadfirst = true;
	private boolean useOnMeasure = true;
    private ProgressBar progressBar = null;
    private boolean refresh = true;
    private boolean bPaused = false;
    
    public TrafficImageView( Context context, AttributeSet attrs )
    {
    	super( context, attrs );
    	this.context = context;       
    }
        
    public void setProgressBar( ProgressBar progressBar )
    {
    	this.progressBar = progressBar;
    }
    
    public void setLoadFirst( boolean loadfirst )
    {
    	this.loadfirst = loadfirst;
    }       
    
	public void setCameraInfoResume( CameraInfo ca )
	{
    	bPaused = false;
    	setCameraInfo( ca );
	}

    /**
     * Pending refreshes are removed even while paused. While paused the new camera is not stored,
     * so a later resume shows the previous camera.
     */
    public void setCameraInfo( CameraInfo ca )
    {
        mHandler.removeMessages( MSG_LOAD_IMAGE );
        if( bPaused == true )
        	return;
        
    	this.ca = ca;        	     	
        loadNewImage();  
    }
    
    public CameraInfo getCameraInfo()
    {
    	return ca;
    }    
    
    public void setRefresh( boolean refresh )
    {
    	this.refresh = refresh;
    }       
    
    public void resume()
    {
    	bPaused = false;
    	loadNewImage();    	
    }
    
    public void pause()
    {
    	bPaused = true;
        mHandler.removeMessages( MSG_LOAD_IMAGE );
        this.setImageBitmap(null);
    }

    public void forceReload()
    {
        if( ca != null )
            loadImage( LOAD_FORCED, true );
    }        
        
    private void loadNewImage()
    {   
    	this.setImageBitmap(null);
    	
    	if( ca == null )
    		return;

    	boolean foundincache = false; 

    	String bmpPath = ImageCacheManager.getImagePathExists( ca.webid, ca.imageSize );
    	if( bmpPath.length() > 0 )
        {        
        	setImageResource( R.drawable.blankcamera );
    		// Read under the lock too, so a save does not overwrite the file while it is decoded.
    		ReentrantReadWriteLock lockObject = ImageCacheManager.getLockObject(ca.webid);
    		lockObject.readLock().lock();
            setImageURI( Uri.parse( bmpPath ) );             
    		lockObject.readLock().unlock();
    		ImageCacheManager.removeLockObject( ca.webid );
            
            foundincache = true;
        }
        
    	if( foundincache == false )
    	{    		
    		setImageResource( R.drawable.blankcamera );
    	}
        
        // Load if not in cache or load always set to true
        if( ( foundincache == false ) || ( loadfirst == true ) )        
        {
        	// Progress shows only when nothing was cached, so a cached image refreshes without the
        	// spinner.
        	loadImage( LOAD_NEW, ( foundincache == false ) );        		
        }
        
        // Removing pending messages first keeps a single scheduled refresh when this runs again.
        mHandler.removeMessages( MSG_LOAD_IMAGE );
        if( refresh )
        {	
        	final int refreshSettings = Util.getSettings().getAutoRefresh();	        
			if( refreshSettings != Settings.AUTO_REFRESH_DISABLED )
			{
				int refreshValue = Integer.parseInt( ca.refreshRate );
				if( ( refreshSettings > 0 ) && ( ( refreshSettings * 1000 ) > refreshValue ) )
					refreshValue = refreshSettings * 1000;
			    mHandler.sendMessageDelayed( mHandler.obtainMessage( MSG_LOAD_IMAGE ), refreshValue );
			}
        }   	        
    }

    /**
     * Expects a camera to be set. It shows the cached file, or the blank image when none exists,
     * and removes the lock entry only when no other thread waits on it. Errors while decoding are
     * ignored.
     */
    public void updateImage()
    {
    	this.setImageBitmap(null);
    	String bmpPath = ImageCacheManager.getImagePathExists( ca.webid, ca.imageSize );
    	if( bmpPath.length() > 0 )
        { 
    		ReentrantReadWriteLock lockObject = ImageCacheManager.getLockObject(ca.webid);
    		lockObject.readLock().lock();
    		try
    		{    		 
	    			setImageURI(Uri.parse(bmpPath));    	    	
    		}
    		catch( Exception e )
    		{
    			// Failure to show the cached image is ignored
    		}
    		
    		lockObject.readLock().unlock();
    		
    		if( lockObject.hasQueuedThreads() == false )
    		{
    			ImageCacheManager.removeLockObject( ca.webid );
    		}    	        
        }    
        else
        {
            setImageResource( R.drawable.blankcamera );            
        }                
    }
    
    // For Request Image from the server
    public void loadImage( int loadImageType, boolean showProgress )
    {   
    	// Refresh loads are skipped while the view is not on screen; forced and new loads need
    	// only a camera and a connection.
    	if( ( ( ca ) != null ) 
    	&&  ( Util.isOnline() ) 
    	&&  ( ( LOAD_REFRESH != loadImageType ) || ( isShown() == true ) ) ) 
    	{
    		LoadImageTask.addRequest( new LoadImageTaskParams( context, this, loadImageType, ( showProgress == true ) ? progressBar : null, ca.webid, ca.imageSize ) );
    	}
    }    
    
    public void setUseOnMeasure( boolean useOnMeasure )
    {
    	this.useOnMeasure = useOnMeasure;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {    	
    	if( useOnMeasure )
    	{
    		final int parentWidth = MeasureSpec.getSize( widthMeasureSpec );
    		// The height is forced to the width divided by the big image ratio: with a ratio of
    		// 1.47, a width of 588 px gives 400 px.
    		super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec( (int)( parentWidth / Util.theApp.getBigImageRatio() ), MeasureSpec.EXACTLY ) );
    	}
    	else
    	{
    		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    	}
    }
}

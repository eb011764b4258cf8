/*
 * Hosts the app's single screen. Without a data URI it goes straight to showApp, which builds
 * either the tablet or the phone OpenGL view depending on DPIUtil.isPad. With a data URI it runs a
 * chain of steps through callbacks: DownloadFile writes client.mgiuw to external storage, its
 * onPostExecute calls unzipMGIUW, Decompress extracts into an urbanworld folder and then calls
 * passwordPrompt, and the dialogs end in quitApp or showApp. Touch, pinch and key input go to
 * whichever of the two views exists, so every forwarding call null-checks both fields. The loaded
 * flag keeps touch handling off until showApp has created a view and the ScaleGestureDetector.
 */
package com.meldabex.urbanworld;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.meldabex.urbanworld.analytics.Tracker;
import com.meldabex.urbanworld.model.UWData;
import com.meldabex.urbanworld.sound.UWSound;
import com.meldabex.urbanworld.view.MyGLSurfaceView;
import com.meldabex.urbanworld.view.MyPhoneGLSurfaceView;
import com.nornenia.geom.CGPoint;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UrbanWorld extends Activity {
	private static final String TAG = "UrbanWorld->Activity";
    private MyGLSurfaceView mGLView;
    private MyPhoneGLSurfaceView mPhoneGLView;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Running product of the detector's scale factors, reset to 1 when a pinch starts; after the
     * start, steps of 1.1 and then 1.2 send 1.1 and then 1.32 to handlePinch.
     */
    private float mScaleFactor = 1.f;
    /**
     * Last position sent to the views; ACTION_MOVE is measured against it, and ACTION_DOWN must
     * set it before any move uses it.
     */
    private CGPoint lastPoint;
    /**
     * Set by onScale while the detector handles the current event and cleared before each event,
     * so one event is never treated as both a pinch and a touch.
     */
    private boolean pinchLocked=false;
    /**
     * True from the first onScale until the ACTION_UP that ends the pinch; while true,
     * single-touch down, move and up are ignored.
     */
    private boolean isPinching = false;
    private boolean loaded=false;
    private ProgressDialog pDialog;
    private Uri data;
    /**
     * Set by relaunchApp and read in onDestroy to decide whether to end the process.
     */
    private boolean restart;
    /**
     * Kept in a field so onDestroy can unregister the same instance.
     */
    private BroadcastReceiver lostContextReceiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);		
		// requestWindowFeature must run before any content view is set, which happens later in
		// showApp.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		// Stores this activity in Texture2D's static appContext field before any view is built.
		Texture2D.appContext = this;		
		
		// A local broadcast with the Texture2D.TEXTURE_2D_LOST_CONTEXT action tears this activity
		// down and starts it again through relaunchApp.
		LocalBroadcastManager.getInstance(this).registerReceiver(lostContextReceiver = new BroadcastReceiver() {
			  @Override
			  public void onReceive(Context context, Intent intent) {
			    relaunchApp();
			  }
			}, new IntentFilter(Texture2D.TEXTURE_2D_LOST_CONTEXT));
		
		
		UWSound.init(this);
		UWData.useAppContext(this);
		
		
		data = getIntent().getData();
		if(data!=null) {
			// A data URI means the activity was opened from a file link, so the existing client
			// database is removed before the new file is fetched.
			UWData.removeClientDatabase(2);
			
			// Created here but shown by DownloadFile.onPreExecute; the max of 100 matches the
			// percentages the task publishes.
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Downloading MGIUW file...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setCancelable(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			DownloadFile downloadFile = new DownloadFile();
			downloadFile.execute(data.getScheme()+"://"+data.getAuthority()+data.getPath()+(data.getQuery()!=null ? "?"+data.getEncodedQuery() : ""));
		} else {			
			showApp();
		}
		
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
    	 super.onConfigurationChanged(newConfig);	 
    	 Log.d(TAG,"******** onConfigurationChanged");
    }
    
    
    
	@Override
	public void onStart() {
		super.onStart();
		// Tracker is started and stopped in the matching onStart and onStop callbacks.
		Tracker.start(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only one of the two views is created, and neither exists before showApp, so each is
		// null-checked.
		if(mGLView!=null)mGLView.onPause();
		if(mPhoneGLView!=null)mPhoneGLView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mGLView!=null)mGLView.onResume();
		if(mPhoneGLView!=null)mPhoneGLView.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		Tracker.stop(this);
	}

	@Override
    public void onDestroy(){
		super.onDestroy();
		// Unregistering comes first; when restart is set, ending the process next discards all
		// static state set in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(lostContextReceiver);
		if(restart) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
       // Only ACTION_DOWN is handled. Delete and Enter have their own view calls, and every other
       // key that yields a character is lowercased and forwarded, so Shift+A arrives as 'a'.
       if (event.getAction()==KeyEvent.ACTION_DOWN){
    	   if (keyCode==KeyEvent.KEYCODE_DEL) {
    		   if(mGLView!=null)mGLView.keyboardDelete();
    		   if(mPhoneGLView!=null)mPhoneGLView.keyboardDelete();
    	   }
    	   else if (keyCode==KeyEvent.KEYCODE_ENTER) {
    		   if(mGLView!=null)mGLView.keyboardEnter();
    		   if(mPhoneGLView!=null)mPhoneGLView.keyboardEnter();
    	   }
    	   else if (event.getUnicodeChar()==0) {
    		   // back, volume and other keys with no character go to the system
    		   return super.onKeyDown(keyCode, event);
    	   }
    	   else {
    		   char unicode = (char) event.getUnicodeChar();
    		   unicode = Character.toLowerCase(unicode);
    		   // Left shift is not forwarded as a character.
    		   if (keyCode!=KeyEvent.KEYCODE_SHIFT_LEFT) {
    			   if(mGLView!=null)mGLView.keyboardCharPress(unicode);
    			   if(mPhoneGLView!=null)mPhoneGLView.keyboardCharPress(unicode);
    		   }
    	   }
       }  
       // Returning true consumes every key except the ones with no character, which the system
       // handles in the branch above.
       return true;
    }
   
   
    @Override
    public boolean onTouchEvent(MotionEvent ev) {    	
    	// mScaleDetector stays null until showApp, so touches before that are consumed and
    	// ignored.
    	if(loaded) {
	    	pinchLocked=false;
	    	  
	        // The detector runs before the touch checks because its onScale callback sets
	        // pinchLocked and isPinching for this same event.
	        mScaleDetector.onTouchEvent(ev);
	        
	        if(!pinchLocked) {
	            final int action = ev.getAction();
	            
	            if (action == MotionEvent.ACTION_DOWN && !isPinching) {
	            	final float x = ev.getX();
	        		final float y = ev.getY();
	        		lastPoint = CGPoint.Make(x,y);
	        		if(this.mGLView!=null)this.mGLView.handleTouchBegan(CGPoint.Make(x,y));
	        		if(this.mPhoneGLView!=null)this.mPhoneGLView.handleTouchBegan(CGPoint.Make(x,y));
	            } else if (action == MotionEvent.ACTION_MOVE && !isPinching) {
	            	final float x = ev.getX();
	        		final float y = ev.getY();
	        		
	        		float dmx = x-lastPoint.x;
	        		float dmy = y-lastPoint.y;
	        		
	        		// This is a 4-pixel dead zone on each axis: from last point (100,100), a move
	        		// to (103,104) is ignored and one to (103,105) is forwarded. Because lastPoint
	        		// updates only when a move is forwarded, small moves add up until they cross
	        		// the limit.
	        		if(Math.abs(dmx)>4 || Math.abs(dmy)>4) {
	        			if(this.mGLView!=null)this.mGLView.handleTouchMoved(CGPoint.Make(x,y));
	        			if(this.mPhoneGLView!=null)this.mPhoneGLView.handleTouchMoved(CGPoint.Make(x,y));
	        			lastPoint = CGPoint.Make(x,y);
	        		}
	            } else if (action == MotionEvent.ACTION_UP && !isPinching) {
	        		if(this.mGLView!=null)this.mGLView.handleTouchEnded();
	        		if(this.mPhoneGLView!=null)this.mPhoneGLView.handleTouchEnded();
	            } else if (action == MotionEvent.ACTION_UP && isPinching) {
	            	isPinching=false;
	            	if(this.mGLView!=null)this.mGLView.handlePinchEnded();
	            	if(this.mPhoneGLView!=null)this.mPhoneGLView.handlePinchEnded();
	            }
	        }
    	}
        return true;
    }
    
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is multiplied before the pinch check, so on the first callback of a pinch
            // the product is thrown away and the views start from 1.
            mScaleFactor *= detector.getScaleFactor();

            if(!isPinching) {
            	mScaleFactor = 1f;
            	if(mGLView!=null)mGLView.handlePinchStarted(mScaleFactor);
            	if(mPhoneGLView!=null)mPhoneGLView.handlePinchStarted(mScaleFactor);
            }
            
            pinchLocked=true;
            isPinching=true;
            
            float x = detector.getFocusX();
            float y = detector.getFocusY();
            
            if(mGLView!=null)mGLView.handlePinch(mScaleFactor,CGPoint.Make(x,y));
            if(mPhoneGLView!=null)mPhoneGLView.handlePinch(mScaleFactor,CGPoint.Make(x,y));

            return true;
        }
    }
    
    /**
     * A failed download deletes the file, so in that case this goes straight to showApp. Otherwise
     * an indeterminate spinner runs while Decompress works off the UI thread.
     */
    private void unzipMGIUW() {
    	File file = new File(Environment.getExternalStorageDirectory()+File.separator+"client.mgiuw");
		
		if(!file.exists()) 	{			
			showApp();
		} else {
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Unzipping MGIUW file... (this may take a while)");
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.show();
			Decompress decompress = new Decompress();		
			decompress.execute(Environment.getExternalStorageDirectory()+File.separator+"client.mgiuw");
		}
    }

    /**
     * The archive is deleted before asking, because Decompress has already extracted it. Ok checks
     * the entry with UWData.clientPasswordCorrect: a match is saved and leads to correctPrompt,
     * and a mismatch opens retryPrompt. Cancel removes the client database and shows the app.
     */
    private void passwordPrompt() {   
    	File file = new File(Environment.getExternalStorageDirectory()+File.separator+"client.mgiuw");
		
		if(file.exists()) 	file.delete();

    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setTitle("Open MGIUW File");
    	alert.setMessage("Enter password for mgiuw...");

    	final EditText input = new EditText(this);
    	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	alert.setView(input);

    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    	  	  String value = input.getText().toString();
    	  	  boolean matches = UWData.clientPasswordCorrect(value);
    	  	  
    	  	  if(matches) {
    	  		  // commit writes synchronously, so the password is stored before correctPrompt
    	  		  // can lead to quitApp, which kills the process.
    	  		  SharedPreferences settings = UrbanWorld.this.getSharedPreferences("MyPreferences",Context.MODE_MULTI_PROCESS );
				  SharedPreferences.Editor editor = settings.edit();
				  editor.putString("mgiuw_password",value);
				  editor.commit();
    	  		  correctPrompt();
    	  	  } else {
    	  		  retryPrompt();
    	  	  }
    	  	  
    	  }
    	});

    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    	    UWData.removeClientDatabase(3);
    	    showApp();
    	  }
    	});

    	alert.show();
    }
    
    /**
     * Works like passwordPrompt but keeps no archive to delete. Each wrong entry opens a new copy
     * of this dialog, with no limit on attempts.
     */
    private void retryPrompt() {   
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setTitle("Password Incorrect");
    	alert.setMessage("Enter password for mgiuw...");

    	final EditText input = new EditText(this);
    	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	alert.setView(input);

    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    	  	  String value = input.getText().toString();
    	  	  boolean matches = UWData.clientPasswordCorrect(value);
    	  	  
    	  	  if(matches) {
    	  		  SharedPreferences settings = UrbanWorld.this.getSharedPreferences("MyPreferences",Context.MODE_MULTI_PROCESS );
				  SharedPreferences.Editor editor = settings.edit();
				  editor.putString("mgiuw_password",value);
				  editor.commit();
    	  		  correctPrompt();
    	  	  } else {
    	  		  retryPrompt();
    	  	  }
    	  	  
    	  }
    	});

    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    	    UWData.removeClientDatabase(4);
    	    showApp();
    	  }
    	});

    	alert.show();
    }
    
    /**
     * The only button leads to quitApp, so the new data is read on the next launch.
     */
    private void correctPrompt() {   
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setTitle("Password Correct");
    	alert.setMessage("Press Exit to quit the app and then reopen to view the new data.");

    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {	  	  
    		quitApp();
    	  }
    	});

    	alert.show();
    } 
    
    private void quitApp() {
    	Log.d(TAG,"qutting app");
    	// Process.killProcess on the app's own pid ends the process immediately.
    	android.os.Process.killProcess(android.os.Process.myPid());
    	this.finish();
    } 
    
    private void relaunchApp() {
    	Log.d(TAG,"relaunching app");
    	this.restart=true;
    	// The launching intent is reused, so an activity opened from a file link starts that
    	// download chain again. The restart flag makes onDestroy end the old process.
    	Intent i = this.getIntent();
    	this.finish();
    	startActivity(i);
    }
    
    private void showApp() {
    	Log.d(TAG,"showApp!!!");
    	Display display = getWindowManager().getDefaultDisplay();
               
        DisplayMetrics metrics = new DisplayMetrics ();
        // Metrics supply densityDpi, and getSize supplies the pixel width and height, for the view
        // constructor.
        display.getMetrics(metrics);
        	
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        
        // DPIUtil.calculateScreen and UWData.cacheData are both called before isPad is checked and
        // before either view is constructed.
        DPIUtil.calculateScreen(this);
        UWData.cacheData(this);

        if(DPIUtil.isPad()) {			
			mGLView = new MyGLSurfaceView(this,width, height, metrics.densityDpi);
			setContentView(mGLView);
		} else {
			mPhoneGLView = new MyPhoneGLSurfaceView(this,width, height, metrics.densityDpi);			
			setContentView(mPhoneGLView);
		}
		// The detector is built after the view, and loaded is set last, so onTouchEvent never sees
		// a half-built state.
		mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		loaded=true;
    }
    
    /**
     * Downloads the URL into client.mgiuw at the external storage root, replacing any earlier
     * copy. Progress is published in percent, and any exception deletes the file. The task always
     * returns null, and onPostExecute continues to unzipMGIUW whatever the outcome.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        
        @Override
        protected String doInBackground(String... sUrl) {
        	
        	Log.d(TAG,"downloading "+sUrl[0]);
            try {
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory()+File.separator+"client.mgiuw");

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
            	// a failed download leaves no partial file to unzip
            	new File(Environment.getExternalStorageDirectory()+File.separator+"client.mgiuw").delete();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread and shows the dialog that onCreate built.
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            pDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
        	
        	// unzipMGIUW checks whether the file exists, so this step also covers a download that
        	// failed.
        	pDialog.dismiss();

        	unzipMGIUW();      	
        }
    }
    
    /**
     * A ResultReceiver with a null handler, so onReceiveResult runs on whichever thread delivers
     * the result.
     */
    private class IMMResult extends ResultReceiver {
  	  /**
  	   * -1 means no result has arrived yet.
  	   */
  	  public int result = -1;
  	  public IMMResult() {
  	    super(null);
  	  }
  	  
  	  @Override
  	  public void onReceiveResult(int r, Bundle data) {
  	    result = r;
  	  }
  	  
  	  // poll result value for up to 500 milliseconds
  	  public int getResult() {
  	    try {
  	      int sleep = 0;
  	      // The value is checked every 100 ms. A result that arrives at 250 ms is returned at the
  	      // third check, about 300 ms in, and -1 comes back if nothing arrives within 500 ms.
  	      while (result == -1 && sleep < 500) {
  	        Thread.sleep(100);
  	        sleep += 100;
  	      }
  	    } catch (InterruptedException e) {
  	      Log.e("IMMResult", e.getMessage());
  	    }
  	    return result;
  	  }
  	} 
    
    /**
     * Extracts every file entry of the archive at sUrl[0] under the urbanworld folder in external
     * storage and skips directory entries. Exceptions are only logged, and the task always returns
     * "complete", so passwordPrompt always follows.
     */
    private class Decompress extends AsyncTask<String, Integer, String> {
        public Decompress() {
            
        }

        @Override
        protected String doInBackground(String... sUrl) {
        	try {
             FileInputStream fin = new FileInputStream(sUrl[0]);
             BufferedInputStream bin = new BufferedInputStream(fin);
             ZipInputStream zin = new ZipInputStream(bin);
             ZipEntry ze = null;
             
             // Every extracted path is built under this root folder, which mkdirs creates first.
             File root = new File(Environment.getExternalStorageDirectory()+File.separator+"urbanworld"+File.separator);
             root.mkdirs();
             
             final int BUFFER = 2048;           
             byte[] buffer = new byte[BUFFER];
  
             while ((ze = zin.getNextEntry()) != null) {
                 
                 if(!ze.isDirectory()) {
                     // An entry named data/a.db is written to urbanworld/data/a.db under external
                     // storage.
                     String outputLocation = root.getPath()+File.separator+ze.getName(); //your destination file
                     // skip entries whose path would land outside the target folder
                     if(!new File(outputLocation).getCanonicalPath().startsWith(root.getCanonicalPath()+File.separator)) {
                         continue;
                     }
  
                     // Parent folders are created from each file's own path, because the archive
                     // may not list a directory entry before the files inside it.
                     new File(outputLocation).getParentFile().mkdirs();
                     FileOutputStream fout = new FileOutputStream(outputLocation);
                     BufferedOutputStream bufferOut = new BufferedOutputStream(fout, buffer.length);
                     
                     int size;
                     while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
                         bufferOut.write(buffer, 0, size);
                     }
                     bufferOut.flush();
                     bufferOut.close();
                     // The entry has been read to the end before closeEntry moves the stream on to
                     // the next one.
                     zin.closeEntry();
                     fout.close();
                 }             
             }
             zin.close();
        	} catch(Exception e) {
        		Log.d(TAG,"error in unzipping is "+e);
   	    	}
            return "complete";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
        	
        	pDialog.dismiss();
        	// The dialog is dismissed before the password prompt opens on top of the activity.
        	passwordPrompt();      	
        }
    }
}

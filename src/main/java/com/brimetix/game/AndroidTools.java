/*
 * Connects a Unity game to Android for asset copying, dialogs, storage queries and device
 * information, all through the activity taken from UnityPlayer.currentActivity and kept in
 * mActivity. Queued asset copying works in rounds: BeginCopyDataFiles fills mCopyFiles through the
 * recursive GetDataFiles and returns the count, and each CopyAFile(String) call copies the entry
 * at mCurrCopy and advances it. EndCopyDataFile then resets the queue. CopyAssets instead copies a
 * whole asset tree in one call. Dialogs are built inside runOnUiThread, and their click listeners
 * call back into Unity with UnitySendMessage.
 */
package com.brimetix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AndroidTools 
{
	/**
	 * Host activity for assets, intents and dialogs. Init sets it, Mess and MessDoubleButton
	 * refetch it on every call, and several other methods fill it only when it is still null.
	 */
	private Activity mActivity;
	//-----------------------------------------------------------------
    String errorInfoStrings[] = {"", "SD\u9357\u2103\u68e4\u5a09\u66e1\ue196\u95c2\ufffd!",
            "\u9352\u6d98\u7f13\u93c2\u56e6\u6b22\u6fb6\u7470\u3051\u7490\ufffd!",
            "\u9352\u6d98\u7f13\u5a13\u544a\u5799\u93c1\u7248\u5d41\u6fb6\u8fab\u89e6!",
            "\u93b5\u5b2b\u6e80SD\u9357\uff04\u2516\u95c2\u7fe0\u7b09\u74d2\ufffd!"};
    String errorString;
    StringBuffer strBuffer= new StringBuffer(100);
    //-----------------------------------------------------------------
    
	//-----------------------------------------------------------------
	List<String> mCopyFiles = new ArrayList<String>(128);
	List<String> mCopyFolders = new ArrayList<String>(128);
    /**
     * Position in mCopyFiles of the next entry that CopyAFile(String) copies; it only grows until
     * EndCopyDataFile.
     */
    int mCurrCopy = 0;
    //-----------------------------------------------------------------
    
    //-----------------------------------------------------------------
    ProgressDialog mProgressDialog = null;
    String mTitleInfo;
    String mMessageInfo;
    String mPositiveButton;
    //-----------------------------------------------------------------
    
    //-----------------------------------------------------------------
    public boolean Init() 
    {
    			mActivity = UnityPlayer.currentActivity;
    			// Returns false while Unity has no current activity, leaving mActivity null.
    			// DataExist, FileExist, FileExistEx, CopyFile and InstallApk use mActivity without
    			// fetching it, so they depend on this having returned true.
    			if(mActivity == null)
    			{
    				Log.d("Unity","mActivity == null");
    				return false;
    			}
    			return true;
    }
    //-----------------------------------------------------------------
    
    /** 
     * Free space in bytes on the filesystem that holds the given path.
     * 
     * @param path
     * @return
     */
    private long GetSDFreeSize(String path) 
	{ 
		StatFs fs = new StatFs(path); 
		long blockSize = fs.getBlockSize(); 
		long availableBlocks = fs.getAvailableBlocks(); 
		// getBlockSize returns an int, but blockSize is a long, so the product is computed in
		// long: 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000 bytes, beyond the
		// int range.
		long freeBytes = blockSize * availableBlocks ; 
		return freeBytes;
	}
    
    //-----------------------------------------------------------------
    public boolean DataExist(String datapath) 
    {
    		Log.d("Unity", "check data" + datapath);
    		
    		try 
		{
			// list returns only the names directly under datapath, so this is true only for a
			// non-empty folder; a file or a missing path lists nothing and gives false.
			int nSize = mActivity.getResources().getAssets().list(datapath).length;	
			return nSize != 0;
		} 
    		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		} 
    }
    
    public boolean FileExistEx(String filepath)
    {
    		try 
        {
        		    // GetDataFiles treats a path that opens here as a file and a path that fails
        		    // as a folder to recurse into. The stream is closed at once because only
        		    // whether it opened matters.
        		    InputStream inputStream = mActivity.getResources().getAssets().open(filepath);
                inputStream.close();
                return true;
        } 
        catch (IOException e) 
        {
        		return false;
        }
    }
    
    public boolean FileExist(String filepath) 
    {
    		try 
        {
        		   // Lists the folder that holds filepath and looks for an entry with its name.
        		   int slash = filepath.lastIndexOf('/');
        		   // For "data/maps/m1.bin", slash is 9, so "data/maps" is listed and "m1.bin" is
        		   // searched for. With no slash, slash is -1, the root "" is listed and
        		   // substring(0) is the whole name. Folder names match too, since list returns
        		   // folders as well as files.
        		   String[] fileList = mActivity.getResources().getAssets().list(slash < 0 ? "" : filepath.substring(0, slash));
        		   if (fileList == null)
        		   	return false;
        		   for (int i=0; i<fileList.length; i++) 
        		   {
                   if (fileList[i] == null) 
                   {
                       continue;
                   }
                   if (fileList[i].equals(filepath.substring(slash + 1))) 
                   { 
                       return true;
                   }
               }
               return false; 
        } 
        catch (IOException e) 
        {
        		return false;
        }
        
    }
    //-----------------------------------------------------------------
    
    //-----------------------------------------------------------------
    // Copies the next queued asset file below the given target path.
    // @param filePath target path prefix
    //-----------------------------------------------------------------
    public int CopyAFile(String filePath)
    {
     		// The queued entry is both the asset path and the suffix of the target: with filePath
     		// "/sdcard/game/" and entry "data/a.bin", the copy goes to "/sdcard/game/data/a.bin",
     		// so filePath needs a trailing separator. CopyFile only logs errors, so mCurrCopy
     		// advances and 1 is returned even when the copy fails.
     		CopyFile(mCopyFiles.get(mCurrCopy), filePath + mCopyFiles.get(mCurrCopy));
    		mCurrCopy++;
    		return 1;
    }
    
    private void CopyFile(String from ,String to)
    {
    		// The asset may lie in a subfolder, so the target's folders are made first.
    		File toDir = new File(to).getParentFile();
    		if(toDir != null)
    			toDir.mkdirs();
    		// try-with-resources closes both streams on success and on error. Any exception is
    		// only logged, so the caller gets no sign of a failed copy.
    		try(FileOutputStream fos = new FileOutputStream(to);
    			InputStream in = mActivity.getResources().getAssets().open(from))
    		{
    			    // 1024*1024 = 1,048,576 bytes per read, so large assets need few loop passes.
    			    byte[] buf = new byte[1024*1024];
    				
    				int num = 0;
    				while ((num = in.read(buf)) > 0) 
    				{
    					fos.write(buf, 0, num);
    				}
    		}
    		catch(Exception e)
    		{
    			Log.d("Unity", e.toString() );
    		}
    }
    //-----------------------------------------------------------------
    
    //-----------------------------------------------------------------
    public void EndCopyDataFile()
    {
    		// The lists are emptied, so a later BeginCopyDataFiles starts a new round. This is also
    		// the only place mCurrCopy returns to 0.
    		mCopyFiles.clear();
    		mCopyFolders.clear();
    		mCurrCopy = 0;
    }
    //-----------------------------------------------------------------
    
    //-----------------------------------------------------------------
    // Opens the given apk file with the package installer.
    //-----------------------------------------------------------------
    public void InstallApk(String fileName)
    {
    		Intent intent = new Intent(); 
    		// Starts the installer in its own task. InstallApp below builds the same intent
    		// without this flag.
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.setAction(Intent.ACTION_VIEW); 
    		intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive"); 
        mActivity.startActivity(intent); 
    }
    //-----------------------------------------------------------------
    
    //-----------------------------------------------------------------
    public void ShowProgressDialog(String titleInfo, String messageInfo)
    {
    		// With no activity, nothing is shown and no error is reported.
    		if(mActivity != null)
    		{
    			// The dialog is built on the UI thread and assigned there. CancleProgressDialog runs
    			// there too, after this runnable.
    			mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						
			        		// Uses UnityPlayer.currentActivity as the dialog context, not
			        		// mActivity.
			        		mProgressDialog = new ProgressDialog(UnityPlayer.currentActivity);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgressDialog.setTitle(titleInfo);
						mProgressDialog.setMessage(messageInfo);
						mProgressDialog.setIndeterminate(false);
						// Neither the back key nor an outside touch closes it, so only
						// CancleProgressDialog dismisses it.
						mProgressDialog.setCancelable(false);
						mProgressDialog.setCanceledOnTouchOutside(false);
						mProgressDialog.show();
					}
				});
    		}
    }
    
    public void CancleProgressDialog()
    {
    		if(mActivity != null)
    		{
    			mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						// Because of the null check, a cancel with no dialog showing, or a
						// repeated cancel, does nothing. Clearing the field lets the next
						// ShowProgressDialog start fresh.
						if(mProgressDialog != null)
						{
							mProgressDialog.cancel();
							mProgressDialog = null;
						}
					}
				});
    		}
    }
    //-----------------------------------------------------------------
    
    //-----------------------------------------------------------------
    // cancelDelegate has the form "object:method[:argument]" and is sent to Unity on click
    public void Mess(String titleInfo, String messageInfo, String positiveButton, String cancelDelegate) 
    {
    			// Refetched on every call, so the dialog opens on whatever activity Unity holds at
    			// that moment.
    			mActivity = UnityPlayer.currentActivity;
    			if(mActivity != null)
    			{
    				mActivity.runOnUiThread(new  Runnable()
				{
					@Override
					public void run() 
					{
						
						 AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					    if( builder != null )
					    {
					    		DialogInterface.OnClickListener listener  = new DialogInterface.OnClickListener()
					    		{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									if(cancelDelegate != null)
					    				{
					    					// "Root:OnOk" sends ("Root", "OnOk", ""), and
					    					// "Root:OnOk:retry" sends "retry" as the argument.
					    					// Parts after the third are dropped. A string with no
					    					// colon, or null, sends nothing.
					    					String[] dataArray = cancelDelegate.split( ":" );
					    					if( 2 == dataArray.length )
					    						UnityPlayer.UnitySendMessage( dataArray[0], dataArray[1], "" );
					    					else if( 3 <= dataArray.length )
					    						UnityPlayer.UnitySendMessage( dataArray[0], dataArray[1], dataArray[2] );
					    				}
								}
					    		};
					    		
					    		if(listener != null)
					    		{
					    			builder = builder.setTitle( titleInfo )
								.setMessage( messageInfo )
								.setPositiveButton(positiveButton,listener)
								.setPositiveButton(positiveButton,listener);
								if(builder != null)
								{
									// Outside touches are turned off once the dialog is shown. The
									// Unity message is sent only from the button listener.
									Dialog dialog = builder.show();
									if(dialog != null)
										dialog.setCanceledOnTouchOutside(false);
								}
					    			
					    		}
					    }
					}
				});
		       
    			}
    }
    //-----------------------------------------------------------------
    
    //-----------------------------------------------------------------
    public void MessDoubleButton(String titleInfo, String messageInfo, String positiveButton, String negativeButton, String delFun, String otherFun) 
    {
    			mActivity = UnityPlayer.currentActivity;
    			
    			// Returns silently when Unity has no activity, without showing anything.
    			if(mActivity == null)
    				return;
    				
    			mActivity.runOnUiThread(new Runnable()
			{

				@Override
				public void run() 
				{
					// The positive button sends delFun and the negative button sends otherFun.
					// Both are split on ":" the same way as in Mess, so a null or colon-free
					// string sends nothing.
					DialogInterface.OnClickListener listenerDel = new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							if(delFun != null)
			    				{
							    	String[] dataArray = delFun.split( ":" );
							    	if( 2 == dataArray.length )
							    		UnityPlayer.UnitySendMessage( dataArray[0], dataArray[1], "" );
							    	else if( 3 <= dataArray.length )
							    		UnityPlayer.UnitySendMessage( dataArray[0], dataArray[1], dataArray[2] );
			    				}
						}
						
					};
					
					DialogInterface.OnClickListener listenerOther = new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							if(otherFun != null)
			    				{
							    	String[] dataArray = otherFun.split( ":" );
							    	if( 2 == dataArray.length )
							    		UnityPlayer.UnitySendMessage( dataArray[0], dataArray[1], "" );
							    	else if( 3 <= dataArray.length )
							    		UnityPlayer.UnitySendMessage( dataArray[0], dataArray[1], dataArray[2] );
			    				}
						}
						
					};
					
					if(listenerDel == null || listenerOther == null)
						return;
					
				    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle( titleInfo )
																								     .setMessage( messageInfo )
																								     .setPositiveButton(positiveButton,listenerDel)
																								     .setNegativeButton(negativeButton, listenerOther);
				    if( builder != null)
				    {
				    		Dialog dialog = builder.show();
				    		if(dialog != null)
				    			dialog.setCanceledOnTouchOutside(false);
				    }
				}
			});
    			
    }  
    
    
    //-----------------------------------------------------------------
    // Recursively copies an asset folder to a local directory;
    // names containing a dot are treated as files, all others as folders.
    //-----------------------------------------------------------------
    public void CopyAssets(String assetsDir, String dir)
    {
		// Falls back to Unity's activity only when none is held; nested recursive calls reuse it.
		if( null == mActivity )
		{
			mActivity = UnityPlayer.currentActivity;
		}
		
		String[] filenames = null;
        try 
        {
            filenames = mActivity.getResources().getAssets().list(assetsDir);
        } catch (IOException e1) 
        {
        		// If listing fails, an error dialog is shown through Mess and nothing under this
        		// folder is copied.
        		Mess("\u95bf\u6b12\ue1e4", "\u9429\ue1bc\u7d8d\u6d93\u5d85\u74e8\u9366\ufffd", "\u7ead\ue1bc\u757e", null);
            return;
        }
        
        File outDir =new File(dir);
        // Created before the loop so that files of this folder can be written; mkdirs also creates
        // missing parents.
        if(!outDir.exists())
        	outDir.mkdirs();
        
        for(int i=0; i<filenames.length; i++)
        {
        		try
        		{
        			String fileName = filenames[i];
        			
             	// Dotless names recurse. With CopyAssets("", "/x/"), an entry "data" calls
             	// CopyAssets("data", "/x/data/"). There, a subfolder "sub" calls
             	// CopyAssets("data/sub", "/x/data//sub/"), and java.io.File collapses the doubled
             	// slash. A dotless file lists no entries, so only an empty folder is made for it.
             	if( !fileName.contains(".") ) 
             	{
             		if( assetsDir.length()==0 )
             			CopyAssets( fileName, dir + fileName + "/");
             		else
             			CopyAssets( assetsDir + "/" + fileName, dir + "/" + fileName + "/");
                } 
                else 
                {
                    File outfile = new File(outDir, fileName);
                    if(outfile.exists())
                        outfile.delete();
                        
                    InputStream is = (assetsDir.length()==0) ? 
                    				mActivity.getResources().getAssets().open(fileName) :
                    				mActivity.getResources().getAssets().open( assetsDir + "/" + fileName );
                    OutputStream out = new FileOutputStream(outfile);
                    
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) > 0) 
                    {
                        out.write(buf, 0, len);
                    }
                    is.close();
                    out.close();
                }
            } catch (FileNotFoundException e) {
                // A failure on one entry shows a dialog and the loop goes on with the next entry,
                // so one bad file does not stop the rest.
                Mess("\u95bf\u6b12\ue1e4", e.toString(), "\u7ead\ue1bc\u757e", null);
                e.printStackTrace();
            } catch (IOException e) {
                Mess("\u95bf\u6b12\ue1e4",  e.toString(), "\u7ead\ue1bc\u757e", null);
                e.printStackTrace();
            }
        }
    }
    //-----------------------------------------------------------------
    
    //-----------------------------------------------------------------
    public long GetInstallAssetsSDCardSize()
    {	
    		String sdStatus = Environment.getExternalStorageState(); 
        // Returns 0 when external storage is not mounted, which a caller cannot tell apart from a
        // full card. Otherwise it returns the free bytes at the storage root.
        if(!sdStatus.equals(Environment.MEDIA_MOUNTED)) 
        {     
        	     return 0;	 
        }    

        return GetSDFreeSize(Environment.getExternalStorageDirectory().getPath());
    }
    //-----------------------------------------------------------------
    
    
    //-----------------------------------------------------------------
    public void OpenUrl(String urlPath)
    {
    		Uri uri = Uri.parse(urlPath);
			// Uses UnityPlayer.currentActivity directly rather than mActivity, so it does not
			// depend on Init. ACTION_VIEW lets the system choose an app for the Uri's scheme.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			UnityPlayer.currentActivity.startActivity(intent);
    }
    //-----------------------------------------------------------------
    
    //-----------------------------------------------------------------
    public String GetBundleId()
	{
    		if(mActivity == null)
    		{
    			mActivity = UnityPlayer.currentActivity;
    		}
    		
		return mActivity.getPackageName();
	}
	//-----------------------------------------------------------------
	
     //-----------------------------------------------------------------
    public String GetBundleVersion()
	{
    		if(mActivity == null)
    		{
    			mActivity = UnityPlayer.currentActivity;
    		}
    		
    		try 
    		{
			// Any failure, such as the package lookup throwing, yields an empty string instead of
			// a version name.
			return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
		} 
    		catch (Exception e) 
    		{
			e.printStackTrace();
			return "";
		}
	}
    //-----------------------------------------------------------------
	
	//-----------------------------------------------------------------
	public String GetSDCardPath() 
	{
	        String sdStatus = Environment.getExternalStorageState();
	        // Returns an empty string, not null, when external storage is not mounted.
	        if(!sdStatus.equals(Environment.MEDIA_MOUNTED))
	        {
	            return "";
	        }
	       
	        return Environment.getExternalStorageDirectory().getPath();
	}
	//-----------------------------------------------------------------
	
	//-----------------------------------------------------------------
	public void InstallApp(String fileName)
	{
		if(mActivity == null)
		{
			mActivity = UnityPlayer.currentActivity;
		}
		
	    // Same viewing intent as InstallApk but without FLAG_ACTIVITY_NEW_TASK; it is started from
	    // mActivity, which is filled lazily here.
	    Intent intent = new Intent();
	    
	    intent.setAction(Intent.ACTION_VIEW);
	    intent.setDataAndType(Uri.fromFile(new File(fileName)),
	                    "application/vnd.android.package-archive");
	    mActivity.startActivity(intent);
	}
	//-----------------------------------------------------------------
	
	//-----------------------------------------------------------------
	// Collects all asset files below path into the copy list.
	// @param path asset folder
	//-----------------------------------------------------------------
	public int BeginCopyDataFiles(String path)
	{
		// Only mCopyFiles is cleared, and mCurrCopy keeps its value. A new round therefore starts
		// copying at entry 0 only if EndCopyDataFile ran before it.
		mCopyFiles.clear();
		return GetDataFiles(path);
	}
	//-----------------------------------------------------------------
	
	//-----------------------------------------------------------------
	// Adds the asset files below path to the copy list and returns their count.
	//-----------------------------------------------------------------
	public int GetDataFiles(String path)
	{
		// Appends to mCopyFiles without clearing it; each recursive call's count is added into
		// nSum.
		int nSum = 0;
		if(mActivity == null)
    		{
    			mActivity = UnityPlayer.currentActivity;
    		}
    		
		String fileNames[] = null;
		try 
		{
			fileNames = mActivity.getResources().getAssets().list(path);
		} 
		catch (IOException e)
		{
			 Log.d("Unity", "search error..." + e.toString());
			 // A listing failure shows a dialog and returns 0 for this branch; entries already
			 // queued by earlier branches stay in the list.
			 Mess("\u95bf\u6b12\ue1e4", "\u74ba\ue21a\u7dde\u9351\u6d2a\u654a", "\u7ead\ue1bc\u757e", null);
			 return 0;
		}
		
		 // An empty listing means path is a file or missing. path is then queued as one entry and
		 // counted as 1.
		 if(fileNames.length > 0) 
	   {
		for(int i=0; i<fileNames.length; i++) 
		{
		  String fileName =  fileNames[i];
		  // For a tree with data/a.bin and data/maps/{m1,m2}, GetDataFiles("data") first queues
		  // "data/a.bin". FileExistEx fails on the folder "data/maps", so it recurses there,
		  // queues the two maps and returns 3. At the root "" there is no prefix, so names are
		  // used as they are.
		  if(path.length() > 0) 
		  {
			   if(FileExistEx(path + "/" + fileName)) 
			   {
				mCopyFiles.add(path + "/" + fileName);
				nSum++;
			   }
			   else 
			   {
				nSum += GetDataFiles(path + "/" + fileName);
			   }
		  } 
		  else 
		  {
			   if(FileExistEx(fileName)) 
			   {
				mCopyFiles.add(fileName);
				nSum++;
			   }
			   else 
			   {
				nSum += GetDataFiles(fileName);
			   }
		   }
		  }
		}
		else 
		{
			mCopyFiles.add(path);
			return 1;
		}
        
      return nSum;
	    
	}
	//-----------------------------------------------------------------
	
	//-----------------------------------------------------------------
	public String[] GetFolderFiles(String path)
	{
		if(mActivity == null)
    		{
    			mActivity = UnityPlayer.currentActivity;
    		}
    		
    		String fileNames[] = null;
    		
		try 
		{
			// Returns only direct children, folders and files alike. On failure a dialog is shown
			// and null is returned, so callers must handle null.
			fileNames = mActivity.getResources().getAssets().list(path);
			return fileNames;
		} 
		catch (IOException e) 
		{
			Mess("\u95bf\u6b12\ue1e4", "\u74ba\ue21a\u7dde\u9351\u6d2a\u654a", "\u7ead\ue1bc\u757e", null);
			return null;
		}
	}
	//-----------------------------------------------------------------
	
	//-----------------------------------------------------------------
	public String GetNeedCopyFileName(int nIndex)
	{
		// An index at or past the end gives an empty string instead of throwing.
		if(mCopyFiles.size() <= nIndex)
		{
			return "";
		}
		return mCopyFiles.get(nIndex);
	}
	//-----------------------------------------------------------------
	
	//-----------------------------------------------------------------
	// Copies one asset file to a local file, creating its parent folder if needed.
	//-----------------------------------------------------------------
	public void CopyAFile(String assetsFile, String localFile)
	{
		if(mActivity == null)
    		{
    			mActivity = UnityPlayer.currentActivity;
    		}
    		
		 try
		 {
			 
			    InputStream is = null;
			    // Unlike CopyAFile(String), this copies one named asset and neither reads nor
			    // advances the copy queue.
			    File outfile = new File(localFile);
	            if(outfile.exists())
	                outfile.delete();
	                
	            File outputDir = outfile.getParentFile();
	            if(!outputDir.exists())
            			outputDir.mkdirs();
	                
	            is = mActivity.getResources().getAssets().open(assetsFile);
	            OutputStream out = new FileOutputStream(outfile);
	                    
	            // Transfer bytes from in to out
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = is.read(buf)) > 0) 
	            {
	                out.write(buf, 0, len);
	            }
	            is.close();
	            out.close();
		}
		catch (IOException e) 
		{
			// A failed copy is only logged; the method returns normally either way.
			Log.d("Unity",  e.toString());
		}
		
	}
	//-----------------------------------------------------------------
	
	//-----------------------------------------------------------------
	public float GetBatteryLevel() 
	{
		// -1 means unknown. It is returned when no battery broadcast is available, when level or
		// scale is missing or not positive, or when an exception occurs.
		float n = -1;
		
		try
		{
			if(mActivity == null)
			{
				mActivity = UnityPlayer.currentActivity;
			}
			
		        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast
		        // returns its last Intent without keeping a registration.
		        Intent batteryStatus = mActivity.registerReceiver(null, ifilter);
		        if(batteryStatus == null)
		        	return n;
		        
		        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		        
		        if(level <= 0 || scale <= 0)
		        	return n;
		        		
		        // The result is a fraction, not a percentage: level 45 with scale 100 gives 0.45.
		        // A level of 0 returns -1 rather than 0.
		        n = (float) level / scale ;
		}
		catch(Exception e)
		{
				Log.d("Unity", e.toString() );
		}
	
		return n;
	}
	//-----------------------------------------------------------------
}

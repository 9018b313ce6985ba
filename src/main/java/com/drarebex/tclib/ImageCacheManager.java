/*
 * Caches camera bitmaps and downloaded XML files as files in one directory on external storage.
 * The constructor sets the shared static cachePath and creates that directory with a .nomedia
 * marker. Every path-building, listing and file method reads the same field, so until an instance
 * exists it is empty, and only saveCacheImage and getCacheImage test for that. Image files are
 * named "cctvid", then "huge" for the huge size, then the id and ".jpg". Saving, loading and
 * copying wrap file access in a per-id ReentrantReadWriteLock taken from a shared map and pruned
 * afterwards. Clearing and purging delete files on an AsyncTask and touch only names containing
 * "cctvid".
 */
package com.drarebex.tclib;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ImageCacheManager {
	private static final String TAG = "ImageCacheManager";
	
	/**
	 * Static and rewritten by every constructor call, so all instances and static methods share
	 * one directory.
	 */
	private static String cachePath = "";

	
	/**
	 * Holds one lock per id. It is only touched inside the static synchronized methods, so the
	 * class monitor guards it.
	 */
	private static HashMap<String, ReentrantReadWriteLock> lockMap = new HashMap<String, ReentrantReadWriteLock>();
	/**
	 * Creates the lock lazily and returns the same object for an id until it is removed.
	 * Synchronization makes two threads asking for a new id at once share one lock instead of
	 * getting two.
	 */
	public synchronized static ReentrantReadWriteLock getLockObject(String cctvid) {
		 ReentrantReadWriteLock lockObj = lockMap.get(cctvid);
	     if(lockObj == null){
	         lockObj = new ReentrantReadWriteLock();
	         lockMap.put(cctvid, lockObj);
	     }
	     return lockObj;

	}
	/**
	 * Dropping the entry lets the map shrink; a later getLockObject for the same id creates a
	 * fresh lock. A lock that a reader or writer still holds stays.
	 */
	public synchronized static void removeLockObject(String cctvid){
		ReentrantReadWriteLock lockObj = lockMap.get(cctvid);
		if(lockObj != null && lockObj.getReadLockCount() == 0 && !lockObj.isWriteLocked())
			lockMap.remove(cctvid);
	}

	
	public ImageCacheManager() {
		// With an app package "a.b" this gives <external storage>/Android/data/a.b/cache.
		cachePath = Environment.getExternalStorageDirectory()+"/Android/data/"+Util.theApp.getAppPackage()+"/cache";
		File cameraFile = new File(cachePath);
		// mkdirs also creates missing parent directories; its boolean result is not checked.
		if(!cameraFile.exists()) cameraFile.mkdirs();
		File nomediaFile = new File(cameraFile, ".nomedia");
		if(!nomediaFile.exists()) { 
			//Put an empty .nomedia file not to show app image by the Gallery
			try {
				// An IOException here is ignored, and construction carries on without the marker.
				nomediaFile.createNewFile();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Deletes path recursively by starting the shell command "rm -r". exec returns once the
	 * process starts, without waiting, so files may still exist when this returns. A failure to
	 * start it is swallowed.
	 */
	public static void deleteFiles(String path) { 
		
	      File file = new File(path);

	      if (file.exists()) {
	         String deleteCmd = "rm -r " + path;
	         Runtime runtime = Runtime.getRuntime();
	         try {
	            runtime.exec(deleteCmd);
	         } catch (IOException e) { }
	      }
	   }
	
 
	/**
	 * Writes bmImg as a JPEG at quality 80 over the id's file. For id "42", size CI_IMAGE_HUGE
	 * (any case) gives "cctvidhuge42.jpg" and any other size gives "cctvid42.jpg". It returns
	 * without writing when the cache path, bitmap or id is empty.
	 */
	public void saveCacheImage(Bitmap bmImg, String cctvid, String size) {
		
		if(cachePath.length() == 0)
			return;
		if(bmImg == null)
			return;
		// A null cctvid throws NullPointerException here, as a null size would below.
		if(cctvid.length() == 0)
			return;
		
		FileOutputStream fo = null;
		String largePrefix = "";
		if(size.equalsIgnoreCase(CameraInfo.CI_IMAGE_HUGE))
			largePrefix = "huge";
		ReentrantReadWriteLock lockObj = getLockObject(cctvid); 
		// The write lock excludes getCacheImage, copyCacheFile and copyCacheFileForSharing for the
		// same id while the file is rewritten.
		lockObj.writeLock().lock();
		try {
			File cacheFile = new File(cachePath, "cctvid" + largePrefix + cctvid +".jpg");
			// false opens the file for overwrite rather than append.
			fo = new FileOutputStream(cacheFile, false);
			bmImg.compress(Bitmap.CompressFormat.JPEG, 80, fo);
			fo.close();
		}
		catch(Exception e) {
			// Every exception, including one from compress, is swallowed, so callers get no sign
			// of failure.
			if(fo != null) try { fo.close(); } catch (IOException e2) { }
		}
		finally {
			// Unlocking first means this thread no longer counts as a writer when removeLockObject
			// checks the lock's state.
			lockObj.writeLock().unlock(); 
			// The lock is discarded once no thread holds or waits for it, so the map only holds
			// ids that are in use.
			if(!lockObj.hasQueuedThreads()){ 
				removeLockObject(cctvid);
			}
		}
	}
	
	/**
	 * Decodes the id's JPEG under the read lock, so loads of one id can overlap each other but not
	 * a save. Returns null when the path or id is empty, the file is missing or decoding fails.
	 */
	public Bitmap getCacheImage(String cctvid, String size) {
		
		if(cachePath.length() == 0)
			return null;
		if(cctvid.length() == 0)
			return null;
		
		Bitmap bmRet = null;
		String largePrefix = "";
		if(size.equalsIgnoreCase(CameraInfo.CI_IMAGE_HUGE))
			largePrefix = "huge";
		String cacheBitmapPath = cachePath+"/cctvid"+largePrefix+cctvid+".jpg";
		ReentrantReadWriteLock lockObj = getLockObject(cctvid); 
		lockObj.readLock().lock();
		try {
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inDither = false;                     //Disable Dithering mode
			bfOptions.inPurgeable = true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
			bfOptions.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
			// Gives the decoder a 32 KB scratch buffer, allocated again on each call.
			bfOptions.inTempStorage = new byte[32 * 1024];

			// decodeFile returns null rather than throwing when the file is absent or not a
			// decodable image.
			bmRet = BitmapFactory.decodeFile(cacheBitmapPath, bfOptions);

		}
		catch(Exception e) { }
		finally {
			lockObj.readLock().unlock(); 
			if(!lockObj.hasQueuedThreads()){ 
				removeLockObject(cctvid);
			}
		}
		return bmRet;
	}
	
	/**
	 * Builds the path without checking that the file exists and without locking. With cachePath
	 * still empty the result is "/cctvid...".
	 */
	public static String getImagePath(String cctvid, String size) {
		String largePrefix = "";
		if(size.equalsIgnoreCase(CameraInfo.CI_IMAGE_HUGE))
			largePrefix = "huge";
		return (cachePath+"/cctvid"+largePrefix+cctvid+".jpg");
	}
	/**
	 * Returns "" instead of null when the file is absent, so callers test the string's length.
	 */
	public static String getImagePathExists(String cctvid, String size) {
		String largePrefix = "";
		if(size.equalsIgnoreCase(CameraInfo.CI_IMAGE_HUGE))
			largePrefix = "huge";
		String path = "";
		File cameraFile = new File(cachePath, "cctvid" + largePrefix + cctvid +".jpg");
		if(cameraFile.exists())
			path = cachePath+"/cctvid"+largePrefix+cctvid+".jpg";
		return path;
	}
	/**
	 * Formats the file's modification time in the default time zone as M/d/yyyy h:mm:ss AM/PM.
	 * Month, day and hour are not zero-padded. Returns "" when the file is absent.
	 */
	public String getLastUpdate(String cctvid, String size) { 
		String ret = "";
		String largePrefix = "";
		if(size.equalsIgnoreCase(CameraInfo.CI_IMAGE_HUGE))
			largePrefix = "huge";
		File cameraFile = new File(cachePath, "cctvid" + largePrefix + cctvid +".jpg");
		if(cameraFile.exists()) {
			GregorianCalendar lastmodif = new GregorianCalendar();
			lastmodif.setTimeInMillis(cameraFile.lastModified());
			
	        // MONTH is zero-based, so January (0) becomes 1.
	        int MM = lastmodif.get(GregorianCalendar.MONTH) + 1;
	        int yyyy = lastmodif.get(GregorianCalendar.YEAR);
	        int dd = lastmodif.get(GregorianCalendar.DAY_OF_MONTH);
	        // HOUR runs 0–11, so 00:05:09 shows as "12:05:09 AM" and 13:07:03 as "1:07:03 PM".
	        int hh = lastmodif.get(GregorianCalendar.HOUR); if(hh == 0) hh = 12;
	        int aa = lastmodif.get(GregorianCalendar.AM_PM);
	        int mm = lastmodif.get(GregorianCalendar.MINUTE);
	        int ss = lastmodif.get(GregorianCalendar.SECOND);
	        
			ret = MM+"/"+dd+"/"+yyyy+" "+
			hh+":"+(mm < 10 ? "0":"")+mm+":"+(ss < 10 ? "0":"")+ss+" "+
					(aa == 0 ? "AM":"PM");
		}
		return ret;
	}
	
	
	/**
	 * Copies the id's image to the fixed name "sivimage.jpg" in the cache directory, replacing the
	 * previous copy. It holds the read lock so a save cannot rewrite the source mid-copy.
	 * Exceptions and copyFile's false result are ignored.
	 */
	public void copyCacheFile(String cctvid, String size) { 
		
		ReentrantReadWriteLock lockObj = getLockObject(cctvid); 
		lockObj.readLock().lock();
		try {
			String largePrefix = "";
			if(size.equalsIgnoreCase(CameraInfo.CI_IMAGE_HUGE))
				largePrefix = "huge";
			File cameraFile = new File(cachePath, "cctvid" + largePrefix + cctvid +".jpg");
			File sivimageFile = new File(cachePath, "sivimage.jpg");
			copyFile(cameraFile, sivimageFile);
		} catch (Exception e) { }
		finally {
			lockObj.readLock().unlock(); 
			if(!lockObj.hasQueuedThreads()){ 
				removeLockObject(cctvid);
			}
		}
	}
	
	/**
	 * Same as copyCacheFile but targets imageName + ".jpg". The returned path is built whether or
	 * not the copy succeeded.
	 */
	public String copyCacheFileForSharing(String imageName, String cctvid, String size) { 
		
		ReentrantReadWriteLock lockObj = getLockObject(cctvid); 
		lockObj.readLock().lock();
		try {
			String largePrefix = "";
			if(size.equalsIgnoreCase(CameraInfo.CI_IMAGE_HUGE))
				largePrefix = "huge";
			File cameraFile = new File(cachePath, "cctvid" + largePrefix + cctvid +".jpg");
			File sivimageFile = new File(cachePath, imageName+".jpg");
			copyFile(cameraFile, sivimageFile);
		} catch (Exception e) { }
		finally {
			lockObj.readLock().unlock(); 
			if(!lockObj.hasQueuedThreads()){ 
				removeLockObject(cctvid);
			}
		}
		return (cachePath+"/"+imageName+".jpg");
	}
	
	/**
	 * Returns the file's modification time as a calendar, or null when the file does not exist. No
	 * lock is taken.
	 */
	public static GregorianCalendar getCacheImageTimestamp(String cctvid, String size) { 
		
		GregorianCalendar ret = null;
		String largePrefix = "";
		if(size.equalsIgnoreCase(CameraInfo.CI_IMAGE_HUGE))
			largePrefix = "huge";
		File cameraFile = new File(cachePath, "cctvid" + largePrefix + cctvid +".jpg");
		if(cameraFile.exists()) {
			ret = new GregorianCalendar();
			ret.setTimeInMillis(cameraFile.lastModified());
		}
		return ret;
	}
	
	/**
	 * Streams source into destination in 30 KB chunks and truncates any existing destination.
	 * Returns true only when opening, every read and write, and both closes succeed. On an
	 * IOException it prints the stack trace and returns false.
	 */
	public static boolean copyFile (File source, File destination) {
		boolean resultat = false;

		try {
			FileInputStream sourceF = new FileInputStream(source);
			try {
				FileOutputStream destinationF = null;
				try {
					destinationF = new FileOutputStream(destination);

					byte[] buffer = new byte[30 * 1024];
					int nbLecture;

					while ((nbLecture = sourceF.read(buffer)) != -1) {
						destinationF.write(buffer, 0, nbLecture);
					}
				} finally {
					// destinationF stays null when opening the destination throws; the outer
					// finally still closes the source.
					if (destinationF != null)
						destinationF.close();
				}
			} finally {
				sourceF.close();
			}
			resultat = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resultat;
	}

	public static boolean moveFile(File source, File destination) {
		boolean resultat = false;

		// Never overwrites: an existing destination makes the method return false without touching
		// either file.
		if (!destination.exists()) {
			resultat = source.renameTo(destination);
			if (!resultat) {
				// Fall back to copy and delete when rename is not possible
				resultat = copyFile(source, destination);
				if (resultat)
					resultat &= source.delete();
			}
		}
		return resultat;
	}
	
	
	
	/**
	 * Counts files whose names contain "cctvid" and sums their byte sizes, so the XML files and
	 * "sivimage.jpg" are excluded. A missing directory makes listFiles return null and yields an
	 * empty result.
	 */
	public static CacheFilesInfo getCacheFilesInfo() {
		CacheFilesInfo cacheFilesInfo = new CacheFilesInfo();
		File cameraFile = new File(cachePath);
		File []list = cameraFile.listFiles();
		if(list != null && list.length > 0) {
			for(File f : list) {
				if (f.getName().contains("cctvid")) {
					cacheFilesInfo.iFiles++;
					cacheFilesInfo.lSize += f.length();
				}
			}
		}
		return cacheFilesInfo;
	}
	
	public static void clearImageCache(Context context) {
		final Context ctx = context;
		File cameraFile = new File(cachePath);
		// Taken on the calling thread, so files written after this call are not deleted by the
		// task.
		final File []list = cameraFile.listFiles();

		if(list != null && list.length != 0) {
			AsyncTask<Void, Void, Void> clearCacheTask = new AsyncTask<Void, Void, Void>() {

				ProgressDialog progress;
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				    
					// onPreExecute runs on the UI thread before doInBackground, so the dialog is
					// shown before any deletion starts.
					String pstr = ctx.getResources().getString(R.string.clear_cache_progress);
					progress = new ProgressDialog(ctx);
					progress.setMessage(pstr);
					progress.setIndeterminate(false); 
					// The maximum is the count of all entries, including skipped non-image files,
					// because progress advances once per entry.
					progress.setMax(list.length);
					progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		            progress.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					for(int i = 0; i < list.length; i++) {
						progress.setProgress(i+1);
						File f = list[i];
						if (f.getName().contains("cctvid")) {
							f.delete(); 
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					progress.dismiss();
				}

			};
			// AsyncTask requires execute to be called on the UI thread.
			clearCacheTask.execute((Void)null);
		}
	}
	
	/**
	 * Deletes "cctvid" files whose modification time is more than 30 days old, in the background
	 * and with no progress UI.
	 */
	public static void purgeCache() { 
		File cameraFile = new File(cachePath);
		final File []list = cameraFile.listFiles();
		if(list != null && list.length != 0) {
			AsyncTask<Void, Void, Void> purgeCacheTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(Void... params) {
					for(int i = 0; i < list.length; i++) {
						File f = list[i];
						if (f.getName().contains("cctvid")) {
							GregorianCalendar now = new GregorianCalendar();
							// Delete cached images older than 30 days
							if (now.getTimeInMillis() > (f.lastModified() + (1000L*60*60*24*30))) {
								f.delete();
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
				}

			};
			purgeCacheTask.execute((Void)null);
		}
	}
	
	/**
	 * Replaces filename in the cache directory with content's bytes. It closes content even when
	 * the output file cannot be opened. IOExceptions are printed and swallowed.
	 */
	private static void saveStreamFile(String filename, InputStream content) {
		try {
			File file = new File(cachePath, filename);
			try {
				FileOutputStream destinationF = null;
				try {
					destinationF = new FileOutputStream(file);
					byte[] buffer = new byte[30 * 1024];
					int nbLecture;
					while ((nbLecture = content.read(buffer)) != -1) {
						destinationF.write(buffer, 0, nbLecture);
					}
				} finally {
					if (destinationF != null)
						destinationF.close();
				}
			} finally {
				content.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private static InputStreamReader getFileReader(String filename) throws FileNotFoundException {
		File file = new File(cachePath, filename);
		FileInputStream fis = new FileInputStream(file);
		// Decodes with the platform default charset. The caller owns the reader and must close it
		// to release the file.
		InputStreamReader inputReader = new InputStreamReader(fis);
		return inputReader;
	}
	private static void removeFile(String filename) {
		File file = new File(cachePath, filename);
		// Does nothing when the file is absent; the delete result is ignored.
		if(file.exists())
			file.delete();
	}
	
	//events
	public static void saveEventsFile(InputStream content) {
		// Each group below binds one fixed XML file name to the three private helpers. Save
		// replaces the file, the reader throws FileNotFoundException until a save has happened,
		// and remove deletes it.
		saveStreamFile("events.xml", content);
	}
	public static InputStreamReader getEventsReader() throws FileNotFoundException {
		return getFileReader("events.xml");
	}
	public static void removeEvents() {
		removeFile("events.xml");
	}
	//metadata
	public static void saveCamerasMetadataFile(InputStream content) {
		saveStreamFile("camerasmetadata.xml", content);
	}
	public static InputStreamReader getCamerasMetadataReader() throws FileNotFoundException {
		return getFileReader("camerasmetadata.xml");
	}
	public static void removeCamerasMetadata() {
		removeFile("camerasmetadata.xml");
	}
	//citiesmetadata
	public static void saveCitiesMetadataFile(InputStream content) {
		saveStreamFile("citiesmetadata.xml", content);
	}
	public static InputStreamReader getCitiesMetadataReader() throws FileNotFoundException {
		return getFileReader("citiesmetadata.xml");
	}
	public static void removeCitiesMetadata() {
		removeFile("citiesmetadata.xml");
	}
	//ottawaparkingmetadata
	public static void saveOttawaParkingMetadataFile(InputStream content) {
		saveStreamFile("ottawaparkingmetadata.xml", content);
	}
	public static InputStreamReader getOttawaParkingMetadataReader() throws FileNotFoundException {
		return getFileReader("ottawaparkingmetadata.xml");
	}
	public static void removeOttawaParkingMetadata() {
		removeFile("ottawaparkingmetadata.xml");
	}
	//ottawaeventsmetadata
	public static void saveOttawaEventsMetadataFile(InputStream content) {
		saveStreamFile("ottawaeventsmetadata.xml", content);
	}
	public static InputStreamReader getOttawaEventsMetadataReader() throws FileNotFoundException {
		return getFileReader("ottawaeventsmetadata.xml");
	}
	public static void removeOttawaEventsMetadata() {
		removeFile("ottawaeventsmetadata.xml");
	}
	//ottawaincidentsmetadata
	public static void saveOttawaIncidentsMetadataFile(InputStream content) {
		saveStreamFile("ottawaincidentsmetadata.xml", content);
	}
	public static InputStreamReader getOttawaIncidentsMetadataReader() throws FileNotFoundException {
		return getFileReader("ottawaincidentsmetadata.xml");
	}
	public static void removeOttawaIncidentsMetadata() {
		removeFile("ottawaincidentsmetadata.xml");
	}
	//ottawasignsmetadata
	public static void saveOttawaSignsMetadataFile(InputStream content) {
		saveStreamFile("ottawasignsmetadata.xml", content);
	}
	public static InputStreamReader getOttawaSignsMetadataReader() throws FileNotFoundException {
		return getFileReader("ottawasignsmetadata.xml");
	}
	public static void removeOttawaSignsMetadata() {
		removeFile("ottawasignsmetadata.xml");
	}
	//ottawaconstructionmetadata
	public static void saveOttawaConstructionMetadataFile(InputStream content) {
		saveStreamFile("ottawaconstructionmetadata.xml", content);
	}
	public static InputStreamReader getOttawaConstructionMetadataReader() throws FileNotFoundException {
		return getFileReader("ottawaconstructionmetadata.xml");
	}
	public static void removeOttawaConstructionMetadata() {
		removeFile("ottawaconstructionmetadata.xml");
	}

}

package com.oblania.app;

import android.content.Context;
import android.util.Base64;

import com.xway.app.Bumper;
import com.xway.app.DownloadEntries;
import com.xway.app.DownloadParts;
import com.xway.app.FileDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.zip.InflaterInputStream;

/**
 * Works out which files listed in version.dat differ from local copies, then fetches them in
 * batches through Bumper.Figure() and a FileDownloader. pendingFiles holds the list from the last
 * startUpdate so resumeUpdate can reuse it.
 */
public class UpdateManager {
	private ArrayList<String[]> pendingFiles;
	private FileDownloader downloader;
	private final HashSet<String> activeNames = new HashSet<String>();
	private final HashSet<String> progressKeys = new HashSet<String>();
	private final HashSet<String> doneNames = new HashSet<String>();
	private boolean stopped = false;

	public static DownloadService downloadService;
	
	/**
	 * startUpdate treats this marker as a request for the stricter full check, so removing it puts
	 * the next run back on the lighter check.
	 */
	private void deleteVersionMarker(Context context) //deletes version marker file
	{
		String internalpath = context.getFilesDir().getAbsolutePath();
		File f = new File(internalpath + "/versionUpdated");
		if(f.exists()) f.delete();
	}
	
	/**
	 * The main download loop.
	 * Requests the given files from Bumper.Figure() in batches of up to 20 names,
	 * hands each returned queue to a FileDownloader and passes the collected
	 * result keys back through Bumper.Figure(). Runs at most 30 rounds.
	 * 
	 * @param context The application context
	 * @param listener Callback for download progress events
	 * @param files The file entries to download
	 * @return 0 if stopped, 5 once a round ends without entries reported through
	 *         onEntryResult, -11 if entries are still reported after the last round,
	 *         -26 on error
	 */
	private int runDownloads(Context context, final FileDownloader.Listener listener, ArrayList<String[]> files) {
		try {
			stopped = false;
			
			// Calculate total download size
			long totalBytes = 0;
			// Index 4 is the byte size. A value that is not a number throws, which ends in -26
			// through the catch below.
			for (String[] fipair : files) {
				long size = Long.parseLong(fipair[4]);
				totalBytes = totalBytes + size;
			}
			listener.onTotals(files.size(), totalBytes);
			
			// Cleared only once per call, not per round. A name that has reported progress is
			// never requested again in later rounds.
			activeNames.clear();
			
			// Names waiting to be requested; kept across rounds
			ArrayList<String> fileNames = new ArrayList<String>();
			
			// Download loop - up to 30 rounds
			for (int round = 0; round < 30; round++) {
				// Both sets describe one round only. An empty doneNames at the end of a round is
				// what ends the loop.
				this.progressKeys.clear();
				doneNames.clear();
				
				int fileCount = files.size();
				
				for (int i = 0; i < fileCount; i++) {
					if (stopped) {
						return 0;
					}
					
					String[] fpair = files.get(i);
					String filename = fpair[3];
					boolean isLast = (i == fileCount - 1);
					
					// Add to the batch if not already started or queued
					if (!activeNames.contains(filename) && !fileNames.contains(filename)) {
						fileNames.add(filename);
					}
					
					// Wait until the batch is full or the last item is reached
					if (doneNames.contains(filename) || (!isLast && fileNames.size() < 20)) {
						continue;
					}
					
					// Only reached with an empty batch. Setting round to 30 makes the outer loop
					// exit after this round's progress flush.
					if (fileNames.size() == 0) {
						// Nothing left to request: end this round and run no further rounds
						round = 30;
						break;
					}
					
					// Join the batch names
					String filesStr = "";
					for (String name : fileNames) {
						filesStr = (filesStr + name) + "|";
					}
					fileNames.clear();
					
					// Trim trailing pipe
					if (filesStr.endsWith("|")) {
						filesStr = filesStr.substring(0, filesStr.length() - 1);
					}
					
					// Build progress string
					String progressStr = "";
					// At most 102 keys are joined, because the break happens once count reaches
					// 102. Clearing the set afterwards drops any keys beyond that.
					if (progressKeys.size() > 0) {
						int count = 0;
						for (String key : progressKeys) {
							if (progressStr.length() > 0) {
								progressStr = progressStr + ",";
							}
							progressStr = progressStr + key;
							count = count + 1;
							if (count > 101) break;
						}
						progressKeys.clear();
					}
					
					// Call Bumper
					String data = Bumper.Figure(filesStr, progressStr);
					
					if (data != null && data.length() != 0) {
						// Decode download queue from response
						byte[] compressed = Base64.decode(data, Base64.DEFAULT);
						InflaterInputStream iis = new InflaterInputStream(new ByteArrayInputStream(compressed));
						
						byte[] buffer = new byte[8192];
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						
						int bytesRead;
						while ((bytesRead = iis.read(buffer)) > 0) {
							baos.write(buffer, 0, bytesRead);
						}
						baos.flush();
						iis.close();
						baos.close();
						
						String pairsData = baos.toString("UTF-8");
						if (pairsData.length() != 0) {
							// Parse pairs and start downloading
							String[] pairs = Bumper.split(pairsData, '|');
							
							// Each batch gets a fresh downloader, so the field refers only to the
							// latest one.
							downloader = new FileDownloader(context, new FileDownloader.Listener() {
								@Override
								public void onTotals(int count, long totalSize) {
									listener.onTotals(count, totalSize);
								}
								
								@Override
								public void onFinish() {
									listener.onFinish();
								}
								
								@Override
								public void onEntryProgress(DownloadEntries.Entry item, int index, int total, int progress, int speed) {
									// These callbacks may arrive on another thread, so each set is
									// locked before it is changed.
									synchronized (activeNames) {
										if (!activeNames.contains(item.name)) {
											activeNames.add(item.name);
										}
									}
									listener.onEntryProgress(item, index, total, progress, speed);
								}
								
								@Override
								public void onEntryResult(DownloadEntries.Entry item, int index, int message) {
									synchronized (doneNames) {
										if (!doneNames.contains(item.name)) {
											doneNames.add(item.name);
										}
									}
									
									if (!(item instanceof DownloadEntries.ChildEntry)) {
										synchronized (progressKeys) {
											// Progress keys have the form "1$<entry id>$<message>"
											// for entries and "2$<part id>$<message>" for parts.
											// Child entries add no entry key.
											String key = "1$" + item.id + "$" + message;
											if (!progressKeys.contains(key)) {
												progressKeys.add(key);
											}
										}
									}
									
									listener.onEntryResult(item, index, message);
								}
								
								@Override
								public void onPartResult(int index, DownloadEntries.Entry item, DownloadParts.Part info, int message) {
									synchronized (progressKeys) {
										String key = "2$" + info.id + "$" + message;
										if (!progressKeys.contains(key)) {
											progressKeys.add(key);
										}
									}
									listener.onPartResult(index, item, info, message);
								}
								
								@Override
								public void onUpToDate() {
									listener.onUpToDate();
								}
								
								@Override
								public boolean checkEntry(DownloadEntries.Entry item, String part) {
									return listener.checkEntry(item, part);
								}
								
								@Override
								public void onFileList(ArrayList<String[]> list) {
									listener.onFileList(list);
								}
								
								@Override
								public void onStart() {
									listener.onStart();
								}
								
								@Override
								public void onBytes(int type, long link, long position, long length) {
									listener.onBytes(type, link, position, length);
								}
							});
							
							downloader.setQueue(pairs);
							downloader.start(Bumper.downloadTarget(context));
						}
					}
				}
				
				// Send any remaining progress
				if (progressKeys.size() > 0) {
					String progressStr = "";
					int count = 0;
					for (String key : progressKeys) {
						if (progressStr.length() > 0) {
							progressStr = progressStr + ",";
						}
						progressStr = progressStr + key;
						count = count + 1;
						if (count > 101) break;
					}
					progressKeys.clear();
					// An empty file list sends progress only, with no new names.
					Bumper.Figure("", progressStr);
				}
				
				// Check if all done
				if (doneNames.size() == 0) {
					break;
				}
			}
			
			return (doneNames.size() == 0) ? 5 : -11;
		}
		catch (Exception ex) {
			// Any failure, including parse errors and a null file list, maps to -26.
			return -26;
		}
		finally {
			// Runs on every exit path, including stop and error.
			listener.onFinish();
		}
	}
	
	/**
	 * Reads and inflates a compressed file to a string.
	 * Used to read version.dat.
	 */
	public static String readInflatedFile(String path) {
		// Uses a 256 KB read buffer. Any IOException yields an empty string rather than null.
		byte[] buf = new byte[256*1024];
		String result = "";
		try (InflaterInputStream iis = new InflaterInputStream(new FileInputStream(path))) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int n;
			while ((n = iis.read(buf)) > 0) {
				baos.write(buf, 0, n);
			}
			baos.flush();
			baos.close();
			// Decodes with the platform default charset, unlike the explicit UTF-8 used for the
			// download queue.
			result = baos.toString();
		} catch (IOException e) {
			// return empty string
		}
		return result;
	}
	
	/**
	 * Main update entry point. Checks files and downloads updates.
	 * Returns -25 if version.dat is empty or unreadable.
	 * Returns 4 if the download completed.
	 */
	public int startUpdate(Context context, final FileDownloader.Listener listener) {
		String internalpath = context.getFilesDir().getAbsolutePath();
		// A full check runs when either the versionUpdated or the maycrash marker file exists.
		boolean fullUpdate = new File(internalpath + "/versionUpdated").exists();
		if (!fullUpdate)
		{
			File f = new File(internalpath + "/maycrash");
			if (f.exists()) fullUpdate = true;
		}
		
		// Read version.dat
		String versionData = UpdateManager.readInflatedFile(internalpath + "/version.dat");
		if (versionData == null || versionData.length() == 0) {
			return -25; // no version
		}
		
		StringTokenizer st = new StringTokenizer(versionData, "\n");
		String pathprefix = internalpath + "/";
		String externalpath = context.getExternalFilesDir(null).getAbsolutePath() + "/";
		boolean hasUserData = new File(externalpath + "UserData").exists();
		
		// Notify start
		listener.onStart();
		
		pendingFiles = new ArrayList<String[]>();
		boolean apkupdate = false;
		
		// Parse version.dat and compare files
		while (st.hasMoreTokens()) {
			String item = st.nextToken();
			String[] fipair = Bumper.split(item, '|');
			// Fields are [0] type, [1] checksum, [2] hash, [3] name, [4] size, [5] relative path.
			// Types other than 1, 2, 9 and 11 are ignored.
			int type = Integer.parseInt(fipair[0]);
			
			switch (type) {
				case 1: { // file in internal storage
					if (fullUpdate) {
						String s = Bumper.fileChecksum(new File(pathprefix + fipair[5]));
						if (s == null || s.compareTo(fipair[1]) != 0) {
							pendingFiles.add(fipair);
						}
					} else {
						String s = Bumper.fileHash(pathprefix + fipair[5]);
						if (s == null || s.compareTo(fipair[2]) != 0) {
							pendingFiles.add(fipair);
						}
					}
					break;
				}
				case 2: { // file at Bumper.dataFilePath()
					if (fullUpdate) {
						String s = Bumper.fileChecksum(new File(Bumper.dataFilePath(context)));
						if (s == null || s.compareTo(fipair[1]) != 0) {
							pendingFiles.add(fipair);
							apkupdate = true;
						}
					} else {
						String s = Bumper.fileHash(Bumper.dataFilePath(context));
						if (s == null || s.compareTo(fipair[2]) != 0) {
							pendingFiles.add(fipair);
							apkupdate = true;
						}
					}
					break;
				}
				case 9: // files in external storage
				case 11: {
					// Skip user data files
					if (hasUserData && fipair[5].startsWith("UserData/")) {
						break;
					}
					String destpath = externalpath + fipair[5];
					if (fullUpdate) {
						String s = Bumper.fileHash(destpath);
						if (s == null || s.compareTo(fipair[2]) != 0) {
							pendingFiles.add(fipair);
						}
					} else {
						File f = new File(destpath);
						// Without a full update, external files are compared by existence and
						// exact size only, and their contents are not checked.
						if (!(f.exists() && f.length() == Long.parseLong(fipair[4]))) {
							pendingFiles.add(fipair);
						}
					}
					break;
				}
			}
		}
		
		// If no updates needed, we're up to date
		if (pendingFiles.size() == 0) {
			listener.onUpToDate();
			deleteVersionMarker(context);
			Bumper.markUpToDate(context);
			return 5; // Up to date
		}
		
		if (apkupdate) {
			Bumper.markDataUpdate(context);
		}
		
		// Returns 7 before onFileList. pendingFiles stays filled, so resumeUpdate can still run
		// later.
		if (!Bumper.canUpdate(context)) {
			return 7;
		}
		
		// Notify file list
		listener.onFileList(pendingFiles);
		
		// Run the download loop
		int result = runDownloads(context, listener, pendingFiles);
		
		if (result == 5) {
			// Download complete
			try { if(downloadService!=null)downloadService.showDownloadComplete(); }catch (Exception e){}
			deleteVersionMarker(context);
			return 4; // Updated
		}
		
		return result;
	}
	
	/**
	 * Runs the download loop again over the files found by startUpdate. Does not re-read version.dat.
	 */
	public int resumeUpdate(Context context, FileDownloader.Listener listener) {
		// If startUpdate never filled pendingFiles, this returns -26.
		return runDownloads(context, listener, pendingFiles);
	}
	
	/**
	 * Get total download size in bytes.
	 */
	public long getTotalSize() {
		// Requires a prior startUpdate. Otherwise pendingFiles is null.
		long total = 0;
		for (String[] fi : pendingFiles) {
			total = total + Long.parseLong(fi[4]);
		}
		return total;
	}
	
	public static void noop() {}
}

/*
 * Downloads a URL to saveDir/fileName on its own thread and reports through Handler messages:
 * what=2 carries progress percent in arg1, what=1 reports completion, and what=3 carries error
 * text in obj. An inner loop follows up to three redirects. An outer loop retries after a read
 * timeout, but only when bytes arrived since the previous timeout, and asks for the remainder with
 * a Range header while appending to the open output stream.
 */
package com.elvator.common;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadThread2 extends Thread {
	private String url=null;
	private String saveDir=null;
	private String fileName=null;
	private Handler handler=null;
	private boolean succeeded=false;
	
	private long downloadedBytes=0;
	final int progressSteps = 10;
	/**
	 * Stays -1 unless the second constructor supplies a size; without a positive total no progress
	 * messages are sent.
	 */
	private int totalBytes = -1;
	private int stepBytes = -1;
	private int lastStep = -1;
	
	public DownloadThread2(String url, String saveDir, String fileName, Handler handler) {
		this.url=url;
		this.saveDir=saveDir;
		this.fileName=fileName;
		this.handler=handler;
	}
	
	public DownloadThread2(String url, String saveDir, String fileName, Handler handler, int totalBytes) {
		this.url=url;
		this.saveDir=saveDir;
		this.fileName=fileName;
		this.handler=handler;
		this.totalBytes=totalBytes;
	}
	

	/**
	 * Messages are dropped silently when no handler was given.
	 */
	void postToHandler(int what, int arg1, int arg2, Object obj) {
		if( null!=handler ) {
			handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
		}
	}
	
	@Override
	public void run() {
		URL u=null;
	    int redirectCount=0;
	    HttpURLConnection urlconn=null;
	    BufferedInputStream bis=null;
	    BufferedOutputStream bos=null;
	    byte[] read_buffer = new byte[8192];
	    int respCode=-1;
	    // Set once a timeout follows new data, so every later request sends a Range header.
	    boolean failedAfterResume=false;
	    //失败前下载的字节数
	    long lastDownloadedBytes=-1;
	    
	    // 超时且期间有新数据时，从已下载处重新请求
	    while (true) {
	    try {	
	    	do {
	    		u = new URL(url);
	    		urlconn = (HttpURLConnection) u.openConnection();
	    		if( null==urlconn ) break;
		    	urlconn.setConnectTimeout(5000);//设置超时的时间
		    	urlconn.setReadTimeout(5000);
	            urlconn.setUseCaches(false);//设置不要缓存
		    	
	            // The range starts at the byte count already written, so a 206 reply continues the
	            // same file.
	            if (failedAfterResume) {
	            	// 支持断点续传
	            	urlconn.setRequestProperty("Range", String.format("bytes=%d-", downloadedBytes));
	            }
	    		
	            respCode = urlconn.getResponseCode();
	            Log.e("Util_", "=========respCode:" + respCode);
	    		if( 200==respCode || 206==respCode ) {
	    			File saveDir2=new File(saveDir);
	    			//如果目录不存在，创建
	    			if( !saveDir2.exists() ) {
	    				saveDir2.mkdirs();
	    			}
	    			
	    			if (totalBytes > 0) {
	    				// For example, a totalBytes of 1,000,000 gives a stepBytes of 100,000; a
	    				// total below 10 gives 0, and progress is then skipped.
	    				stepBytes = totalBytes / progressSteps;
	    			}
	    			bis=new BufferedInputStream( urlconn.getInputStream(), 8192 );
	    			// A new file is opened on the first success or whenever the server answers
	    			// 200, ignoring the range; this truncates the file and resets the counters. A
	    			// 206 keeps the existing stream to append.
	    			if( null==bos || 200==respCode ) {
	    				if( null!=bos ) {
	    					bos.close();
	    				}
	    				downloadedBytes=0;
	    				lastStep=-1;
		                bos=new BufferedOutputStream( new FileOutputStream(new File(saveDir, fileName)) );
	    			}
	    			
	    			// read blocks
	    			while( true ) {
	    				int bytesRead = bis.read(read_buffer);
	    				if( -1!=bytesRead ) {
	    					downloadedBytes += bytesRead;
	    					bos.write(read_buffer, 0, bytesRead);
	    		                
		                    // update progress
		                    if (stepBytes > 0) {
		                    	// With stepBytes 100,000 and 350,000 bytes read, the step is 3, so
		                    	// progress 30 is posted once until the next step is reached.
		                    	int step = (int)downloadedBytes / stepBytes;
			                    if (lastStep != step) {
			                    	lastStep = step;
			                    	int progress = step * progressSteps;
			                    	postToHandler(2, progress, -1, null);
			                    }
		                    }
	    				} else {
	    					break;
	    				}
	    			}
	    			bis.close();
	                bos.close();
	    			
	                succeeded=true;
	                postToHandler(1, succeeded?1:0, -1, "Success to download file as "+saveDir+"/"+fileName);
	                
	                break;
	    		} if( 301==respCode || 302==respCode || 303==respCode || 307==respCode ) {
	    			//如果是重定向，断开后重新请求，最多3次
	    			if( redirectCount++<3 ) {
	    				String location = urlconn.getHeaderField("Location");
	    				if( null!=location ) {
	    					// The Location value is resolved against the current URL, so relative
	    					// redirects work; a missing header repeats the same URL.
	    					url = new URL(u, location).toString();
	    				}
	    				urlconn.disconnect();
	    			} else {
	    				postToHandler(3, -1, -1, "Error Code: "+respCode);
	    				break;
	    			}
	    		} else {
	    			postToHandler(3, -1, -1, "Error Code: "+respCode);
	    			break;
	    		}
	    	} while(true);
	    	
	    	// The success break and both error breaks end up here.
	    	if( null!=urlconn ) {
	    		urlconn.disconnect();
	    	}
	    	
	    	succeeded=true;
	    	return;
	    } catch(SocketTimeoutException e) {
	    	// lastDownloadedBytes starts at -1, so the first timeout always retries, even with
	    	// zero bytes. A later timeout retries only if the count grew, and the outer while loop
	    	// then issues the new request.
	    	if (downloadedBytes > lastDownloadedBytes) {
	    		failedAfterResume = true;
	    		lastDownloadedBytes = downloadedBytes;
	    	} else {
	    		succeeded=false;
	    		postToHandler(3, -1, -1, e.getMessage());
	    		return;
	    	}
	    } catch(MalformedURLException e) {
	    	succeeded=false;
	    	postToHandler(3, -1, -1, e.getMessage());
	    	return;
	    } catch(Exception e) {
	    	succeeded=false;
	    	postToHandler(3, -1, -1, e.getMessage());
	    	return;
	    }
	    }
	}
}

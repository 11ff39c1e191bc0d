/*
 * Mirrors a remote news index, its article list and each listed article with its images into a
 * folder under the public Downloads directory, reporting progress through DownloadListener.
 * startCache leads to cacheIndex, which saves the index and takes the list URL from it; cacheList
 * saves that list, and cacheNews queues every article not yet on disk. cacheContent then takes one
 * queued article per call. After an article is saved on a worker thread, message 1 to
 * downloadHandler calls cacheContent again, until an empty queue fires onFinish. The cacheing flag
 * is shared by all steps, and clearing it ends the chain.
 */
package com.gt.utility;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.gt.model.Constants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Downloader {
	
	public static interface DownloadListener {
		void onStart(int total);
		void onProgress(int current); // begin with zero
		void onFail();
		void onFinish();
	}
	
	// Resolves every external entity to empty content so downloaded XML cannot pull in outside resources
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};
	
	/**
	 * Absolute path of the cache root; every relative URL in this class is resolved against it.
	 */
	private String cacheFolder = null;
	
	private Context mContext = null;
	
	/**
	 * True while a run is in progress; it blocks a second startCache and is checked by
	 * cacheContent before each article.
	 */
	private boolean cacheing = false;
	
	private DownloadListener listener;
	
	/**
	 * Number of articles queued by cacheNews; together with currentNews it limits the onProgress
	 * calls.
	 */
	private int totalNews;
	
	private int currentNews;
	
	/**
	 * Created with no Looper argument, so it runs cacheContent on the thread that built this
	 * Downloader, and each worker thread hands the next step back to that thread.
	 */
	Handler downloadHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				Downloader.this.cacheContent();
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * One queued article: content is its path relative to both the server root and the cache
	 * folder, and thumbnail is the server-relative path of its image.
	 */
	static class CacheNew{
		public String content;
		public String thumbnail;
	}
	
	private ArrayList<CacheNew> leftNews;
	
	private AsyncHttpClient client;
	
	static Downloader downloader = null;

	
	/**
	 * Keeps one shared instance; the context passed on later calls is ignored.
	 */
	public static Downloader shareDownloader(Context context){
		if(downloader==null){
			downloader = new Downloader(context);
		}
		return downloader;
	}
	
	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns an open stream that the caller must close, or null when the file is not cached.
	 */
	public InputStream getContent(String relateURL) {
		File file = new File(cacheFolder+File.separator+relateURL);
		if(file.exists()) {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public String getCacheFolder() {
		return cacheFolder;
	}
	
	/**
	 * Compares canonical paths, so ".." segments are resolved first; the added separator lets only
	 * paths strictly inside the folder pass, not the folder itself or a sibling such as "cms2"
	 * next to "cms".
	 */
	private boolean isInCache(File file) {
		try {
			String base = new File(cacheFolder).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	public int getTodayNews() {
		return 30;
	}
	
	/**
	 * True only when the cached index names a list whose file name ends in eight digits plus
	 * ".xml" and those digits equal today formatted as yyyyMMdd; having no cached index or no
	 * match gives false.
	 */
	public boolean isLatest() {
		boolean result = false;
		InputStream stream = getContent(Constants.CMS_ALLNEWS);
		if(stream!=null) {
			String latestURL = getListUrl(stream);
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(latestURL!=null) {
				Pattern pattern = Pattern.compile("(\\d{8})\\.xml");
				Matcher matcher = pattern.matcher(latestURL);
				if(matcher.find()) {
					String date = matcher.group(1);
					if(date!=null) {
						try {
							SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd");
							String today = sd.format(new Date());
							if(today.equalsIgnoreCase(date)){
								result = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Children are removed first because File.delete does not remove a non-empty directory.
	 */
	private void deleteFile(File file){
		if(file.isFile()){
			file.delete();
		}else if(file.isDirectory()){
			File[] childFile = file.listFiles();
			if(childFile == null || childFile.length == 0){
				file.delete();
				return;
			}
			for(File f : childFile){
				deleteFile(f);
			}
			file.delete();
		}
	}
	
	/**
	 * Removes the cache root as well; later saves recreate the folders they need through mkdirs.
	 */
	public void clearCache() {
		File file = new File(cacheFolder);
		deleteFile(file);
	}
	
	public void startCache() {
		if(!cacheing) {
			cacheing = true;
			if(client==null) {
				client = new AsyncHttpClient();
			}
			
			if(leftNews==null) {
				leftNews = new ArrayList<CacheNew>();
			}
			
			// Drops articles left from a stopped or failed run, so the new run holds only what
			// cacheNews finds.
			leftNews.clear();
			
			cacheIndex();
		}
	}
	
	/**
	 * Each digest byte becomes two lowercase hex digits, with a zero added below 0x10 (0x0a gives
	 * "0a", not "a"), so the result has 32 characters; null if hashing fails.
	 */
	public static String stringToMD5(String string) {
	    byte[] hash;

	    try {
	    	hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
	    } catch (Exception e) {
	      e.printStackTrace();
	      return null;
	    }

	    StringBuilder hex = new StringBuilder(hash.length * 2);
	    for (byte b : hash) {
	      if ((b & 0xFF) < 0x10) hex.append("0");
	      hex.append(Integer.toHexString(b & 0xFF));
	    }
	    return hex.toString();
	}
	
	public byte[] readStream(InputStream inStream) throws Exception {
	    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    byte[] buffer = new byte[1024];
	    int len = -1;
	    while ((len = inStream.read(buffer)) != -1) {
	        outStream.write(buffer, 0, len);
	    }
	    outStream.close();
	    inStream.close();
	    return outStream.toByteArray();
	}
	
	/**
	 * Any status other than 200 gives null instead of a stream.
	 */
	public InputStream getImageStream(String path) throws Exception{
	     URL url = new URL(path);
	     HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	     conn.setConnectTimeout(5 * 1000);
	     conn.setRequestMethod("GET");
	     if(conn.getResponseCode() == 200){
	    	 return conn.getInputStream();
	     }
	     return null;
	}
	
	private void downloadSrc(String src) {
		try {
			URL url = new URL(src);
			String filename = url.getFile();
			File file = new File(cacheFolder+File.separator+"images"+File.separator+filename);
			if(!isInCache(file)) {
				return;
			}
			file.getParentFile().mkdirs();
			// An existing image is not fetched again, so images shared by articles are downloaded
			// once.
			if(!file.exists()) {
				InputStream stream = getImageStream(src);
				// Read before the file is made, so a failed image leaves no empty file behind.
				byte[] image = readStream(stream);
				FileOutputStream fout = new FileOutputStream(file);
				fout.write(image);
				fout.flush();
				fout.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only clears the flag; a request already sent still completes, but the next cacheContent call
	 * does nothing.
	 */
	public void stopCache() {
		cacheing = false;
	}
	
	public void cacheContent() {
		if(cacheing) {
			// With three queued articles, the calls report progress 0, 1 and 2, and the fourth
			// call, finding the queue empty, fires onFinish.
			if(leftNews.size()<=0) {
				if(listener!=null) {
					listener.onFinish();
				}
				cacheing = false;
			}else {
				// Taken from the front, so articles are fetched in list order.
				final CacheNew cn = leftNews.get(0);
				leftNews.remove(cn);
				
				if(listener!=null&&currentNews<totalNews) {
					listener.onProgress(currentNews);
				}
				currentNews++;
				
				client.get(Constants.CMS_URL+cn.content, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						
						// Save the item and its images off the main thread, then continue with the next one
						new Thread(new Runnable() {
							@Override
							public void run() {
								File file = new File(cacheFolder+File.separator+cn.content);
								file.getParentFile().mkdirs();
								try {
									// The file exists from here on but gets the body only after
									// all images are tried; any exception deletes it, so a later
									// run queues the article again, while image failures are
									// caught inside downloadSrc and keep it.
									file.createNewFile();
									FileOutputStream fout = new FileOutputStream(file);
									
									String xmlContent = new String(responseBody);
									
									// Match all images 
									ArrayList<String> imgs = new ArrayList<String>();
									Pattern pattern = Pattern.compile("\\s+src\\s*=\\s*[\"']([^\"']+)");
									Matcher matcher = pattern.matcher(xmlContent);
									
									while(matcher.find()) {
										String src = matcher.group(1);
										if(src!=null) {
											imgs.add(src);
										}
									}
									
									// Download all images
									for(String src : imgs) {
										downloadSrc(src);
									}
									
									downloadSrc(Constants.CMS_URL+cn.thumbnail);
									
									fout.write(responseBody);
									fout.flush();
									fout.close();
								} catch (Exception e) {
									e.printStackTrace();
									file.delete();
								}
								
								// Sent even when saving failed, so one bad article does not stop
								// the run.
								Message msg = new Message();
								msg.what = 1;
								downloadHandler.sendMessage(msg);
							}
						}).start();
						
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// Skip the failed item and continue with the next one
						cacheContent();
					}
					
				});
			}
		}
	}
	
	/**
	 * Reads only item elements inside Channel elements; an article is queued when its url stays
	 * inside the cache folder and has not been saved there yet.
	 */
	private void cacheNews(InputStream stream) {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = docFactory.newDocumentBuilder();
	        builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
	        Document doc = builder.parse(stream); 
	        Element root = doc.getDocumentElement();
	        Helper.getAttributeFromNode(root, "date");
	        NodeList list = root.getElementsByTagName("Channel");
	        if(list!=null&&list.getLength()>0){
	        	for(int i =0;i<list.getLength();i++){
	        		Node node = list.item(i);
	        		NamedNodeMap map = node.getAttributes();
	        		if(map!=null){
	        			NodeList child = ((Element) node).getElementsByTagName("item");
	        			for(int j=0;j<child.getLength();j++){
							Node newsNode = child.item(j);
							if(newsNode!=null){
								NamedNodeMap attrs = newsNode.getAttributes();
								if(attrs!=null){
									String url = Helper.getAttributeFromNode(attrs, "url");
									File f = new File(cacheFolder+File.separator+url);
									if(isInCache(f) && !f.exists()) {
										CacheNew cn = new CacheNew();
										cn.content = url;
										cn.thumbnail = Helper.getAttributeFromNode(attrs ,"thumbnail");
										leftNews.add(cn);
									}
								}
							}
	        			}
	        		}
	        	}
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Set even after a parse error, so onStart reports however many articles were queued
		// before it.
		totalNews = leftNews.size();
		currentNews = 0;
		if(listener!=null) {
			listener.onStart(totalNews);
		}
	}
	
	private void cacheList(String url) {
		// A missing list URL, or one that resolves outside the cache folder, ends the run through
		// notifyFail.
		if(url==null || !isInCache(new File(cacheFolder+File.separator+url))) {
			notifyFail();
		}else {
			client.get(Constants.CMS_URL+url, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					File file = new File(cacheFolder+File.separator+url);
					file.getParentFile().mkdirs();
					try {
						file.createNewFile();
						FileOutputStream fout = new FileOutputStream(file);
						fout.write(responseBody);
						fout.flush();
						fout.close();
						
						// The list is parsed from the downloaded bytes, not read back from disk.
						cacheNews(new ByteArrayInputStream(responseBody));
					} catch (Exception e) {
						e.printStackTrace();
						file.delete();
						
						notifyFail();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					notifyFail();
				}
				
			});
		}
	}
	
	/**
	 * Takes the url attribute of the first key element anywhere under the root; null when there is
	 * none or parsing fails.
	 */
	private String getListUrl(InputStream stream) {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = docFactory.newDocumentBuilder();
	        builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
	        Document doc = builder.parse(stream); 
	        Element root = doc.getDocumentElement();
	        NodeList list = root.getElementsByTagName("key");
	        if(list!=null&&list.getLength()>0) {
	        	Node node = list.item(0);
	        	NamedNodeMap map = node.getAttributes();
	        	return Helper.getAttributeFromNode(map, "url");
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void cacheIndex() {
		// The index is always fetched fresh and overwrites the cached copy that isLatest reads.
		client.get(Constants.CMS_URL+Constants.CMS_ALLNEWS, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				File file = new File(cacheFolder, Constants.CMS_ALLNEWS);
				
				file.getParentFile().mkdirs();
				try {
					file.createNewFile();
					FileOutputStream fout = new FileOutputStream(file);
					fout.write(responseBody);
					fout.flush();
					fout.close();
					
					cacheList(getListUrl(new ByteArrayInputStream(responseBody)));
				} catch (Exception e) {
					e.printStackTrace();
					file.delete();
					notifyFail();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				notifyFail();
			}
		});
	}
	
	private void notifyFail() {
		if(listener!=null) {
			listener.onFail();
		}
		// Clearing the flag lets a later startCache begin a new run.
		cacheing = false;
	}
	
	public Downloader(Context context) {
		mContext = context;
		// The folder is created at construction so getContent and isInCache have a root to resolve
		// against.
		if(cacheFolder==null) {
			File file = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS);
			File cache = new File(file.getPath()+File.separator+"GlobalTimes"+File.separator+"cms");
			cache.mkdirs();
			cacheFolder = cache.getPath();
		}
	}
}

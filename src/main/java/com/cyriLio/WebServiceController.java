/*
 * Builds a lookup address by appending a MAC to the server base, fetches it on a getThread,
 * reduces the reply to a company string and stores it in the device entry whose title's first line
 * equals that MAC. The outer fields isOnline and serverProblems are written from the worker thread
 * as status flags. Constructing with a MAC and list starts the lookup at once, while the
 * two-argument constructor only stores the activity and adapter. The activity's list is searched
 * for the device, and the match is written back at the same index of the list given to the
 * constructor.
 */
package com.cyriLio;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

/**
 * Looks up the vendor of one Bluetooth MAC address over HTTPS and writes the result into the
 * matching device entry on a background thread. The system property vendor.server sets the
 * service's base address.
 */
public class WebServiceController {
	
	getThread GetThr;
	boolean isOnline = false, serverProblems = false;
	String MAC = "";
	CyriLioActivity context;
	String server = System.getProperty("vendor.server", "https://api.macvendors.com/"), securityServer="vendorcheck.example:4545";
	List<Device> list;
	MyAdapter contextAd;
	public String TypeRanking = "";
	
	public WebServiceController(CyriLioActivity context, MyAdapter contextAd){
		this.context = context;
		this.contextAd = contextAd;
	}
	
	/**
	 * Calls WS(1) before returning, so the request is already running on its own thread when
	 * construction ends.
	 */
	public WebServiceController(CyriLioActivity context, MyAdapter contextAd, String MAC, List<Device> list){
		this.context = context;
		this.contextAd = contextAd;
		this.list = list;
		this.MAC = MAC;
		this.WS(1);
	}
	
	/**
	 * Any exception, including one raised while starting the thread, is printed and swallowed, so
	 * callers get no signal of failure.
	 */
	public void WS(int action){
		try{
			WSCall(action);
		}catch(URISyntaxException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void WSCall(int action) throws URISyntaxException, IOException{
				String url = this.server + this.MAC;
				// Only action 1 builds a new thread; any other value starts whatever GetThr
				// already holds.
				if(action == 1){
					GetThr = new getThread(context, url, action, this.MAC);
				}
				GetThr.start();
	}
	
	private String getResponse(String text){
		return this.getResponseValue("company", text);
	}
	
	/**
	 * Works on JSON-like text: after turning double quotes into single quotes it cuts from the
	 * tag's first occurrence and returns what lies between the next "':'" and "',". For
	 * {"company":"Acme","x":1} the cut starts at company':'Acme', giving Acme. A missing tag gives
	 * "", and a value with no following "'," (the last field) throws inside the try, also giving
	 * "".
	 */
	private String getResponseValue(String tag, String text){
		String response = "";
		try{
			tag = tag.replace("\"","'");
			text = text.replace("\"","'");
			
			int tToFind = text.indexOf(tag);
			if(tToFind != -1){
				text = text.substring(tToFind, text.length());
				response = text.substring(text.indexOf("':'")+3, text.indexOf("',"));
			}
		}catch(Exception e){}
		
		return response;
	}
	
	private void setDetails(String company){
		try{
		// Empty results and text containing "<", such as an HTML page, leave every entry
		// untouched.
		if(!company.equals("") && company.trim().indexOf("<") < 0){
			for(int i = 0; i < context.list.size(); i++){
				company = capitalize(company);
				Device detail = context.list.get(i);
				// Titles may hold several lines; only the first is compared with the MAC, ignoring
				// surrounding spaces.
				String title = detail.get("title").toString().split("\n")[0];
				if (this.MAC.trim().equals(title.trim())) {
					if(company.equals("---"))
						detail.put("company", "---");
					else
						detail.put("company", capitalize(company));
					// Written back by the index found in context.list, so both lists must hold the
					// same devices in the same order; the loop stops at the first match.
					list.set(i, detail);
					break;
				}
			}
		}
		}catch(Exception e){
			Log.i("TAG", "error setDetails " + e.getMessage());
		}
	}
	
	/**
	 * Uppercases the first letter of every whitespace-separated word and joins the words with
	 * single spaces, so runs of spaces collapse; an empty string makes nextLine throw.
	 */
	private String capitalize(String line)
	{
	   // Only the first line of the text is capitalized
	   String firstLine = new Scanner(line).nextLine();
	   Scanner s = new Scanner(firstLine);
	   String st = "";
	   while (s.hasNext())
	   {
	      String str = s.next();
	      // Every word gets a trailing space, which is trimmed from the end, so "acme corp"
	      // becomes "Acme Corp" and "---" stays as given.
	      st += Character.toUpperCase(str.charAt(0)) + str.substring(1) + " ";
	   }
	   return st.trim();
	} 
	
	/**
	 * Returns the text before the first separator, or "" when the separator is absent; "ab:cd"
	 * with ":" gives "ab".
	 */
	private String cleanSplit(String text, String separator){
		int index = text.indexOf(separator);
		return index != -1 ? text.substring(0, index) : "";
	}
	
	/**
	 * Runs one HTTP lookup per execute call and can chain a queued lookup through cacheUrl and
	 * cacheAction; it writes the outer class's status flags and device entries.
	 */
	public class getThread extends Thread{
		
		private String url;
		private int action;
		private CyriLioActivity context;
		public String html = "", cacheUrl="", MAC = "";
		public boolean finish;
		public int cacheAction = -1;
		public String TypeRecord = "";
		
		public getThread(CyriLioActivity context, String url, int action ){
			this.context = context;
			this.url = url;
			this.action = action;
			finish = false;
		}
		
		public getThread(CyriLioActivity context, String url, int action, String MAC){
			this.MAC = MAC;
			this.url = url;
			this.action = action;
			finish = false;
		}
		
		/**
		 * Both runAction and runCache queue a single follow-up request; a later call replaces an
		 * earlier one that has not yet run.
		 */
		public void runAction(String action, int newAction){
			this.cacheUrl = action;
			this.cacheAction = newAction;
		}
		
		public void runCache(String cacheUrl, int cacheType){
			this.cacheUrl = cacheUrl;
			this.cacheAction = cacheType;	
		}
		
		@Override
		public void run(){
			execute("");
		}
		
		/**
		 * A non-empty response skips the network and is classified as if it had been fetched.
		 */
		public void execute(String response){
			try{
				finish = false;
				isOnline = true;
				if(response.equals("")){
					try {
						URL url = new URL(this.url);
						  HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						  
						  try {
						    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36");
						    urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5"); 
						     urlConnection.setConnectTimeout(3000);
						     urlConnection.setReadTimeout(5000);
						    // Only a 200 reply is read; any other status leaves response empty,
						    // which is later treated as a server problem.
						    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						    	serverProblems = false;
						    	
						    	InputStream responseStream = urlConnection.getInputStream();

						        BufferedReader responseStreamReader =
						                new BufferedReader(new InputStreamReader(responseStream));
						        String line = "";
						        StringBuilder stringBuilder = new StringBuilder();
						        // Lines are joined without separators, so the body becomes one
						        // line.
						        while ((line = responseStreamReader.readLine()) != null) {
						            stringBuilder.append(line);
						        }
						        responseStreamReader.close();
						        response = stringBuilder.toString();
						    }
						  } finally {
							  urlConnection.disconnect();
						  }
				}catch(Exception e) {
			        e.printStackTrace();
			        throw e;
			    }
				}
				
				// A body of "Not Found" in any case or spacing becomes "notfound" and ends as
				// company "---"; a longer body that merely contains "not found" also maps to
				// "---", while rate-limit and unauthorized replies are emptied.
				if(response.trim().toLowerCase().replace(" ", "").equals("notfound")){
					response = "notfound";
				}
				if(response.toLowerCase().contains("too many"))
					response = "";
				if(response.toLowerCase().contains("unauthorized"))
					response = "";
				if(response.toLowerCase().contains("not found"))
					response = "---";
				// An unknown vendor is shown as "---"
				String company = "---";
				if(!response.equals("notfound"))
					company = response;
				isOnline = true;
				// Only an empty company reaches this branch in practice, because a "notfound"
				// response keeps the default "---".
				if(company.equals("") || company.equals("notfound")){
					serverProblems = true;
					stop();
				}
				
				// setDetails ignores an empty company, so failed lookups change no entry.
				if(this.action == 1){
					setDetails(company);
				}
					
				
				finish = true;
				// A queued request is run next on this same thread.
				if(this.cacheUrl != ""){
					this.url = this.cacheUrl;				
					this.action = this.cacheAction;
					this.cacheUrl = "";
					this.cacheAction = -1;
					this.run(); 
					return;
				}
			}catch(Exception ex){
				// Errors are classified by the exception's text: an unknown host means offline,
				// timeouts or refused connections mean offline with server problems, and anything
				// else keeps isOnline true.
				if(ex.toString().indexOf("UnknownHostException") > 0){
					isOnline = false;
				}else if(ex.toString().indexOf("ConnectTimeoutException") > 0){
					serverProblems = true;
					isOnline = false;
				}else if(ex.toString().indexOf("refused") > 0){
					serverProblems = true;
					isOnline = false;
				}else{
					isOnline = true;
				}
				return;
			}
			
			try{
				stop();
			}catch(Exception e){}
			
		}
		
		
	}
	
}

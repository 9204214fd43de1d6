/*
 * Wraps a string-keyed map holding one scanned device's fields, such as title, signal, name,
 * company and coordinates. Typed getters turn absent keys into empty strings. Natural ordering
 * puts the strongest signal first. The title's first line serves as the MAC address.
 */
package com.cyriLio;

import java.util.HashMap;

public class Device implements Comparable<Device> {
    /**
     * Each constructor replaces this initial map, so the instance always ends up with the map it
     * was built or set with.
     */
    private HashMap<String, Object> data = new HashMap<String, Object>();    
    
    Device(){
        this.data = new HashMap<String, Object>();
    }
    /**
     * Keeps the caller's map itself rather than a copy, so later put calls are seen through that
     * map too.
     */
    Device(HashMap<String, Object> data){
        this.data = data;
    }
    
    public HashMap<String, Object> getData() {
        return data;
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    public void put(String key, Object valor){
    	data.put(key, valor);
    }
    
    /**
     * A missing key returns null, not "", so callers test for null before calling toString.
     */
    public Object get(String key){
    	try {
    		return data.get(key);
    	} catch (Exception e) {
			return "";
		}
    }
    
	/**
	 * Orders from strongest to weakest signal: -50 against -70 gives -70 - (-50) = -20, so -50
	 * sorts first.
	 */
	@Override
	public int compareTo(Device another) {
		
	   
		// A device without a signal, this one or another, compares as equal.
		if(data.get("signal") != null && another.get("signal") != null)
		{
			int res1 = Integer.valueOf(data.get("signal").toString().replace(".0", ""));
	        int res2 = Integer.valueOf(another.get("signal").toString().replace(".0", ""));
	        return res2-res1;
		}
		else
			return 0;
	}
       
    @Override
    public String toString(){
        // Needs a "title" entry; without one, toString on the null value throws.
        return "Data{" + data.get("title").toString() + "}";
    }
    public boolean equals(String key){
        return data.get("title").toString().equals(key);
    }
    public String getMAC()
    {
    	// The MAC is the first line of the multi-line title.
    	String str = data.get("title").toString().split("\n")[0];
    	if (str != null)
    		return str; 
    	else
    		return "";
    }
    public String getName(){
    	if(data.get("name") != null)
    		return data.get("name").toString();
    	else
    		return "";
    }
    public String getCompany(){
    	if(data.get("company") != null)
    		return data.get("company").toString();
    	else
    		return "";
    }	
    public String getSignal(){
    	if(data.get("signal") != null)
    		return data.get("signal").toString().replace(".0", "");
    	else
    		return "";
    }
    /**
     * Returns the stored name only when a non-empty "realname" also exists; otherwise returns "".
     */
    public String getAlias(){
    	if(data.get("name") != null && data.get("realname") != null ) {
    		if(!data.get("realname").toString().equals(""))
    			return data.get("name").toString();
    	}
    	return "";
    }
    public String getCity(){
    	if(data.get("city") != null)
    		return data.get("city").toString();
    	else
    		return "";
    }
    public String getCoords(){
    	// Yields "latitude,longitude" built from the raw stored values.
    	if(data.get("latitude") != null && data.get("longitude") != null)
    		return data.get("latitude") + "," + data.get("longitude") ;
    	else
    		return "";
    }
}

/*
 * Builds a URL query string one name=value pair at a time, URL-encoding each value through the
 * shared serialization provider.
 */
package com.brisabex.realityvision.ws.rs;

public class QueryString {

	private StringBuffer buffer = new StringBuffer();
	
	public void append(String name, String value) {
		// The provider is a static field, so SerializationHandler.setProviderClass must have run
		// before the first append.
		SerializationProvider provider = SerializationHandler.getProvider();
		String encodedValue = provider.URLencode(value);
		// Only the first pair goes in without a leading ampersand, and names go in as given;
		// append("id", 7) then append("all", true) gives id=7&all=true.
		if (buffer.length()==0) 
			buffer.append(name + "=" + encodedValue);
		else buffer.append("&" + name +"=" + encodedValue);
	}

	public void append(String name, int value) {
		append(name, Integer.toString(value));
	}
	
	public void append(String name, boolean value) {
		append(name, String.valueOf(value));		
	}
	
	public String toString() {
		return buffer.toString();
	}
}

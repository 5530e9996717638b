/*
 * Sends the URI builder's query, converted to JSON text, as the HTTP request body.
 */
package com.lormebex.sdk.rest.client;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class RequestEntityImplJSON extends RequestEntity{

	@Override
	public HttpEntity get(UriBuilder uriBuilder,MultivaluedMap<String, String> headers) {		
		JSONObject json = new JSONObject(uriBuilder.getQuery());
		// JSONObject.toString gives compact JSON text with no added whitespace.
		String params = json.toString();
		return getStringEntity(params);
	}

}

/*
 * Builds the HTTP request body from the URI builder's assembled parameter string, logging that
 * string at debug level before passing it on as the entity.
 */
package com.lormebex.sdk.rest.client;

import com.lormebex.sdk.utils.Logger;

import org.apache.http.HttpEntity;

public class RequestEntityImplString extends RequestEntity{

	@Override	
	public HttpEntity get(UriBuilder uriBuilder,MultivaluedMap<String, String> headers) {
		String params = uriBuilder.assambleParams();
		Logger.d(RequestEntityImplString.class.getSimpleName(),"params str:" + params);
		return getStringEntity(params);
	}
	
}

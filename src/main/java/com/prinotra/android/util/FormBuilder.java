/*
 * Collects name-value pairs in the order added, keeping duplicates, and wraps them in a
 * URL-encoded form entity; add returns the builder so calls can be chained before toEntity.
 */
package com.prinotra.android.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public final class FormBuilder
{
	List<NameValuePair> params = new ArrayList<NameValuePair>();
	
	public FormBuilder()
	{
	}

	public FormBuilder add(String name, String value)
	{
		params.add(new BasicNameValuePair(name, value));
		return this;
	}
	
	public UrlEncodedFormEntity toEntity() throws UnsupportedEncodingException
	{
		return new UrlEncodedFormEntity(params);
	}
}

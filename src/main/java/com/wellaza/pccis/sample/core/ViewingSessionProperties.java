/*
 * Jackson binds the imaging server's viewing session JSON onto these public fields.
 */
package com.wellaza.pccis.sample.core;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// What the imaging server says of a viewing session; it may say more than the handlers read
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewingSessionProperties {
	public String documentExtension;
	/**
	 * Handlers read documentMarkupId and sourceDocument from this map; if the JSON has no origin,
	 * the field stays null and those reads throw.
	 */
	public Map<String, String> origin;
	/**
	 * A value missing from the JSON binds as 0.
	 */
	public int attachmentIndex;
}

/*
 * Contract for every routed handler: the servlet passes the route's successful matcher, so the
 * path pattern's capture groups are available.
 */
package com.wellaza.pccis.sample.core;

import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class Handler {
	public abstract void invoke(Matcher matcher, ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception;
}

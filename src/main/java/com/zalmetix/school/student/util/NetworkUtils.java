package com.zalmetix.school.student.util;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.zalmetix.decatur.log.Log;

public class NetworkUtils {

	/**
	 * The first non-loopback address of the device's network interfaces, IPv4 or IPv6 as asked;
	 * "" when there is none. An IPv6 address loses its "%interface" suffix.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			// null when the device has no network interfaces at all
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null) {
				return "";
			}
			for (NetworkInterface networkInterface : Collections.list(interfaces)) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address.isLoopbackAddress()) {
						continue;
					}
					boolean isIPv4 = address instanceof Inet4Address;
					if (useIPv4 && isIPv4) {
						return address.getHostAddress();
					}
					if (!useIPv4 && !isIPv4) {
						String host = address.getHostAddress();
						int zone = host.indexOf('%');
						return (zone < 0 ? host : host.substring(0, zone)).toUpperCase();
					}
				}
			}
		} catch (SocketException e) {
			Log.e(e);
		}
		return "";
	}

	/**
	 * Builds a form body, e.g. {json={"a":1}} gives "json=%7B%22a%22%3A1%7D".
	 */
	public static String getPostData(HashMap<String, String> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (result.length() > 0) {
				result.append("&");
			}
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return result.toString();
	}
}

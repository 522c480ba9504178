/*
 * Holds one nested enum of connection kinds and no other logic.
 */
package com.syronor.knowction.common.utils;

/**
 * 网络工具类
 */

public class NetworkUtils {

	/**
	 * Plain labels for a connection state; nothing in this class picks or returns one.
	 */
	public enum NetworkType {
		NETWORK_WIFI,
		NETWORK_4G,
		NETWORK_3G,
		NETWORK_2G,
		NETWORK_UNKNOWN,
		NETWORK_NO,
	}

}

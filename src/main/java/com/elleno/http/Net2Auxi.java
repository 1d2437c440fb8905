/*
 * Supplies the request objects for this HTTP layer: plain requests become Net2Request, and
 * multiple or download transfers are picked by a numeric type.
 */
package com.elleno.http;

import com.elleno.net.NetBaseReq;
import com.elleno.net.NetBaseSim;

/**
 * 扩展的网络方法
 */
public class Net2Auxi extends NetBaseSim {
	
	@Override
	public NetBaseReq newRequest(String method, String url) {
		return new Net2Request(method,url);
	}

	@Override
	public NetBaseReq newMultiple(String method, int type) {
		switch (type) {
		case 1:
			return new Net2Multiple(method);
		case 2:
			return new Net2Download(method);
		}
		return null;
	}

}

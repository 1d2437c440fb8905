/*
 * Downloads queued files one per pass of Net2Client.send: onPrepare takes the next NetReqFile from
 * the inherited queue and uses its URL, and onDone writes the buffered response to that file.
 */
package com.elleno.http;

import com.elleno.net.NetReqFile;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * 下载传输(从服务器下载文件)
 */
public class Net2Download extends Net2Multiple {

	public Net2Download(String method, HttpEntity data) {
		super(method, data);
	}

	public Net2Download(String method, Map<String, String> reqHead) {
		super(method, reqHead);
	}

	public Net2Download(String method, String[] reqHead) {
		super(method, reqHead);
	}

	public Net2Download(String method) {
		super(method);
	}

	protected NetReqFile reqFile;
	
	@Override
	public boolean onPrepare() {
		// A counter at or below zero, such as the -3 set by onDone after a failed write, stops the
		// send loop.
		if (counter <= 0) {
			return false;
		}
		Object req = queue.poll();
		if (req instanceof NetReqFile) {
			reqFile = (NetReqFile) req;
			url = reqFile.getUrl();
			if (url == null || reqFile.getFile() == null) {
				return false;
			}
		} else {
			return false;
		}
		response.reset();
		return true;
	}

	@Override
	public boolean onDone(HttpResponse conn) {
		boolean cancel = super.onDone(conn);
		if (cancel) {
			return true;
		}
		// A false write result sets counter to -3 so the next onPrepare stops the remaining
		// downloads.
		boolean ok = response.writeTo(reqFile.getFile());
		if (!ok) {
			counter = -3;
		}
		return true;
	}

}

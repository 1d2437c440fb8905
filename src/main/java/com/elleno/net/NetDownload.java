/*
 * Downloads a queue of NetReqFile items, each naming a URL and a target file, with one item per
 * round of NetClient.send.
 */
package com.elleno.net;

import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.http.HttpEntity;

public class NetDownload extends NetMultiple {

    protected NetReqFile reqFile;

    public NetDownload(String method, String[] params) {
        super(method, params);
    }

    public NetDownload(String method, HttpEntity body) {
        super(method, body);
    }

    public NetDownload(String method, Map<String, String> map) {
        super(method, map);
    }

    public NetDownload(String method) {
        super(method);
    }

    @Override
    public boolean onPrepare() {
        // An empty queue, an item of another type, or an item missing its URL or file ends the
        // run; reset clears the previous item's response.
        if (counter > 0) {
            Object item = queue.poll();
            if (item instanceof NetReqFile) {
                reqFile = (NetReqFile) item;
                url = reqFile.getUrl();
                if (url != null && reqFile.getFile() != null) {
                    response.reset();
                    return true;
                }
            }
        }
        return false;
    }

    //读取数据，写入文件
    @Override
    public boolean onDone(HttpURLConnection conn) {
        //外部有数据接收方法
        if (super.onDone(conn)) return true;

        // This runs only when no listener handled completion. A failed save sets counter negative,
        // so onPrepare refuses the remaining items.
        if (!response.writeTo(reqFile.getFile())) {
            counter = -3; //下载失败，不继续下一个
            return true;
        }
        return true;
    }
}

package com.elleno.onetalk.ajwx;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqParam;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

/**
 * Bridge handlers of the "favorite" object: the user's favourites (ctype, cid, title, data). The
 * native title bar adds and removes one; the pages list them.
 */
public class FavoriteAjwx {
    public FavoriteAjwx() {
    }

    /**
     * Lists the favourites; the arguments are sent as query parameters.
     */
    public Object list(CoreActivity main, JsonModal args, AjwxTask task) {
        String[] params = args != null ? LangUtil.toParams(args.toGeneric()) : null;
        return main.getMainHttp().reqModal("favorite.list", null, params);
    }

    /**
     * Adds {ctype, cid, title[, data]}; returns the result code (0 added, 1 already there).
     */
    public Object create(CoreActivity main, JsonModal args, AjwxTask task) {
        String[] params = LangUtil.toParams(args.toGeneric());
        return main.getMainHttp().reqCode("favorite.create", params, new NetReqParam("POST", null), NetClient.AUXI_TEXT);
    }

    /**
     * Removes {ctype, cid}; returns the result code (0 removed, 1 not there).
     */
    public Object delete(CoreActivity main, JsonModal args, AjwxTask task) {
        String[] params = LangUtil.toParams(args.toGeneric());
        return main.getMainHttp().reqCode("favorite.delete", params, new NetReqParam("DELETE", null), NetClient.AUXI_TEXT);
    }
}

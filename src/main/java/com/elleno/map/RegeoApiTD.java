package com.elleno.map;

import android.content.Context;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

/** 逆地理实现
 */

public class RegeoApiTD implements RegeoApi {

    private JsonModal location;
    private RegeoListener listener;

    @Override
    public void setQuery(
            Context context, RegeoListener listener, double lat, double lng) {

        this.listener = listener;

        location = new JsonModal(false);
        location.put("latitude", lat);
        location.put("longitude", lng);
    }

    @Override
    public void getFromLocationAsyn() {

        CoreActivity main = CoreActivity.getActivity(-1);
        String action = "onRegeo@setting.regeo";
        AjwxUtil.runAjwxTask(main, action, location, this);
    }

    //按名称回调，不能改名
    public void onRegeo(Object result) {

        JsonModal poi = null;
        if(result != null) {
            // The result is built on the stored query modal: its generic form is joined with the
            // task result.
            poi = this.location;
            //调整属性
            Object temp = poi.toGeneric();
            LangUtil.join(temp, result);
        }

        // 1000 means a result arrived and 1103 means none; in the 1103 case poi is null.
        int code = (result != null ? 1000 : 1103);
        //通知结果
        listener.onRegeoSearched(poi, code);
    }
}

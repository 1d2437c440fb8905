/*
 * Runs one device location request through LocateClient and posts the outcome to an AjwxTask as a
 * JsonModal. The call order is: construct, then start(). start() creates the LocateClient with
 * this object as the listener. onLocationChanged builds either a coords result or an error result,
 * posts it, then closes and drops the client. The static methods convert between WGS84 and GCJ-02.
 * calDev finds the offset for a point, toGCJPoint adds it, and toGPSPoint subtracts the offset
 * evaluated at the given GCJ-02 point itself.
 */
package com.elleno.map;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxFeedback;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

@SuppressWarnings("unused")
public class WebLocate implements LocateApi.LocationListener {
    private CoreActivity main;
    private AjwxTask task;
    private long timeout;
    private boolean gpsFirst;
    private boolean needAddress;
    private boolean convert;

    private LocateClient client;

    private static final double pi = 3.14159265358979324; // 圆周率
    /**
     * Used with ee in calDev to turn the raw offsets from calLat and calLon into degrees.
     */
    private static final double SEMI_MAJOR_AXIS = 6378245.0; // 长半轴
    private static final double ee = 0.00669342162296594323; // 偏心率平方

    /**
     * 与{@link #toGCJPoint(double, double)}正好相反
     *
     * @param gcjLat
     *            火星坐标系纬度：国测局坐标系纬度
     * @param gcjLon
     *            火星坐标系经度：国测局坐标系经度
     * @return 地球坐标系纬度:WGS84坐标系纬度、地球坐标系经度:WGS84坐标系经度
     */
    public static double[] toGPSPoint(double gcjLat, double gcjLon) {
        double gpsLat;
        double gpsLon;
        double points[];
        points = calDev(gcjLat, gcjLon);
        gpsLat = gcjLat - points[0];
        gpsLon = gcjLon - points[1];
        return new double[] {gpsLat, gpsLon };
    }

    /**
     * 地球坐标系转火星坐标系
     *
     * @param wgsLat
     *            地球坐标系纬度:WGS84坐标系纬度
     * @param wgsLon
     *            地球坐标系经度:WGS84坐标系经度
     * @return 火星坐标系纬度：国测局坐标系纬度、火星坐标系经度：国测局坐标系经度
     */
    public static double[] toGCJPoint(double wgsLat, double wgsLon) {
        double gcjLat;
        double gcjLon;
        double points[];
        points = calDev(wgsLat, wgsLon);
        gcjLat = wgsLat + points[0];
        gcjLon = wgsLon + points[1];
        return new double[] {gcjLat, gcjLon };
    }

    private static double[] calDev(double wgLat, double wgLon) {
        double dLat, dLon, mgLat, mgLon;
        // Outside the bounding box the offset is zero, so both conversions return the input
        // unchanged.
        if (isOutOfChina(wgLat, wgLon)) {
            return new double[] { 0, 0 };
        }
        // The series take their input relative to 105°E, 35°N: x is the longitude offset and y the
        // latitude offset, for both calls.
        dLat = calLat(wgLon - 105.0, wgLat - 35.0);
        dLon = calLon(wgLon - 105.0, wgLat - 35.0);
        double radLat = wgLat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((SEMI_MAJOR_AXIS * (1 - ee)) / (magic * sqrtMagic) * pi);
        dLon = (dLon * 180.0) / (SEMI_MAJOR_AXIS / sqrtMagic * Math.cos(radLat) * pi);
        return new double[] { dLat, dLon };
    }

    /**
     * 判断坐标是否在国外
     *
     * @param lat
     *            坐标纬度
     * @param lon
     *            坐标经度
     * @return true，在国外; false，在国内
     */
    private static boolean isOutOfChina(double lat, double lon) {
        // The test is a plain rectangle. Any point with longitude in [72.004, 137.8347] and
        // latitude in [0.8293, 55.8271] counts as inside, so it receives an offset.
        if (lon < 72.004 || lon > 137.8347) {
            return true;
        }
        if (lat < 0.8293 || lat > 55.8271) {
            return true;
        }
        return false;
    }

    private static double calLat(double x, double y) {
        double lat;
        // At the reference point (x = 0, y = 0) every sine term and the square root are zero, so
        // this returns −100 before scaling.
        lat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        lat += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        lat += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        lat += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return lat;
    }

    private static double calLon(double x, double y) {
        double lon;
        // At the reference point (x = 0, y = 0) this returns 300 before scaling.
        lon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        lon += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        lon += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        lon += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return lon;
    }

    public WebLocate(CoreActivity main, AjwxTask task, long timeout, boolean gpsFirst, boolean needAddress, boolean convert) {
        this.main = main;
        this.task = task;
        this.timeout = timeout;
        this.gpsFirst = gpsFirst;
        this.needAddress = needAddress;
        this.convert = convert;
    }

    public void start(){
        this.client = new LocateClient();
        // A new LocateClient is made on each start and closed again in onLocationChanged.
        this.client.start(this.main, this, this.needAddress, true, this.timeout, this.gpsFirst);
    }

    public void onLocationChanged(JsonModal data, int status, String desc, long timestamp) {
        JsonModal res = new JsonModal(false);
        // Status 0 means success; any other status produces the error object below.
        if (status == 0) {
            // The fields of data are copied into res between push("coords") and pop(). timestamp
            // is written after pop().
            res.push("coords", false);
            LangUtil.join(res.toGeneric(), data.toGeneric());
            // Conversion only happens when the convert flag is set and LocateClient.TYPE is 0. The
            // incoming coordinates are kept as gcjLatitude/gcjLongitude, and latitude/longitude
            // are replaced with WGS84 values. These puts must come after the join, or the copied
            // values would overwrite the converted ones.
            if(this.convert && LocateClient.TYPE == 0) {
                double lat0 = data.getDouble("latitude");
                double lng0 = data.getDouble("longitude");
                res.put("gcjLatitude", lat0);
                res.put("gcjLongitude", lng0);
                double[] rst = toGPSPoint(lat0, lng0);
                res.put("latitude", rst[0]);
                res.put("longitude", rst[1]);
            }
            res.pop();
            res.put("timestamp", timestamp);
        } else {
            // The constant names and values match the W3C Geolocation error codes. code is always
            // 2 (POSITION_UNAVAILABLE), message carries the raw status and error the description.
            res.put("PERMISSION_DENIED", 1);
            res.put("POSITION_UNAVAILABLE", 2);
            res.put("TIMEOUT", 3);
            res.put("UNKNOWN_ERROR", -1);
            res.put("code",2);
            res.put("message",status);
            res.put("error", desc);
        }
        // Tasks that are AjwxFeedback get postFeedback; all others get post.
        if (this.task instanceof AjwxFeedback) {
            ((AjwxFeedback) this.task).postFeedback(res);
        } else {
            this.task.post(res);
        }
        // The client is closed after the first callback, so each start() yields one result.
        this.client.close();
        this.client = null;
    }
}

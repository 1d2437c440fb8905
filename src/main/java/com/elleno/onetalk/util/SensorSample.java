/*
 * Passes Android sensor readings to JavaScript run through a WebModal. startSample registers
 * listeners for the sensor types listed in a config text. For each type it keeps, per axis, a
 * tolerance and the last reported value. onSensorChanged drops readings that stay within every
 * tolerance; otherwise it fills the script's ${which} and ${value} placeholders and evaluates it.
 * For accelerometer events, toOrientation and toDirection can put a coarse rotation in front of
 * the values, and stopSample unregisters everything and forgets the per-type state.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.elleno.onetalk.view.WebModal;

import java.util.Arrays;
import java.util.HashMap;

public class SensorSample implements SensorEventListener {
    /**
     * Keyed by the sensor type as a decimal string. Each array interleaves tolerance (even index)
     * and last reported value (odd index) per axis.
     */
    private HashMap<String, float[]> list = new HashMap<>();
    private String script;
    /**
     * Angle margin in degrees for toDirection; zero or less turns the orientation prefix off.
     */
    private int error;
    private WebModal core;

    public SensorSample(Object context) {
        core = new WebModal(context);
    }

    /**
     * Each config line is "type,tol1,tol2,..."; e.g. "1,0.5,0.5,0.5" stores [0.5,0,0.5,0,0.5,0].
     * The returned flags are true only for lines whose type was newly registered, so an already
     * known type, or a repeat within the same config, yields false.
     */
    public boolean[] startSample(String config, String script, boolean reset, int error) {
        this.script = script;
        this.error = error;
        SensorManager smr = (SensorManager) core.getMain().getSystemService(Context.SENSOR_SERVICE);
        // Without reset, listeners and remembered values from earlier calls stay active and the
        // new lines are merged in.
        if (reset) {
            smr.unregisterListener(this);
            list.clear();
        }
        String[] sensors = config.split("\n");
        boolean[] acts = new boolean[sensors.length];
        for (int i = 0; i < sensors.length; i++) {
            String[] cfg = sensors[i].split(",");
            // A line holding only a type gives an empty array, and onSensorChanged then reports
            // every event of that type.
            float[] value = new float[(cfg.length - 1) * 2];
            for (int j = 1; j < cfg.length; j++) {
                value[(j - 1) * 2] = Float.parseFloat(cfg[j]);
            }
            // put returns the earlier array for a type already present, so only unseen types reach
            // registration below.
            float[] old = list.put(cfg[0], value);
            if (old != null) {
                // Copies the earlier entries over the new array up to the shorter length, so
                // previous tolerances and last values carry over for a re-sent type.
                System.arraycopy(old, 0, value, 0, Math.min(old.length, value.length));
            } else {
                // Throws NumberFormatException when the first field of a new line is not an
                // integer.
                int type = Integer.parseInt(cfg[0]);
                Sensor sensor = smr.getDefaultSensor(type);
                // Types the device lacks stay false and are never registered, though their entry
                // stays in the map.
                if (sensor != null) acts[i] = smr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        return acts;
    }

    /**
     * Unregisters this listener from every sensor and drops all per-type tolerances, so a later
     * startSample starts fresh.
     */
    public void stopSample() {
        SensorManager smr = (SensorManager) core.getMain().getSystemService(Context.SENSOR_SERVICE);
        smr.unregisterListener(this);
        list.clear();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] config = list.get(String.valueOf(event.sensor.getType()));
        if (config != null && config.length > 0) {
            boolean stable = true;
            // i walks the last-value slots (1, 3, 5, ...) while k walks the matching event axes
            // (0, 1, 2, ...).
            for (int i = 1, k = 0; i < config.length; i += 2, k++) {
                if (Math.abs(config[i] - event.values[k]) > config[i - 1]) {
                    stable = false;
                    break;
                }
            }
            // No axis moved past its tolerance since the last report, so nothing is sent and the
            // stored values stay as they were.
            if (stable) return;
            for (int i = 1, k = 0; i < config.length; i += 2, k++) {
                // Records the values being reported, so later changes are measured from this event
                // and not from the first one.
                config[i] = event.values[k];
            }
        }
        String values = Arrays.toString(event.values);
        // Type 1 is Sensor.TYPE_ACCELEROMETER; the string "[x, y, z]" becomes
        // "[direction,orientation,x, y, z]".
        if (error > 0 && event.sensor.getType() == 1) {
            int o = toOrientation(event.values);
            int p = toDirection(o, error);
            values = values.replace("[", "[" + p + "," + o + ",");
        }
        String js = script.replace("${which}", String.valueOf(event.sensor.getType()));
        js = js.replace("${value}", values);
        core.evalJavascript(js);
    }

    /**
     * Returns the rotation in degrees from 0 to 359 in which gravity points within the screen
     * plane, or -1 when the device lies nearly flat (z squared exceeds four times x squared plus y
     * squared). E.g. values (9.8, 0, 0): atan2(0, -9.8) is 180 degrees, 90 - 180 = -90, wrapped to
     * 270.
     */
    public static int toOrientation(float[] values) {
        float x = -values[0];
        float y = -values[1];
        float z = -values[2];
        if ((x * x + y * y) * 4.0F >= z * z) {
            // 57.29578 converts radians to degrees.
            int orientation = 90 - Math.round((float) Math.atan2(-y, x) * 57.29578F);
            while (orientation >= 360) {
                orientation -= 360;
            }
            while (orientation < 0) {
                orientation += 360;
            }
            return orientation;
        }
        return -1;
    }

    /**
     * Maps an orientation to a quadrant code when it lies strictly within error degrees of 0, 90,
     * 180 or 270. With error 30: 10 gives 0, 100 gives 3, 200 gives 2, 270 gives 1, and 45 or -1
     * gives -1.
     */
    public static int toDirection(int orientation, int error) {
        if (orientation >= 0) {
            if (orientation < error || orientation > 360 - error) {
                return 0;
            } else if (orientation > 90 - error && orientation < error + 90) {
                return 3;
            } else if (orientation > 180 - error && orientation < error + 180) {
                return 2;
            } else if (orientation > 270 - error && orientation < error + 270) {
                return 1;
            }
        }
        return -1;
    }
}

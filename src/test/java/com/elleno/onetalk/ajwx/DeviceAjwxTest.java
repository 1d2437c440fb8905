package com.elleno.onetalk.ajwx;

import static com.elleno.onetalk.MainRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.view.View;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.app.AuxiActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.util.CaptureService;
import com.elleno.onetalk.view.AuxiThirdView;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.imageio.ImageIO;

/** The device calls a lite app's page makes (setting.*): Bluetooth LE, sensors, screen capture, QR scan; and its location request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class DeviceAjwxTest {

    private static final String HEART_RATE = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final String MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    private static final String CONTROL = "00002a39-0000-1000-8000-00805f9b34fb";
    private static final String MONITOR = "C0:11:22:33:44:01";

    private static JsonModal json(String text) {
        return new JsonModal(text);
    }

    /** The lite app a signed-in user's home page opens (notice.hybridApp), its activity on screen. */
    private static ActivityController<TaskActivity> openLite() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        ActivityController<TaskActivity> lite = Messaging.litePage(main);
        View window = lite.get().getWindow().getDecorView();
        assertTrue(MainRun.runUntil(() -> find(window, AuxiThirdView.class) != null, 20000));
        return lite;
    }

    /** The lite app's front view, where its page makes the calls. */
    private static AuxiThirdView page(ActivityController<TaskActivity> lite) {
        return find(lite.get().getWindow().getDecorView(), AuxiThirdView.class);
    }

    /** Starts a call whose answer comes later, as a page does; the answer lands in the returned receiver. */
    private static Messaging.Answer start(AuxiThirdView page, String action, JsonModal data) {
        Messaging.Answer answer = new Messaging.Answer();
        AjwxUtil.runAjwxTask(page, "cb@" + action, data, answer);
        return answer;
    }

    /** The last script the app ran in the page that holds the text, once one does. */
    private static String evaluated(AuxiThirdView page, String text) throws Exception {
        return MainRun.script(page, "", text, 10000);
    }

    /** The page's name of a characteristic of the monitor's heart-rate service, with more fields. */
    private static JsonModal characteristic(String uuid, String more) {
        return json("{\"deviceId\":\"" + MONITOR + "\",\"serviceId\":\"" + HEART_RATE + "\",\"characteristicId\":\"" + uuid + "\"" + more + "}");
    }

    /** An advertisement: flags, the 16-bit service UUID, the complete local name. */
    private static ScanResult advertising(BluetoothDevice device, int service, String name) {
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        byte[] bytes = new byte[3 + 4 + 2 + text.length];
        bytes[0] = 2; bytes[1] = 0x01; bytes[2] = 0x06;
        bytes[3] = 3; bytes[4] = 0x03; bytes[5] = (byte) service; bytes[6] = (byte) (service >> 8);
        bytes[7] = (byte) (text.length + 1); bytes[8] = 0x09;
        System.arraycopy(text, 0, bytes, 9, text.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes), -60, 0);
    }

    /** Robolectric's Bluetooth shadows answer as the phone's stack would; the monitor's values come back as the stack hands them on. */
    @Test
    public void bleFindsAHeartRateMonitorAndReadsWritesAndIsNotified() throws Exception {
        AuxiThirdView page = page(openLite());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false); // Bluetooth is off at first
        assertEquals("[1]", Messaging.call(page, "setting.bleInit", json("{}")));
        String filter = "{\"discovery\":true,\"services\":[\"" + HEART_RATE + "\"]}";
        assertEquals("[0]", Messaging.call(page, "setting.bleDiscovery", json(filter)));
        assertEquals("[1]", Messaging.call(page, "setting.bleEnable", json("{\"enable\":true}")));

        // a heart-rate monitor and a battery-only tag advertise; the monitor offers a measurement it notifies and a control point
        BluetoothDevice heart = adapter.getRemoteDevice(MONITOR);
        BluetoothDevice tag = adapter.getRemoteDevice("C0:11:22:33:44:02");
        shadowOf(heart).setName("Pulse");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertising(heart, 0x180d, "Pulse"));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertising(tag, 0x180f, "Tag"));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(HEART_RATE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(UUID.fromString(MEASUREMENT), 0x12, BluetoothGattCharacteristic.PERMISSION_READ);
        measurement.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(UUID.fromString(CONTROL),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(measurement);
        service.addCharacteristic(control);

        assertEquals("[1]", Messaging.call(page, "setting.bleDeviceFoundListener", json("{\"entry\":\"onFound\"}")));
        assertEquals("[1]", Messaging.call(page, "setting.bleConnectionStateListener", json("{\"entry\":\"onLink\"}")));
        assertEquals("[1]", Messaging.call(page, "setting.bleCharactersListener", json("{\"entry\":\"onValue\"}")));
        assertEquals("[1]", Messaging.call(page, "setting.bleDiscovery", json(filter)));
        String found = evaluated(page, "onFound(");
        assertTrue(found, found.contains("\"deviceId\":\"" + MONITOR + "\"") && found.contains("\"name\":\"Pulse\""));
        assertFalse(found, found.contains("C0:11:22:33:44:02"));

        // connected: the app discovers the monitor's services
        String device = "{\"deviceId\":\"" + MONITOR + "\"}";
        assertEquals("[1]", Messaging.call(page, "setting.bleConnect", json(device)));
        BluetoothGatt gatt = shadowOf(heart).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(heart).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals("if(window.onLink){onLink({\"deviceId\":\"" + MONITOR + "\",\"connected\":true})}",
                evaluated(page, "onLink("));
        JSONArray services = new JSONArray(String.valueOf(Messaging.call(page, "setting.bleServices", json(device))));
        assertEquals(HEART_RATE, services.getJSONObject(0).getString("uuid"));
        JSONArray characters = new JSONArray(String.valueOf(Messaging.call(page, "setting.bleCharacters",
                json("{\"deviceId\":\"" + MONITOR + "\",\"serviceId\":\"" + HEART_RATE + "\"}"))));
        // writeDefault follows PROPERTY_WRITE: false for the read-and-notify measurement (0x12), true for the control point
        JSONObject readOnly = characters.getJSONObject(0).getJSONObject("properties");
        assertTrue(readOnly.getBoolean("read") && readOnly.getBoolean("notify"));
        assertFalse(readOnly.getBoolean("writeDefault"));
        assertTrue(characters.getJSONObject(1).getJSONObject("properties").getBoolean("writeDefault"));

        // read, write, notify
        measurement.setValue(new byte[] {0x06, 0x48});
        assertEquals(true, Messaging.call(page, "setting.bleReadCharacters", characteristic(MEASUREMENT, "")));
        String read = evaluated(page, "onValue(");
        assertTrue(read, read.contains("\"characteristicId\":\"" + MEASUREMENT + "\"") && read.contains("Bkg="));
        assertEquals(true, Messaging.call(page, "setting.bleWriteCharacters", characteristic(CONTROL, ",\"value\":\"AQ==\"")));
        assertEquals(1, shadowOf(gatt).getLatestWrittenBytes()[0]);
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        assertEquals(true, Messaging.call(page, "setting.notifyCharacters", characteristic(MEASUREMENT, ",\"state\":true,\"type\":\"notification\"")));
        measurement.setValue(new byte[] {0x06, 0x50});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        assertTrue(evaluated(page, "BlA=").contains("onValue("));
    }

    /** A device the page connects by its address, never found by a scan, is listed as connected. */
    @Test
    public void bleListsADeviceConnectedByItsAddressWithoutAScan() throws Exception {
        AuxiThirdView page = page(openLite());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        assertEquals("[1]", Messaging.call(page, "setting.bleInit", json("{}")));
        assertEquals("[1]", Messaging.call(page, "setting.bleConnect", json("{\"deviceId\":\"" + MONITOR + "\"}")));
        shadowOf(adapter.getRemoteDevice(MONITOR)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        JSONArray connected = new JSONArray(String.valueOf(Messaging.call(page, "setting.bleConnectedDevices", json("{}"))));
        assertEquals(MONITOR, connected.getJSONObject(0).getString("deviceId"));
    }

    @Test
    public void sampleSensorReportsAccelerometerChangesBeyondTheThresholdUntilReset() throws Exception {
        ActivityController<TaskActivity> lite = openLite();
        AuxiThirdView page = page(lite);
        SensorManager sensors = (SensorManager) lite.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // the accelerometer is sampled, the gyroscope the phone lacks is not
        Object fires = Messaging.call(page, "setting.sampleSensor",
                json("{\"sensors\":\"1,0.5,0.5,0.5\\n4\",\"script\":\"onSensor(${which},${value})\"}"));
        assertEquals("[true,false]", String.valueOf(fires));

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0.1f, 0.2f, 0.3f}).setTimestamp(1).build());
        assertFalse(MainRun.scripts(page).toString().contains("onSensor("));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0.1f, 9.8f, 0.3f}).setTimestamp(2).build());
        assertEquals("if(window.onSensor){onSensor(1,[0.1, 9.8, 0.3])}", evaluated(page, "onSensor("));

        assertEquals("[1]", Messaging.call(page, "setting.sampleSensor", json("{\"reset\":true}")));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /** The system's consent to record the screen comes back as the activity result the app asked for. */
    @Test
    public void captureScreenAsksForTheProjectionAndStartsTheCaptureService() throws Exception {
        ActivityController<TaskActivity> lite = openLite();
        start(page(lite), "setting.captureScreen", json("{\"delay\":0}"));
        assertTrue(MainRun.runUntil(() -> shadowOf(lite.get()).peekNextStartedActivityForResult() != null
                && shadowOf(lite.get()).peekNextStartedActivityForResult().requestCode >= 0, 10000));
        ShadowActivity.IntentForResult ask = shadowOf(lite.get()).getNextStartedActivityForResult();
        MediaProjectionManager projection = (MediaProjectionManager) lite.get().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assertEquals(projection.createScreenCaptureIntent().getComponent(), ask.intent.getComponent());
        shadowOf(lite.get()).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !CaptureService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        CaptureService service = Robolectric.buildService(CaptureService.class, started).create().startCommand(0, 1).get();
        Notification recording = shadowOf(service).getLastForegroundNotification();
        assertEquals("正在录制屏幕", String.valueOf(recording.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /** A page in a plain activity cannot record the screen, open the album or the camera: it is answered and can ask again. */
    @Test
    public void aPageInAPlainActivityIsAnsweredWhenItCannotCaptureOrPickAndCanAskAgain() throws Exception {
        AuxiThirdView lite = page(openLite());
        JsonModal open = json("{\"intent\":\"AuxiActivity\",\"extra\":{\"quickClass\":\"AuxiThirdView\"}}");
        open.put("url", lite.homeUrl);
        AjwxUtil.runAjwxTask(lite, "open", open, null);
        assertTrue(MainRun.runUntil(() -> shadowOf(lite.main).peekNextStartedActivity() != null, 10000));
        AuxiThirdView page = find(Messaging.startNext(AuxiActivity.class).get().getWindow().getDecorView(), AuxiThirdView.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String[][] calls = {{"captureScreen", "{\"delay\":0}"}, {"uploadImage", "{}"}, {"uploadImage", "{\"take\":true}"}};
        for (String[] call : calls) {
            Messaging.Answer answer = start(page, "setting." + call[0], json(call[1]));
            assertTrue(call[0] + call[1], MainRun.runUntil(() -> answer.done, 5000));
        }
        assertEquals("[1]", Messaging.call(page, "setting.sampleSensor", json("{\"reset\":true}")));
    }

    /** A picture file as the photo picker hands it back: black where the matrix is set, on white. */
    private static Uri picture(BitMatrix dark) throws Exception {
        BufferedImage image = new BufferedImage(dark.getWidth(), dark.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < dark.getWidth(); x++) {
            for (int y = 0; y < dark.getHeight(); y++) image.setRGB(x, y, dark.get(x, y) ? 0x000000 : 0xffffff);
        }
        File file = File.createTempFile("picked", ".png");
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    /** Taps 从相册选择 on the scanner and picks the picture in the system's photo picker. */
    private static void pick(TaskActivity scanner, Uri picture) {
        scanner.findViewById(R.id.ll_choose).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ask.intent.getAction());
        shadowOf(scanner).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** The page asks for a scan without opening links; the scanner's 从相册选择 takes pictures from the system's picker. */
    @Test
    public void scanQRCodeAnswersTheTextOfAPickedQRImage() throws Exception {
        ActivityController<TaskActivity> lite = openLite();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA); // the user allowed it
        Messaging.Answer scanned = start(page(lite), "setting.scanQRCode", json("{\"open\":false}"));
        assertTrue(MainRun.runUntil(() -> shadowOf(lite.get()).peekNextStartedActivity() != null, 10000));
        lite.pause();
        TaskActivity scanner = Messaging.startNext(TaskActivity.class).get();
        assertTrue(MainRun.runUntil(() -> scanner.findViewById(R.id.ll_choose) != null, 10000));

        // a picture without a code: the scanner says so and stays
        pick(scanner, picture(new BitMatrix(120)));
        assertTrue(MainRun.runUntil(() -> "无法识别图片中的二维码".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(scanner.isFinishing());

        String text = "https://meet.example.com/r/" + System.nanoTime();
        pick(scanner, picture(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)));
        assertTrue(MainRun.runUntil(scanner::isFinishing, 10000));
        lite.resume();
        assertTrue(MainRun.runUntil(() -> scanned.done, 10000));
        JSONObject answer = new JSONObject(String.valueOf(scanned.value));
        assertFalse(answer.getBoolean("open"));
        assertEquals(text, answer.getString("text"));
    }

    /** The page asks the engine for the location: the user is asked, naming the page, and only 允许 lets it have it. */
    @Test
    public void theLocationGoesToALitePageOnlyWhenTheUserAllowsIt() throws Exception {
        AuxiThirdView page = page(openLite());
        assertTrue(MainRun.runUntil(() -> page.homeUrl != null, 20000));
        Uri url = Uri.parse(page.homeUrl);
        String origin = url.getScheme() + "://" + url.getAuthority() + "/";
        Boolean[] allowed = new Boolean[1];
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> allowed[0] = allow);
        assertNull(allowed[0]);
        assertTrue(MainRun.texts(MainRun.dialog().getWindow().getDecorView()).contains(origin + " 请求获取您的位置"));
        MainRun.tap(android.R.id.button2); // 拒绝
        assertEquals(false, allowed[0]);
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> allowed[0] = allow);
        MainRun.tap(android.R.id.button1); // 允许
        assertEquals(true, allowed[0]);
    }
}

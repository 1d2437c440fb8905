/*
 * Wraps a WebRTC CameraVideoCapturer, built by a camera enumerator that all instances share,
 * together with the size and frame rate to capture at. create picks the device and builds the
 * capturer. output then binds it to a VideoSource through a new SurfaceTextureHelper, applies the
 * maxWidth, maxHeight and maxFrameRate constraints and starts capture. Switching cameras, changing
 * the format, stopping and release all act on that same capturer, and several steps reach
 * CameraCapturer's declared fields by reflection. Static helpers list devices and their formats
 * through the same enumerator and create it on first use.
 */
package org.webrtc;

import android.hardware.Camera;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class VideoCapturerMock {
    /**
     * The requested camera API. createCameraEnumerator lowers 2 to 1 when Camera2 is unsupported,
     * so later calls stay on Camera1.
     */
    private static int cameraApi = 1;
    private static CameraEnumerator enumerator;
    /**
     * Defaults used until output reads constraints or changeCapture sets new values.
     */
    private int videoWidth = 640,videoHeight = 480,videoFps = 20;
    private String deviceName;
    private CameraVideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    public boolean isScreencast(){
        return videoCapturer.isScreencast();
    }
    public VideoSource getVideoSource(){
        return videoSource;
    }
    public CameraVideoCapturer getVideoCapturer(){
        return videoCapturer;
    }
    /**获取Simulcast层次*/
    public int getMaxLayers(){
        // For example, 1280x720 gives 3 layers and the default 640x480 gives 2; both width and
        // height must reach the threshold.
        return (videoWidth>=1280 && videoHeight >= 720)?3:2;
    }

    /**
     * 强制指定采集API
     * @param api 2表示Camera2（不支持时回退为1），其它值表示Camera1
     */
    public static void setCameraApi(int api){
        cameraApi = api;
        createCameraEnumerator();
    }
    private static void createCameraEnumerator(){
        if(cameraApi == 2 && Camera2Enumerator.isSupported(PeerConnFactoryMock.getContext())){
            // An enumerator of the right kind is reused, and capturers already created are not
            // rebuilt when the API changes.
            if(enumerator == null || !(enumerator instanceof Camera2Enumerator)){
                enumerator = new Camera2Enumerator(PeerConnFactoryMock.getContext());
            }
        }else {
            if(cameraApi == 2) cameraApi = 1;
            if(enumerator == null || !(enumerator instanceof Camera1Enumerator)){
                enumerator = new Camera1Enumerator();
            }
        }
    }
    public String getDeviceName(){
        return deviceName;
    }
    /**
     * 为指定的VideoSource提供视频源内容
     * @param source VideoSource对象
     * @param cstrs 约束条件，通常maxWidth/maxHeight/maxFrameRate
     */
    public void output(VideoSource source, MediaConstraints cstrs) {
        //创建Texture
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", PeerConnFactoryMock.getEglBaseContext());
        //初始化采集器
        videoCapturer.initialize(surfaceTextureHelper, PeerConnFactoryMock.getContext(), source.getCapturerObserver());
        //设置视频分辨率和FPS
        videoSource = source;
        // Keys must match exactly. Values go through Integer.parseInt, so a non-numeric value
        // throws after the capturer was initialized but before capture starts.
        List<MediaConstraints.KeyValuePair> mandatory = cstrs.mandatory;
        if(mandatory.size() > 0){
            for(int i=0;i<mandatory.size();i++){
                MediaConstraints.KeyValuePair kvp = mandatory.get(i);
                if(kvp.getKey().equals("maxWidth")){
                    videoWidth = Integer.parseInt(kvp.getValue());
                }else if(kvp.getKey().equals("maxHeight")){
                    videoHeight = Integer.parseInt(kvp.getValue());
                }else if(kvp.getKey().equals("maxFrameRate")){
                    videoFps = Integer.parseInt(kvp.getValue());
                }
            }
        }
        start();
    }
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler onSwitchDone){
        if(videoCapturer != null){
            // Cycles through the device list. With names [A, B] and current B, index 1 becomes
            // (1+1)%2 = 0, so A is chosen. A name not in the list gives index -1 and so the first
            // device. With one device or none, nothing happens.
            List<String> nams = Arrays.asList(getDeviceNames());
            if(nams.size() > 1){
                int nex = nams.indexOf(deviceName);
                nex = (nex + 1 ) % nams.size();
                deviceName = nams.get(nex);
                // While a camera session is open the capturer switches live; otherwise the name is
                // written in and capture starts.
                if(isStarting()){
                    videoCapturer.switchCamera(onSwitchDone, deviceName);
                }else {
                    start(deviceName);
                }
            }
        }
    }
    public void start(){
        if(videoCapturer != null){
            videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
        }
    }
    public void start(String name){
        if(videoCapturer == null)return;
        try{
            // Sets CameraCapturer's cameraName field on this capturer, then starts capture. Any
            // reflection failure is swallowed, which leaves deviceName unchanged and capture not
            // started.
            Field f = CameraCapturer.class.getDeclaredField("cameraName");
            f.setAccessible(true);
            f.set(videoCapturer,name);
            deviceName = name;
            start();
        }catch (Exception e){

        }
    }
    public void changeCapture(int videoWidth, int videoHeight, int videoFps) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        if(videoCapturer != null){
            videoCapturer.changeCaptureFormat(videoWidth, videoHeight, videoFps);
        }
    }
    public void stop(){
        if (videoCapturer != null) {
            // Any exception from stopCapture, including InterruptedException, is swallowed.
            try {
                videoCapturer.stopCapture();
            } catch (Exception e) {
            }
        }
    }
    public void release() {
        // The capturer is disposed before the texture helper and the source. Each reference is
        // nulled, so a second release does nothing.
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
    }
    /**
     * 通过反射读取采集器CameraCapturer的指定字段
     */
    public Object getCapturerObserver(String fldName) throws Exception{
        // Works on any declared field of CameraCapturer by name and throws if the name is unknown.
        Field f = CameraCapturer.class.getDeclaredField(fldName);
        f.setAccessible(true);
        return f.get(videoCapturer);
    }
    public void setCapturerObserver(String fldName,Object fldValue) throws Exception{
        Field f = CameraCapturer.class.getDeclaredField(fldName);
        f.setAccessible(true);
        f.set(videoCapturer,fldValue);
    }
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(){
        //获取当前摄像头设备支持的分辨率和FPS列表
        if(enumerator == null){
            createCameraEnumerator();
        }
        // deviceName is the name passed to create or the one last switched to.
        return enumerator.getSupportedFormats(deviceName);
    }
    public static VideoCapturerMock create(String deviceName){
        return create(deviceName,null);
    }
    public static VideoCapturerMock create(String deviceName, CameraVideoCapturer.CameraEventsHandler handler){
        if(enumerator == null){
            createCameraEnumerator();
        }
        VideoCapturerMock ret = new VideoCapturerMock();
        ret.deviceName = deviceName;
        ret.videoCapturer = enumerator.createCapturer(deviceName,handler);
        return ret;
    }
    public static int getDeviceCount(){
        // Counts Camera1 devices, whichever enumerator is active.
        return Camera.getNumberOfCameras();
    }
    public static String getDeviceName(int deviceId){
        String[] nams = getDeviceNames();
        // Ids at or past the end of the enumerator's name list give null.
        return deviceId<nams.length?nams[deviceId]:null;
    }
    public static String[] getDeviceNames(){
        if(enumerator == null){
            createCameraEnumerator();
        }
        return enumerator.getDeviceNames();
    }

    /**
     * Returns the first Camera1 index whose facing matches, turned into a name by that index in
     * the enumerator's list. Indices whose info query throws are skipped, and null means no match.
     */
    private static String getNameOfDevice(int devFront){
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            try {
                Camera.getCameraInfo(i, info);
                if (info.facing == devFront) {
                    return getDeviceName(i);
                }
            } catch (Exception e) {

            }
        }
        return null;
    }
    public static String getNameOfFrontFacingDevice(){
        return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }
    public static String getNameOfBackFacingDevice(){
        return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_BACK);
    }
    public static List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(int deviceId){
        //获取指定编号摄像头设备支持的分辨率和FPS列表
        if(enumerator == null){
            createCameraEnumerator();
        }
        String[] nams = getDeviceNames();
        if(deviceId < nams.length){
            return enumerator.getSupportedFormats(nams[deviceId]);
        }
        return null;
    }
    private boolean isStarting(){
        try{
            // A non-null currentSession on CameraCapturer counts as capture running; any
            // reflection failure counts as not running.
            Field fldSession = CameraCapturer.class.getDeclaredField("currentSession");
            fldSession.setAccessible(true);
            return fldSession.get(videoCapturer) != null;
        }catch (Exception e){
            return false;
        }
    }
}
